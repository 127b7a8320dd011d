/*
 * Trains a LightGBM regressor from parquet inputs and scores it by RMSE on held-out and validation
 * data. load must run first because it fills the shared data and validationData fields that
 * doTransformations reads. doTransformations splits the training data 80/20, runs a random-search
 * parameter grid with 3-fold cross validation on the 80% split, and reports RMSE for the training
 * split, the testing split and the validation set. It then writes the fitted cross-validation
 * model, the testing predictions, a key/value summary CSV and thresholded prediction counts.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.ClusterUtil
import breeze.stats.distributions.{Poisson, _}
import breeze.stats.distributions.Rand.VariableSeed._
import com.microsoft.ml.spark.lightgbm._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning._
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, when}

import scala.collection.mutable

/**
 * LightGBM regressor tuned with a random-search grid and cross validation
 */
object LGBMRegressor extends ArgumentsSetterUtils with BaseBlocks {

  // Runs once, when the object is first accessed, so shuffle partitions match the executor core
  // count before any Spark work starts.
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores())
  val predictionColumn = "predictions"
  /**
   * Holds null until load assigns it.
   */
  var data: DataFrame = _
  var validationData: DataFrame =  _

  /**
   * Load training and validation data
   */
  def load() = {
    data = ParquetToDF.getDF(s"$inputPath/TrainingData")
    validationData = ParquetToDF.getDF(s"$inputPath/ValidationData")
  }

  /**
   * Get parameters to initialise at the start of the trials
   *
   * @return HashMap[String, Any]
   */
  def get_param(): mutable.HashMap[String, Any] = {
    val params = scala.collection.mutable.HashMap[String, Any]()
    params += ("eta" -> 0.1)
    params += ("max_depth" -> 8)
    params += ("gamma" -> 0.0)
    params += ("colsample_bylevel" -> 1)
    params += ("objective" -> "regression")
    params += ("booster" -> "gbtree")
    params += ("num_rounds" -> 20)
    params += ("nWorkers" -> 3)
    params
  }

  /**
   * apply transformations on loaded dataset
   */
  def doTransformations(): Unit =  {

    // A fixed seed keeps the 80/20 split the same between runs.
    val seed = 5043

    val lgbm = new LightGBMRegressor()
      .setLabelCol("label")
      .setFeaturesCol("features")
      .setEarlyStoppingRound(30)
      .setPredictionCol(predictionColumn)

    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setPredictionCol(predictionColumn)
      .setMetricName("rmse")

    // The string fill replaces nulls in string columns with "0", and the numeric fill replaces
    // nulls in numeric columns with 0, before splitting.
    val Array(pipelineTrainingData, pipelineTestingData) = data
      .na.fill("0")
      .na.fill(0)
      .randomSplit(Array(0.8, 0.2), seed)

    val stages = Array(lgbm)
    val pipeline = new Pipeline().setStages(stages)

    // Each listed parameter gets a distribution to sample from: Poisson(10) gives max depth a mean
    // of 10, and Poisson(200) gives the iteration count a mean of 200.
    val randomGrid = new RandomGridBuilder(5)
      .addDistr(lgbm.learningRate, Gamma(1, .1)) // mean is 1*.1
      .addDistr(lgbm.baggingFraction, Uniform(0.7, 0.99))
      .addDistr(lgbm.featureFraction, Uniform(0.7, 0.99))
      .addDistr(lgbm.maxDepth, Poisson(10))
      .addDistr(lgbm.numIterations, Poisson(200))
      .build()

    // Each parameter map is fitted on each of the 3 folds, and the map with the lowest mean RMSE
    // is refitted on the whole 80% split.
    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(randomGrid)
      .setNumFolds(3)

    // Training
    val cvModel = cv.fit(pipelineTrainingData)
    // This RMSE is measured on the rows the model was fitted on.
    val cvPredictionDfT = cvModel.transform(pipelineTrainingData)
    print(cvModel.bestModel.extractParamMap().toString())
    val cvAccuracyT = evaluator.evaluate(cvPredictionDfT)
    println(cvAccuracyT,"training")

    // Testing
    val cvPredictionDf = cvModel.transform(pipelineTestingData)
    print(cvModel.bestModel.extractParamMap().toString())
    val cvAccuracy = evaluator.evaluate(cvPredictionDf)
    println(cvAccuracy,"testing")

    //validation
    val cvPredictionDfV = cvModel.transform(validationData)
    val cvAccuracyV = evaluator.evaluate(cvPredictionDfV)
    println(cvAccuracyV,"validation")

    val dtcModel = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[LightGBMRegressionModel]

    //save results
    cvModel
      .write
      .overwrite
      .save(outputPath + "/Prediction/LGBM/Model")

    // Only the testing-split predictions are written here.
    DFToParquet.putDF(outputPath + "/Prediction/LGBM/Prediction", cvPredictionDf)

    // A prediction strictly above 0.8 becomes 1.0: for example 0.85 gives 1.0, while 0.8 gives
    // 0.0.
    var predictions = cvPredictionDf.withColumn("predictioFn",when(col(predictionColumn) > 0.8,1.0).otherwise(0.0))

    var summaryDict: Seq[Seq[String]] = Seq()
    summaryDict = summaryDict ++ Seq(Seq("algo","LGBM"))
    summaryDict = summaryDict ++ Seq(Seq("training rmse", cvAccuracyT.toString))
    summaryDict = summaryDict ++ Seq(Seq("testing rmse", cvAccuracy.toString))
    summaryDict = summaryDict ++ Seq(Seq("validation rmse", cvAccuracyV.toString))

    import org.apache.spark.sql.functions._
    val spark = SparkConfig.getSparkSession
    import spark.implicits._

    // Each two-item row becomes one key/value pair, giving four rows.
    val summaryDF = summaryDict.map(x => (x(0), x(1))).toDF("key","value")
    DFToCSV.putDF(outputPath + "/Prediction/LGBM/Summary/",summaryDF)

    // Counts rows for each pair of thresholded prediction and label; for example, a row with
    // prediction 0.9 and label 1 adds to the (1.0, 1) count.
    val confusionMatrix = predictions.groupBy("predictioFn","label").agg(
      count("predictioFn").as("count")
    )

    DFToParquet.putDF(outputPath + "/Prediction/ConfusionMatrix", confusionMatrix)

  }

  /**
   * Nothing to save here; outputs are written in doTransformations
   */
  def save(): Unit = {}
}
