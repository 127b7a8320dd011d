/*
 * Trains a logistic-regression classifier on transformed Parquet data, choosing its parameters by
 * 5-fold cross-validation. It then scores a held-out split and a separate validation set, and
 * writes the model, the predictions, the confusion counts and a metrics summary. load must run
 * before doTransformations, because it fills the shared data and validationData fields that
 * doTransformations reads. Inside doTransformations the testing split is a local value that
 * shadows the loaded pipelineTestingData field.
 */
package ai.couture.obelisk.retail.legos.churnprediction

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.evaluationmetrics.classification.MulticlassMetrics
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.classification.{LogisticRegression, LogisticRegressionModel}
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.DataFrame

object RunLogisticClassifier extends ArgumentsSetterUtils with BaseBlocks{

  // Runs once when the object is initialised, setting shuffle partitions to the largest executor
  // core count before any load or training happens.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)
  var data: DataFrame = _
  var predictData: DataFrame = _
  var pipelineTestingData: DataFrame = _
  var validationData: DataFrame = _

  /**
    * Load data required to do transformations and
    * related preparation before that
    */
  def load(): Unit ={

    data = ParquetToDF.getDF(inputPath + "/" + "DataTransformed")
    pipelineTestingData = ParquetToDF.getDF(inputPath + "/" + "TestDataTransformed")
    validationData = ParquetToDF.getDF(inputPath + "/" + "ValidationDataTransformed")
  }

  /**
    * Perform transformations or
    * train or save etc.
    */

  def doTransformations(): Unit = {
    val seed = 5043
    // The grid below overrides regParam and elasticNetParam, so of these settings only maxIter 100
    // reaches the fitted candidates.
    val lr = new LogisticRegression()
      .setMaxIter(100)
      .setRegParam(0.3)
      .setElasticNetParam(0.8)
    val evaluator = new BinaryClassificationEvaluator()
      .setLabelCol("label")
      .setMetricName("areaUnderROC")

    // Null string columns become "0" and null numeric columns become 0. The fixed seed 5043 makes
    // the 70/30 split repeatable across runs.
    val Array(pipelineTrainingData, pipelineTestingData) = data.na.fill("0").na.fill(0L).randomSplit(Array(0.7, 0.3), seed)

    val pipeline = new Pipeline().setStages(Array(lr))

    // The grid gives 2 regParam × 2 fitIntercept (true, false) × 2 elasticNetParam = 8 parameter
    // maps. With 5 folds that is 40 fits, plus one refit of the best map on the whole training
    // split.
    val paramGrid = new ParamGridBuilder()
      .addGrid(lr.regParam, Array(0.1, 0.01))
      .addGrid(lr.fitIntercept)
      .addGrid(lr.elasticNetParam, Array(0.0, 1.0))
      .build()

    // The best map is the one with the highest mean areaUnderROC across folds.
    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(5)

    val cvModel = cv.fit(pipelineTrainingData)

    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap())
    // This AUC is measured on the rows the model was trained on.
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println(cvAccuracyT, "training")

    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    print(cvModel.bestModel.extractParamMap())
    val cvPredictionDfV = cvModel.transform(validationData)
    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println(cvAccuracy, "testing")

    // The pipeline has exactly one stage, so stage 0 of the best model is the fitted
    // LogisticRegressionModel.
    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[LogisticRegressionModel]
    println(dtcModel.extractParamMap())

    // overwrite replaces any model already saved at this path. The predictions written next come
    // from the testing split only.
    cvModel.write.overwrite.save(outputPath + "/Prediction/LR/Model")
    DFToParquet.putDF(outputPath + "/Prediction/LR/Prediction", cvPredictionDf)

    // Pairs are (prediction, label), and getDouble expects both columns to be doubles.
    val metrics = new MulticlassMetrics(cvPredictionDf.select("prediction", "label").rdd.map(x => (x.getDouble(0), x.getDouble(1))))
    val metricsV = new MulticlassMetrics(cvPredictionDfV.select("prediction", "label").rdd.map(x => (x.getDouble(0), x.getDouble(1))))
    import org.apache.spark.sql.functions._

    println("Confusion matrix:")
    println(metrics.confusionMatrix)

    // Overall Statistics
    val accuracy = metrics.accuracy
    println("Summary Statistics")
    println(s"Accuracy = $accuracy")
    println("precision", metrics.precision)
    println("recall", metrics.recall)
    // Each row holds three strings: a metric name, its testing value and its validation value.
    // These become the key, testmetrics and validationmetrics columns of the CSV.
    var summaryDict = Seq.empty[Seq[String]]
    summaryDict = summaryDict ++ Seq(Seq("algo", "LGC", "LGC"))
    summaryDict = summaryDict ++ Seq(Seq("accuracy", accuracy.toString, metricsV.accuracy.toString))
    summaryDict = summaryDict ++ Seq(Seq("precision", metrics.precision.toString, metricsV.precision.toString))
    summaryDict = summaryDict ++ Seq(Seq("recall", metrics.recall.toString, metricsV.recall.toString))
    // Precision by label
    val labels = metrics.labels
    // Each per-label loop appends one row for every distinct label found in the testing metrics.
    labels.foreach { l =>
      println(s"Precision($l) = " + metrics.precision(l))
      summaryDict = summaryDict ++ Seq(Seq("Precision(" + l + ")", metrics.precision(l).toString, metricsV.precision(l).toString))
    }
    // Recall by label
    labels.foreach { l =>
      println(s"Recall($l) = " + metrics.recall(l))
      summaryDict = summaryDict ++ Seq(Seq("Recall(" + l + ")", metrics.recall(l).toString, metricsV.recall(l).toString))
    }
    // False positive rate by label
    labels.foreach { l =>
      println(s"FPR($l) = " + metrics.falsePositiveRate(l))
      summaryDict = summaryDict ++ Seq(Seq("FalsePositiveRate(" + l + ")", metrics.falsePositiveRate(l).toString, metricsV.falsePositiveRate(l).toString))
    }
    // F-measure by label
    labels.foreach { l =>
      println(s"F1-Score($l) = " + metrics.fMeasure(l))
      summaryDict = summaryDict ++ Seq(Seq("F1-Score(" + l + ")", metrics.fMeasure(l).toString, metricsV.fMeasure(l).toString))
    }
    // Builds a long-form confusion matrix from the testing split, with one count for each
    // (prediction, label) pair that occurs.
    val confusionMatrix = cvPredictionDf.groupBy("prediction", "label").agg(count("prediction").as("count"))
    DFToParquet.putDF(outputPath + "/Prediction/LR/ConfusionMatrix", confusionMatrix)
    // The session is needed for its implicits, which provide toDF on the local Seq of tuples.
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    val seq = summaryDict.map(x => (x(0), x(1), x(2)))
    val summaryDF = seq.toDF("key", "testmetrics", "validationmetrics")
    DFToCSV.putDF(outputPath + "/Prediction/LR/Summary2/", summaryDF)
  }
  /**
    * Save the results
    */
  def save(): Unit = {}

}
