/*
 * Tunes and evaluates a LightGBM regressor on prepared parquet data, then writes the tuned model,
 * test-split predictions, an RMSE summary and prediction/label counts under the output path. load
 * must run first, because doTransformations reads the two frames it fills. save writes nothing.
 * The training frame is split 70/30. A 5-fold cross-validated grid search fits on the 70% part,
 * and the result is scored on both parts and on the separate validation frame.
 */
package ai.couture.obelisk.retail.legos.clvestimation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import com.microsoft.ml.spark.lightgbm.{LightGBMRegressionModel, LightGBMRegressor}
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import scala.collection.mutable.HashMap


object RunLGBMRegressor extends ArgumentsSetterUtils with BaseBlocks {
  // Runs once, when the object is first initialised, so the shuffle partition count matches the
  // executor core count before any data is read.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores())

  /**
   * Stays null until load assigns it.
   */
  var data: DataFrame = _
  var validationData: DataFrame = _

  /**
   * Nothing to save; outputs are written in doTransformations.
   */
  override def save(): Unit = {

  }

  /**
   * Loads the transformed training and validation data frames from the input path.
   */
  override def load(): Unit = {
    data = ParquetToDF.getDF(s"$inputPath/RDataTransformed")
    validationData = ParquetToDF.getDF(s"$inputPath/RValidationDataTransformed")
  }

  /**
   * Returns a fixed map of model parameters and values
   */
  def get_param(): HashMap[String, Any] = {
    val params = new HashMap[String, Any]()
    params += "eta" -> .1
    params += "max_depth" -> 8
    params += "gamma" -> 0.0
    params += "colsample_bylevel" -> 1
    params += "objective" -> "binary:logistic"
    params += "num_class" -> 2
    params += "booster" -> "gbtree"
    params += "num_rounds" -> 20
    params += "nWorkers" -> 3
    params
  }

  def doTransformations(): Unit = {

    val seed = 5043

    val lgbm = new LightGBMRegressor().
      setLabelCol("label").
      setFeaturesCol("features")

    val evaluator = new RegressionEvaluator().
      setLabelCol("label").
      setMetricName("rmse")

    // Null strings become "0" and null numerics become 0 in the training frame only, not in
    // validationData. The fixed seed makes the 70/30 split repeat across runs.
    val Array(pipelineTrainingData, pipelineTestingData) = data.na.fill("0").na.fill(0L).randomSplit(Array(0.7, 0.3), seed)

    val stages = Array[PipelineStage](lgbm)
    val pipeline = new Pipeline().setStages(stages)

    // The grid has 2×2×2×1×1 = 8 combinations. With 5 folds that is 40 fits, plus one final refit
    // of the best combination on the whole 70% split.
    val randomGrid = new ParamGridBuilder().
      addGrid(lgbm.learningRate, Array(1.0, 0.1)).
      addGrid(lgbm.baggingFraction, Array(0.7, 0.99)).
      addGrid(lgbm.featureFraction, Array(0.7, 0.99)).
      addGrid(lgbm.maxDepth, Array(10)).
      addGrid(lgbm.numIterations, Array(200)).
      build()

    val cv = new CrossValidator().
      setEstimator(pipeline).
      setEvaluator(evaluator).
      setEstimatorParamMaps(randomGrid).
      setNumFolds(5)
    // The best combination is the one with the lowest mean RMSE across the folds.
    val cvModel = cv.fit(pipelineTrainingData)

    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap().toString())

    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println((cvAccuracyT, "training"))

    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    print(cvModel.bestModel.extractParamMap().toString())

    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println((cvAccuracy, "testing"))

    val cvPredictionDfV = cvModel.transform(validationData)
    val cvAccuracyV = evaluator.evaluate(cvPredictionDfV)
    println((cvAccuracyV, "validation"))

    // The best model is a PipelineModel whose single stage is the LightGBM model. The casts throw
    // if the stages array changes.
    val dtcModel = cvModel.bestModel.asInstanceOf[org.apache.spark.ml.PipelineModel].stages(0).asInstanceOf[LightGBMRegressionModel]


    cvModel.write.overwrite.save(s"$outputPath/Prediction/LGBM/Model")
    DFToParquet.putDF(s"$outputPath/Prediction/LGBM/Prediction", cvPredictionDf)

    // Scores above 0.8 become 1.0 and all others 0.0. For example, 0.85 gives 1.0, while exactly
    // 0.8 gives 0.0.
    val cvPredictionDfLabelled = cvPredictionDf.withColumn("prediction", when(col("prediction") > .8, 1D).otherwise(0D))

    var summaryDict: Seq[Seq[String]] = Seq()
    summaryDict = summaryDict ++ Seq(Seq("algo", "LGBM"))
    summaryDict = summaryDict ++ Seq(Seq("training rmse", cvAccuracyT.toString))
    summaryDict = summaryDict ++ Seq(Seq("testing rmse", cvAccuracy.toString))
    summaryDict = summaryDict ++ Seq(Seq("validation rmse", cvAccuracyV.toString))
    val spark = getSparkSession;
    import spark.implicits._
    val summaryDF = summaryDict.map(x => (x(0), x(1))).toDF("key", "value")
    DFToCSV.putDF(s"$outputPath/Prediction/LGBM/Summary2/", summaryDF)

    // Gives one row per (prediction, label) pair that occurs; pairs that never occur get no
    // zero-count row.
    val confusionMatrix = cvPredictionDfLabelled.groupBy("prediction", "label").agg(count("prediction").as("count"))
    DFToParquet.putDF(s"$outputPath/Prediction/ConfusionMatrix", confusionMatrix)
  }
}
