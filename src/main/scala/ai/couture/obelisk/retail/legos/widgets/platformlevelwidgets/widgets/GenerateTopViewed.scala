/*
 * Builds the daily list of most-viewed product ids for one platform-level widget and writes it as
 * a single CSV under a date partition. It falls back to an earlier output whenever a step fails.
 * load collects eligible products, GA visibility rows for the matching cohort, per-brick quotas
 * and recent outputs into the object's fields. The eligible products are recommended-brick and
 * top-rated products, further filtered by brand, premium brand or discount according to the widget
 * type. doTransformations ranks products by summed views inside each brick, drops recently shown
 * ones and fills quotas. save writes the result and a flag, and each step reads fields the
 * previous one sets.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PlatformLevelWidgets
import ai.couture.obelisk.retail.legos._
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel

import scala.util.Try

object GenerateTopViewed extends ArgumentsSetterUtils with BaseBlocks {

  var gaVisibilityCohort: DataFrame = _
  var productAttributes: DataFrame = _
  var gaData: DataFrame = _
  var pdpViews: DataFrame = _
  var topViewed: DataFrame = _
  var liveProducts: DataFrame = _
  var dateDf: DataFrame = _
  var recommendedBrick: DataFrame = _
  var recommendedBrand: DataFrame = _
  var premiumBrands: DataFrame = _
  var discountPerDay: DataFrame = _
  var solrRatingData: DataFrame = _
  var brickDistribution: DataFrame = _
  var oldOutput: DataFrame = _
  var pdpViewsReRanked: DataFrame = _
  var topRatedProducts: DataFrame = _
  var backupOp: DataFrame = _
  var noOfDays: Int = _
  var totalProducts: Int = _
  var inventoryThreshold: Int = _
  var discountThreshold: Int = _
  var k: Int = _
  var latestGaDate: String = _
  var oldGaDate: String = _
  var baseDir: String = _
  var opPath: String = _
  var dateWhenWidgetOutputIsShown: String = _
  var oneDayBeforeWidgetOutputIsShown: String = _
  var clusterFlag: String = _
  var typeOfWidget: String = _
  var latestSolrDate: String = _
  var outputFlag: String = _
  var priceThreshold, ratingThreshold: Double = _
  /**
   * Becomes true when load or doTransformations throws; save then serves backupOp instead of
   * topViewed.
   */
  var skipTask: Boolean = false

  /**
   * Obtained when the object is first initialised, before any argument is set.
   */
  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Each setting pairs a key with a fallback value; the threshold settings feed the filters in
   * load and doTransformations.
   */
  override def setArguments(): Unit = {

    noOfDays = setArgument(
      "no_of_days",
      PlatformLevelWidgets.NO_OF_DATES_VIEWED
    )

    totalProducts = setArgument(
      "total_products",
      PlatformLevelWidgets.NO_OF_ITEMS_VIEWED
    )

    baseDir = setArgument(
      "baseDir",
      "/data/ecomm/examplestore/processed/PlatformLevelWidgets/TopViewed"
    )

    inventoryThreshold = setArgument("inventory_threshold", 50)

    typeOfWidget = setArgument("type_of_widget", "premium")

    discountThreshold = setArgument(
      "discount_threshold",
      40
    )

    priceThreshold = setArgument(
      "price_threshold",
      1500.0
    )

    ratingThreshold = setArgument(
      "rating_threshold",
      3.0
    )

    k = setArgument(
      "k",
      2
    )
  }

  override def load(): Unit = {
    dateDf = CSVToDF.getDF(s"$baseDir/dateDF")
    // The first cell of the first row is the display date, which names the output partition in
    // save; this read sits outside the Try, so an empty or missing dateDF fails the job.
    dateWhenWidgetOutputIsShown = dateDf.head.getString(0)

    // Any other failure while loading marks the task as skipped instead of failing the job. The backup
    // output below is loaded outside this Try, so save still has something to write.
    skipTask = Try {
      oneDayBeforeWidgetOutputIsShown =
        DateTimeUtil.getOldDateFromHere(1, dateWhenWidgetOutputIsShown, "yyyy-MM-dd")

      productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID, "l2code", "l1code",
          Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRANDNAME)
        .distinct()
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .transform(Utils.reformatBrandName)
        .distinct()

      // Only inventory rows from the newest date in the history are kept, so the stock check uses
      // a single snapshot.
      val (inventoryDate, _): (String, String) = Utils
        .getFileLatestAndOldDate(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      liveProducts = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .filter(col(Constants.STANDARD_COL_NAMES.DATE) === inventoryDate)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, "availablequantity")
        .persist(StorageLevel.MEMORY_AND_DISK)

      /* Merge the product Data with the recommended Brick data and pick the top rated products */
      recommendedBrick = CSVToDF.getDF(setInputPath("recommendedBrickPath", taskConfigs))
        .select("l2code", "l1code", Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
        .distinct()

      topRatedProducts = Utils.getTopRatedProducts(setInputPath("solr_rating_path", taskConfigs),
        ratingThreshold)

      // Inner joins keep only products in a recommended brick that are also top rated;
      // dropDuplicates leaves one row per product even if it matched several rows.
      productAttributes = productAttributes
        .join(recommendedBrick,
          Seq("l2code", "l1code", Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner")
        .join(topRatedProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID,
          Constants.STANDARD_COL_NAMES.BRANDNAME, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
        .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)

      // The widget type picks both the extra product filter and the GA cohort: brand and premium
      // read cluster1, non-premium reads cluster0.
      if (typeOfWidget == "brand") {
        recommendedBrand = CSVToDF
          .getDF(setInputPath("recommended_brand_path", taskConfigs))
          .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME,
            regexp_replace(col(Constants.STANDARD_COL_NAMES.BRANDNAME), " ", "-"))

        productAttributes = productAttributes
          .join(recommendedBrand, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), "inner")
          .select(
            Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRANDNAME,
            Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          )
          .distinct()

        clusterFlag = "cluster1"
      }
      else if (typeOfWidget == "premium") {
        premiumBrands = CSVToDF.getDF(setInputPath("premium_brand_path", taskConfigs))
          .transform(Utils.reformatBrandName)
          .distinct()

        productAttributes = productAttributes
          .join(premiumBrands, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), "inner")
          .select(
            Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRANDNAME,
            Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          )
          .distinct()

        clusterFlag = "cluster1"
      }
      else if (typeOfWidget == "non-premium") {
        val (discountLatestDate, _) = Utils
          .getFileLatestAndOldDate(setInputPath("discountPerDay", taskConfigs))
        // Keeps the latest day's discounts with discount at least discountThreshold and price at
        // most priceThreshold; with the fallbacks, discount 40 at price 1500.0 passes, discount 39
        // does not.
        discountPerDay = ParquetToDF
          .getDF(setInputPath("discountPerDay", taskConfigs))
          .filter(col(Constants.STANDARD_COL_NAMES.DATE) === discountLatestDate)
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DISCOUNT,
            Constants.STANDARD_COL_NAMES.PRICE)
          .filter(col(Constants.STANDARD_COL_NAMES.DISCOUNT) >= discountThreshold)
          .filter(col(Constants.STANDARD_COL_NAMES.PRICE) <= priceThreshold)

        productAttributes = productAttributes
          .join(discountPerDay, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
          .select(
            Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRANDNAME,
            Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          )
          .distinct()

        clusterFlag = "cluster0"
      }

      // This local pair shadows the object's fields of the same names, so those fields are not
      // assigned here.
      val (latestGaDate, oldGaDate) = Utils
        .getFileLatestAndOldDate(Constants.GA_COHORT_VISIBILITY_LEGOS)

      // Both date bounds are inclusive, so views on oldGaDate and on latestGaDate both count.
      gaVisibilityCohort = ParquetToDF.getDF(Constants.GA_COHORT_VISIBILITY_LEGOS)
        .filter(col("clusterid") === clusterFlag)
        .filter(
          col(Constants.STANDARD_COL_NAMES.DATE) >= oldGaDate
            && col(Constants.STANDARD_COL_NAMES.DATE) <= latestGaDate
        )

      // productsCount is each brick's quota, capping how many products that brick contributes in
      // doTransformations.
      brickDistribution = CSVToDF.getDF(setInputPath("brick_distribution", taskConfigs))
        .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "productsCount")
        .withColumn("productsCount", col("productsCount").cast(IntegerType))

      // Products from earlier outputs are later removed with a left-anti join, so the widget
      // rotates what it shows.
      oldOutput = Utils.getOldWidgetData(baseDir, k, dateWhenWidgetOutputIsShown)
    }.isFailure

    /* Backup output: the output of two days before the latest output date */
    val (latestDate, _): (String, String) = Utils.getFileLatestAndOldDate(s"$baseDir/output")
    // If the newest output partition is day D, the backup is the output stored for day D minus
    // two.
    val xDate: String = DateTimeUtil.getOldDateFromHere(2, latestDate, "yyyy-MM-dd")
    backupOp = CSVToDF.getDF(s"$baseDir/output")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === xDate)
      .drop(Constants.STANDARD_COL_NAMES.DATE)
  }

  override def doTransformations(): Unit = {
    // Runs only if load succeeded; any exception here also sets skipTask, so save serves backupOp.
    if (!skipTask) {
      skipTask = Try {
        /* calculating the sum of product visits in the
        last NO_OF_DATES for the cohorts the widget is being shown */

        gaData = gaVisibilityCohort
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.PDPCountPerDay)
          .persist(StorageLevel.MEMORY_AND_DISK)

        // Sums each product's daily PDP views over the cohort window and keeps eligible products
        // with stock strictly above inventoryThreshold. Each brick is then numbered from 1 by
        // views, then stock, descending. Products or bricks missing from any joined input are
        // dropped.
        pdpViews = gaData
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
          .agg(sum(Constants.STANDARD_COL_NAMES.PDPCountPerDay).as("TotalPDPViews"))
          .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
          .join(liveProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
          .filter(col("availablequantity") > inventoryThreshold)
          .join(brickDistribution, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner")
          .withColumn("rank",
            row_number()
              .over(
                Window
                  .partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
                  .orderBy(desc("TotalPDPViews"), desc("availablequantity"))
              )
          ).persist(StorageLevel.MEMORY_AND_DISK)

        /* Removing the products of the previous widget outputs to maintain diversity and re-ranking the products */
        pdpViewsReRanked = pdpViews
          .join(oldOutput, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left_anti")
          .withColumn("newRank",
            row_number().over(Window.partitionBy("similargrouplevel").orderBy("rank"))
          )

        // newRank closes gaps left by removed products: if ranks 1, 3 and 4 remain after rank 2
        // was shown before, they become 1, 2 and 3; temp counts distinct products within their
        // brick's quota.
        var temp= pdpViewsReRanked
          .filter(col("newRank") <= col("productsCount"))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
          .distinct().count()

        // Quotas are used as they stand only when they add up to exactly totalProducts; both a
        // shortfall and an excess take the else branch.
        if(temp == totalProducts){
          topViewed= pdpViewsReRanked
            .filter(col("newRank") <= col("productsCount"))
            .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
            .distinct()

        }
        else {
          // Each brick may offer five products beyond its quota, and this wider pool is ranked by
          // views in one unpartitioned window. Only the first totalProducts are kept, so with a
          // total of 20, in-quota products can be swapped out for more-viewed extras.
          topViewed = pdpViewsReRanked
            .filter(col("newRank") <= col("productsCount") + lit(5))
            .withColumn("re-rank",
              row_number().over(Window.orderBy(desc("TotalPDPViews")))
            )
            .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
            .filter(col("re-rank") <= totalProducts)
            .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
            .distinct()

        }

      /* Serve the backup output if the widget doesn't have data on
      current day */
        if(topViewed.rdd.isEmpty())
        // An empty result still produces output, and save recognises this case by reference
        // equality.
        topViewed = backupOp

      }.isFailure
    }
  }

  override def save(): Unit = {
    // A failure in either earlier step serves the backup, flagged as old output.
    if (skipTask) {
      topViewed = backupOp
      outputFlag = "old output"
    }
    else {
      // eq compares references, so only the backup assignment in doTransformations makes a
      // successful run report old output.
      outputFlag = if (topViewed eq backupOp) "old output" else "new output"
    }
    opPath = s"$baseDir/output/date=$dateWhenWidgetOutputIsShown"

    // repartition(1) writes the day's partition as one CSV file; the flag is written only after
    // this write returns.
    DFToCSV.putDF(opPath, topViewed.repartition(1))
    HdfsUtils.writeObject(outputFlag, s"$baseDir/outputFlag")
  }

}
