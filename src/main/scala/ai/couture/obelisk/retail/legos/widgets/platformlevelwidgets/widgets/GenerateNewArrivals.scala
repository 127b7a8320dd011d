/*
 * Picks the products for a "new arrivals" widget with Spark, for the date read from the dateDf
 * input. load reads the inputs and narrows the product attributes by recommended bricks, top
 * ratings and a filter chosen by typeOfWidget. doTransformations keeps in-stock products that went
 * live recently, caps each similar group by its productsCount quota and drops products from the
 * last k outputs. save writes the chosen products, or a backup taken from an earlier output,
 * together with a flag saying which was written. The phases share state only through the mutable
 * fields below, so load must run before doTransformations and save.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.PlatformLevelWidgets
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils.{getFileLatestAndOldDate, getOldWidgetData, getTopRatedProducts, reformatBrandName}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.IntegerType

import scala.util.Try

object GenerateNewArrivals extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Filled by load and doTransformations; save reads only finalProds and backupOp.
   */
  var prodAttrs, inventoryHistory, articleHierarchy, dateDf, finalProds, recommendedBrick, recommendedBrand, premiumBrands, inventory,
  discountPerDay, solrRatingData, brickDistribution, oldOutput, minDateDfReRanked, topRatedProducts, backupOp: DataFrame = _
  var dateWhenWidgetOutputIsShown, oneDayBeforeWidgetOutputIsShown, typeOfWidget, latestSolrDate, baseDir, outputFlag: String = _
  var noOfDates, noOfItems, inventoryThreshold, discountThreshold, k: Int = _
  var priceThreshold, ratingThreshold: Double = _
  /**
   * Set when any step inside load or doTransformations throws; save then writes backupOp instead
   * of new results.
   */
  var skipTask = false
  val spark: SparkSession = SparkConfig.getSparkSession()

  import spark.implicits._

  /**
   * Only "brand", "premium" and "non-premium" are recognised for type_of_widget; any other value
   * applies no extra brand or discount filter.
   */
  override def setArguments(): Unit = {
    noOfDates = setArgument("no_of_dates", PlatformLevelWidgets.NO_OF_DATES_NEW_ARRIVALS)
    noOfItems = setArgument("no_of_items", PlatformLevelWidgets.NO_OF_ITEMS_NEW_ARRIVALS)
    inventoryThreshold = setArgument("inventory_threshold", 50)
    typeOfWidget = setArgument("type_of_widget", "brand")
    discountThreshold = setArgument("discount_threshold", 40)
    priceThreshold = setArgument("price_threshold", 1500.0)
    ratingThreshold = setArgument("rating_threshold", 3.0)
    k = setArgument("k", 2)
    baseDir = setArgument("baseDir", "/data/ecomm/shopco/processed/PlatformLevelWidgets/NewItems")
  }

  override def load(): Unit = {

    dateDf = CSVToDF.getDF(setInputPath("dateDf"))
    // The shown date is the first column of the first row. An empty file throws here and fails the
    // task, as there is no date to write the output under.
    dateWhenWidgetOutputIsShown = dateDf.head().getString(0)
    oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(1, dateWhenWidgetOutputIsShown, "yyyy-MM-dd")

    // Any other exception while reading inputs sets skipTask instead of stopping the job.
    skipTask = Try {
      // Only the snapshot for the newest date under the inventory path is kept, so stock counts
      // come from a single day.
      val (inventory_date, _) = getFileLatestAndOldDate(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      inventoryHistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
        .filter(col(STANDARD_COL_NAMES.DATE) === inventory_date)
        .select(STANDARD_COL_NAMES.PRODUCTID, "availablequantity")

      // A product's live date is the smallest gld among its rows.
      articleHierarchy = ParquetToDF.getDF(setInputPath("articleHierarchy"))
        .groupBy(STANDARD_COL_NAMES.ITEM_ID)
        .agg(min("gld").as("live_date"))
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)

      // The second distinct removes any rows that reformatBrandName makes identical.
      prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs"))
        .select(STANDARD_COL_NAMES.ITEM_ID, "l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRANDNAME)
        .distinct
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
        .transform(reformatBrandName)
        .distinct()

      recommendedBrick = CSVToDF.getDF(setInputPath("recommendedBrickPath"))
        .select("l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct

      topRatedProducts = getTopRatedProducts(setInputPath("solr_rating_path"), ratingThreshold)

      // Inner joins keep only products in a recommended brick that are also top rated.
      // dropDuplicates then keeps one arbitrary row per product, so each product carries a single
      // brand and group.
      prodAttrs = prodAttrs
        .join(recommendedBrick, Seq("l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "inner")
        .join(topRatedProducts, Seq(STANDARD_COL_NAMES.PRODUCTID), joinType = "inner")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
        .dropDuplicates(STANDARD_COL_NAMES.PRODUCTID)

      if (typeOfWidget == "brand") {
        // Spaces in brand names become hyphens before the shared reformat, so the join on brand
        // name below matches.
        recommendedBrand = CSVToDF.getDF(setInputPath("recommended_brand_path"))
          .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(col(STANDARD_COL_NAMES.BRANDNAME), " ", "-"))
          .transform(reformatBrandName).distinct

        prodAttrs = prodAttrs.join(recommendedBrand, Seq(STANDARD_COL_NAMES.BRANDNAME), joinType = "inner")
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
          .distinct
      }
      else if (typeOfWidget == "premium") {
        premiumBrands = CSVToDF.getDF(setInputPath("premium_brand_path"))
          .transform(reformatBrandName).distinct

        prodAttrs = prodAttrs.join(premiumBrands, Seq(STANDARD_COL_NAMES.BRANDNAME), joinType = "inner")
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
          .distinct
      }
      else if (typeOfWidget == "non-premium") {
        // Uses the newest discount snapshot. With the defaults, a product at 45% off priced 1200
        // passes, while one priced 1600 or discounted 30% is dropped.
        var (discountLatestDate, _) = getFileLatestAndOldDate(setInputPath("discountPerDay"))
        discountPerDay = ParquetToDF.getDF(setInputPath("discountPerDay"))
          .filter(col(STANDARD_COL_NAMES.DATE) === discountLatestDate)
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DISCOUNT, STANDARD_COL_NAMES.PRICE)
          .filter(col(STANDARD_COL_NAMES.DISCOUNT) >= discountThreshold)
          .filter(col(STANDARD_COL_NAMES.PRICE) <= priceThreshold)

        prodAttrs = prodAttrs.join(discountPerDay, Seq(STANDARD_COL_NAMES.PRODUCTID), joinType = "inner")
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
          .distinct
      }

      // productsCount is each similar group's quota; a value that cannot be cast to an integer
      // becomes null, and its group then fails every quota comparison.
      brickDistribution = CSVToDF.getDF(setInputPath("brick_distribution"))
        .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "productsCount")
        .withColumn("productsCount", col("productsCount").cast(IntegerType))

      oldOutput = getOldWidgetData(baseDir, k, dateWhenWidgetOutputIsShown) //previous outputs

    }.isFailure

    //if job don't have past 2 runs op, then it should fail at the start itself
    val (latestDate, _) = getFileLatestAndOldDate(baseDir + "/output")
    // If the newest output date is day D, the backup is the output written for D minus two days.
    val xDate = DateTimeUtil.getOldDateFromHere(2, latestDate, "yyyy-MM-dd")
    backupOp = CSVToDF.getDF(s"$baseDir/output")
      .filter(col(STANDARD_COL_NAMES.DATE) === xDate)
      .drop(STANDARD_COL_NAMES.DATE)

  }

  override def doTransformations(): Unit = {
    if (!skipTask)
      skipTask = Try {

        // The inner joins drop products missing from any input; stock must be strictly above the
        // threshold, so exactly 50 fails with the default.
        var liveProds = articleHierarchy
          .join(inventoryHistory, STANDARD_COL_NAMES.PRODUCTID)
          .join(prodAttrs, STANDARD_COL_NAMES.PRODUCTID)
          .filter(col("availablequantity") > inventoryThreshold)

        // Counts days from the day before display back to the live date. With noOfDates = 7,
        // products that went live zero to six days before that day remain. A null live date gives
        // a null difference and is dropped.
        var minDateDf = liveProds
          .withColumn("min_live_date", when(col("live_date").isNotNull, to_date(col("live_date"), "yyyy-MM-dd")))
          .withColumn("dateDiff", datediff(lit(oneDayBeforeWidgetOutputIsShown), col("min_live_date")))
          .filter(col("dateDiff") >= 0 && col("dateDiff") < noOfDates)
          .select(STANDARD_COL_NAMES.PRODUCTID, "live_date", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct

        // Within each group the newest live date gets rank 1; ties are ordered arbitrarily.
        minDateDf = minDateDf.join(brickDistribution, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "inner")
          .withColumn("rank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy(desc("live_date"))))

        // Products already shown in earlier outputs are removed, and the survivors are renumbered
        // from 1 per group.
        minDateDfReRanked = minDateDf
          .join(oldOutput, Seq(STANDARD_COL_NAMES.PRODUCTID), "left_anti")
          .withColumn("newRank", row_number().over(Window.partitionBy("similargrouplevel").orderBy("rank")))

        // Counts the distinct products that fall within their group quotas.
        val temp = minDateDfReRanked.filter(col("newRank") <= col("productsCount")).select(STANDARD_COL_NAMES.PRODUCTID).distinct().count()
        // The per-group result is used only when it matches noOfItems exactly.
        if (temp == noOfItems) {
          finalProds = minDateDfReRanked.filter(col("newRank") <= col("productsCount")).select(STANDARD_COL_NAMES.PRODUCTID).distinct()
        } else {
          // Otherwise each quota is widened by 5 (a quota of 3 allows newRank up to 8). The whole
          // set is then ranked newest first, and the first noOfItems are kept. The window has no
          // partition, so Spark moves all rows into one partition.
          finalProds = minDateDfReRanked.filter(col("newRank") <= col("productsCount") + lit(5))
            .withColumn("re-rank", row_number().over(Window.orderBy(desc("live_date"))))
            .dropDuplicates(STANDARD_COL_NAMES.PRODUCTID)
            .filter(col("re-rank") <= noOfItems)
            .select(STANDARD_COL_NAMES.PRODUCTID).distinct()
        }

        // An empty pick falls back to the backup output.
        if (finalProds.rdd.isEmpty()) finalProds = backupOp

      }.isFailure
  }

  override def save(): Unit = {

    if (skipTask) {
      finalProds = backupOp
      outputFlag = "old output"
    }
    else {
      // The reference check is true only when doTransformations assigned backupOp itself, so an
      // empty selection is still reported as old output.
      outputFlag = if (finalProds eq backupOp) "old output" else "new output"
    }

    // repartition(1) writes a single CSV file under a date= folder for the display date.
    DFToCSV.putDF(setOutputPath("dateWise", "dateWise") + s"/date=${dateWhenWidgetOutputIsShown}", finalProds.repartition(1))
    HdfsUtils.writeObject(outputFlag, s"$baseDir/outputFlag")

  }

}
