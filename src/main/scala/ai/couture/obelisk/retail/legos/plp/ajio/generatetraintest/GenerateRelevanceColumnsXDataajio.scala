/*
 * Builds per-product, per-cluster feature matrices for train and test from day-level relevance
 * data, with one column per day and feature. setArguments must run first because the later steps
 * read its dates and flags, and load must come before doTransformations, which uses the product
 * attributes and outlier boundaries. For each name in combinedFeatures, generateTrainTestData
 * reads an individual feature through getRelevanceColumnLiveData or combines two of them.
 * getWeightedData then weights each day's value, pivots the days into columns and suffixes them
 * with the feature name. The per-feature frames are outer-joined on product and cluster, and save
 * writes the results.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import ai.couture.obelisk.retail.legos.plp.ajio.Utils._
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable
import scala.util.Try

object GenerateRelevanceColumnsXDataajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  import AJIOPLPRecommendationConstants._
  import Constants.STANDARD_COL_NAMES._

  var interactionsDB, gaProductInteractions, liveProdsHisTest, discountperDay, userClusterMapping,
  XtrainData, XtestData, interactionsDBtrain, interactionsDBtest, gaProductInteractionstrain,
  gaProductInteractionstest, discountperDaytrain, discountperDaytest, wishlist, wishlisttrain,
  wishlishttest, productattrLegosFNL: DataFrame = _

  var testrelevanceColumnsXData, trainrelevanceColumnsXData: mutable.Map[String, DataFrame] = _

  /**
   * Keyed by "train" and "test" so that the `of` argument of the feature methods can index it
   * directly.
   */
  var outlierBoundaries: mutable.Map[String, DataFrame] = _
  var weightingmethod, oneDayBeforePLPRankingIsShownDate, twoDayBeforePLPRankingIsShownDate,
  clusteringAlgoName, combinedScheme: String = _
  var weight, viewsraisedpower: Double = _
  var isClustered, getTrainAndTest, considerIndividualFeatureNormalization: Boolean = _
  var numDaysGADataToLoad, ndaylevelfeatures: Int = _
  var combinedFeatures: Array[String] = _

  override def setArguments(): Unit = {

    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)

    ndaylevelfeatures = setArgument("ndaylevelfeatures", HdfsUtils.getObject(HyperParams.AJIOPLPRecommendationConstants.DISTINCTDAYS_FEATURES_PATH).toString.toInt)

    // Must follow the testDate assignment because it is derived from it, one day earlier.
    twoDayBeforePLPRankingIsShownDate = getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    weightingmethod = setArgument("weightingmethod", "exponential") // can be none, power, exponential

    weight = setArgument("weight", 1.1)

    viewsraisedpower = setArgument("viewsraisedpower", 1.0)

    isClustered = setArgument("isClustered", false)

    getTrainAndTest = setArgument("getTrainAndTest", true)

    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")

    considerIndividualFeatureNormalization = setArgument("considerIndividualFeatureNormalization", false)

    combinedScheme = setArgument("combinedScheme", "")

    // Every name here becomes one pivoted block of day columns in both XtrainData and XtestData.
    combinedFeatures = setArgument("combinedFeatures", Array("Conversion", "ReturnRate", DISCOUNT, "WishlistPerView", "SalesPerView", "RevenuePerView", "RevenueMulView", "SalesMulView", "QtyPerView", "QtyMulView", "RevenueViewRank", "QtyViewRank"))
  }

  override def load(): Unit = {
    // Dropping null rows and duplicate product ids leaves one group level per product. The result
    // is persisted because each normalized feature load joins against it.
    productattrLegosFNL = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTID), col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .dropDuplicates(Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .na.drop()
      .persist(StorageLevel.MEMORY_AND_DISK)
    outlierBoundaries = mutable.Map[String, DataFrame]("train" -> ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/outlierBoundaries/train"))
    outlierBoundaries.update("test", ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/outlierBoundaries/test"))
  }

  /**
   * Both reductions run on parallel collections, so the per-feature Spark jobs, including their
   * parquet writes, are launched concurrently. Feature columns carry distinct name suffixes, so
   * only PRODUCTID and CLUSTERID overlap in the joins. The fill replaces the nulls left for
   * products that are absent from some features. Both matrices are built even when getTrainAndTest
   * is false.
   */
  override def doTransformations(): Unit = {
    XtrainData = combinedFeatures.map(generateTrainTestData(_, "train")).par
      .reduce((x1, x2) => x1.join(x2, Seq(PRODUCTID, CLUSTERID), "outer"))
      .na.fill(0.0)
    XtestData = combinedFeatures.map(generateTrainTestData(_, "test")).par
      .reduce((x3, x4) => x3.join(x4, Seq(PRODUCTID, CLUSTERID), "outer"))
      .na.fill(0.0)

  }

  /**
    * @param relevanceColumn relevance column which is considered to be as target variable
    * @param of              of type train or test whether we want this for testing data or training data
    * @return featurized and weighted data
    */
  def generateTrainTestData(relevanceColumn: String, of: String): DataFrame = {
    val featuresPartOfTarget = Seq("RevenuePerView", "SalesPerView", "QtyPerView", "ClickPerView", "RevenueMulView", "SalesMulView", "QtyMulView", "ClickMulView", "RevenueRankView", "SalesRankView", "QtyRankView", "ClickRankView")
    val individualFeatures = Seq(DISCOUNT, Constants.STANDARD_COL_NAMES.BOOKED_REV, Constants.STANDARD_COL_NAMES.QUANTITY, "distinct_purchasers")
    // Individual features are read directly and their nulls are set to 0. Names in
    // featuresPartOfTarget are built from the pair and scheme in targetToSchemeMap, using
    // viewsraisedpower. Every other name falls to featureToSchemeMap with the default
    // combinedScheme.
    val (featuredata, tillDate) = relevanceColumn match {
      case col if individualFeatures.contains(col) =>
        val (df, tilldate) = getRelevanceColumnLiveData(relevanceColumn, of)
        (df.na.fill(0L, Seq(relevanceColumn)), tilldate)
      case col if featuresPartOfTarget.contains(col) =>
        generateCombinedFeatureUsingIndividualfeatures(targetToSchemeMap(col)._1, targetToSchemeMap(col)._2, relevanceColumn, of, targetToSchemeMap(col)._3, viewsraisedpower)
      case _ =>
        generateCombinedFeatureUsingIndividualfeatures(featureToSchemeMap(relevanceColumn)._1, featureToSchemeMap(relevanceColumn)._2, relevanceColumn, of)
    }
    getWeightedData(relevanceColumn, featuredata, tillDate, of)
  }

  /**
    * @param individualfeature1 primaryFeature
    * @param individualfeature2 secondaryfeature
    * @param relevanceColumn    combination of primary and secondary
    * @param of                 either train or test
    * @param combinedalgorithm  an algorithm for combination
    * @param raisepower         raisedpower
    * @param tobescaled         whether or not to normalise individual combined components
    * @return a scored data for a combined features
    */
  def generateCombinedFeatureUsingIndividualfeatures(individualfeature1: String, individualfeature2: String, relevanceColumn: String, of: String, combinedalgorithm: String = combinedScheme, raisepower: Double = viewsraisedpower, tobescaled: Boolean = false): (DataFrame, String) = {
    // Both reads use the same `of`, and the date branches in getRelevanceColumnLiveData give
    // identical dates, so the two returned date strings match.
    val (df11, tilldate11) = getRelevanceColumnLiveData(individualfeature1, of)
    val (df21, tilldate21) = getRelevanceColumnLiveData(individualfeature2, of)
    // The outer join plus zero fill keeps product-cluster-days that appear in only one feature.
    // The sums then collapse duplicate key rows before the combined column is computed per cluster
    // and day.
    val combinedfeaturedf = df11.join(df21, Seq(PRODUCTID, CLUSTERID, DAYS), "outer")
      .na.fill(0L)
      .groupBy(PRODUCTID, CLUSTERID, DAYS)
      .agg(sum(individualfeature1).as(individualfeature1), sum(individualfeature2).as(individualfeature2))
      .transform(generateCombinedColumn(individualfeature1, individualfeature2, relevanceColumn, combinedalgorithm, Seq(CLUSTERID, DAYS), s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/combinedFeaturesRelevanceXIntermediateFiles/$of", raisepower, tobescaled))

    (combinedfeaturedf.select(PRODUCTID, CLUSTERID, DAYS, relevanceColumn).distinct(), tilldate21)
  }

  /**
    * @param relevanceColumn individual relevance column
    * @param of              a string of type train or test
    * @return a scored relevance column
    */
  def getRelevanceColumnLiveData(relevanceColumn: String, of: String): (DataFrame, String) = {
    var dayleveldata: DataFrame = SparkConfig.getSparkSession.emptyDataFrame
    // If the test date is D, dateWhenPLPRankingIsShown is D+1 and
    // twoDayBeforePLPRankingIsShownDate is D-1. Train data then ends at D-3 with its target date
    // at D-1, while test data ends at D-1 with its target date at D+1.
    val dateWhenPLPRankingIsShown = getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val (trainDataDate, testDataDate) = relevanceColumn match {
      case "booked_rev" | "sales" | "NumberOfDistinctPurchasers" | "NumberOfQuantitySold" | "ReturnRate" | "quantity" | "returnquantity" | Constants.STANDARD_COL_NAMES.DISCOUNT | Constants.STANDARD_COL_NAMES.WISHLISTCOUNT | "distinct_purchasers" =>
        (getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"), twoDayBeforePLPRankingIsShownDate)
      case "Conversion" | "RevenueByPLPClicks" | "PLPViewsPerDay" =>
        (getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"), twoDayBeforePLPRankingIsShownDate)
      // Any feature name not listed above is rejected here, before any file is read.
      case _ => throw new IllegalArgumentException
    }

    val trainYColDate = getFutureDateFromHere(2, trainDataDate, "yyyy-MM-dd")

    val (tillDate, ydate) = of match {
      case "train" => (trainDataDate, trainYColDate)
      case "test" => (testDataDate, dateWhenPLPRankingIsShown)
      case _ => throw new IllegalArgumentException
    }
    // A readable standardised copy for this date, split and feature is returned as is, so
    // normalization is not applied again on a rerun. A missing path makes the parquet read throw,
    // and that falls through to the raw input.
    if (Try {
      ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$relevanceColumn")
    }.isSuccess) {
      dayleveldata = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$relevanceColumn")
      // The second element returned is ydate, and callers receive it as their tillDate.
      return (dayleveldata, ydate)

    }
    else {
      dayleveldata = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/individualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$relevanceColumn")
    }

    if (considerIndividualFeatureNormalization)
      // The inner join with the product attributes drops products that have no similar-group level
      // before scaling by cluster and day.
      dayleveldata = dayleveldata
        .transform(scaleOutliers(relevanceColumn, outlierBoundaries(of)))
        .join(productattrLegosFNL, Seq(PRODUCTID))
        .transform(maxScaler(Array(relevanceColumn), Array(CLUSTERID, DAYS)))
        .select(PRODUCTID, CLUSTERID, DAYS, relevanceColumn)
        .persist(StorageLevel.MEMORY_AND_DISK)

    // Writing and then reading back stores the standardised copy that the check above looks for,
    // and gives later steps a frame loaded straight from parquet.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$relevanceColumn", dayleveldata)
    dayleveldata = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/$of/$relevanceColumn")

    // df to convert into time weighted series data
    (dayleveldata, ydate)

  }

  /**
    * @param relevanceColumn name of the relevance column
    * @param data            data on which the weighting scheme will be applied
    * @param tillDate        data is available till
    * @param of              either train or test
    * @return a weighted data
    */

  def getWeightedData(relevanceColumn: String, data: DataFrame, tillDate: String, of: String): DataFrame = {
    var weightedData = data
    // The unweighted data is written and read back under a "1"-prefixed name before the weights
    // are applied.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XRelevanceColintermediate/weightedData/$of/1$relevanceColumn", weightedData)
    weightedData = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XRelevanceColintermediate/weightedData/$of/1$relevanceColumn")

    weightedData = weightingmethod match {
      // Exponential weights grow with DAYS: with weight 1.1, day 3 is multiplied by 1.331.
      case "exponential" => weightedData
        .withColumn("weights", pow(weight, DAYS))
        .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
      // Power weights shrink with DAYS: with weight 1.1, day 2 gets 2^-1.1 ≈ 0.467. Day values of
      // 0 or less get 1.0 instead of dividing by zero.
      case "power" => weightedData
        .withColumn("weights", when(col(DAYS) > 0, pow(col(DAYS), -1 * weight)).otherwise(lit(1.0)))
        .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
      case "none" => weightedData
        .withColumn("weights", lit(1))
        .withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
      // Any other weightingmethod value fails the whole feature.
      case _ => throw new IllegalArgumentException
    }
    // Each distinct DAYS value becomes a column named by that value, holding the weighted sum for
    // that product and cluster.
    val pivotedData = weightedData
      .groupBy(PRODUCTID, CLUSTERID)
      .pivot(DAYS)
      .agg(sum(relevanceColumn).as(relevanceColumn))

    val attrCol = pivotedData
      .drop(PRODUCTID, CLUSTERID)
      .columns.toList

    // With ndaylevelfeatures 5 and pivoted days 1, 2 and 4, columns "3" and "5" are added as 0.0.
    // Days outside 1 to 5 that were present stay as they are.
    val requiredcolumns = List.range(1, ndaylevelfeatures + 1).map(_.toString()).diff(attrCol)

    val pivotedDataallfeatures = requiredcolumns.foldLeft(pivotedData) { case (df, dayfeature) => df.withColumn(dayfeature, lit(0.0)) }

    val attrColallfeatures = pivotedDataallfeatures
      .drop(PRODUCTID, CLUSTERID)
      .columns

    // Day columns are prefixed onto the feature name, such as "3Conversion", so blocks from
    // different features never collide when doTransformations joins them.
    attrColallfeatures.foldLeft(pivotedDataallfeatures) { case (memoDF, attr) => memoDF.withColumnRenamed(attr, s"$attr$relevanceColumn") }

  }

  override def save(): Unit = {
    // When getTrainAndTest is false, only the test matrix is written, under a separate current
    // directory.
    if (getTrainAndTest) {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtrainRelevanceCol", XtrainData)
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtestRelevanceCol", XtestData)
    }
    else {
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/XtestRelevanceCol", XtestData)
    }
  }

}
