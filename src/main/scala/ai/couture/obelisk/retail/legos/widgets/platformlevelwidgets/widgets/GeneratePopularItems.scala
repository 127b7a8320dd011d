/*
 * Builds a list of popular product ids for a platform-level widget and writes it as one CSV file
 * under a date partition. load reads purchases, inventory, ratings, bricks and a
 * widget-type-specific product and user filter into shared DataFrame fields. doTransformations
 * scores products by distinct buyers over a recent window, ranks them within each similar group,
 * drops products found in oldOutput and trims the list to the item count. The phases must run
 * after setArguments and in the order load, doTransformations, save, since each reads fields set
 * by the one before. A failure or an empty result falls back to backupOp and writes "old output"
 * to a flag file.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils.{getOldWidgetData, reformatBrandName, _}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.retail.legos.HyperParams
import org.apache.spark.sql.{DataFrame, SparkSession, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, datediff, desc, lit, row_number}
import org.apache.spark.sql.types.IntegerType
import scala.util.Try

object GeneratePopularItems extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Mutable state shared across the load, transform and save phases; every field stays null until
   * load assigns it.
   */
  var prodAttrs, idb, dateDf, inventoryhistory, finalProds, recommendedBrick, recommendedBrand, premiumBrands,
    discountPerDay, selectedUsers, solrRatingData, brickDistribution, oldOutput, t1ReRanked, topRatedProducts,
    backupOp: DataFrame = _

  var dateWhenWidgetOutputIsShown, oneDayBeforeWidgetOutputIsShown, typeOfWidget, latestSolrDate, baseDir, outputFlag: String = _

  var noOfDates, noOfItems, inventoryThreshold, discountThreshold, k: Int = _

  var priceThreshold, ratingThreshold: Double = _

  /**
   * Set to true when load or doTransformations fails, or when the result is replaced by backupOp;
   * save reads it to choose the output and the flag.
   */
  var skipTask: Boolean = false

  val spark: SparkSession = SparkConfig.getSparkSession

  /**
   * Each argument falls back to the default shown when it is not supplied; typeOfWidget must be
   * "brand", "premium" or "non-premium" to pick a product and user filter in load.
   */
  override def setArguments(): Unit = {
    noOfDates = setArgument("no_of_dates", HyperParams.PlatformLevelWidgets.NO_OF_DATES_POPULAR)
    noOfItems = setArgument("no_of_items", HyperParams.PlatformLevelWidgets.NO_OF_ITEMS_POPULAR)
    inventoryThreshold = setArgument("inventory_threshold",50)
    typeOfWidget = setArgument("type_of_widget","brand")
    discountThreshold = setArgument("discount_threshold",40)
    priceThreshold = setArgument("price_threshold", 1500.0)
    ratingThreshold = setArgument("rating_threshold",3.0)
    baseDir = setArgument("baseDir","/data/ecomm/retailer/processed/PlatformLevelWidgets/PopularItems")
    k = setArgument("k",2)
  }

  override def load(): Unit = {

    dateDf = CSVToDF.getDF(setInputPath("dateDf",taskConfigs))
    // The first column of the first row is the display date; it names the output partition and is
    // passed to getOldWidgetData.
    dateWhenWidgetOutputIsShown = dateDf.head().getString(0)
    oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(1,dateWhenWidgetOutputIsShown,"yyyy-MM-dd")

    // Any exception while loading the remaining inputs is caught and turns into skipTask = true, so the later steps are
    // skipped and save writes backupOp instead.
    skipTask = Try {
      // Only checkouts with purchase "new" and a positive quantity count; the event and purchase
      // values are matched case-insensitively.
      idb = ParquetToDF.getDF(setInputPath("interactionsDBPath",taskConfigs))
        .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull
          && functions.lower(col(EVENT)) === "checkout" && functions.lower(col("purchase")) === "new"
          && col(QUANTITY) > 0)

      recommendedBrick = CSVToDF.getDF(setInputPath("recommendedBrickPath",taskConfigs))
        .select("l2code", "l1code",SIMILAR_GROUP_LEVEL).distinct()

      // Inventory comes from the latest snapshot date only.
      val (inventoryDate,inventoryOldDate) = getFileLatestAndOldDate(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)

      inventoryhistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .filter(col(DATE)===inventoryDate)
        .withColumnRenamed(ITEM_ID, PRODUCTID)
        .select(PRODUCTID, "availablequantity")

      prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs",taskConfigs))
        .select(ITEM_ID, "l2code", "l1code",SIMILAR_GROUP_LEVEL,BRANDNAME).distinct()
        .withColumnRenamed(ITEM_ID, PRODUCTID)
        .transform(reformatBrandName).distinct()

      topRatedProducts = getTopRatedProducts(setInputPath("solr_rating_path",taskConfigs),ratingThreshold)

      // Inner joins keep only products in a recommended brick that are also top-rated, and
      // dropDuplicates leaves one row per product.
      prodAttrs = prodAttrs.join(recommendedBrick, Seq("l2code", "l1code",SIMILAR_GROUP_LEVEL), "inner")
        .join(topRatedProducts, Seq(PRODUCTID), "inner")
        .select(PRODUCTID,BRANDNAME,SIMILAR_GROUP_LEVEL)
        .dropDuplicates(PRODUCTID)

      if (typeOfWidget == "brand") {
        recommendedBrand = CSVToDF.getDF(setInputPath("recommended_brand_path",taskConfigs))
          .withColumn(BRANDNAME,functions.regexp_replace(col(BRANDNAME), " ", "-"))
          .transform(reformatBrandName).distinct()

        prodAttrs = prodAttrs.join(recommendedBrand, Seq(BRANDNAME), "inner")
          .select(PRODUCTID, BRANDNAME,SIMILAR_GROUP_LEVEL)
          .distinct()

        selectedUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping_path", taskConfigs))
          .filter(col("clusterid") === "cluster1")

      } else if (typeOfWidget=="premium") {
        premiumBrands = CSVToDF.getDF(setInputPath("premium_brand_path",taskConfigs))
          .transform(reformatBrandName)
          .distinct

        prodAttrs = prodAttrs.join(premiumBrands, Seq(BRANDNAME), "inner")
          .select(PRODUCTID, BRANDNAME,SIMILAR_GROUP_LEVEL)
          .distinct()

        selectedUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping_path",taskConfigs))
          .filter(col("clusterid")==="cluster1")

      } else if (typeOfWidget=="non-premium") {
        // Keeps products from the latest discount date with a discount of at least
        // discountThreshold and a price of at most priceThreshold.
        val (discountLatestDate,discountOldDate) = getFileLatestAndOldDate(setInputPath("discountPerDay",taskConfigs))

        discountPerDay = ParquetToDF.getDF(setInputPath("discountPerDay",taskConfigs))
          .filter(col(DATE)===discountLatestDate)
          .select(PRODUCTID, DISCOUNT, PRICE)
          .filter(col(DISCOUNT) >= discountThreshold)
          .filter(col(PRICE) <= priceThreshold)

        prodAttrs = prodAttrs.join(discountPerDay, Seq(PRODUCTID), "inner")
          .select(PRODUCTID, BRANDNAME,SIMILAR_GROUP_LEVEL)
          .distinct()

        selectedUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping_path",taskConfigs))
          .filter(col("clusterid") === "cluster0")
      }

      // productsCount is the per-group quota used to cut the ranking below.
      brickDistribution = CSVToDF.getDF(setInputPath("brick_distribution",taskConfigs))
        .select(SIMILAR_GROUP_LEVEL, "productsCount")
        .withColumn("productsCount", col("productsCount").cast(IntegerType))

      oldOutput = getOldWidgetData(baseDir,k,dateWhenWidgetOutputIsShown)

      }.isFailure

    // This runs outside the Try, so an error while reading the backup is not caught here.
    val (latestDate,oldDate) = getFileLatestAndOldDate(baseDir+"/output")

    val xDate = DateTimeUtil.getOldDateFromHere(2,latestDate,"yyyy-MM-dd")

    // The backup is the earlier output rows dated two days before the latest output date, without
    // the date column.
    backupOp = CSVToDF.getDF(baseDir+"/output")
      .filter(col(DATE) === xDate).drop(DATE)

  }

  override def doTransformations(): Unit = {

    if (!skipTask) {
      skipTask = Try {
        val (idbEndDate, idbStartDate) = getFileLatestAndOldDate(setInputPath("interactionsDBPath",taskConfigs),noOfDates)

        // Both ends are inclusive: with noOfDates = 7, rows with dateDiff 0 through 7 are kept,
        // which is eight days.
        val relevantDates = idb.withColumn("dateDiff", datediff(lit(idbEndDate), col(DATE)))
          .filter(col("dateDiff")>=0 && col("dateDiff")<=noOfDates)

        // score is the number of distinct selected users who bought the product; a product must
        // have more than inventoryThreshold units available to stay.
        val relPurchase = relevantDates.join(selectedUsers, USERID)
          .join(prodAttrs, Seq(PRODUCTID))
          .groupBy(PRODUCTID,SIMILAR_GROUP_LEVEL)
          .agg(countDistinct(USERID).as("score"))
          .join(inventoryhistory, PRODUCTID)
          .filter(col("availablequantity") > inventoryThreshold)

        // Within each group, ties on score go to the product with more stock.
        val t1 = relPurchase.join(brickDistribution, Seq(SIMILAR_GROUP_LEVEL), "inner")
          .withColumn("rank", row_number().over(Window.partitionBy(SIMILAR_GROUP_LEVEL)
            .orderBy(desc("score"),desc("availablequantity"))))

        // Products found in oldOutput are removed, and the remaining products are renumbered
        // within their group.
        t1ReRanked = t1.join(oldOutput, Seq(PRODUCTID), "left_anti")
          .withColumn("newRank", row_number().over(Window.partitionBy("similargrouplevel")
            .orderBy("rank")))

        val temp = t1ReRanked.filter(col("newRank") <= col("productsCount"))
          .select(PRODUCTID).distinct.count

        // If the per-group quotas give exactly noOfItems products, those are used as they are.
        if (temp == noOfItems) {
          finalProds = t1ReRanked.filter(col("newRank") <= col("productsCount"))
            .select(PRODUCTID).distinct()
        } else {
          // Otherwise each group may offer up to five extra products, and the pool is ranked by
          // score across all groups and cut to noOfItems. For example, quotas of 3 allow 8 per
          // group.
          finalProds = t1ReRanked.filter(col("newRank") <= col("productsCount") + lit(5))
            .withColumn("re-rank", row_number().over(Window.orderBy(desc("score"))))
            .dropDuplicates(PRODUCTID)
            .filter(col("re-rank") <= noOfItems)
            .select(PRODUCTID).distinct()

        }
        // An empty result is replaced by backupOp; the eq check then marks the task as skipped.
        if(finalProds.rdd.isEmpty()) finalProds = backupOp
      }.isFailure || (finalProds eq backupOp)
    }
  }

  override def save(): Unit = {

    // When skipped, the backup is written, and the flag records that the output is not fresh.
    if (skipTask) {
      finalProds = backupOp
      outputFlag = "old output"
    } else outputFlag = "new output"

    // repartition(1) writes a single CSV file under the date partition of the display date.
    DFToCSV.putDF(setOutputPath("dateWise","dateWise",taskConfigs)+"/date="+dateWhenWidgetOutputIsShown,finalProds.repartition(1))
    HdfsUtils.writeObject(outputFlag,baseDir+"/outputFlag")

  }
}
