/*
 * Builds per-product, per-cluster feature tables of time-decayed GA interaction counts for a train
 * window and a test window. setArguments derives the window dates, load reads the live-product
 * histories and GA interactions, and doTransformations calls generateTrainTestData for three
 * interaction columns in both windows. It then joins PDP with add-to-cart features and, when
 * enabled, adds consideration and conversion ratios, which save writes out. State is passed
 * between steps through the mutable fields, so setArguments, load, doTransformations and save must
 * run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getFutureDateFromHere, getNumberOfDaysBetweenTwoDates, getOldDateFromHere, getOldMonthDateFromHere}
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateGAXData extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Each DataFrame field stays null until load or doTransformations assigns it; later steps read
   * them directly.
   */
  var userClusterMapping: DataFrame = _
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

  var weight: Double = _

  var isClustered: Boolean = _
  var getTrainAndTest: Boolean = _
  var computeConversions: Boolean = _
  var normalizeConversions: Boolean = _
  var computeConsiderations: Boolean = _
  var normalizeConsiderations: Boolean = _

  var numMonthsOfGADataToLoad: Integer = _

  override def setArguments(): Unit = {
    val oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // If testDate is day D, this holds D-1; both windows and the GA load start are derived from
    // it.
    twoDayBeforePLPRankingIsShownDate = getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    weightingmethod = setArgument("weightingmethod", "exponential")
    weight = setArgument("weight", 1.1)
    isClustered = setArgument("isClustered", false)
    getTrainAndTest = setArgument("getTrainAndTest", true)
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP")
    computeConversions = setArgument("computeConversions", false)
    computeConsiderations = setArgument("computeConsiderations", false)
    numMonthsOfGADataToLoad = setArgument("numMonthsOfGADataToLoad", 3)

    // GA rows older than numMonthsOfGADataToLoad months before that date are filtered out in load.
    gaDataLoadStartDate = getOldMonthDateFromHere(numMonthsOfGADataToLoad, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
  }

  override def load(): Unit = {
    liveProdsHisTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNWeeksLiveData")

    // getTrainAndTest also decides the output paths in save, so the livetest and current/livetest
    // inputs pair with the XtestGA and current/XtestGA outputs.
    if(getTrainAndTest)
      liveProdsHisTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetest/productsNWeeksLiveData")
    else
      liveProdsHisTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/livetest/productsNWeeksLiveData")

    // Null user or cluster rows are dropped, and duplicate pairs are removed so the later join
    // does not repeat interactions for the same user and cluster.
    if(isClustered){
      userClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/${UserClusterMapping}")
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID)
        .na.drop()
        .distinct()

      // Dates are compared as yyyy-MM-dd strings, whose text order matches calendar order.
      gaProductInteractions = ParquetToDF.getDF(GA_USER_CLICK_DATA).where(col(STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
    }

    else gaProductInteractions = ParquetToDF.getDF(PROCESSED_GA_DATA).where(col(STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
  }

  override def doTransformations(): Unit = {

    // Must be set here, before any generateTrainTestData call, which reads it. With the test
    // cutoff at D-1, the train cutoff is D-3.
    trainDataDate = getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    // The inner join drops interactions from users without a cluster. The unclustered path gives
    // every row the constant cluster0, so later grouping by CLUSTERID works the same way in both
    // cases.
    if (isClustered)
      gaProductInteractions = gaProductInteractions.join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))
    else
      gaProductInteractions = gaProductInteractions.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

    // Persisted because each frame is reused in several joins below.
    val trainDataPLP = generateTrainTestData("train", "PLPClicksPerDay").persist
    val trainDataPDP = generateTrainTestData("train", "PDPCountPerDay").persist
    val trainDataATC = generateTrainTestData("train", "TotalAddToCartPerDay").persist
    val testDataPLP = generateTrainTestData("test", "PLPClicksPerDay").persist
    val testDataPDP = generateTrainTestData("test", "PDPCountPerDay").persist
    val testDataATC = generateTrainTestData("test", "TotalAddToCartPerDay").persist

    if(computeConsiderations){
      // Consideration is week-1 PDP divided by week-1 PLP, clipped to [0,1]. For example, 6.0 PDP
      // over 4.0 PLP gives 1.5, which becomes 1.0. The left join followed by fill(0) gives 0 to
      // PLP rows with no PDP match.
      trainDataConsiderations = trainDataPLP.join(trainDataPDP, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
        .withColumn("consideration", when(col(s"1PLPClicksPerDay")>0, col(s"1PDPCountPerDay") / col(s"1PLPClicksPerDay")).otherwise(lit(0.0)))
        .withColumn("consideration", when(col("consideration") > 1, lit(1.0)).when(col("consideration") < 0, lit(0.0)).otherwise(col("consideration")))
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, "consideration").distinct()

      testDataConsiderations = testDataPLP.join(testDataPDP, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
        .withColumn("consideration", when(col(s"1PLPClicksPerDay")>0, col(s"1PDPCountPerDay") / col(s"1PLPClicksPerDay")).otherwise(lit(0.0)))
        .withColumn("consideration", when(col("consideration") > 1, lit(1.0)).when(col("consideration") < 0, lit(0.0)).otherwise(col("consideration")))
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, "consideration").distinct()
    }

    if(computeConversions){
      // Conversion is week-1 add-to-cart over week-1 PDP, clipped the same way. It is 0 when there
      // are no PDP counts, which avoids division by zero.
      trainDataConversions = trainDataATC.join(trainDataPDP, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
        .withColumn("conversion", when(col(s"1PDPCountPerDay")>0, col(s"1TotalAddToCartPerDay") / col(s"1PDPCountPerDay")).otherwise(lit(0.0)))
        .withColumn("conversion", when(col("conversion") > 1, lit(1.0)).when(col("conversion") < 0, lit(0.0)).otherwise(col("conversion")))
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, "conversion").distinct()

      testDataConversions = testDataATC.join(testDataPDP, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
        .withColumn("conversion", when(col(s"1PDPCountPerDay")>0, col(s"1TotalAddToCartPerDay") / col(s"1PDPCountPerDay")).otherwise(lit(0.0)))
        .withColumn("conversion", when(col("conversion") > 1, lit(1.0)).when(col("conversion") < 0, lit(0.0)).otherwise(col("conversion")))
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, "conversion").distinct()
    }

    // PDP rows drive the result, so products with add-to-cart counts but no PDP counts are left
    // out; missing add-to-cart weeks become 0.
    XtrainDataGA = trainDataPDP.join(trainDataATC, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
    XtestDataGA = testDataPDP.join(testDataATC, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)

    // These joins only run when the matching frames were built above under the same flag.
    if(computeConsiderations){
      XtrainDataGA = XtrainDataGA.join(trainDataConsiderations, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
      XtestDataGA = XtestDataGA.join(testDataConsiderations, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
    }

    if(computeConversions){
      XtrainDataGA = XtrainDataGA.join(trainDataConversions, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
      XtestDataGA = XtestDataGA.join(testDataConversions, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0)
    }
  }

  override def save(): Unit = {
    // Without getTrainAndTest, only the test features are written, under a current subfolder.
    if(getTrainAndTest){
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtrainGA", XtrainDataGA)
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtestGA", XtestDataGA)
    }
    else
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/XtestGA", XtestDataGA)
  }

  /**
   * Returns one row per product and cluster, with one column per week rank named like
   * 1PDPCountPerDay, 2PDPCountPerDay and so on.
   */
  def generateTrainTestData(of: String, forInteraction: String): DataFrame = {
    // Uses integer division of the day count, so 13 days becomes 1 week.
    val numWeeksBetween = udf((dt1: String, dt2: String) => getNumberOfDaysBetweenTwoDates(dt1, dt2)/7)

    // The test reference date is two days after D-1, and the train reference date is two days
    // after trainDataDate.
    val dateWhenPLPRankingIsShown = getFutureDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val trainYColDate = getFutureDateFromHere(2, trainDataDate, "yyyy-MM-dd", "yyyy-MM-dd")

    val data = {
      if (of == "train")
        // Keeps positive interactions up to the train cutoff and sums them per product, cluster
        // and week offset. The inner join keeps only product and week pairs found in the train
        // live history.
        gaProductInteractions.filter(col(forInteraction) > 0 && col(STANDARD_COL_NAMES.DATE) <= trainDataDate)
          .withColumn(PLPRecommendationConstants.WEEKS, numWeeksBetween(col(STANDARD_COL_NAMES.DATE), lit(trainYColDate)))
          .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, PLPRecommendationConstants.WEEKS).agg(sum(forInteraction).as(forInteraction))
          .join(liveProdsHisTrain, Seq(STANDARD_COL_NAMES.PRODUCTID, PLPRecommendationConstants.WEEKS))
      else if (of == "test")
        // Same steps as the train branch, but with the test cutoff, the test reference date and
        // the test live history.
        gaProductInteractions.filter(col(forInteraction) > 0 && col(STANDARD_COL_NAMES.DATE) <= twoDayBeforePLPRankingIsShownDate)
          .withColumn(PLPRecommendationConstants.WEEKS, numWeeksBetween(col(STANDARD_COL_NAMES.DATE), lit(dateWhenPLPRankingIsShown)))
          .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, PLPRecommendationConstants.WEEKS).agg(sum(forInteraction).as(forInteraction))
          .join(liveProdsHisTest, Seq(STANDARD_COL_NAMES.PRODUCTID, PLPRecommendationConstants.WEEKS))
      else
        // Any value of "of" other than train or test fails here.
        throw new IllegalArgumentException
    }

    val pivotedData = {
      if (weightingmethod == "exponential")
        // The weight is weight^-WEEKS. For example, with weight 1.1 and WEEKS 2, counts are scaled
        // by 1/1.21, about 0.826.
        data.withColumn("weights",pow(weight, lit(-1) * col(PLPRecommendationConstants.WEEKS)))
        .withColumn(forInteraction, col(forInteraction) * col("weights"))
        .withColumn("weekNo", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).orderBy(PLPRecommendationConstants.WEEKS)))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).pivot("weekNo").agg(sum(forInteraction).as(forInteraction))
        .na.fill(0)

      else if (weightingmethod == "power")
        // The weight is WEEKS^-weight, and 1.0 when WEEKS is not positive, so zero is never raised
        // to a negative power. For example, WEEKS 4 with weight 1.1 gives about 0.218.
        data.withColumn("weights",when(col(PLPRecommendationConstants.WEEKS) > 0, pow(col(PLPRecommendationConstants.WEEKS), -1 * weight)).otherwise(lit(1.0)))
        .withColumn(forInteraction, col(forInteraction) * col("weights"))
        .withColumn("weekNo", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).orderBy(PLPRecommendationConstants.WEEKS)))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).pivot("weekNo").agg(sum(forInteraction).as(forInteraction))
        .na.fill(0)
      else
        // Any weightingmethod other than exponential or power fails here.
        throw new IllegalArgumentException
    }
    // Only the pivoted week-rank columns are left. Week rank 1 is the smallest WEEKS value present
    // for that product and cluster, and shorter histories were filled with 0.
    val attrCol = pivotedData.drop(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).columns
    // Appends the interaction name, for example "1" becomes "1PLPClicksPerDay". The consideration
    // and conversion formulas depend on these names.
    attrCol.foldLeft(pivotedData)((memoDF, attr) => memoDF.withColumnRenamed(attr, s"${attr}${forInteraction}"))
  }

}
