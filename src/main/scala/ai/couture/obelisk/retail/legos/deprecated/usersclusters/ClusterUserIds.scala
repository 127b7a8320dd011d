/*
 * Groups repeat users into k-means clusters built from three weighted feature values. load reads
 * the weighted user-feature table into shared vars. doTransformations packs the three values into
 * a dense vector, keeps only repeat users and runs KMeansCouture, which writes its models,
 * predictions and summaries under metricsavepath. It then reads back one prediction set and labels
 * it. save writes that labelled set and the full feature table, so the three methods must run in
 * the order load, doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ALGORITHM, PREDICTION, USERID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel.KMeansCouture
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.mllib.clustering.KMeans
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.functions.{array, col, concat, lit, udf}
import org.apache.spark.sql.DataFrame

import scala.collection.mutable

/**
  * run
  * 1. apply kmeans elbow method with the help
  * of the weighted user features of repeated users
  *
  **/
object ClusterUserIds extends ArgumentsSetterUtils with BaseBlocks {
  var userwightedfeatures: DataFrame = _
  var clustersoutput: DataFrame = _
  var trainrelevancydata: DataFrame = _
  var traindatauserfeaturemap: DataFrame = _
  var numClusters: Int = _
  var numEpoch: Int = _
  var repeatedusertreshold: Int = _
  var metricsavepath: String = _

  val udfBuildFeatureVector: org.apache.spark.sql.expressions.UserDefinedFunction =
    // Turns the Spark SQL array column into an ml dense vector, the type the k-means feature
    // column expects.
    udf((arr: mutable.WrappedArray[Double]) => Vectors.dense(arr.toArray))

  override def setArguments(): Unit = {
    numClusters = setArgument("num_clusters", 60)
    numEpoch = setArgument("num_epochs", 8000)
    // Only used to build the ALGORITHM label text, not to filter users.
    repeatedusertreshold = setArgument("repeatedusertreshold", 2)
    metricsavepath = setArgument("elbow_path",
      "/data/ecomm/shopco/etl/legos/stage1/usercohorts/metrics")
  }

  def load(): Unit = {
    userwightedfeatures = ParquetToDF.getDF(setInputPath("userwightedfeatures", taskConfigs))
  }

  def doTransformations(): Unit = {
    /*filter out repeated users
     as return users to the platform tend to
       behave differently */
    val repeatedusersdf = userwightedfeatures
      .filter(col("isRepeatedUser") === 1)
      .select(USERID)
      .distinct()
    val featuresList = Seq(
      "weightedlvalue",
      "weightedavalue",
      "weightedbvalue"
    )
    // The array column is immediately replaced by its vector form under the same name.
    userwightedfeatures = userwightedfeatures.withColumn("features",
      array(featuresList.map(x => userwightedfeatures(x)): _*))
      .withColumn("features", udfBuildFeatureVector(col("features")))
    // Captured before the join, so it keeps every user's vector, repeat or not.
    traindatauserfeaturemap = userwightedfeatures
    // Inner join on distinct ids keeps only repeat users without duplicating their rows.
    userwightedfeatures = userwightedfeatures.join(
      repeatedusersdf, Seq(USERID)
    )
    // The returned value is unused; the results are read from the files it writes under
    // metricsavepath.
    new KMeansCouture()
      .setMinClusterCount(20)
      .setMaxClusterCount(numClusters)
      .setKSkip(5)
      .setIDFeaturesDF(userwightedfeatures)
      .setFeatureColumnName("features")
      .setClusterInit(KMeans.K_MEANS_PARALLEL)
      .setMaxIterations(numEpoch)
      .setClusterPredictColumnName("prediction")
      .setInitSteps(2)
      .setModelSavePath(metricsavepath + "/model")
      .setCheckPointPath(metricsavepath + "/prediction")
      .setSummaryPath(metricsavepath + "/summary")
      .setEvaluationMetric("wsse")
      .getOptimalCluster()
    // read back the predictions written by getOptimalCluster for 20 clusters
    clustersoutput = ParquetToDF.getDF(metricsavepath + "/prediction/" + 20)
      .withColumn(PREDICTION, concat(lit("cluster"), lit("_"), col(PREDICTION)))
      .withColumn(ALGORITHM, lit("repeatedusertreshold" + repeatedusertreshold))
  }

  def save(): Unit = {
    // A prediction of 7 is saved as "cluster_7", and with the default threshold ALGORITHM holds
    // "repeatedusertreshold2".
    DFToParquet.putDF(setOutputPath("clustersoutput", "clustersoutput", taskConfigs), clustersoutput)
    DFToParquet.putDF(setOutputPath("traindatauserfeaturemap", "traindatauserfeaturemap", taskConfigs), traindatauserfeaturemap)
  }

}
