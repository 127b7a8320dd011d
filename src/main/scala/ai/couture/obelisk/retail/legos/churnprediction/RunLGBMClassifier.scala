/*
 * Trains a LightGBM classifier with 5-fold cross-validation over a small hyperparameter grid. It
 * then scores the training, test and validation sets and writes the fitted model, the test
 * predictions, a per-(prediction, label) count table and a CSV of test-versus-validation metrics
 * under outputPath. load fills the shared DataFrame vars that doTransformations reads, so it must
 * run first. save is empty, so every write happens inside doTransformations.
 */
package ai.couture.obelisk.retail.legos.churnprediction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.evaluationmetrics.classification.MulticlassMetrics
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import com.microsoft.ml.spark.lightgbm.{LightGBMClassificationModel, LightGBMClassifier}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, count}
import org.apache.spark.sql.types.DoubleType

object RunLGBMClassifier extends ArgumentsSetterUtils with BaseBlocks{
  // Runs once at object initialisation, before load, so every shuffle in this job uses one
  // partition per available executor core.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores())
  /**
   * Training data, null until load assigns it.
   */
  var data : DataFrame = _
  var predictData : DataFrame = _
  var pipelineTestingData : DataFrame = _
  var validationData : DataFrame = _

  override def load(): Unit = {
    // Only the training set gets userid cast to double; the test and validation sets keep the
    // stored type.
    data = ParquetToDF.getDF(inputPath+"/DataTransformed").withColumn("userid", col("userid").cast(DoubleType))
    pipelineTestingData = ParquetToDF.getDF(inputPath+"/TestDataTransformed")
    validationData = ParquetToDF.getDF(inputPath+"/ValidationDataTransformed")
  }

  def get_param() : scala.collection.mutable.HashMap[String,Any] = {
    var params = new scala.collection.mutable.HashMap[String,Any]()
    params += ("eta" -> 0.1)
    params += ("max_depth" -> 8)
    params += ("gamma" -> 0.0)
    params += ("colsample_bylevel" -> 1)
    params += ("objective" -> "binary:logistic")
    params += ("booster" -> "gbtree")
    params += ("num_rounds" -> 20)
    params += ("nWorkers" -> 20)
    params
  }

  override def doTransformations(): Unit = {
    val lgbm = new LightGBMClassifier()
      .setLabelCol("label")
      .setFeaturesCol("features")

    // Plain RMSE between label and prediction is smaller-is-better, so CrossValidator keeps the
    // grid point with the lowest RMSE, not the highest accuracy.
    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setMetricName("rmse")

    // fill("0") replaces nulls in string columns only, and fill(0) then covers numeric columns;
    // the test and validation sets are scored without this null filling.
    var pipelineTrainingData = data.na.fill("0")
    pipelineTrainingData = pipelineTrainingData.na.fill(0)

    val stages = Array[PipelineStage](lgbm)

    val pipeline = new Pipeline().setStages(stages)

    // 2 learning rates × 2 bagging fractions × 2 feature fractions × 1 × 1 gives 8 combinations.
    // With 5 folds that is 40 fits, plus one refit of the best map on all the training data.
    val randomGrid = new ParamGridBuilder()
      .addGrid(lgbm.learningRate, Array(1.0,0.1))
      .addGrid(lgbm.baggingFraction, Array(0.7,0.99))
      .addGrid(lgbm.featureFraction, Array(0.7,0.99))
      .addGrid(lgbm.maxDepth, Array(10))
      .addGrid(lgbm.numIterations, Array(200))
      .build()

    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(randomGrid)
      .setNumFolds(5)

    val cvModel = cv.fit(pipelineTrainingData)
    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap())
    // Scored on the same rows the model was fitted on, so this RMSE is expected to be lower than
    // the test figure.
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println(cvAccuracyT,"training")
    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    val cvPredictionDfV = cvModel.transform(validationData)

    print(cvModel.bestModel.extractParamMap())
    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println(cvAccuracy,"testing")

    // The pipeline has a single stage, so stages(0) is the fitted LightGBM model; the casts fail
    // if more stages are added in front.
    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[LightGBMClassificationModel]
    println(dtcModel.extractParamMap())
    cvModel.write.overwrite().save(outputPath+"/Prediction/LGBMC/Model")
    DFToParquet.putDF(outputPath+"/Prediction/LGBMC/Prediction", cvPredictionDf)

    // Row.getDouble needs both prediction and label to be DoubleType; any other column type throws
    // when the RDD is evaluated.
    val metrics = new MulticlassMetrics(cvPredictionDf.select("prediction", "label").rdd.map(x => (x.getDouble(0), x.getDouble(1))))
    val metricsV = new MulticlassMetrics(cvPredictionDfV.select("prediction", "label").rdd.map(x => (x.getDouble(0), x.getDouble(1))))

    println("Confusion matrix:")
    println(metrics.confusionMatrix)
    val accuracy = metrics.accuracy
    println("Summary Statistics")
    println(s"Accuracy = $accuracy")
    println("precision",metrics.precision)
    println("recall",metrics.recall)
    // Each row is [metric name, test value, validation value]; the first row only names the
    // algorithm in both value columns.
    var summaryDict = Seq(Seq("algo","LGBMC", "LGBMC"))
    summaryDict = summaryDict ++ Seq(Seq("accuracy",accuracy.toString, metricsV.accuracy.toString))
    summaryDict = summaryDict ++ Seq(Seq("precision",metrics.precision.toString,metricsV.precision.toString))
    summaryDict = summaryDict ++ Seq(Seq("recall",metrics.recall.toString,metricsV.recall.toString))

    // Labels are taken from the test metrics, and the validation metrics are queried with those
    // same labels.
    val labels = metrics.labels
    // Precision by label
    labels.foreach { l =>
      println(s"Precision($l) = " + metrics.precision(l))
      summaryDict = summaryDict ++ Seq(Seq("Precision(" + l +")",metrics.precision(l).toString,metricsV.precision(l).toString))

    }

    // Recall by label
    labels.foreach { l =>
      println(s"Recall($l) = " + metrics.recall(l))
      summaryDict = summaryDict ++ Seq(Seq("Recall(" + l +")",metrics.recall(l).toString,metricsV.recall(l).toString))
    }

    // False positive rate by label
    labels.foreach { l =>
      println(s"FPR($l) = " + metrics.falsePositiveRate(l))
      summaryDict = summaryDict ++ Seq(Seq("FalsePositiveRate(" + l +")",metrics.falsePositiveRate(l).toString,metricsV.falsePositiveRate(l).toString))
    }

    // F-measure by label
    labels.foreach { l =>
      println(s"F1-Score($l) = " + metrics.fMeasure(l))
      summaryDict = summaryDict ++ Seq(Seq("F1-Score(" + l +")",metrics.fMeasure(l).toString,metricsV.fMeasure(l).toString))
    }
    // One row per pair seen; for example, prediction 1.0 with label 0.0 counts test rows wrongly
    // predicted as 1.
    val confusionMatrix = cvPredictionDf.groupBy("prediction", "label").agg(count("prediction").as("count"))

    DFToParquet.putDF(outputPath+"/Prediction/LGBMC/ConfusionMatrix", confusionMatrix)

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Each inner Seq must have exactly three entries to become the key, testmetrics and
    // validationmetrics columns.
    val summaryDF = summaryDict.map(x=>(x(0),x(1),x(2))).toDF("key","testmetrics","validationmetrics")

    DFToCSV.putDF(outputPath + "/Prediction/LGBMC/Summary2/", summaryDF)
  }

  override def save(): Unit = {

  }
}
