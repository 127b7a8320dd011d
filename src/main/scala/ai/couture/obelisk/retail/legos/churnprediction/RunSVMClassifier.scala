/*
 * Trains a linear SVM classifier with 5-fold cross-validation over a grid of regularization
 * strengths, choosing the setting with the highest area under ROC. load fills the shared DataFrame
 * vars from three transformed parquet inputs, and doTransformations relies on them being set
 * first. It fits on the training data, scores the training, test and validation sets, and saves
 * the fitted cross-validator and the test predictions. It then writes a summary CSV that puts test
 * metrics beside validation metrics, label by label.
 */
package ai.couture.obelisk.retail.legos.churnprediction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.evaluationmetrics.classification.MulticlassMetrics
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.classification.{LinearSVC, LinearSVCModel}
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.functions.count
import org.apache.spark.sql.DataFrame

object RunSVMClassifier extends ArgumentsSetterUtils with BaseBlocks {

  // Runs once when the object initializes, so the shuffle partition count equals the executor core
  // count before load or any shuffle.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)
  /**
   * These stay null until load assigns them.
   */
  var data, predictData, modeValue, pipelineTestingData, validationData: DataFrame = _


  override def load(): Unit = {
    data = ParquetToDF.getDF(s"$inputPath/DataTransformed")
    pipelineTestingData = ParquetToDF.getDF(s"$inputPath/TestDataTransformed")
    validationData = ParquetToDF.getDF(s"$inputPath/ValidationDataTransformed")
  }

  override def doTransformations(): Unit = {

    val seed = 5043

    // The regParam of 0.1 is replaced by each grid value during cross-validation, while maxIter
    // stays at 10 for every fit.
    val lsvc = new LinearSVC().setMaxIter(10).setRegParam(0.1)

    val evaluator = new BinaryClassificationEvaluator().setLabelCol("label")
    .setMetricName("areaUnderROC")

    // Replaces nulls in numeric columns with 0.0, but only for training; the test and validation
    // frames are scored as loaded.
    val pipelineTrainingData = data.na.fill(0.0)

    val stages = Array(lsvc)

    val pipeline = new Pipeline().setStages(stages)

    // Seven values with 5 folds give 35 fits, plus one final refit of the best value on all the
    // training data.
    val paramGrid = new ParamGridBuilder()
      .addGrid(lsvc.regParam, Array(0.02, 0.05, 0.1, 0.2,0.3,0.4,0.5))
      .build()

    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(5)  // Use 3+ in practice

    val cvModel = cv.fit(pipelineTrainingData)

    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)

    print(cvModel.bestModel.extractParamMap())

    // This is the AUC on the same rows the model was fitted on, so it tends to be higher than the
    // testing figure.
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println(cvAccuracyT, "training")

    val cvPredictionDf = cvModel.transform(pipelineTestingData)

    print(cvModel.bestModel.extractParamMap())

    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println(cvAccuracy, "testing")

    val cvPredictionDfV = cvModel.transform(validationData)
    // stages(0) is the LinearSVCModel because the pipeline was built with that single stage.
    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[LinearSVCModel]

    println(dtcModel.extractParamMap())

    cvModel.write.overwrite().save(s"$outputPath/Prediction/SVM/Model")
    DFToParquet.putDF(s"$outputPath/Prediction/SVM/Prediction", cvPredictionDf)

    // evaluators for multiclass
    val metrics = new MulticlassMetrics(cvPredictionDf.select("prediction", "label")
      .rdd
      .map(x => (x.getDouble(0), x.getDouble(1))))

    // use validation data for metrics
    val metricsV = new MulticlassMetrics(cvPredictionDfV.select("prediction", "label")
      .rdd
      .map(x => (x.getDouble(0), x.getDouble(1))))

    println("Confusion matrix:")
    println(metrics.confusionMatrix)

    // Overall statistics
    val accuracy = metrics.accuracy
    println("Summary Statistics")
    println(s"Accuracy = $accuracy")
    println("precision", metrics.precision)
    println("recall", metrics.recall)

    // Each row holds a key, the test value and the validation value, which become the three CSV
    // columns built later.
    var summaryDict:Seq[Seq[String]] = Seq[Seq[String]]()
    summaryDict ++= Seq(Seq("algo", "SVM", "SVM"))
    summaryDict ++= Seq(Seq("accuracy", accuracy.toString, metricsV.accuracy.toString))
    summaryDict ++= Seq(Seq("precision", metrics.precision.toString, metricsV.precision.toString))
    summaryDict ++= Seq(Seq("recall", metrics.recall.toString, metricsV.recall.toString))

    // Precision by label
    val labels = metrics.labels
    // Labels come from the test metrics, and the validation metrics are queried with the same
    // labels.
    labels.foreach { l =>
      println(s"Precision($l) = " + metrics.precision(l))
      summaryDict ++= Seq(Seq(s"Precision($l)", metrics.precision(l).toString, metricsV.precision(l).toString))
    }

    // Recall by label
    labels.foreach { l =>
      println(s"Recall($l) = " + metrics.recall(l))
      summaryDict ++= Seq(Seq(s"Recall($l)", metrics.recall(l).toString, metricsV.recall(l).toString))
    }

    // False positive rate by label
    labels.foreach { l =>
      println(s"FPR($l) = " + metrics.falsePositiveRate(l))
      summaryDict ++= Seq(Seq(s"FalsePositiveRate($l)", metrics.falsePositiveRate(l).toString, metricsV.falsePositiveRate(l).toString))
    }

    // F-measure by label
    labels.foreach { l =>
      println(s"F1-Score($l) = " + metrics.fMeasure(l))
      summaryDict ++= Seq(Seq(s"F1-Score($l)", metrics.fMeasure(l).toString, metricsV.fMeasure(l).toString))
    }

    // Confusion Matrix
    val confusionMatrix = cvPredictionDf.groupBy("prediction", "label").agg(count("prediction").as("count"))
    // Counts test rows per (prediction, label) pair; for example, the row with prediction 1.0 and
    // label 0.0 holds the test rows predicted 1.0 whose true label is 0.0.
    DFToParquet.putDF(s"$outputPath/Prediction/SVM/ConfusionMatrix", confusionMatrix)

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    // The implicits imported from the session are what make toDF available on the local Seq of
    // tuples.
    val summaryDF = summaryDict.map(x => (x(0), x(1), x(2))).toDF("key", "testmetrics", "validationmetrics")

    DFToCSV.putDF(s"$outputPath/Prediction/SVM/Summary2/", summaryDF)
  }

  /**
   * Left empty because doTransformations already writes every output.
   */
  override def save(): Unit = {

  }

}
