/*
 * Trains an XGBoost regressor on transformed parquet data and reports its RMSE. load fills the two
 * shared DataFrame vars, and doTransformations reads them, so load must run first.
 * doTransformations fills nulls, splits the data 70/30, and grid-searches with 5-fold
 * cross-validation. It then scores the best pipeline on the training, test and validation data. It
 * writes a key/value RMSE summary as CSV, the fitted cross-validator, the test predictions and a
 * count table of prediction and label pairs. save does nothing, so all output is written inside
 * doTransformations.
 */
package ai.couture.obelisk.retail.legos.clvestimation

import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressionModel
import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressor
import scala.collection.mutable.HashMap

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object RunXGBoostRegressor extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load assigns it.
   */
  var data: DataFrame = _
  var validationData: DataFrame = _
  // Runs when the object is first initialized, setting shuffle partitions to the executor core
  // count before any data is read.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores)

  override def load() = {
    data = ParquetToDF.getDF(inputPath + "/RDataTransformed")
    validationData = ParquetToDF.getDF(inputPath + "/RValidationDataTransformed")
  }

  override def doTransformations(): Unit = {

    val seed = 5043
    // get_param supplies the base parameters. For each fit, the values from the param grid below
    // replace matching ones such as maxDepth and eta.
    val xgb = new XGBoostRegressor(get_param().toMap)
      .setLabelCol("label")
      .setFeaturesCol("features")

    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setMetricName("rmse")

    //Splitting data into train, test.
    val Array(pipelineTrainingData, pipelineTestingData) = data.na.fill("0").na.fill(0).randomSplit(Array(0.7, 0.3), seed)

    // The pipeline has a single stage, so stage 0 of the best model is the XGBoost model cast
    // further down.
    val stages = Array(xgb)

    val pipeline = new Pipeline().setStages(stages)

    // 1×1×1×2×2×1 gives four combinations. Each is fitted on five folds, making 20 fits, before
    // the best one is refitted on all the training rows.
    val xgbParamGrid = new ParamGridBuilder()
      .addGrid(xgb.maxDepth, Array(16))
      .addGrid(xgb.maxBins, Array(2))
      .addGrid(xgb.minChildWeight, Array(0.2))
      .addGrid(xgb.alpha, Array(0.8, 0.9))
      .addGrid(xgb.lambda, Array(0.9, 1))
      .addGrid(xgb.eta, Array(0.015))
      .build()

    // Cross-Validation
    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(xgbParamGrid)
      .setNumFolds(5)

    // Run cross-validation, and choose the best set of parameters.
    val cvModel = cv.fit(pipelineTrainingData)

    // This RMSE is measured on the same rows the best model was refitted on.
    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap())
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println(cvAccuracyT, "training")

    // Run prediction over test dataset with the best model.
    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    print(cvModel.bestModel.extractParamMap())

    // Run prediction over validation dataset.
    val cvPredictionDfV = cvModel.transform(validationData)
    print(cvModel.bestModel.extractParamMap.toString())
    // Evaluate the prediction.
    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println(cvAccuracy, "testing")
    val cvAccuracyV = evaluator.evaluate(cvPredictionDfV)
    println(cvAccuracyV, "validation")

    // Stages of the best model.
    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[XGBoostRegressionModel]
    println(s"Decision tree:\n${dtcModel.summary}")
    println(dtcModel.extractParamMap())

    var summaryDict = Seq[Seq[String]]()

    summaryDict ++= Seq(Seq("algo", "XG"))
    summaryDict ++= Seq(Seq("training rmse", cvAccuracyT.toString))
    summaryDict ++= Seq(Seq("testing rmse", cvAccuracy.toString))
    summaryDict ++= Seq(Seq("validation rmse", cvAccuracyV.toString))
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Each inner Seq holds exactly two strings, the key and then the value.
    val summaryDF = summaryDict.map(x => (x(0), x(1))).toDF("key", "value")

    DFToCSV.putDF(outputPath + "/Prediction/XG/Summary2/", summaryDF)

    // Saves the whole CrossValidatorModel and overwrites any earlier run at this path.
    cvModel.write.overwrite().save(outputPath + "/Prediction/XG/Model")
    // Saving prediction.
    DFToParquet.putDF(outputPath + "/Prediction/XG/Prediction", cvPredictionDf)

    // Saving confusion matrix.
    val confusionMatrix = cvPredictionDf
      .groupBy("prediction", "label")
      .agg(count("prediction").as("count"))
    // Groups on exact prediction and label values, so each distinct pair gets its own row.
    DFToParquet.putDF(outputPath + "/Prediction/XG/ConfusionMatrix", confusionMatrix)
  }

  /**
   * @return XG boost parameters
   */
  def get_param(): HashMap[String, Any] = {

    // A new mutable map is built on each call and turned into an immutable Map where the regressor
    // is constructed. "missing" set to 0.0 makes XGBoost treat zeros as missing, which includes
    // the zeros the null fill puts in before the split.
    val params = new HashMap[String, Any]()
    params += "eta" -> 0.1
    params += "max_depth" -> 8
    params += "gamma" -> 0.0
    params += "colsample_bylevel" -> 1
    params += "objective" -> "reg:linear"
    params += "booster" -> "gbtree"
    params += "num_round" -> 20
    params += "nWorkers" -> 3
    params += "missing" -> 0.0
    params
  }

  /**
   * Nothing is left to save, because doTransformations has already written every output.
   */
  override def save() = ()

}
