/*
 * Trains a binary XGBoost classifier with 5-fold cross-validation over a small parameter grid,
 * scores held-out test and validation sets, and writes the model, test predictions, confusion
 * counts and a metrics summary. load fills the shared vars data, pipelineTestingData and
 * validationData, so it must run before doTransformations, which reads them. Base booster settings
 * come from get_param, and the grid values are applied on top of them for each candidate fit.
 */
package ai.couture.obelisk.retail.legos.churnprediction

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.evaluationmetrics.classification.MulticlassMetrics
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ml.dmlc.xgboost4j.scala.spark.XGBoostClassifier
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.sql.functions.count
import collection.mutable.HashMap
import org.apache.spark.sql.DataFrame
import org.apache.spark.ml.PipelineModel
import ml.dmlc.xgboost4j.scala.spark.XGBoostClassificationModel

object RunXGBoostClassifier extends ArgumentsSetterUtils with BaseBlocks{
  // Runs once when the object initialises, before any method, so every shuffle in training and
  // evaluation uses one partition per available executor core.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)
  var data: DataFrame = _
  var predictData: DataFrame = _
  var modeValue: DataFrame = _
  var pipelineTestingData: DataFrame = _
  var validationData: DataFrame = _

  /**
   * Each path is a subfolder of inputPath, and all three datasets need "label" and "features"
   * columns for the fit and scoring below.
   */
  def load(): Unit = {
    data = ParquetToDF.getDF(inputPath + "/DataTransformed")
    pipelineTestingData = ParquetToDF.getDF(inputPath + "/TestDataTransformed")
    validationData = ParquetToDF.getDF(inputPath + "/ValidationDataTransformed")
  }

  def doTransformations(): Unit = {

    val xgb = new XGBoostClassifier(get_param().toMap).setLabelCol("label").setFeaturesCol("features")

    // The metric is weightedPrecision, so the values printed as "training" and "testing" are
    // weighted precision, not accuracy.
    val evaluator = new MulticlassClassificationEvaluator().setLabelCol("label").setMetricName("weightedPrecision")

    // Null strings become "0" and null numerics become 0, and with "missing" set to 0.0 in
    // get_param, these filled nulls are then treated by the booster as missing. Only the training
    // data is filled here.
    val pipelineTrainingData = data.na.fill("0").na.fill(0)

  val pipeline = new Pipeline().setStages(Array(xgb))
  // Search through the XGBoost parameters for the best model
  val xgbParamGrid = new ParamGridBuilder()
    .addGrid(xgb.maxDepth, Array(16))
    .addGrid(xgb.maxBins, Array(2))
    .addGrid(xgb.minChildWeight, Array(0.2))
    .addGrid(xgb.alpha, Array(0.8,0.9))
    .addGrid(xgb.lambda, Array(0.9,1.0))
    .addGrid(xgb.eta, Array(0.015))
    .build()

  /**
   * The grid gives 1×1×1×1×2×2×1 = 4 parameter maps, so with 5 folds this runs 20 fits, then one
   * refit of the best map on the full training data.
   */
  val cv = new CrossValidator()
    .setEstimator(pipeline)
    .setEvaluator(evaluator)
    .setEstimatorParamMaps(xgbParamGrid)
    .setNumFolds(5)

  val cvModel = cv.fit(pipelineTrainingData)
  //training accuracy
  val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
  print(cvModel.bestModel.extractParamMap())
  val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
  println(cvAccuracyT,"training")
  //test
  val cvPredictionDf = cvModel.transform(pipelineTestingData)
  print(cvModel

    .bestModel.extractParamMap())
  /**
   * The validation predictions are used only through metricsV below.
   */
  val cvPredictionDfV = cvModel.transform(validationData)

  val cvAccuracy = evaluator.evaluate(cvPredictionDf)
  println(cvAccuracy,"testing")
  //Best model's parameters
  val dtcModel = cvModel
    .bestModel.asInstanceOf[PipelineModel]
    .stages(0)
    .asInstanceOf[XGBoostClassificationModel]
  println(s"Decision tree:\n${dtcModel.summary}")
  println(dtcModel.extractParamMap())

    cvModel.write.overwrite().save(outputPath + "/Prediction/XGC/Model")
    DFToParquet.putDF(outputPath + "/Prediction/XGC/Prediction", cvPredictionDf)

    // Each row becomes a (prediction, label) pair; getDouble needs both columns to be stored as
    // doubles.
    val metrics = new MulticlassMetrics(cvPredictionDf.select("prediction", "label").rdd.map(x => (x.getDouble(0), x.getDouble(1))))
    val metricsV = new MulticlassMetrics(cvPredictionDfV.select("prediction", "label").rdd.map(x => (x.getDouble(0), x.getDouble(1))))

    // Confusion matrix
    println("Confusion matrix:")
    println(metrics.confusionMatrix)
    // Overall Statistics
    val accuracy = metrics.accuracy
    println("Summary Statistics")
    println(s"Accuracy = $accuracy")
    println("precision",metrics.precision)
    println("recall",metrics.recall)

    // Each row holds a key, its test value and its validation value, in the order later mapped to
    // the CSV columns.
    var summaryDict = Seq[Seq[String]]()
    summaryDict ++= Seq(Seq("algo", "XGC", "XGC"))
    summaryDict ++= Seq(Seq("accuracy", accuracy.toString,metricsV.accuracy.toString))
    summaryDict ++= Seq(Seq("precision", metrics.precision.toString,metricsV.precision.toString))
    summaryDict ++= Seq(Seq("recall", metrics.recall.toString,metricsV.recall.toString))

    // Precision by label
    val labels = metrics.labels
    // Labels come from the test metrics, and the same labels are used to look up the validation
    // values.
    labels.foreach { l =>
      println(s"Precision($l) = " + metrics.precision(l))
      summaryDict ++= Seq(Seq(s"Precision($l)", metrics.precision(l).toString,metricsV.precision(l).toString))
    }

    // Recall by label
    labels.foreach { l =>
      println(s"Recall($l) = " + metrics.recall(l))
      summaryDict ++= Seq(Seq(s"Recall($l)", metrics.recall(l).toString,metricsV.recall(l).toString))
    }

    // False positive rate by label
    labels.foreach { l =>
      println(s"FPR($l) = " + metrics.falsePositiveRate(l))
      summaryDict ++= Seq(Seq(s"FalsePositiveRate($l)", metrics.falsePositiveRate(l).toString,metricsV.falsePositiveRate(l).toString))
    }

    // F-measure by label
    labels.foreach { l =>
      println(s"F1-Score($l) = " + metrics.fMeasure(l))
      summaryDict ++= Seq(Seq(s"F1-Score($l)", metrics.fMeasure(l).toString,metricsV.fMeasure(l).toString))
    }

    // Only (prediction, label) pairs that actually occur get a row, so empty cells of the matrix
    // are absent rather than zero.
    val confusionMatrix = cvPredictionDf.groupBy("prediction", "label").agg(count("prediction").as("count"))
    DFToParquet.putDF(outputPath + "/Prediction/XGC/ConfusionMatrix", confusionMatrix)

    //Summary Statistics
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Converts the three-string rows into key, testmetrics and validationmetrics columns for the
    // CSV output.
    val summaryDF = summaryDict.map(x => (x(0), x(1),x(2))).toDF("key", "testmetrics","validationmetrics")
    DFToCSV.putDF(outputPath + "/Prediction/XGC/Summary2/", summaryDF)

  }
  /**
   * Sets "missing" to 0.0, so every zero feature value is handled as missing by the booster, not
   * as a real zero.
   */
  def get_param(): HashMap[String, Any] = {
    val params = new HashMap[String, Any]()
    params += "eta" -> 0.1
    params += "max_depth" -> 8
    params += "gamma" -> 0.0
    params += "colsample_bylevel" -> 1
    params += "objective" -> "binary:logistic"
    params += "booster" -> "gbtree"
    params += "num_round" -> 20
    params += "m" -> 3
    params += "missing"->0.0
    params

  }

  def save() = {
  }

}
