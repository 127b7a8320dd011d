/*
 * Trains and evaluates a random forest churn classifier on transformed Parquet data. load fills
 * shared mutable fields with three datasets, and doTransformations must run after it.
 * doTransformations fills nulls, splits the training data 70/30 and tunes the forest by 5-fold
 * cross-validation scored on area under ROC. It then scores the held-out split and the validation
 * set. It writes the model, the test predictions, a table of prediction/label counts and a CSV of
 * metrics, with one column for the test split and one for validation.
 */
package ai.couture.obelisk.retail.legos.churnprediction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.evaluationmetrics.classification.MulticlassMetrics
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.classification.{RandomForestClassificationModel, RandomForestClassifier}
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object RunRFClassifier extends ArgumentsSetterUtils with BaseBlocks  {

  //data frames
  var data: DataFrame = _
  var predictData: DataFrame = _
  var pipelineTestingData: DataFrame = _
  var validationData: DataFrame = _

  // use all available executor cores as shuffle partitions
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)

  /**
   * Each path is resolved under inputPath; the "TestDataTransformed" set is read here but the test
   * metrics below come from a split of data.
   */
  def load(): Unit = {
    data = ParquetToDF.getDF(s"$inputPath/DataTransformed")
    pipelineTestingData = ParquetToDF.getDF(s"$inputPath/TestDataTransformed")
    validationData = ParquetToDF.getDF(s"$inputPath/ValidationDataTransformed")
  }

  def doTransformations(): Unit = {

    // The same seed drives both the forest and the random split, so reruns give the same partition
    // and trees.
    val seed = 5043
    // maxDepth 3 and gini act only as starting values, because the grid below overrides maxDepth
    // and impurity in every candidate.
    val randomForestClassifier = new RandomForestClassifier()
      .setImpurity("gini")
      .setMaxDepth(3)
      .setNumTrees(20)
      .setFeatureSubsetStrategy("auto")
      .setSeed(seed)

    val evaluator = new BinaryClassificationEvaluator().setLabelCol("label")
      .setMetricName("areaUnderROC")

    // na.fill("0") replaces nulls in string columns and na.fill(0) those in numeric columns. The
    // 30% half feeds the test metrics and saved predictions.
    val Array(pipelineTrainingData, pipelineTestingData) = data.na.fill("0").na.fill(0)
      .randomSplit(Array(0.7, 0.3), seed)

    val stages = Array(randomForestClassifier)

    val pipeline = new Pipeline().setStages(stages)

    // 3 maxBins × 3 maxDepth × 2 impurity values give 18 candidates; with 5 folds that is 90 fits
    // before the final refit.
    val paramGrid = new ParamGridBuilder()
      .addGrid(randomForestClassifier.maxBins, Array(25, 28, 31))
      .addGrid(randomForestClassifier.maxDepth, Array(4, 6, 8))
      .addGrid(randomForestClassifier.impurity, Array("gini", "entropy"))
      .build()

    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(5)

    // The resulting model refits the best parameter set on the whole 70% training split.
    val cvModel = cv.fit(pipelineTrainingData)

    //training metrics
    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap())
    // The score is taken on the rows the model was fit on, so it is expected to run higher than
    // the testing score.
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println(cvAccuracyT, "training")

    //testing metrics
    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    print(cvModel.bestModel.extractParamMap())
    val cvPredictionDfV = cvModel.transform(validationData)
    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println(cvAccuracy, "testing")

    // The cast holds because the pipeline has exactly one stage, the forest.
    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel]
      .stages(0).asInstanceOf[RandomForestClassificationModel]
    println(s"Decision tree:\n${dtcModel.toDebugString}")
    println(dtcModel.extractParamMap())

    //saving artifacts
    cvModel.write.overwrite().save(s"$outputPath/Prediction/RFC/Model")
    DFToParquet.putDF(s"$outputPath/Prediction/RFC/Prediction", cvPredictionDf)

    //confusion matrix
    val metrics  = new MulticlassMetrics(cvPredictionDf.select("prediction", "label").rdd.
      map(row => (row.getDouble(0), row.getDouble(1))))

    // Both metric objects read prediction and label with getDouble, so the label column must be of
    // double type.
    val metricsV  = new MulticlassMetrics(cvPredictionDfV.select("prediction", "label").rdd.
      map(row => (row.getDouble(0), row.getDouble(1))))

    println("Confusion matrix:")
    println(metrics.confusionMatrix)

    // Overall Statistics
    val accuracy = metrics.accuracy
    println("Summary Statistics")
    println(s"Accuracy = $accuracy")
    println("precision", metrics.precision)
    println("recall", metrics.recall)

    // Rows are [name, test value, validation value]; the first row serves as a header.
    var summaryDict: Seq[Seq[String]] = Seq(Seq("algo", "RFC", "RFCV"))
    summaryDict = summaryDict ++ Seq(Seq(s"accuracy", accuracy.toString, metricsV.accuracy.toString))
    summaryDict = summaryDict ++ Seq(Seq(s"precision", metrics.precision.toString, metricsV.precision.toString))
    summaryDict = summaryDict ++ Seq(Seq(s"recall", metrics.recall.toString, metricsV.recall.toString))

    // Precision by label
    val labels = metrics.labels
    // The per-label loops iterate over labels seen in the test split's metrics and look up the
    // same labels in the validation metrics.
    labels.foreach { l =>
      println(s"Precision($l) = " + metrics.precision(l))
      summaryDict = summaryDict ++ Seq(Seq(s"Precision($l)", metrics.precision(l).toString, metricsV.precision(l).toString))
    }

    // Recall by label
    labels.foreach { l =>
      println(s"Recall($l) = " + metrics.recall(l))
      summaryDict = summaryDict ++ Seq(Seq(s"Recall($l)", metrics.recall(l).toString, metricsV.recall(l).toString))
    }

    // False positive rate by label
    labels.foreach { l =>
      println(s"FPR($l) = " + metrics.falsePositiveRate(l))
      summaryDict = summaryDict ++ Seq(Seq(s"FalsePositiveRate($l)", metrics.falsePositiveRate(l).toString, metricsV.falsePositiveRate(l).toString))
    }

    // F-measure by label
    labels.foreach { l =>
      println(s"F1-Score($l) = " + metrics.fMeasure(l))
      summaryDict = summaryDict ++ Seq(Seq(s"F1-Score($l)", metrics.fMeasure(l).toString, metricsV.fMeasure(l).toString))
    }
    // One row per (prediction, label) pair with its count, i.e. the confusion matrix in long form.
    val confusionMatrix = cvPredictionDf.groupBy("prediction", "label").agg(count("prediction").as("count"))

    DFToParquet.putDF(s"$outputPath/Prediction/RFC/ConfusionMatrix", confusionMatrix)

    //saving the evaluation metrics
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    // Every row of summaryDict has exactly three entries, which map onto the three columns.
    val summaryDF = summaryDict.map(x=>(x(0), x.apply(1), x.apply(2))).toDF("key", "testmetrics", "validationmetrics")
    DFToCSV.putDF(s"$outputPath/Prediction/RFC/Summary2/", summaryDF)

  }

  /**
   * Left empty; every artifact is written inside doTransformations.
   */
  def save(): Unit={
  }

}
