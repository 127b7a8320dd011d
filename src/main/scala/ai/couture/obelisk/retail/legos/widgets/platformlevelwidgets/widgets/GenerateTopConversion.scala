/*
 * Picks products with a high ratio of purchasers to product-page views for one widget type
 * ("brand", "premium" or "non-premium"), writes their IDs as one CSV under the display date, and
 * records whether that output is new or reused. setArguments fills the parameters, load reads the
 * display date and all inputs into the object's shared vars, doTransformations scores and selects
 * products from those vars, and save writes whichever result stands. Each step reads vars set by
 * the previous one, so they must run in that order. skipTask carries any caught failure forward,
 * and save then writes backupOp in place of a fresh result.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.GA_COHORT_VISIBILITY_LEGOS
import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.CSVToDF
import ai.couture.obelisk.commons.io.DFToCSV
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils._
import ai.couture.obelisk.retail.legos.HyperParams.PlatformLevelWidgets._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.storage.StorageLevel

import scala.util.Try

/**
 * Builds the top-conversion product list for one widget type; once the display date is read, any
 * failure in load or doTransformations falls back to an earlier saved output.
 */
object GenerateTopConversion extends ArgumentsSetterUtils with BaseBlocks {

  var gaVisibilityCohort: DataFrame = _
  var productAttributes: DataFrame = _
  var gaData: DataFrame = _
  var clickByView: DataFrame = _
  var topConversion: DataFrame = _
  var liveProducts: DataFrame = _
  var dateDf: DataFrame = _
  var recommendedBrick: DataFrame = _
  var recommendedBrand: DataFrame = _
  var premiumBrands: DataFrame = _
  var discountPerDay: DataFrame = _
  var idb: DataFrame = _
  var selectedUsers: DataFrame = _
  var conversionScore: DataFrame = _
  var solrRatingData: DataFrame = _
  var brickDistribution: DataFrame = _
  var oldOutput: DataFrame = _
  var conversionScoreReRanked: DataFrame = _
  var topRatedProducts : DataFrame = _


  /**
   * Earlier saved output that save writes whenever skipTask is set or the fresh selection is
   * empty; compared by reference in save to choose the flag.
   */
  var backupOp: DataFrame = _

  var noOfDays: Int = _
  var totalProducts: Int = _
  var inventoryThreshold: Int = _
  var discountThreshold: Int = _
  /**
   * Only handed to getOldWidgetData, together with baseDir and the display date.
   */
  var k: Int = _

  var baseDir: String = _
  var opPath: String = _
  var dateWhenWidgetOutputIsShown: String = _
  var oneDayBeforeWidgetOutputIsShown: String = _

  var typeOfWidget: String = _
  var clusterFlag: String = _
  var outputFlag: String = _
  /**
   * Set in doTransformations from approx_percentile at viewsPercentile and purchasersPercentile,
   * then used as cut-offs.
   */
  var viewsThreshold: Double = _
  var purchasersThreshold: Double = _

  var purchasersPercentile: Double = _
  var viewsPercentile: Double = _
  var ratingThreshold: Double = _
  /**
   * Set by a failed Try in load or doTransformations; once true, doTransformations does nothing
   * and save writes backupOp.
   */
  var skipTask: Boolean = false

  val spark: SparkSession = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
    noOfDays = setArgument("no_of_days", NO_OF_DATES_CONVERSION)
    totalProducts = setArgument("total_products", NO_OF_ITEMS_CONVERSION)
    baseDir = setArgument("baseDir", "/data/ecomm/retailco/processed/PlatformLevelWidgets/TopConversion")
    inventoryThreshold = setArgument("inventory_threshold", 50)
    typeOfWidget = setArgument("type_of_widget", "premium")
    discountThreshold = setArgument("discount_threshold", 40)
    // A value of 0.50 makes both cut-offs the approximate median of the candidate products.
    purchasersPercentile = setArgument("purchasers_percentile", 0.50)
    viewsPercentile = setArgument("views_percentile", 0.50)
    ratingThreshold = setArgument("rating_threshold", 3.0)
    k = setArgument("k", 2)
  }

  override def load(): Unit = {
    dateDf = CSVToDF.getDF(s"${baseDir}/dateDF")
    // The display date is the first cell of dateDF; an empty file makes head() throw and fails the
    // task, as there is no date to write the output under.
    dateWhenWidgetOutputIsShown = dateDf.head().getString(0)

    // Any other failure while reading the inputs marks the task as skipped
    skipTask = Try({

      oneDayBeforeWidgetOutputIsShown = getOldDateFromHere(1, dateWhenWidgetOutputIsShown, "yyyy-MM-dd")


      // The second distinct drops rows that become identical once reformatBrandName has rewritten
      // the brand names.
      productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .select(ITEM_ID, "l2code", "l1code", SIMILAR_GROUP_LEVEL, BRANDNAME)
        .distinct()
        .withColumnRenamed(ITEM_ID, PRODUCTID)
        .transform(x => reformatBrandName(x))
        .distinct()

      // Only the latest inventory date is used, so stock reflects a single snapshot.
      val (inventoryDate, y) = getFileLatestAndOldDate(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)

      liveProducts = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .withColumnRenamed(ITEM_ID, PRODUCTID)
        .filter(col(DATE) === inventoryDate)
        .select(PRODUCTID, "availablequantity")
        .persist(StorageLevel.MEMORY_AND_DISK)


      recommendedBrick = CSVToDF.getDF(setInputPath("recommendedBrickPath", taskConfigs))
        .select("l2code", "l1code", SIMILAR_GROUP_LEVEL)
        .distinct()


      topRatedProducts = getTopRatedProducts(setInputPath("solr_rating_path", taskConfigs),ratingThreshold)

      // Keeps products in a recommended brick that are also top-rated; dropDuplicates keeps one
      // arbitrary row for a product with several brand or group values.
      productAttributes = productAttributes
            .join(recommendedBrick, Seq("l2code", "l1code", SIMILAR_GROUP_LEVEL), "inner")
            .join(topRatedProducts,Seq(PRODUCTID),"inner")
            .select(PRODUCTID, BRANDNAME, SIMILAR_GROUP_LEVEL)
            .dropDuplicates(PRODUCTID)

      // Any other widget type leaves clusterFlag and selectedUsers null; the join on selectedUsers
      // in doTransformations then throws, which sets skipTask.
      if (typeOfWidget == "brand") {
        // Spaces in brand names become hyphens so this list can match the reformatted names in
        // productAttributes.
        recommendedBrand = CSVToDF.getDF(setInputPath("recommended_brand_path", taskConfigs))
          .withColumn(BRANDNAME,regexp_replace(col(BRANDNAME)," ","-"))

         productAttributes = productAttributes
          .join(recommendedBrand, Seq(BRANDNAME), "inner")
          .select(PRODUCTID, BRANDNAME, SIMILAR_GROUP_LEVEL)
          .distinct()

        clusterFlag = "cluster1"
        selectedUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping_path", taskConfigs))
          .filter(col("clusterid") === clusterFlag)
      }
      else if (typeOfWidget == "premium") {
        premiumBrands = CSVToDF.getDF(setInputPath("premium_brand_path", taskConfigs))
          .transform(x => reformatBrandName(x)).distinct()

        productAttributes = productAttributes.
          join(premiumBrands, Seq(BRANDNAME), "inner")
          .select(PRODUCTID, BRANDNAME, SIMILAR_GROUP_LEVEL).distinct()

        // Brand and premium widgets score against cluster1 users, non-premium against cluster0;
        // the same flag also filters gaVisibilityCohort.
        clusterFlag = "cluster1"
        selectedUsers =  ParquetToDF.getDF(setInputPath("user_cluster_mapping_path",taskConfigs))
          .filter(col("clusterid") === clusterFlag)
      }

      else if(typeOfWidget == "non-premium") {

        val (discountLatestDate, z) = getFileLatestAndOldDate(setInputPath("discountPerDay", taskConfigs))

        // The threshold is inclusive: with the default 40, a discount of exactly 40 is kept.
        discountPerDay = ParquetToDF.getDF(setInputPath("discountPerDay", taskConfigs))
          .filter(col(DATE) === discountLatestDate)
          .select(PRODUCTID, DISCOUNT)
          .filter(col(DISCOUNT) >= discountThreshold)

        productAttributes = productAttributes
          .join(discountPerDay, Seq(PRODUCTID), "inner")
          .select(PRODUCTID,BRANDNAME,SIMILAR_GROUP_LEVEL)
          .distinct()


        clusterFlag = "cluster0"
        selectedUsers =  ParquetToDF.getDF(setInputPath("user_cluster_mapping_path",taskConfigs))
          .filter(col("clusterid") === clusterFlag)
      }

      val (latestGaDate, oldGaDate) = getFileLatestAndOldDate(GA_COHORT_VISIBILITY_LEGOS)

      gaVisibilityCohort = ParquetToDF.getDF(GA_COHORT_VISIBILITY_LEGOS)
        .filter(col("clusterid") === clusterFlag)
        .filter(col(DATE) >= oldGaDate && col(DATE) <= latestGaDate)


      // Purchases are checkout events whose purchase value is "new" (both compared
      // case-insensitively), with positive quantity, in the same date window as the views.
      idb = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(USERID).isNotNull &&
          col(PRODUCTID).isNotNull &&
          col(DATE).isNotNull &&
          lower(col(EVENT)) === "checkout" &&
          lower(col("purchase")) === "new" &&
          col(QUANTITY) > 0)
        .filter(col(DATE).between(oldGaDate, latestGaDate))

      // productsCount is the per-group quota of products applied after ranking.
      brickDistribution = CSVToDF.getDF(setInputPath("brick_distribution", taskConfigs))
        .select(SIMILAR_GROUP_LEVEL,"productsCount")
        .withColumn("productsCount",col("productsCount").cast(IntegerType))

      // Products from earlier outputs, removed from the ranking later so the widget avoids
      // repeating them.
      oldOutput = getOldWidgetData(baseDir,k, dateWhenWidgetOutputIsShown)

    }).isFailure
    // Fallback output: the saved output from two days before the latest one
    val (latestDate, d) = getFileLatestAndOldDate(s"${baseDir}/output")
    val xDate = getOldDateFromHere(2,latestDate,"yyyy-MM-dd")

    backupOp = CSVToDF.getDF(s"${baseDir}/output")
    .filter(col(DATE)=== xDate).drop(DATE)
  }

  override def doTransformations(): Unit = {

    if (!skipTask) {
      skipTask = Try({

        // The inner join on USERID limits purchases to the selected cluster; purchasers counts
        // distinct buyers per product.
        idb = idb.join(selectedUsers, USERID)
          .groupBy(PRODUCTID)
          .agg(countDistinct(USERID).as("purchasers"))
          .withColumn("purchasers",col("purchasers").cast(DoubleType))

        gaData = gaVisibilityCohort.groupBy(PRODUCTID).
          agg(sum(PDPCountPerDay).as("TotalViews"))
          .withColumn("TotalViews",col("TotalViews").cast(DoubleType))
          .persist(StorageLevel.MEMORY_AND_DISK)

        // A candidate needs at least one purchaser and one view, must pass the attribute filters,
        // and must have stock strictly above inventoryThreshold.
        conversionScore = idb.join(gaData, Seq(PRODUCTID), "inner")
          .filter(col("purchasers") > 0 && col("TotalViews") > 0)
          .join(productAttributes, Seq(PRODUCTID), "inner")
          .join(liveProducts, Seq(PRODUCTID), "inner")
          .filter(col("availablequantity") > inventoryThreshold)
          .persist(StorageLevel.MEMORY_AND_DISK)

        // If no candidate is left, approx_percentile yields null and getDouble throws, so the Try
        // fails and the backup is used.
        purchasersThreshold =conversionScore
          .agg(expr(s"approx_percentile(purchasers, array(${purchasersPercentile}))").getItem(0).as("x_percentile"))
          .head().getDouble(0)

        viewsThreshold = conversionScore.agg(
          expr(s"approx_percentile(TotalViews, array(${viewsPercentile}))").getItem(0).as("x_percentile"))
          .head().getDouble(0)

        // Example: 12 purchasers over 400 views gives a score of 0.03. The purchaser cut-off is
        // strict while the view cut-off is inclusive. The inner join drops groups that have no
        // quota, and ties in score are broken by larger stock.
        conversionScore = conversionScore
          .filter(col("purchasers") > purchasersThreshold && col("TotalViews") >= viewsThreshold)
          .withColumn("score", (col("purchasers") / col("TotalViews")))
          .join(brickDistribution,Seq(SIMILAR_GROUP_LEVEL),"inner")
          .withColumn("rank",row_number().over(Window.partitionBy(SIMILAR_GROUP_LEVEL).
          orderBy(desc("score"),desc("availablequantity"))))
          .persist(StorageLevel.MEMORY_AND_DISK)


        // Removing old products leaves gaps, and newRank closes them: ranks 1, 2, 3 with rank 2
        // removed become 1 and 2.
        conversionScoreReRanked = conversionScore.join(oldOutput,Seq(PRODUCTID),"left_anti")
          .withColumn("newRank",row_number().over(Window.partitionBy("similargrouplevel").orderBy("rank")))


        // Counts the products that fit within every group's quota.
        val temp = conversionScoreReRanked
          .filter(col("newRank") <= col("productsCount"))
          .select(PRODUCTID).distinct().count()

        // An exact match to totalProducts is taken as is; any other count, larger or smaller, goes
        // through the widened global ranking below.
        if (temp == totalProducts){
          topConversion = conversionScoreReRanked
            .filter(col("newRank")<= col("productsCount"))
            .select(PRODUCTID).distinct()
        }
        else {
          // Each quota is widened by 5 (a quota of 3 admits newRank up to 8), then products are
          // ranked across all groups by score and cut at totalProducts; the unpartitioned window
          // puts every row in one partition.
          topConversion  = conversionScoreReRanked.filter(col("newRank")<=col("productsCount") + lit(5))
            .withColumn("re-rank",row_number().over(Window.orderBy(desc("score"))))
            .dropDuplicates(PRODUCTID)
            .filter(col("re-rank") <= totalProducts)
            .select(PRODUCTID).distinct()

        }

        // The backup replaces an empty result, and save then records "old output".
        if(topConversion.rdd.isEmpty())
          {
            topConversion = backupOp
          }

      }).isFailure
    }
  }

  override def save(): Unit = {
    // After any caught failure the backup replaces whatever partial result exists.
    if (skipTask) {
      topConversion = backupOp
      outputFlag = "old output"
    }
    else {
      // Reference equality detects that doTransformations swapped in backupOp for an empty result.
      outputFlag = if (topConversion eq backupOp) "old output" else "new output"
    }
    // Writing under date=<display date> makes the output readable as a date column, which load
    // filters on when picking backupOp.
    opPath = s"${baseDir}/output/date=${dateWhenWidgetOutputIsShown}"
    // repartition(1) produces a single CSV file.
    DFToCSV.putDF(opPath, topConversion.repartition(1))
    // The flag goes to a fixed path and is overwritten on every run.
    HdfsUtils.writeObject(outputFlag,s"${baseDir}/outputFlag")
  }
}
