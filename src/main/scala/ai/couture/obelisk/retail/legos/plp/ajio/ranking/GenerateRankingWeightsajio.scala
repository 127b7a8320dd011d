/*
 * Builds a table of ranking weights with one row per algorithm, cluster and target metric, each
 * defaulting to 1.0 unless an argument overrides it. setArguments reads the model and target lists
 * and then builds defaultWeights from them, so it must run before the other steps.
 * doTransformations turns that table into weights, and save writes it as one CSV to the output
 * folder and again under a dated history folder.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}
object GenerateRankingWeightsajio extends ArgumentsSetterUtils with BaseBlocksRevised {
  var weights: DataFrame = _
  var defaultWeights: DataFrame = _
  var singletonClusteringAlgoName: String = _
  var clusteringAlgoName: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var mlmodels: Array[String] = Array.empty[String]
  var targets: Array[String] = Array.empty[String]
  /**
    * Sets the arguments for the stage/job.
    * Override this method to add/set the required arguments using setArgument method.
    */
  override def setArguments(): Unit = {
    // When no testDate argument is given, it is read from the object stored under the ranking-init
    // key; save uses it to name the history folder.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "AjioGlobalRanking")
    clusteringAlgoName = setArgument("clusteringAlgoName", "PremiumClustering")
    mlmodels = setArgument("mlmodels",  Array("lr", "xgb"))
    targets =  setArgument("relevanceColumns",  Array("yDataRevenuePerView", "yDataSalesPerView"))
    // Must come after the assignments above, because setDefaultWeights reads targets, mlmodels and
    // both algorithm names.
    defaultWeights = setDefaultWeights()
  }

  def setDefaultWeights(): DataFrame = {
    val spark = SparkConfig.getSparkSession()
    val schema = new StructType(
      Array(
        StructField(ALGORITHM, StringType, true),
        StructField(CLUSTERID, StringType, true),
        StructField("targetMetric", StringType, true),
        StructField("defaultWeight", DoubleType, true)
          ))
    var rows = Array.empty[(String, String, String, Double)]
    // Each target and model pair adds three rows, so the defaults give 2 × 2 × 3 = 12 rows. The
    // model name is appended to the algorithm, e.g. "AjioGlobalRankinglr" or
    // "AjioPremiumClusteringxgb". Each override key joins weight, algorithm, cluster and target,
    // e.g. "weightAjioGlobalRankinglrcluster0yDataRevenuePerView".
    for (attr: String <- targets; i: String <- mlmodels) {
        rows  ++= Array((singletonClusteringAlgoName + i, "cluster0", attr, setArgument("weight" +singletonClusteringAlgoName + i + "cluster0" + attr, 1.0 )))
        rows  ++= Array(("Ajio" +clusteringAlgoName + i, "cluster0", attr, setArgument("weightAjio" +clusteringAlgoName + i + "cluster0" + attr, 1.0 )))
        rows  ++= Array(("Ajio" +clusteringAlgoName + i, "cluster1", attr, setArgument("weightAjio" +clusteringAlgoName + i + "cluster1" + attr, 1.0 )))
      }
    val rdd = spark.sparkContext.parallelize(rows)
    val rowRDD = rdd.map(attributes => {
      Row(attributes._1, attributes._2, attributes._3, attributes._4)
    })
    spark.createDataFrame(rowRDD, schema)
  }

  /**
    * Implement load data logic inside this method.
    */
  override def load(): Unit = {
  }

  /**
    * Implement data transformation logic inside this method.
    */
  override def doTransformations(): Unit = {
    // Renames defaultWeight to weight by copying it and then selecting the four output columns.
    weights = defaultWeights.withColumn("weight", col("defaultWeight")).select(ALGORITHM, CLUSTERID, "targetMetric", "weight")

  }

  /**
    * Implement saving of data logic inside this method.
    */
  override def save(): Unit = {

    // repartition(1) makes each write produce a single CSV part file.
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath}/weights", weights.repartition(1))
    // The history folder is named for the day after testDate, in yyyy-MM-dd format.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath}/PLPHistory/${dateWhenPLPRankingIsShown}/weights", weights.repartition(1))

  }
}
