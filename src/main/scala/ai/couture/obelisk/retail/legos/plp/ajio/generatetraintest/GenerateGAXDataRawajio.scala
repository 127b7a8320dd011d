/*
 * Builds product-level PLP click and view features from GA interaction data, for a train window
 * and a test window, and writes each one as Parquet. setArguments must run first, because it
 * derives the date cutoffs that load and generateindividualfeature read from the shared fields.
 * load reads the live-product history for each window and the GA interactions since the load start
 * date. doTransformations then builds every feature for both windows. Each result is written as
 * soon as it is built.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.{DAYS, LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_}
import ai.couture.obelisk.retail.legos.plp.ajio.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateGAXDataRawajio
  extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Shared by the train and test builds. Both take a slice of it by date cutoff.
   */
  var gaProductInteractions: DataFrame = _
  var liveProdsHisTrain: DataFrame = _
  var liveProdsHisTest: DataFrame = _
  var clusters: DataFrame = _

  var XtrainDataGA: DataFrame = _
  var XtestDataGA: DataFrame = _

  var trainDataConsiderations: DataFrame = _
  var testDataConsiderations: DataFrame = _
  var trainDataConversions: DataFrame = _
  var testDataConversions: DataFrame = _

  var weightingmethod: String = _
  var twoDayBeforePLPRankingIsShownDate: String = _
  var trainDataDate: String = _

  var clusteringAlgoName: String = _
  var gaDataLoadStartDate: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var weight: Double = _
  var isClustered: Boolean = _
  var getTrainAndTest: Boolean = _
  var numMonthsOfGADataToLoad: Integer = _

  override def setArguments(): Unit = {

    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils
        .getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_)
        .toString
    )

    // test data ends one day before the test date; train data ends two days before that
    twoDayBeforePLPRankingIsShownDate =
      DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    // Defaults: global (unclustered) data, three months of GA history.
    isClustered = setArgument("isClustered", false)
    getTrainAndTest = setArgument("getTrainAndTest", true)
    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")
    numMonthsOfGADataToLoad = setArgument("numMonthsOfGADataToLoad", 3)
    // The GA window starts numMonthsOfGADataToLoad months before the test cutoff, so both windows
    // draw on the same span of history.
    gaDataLoadStartDate = DateTimeUtil.getOldMonthDateFromHere(
      numMonthsOfGADataToLoad,
      twoDayBeforePLPRankingIsShownDate,
      "yyyy-MM-dd"
    )
    // The train cutoff sits two days before the test cutoff, so train ends earlier than test.
    trainDataDate = DateTimeUtil.getOldDateFromHere(
      2,
      twoDayBeforePLPRankingIsShownDate,
      "yyyy-MM-dd"
    )

  }

  override def load(): Unit = {

    // Only the two join keys and the DAYS bucket are kept, so the join adds just DAYS to the GA
    // rows.
    liveProdsHisTrain = ParquetToDF
      .getDF(
        s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData"
      )
      .filter(col(STANDARD_COL_NAMES.DATE) <= trainDataDate)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, DAYS)

    liveProdsHisTest = ParquetToDF
      .getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetest/productsNDaysLiveData")
      .filter(col(STANDARD_COL_NAMES.DATE) <= twoDayBeforePLPRankingIsShownDate)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, DAYS)

    gaProductInteractions = if (isClustered)
      ParquetToDF
        .getDF(Utils.gaClusterPathPLP)
        .where(col(STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
    else
      // Unclustered data gets the single cluster id "cluster0", so the later groupBy on CLUSTERID
      // works the same in both modes.
      ParquetToDF
        .getDF(Utils.gaGlobalPathPLP)
        .where(col(STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
        .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

  }

  override def doTransformations(): Unit = {

    val features = List("PLPClicksPerDay", "PLPViewsPerDay")

    // The parallel collection runs the two features at once. Each writes to its own output path.
    features.par
      .foreach(feature => {

        generateindividualfeature("train", feature)

        generateindividualfeature("test", feature)

      })

  }

  /**
   * of must be "train" or "test", or an IllegalArgumentException is thrown. Returns the aggregated
   * frame after writing it.
   */
  def generateindividualfeature(of: String, forInteraction: String) = {

    var data = (of match {
      case "train" =>
        // Rows with zero interactions are dropped. The inner join keeps only GA rows whose product
        // and date appear in the live history up to the cutoff.
        gaProductInteractions
          .filter(
            col(forInteraction) > 0 && col(
              STANDARD_COL_NAMES.DATE
            ) <= trainDataDate
          )
          .join(
            liveProdsHisTrain,
            Seq(
              STANDARD_COL_NAMES.PRODUCTID,
              STANDARD_COL_NAMES.DATE
            )
          )
          .na
          .fill(0, Seq(forInteraction))
      case "test" =>
        gaProductInteractions
          .filter(
            col(forInteraction) > 0 && col(
              STANDARD_COL_NAMES.DATE
            ) <= twoDayBeforePLPRankingIsShownDate
          )
          .join(
            liveProdsHisTest,
            Seq(
              STANDARD_COL_NAMES.PRODUCTID,
              STANDARD_COL_NAMES.DATE
            )
          )
          .na
          .fill(0, Seq(forInteraction))
      case _ => throw new IllegalArgumentException()
    })
      .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, DAYS)
      .agg(sum(forInteraction).as(forInteraction))
      .transform(Utils.adjustNetFeatures(forInteraction, "featurescale"))

    // The path holds the test date, the window and the feature, so the four outputs of one run
    // never collide.
    DFToParquet
      .putDF(
        s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/individualfeatures/${oneDayBeforePLPRankingIsShownDate}/${of}/${forInteraction}",
        data
      )
    data
  }

  /**
   * Nothing to save here, because generateindividualfeature already writes each result.
   */
  override def save(): Unit = {}

}
