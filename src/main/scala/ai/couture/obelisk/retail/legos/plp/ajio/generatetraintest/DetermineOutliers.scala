/*
 * Computes, for each cluster and feature, an outlier boundary equal to the k-th largest feature
 * value, for train, test and yData inputs, and writes the three results as parquet. setArguments
 * reads the date, clustering flag and strategy, then fills parallel cluster, feature and k arrays
 * and checks that their lengths match. load zips those arrays into (cluster id, feature, k) rows,
 * and doTransformations joins them with per-feature data to pick the boundaries. Each step reads
 * fields set by the one before, so the calls must run in the order setArguments, load,
 * doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * This Module determines the clusters on which we have to take the top k outliers
 */
object DetermineOutliers extends ArgumentsSetterUtils with BaseBlocksRevised {
  val spark : SparkSession = SparkConfig.getSparkSession()

  var isClustered : Boolean = _
  /**
   * Date folder used in the input path, so it selects which day's individual feature files are
   * read.
   */
  var oneDayBeforePLPRankingIsShownDate : String = _
  /**
   * Only "default" is accepted; any other value makes doTransformations throw.
   */
  var strategy : String = _

  private var defaultOutliersX : DataFrame = _
  private var defaultOutliersY : DataFrame = _
  private var outliersXTrain : DataFrame = _
  private var outliersXTest : DataFrame = _
  private var outliersY : DataFrame = _
  /**
   * Parallel arrays: entry i of each cluster, feature and k array together describes one outlier
   * rule.
   */
  private var defaultOutliersClusterColumnX: Array[String] = Array.empty
  private var defaultOutliersFeatureColumnX: Array[String] = Array.empty
  private var defaultOutliersClusterColumnY: Array[String] = Array.empty
  private var defaultOutliersFeatureColumnY: Array[String] = Array.empty
  private var defaultOutliersKColumnX: Array[Int] = Array.empty
  private var defaultOutliersKColumnY: Array[Int] = Array.empty

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils.getObject(HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    )

    isClustered = setArgument("isClustered", false)
    strategy = setArgument("strategy", "default")

    // Runs after isClustered is set because the default array sizes and cluster labels depend on
    // it.
    setDefaultOutliersParams()
  }

  private def setDefaultOutliersParams(): Unit = {
    // Default k of 25 for every (cluster, feature) pair
    val numArrayElementsX = if(isClustered) 16 else 8
    val numArrayElementsY = if(isClustered) 8 else 4

    // Every default k is 25, but a supplied argument can change the length, which the check at the
    // end then enforces.
    defaultOutliersKColumnX = setArgument("defaultOutliersKColumnX", Array.fill(numArrayElementsX)(25))
    defaultOutliersKColumnY = setArgument("defaultOutliersKColumnY", Array.fill(numArrayElementsY)(25))

    if(isClustered){
      // Split in halves, for example 8 "cluster0" entries followed by 8 "cluster1" entries for X,
      // lined up with the feature list repeated twice.
      defaultOutliersClusterColumnX = setArgument(
        "defaultOutliersClusterColumnX",
        Array.fill(numArrayElementsX / 2)("cluster0") ++ Array.fill(numArrayElementsX / 2)("cluster1")
      )
      defaultOutliersClusterColumnY = setArgument(
        "defaultOutliersClusterColumnY",
        Array.fill(numArrayElementsY / 2)("cluster0") ++ Array.fill(numArrayElementsY / 2)("cluster1")
      )
      defaultOutliersFeatureColumnX = setArgument(
        "defaultOutliersFeatureColumnX",
        Array(
          STANDARD_COL_NAMES.PLPClicksPerDay,
          STANDARD_COL_NAMES.PLPViewsPerDay,
          STANDARD_COL_NAMES.QUANTITY,
          HyperParams.AJIOPLPRecommendationConstants.RETURNQUANTITY,
          STANDARD_COL_NAMES.DISCOUNT,
          STANDARD_COL_NAMES.WISHLISTCOUNT,
          "sales",
          "booked_rev"
        ) ++ Array(
          STANDARD_COL_NAMES.PLPClicksPerDay,
          STANDARD_COL_NAMES.PLPViewsPerDay,
          STANDARD_COL_NAMES.QUANTITY,
          HyperParams.AJIOPLPRecommendationConstants.RETURNQUANTITY,
          STANDARD_COL_NAMES.DISCOUNT,
          STANDARD_COL_NAMES.WISHLISTCOUNT,
          "sales",
          "booked_rev"
        )
      )
      defaultOutliersFeatureColumnY = setArgument(
        "defaultOutliersFeatureColumnY",
        Array("Sales", "PLPViewsPerDay", "Revenue", STANDARD_COL_NAMES.QUANTITY) ++ Array("Sales", "PLPViewsPerDay", "Revenue", STANDARD_COL_NAMES.QUANTITY)
      )
    }
    else{
      defaultOutliersClusterColumnX = setArgument(
        "defaultOutliersClusterColumnX",
        Array.fill(numArrayElementsX)("cluster0")
      )
      defaultOutliersClusterColumnY = setArgument(
        "defaultOutliersClusterColumnY",
        Array.fill(numArrayElementsY)("cluster0")
      )
      defaultOutliersFeatureColumnX = setArgument(
        "defaultOutliersFeatureColumnX",
        Array(
          STANDARD_COL_NAMES.PLPClicksPerDay,
          STANDARD_COL_NAMES.PLPViewsPerDay,
          STANDARD_COL_NAMES.QUANTITY,
          HyperParams.AJIOPLPRecommendationConstants.RETURNQUANTITY,
          STANDARD_COL_NAMES.DISCOUNT,
          STANDARD_COL_NAMES.WISHLISTCOUNT,
          "sales",
          "booked_rev"
        )
      )
      defaultOutliersFeatureColumnY = setArgument(
        "defaultOutliersFeatureColumnY",
        Array("Sales", "PLPViewsPerDay", "Revenue", STANDARD_COL_NAMES.QUANTITY)
      )
    }
    val outliersInfoLengthX = defaultOutliersKColumnX.length
    val outliersInfoLengthY = defaultOutliersKColumnY.length
    // A custom k array with 10 entries against the 8 default features fails here, before any
    // DataFrame is built.
    if(
      defaultOutliersFeatureColumnX.length != outliersInfoLengthX || defaultOutliersClusterColumnX.length != outliersInfoLengthX ||
        defaultOutliersFeatureColumnY.length != outliersInfoLengthY || defaultOutliersClusterColumnY.length != outliersInfoLengthY
    ) {
      throw new IllegalArgumentException("Length of all default outlier arguments passed must be equal")
    }
  }

  override def load(): Unit = {
    import spark.implicits._
    // Each zipped triple becomes one row, such as ("cluster0", "sales", 25).
    defaultOutliersX = defaultOutliersClusterColumnX.zip(defaultOutliersFeatureColumnX).zip(defaultOutliersKColumnX)
      .map{ case ((a,b),c) => (a,b,c) }.toSeq.toDF(STANDARD_COL_NAMES.CLUSTERID, "feature", "k")
    defaultOutliersY = defaultOutliersClusterColumnY.zip(defaultOutliersFeatureColumnY).zip(defaultOutliersKColumnY)
      .map{ case ((a,b),c) => (a,b,c) }.toSeq.toDF(STANDARD_COL_NAMES.CLUSTERID, "feature", "k")
  }

  override def doTransformations(): Unit = {
    strategy match {
      case "default" =>
        outliersXTrain = defaultOutliersX.transform(deriveOutliersBoundaries("train"))
        outliersXTest = defaultOutliersX.transform(deriveOutliersBoundaries("test"))
        outliersY = defaultOutliersY.transform(deriveOutliersBoundaries("yData"))
      case _ =>
        throw new NotImplementedError("Not implemented. Only default strategy is available as of now.")
    }
  }

  /**
   * Derives outlier based on arguments passed (cluster, feature and k)
   */
  private def deriveOutliersBoundaries(forData: String)(outliersInfo: DataFrame): DataFrame = {
    // Each dataset (train, test or yData) has its own subfolder, holding one entry per feature.
    val individualFeaturesBasePath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/individualfeatures/$oneDayBeforePLPRankingIsShownDate/$forData"
    // The last path segment of each entry is taken as the feature name and is also expected to be
    // the value column inside that parquet.
    val individualFeatures = HdfsUtils.getListOfFiles(individualFeaturesBasePath).map(_.toUri.toString.split("/").last)
    // Train and test are ranked separately per days value too, so they produce one boundary per
    // cluster, day and feature.
    val partitionByCols = {
      if(forData == "test" || forData == "train")
        Array(STANDARD_COL_NAMES.CLUSTERID, HyperParams.AJIOPLPRecommendationConstants.DAYS, "feature")
      else
        Array(STANDARD_COL_NAMES.CLUSTERID, "feature")
    }
    // If the folder is empty, reduce throws. The inner join drops features and clusters that have
    // no (cluster, feature, k) row.
    individualFeatures
      .map(
        feature =>
          ParquetToDF.getDF(s"$individualFeaturesBasePath/$feature")
            .withColumn("feature", lit(feature))
            .withColumnRenamed(feature, "featureValue")
      )
      .reduce(UnionFunctions.union(_, _))
      .join(outliersInfo, Seq(STANDARD_COL_NAMES.CLUSTERID, "feature"))
      .withColumn(
        "rank",
        row_number().over(
          Window
            .partitionBy(partitionByCols.head, partitionByCols.tail: _*)
            .orderBy(desc("featureValue"))
        )
      )
      .filter(col("rank") === col("k"))
      .withColumnRenamed("featureValue", "outlierBoundary")
      .select((partitionByCols ++ Array("outlierBoundary")).map(col): _*)
  }

  override def save(): Unit = {
    // Output subfolders mirror the input dataset names, with one folder for each DataFrame
    // computed in doTransformations.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/outlierBoundaries/train", outliersXTrain)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/outlierBoundaries/test", outliersXTest)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/outlierBoundaries/yData", outliersY)
  }
}
