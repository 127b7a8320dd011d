/*
 * Clusters users on numeric features with Spark ML and writes a mapping from each user to a
 * cluster. load reads the user table, setArguments fills the tuning fields, doTransformations
 * builds and fits the features and fills userClusters, and save writes it out. The mutable fields
 * carry state between these steps, so they must run in that order. Users lacking complete feature
 * values go to a separate cluster instead of being dropped.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, HdfsUtils}
import ai.couture.obelisk.commons.sql.UnionFunctions._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.clustering._
import org.apache.spark.ml.feature.{PCA, StandardScaler, VectorAssembler}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateUserClusterKmeans extends ArgumentsSetterUtils
  with BaseBlocksRevised {

  var userData: DataFrame = _
  var predictedClusters: DataFrame = _
  var userClusters: DataFrame = _
  var totalClusters: Int = _
  var maxIterations: Int = _
  var seed: Int = _
  var clusterCentriodInitialization: String = _
  var clusteringAlgoType: String = _
  var clusteringAlgoName: String = _
  var inputFeatures: Array[String] = Array()
  /**
   * A value of 0 or less skips PCA. A positive value is the number of principal components that
   * replace the scaled feature vector.
   */
  var kPCA: Int = 0
  var minDivisibleClusterSize: Double = _

  override def load(): Unit = {
    userData = ParquetToDF.getDF(setInputPath("userInfo", taskConfigs))
  }

  override def setArguments(): Unit = {
    // Only max_iterations and seed are checked to be greater than zero. The cluster count is
    // passed to the chosen algorithm unchecked.
    totalClusters = setArgument("no_of_clusters", 10)
    maxIterations = setArgument("max_iterations", 20, gt(0))
    seed = setArgument("seedvalue", 42, gt(0))
    clusteringAlgoType = setArgument("clustering_algo_type", "Kmeans")
    clusteringAlgoName = setArgument("clusteringAlgoName", "KmeansClustering")
    inputFeatures = setArgument("input_features", Array("userPreferredPricePoint", "interQuartilePriceRange")).map(_.trim)
    kPCA = setArgument("kPCA", 0)
    minDivisibleClusterSize = setArgument("minDivisibleClusterSize", 10000.0)
  }

  override def doTransformations(): Unit = {
    //Taking all the required input fields (user features) and droping rows having nulls, NaN values
    val userFeaturesArray = Array(Constants.STANDARD_COL_NAMES.USERID, "uuid") ++ inputFeatures
    // na.drop removes any row with a null or NaN in the id, uuid or any input feature, so only
    // complete rows are clustered.
    val usersWithData = userData.select(userFeaturesArray.head, userFeaturesArray.tail: _*).na.drop()
    // The left_anti join keeps id/uuid pairs that have no complete row. For example, a user whose
    // only row has a null price range ends up here in "cluster0" labelled "usersWithNoData".
    val cluster0users = userData.select(Constants.STANDARD_COL_NAMES.USERID, "uuid").na.drop()
      .distinct().join(usersWithData.select(Constants.STANDARD_COL_NAMES.USERID, "uuid").distinct(),
      Seq(Constants.STANDARD_COL_NAMES.USERID, "uuid"), "left_anti")
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      .withColumn("clusterFeatures", lit("usersWithNoData"))
      .withColumn(ALGORITHM, lit(clusteringAlgoName))

    val assembler = new VectorAssembler().setInputCols(inputFeatures)
      .setOutputCol("features_inter")
    val featureDf_inter = assembler.transform(usersWithData)

    // With both mean and std enabled, each feature is centred and scaled to unit variance. The
    // statistics come only from the complete rows, so features with large ranges do not dominate
    // the distances.
    val standardScaler = new StandardScaler()
      .setInputCol("features_inter").setOutputCol("features")
      .setWithStd(true).setWithMean(true)
    val scalerModel = standardScaler.fit(featureDf_inter)
    val featureDf_inter2 = scalerModel.transform(featureDf_inter)
    val featureDf = if (kPCA > 0) {
      val pca = new PCA().setInputCol("features").setOutputCol("pcafeature").setK(kPCA)
      val pcaModel = pca.fit(featureDf_inter2)
      // The PCA output is renamed to "features", so the clustering below reads the same column
      // whether or not PCA ran.
      pcaModel.transform(featureDf_inter2).drop("features").withColumnRenamed("pcafeature", "features")
    } else {
      featureDf_inter2
    }

    // The match uses the lowercased type, so "KMeans" and "kmeans" both select KMeans. Any other
    // value throws before anything is written.
    clusteringAlgoType.toLowerCase match {
      case ("kmeans") => {
        val kmeans = new KMeans().setK(totalClusters).setMaxIter(maxIterations).setSeed(seed)
        val modelKMeans = kmeans.fit(featureDf)
        predictedClusters = modelKMeans.transform(featureDf)
        HdfsUtils.writeObject(modelKMeans.summary.trainingCost, s"${
          taskConfigs.outputBaseDirPath.stripSuffix("/")
        }/temp/clusters/${clusteringAlgoName}/KmeansCost")
      }
      case ("gmm") => {
        val GaussianMM = new GaussianMixture().setK(totalClusters).setMaxIter(maxIterations).setSeed(seed)
        val modelGMM = GaussianMM.fit(featureDf)
        // gaussiansDF holds each fitted component's mean and covariance, written beside the
        // results for later inspection.
        DFToParquet.putDF(s"${
          taskConfigs.outputBaseDirPath.stripSuffix("/")
        }/temp/clusters/${clusteringAlgoName}/gaussianDist", modelGMM.gaussiansDF)
        predictedClusters = modelGMM.transform(featureDf)

      }
      case ("bisectingkmeans") => {
        val bisectingKMeans = new BisectingKMeans().setK(totalClusters).setMaxIter(maxIterations).setSeed(seed).setMinDivisibleClusterSize(minDivisibleClusterSize)
        val modelbisectingKMeans = bisectingKMeans.fit(featureDf)
        predictedClusters = modelbisectingKMeans.transform(featureDf)
        // Unlike the KMeans branch, this cost is recomputed on featureDf rather than taken from a
        // training summary.
        HdfsUtils.writeObject(modelbisectingKMeans.computeCost(featureDf), s"${
          taskConfigs.outputBaseDirPath.stripSuffix("/")
        }/temp/clusters/${clusteringAlgoName}/BisectingKmeansCost")
      }
      case _ =>
        throw new IllegalArgumentException()
    }
    // Model predictions start at 0, so prediction 0 becomes "cluster1". This leaves "cluster0"
    // free for the users without data.
    predictedClusters = predictedClusters
      .withColumn("clusterid", concat(lit("cluster"), col("prediction") + 1))
      .withColumn("clusterFeatures", lit(clusteringAlgoType))
      .withColumn("Algorithm", lit(clusteringAlgoName))
    predictedClusters = predictedClusters.select("Algorithm", "userid", "clusterid", "uuid", "clusterFeatures")
    userClusters = union(predictedClusters, cluster0users)
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${
      taskConfigs.outputBaseDirPath.stripSuffix("/")
    }/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}",
      userClusters)
    // When output goes somewhere other than the fixed processed directory, the mapping is also
    // copied to the matching path under that directory.
    if (taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/retailer/processed") {
      HdfsUtils.copy(s"${
        taskConfigs.outputBaseDirPath.stripSuffix("/")
      }/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}",
        s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}")
    }
  }
}
