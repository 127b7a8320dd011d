/*
 * Trains a LightGBM regressor on local Spark with cross-validated hyperparameters and reports its
 * error on held-out products. Rows whose feature array has the most common length are expanded
 * into numbered columns and assembled into a vector. Each row gets a log-scaled weight that grows
 * with its label. The test set is cut to the same array length, scored, joined to interaction
 * metrics for true labels, and evaluated by plain RMSE, weighted RMSE and Kendall rank
 * correlation.
 */
package ai.couture.obelisk.retail.usecases.archive.lightgbmexp

import com.microsoft.ml.spark.lightgbm._
import org.apache.commons.math3.stat.correlation.KendallsCorrelation
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, count, desc, lit, log10, size}

object LightGBMPrediction {
  val logManager = LogManager.getRootLogger
  // Set on object initialisation, so the root logger is already at WARN before the Spark session
  // starts.
  logManager.setLevel(Level.WARN)

  def main(args: Array[String]): Unit = {

    val trainFilePath = "/Users/sampleuser/Downloads/lightGBMInputFiles/WomenDressesTrainingData.snappy.parquet"
    val testFilePath = "/Users/sampleuser/Downloads/lightGBMInputFiles/WomenDressesTestingData.snappy.parquet"
    val metricsFilePath = "/Users/sampleuser/Downloads/lightGBMInputFiles/InteractionMetrics20190714.snappy.parquet"

    val spark = SparkSession
      .builder()
      .master("local")
      .getOrCreate()

    val lightGBMRegressor = new LightGBMRegressor()
      .setLabelCol("label")
      .setFeaturesCol("features")
      .setObjective("regression")
      .setMinSumHessianInLeaf(10.0)
      .setVerbosity(3)
      .setBaggingFraction(0.8999999761581421)
      .setFeatureFraction(0.8)
      .setEarlyStoppingRound(50)
      .setBaggingSeed(10011993)
      .setNumLeaves(10)
      .setPredictionCol("pred")
      .setBoostingType("gbdt")
      .setWeightCol("logWeights")

    // This grid gives 3×2×4×2 = 48 combinations; with 3 folds that is 144 fits plus one refit of
    // the best. The numLeaves values here replace the fixed 10 set on the regressor.
    val paramGrid =
      new ParamGridBuilder()
        .addGrid(lightGBMRegressor.maxDepth, Array(4, 6, 8))
        .addGrid(lightGBMRegressor.learningRate, Array(0.05, 0.1))
        .addGrid(lightGBMRegressor.numLeaves, Array(5, 10, 20, 40))
        .addGrid(lightGBMRegressor.numIterations, Array(200, 500))
        .build()

    val pipeline = new Pipeline().setStages(Array(lightGBMRegressor))

    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setPredictionCol("pred")
      .setMetricName("rmse")

    // Scores label and prediction after each is multiplied by its row's logWeights value.
    val weighted_evaluator = new RegressionEvaluator()
      .setLabelCol("weightedLabel")
      .setPredictionCol("weightedPred")
      .setMetricName("rmse")

    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(3)

    // Load Training data
    val Train = spark.read.option("header", "true").parquet(trainFilePath)
    val newTrain = Train.withColumn("size", size(col("allfeatures")))
    val counted = newTrain.groupBy("size").agg(count(col("size")).as("count"))
    // The most frequent array length is taken as the feature width. For example, if 900 rows have
    // 34 entries and 100 have 33, maxSize is 34 and the shorter rows are dropped.
    val maxSize = counted.orderBy(desc("count")).head().getInt(0)
    val train34 = newTrain.filter(col("size") === maxSize)
    val toTrain = train34.select("allfeatures", "label")
    var trainFeatures = toTrain.select(col("label") +: (0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i + 1}")): _*)
    // Drops any row with a null label or feature.
    trainFeatures = trainFeatures.na.drop().cache()

    // Featurize training data
    val cols = trainFeatures.columns.drop(1)
    val labelCol = "label"
    val featureCol = "features"
    val featurizer = LightGBMUtils.featurizeData(trainFeatures, labelCol, featureCol)
    var featurizedData = featurizer.transform(trainFeatures).cache()

    //Set up logWeights
    val labelCount = featurizedData.groupBy("label").count().sort(desc("label"))
    // The sort is descending, so head is the largest label; getDouble needs label to be a double
    // column.
    val maxx = labelCount.head().getDouble(0)
    val upperWeightLimit = 3.0
    val b = 1.0
    // With max label 99, a = 2 / log10(100) = 1. Weights then run from b = 1 at label 0 to the
    // upper limit of 3 at the max label.
    val a = (upperWeightLimit - b) / math.log10(1 + maxx)
    featurizedData = featurizedData.withColumn("logWeights", log10(col("label") + 1) * lit(a) + lit(b))

    // Fit CV model
    val cvModel = cv.fit(featurizedData)
    // Applies the best model to the same rows it was trained on, so this is training error.
    val trainAccu = cvModel.transform(featurizedData)
    println(evaluator.evaluate(trainAccu))

    //Weighted training error
    var logWeightedTrain = trainAccu.select("label", "pred", "logWeights")
    logWeightedTrain = logWeightedTrain.withColumn("weightedLabel", col("label") * col("logWeights")).withColumn("weightedPred", col("pred") * col("logWeights"))
    println(weighted_evaluator.evaluate(logWeightedTrain))

    // Feature importance
    val lightBest = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[LightGBMRegressionModel]
    val eval = lightBest.getModel.modelStr
    val importances = lightBest.getFeatureImportances("")

    //Test data

    var Test = spark.read.option("header", "true").parquet(testFilePath)
    Test = Test.select("productid", "allfeatures")
    Test = Test.withColumn("size", size(col("allfeatures")))
    // Filtering to the training width keeps the test vectors the same size the model expects.
    Test = Test.filter(col("size") === maxSize)
    Test = Test.select("productid", "allfeatures")
    var testFeatures = Test.select(col("productid") +: (0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i + 1}")): _*).cache()
    testFeatures = testFeatures.na.drop()

    //Featurize test data
    val featurizer2 = LightGBMUtils.featurizeData(testFeatures, "productid", "features")
    var testData = featurizer2.transform(testFeatures).cache()
    testData = testData.select("productid", "features")

    //Predict on testing data
    val testPredictions = cvModel.transform(testData).cache()

    // Testing error
    val extData = spark.read.option("header", "true").parquet(metricsFilePath)
    var Final = testPredictions.join(extData, Seq("productid"), "left").select("productid", "features", "pred", "TotalPurchasesPerDay")
    Final = Final.withColumnRenamed("TotalPurchasesPerDay", "label")
    println(evaluator.evaluate(Final))

    // Reuses the training a and b, so test rows are weighted on the training label scale.
    var logWeightedFinal = Final.withColumn("logWeights", log10(col("label") + 1) * a + b)
    logWeightedFinal = logWeightedFinal.withColumn("weightedLabel", col("label") * col("logWeights")).withColumn("weightedPred", col("pred") * col("logWeights"))
    println(weighted_evaluator.evaluate(logWeightedFinal))
    val weightedFinal = logWeightedFinal

    //Kendall
    var forCorrelation = weightedFinal.select("label", "pred").sort(desc("label"))
    // Rows with a zero label are left out of the rank correlation.
    forCorrelation = forCorrelation.filter(col("label") =!= 0)
    // Collecting brings every row to the driver. Kendall's tau compares pairs, so row order has no
    // effect as long as labels and predictions stay aligned.
    val collectIt = forCorrelation.orderBy(desc("label")).collect()
    val labels = collectIt.map(x => x.getDouble(0))
    val predictions = collectIt.map(x => x.getDouble(1))
    val corr = new KendallsCorrelation()
    print(corr.correlation(labels, predictions))
  }
}
