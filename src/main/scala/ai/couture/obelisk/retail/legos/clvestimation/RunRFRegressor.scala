/*
 * Trains a random forest regressor on transformed parquet data, tunes it with 5-fold
 * cross-validation, and reports RMSE on the training split, the held-out test split and a separate
 * validation set. load fills the shared data and validationData fields that doTransformations
 * reads, so load must run first. doTransformations fits the cross-validator, prints the best
 * parameters and scores, writes a key/value RMSE summary as CSV, saves the fitted model, and
 * writes test predictions and per-pair counts as parquet. save is empty, so all output is written
 * during doTransformations.
 */
package ai.couture.obelisk.retail.legos.clvestimation

import ai.couture.obelisk.commons.io.{DFToCSV, DFToParquet, ParquetToDF, ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.regression._
import org.apache.spark.ml.tuning._
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object RunRFRegressor extends ArgumentsSetterUtils with BaseBlocks {

  var data : DataFrame = _
  var validationData : DataFrame = _

  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)

  def load(): Unit = {
    data = ParquetToDF.getDF(inputPath + "/RDataTransformed")
    validationData = ParquetToDF.getDF(inputPath + "/RValidationDataTransformed")
  }

  override def doTransformations(): Unit = {

    // Configure random forest regressor
    val seed = 5043
    val randomForestRegressor =
      new RandomForestRegressor()
        .setImpurity("variance")
        .setMaxDepth(3)
        .setNumTrees(20)
        .setFeatureSubsetStrategy("auto")
        .setSeed(seed)

    // Evaluate model
    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setMetricName("rmse")

    // String nulls become "0" and numeric nulls become 0 before a 70/30 split; the fixed seed
    // makes the split repeatable.
    val Array(pipelineTrainingData, pipelineTestingData) = data.na.fill("0")
      .na.fill(0).randomSplit(Array(0.7, 0.3), seed)

    // Create parameter grid
    val stages = Array(randomForestRegressor)
    val pipeline = new Pipeline().setStages(stages)
    // The grid has 3 × 3 × 1 = 9 combinations, so 5 folds mean 45 fits before the best combination
    // is refit on the whole training split; the maxDepth values here replace the depth of 3 set
    // above.
    val paramGrid = new ParamGridBuilder()
      .addGrid(randomForestRegressor.maxBins, Array(25, 28, 31))
      .addGrid(randomForestRegressor.maxDepth, Array(4, 6, 8))
      .addGrid(randomForestRegressor.impurity, Array("variance"))
      .build()

    // Validate model using cross validation
    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(5)

    val cvModel = cv.fit(pipelineTrainingData)
    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap().toString())
    // This RMSE is measured on rows the model was fitted on, so it is expected to be lower than
    // the testing score.
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println((cvAccuracyT,"training"))

    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    val cvPredictionDfV = cvModel.transform(validationData)
    print(cvModel.bestModel.extractParamMap().toString())

    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println((cvAccuracy,"testing"))
    val cvAccuracyV = evaluator.evaluate(cvPredictionDfV)
    println((cvAccuracyV,"validation"))

    var summaryDict = Seq[Seq[String]]()
    summaryDict = summaryDict ++ Seq(Seq("algo","RF"))
    summaryDict = summaryDict ++ Seq(Seq("training rmse", cvAccuracyT.toString))
    summaryDict = summaryDict ++ Seq(Seq("testing rmse", cvAccuracy.toString))
    summaryDict = summaryDict ++ Seq(Seq("validation rmse", cvAccuracyV.toString))
    val spark = SparkConfig.getSparkSession
    import spark.implicits._
    val summaryDF = summaryDict.map(x => (x(0), x(1))).toDF("key", "value")
    DFToCSV.putDF(outputPath + "/Prediction/RF/Summary2/", summaryDF)

    // Evaluate best model
    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[RandomForestRegressionModel]
    println(s"Decision tree:\n${dtcModel.toDebugString}")
    println(dtcModel.extractParamMap())
    dtcModel.featureImportances

    cvModel.write.overwrite.save(outputPath + "/RF/Model")

    // Write prediction and confusion matrix
    DFToParquet.putDF(outputPath + "/RF/Prediction", cvPredictionDf)

    // Counts rows for each distinct (prediction, label) pair in the test predictions.
    val confusionMatrix = cvPredictionDf.groupBy("prediction", "label")
      .agg(count("prediction").as("count"))
    DFToParquet.putDF(outputPath + "/RF/ConfusionMatrix", confusionMatrix)
  }

  override def save(): Unit = {}
}
