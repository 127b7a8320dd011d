/*
 * Builds a per-brand product list for one user cluster and writes it under the date the widget is
 * shown. load() reads that date, current inventory, product attributes narrowed to recommended
 * bricks, brands and top-rated products, a signal chosen by type_of_widget (new arrivals,
 * checkouts, views or wishlists) and earlier widget output. doTransformations() ranks in-stock
 * products within each brand, drops products already shown, and splits noOfItems slots across
 * brands via distributeItems. save() writes that result, or the fallback built in load() when
 * skipTask is set, so the three steps must run in order through the shared vars.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.PlatformLevelWidgets._
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils._
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import scala.util.Try

object GenerateBrandSpecificRecommendations extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Frames and strings default to null and the Int fields to 0 until setArguments and load assign
   * them; later steps read them without checks.
   */
  var prodAttrs, dateDf, data, recommendedBrick, recommendedBrand, selectedUsers, res, brandDistribution,
    inventoryHistory, finalRes, solrRatingData, oldOutput, resReRanked, topRatedProducts, backupOp: DataFrame = _

  var dateWhenWidgetOutputIsShown, oneDayBeforeWidgetOutputIsShown, typeOfWidget, clusterFlag, oldDate,
  baseDir, opPath, latestSolrDate, outputFlag: String = _
  var noOfDates, noOfItems, inventoryThreshold, k: Int = _
  var ratingThreshold: Double = _
  /**
   * Set to true by a failure inside load or doTransformations; save then writes backupOp instead
   * of finalRes.
   */
  var skipTask: Boolean = false
  val spark: SparkSession = SparkConfig.getSparkSession

  /**
   * Each value comes from taskConfigs under the given key, else the default shown; k is only
   * passed on to getOldWidgetData.
   */
  override def setArguments(): Unit = {
    noOfDates = setArgument("no_of_dates", NO_OF_DATES_NEW_ARRIVALS, args = taskConfigs)
    noOfItems = setArgument("no_of_items", NO_OF_ITEMS_NEW_ARRIVALS, args = taskConfigs)
    inventoryThreshold = setArgument("inventory_threshold", 50, args = taskConfigs)
    typeOfWidget = setArgument("type_of_widget", "new_arrival", args = taskConfigs)
    clusterFlag = setArgument("cluster_flag", "cluster1", args = taskConfigs)
    baseDir = setArgument("baseDir", "/data/ecomm/retailer/processed/PlatformLevelWidgets/TopConversion", args = taskConfigs)
    ratingThreshold = setArgument("rating_threshold", 3.0, args = taskConfigs)
    k = setArgument("k", 2, args = taskConfigs)
  }

  override def load(): Unit = {

    dateDf = CSVToDF.getDF(setInputPath("date_df", taskConfigs))

    // The show date is the first column of the first row of date_df. An empty file makes head
    // throw and fails the task, as there is no date to write the output under.
    dateWhenWidgetOutputIsShown = dateDf.head.getString(0)

    // The lookback ends the day before the show date, and oldDate is taken noOfDates back from
    // that day.
    oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(1, dateWhenWidgetOutputIsShown, "yyyy-MM-dd")

    // Any other exception in loading, including an unknown type_of_widget, marks the run as skipped
    // so save() writes the fallback output instead.
    skipTask = Try {

      oldDate = DateTimeUtil.getOldDateFromHere(noOfDates, oneDayBeforeWidgetOutputIsShown, "yyyy-MM-dd")

      // Everything written under baseDir/temp is removed at the end of save.
      HdfsUtils.writeObject(oneDayBeforeWidgetOutputIsShown, baseDir + "/temp/oneDayBeforeWidgetOutputIsShown")
      HdfsUtils.writeObject(oldDate, baseDir + "/temp/oldDate")

      // Only rows for the latest inventory date are kept, so availablequantity is a single
      // snapshot per product.
      val (inventoryDate, _) = getFileLatestAndOldDate(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)

      inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .filter(col(Constants.STANDARD_COL_NAMES.DATE) === inventoryDate)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, "availablequantity")

      DFToCSV.putDF(baseDir + "/temp/inventoryHistory", inventoryHistory)

      // Brand names pass through reformatBrandName here and on the recommended brand list, so the
      // brand join below compares names in the same form.
      prodAttrs = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.L2CODE,
          Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
          Constants.STANDARD_COL_NAMES.BRANDNAME).distinct
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .transform(reformatBrandName)
        .distinct

      recommendedBrick = CSVToDF.getDF(setInputPath("recommended_brick_path", taskConfigs))
        .select(Constants.STANDARD_COL_NAMES.L2CODE, Constants.STANDARD_COL_NAMES.L1CODE,
          Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct

      // Spaces in the recommended brand names become hyphens before reformatBrandName runs.
      recommendedBrand = CSVToDF.getDF(setInputPath("recommended_brand_path", taskConfigs))
        .withColumn(Constants.STANDARD_COL_NAMES.BRANDNAME, regexp_replace(col(Constants.STANDARD_COL_NAMES.BRANDNAME), " ", "-"))
        .transform(reformatBrandName)

      topRatedProducts = getTopRatedProducts(setInputPath("solr_rating_path", taskConfigs), ratingThreshold)

      DFToCSV.putDF(baseDir + "/temp/topRatedProducts", topRatedProducts)

      // Inner joins keep a product only if its brick (L2, L1, similar group), its brand and its
      // rating all pass; failing any one drops it.
      prodAttrs = prodAttrs.join(recommendedBrick, Seq(Constants.STANDARD_COL_NAMES.L2CODE,
        Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner")
        .join(recommendedBrand, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), "inner")
        .join(topRatedProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRANDNAME,
          Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct

      DFToCSV.putDF(baseDir + "/temp/prodAttrs", prodAttrs)

      // Users of the configured cluster; only the popular and wishlist branches join on them.
      selectedUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping_path", taskConfigs))
        .filter(col("clusterid") === clusterFlag)

      data = typeOfWidget match {
        case "new_arrival" =>
          // A product's live date is its earliest gld within its similar group; products with no
          // gld are dropped.
          ParquetToDF.getDF(Constants.ARTICLE_HIERARCHY)
            .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
            .agg(min("gld").as("live_date"))
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
            .filter(col("live_date").isNotNull)

        case "popular" =>
          // Keeps checkout events with purchase "new" and positive quantity inside the noOfDates
          // window of interaction data.
          val (latestIdbDate, oldIdbDate) = getFileLatestAndOldDate(Constants.DB_PRODUCT_INTERACTIONS_PATH, noOfDates)

          ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
            .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
              col(Constants.STANDARD_COL_NAMES.DATE).isNotNull && lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout" &&
              lower(col("purchase")) === "new" && col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0)
            .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(oldIdbDate, latestIdbDate))

        case "viewed" =>
          // View data is already per cluster, so it is filtered by clusterid here rather than
          // joined with selectedUsers.
          val (latestGaDate, oldGaDate) = getFileLatestAndOldDate(Constants.GA_COHORT_VISIBILITY_LEGOS, noOfDates)

          ParquetToDF.getDF(Constants.GA_COHORT_VISIBILITY_LEGOS)
            .filter(col("clusterid") === clusterFlag)
            .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(oldGaDate, latestGaDate))

        case "wishlist" =>
          // Same inclusive window as between, written as two comparisons.
          val (latestWishListDate, oldWishListDate) = getFileLatestAndOldDate(Constants.PROCESSED_WISHLIST_PATH, noOfDates)

          ParquetToDF.getDF(Constants.PROCESSED_WISHLIST_PATH)
            .filter(col(Constants.STANDARD_COL_NAMES.DATE) >= oldWishListDate && col(Constants.STANDARD_COL_NAMES.DATE) <= latestWishListDate)
      }

      DFToCSV.putDF(baseDir + "/temp/data", data)

      // Products in this earlier output are excluded from the new list in doTransformations.
      oldOutput = getOldWidgetData(baseDir, k, dateWhenWidgetOutputIsShown)

    }.isFailure

    // Fallback output: the last written output filtered to two days before its latest date
    val (latestDate, _) = getFileLatestAndOldDate(baseDir + "/output")
    // Built even when loading succeeds, because doTransformations can still fail later and save
    // then needs it.
    val xDate = DateTimeUtil.getOldDateFromHere(2, latestDate, "yyyy-MM-dd")
    backupOp = CSVToDF.getDF(baseDir + "/output")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === xDate)
      .drop(Constants.STANDARD_COL_NAMES.DATE)
  }

  override def doTransformations(): Unit = {
    // Runs only if load succeeded; any exception here also sets skipTask.
    if (!skipTask) {
      skipTask = Try {

        res = {

          // Each branch keeps products with availablequantity strictly above inventoryThreshold
          // (with the default 50, a product with 50 is dropped) and numbers them from 1 within
          // each brand, ties broken by higher stock.
          typeOfWidget match {
            case "new_arrival" =>

              // Newest live date ranks first.
              data.join(prodAttrs, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner")
                .join(inventoryHistory, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
                .filter(col("availablequantity") > inventoryThreshold)
                .withColumn("rank", row_number()
                  .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
                    .orderBy(desc("live_date"), desc("availablequantity"))))

            case "popular" =>

              // Score is the number of distinct cluster users who checked the product out.
              data.join(selectedUsers, Constants.STANDARD_COL_NAMES.USERID)
                .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
                .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("score"))
                .join(prodAttrs, Constants.STANDARD_COL_NAMES.PRODUCTID)
                .join(inventoryHistory, Constants.STANDARD_COL_NAMES.PRODUCTID)
                .filter(col("availablequantity") > inventoryThreshold)
                .withColumn("rank", row_number()
                  .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
                    .orderBy(desc("score"), desc("availablequantity"))))

            case "viewed" =>

              // Daily PDP view counts are summed over the window.
              data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
                .agg(sum(Constants.STANDARD_COL_NAMES.PDPCountPerDay).as("TotalPDPViews"))
                .join(prodAttrs, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
                .join(inventoryHistory, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
                .filter(col("availablequantity") > inventoryThreshold)
                .withColumn("rank", row_number()
                  .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
                    .orderBy(desc("TotalPDPViews"), desc("availablequantity"))))

            case "wishlist" =>

              // Counts distinct wishlists from cluster users that contain the product.
              data.join(selectedUsers, Constants.STANDARD_COL_NAMES.USERID)
                .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
                .agg(countDistinct("wishlistid").as("totalWishlist"))
                .join(prodAttrs, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
                .join(inventoryHistory, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
                .filter(col("availablequantity") > inventoryThreshold)
                .withColumn("rank", row_number()
                  .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
                    .orderBy(desc("totalWishlist"), desc("availablequantity"))))
          }
        }

        DFToCSV.putDF(baseDir + "/temp/res", res.repartition(1))

        resReRanked = {

          // left_anti removes previously shown products, and newRank renumbers the rest from 1 in
          // their old order: ranks 1, 2, 3 with rank 2 already shown become newRank 1 and 2.
          res.join(oldOutput, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left_anti")
            .withColumn("newRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.BRANDNAME).orderBy("rank")))
        }

        // Products remaining per brand; the cast lets getInt read the count below.
        brandDistribution = resReRanked
          .groupBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
          .agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("TotalProducts"))
          .withColumn("TotalProducts", col("TotalProducts").cast(IntegerType))

        DFToCSV.putDF(baseDir + "/temp/brandDistribution", brandDistribution)

        // brandDistribution already has one row per brand, so first just carries its count into a
        // brand to count map on the driver.
        val groupedDF = brandDistribution.groupBy(Constants.STANDARD_COL_NAMES.BRANDNAME)
          .agg(first("TotalProducts"))

        val map = groupedDF
          .collect().map(row => row.getString(0) -> row.getInt(1)).toMap

        val bucketSize = map.size

        val keys = map.keys.toList

        // Every brand starts with zero items allocated.
        val indexRes = keys.map(key => key -> 0).toMap

        HdfsUtils.writeObject(map.toString, baseDir + "/temp/map")
        HdfsUtils.writeObject(bucketSize.toString, baseDir + "/temp/bucketSize")
        HdfsUtils.writeObject(noOfItems.toString, baseDir + "/temp/noOfItems")
        HdfsUtils.writeObject(indexRes.toString, baseDir + "/temp/indexRes")

        // rankMap maps a brand to how many of its top newRank products are taken.
        val rankMap = distributeItems(map, bucketSize, noOfItems, indexRes, 0, bucketSize)

        HdfsUtils.writeObject(rankMap.toString, baseDir + "/temp/rankMap")

        // reduce on an empty map would throw, so with no allocation the output from two days
        // before oneDayBeforeWidgetOutputIsShown is reused instead.
        if (rankMap.isEmpty) {

          val xDate = DateTimeUtil.getOldDateFromHere(2, oneDayBeforeWidgetOutputIsShown, "yyyy-MM-dd")
          finalRes = CSVToDF.getDF(baseDir + "/output")
            .filter(col(Constants.STANDARD_COL_NAMES.DATE) === xDate)
            .drop(Constants.STANDARD_COL_NAMES.DATE)

        } else {

          // For brand A mapped to 3, rows of A with newRank 1 to 3 are kept; all brands are
          // unioned and only distinct product ids remain.
          finalRes = rankMap.map { case (bucket, item) =>
            resReRanked
              .filter(col(Constants.STANDARD_COL_NAMES.BRANDNAME) === bucket)
              .filter(col("newRank") >= 1 && col("newRank") <= item)
          }.reduce(_ union _).select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct

        }

      }.isFailure
    }
  }

  override def save(): Unit = {

    // The fallback has its date column dropped, so both paths write the same shape.
    if (skipTask) {

      finalRes = backupOp
      outputFlag = "old output"

    } else {

      outputFlag = "new output"

    }

    // The date=<show date> folder lets load read baseDir/output later with a date column to filter
    // on.
    opPath = baseDir + "/output/date=" + dateWhenWidgetOutputIsShown

    // repartition(1) writes the output as one CSV part.
    DFToCSV.putDF(opPath, finalRes.repartition(1))

    // Records whether this run wrote new or fallback output.
    HdfsUtils.writeObject(outputFlag, baseDir + "/outputFlag")

    // Temp is removed only after the output and flag are written; a failure before that leaves it
    // in place.
    if (HdfsUtils.existPath(baseDir + "/temp"))
      HdfsUtils.delete(baseDir + "/temp")
  }

}
