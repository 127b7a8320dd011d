/*
 * Computes, for each cluster, what share of new-checkout revenue each similar-group level earned
 * over a trailing window, once for a train window and once for a test window, and writes both
 * tables as parquet. setArguments fills the parameters, load reads interactions and product
 * attributes, doTransformations builds both results into the object's mutable fields, and save
 * writes them. The calls must run in that order, because each step reads fields set by the one
 * before. When isClustered is false, every user falls into the single cluster "cluster0".
 */
package ai.couture.obelisk.retail.legos.plp.ajio.deprecated

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, lit, sum}

/**
  * For every cluster, it calculate revenue share of each similar products group level
  */
object CalculateBrickRevenueShare extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Holds only New Checkout rows with positive booked_rev and quantity and non-null user and
   * product ids, as filtered in load.
   */
  var interactionsDB: DataFrame = _
  var userClusterMapping: DataFrame = _
  var productattrLegosFNL: DataFrame = _

  /**
   * The train and test fields are reassigned step by step: raw rows, then rows with cluster and
   * group level, then revenue summed per group, and finally clusterId, group level and
   * revenueshare.
   */
  var interactionsDBtrain: DataFrame = _
  var interactionsDBtest: DataFrame = _
  var clutserleveltotalrevenuetrain: DataFrame = _
  var clutserleveltotalrevenuetest: DataFrame = _

  var clusteringAlgoName: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var historicalNdays: Int = 30
  var isClustered: Boolean = _

  /** for using class arguments */
  override def setArguments(): Unit = {
    historicalNdays = setArgument("historicalNdays", 30)
    isClustered = setArgument("isClustered", false)
    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")
    // testDate defaults to an object read from HDFS and turned into a string; the date arithmetic
    // below parses it as yyyy-MM-dd.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
  }

  /** Load Data */
  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col("event") === "Checkout" &&
        col("purchase") === "New" &&
        col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull && col("booked_rev") > 0 &&
        col(Constants.STANDARD_COL_NAMES.USERID).isNotNull && col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0)

    // Rows missing either the id or the group level are dropped before deduplication, and
    // dropDuplicates keeps one row per product, leaving each product with one group level for the
    // joins below.
    productattrLegosFNL = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTID), col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .na.drop().dropDuplicates(Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
  }

  /** Perform Transformations */
  override def doTransformations(): Unit = {
    // The train window ends at a date derived from testDate with an offset of 2, and the test
    // window ends at testDate itself; each window's start applies historicalNdays to its own end
    // date.
    val threeDaysBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(2, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    val historicalNdaystrain = DateTimeUtil.getOldDateFromHere(historicalNdays, threeDaysBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    val historicalNdaystest = DateTimeUtil.getOldDateFromHere(historicalNdays, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    // Both bounds are inclusive, and the dates compare as yyyy-MM-dd strings, whose lexical order
    // matches calendar order.
    interactionsDBtrain = interactionsDB.filter((col("date") <= threeDaysBeforePLPRankingIsShownDate) && (col("date") >= historicalNdaystrain))
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "booked_rev")

    interactionsDBtest = interactionsDB.filter((col("date") <= oneDayBeforePLPRankingIsShownDate) && (col("date") >= historicalNdaystest))
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "booked_rev")

    // The joins here are inner joins, so users with no cluster row drop out of both windows.
    if (isClustered) {
      userClusterMapping = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/segmentationFiles/${clusteringAlgoName}/userClusters")
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID).na.drop().distinct

      interactionsDBtrain = interactionsDBtrain.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      interactionsDBtest = interactionsDBtest.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
    }
    else {
      interactionsDBtrain = interactionsDBtrain.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      interactionsDBtest = interactionsDBtest.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    }

    // The inner join drops purchases of products with no group level in the product table.
    interactionsDBtrain = interactionsDBtrain.join(productattrLegosFNL, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
    interactionsDBtest = interactionsDBtest.join(productattrLegosFNL, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    interactionsDBtrain = interactionsDBtrain.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).agg(sum("booked_rev").as("historicalNdaysrevenue"))
    interactionsDBtest = interactionsDBtest.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).agg(sum("booked_rev").as("historicalNdaysrevenue"))

    // Per-cluster total of the group revenues, which is the denominator of revenueshare.
    clutserleveltotalrevenuetrain = interactionsDBtrain.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID).agg(sum("historicalNdaysrevenue").as("clusterleveltotalrevenue"))
    clutserleveltotalrevenuetest = interactionsDBtest.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID).agg(sum("historicalNdaysrevenue").as("clusterleveltotalrevenue"))

    // Each group's revenue is divided by its cluster's total, so the shares within a cluster add
    // up to 1. For example, groups earning 300 and 100 in one cluster get 0.75 and 0.25.
    // na.fill(0) turns any remaining numeric null into 0.
    interactionsDBtrain = interactionsDBtrain.join(broadcast(clutserleveltotalrevenuetrain), Seq(Constants.STANDARD_COL_NAMES.CLUSTERID))
      .withColumn("revenueshare", col("historicalNdaysrevenue") / col("clusterleveltotalrevenue"))
      .na.fill(0).select(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "revenueshare")

    // Same share computation for the test window, using its own cluster totals.
    interactionsDBtest = interactionsDBtest.join(broadcast(clutserleveltotalrevenuetest), Seq(Constants.STANDARD_COL_NAMES.CLUSTERID))
      .withColumn("revenueshare", col("historicalNdaysrevenue") / col("clusterleveltotalrevenue"))
      .na.fill(0).select(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "revenueshare")
  }

  /** Save the processed or any file */
  override def save(): Unit = {
    // stripSuffix removes a trailing slash from the base path, so the joined output path never
    // contains a double slash.
    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/bricklevelrevenueshare/train",
      interactionsDBtrain)
    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/bricklevelrevenueshare/test",
      interactionsDBtest)
  }
}
