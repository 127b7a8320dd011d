/*
 * Builds per-product, per-cluster target values (order count, booked revenue, quantity, PLP views
 * and PLP clicks), each averaged over a trailing window of days, for relevance-ranking training
 * data. setArguments must run first because load reads isClustered and clusteringAlgoName. load
 * restricts checkout interactions and GA PLP interactions to live products and tags every row with
 * a cluster id. doTransformations then builds each target in parallel through generateYColData,
 * which writes its own parquet output, so save has nothing left to do.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.plp.ajio.Utils._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateRelevanceColumnsYDatarawajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  var interactionsDB: DataFrame = _
  var gaProductInteractions: DataFrame = _
  var liveProdsHisTrain: DataFrame = _
  var yData: DataFrame = _
  var userClusterMapping: DataFrame = _
  var productattrLegosFNL: DataFrame = _
  var clusteringAlgoName: String = _
  /**
   * Expected as yyyy-MM-dd; the target window ends on the day before this date.
   */
  var oneDayBeforePLPRankingIsShownDate: String = _
  var isClustered: Boolean = _
  /**
   * Divisor that turns window totals into per-day averages; with the default of 1 the window is a
   * single day and values are plain totals.
   */
  var numberOfDaysToAvgTarget: Int = 1

  override def setArguments(): Unit = {
    isClustered = setArgument("isClustered", false)
    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")
    // Without a testDate argument, falls back to the string form of the object stored under
    // LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    numberOfDaysToAvgTarget = setArgument("numberOfDaysToAvgTarget", 1)

  }

  override def load(): Unit = {

    // Distinct product ids used below as an inner-join filter, so only these products reach either
    // source.
    liveProdsHisTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .distinct()

    // Keeps only checkout rows with a user, a product, positive booked revenue and positive
    // quantity.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .filter(
        col("event") === "Checkout" &&
          col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
          col("booked_rev") > 0 &&
          col(Constants.STANDARD_COL_NAMES.USERID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0
      )

    // The inner join drops interactions from users with no cluster; a user mapped to two clusters
    // yields one row per cluster.
    if (isClustered) {
      userClusterMapping = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID)
        .na.drop
        .distinct()

      interactionsDB = interactionsDB.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      gaProductInteractions = ParquetToDF.getDF(gaClusterPathPLP)
    } else {
      // Without clustering, every row gets the constant "cluster0", so the groupBy on cluster id
      // below works unchanged.
      interactionsDB = interactionsDB.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      gaProductInteractions = ParquetToDF.getDF(gaGlobalPathPLP).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    }

    gaProductInteractions = gaProductInteractions.join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

  }

  override def doTransformations(): Unit = {
    // The parallel collection runs the five targets concurrently; each reads the shared frames and
    // writes to its own path.
    Seq("sales", "booked_rev", Constants.STANDARD_COL_NAMES.QUANTITY, Constants.STANDARD_COL_NAMES.PLPViewsPerDay, Constants.STANDARD_COL_NAMES.PLPClicksPerDay).par.foreach(generateYColData)
  }

  def generateYColData(attr: String): Unit = {
    // Accepts attr if it is in either name list or equals the quantity or PLP-clicks constant;
    // anything else throws an IllegalArgumentException with no message.
    if (!(Seq("booked_rev", "NumberOfDistinctPurchasers", "NumberOfQuantitySold", "PLPViewsPerDay", "sales").contains(attr) ||
      attr == Constants.STANDARD_COL_NAMES.QUANTITY || attr == Constants.STANDARD_COL_NAMES.PLPClicksPerDay || Seq("Conversion", "RevenueByPLPClicks", "SalesPerView",
      "RevenuePerView", "RevenueMulView", "SalesMulView", "PLPViewsPerDay").contains(attr))) {
      throw new IllegalArgumentException
    }

    val trainColYDate = DateTimeUtil.getOldDateFromHere(1, date = oneDayBeforePLPRankingIsShownDate,
      inputFormat = "yyyy-MM-dd")

    // window of numberOfDaysToAvgTarget days ending at trainColYDate
    val startDateForTarget = DateTimeUtil.getOldDateFromHere(numberOfDaysToAvgTarget -1, date = trainColYDate, inputFormat = "yyyy-MM-dd",
      outputFormat = "yyyy-MM-dd")

    // Example: with numberOfDaysToAvgTarget 3 the inclusive window spans trainColYDate and the two
    // days before it, so 6 distinct orders in that window give sales of 2.0.
    val data = {
      val dataset = attr match {
        case "sales" => {
          interactionsDB.filter(col(Constants.STANDARD_COL_NAMES.DATE) between(startDateForTarget, trainColYDate))
            .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
            .agg((countDistinct(Constants.STANDARD_COL_NAMES.INTERACTIONID) / numberOfDaysToAvgTarget).as("sales"))
        }
        case "booked_rev" => {
          interactionsDB.filter(col(Constants.STANDARD_COL_NAMES.DATE) between(startDateForTarget, trainColYDate))
            .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
            .agg((sum("booked_rev") / numberOfDaysToAvgTarget).as("booked_rev"))
        }
        // Views and clicks come from the GA frame, while sales, revenue and quantity come from the
        // checkout frame.
        case Constants.STANDARD_COL_NAMES.PLPViewsPerDay => {
          gaProductInteractions.filter(col(Constants.STANDARD_COL_NAMES.DATE) between(startDateForTarget, trainColYDate))
            .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
            .agg((sum(Constants.STANDARD_COL_NAMES.PLPViewsPerDay) / numberOfDaysToAvgTarget).as(Constants.STANDARD_COL_NAMES.PLPViewsPerDay))
        }
        case Constants.STANDARD_COL_NAMES.PLPClicksPerDay => {
          gaProductInteractions.filter(col(Constants.STANDARD_COL_NAMES.DATE) between(startDateForTarget, trainColYDate))
            .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
            .agg((sum(Constants.STANDARD_COL_NAMES.PLPClicksPerDay) / numberOfDaysToAvgTarget).as(Constants.STANDARD_COL_NAMES.PLPClicksPerDay))
        }
        case Constants.STANDARD_COL_NAMES.QUANTITY => interactionsDB.filter(col(Constants.STANDARD_COL_NAMES.DATE) between(startDateForTarget, trainColYDate))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg((sum(Constants.STANDARD_COL_NAMES.QUANTITY) / numberOfDaysToAvgTarget).as(Constants.STANDARD_COL_NAMES.QUANTITY))
      }

      // The aggregated frame goes through adjustNetFeatures with the target name and the
      // "targetscale" label before it is written.
      dataset.transform(adjustNetFeatures(attr, "targetscale"))
    }

    // One output directory per target, nested under the test date.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/individualfeatures/$oneDayBeforePLPRankingIsShownDate/yData/$attr", data)
  }

  /**
   * Empty because generateYColData already writes each target.
   */
  override def save(): Unit = {
    ()
  }
}
