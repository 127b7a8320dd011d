/*
 * Computes each user cluster's share of checkout sales per similar-group level, once for a train
 * window and once for a test window, and writes both tables as parquet. The object's fields carry
 * state from setArguments through load and doTransformations to save, so they must run in that
 * order. load keeps valid checkouts and builds a lookup from product to group level.
 * doTransformations slices the two windows, tags users with cluster ids (or one shared cluster),
 * counts sales per cluster and group, and divides each count by its cluster's total.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised}
import org.apache.spark.sql.{DataFrame}
import org.apache.spark.sql.functions._

object CalculateBrickSalesShare extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Holds 30 until setArguments runs, which replaces it with the configured value or the same
   * default of 30.
   */
  var historicalNdays : Int = 30
  var isClustered : Boolean = _
  var clusteringAlgoName : String = _

  var interactionsDB : DataFrame = _
  var userClusterMapping : DataFrame = _
  var productAttrLegosFNL : DataFrame = _

  var interactionsDBTrain : DataFrame = _
  var interactionsDBTest : DataFrame = _

  var clusterLevelTotalSalesTrain : DataFrame = _
  var clusterLevelTotalSalesTest : DataFrame = _

  var oneDayBeforePLPRankingIsShownDate : String = _

  /**
   * Set any arguments or configurations related to the block.
   */
  override def setArguments(): Unit = {

    historicalNdays = setArgument("historicalNdays", 30)
    isClustered = setArgument("isClustered", false)
    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")
    // When no testDate argument is given, the date string stored under
    // LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_ is used; it must be in yyyy-MM-dd form for the date
    // arithmetic below.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
  }

  /**
   * Load the data needed for the execution of the block.
   */
  override def load(): Unit = {
    // Keeps only Checkout rows that have both ids and positive booked_rev and quantity; a row
    // whose compared value is null fails the filter and is dropped.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col("event") === "Checkout" &&
        col(STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
        col("booked_rev") > 0 &&
        col(STANDARD_COL_NAMES.USERID).isNotNull &&
        col(STANDARD_COL_NAMES.QUANTITY) > 0
      )

    // Renames the item id to the product id, drops rows with a null in either column and keeps one
    // row per product, so the later join cannot multiply interactions.
    productAttrLegosFNL = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).alias(Constants.STANDARD_COL_NAMES.PRODUCTID),
        col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .na.drop()
      .dropDuplicates(Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
  }

  /**
   * Transform the data for intended purpose, either extract some features or train a model etc.
   */
  override def doTransformations(): Unit = {
    // Take a historicalNdays period before the test period
    val threeDaysBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(days = 2, inputFormat = "yyyy-MM-dd", date = oneDayBeforePLPRankingIsShownDate)

    // The train window runs historicalNdays back from two days before the test date, so it ends earlier
    // than the test window, which ends on the test date itself.
    val historicalNdaystrain = DateTimeUtil.getOldDateFromHere(days = historicalNdays, inputFormat = "yyyy-MM-dd",
      date = threeDaysBeforePLPRankingIsShownDate)

    // For test day D and historicalNdays 30, train covers D-32 to D-2 and test covers D-30 to D,
    // with both ends included by the <= and >= filters.
    val historicalNdaystest = DateTimeUtil.getOldDateFromHere(days = historicalNdays, inputFormat = "yyyy-MM-dd",
      date = oneDayBeforePLPRankingIsShownDate)

    interactionsDBTrain = interactionsDB
      .filter(col("date") <= threeDaysBeforePLPRankingIsShownDate && col("date") >= historicalNdaystrain)
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.INTERACTIONID)

    interactionsDBTest = interactionsDB
      .filter(col("date") <= oneDayBeforePLPRankingIsShownDate && col("date") >= historicalNdaystest)
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.INTERACTIONID)

    if (isClustered) {
      // The inner join drops users with no cluster; a user mapped to several clusters is counted
      // in each of them.
      userClusterMapping = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID)
        .na.drop()
        .distinct

      interactionsDBTrain = interactionsDBTrain.join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))
      interactionsDBTest = interactionsDBTest.join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))
    }

    else {
      // Without clustering, every row shares the label cluster0, so the shares computed below are
      // global.
      interactionsDBTrain = interactionsDBTrain.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      interactionsDBTest = interactionsDBTest.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    }

    // The inner join drops interactions whose product has no group level.
    interactionsDBTrain = interactionsDBTrain.join(productAttrLegosFNL, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
    interactionsDBTest = interactionsDBTest.join(productAttrLegosFNL, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    // countDistinct counts an interaction once per cluster and group even if it appears on several
    // rows.
    interactionsDBTrain = interactionsDBTrain
    .groupBy(STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
    .agg(countDistinct(STANDARD_COL_NAMES.INTERACTIONID).alias("historicalNdayssales"))

    interactionsDBTest = interactionsDBTest
    .groupBy(STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
    .agg(countDistinct(STANDARD_COL_NAMES.INTERACTIONID).alias("historicalNdayssales"))

    // A cluster's total is the sum of its per-group counts, so an interaction that spans two
    // groups adds to the total twice.
    clusterLevelTotalSalesTrain = interactionsDBTrain
    .groupBy(STANDARD_COL_NAMES.CLUSTERID)
    .agg(sum("historicalNdayssales").alias("clusterleveltotalsales"))

    clusterLevelTotalSalesTest = interactionsDBTest
    .groupBy(STANDARD_COL_NAMES.CLUSTERID)
    .agg(sum("historicalNdayssales").alias("clusterleveltotalsales"))

    // Apply the function to a DataFrame
    interactionsDBTrain = interactionsDBTrain transform calculateSalesShare(clusterLevelTotalSalesTrain)
    interactionsDBTest = interactionsDBTest transform calculateSalesShare(clusterLevelTotalSalesTest)
  }

  // Calculate sales share for both train and test period
  private def calculateSalesShare(clusterLevelTotalSales: DataFrame)(df: DataFrame): DataFrame =
    // Broadcasts the small per-cluster totals; a group with 40 sales in a cluster totalling 200
    // gets a salesshare of 0.2, and null numeric values become 0.
    df.join(broadcast(clusterLevelTotalSales), Seq(STANDARD_COL_NAMES.CLUSTERID))
      .withColumn("salesshare", col("historicalNdayssales") / col("clusterleveltotalsales"))
      .na.fill(0L)
      .select(STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "salesshare")

  /**
   * Save the data after transformation.
   */
  override def save(): Unit = {
    // stripSuffix prevents a double slash when the configured base path already ends in one.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/bricklevelsalesshare/train", interactionsDBTrain)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/bricklevelsalesshare/test", interactionsDBTest)
  }

}
