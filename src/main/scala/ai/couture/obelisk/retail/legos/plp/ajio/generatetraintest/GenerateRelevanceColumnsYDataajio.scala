/*
 * Builds the training-label table of per-product, per-cluster targets for PLP ranking.
 * setArguments must run before load, because load filters live products by the training date,
 * which is one day before the test date. For each entry in targets, two stored individual features
 * are read, optionally outlier-scaled and max-scaled per cluster, then merged into one combined
 * target column. The per-target frames are full-outer-joined and kept only for products live on
 * the training date. save records whether any rows exist, writes the table and removes an
 * intermediate folder.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import ai.couture.obelisk.retail.legos.plp.ajio.Utils.{generateCombinedColumn, maxScaler, scaleOutliers, targetToSchemeMap}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

object GenerateRelevanceColumnsYDataajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  var interactionsDB, gaProductInteractions, liveProdsHisTrain, yData, userClusterMapping, productattrLegosFNL, outlierBoundaries: DataFrame = _
  var clusteringAlgoName, oneDayBeforePLPRankingIsShownDate, trainDataDate: String = _
  var isClustered, considerIndividualFeatureNormalization: Boolean = _
  var viewsraisedpower: Double = 1.0
  var targets: Array[String] = _

  override def setArguments(): Unit = {

    viewsraisedpower = setArgument(
      "viewsraisedpower", 1.0)

    considerIndividualFeatureNormalization = setArgument(
      "considerIndividualFeatureNormalization", false)

    isClustered = setArgument("isClustered", false)

    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")

    // The test date defaults to the string stored at the ranking-init HDFS object; an explicit
    // testDate argument overrides it.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)

    // Both dates use yyyy-MM-dd, so a testDate in another format would break this subtraction.
    trainDataDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    targets = setArgument("targets", Array("SalesPerView", "RevenuePerView"))

  }

  override def load(): Unit = {

    liveProdsHisTrain = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).filter(col(DATE) === trainDataDate).select(col(ITEM_ID).as(PRODUCTID)).distinct().na.drop

    productattrLegosFNL = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).select(col(ITEM_ID).as(PRODUCTID), col(SIMILAR_GROUP_LEVEL)).dropDuplicates(Seq(PRODUCTID)).na.drop.persist(StorageLevel.MEMORY_AND_DISK)

    outlierBoundaries = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/outlierBoundaries/yData")
  }

  override def doTransformations(): Unit = {

    // reduce throws on an empty targets array. The full outer join keeps a product and cluster
    // pair found in any target and leaves nulls in the other targets' columns. The inner join that
    // follows drops pairs whose product was not live on the training date.
    yData = targets.map(generateYColData)
      .par
      .reduce((df1, df2) => df1.join(df2, Seq(PRODUCTID, CLUSTERID), "full_outer"))
      .join(liveProdsHisTrain.select(PRODUCTID).distinct(), Seq(PRODUCTID))
  }

  def generateYColData(attr: String): DataFrame = {

    val target = s"$TARGET$attr"

    // targetToSchemeMap gives the two individual feature names and the combining scheme for this
    // target.
    generateCombinedTarget(targetToSchemeMap(attr)._1, targetToSchemeMap(attr)._2, targetToSchemeMap(attr)._3, target, viewsraisedpower)
  }

  def generateCombinedTarget(individualTarget1: String, individualTarget2: String = PLPViewsPerDay, scheme: String, combinedTarget: String, viewsraisedpower: Double = 1.0): DataFrame = {

    val inputDirPath = taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/individualfeatures/$oneDayBeforePLPRankingIsShownDate" + "/yData/"

    var individualFeauture1Df = ParquetToDF.getDF(s"$inputDirPath$individualTarget1")
    var individualFeauture2Df = ParquetToDF.getDF(s"$inputDirPath$individualTarget2")

    // Without this flag, the raw stored feature values go straight into the combination.
    if (considerIndividualFeatureNormalization){
      individualFeauture1Df = individualFeauture1Df.transform(processIndividualTarget(individualTarget1))
      individualFeauture2Df = individualFeauture2Df.transform(processIndividualTarget(individualTarget2))
    }

    // An inner join, so a product and cluster pair missing from either feature has no combined
    // target.
    individualFeauture1Df.join(individualFeauture2Df, Seq(PRODUCTID, CLUSTERID))
      .transform(generateCombinedColumn(individualTarget1, individualTarget2, combinedTarget, scheme, Seq(CLUSTERID),
        taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/combinedTargetIntermediateFiles/", viewsraisedpower))
  }

  def processIndividualTarget(individualTarget: String)(df: DataFrame): DataFrame = {
    // Outliers are clipped before max scaling, so one extreme value cannot shrink a cluster's
    // other scaled values. The join drops products without attributes. The final select removes
    // the attribute column again.
    df.transform(scaleOutliers(individualTarget, outlierBoundaries))
      .join(productattrLegosFNL, Seq(PRODUCTID))
      .transform(maxScaler(Array(individualTarget),Array(CLUSTERID)))
      .select(PRODUCTID, CLUSTERID, individualTarget)
  }

  override def save(): Unit = {
    // flag whether there is any training data for this run
    if (yData.head(1).isEmpty) {
      HdfsUtils.writeObject("true", taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/skipTrainingAndDoOnlyInference", true)
    }
    else {
      HdfsUtils.writeObject("false", taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/skipTrainingAndDoOnlyInference", true)
    }
    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/y_train", yData)
    // Removes the stored views folder for this test date, if it exists, once y_train is written.
    if(HdfsUtils.existPath(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/yData/plpviews"))
      HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardisedindividualfeatures/$oneDayBeforePLPRankingIsShownDate/yData/plpviews")
  }
}
