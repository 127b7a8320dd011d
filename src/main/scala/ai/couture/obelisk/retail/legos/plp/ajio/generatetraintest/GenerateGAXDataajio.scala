/*
 * Builds day-level "consideration" features per product and cluster from GA click and view data,
 * for a train split and a test split. load reads product attributes and outlier boundaries.
 * doTransformations reads each interaction through generateTrainTestData, outer-joins clicks with
 * views and combines them into one consideration column. getWeightedData then applies a day-decay
 * weight and pivots days into columns. All steps share the object's vars, so setArguments must run
 * before load, load before doTransformations, and that before save.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import ai.couture.obelisk.retail.legos.plp.ajio.Utils._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable.{Map => MMap}

object GenerateGAXDataajio
  extends ArgumentsSetterUtils with BaseBlocksRevised {

  var gaProductInteractions, liveProdsHisTrain, liveProdsHisTest, clusters: DataFrame = _
  var XtrainDataGA, XtestDataGA: DataFrame = _
  var trainDataConsiderations, testDataConsiderations: DataFrame = _
  var trainDataConversions, testDataConversions: DataFrame = _
  var productattrLegosFNL: DataFrame =_
  var weightingmethod:String=_
  var oneDayBeforePLPRankingIsShownDate, twoDayBeforePLPRankingIsShownDate, trainDataDate : String = _
  var clusteringAlgoName, combinedScheme , gaDataLoadStartDate : String=_
  var weight, viewsraisedpower : Double =_
  var isClustered, getTrainAndTest, normalizeConversions, computeConsiderations, normalizeConsiderations, isdailyflag, considerIndividualFeatureNormalization, isMultiplyScheme, rankBasedFeature : Boolean = _
  var numMonthsOfGADataToLoad, ndaylevelfeatures :Integer=_
  /** keys will be "train" and "test", as outlier limits will be fetched from train or test data respectively */
  var outlierBoundaries: MMap[String, DataFrame] = _

  /**
   * Put all scala variables as arguments
   */
  override def setArguments(): Unit = {

    // The default test date is read from an HDFS object, and every later date is derived from it.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    ndaylevelfeatures = setArgument("ndaylevelfeatures", HdfsUtils.getObject[Int](DISTINCTDAYS_FEATURES_PATH).toString.toInt)
    // If testDate is day D, this gives D-1 and the next line gives D-3.
    twoDayBeforePLPRankingIsShownDate = getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    trainDataDate = getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    weightingmethod= setArgument("weightingmethod", "exponential")
    weight = setArgument("weight", 1.1)
    isClustered = setArgument("isClustered", false)
    getTrainAndTest = setArgument("getTrainAndTest", true)
    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")
    numMonthsOfGADataToLoad = setArgument("numMonthsOfGADataToLoad", 3)
    gaDataLoadStartDate = getOldMonthDateFromHere(numMonthsOfGADataToLoad, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    viewsraisedpower = setArgument("viewsraisedpower", 1.0)
    combinedScheme = setArgument("combinedScheme", "")
    considerIndividualFeatureNormalization = setArgument("considerIndividualFeatureNormalization", false)
  }

  /**
   * Reads the product attributes and the train and test outlier boundaries
   */
  override def load(): Unit = {
    // Keeps one row per product with its similar-group level and drops rows with nulls. It is
    // persisted because generateTrainTestData joins it once per interaction when normalization is
    // on.
    productattrLegosFNL = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(col(ITEM_ID).as(PRODUCTID), col(SIMILAR_GROUP_LEVEL)).dropDuplicates(Seq(PRODUCTID)).na.drop.persist(StorageLevel.MEMORY_AND_DISK)
    outlierBoundaries = {
      MMap[String, DataFrame](
        "train" -> ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/outlierBoundaries/train")
      )
    }
    // The test entry is added after the map is built. generateTrainTestData looks boundaries up by
    // its "train" or "test" argument, and any other key would throw.
    outlierBoundaries("test") = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/outlierBoundaries/test")
  }

  /**
   * Builds the weighted consideration features for train and test
   */
  override def doTransformations(): Unit = {
    {
      val features = Seq("PLPClicksPerDay", "PLPViewsPerDay")

      val dataset =
        // Each interaction is read on its own. The outer join keeps products that have clicks but
        // no views, or views but no clicks, and na.fill(0) turns the missing side into zero.
        features
          .map(feature => generateTrainTestData(of = "train", forInteraction = feature))
          .reduce(_.join(_, Seq(PRODUCTID, CLUSTERID, DAYS), "outer"))
          .na.fill(0)
          .transform(
            generateCombinedColumn(
              PLPClicksPerDay,
              PLPViewsPerDay,
              "consideration",
              combinedScheme,
              Seq(CLUSTERID, DAYS),
              s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/combinedFeaturesIntermediateFilesGaX/train",
              viewsraisedpower)
          )

      trainDataConsiderations = dataset
    }
    {
      val features = Seq("PLPClicksPerDay", "PLPViewsPerDay")

      val dataset =
        features
          .map(feature => generateTrainTestData(of = "test", forInteraction = feature))
          .reduce(_.join(_, Seq(PRODUCTID, CLUSTERID, DAYS), "outer"))
          .na.fill(0)
          .transform(
            generateCombinedColumn(
              featureToSchemeMap("consideration")._1,
              featureToSchemeMap("consideration")._2,
              "consideration",
              combinedScheme,
              Seq(CLUSTERID, DAYS),
              s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/combinedFeaturesIntermediateFilesGaX/test",
              viewsraisedpower)
          )
      testDataConsiderations = dataset
    }
    // Narrows to the keys plus the combined column, dropping intermediate columns, then removes
    // duplicate rows.
    trainDataConsiderations=trainDataConsiderations.select(PRODUCTID,CLUSTERID,DAYS,"consideration").distinct()
    testDataConsiderations=testDataConsiderations.select(PRODUCTID,CLUSTERID,DAYS,"consideration").distinct()
    trainDataConsiderations = getWeightedData("consideration",trainDataConsiderations)
    testDataConsiderations = getWeightedData("consideration",testDataConsiderations)
    // Fills any nulls left after weighting and padding with zero.
    XtrainDataGA = trainDataConsiderations.na.fill(0)
    XtestDataGA = testDataConsiderations.na.fill(0)

  }

  def generateTrainTestData(of: String, forInteraction: String): DataFrame = {
    // Input path layout is individualfeatures/<testDate>/<train|test>/<interaction>.
    val data = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/individualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$forInteraction")
    // With normalization on, values are clipped with the split's own outlier boundaries and then
    // max-scaled within each CLUSTERID and DAYS group. The inner join drops products that are
    // absent from the product attributes.
    val normalisedData = if (considerIndividualFeatureNormalization) {
      data
        .transform(scaleOutliers(forInteraction, outlierBoundaries(of)))
        .join(productattrLegosFNL,Seq(PRODUCTID))
        .transform(maxScaler(Array(forInteraction), Array(CLUSTERID, DAYS)))
        .select(CLUSTERID, PRODUCTID, DAYS, forInteraction)
    } else {
      data // raw data will be returned as it is, if not considerIndividualFeatureNormalization
    }

    // The result is written whether or not it was normalized.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$forInteraction", normalisedData)

    return normalisedData
  }

  def getWeightedData(forInteraction: String,data:DataFrame): DataFrame ={
    val method = weightingmethod
    val weighted = method match {
      case "exponential" =>
        // Weight is weight^(-DAYS). With weight 1.1 and DAYS 2 the value is multiplied by about
        // 0.826, then summed per product, cluster and day.
        data.withColumn("weights", pow(weight, lit(-1) * col(DAYS)))
          .withColumn(forInteraction, col(forInteraction) * col("weights"))
          .groupBy(PRODUCTID, CLUSTERID, DAYS).agg(
          sum(forInteraction).as(forInteraction)
        ).na.fill(0)

      case "power" =>
        // Weight is DAYS^(-weight), and days at or below zero keep weight 1. With weight 1.1 and
        // DAYS 2 the factor is about 0.467.
        data.withColumn("weights", when(col(DAYS) > 0, pow(col(DAYS), -1 * weight)).otherwise(lit(1.0)))
          .withColumn(forInteraction, col(forInteraction) * col("weights"))
          .groupBy(PRODUCTID, CLUSTERID, DAYS).agg(
          sum(forInteraction).as(forInteraction)
        ).na.fill(0)

      // Sums the values without any weighting.
      case "none" =>
        data.groupBy(PRODUCTID, CLUSTERID, DAYS).agg(
          sum(forInteraction).as(forInteraction)
        )
      // Any other weightingmethod value fails the job.
      case _ => throw new IllegalArgumentException
    }

    // Each distinct DAYS value becomes a column per product and cluster. Missing combinations stay
    // null until the caller fills them.
    val pivotedweightedData = weighted.groupBy(PRODUCTID, CLUSTERID).pivot(DAYS)
      .agg(sum(forInteraction).as(forInteraction))

    val attrCol = pivotedweightedData.drop(PRODUCTID, CLUSTERID).columns.toList
    // Adds every day from 1 to ndaylevelfeatures that is absent from the pivot as 0.0, so the
    // schema stays fixed. For example, if ndaylevelfeatures is 3 and the pivot holds "1" and "3",
    // only "2" is added. Day columns outside that range are kept.
    val requiredcolumns=List.range(1, ndaylevelfeatures+ 1).map(i=>i.toString).diff(attrCol)
    val pivotedDataallfeatures = requiredcolumns.foldLeft(pivotedweightedData)((df, dayfeature) => df.withColumn(dayfeature, lit(0.0)))
     
    val attrColallfeatures = pivotedDataallfeatures.drop(PRODUCTID, CLUSTERID).columns
    (attrColallfeatures foldLeft pivotedDataallfeatures) {
      (memoDF, attr) =>
        // Appends the feature name to each day column, so "2" becomes "2consideration".
        memoDF.withColumnRenamed(attr, s"$attr$forInteraction")
    }
  }
  
  /**
   * Writes the train and test feature sets
   */
  override def save(): Unit = {

    // When true, train and test are written to the output root. Otherwise only the test set goes
    // under current.
    if (getTrainAndTest) {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtrainGA", XtrainDataGA)
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtestGA", XtestDataGA)
    }
    else {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/XtestGA", XtestDataGA)
    }

  }

}
