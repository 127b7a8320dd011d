/*
 * Trains one LightGBM regressor per distinct brickid and prints how well it fits train data and
 * test data. For each brick, rows are cut to the most common feature-array length, the array is
 * split into numbered columns and featurized into a vector, and rows are weighted by a log-scaled
 * function of their label. The best cross-validated model predicts that brick's test products,
 * which take their labels from TotalPurchasesPerDay in an interactions table joined on productid.
 * Bricks run concurrently over a parallel collection, and they share one estimator, one grid, one
 * validator and both evaluators.
 */
package ai.couture.obelisk.retail.usecases.archive.lightgbmexp

import com.microsoft.ml.spark.lightgbm.{LightGBMRegressionModel, LightGBMRegressor, LightGBMUtils}
import org.apache.commons.math3.stat.correlation.KendallsCorrelation
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.functions._

object LightGBMonMultipleBricks {

  def main(args: Array[String]): Unit = {

    val spark = SparkConfig.getSparkSession()

    // Defining the Regressor Model:

    val lightGBMRegressor = new LightGBMRegressor()
      .setLabelCol("label")
      .setFeaturesCol("features")
      .setObjective("regression")
      .setMinSumHessianInLeaf(10.0)
      .setVerbosity(3)
      .setBaggingFraction(0.9f)
      .setFeatureFraction(0.8)
      .setEarlyStoppingRound(50)
      .setBaggingSeed(10011993)
      .setNumLeaves(10) // will be overwritten by the grid below
      .setPredictionCol("pred")
      .setBoostingType("gbdt")
      .setWeightCol("logWeights")

    //Defining the parameters' grid:
    val paramGrid = new ParamGridBuilder()
      .addGrid(lightGBMRegressor.maxDepth, Array(4, 6, 8))
      .addGrid(lightGBMRegressor.learningRate, Array(0.05, 0.1))
      .addGrid(lightGBMRegressor.numLeaves, Array(5, 10, 20, 40))
      .addGrid(lightGBMRegressor.numIterations, Array(200, 500))
      .build()

    val pipeline = new Pipeline()
      .setStages(Array(lightGBMRegressor))

    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setPredictionCol("pred")
      .setMetricName("rmse")

    val weighted_evaluator = new RegressionEvaluator()
      .setLabelCol("weightedLabel")
      .setPredictionCol("weightedPred")
      .setMetricName("rmse")

    // The grid has 3*2*4*2 = 48 parameter maps, so each brick costs 48*3 = 144 fits before the
    // best map is refit on all of that brick's data.
    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(3)

    val TrainAll = spark.read
      .option("header", "true")
      .parquet("TrainAll.snappy.parquet")

    val TestAll = spark.read
      .option("header", "true")
      .parquet("TestAll.snappy.parquet")

    val extData = spark.read
      .option("header", "true")
      .parquet("InteractionMetrics20190714.snappy.parquet")

    val bricks = TrainAll.select("brickid").distinct().collect.map(_.getString(0))
    // The brick ids are gathered on the driver, and .par runs the loop body on a thread pool, so
    // Spark jobs for several bricks are submitted at once and their printed output can interleave.
    val bricksList = bricks.par

    bricksList.foreach { brickid =>

      // Get train/test data for this brick:

      var Train = TrainAll.filter(col("brickid") === brickid)

      var Test = TestAll.filter(col("brickid") === brickid)

      // keep train rows with only the most frequent length of feature vector:
      val newTrain = Train
        .withColumn("size", size(col("allfeatures")))

      val counted = newTrain.groupBy("size").agg(count(col("size")).as("count"))
      // The counts are sorted in descending order, so head gives the modal length. For example, if
      // length 34 occurs 900 times and length 33 occurs 12 times, maxSize is 34. Among tied
      // counts, the choice is whichever row sorts first.
      val maxSize = counted.orderBy(desc("count")).head().getInt(0)

      val train34 = newTrain
        .filter(col("size") === maxSize)

      // spark native method to convert array to columns:
      val toTrain = train34.select("allfeatures", "label")
      // With maxSize 34 this selects label and feature1..feature34, for 35 columns.
      val exprs = Seq(col("label")) ++ (0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i + 1}"))

      var trainFeatures = toTrain.select(exprs: _*)
      // na.drop removes any row that has a null label or a null array element in any feature
      // column.
      trainFeatures = trainFeatures
        .na.drop()
        .cache

  //    feature column names (all columns except the label):
      val cols = trainFeatures.columns.drop(1)

  //    The featurizer creates the features column
      val labelCol = "label"
      val featureCol = "features"
      val featurizer = LightGBMUtils.featurizeData(
        trainFeatures,
        labelCol,
        featureCol
      )

  //    transforming the train data using the featurizer:
      val featurizedData0 = featurizer.transform(trainFeatures).cache()

  //    add log-scaled weights of the labels to the train data:
      val labelCount = featurizedData0
        .groupBy("label")
        .count()
        .sort(desc("label"))

      // The sort is by label in descending order, so this is the largest label in the brick.
      val maxx= labelCount.head().getDouble(0)

      val upperWeightLimit = 3.0
      val b= 1.0
      // Weights run from b at label 0 to upperWeightLimit at label maxx. For example, with maxx =
      // 99, a = 2/log10(100) = 1, so label 9 gets weight 2. If every label is 0, the divisor is 0
      // and a becomes infinite.
      val a = (upperWeightLimit - b) / math.log10(1 + maxx)

      var featurizedData = featurizedData0
        .withColumn(
          "logWeights",
          (log10(col("label") + 1) * a + b)
        )

      val cvModel = cv.fit(featurizedData)

      //Evaluate on the train data:
      val trainAccu = cvModel.transform(featurizedData)
      println(evaluator.evaluate(trainAccu))

      var logWeightedTrain = trainAccu.select("label", "pred", "logWeights")
      // Both the label and the prediction are scaled by the row weight, so the weighted RMSE
      // counts errors on high-label rows more heavily.
      logWeightedTrain = logWeightedTrain.withColumn("weightedLabel", col("label") * col("logWeights"))
        .withColumn("weightedPred", col("pred") * col("logWeights"))
      println(weighted_evaluator.evaluate(logWeightedTrain))

      // The pipeline has a single stage, so stage 0 of the best PipelineModel is the fitted
      // LightGBM model.
      val lightBest = cvModel.bestModel.asInstanceOf[PipelineModel].stages(0).asInstanceOf[LightGBMRegressionModel]
      lightBest.getModel.modelStr

      lightBest.getFeatureImportances("")

  //    select relavent columns ("allfeatures" and "productid") from Test data
      Test = Test.select("productid", "allfeatures")

  //    filter test with only the most frequent length of vector:
      Test = Test.withColumn("size", size(col("allfeatures")))
      // Test rows are cut to the train brick's modal length, so they get the same featureN columns
      // that the model was trained on.
      Test = Test
        .filter(col("size") === maxSize)

      Test = Test.select("productid", "allfeatures")

//      use spark native method to convert array to columns:
      val exprsTest = Seq(col("productid")) ++ (0 until  maxSize).map(i =>col("allfeatures")(i).as(s"feature${i + 1}"))

      var testFeatures = Test.select(exprsTest: _*).cache()

      testFeatures = testFeatures
        .na.drop()

  //    The featurizer creates the features column
      val featurizer2 = LightGBMUtils.featurizeData(
        testFeatures,
        "productid",
        "features"
      )

      val testData0 = featurizer2.transform(testFeatures).cache()

      val testData = testData0.select("productid", "features")

      // testData has no label column, and cvModel.transform applies only the best model to add the
      // pred column.
      val testPredictions = cvModel.transform(testData)
        .cache()

      // The join is a left join, so products missing from extData keep their prediction but get a
      // null TotalPurchasesPerDay.
      val Final0 = testPredictions.join(extData, Seq("productid"), "left").select("productid", "features", "pred", "TotalPurchasesPerDay")

      var Final = Final0
        .withColumnRenamed("TotalPurchasesPerDay", "label")

      println(evaluator.evaluate(Final))

      // This reuses a and b from the training brick, so test weights are on the same scale. Test
      // labels above maxx get weights above 3.
      var logWeightedFinal = Final.withColumn(
          "logWeights",
          log10(col("label") + 1) * a + b
        )

      logWeightedFinal = logWeightedFinal
        .withColumn("weightedLabel", col("label") * col("logWeights"))
        .withColumn("weightedPred", col("pred") * col("logWeights"))

      println(weighted_evaluator.evaluate(logWeightedFinal))

      val weightedFinal = logWeightedFinal

      var forCorrelation = weightedFinal.select("label", "pred")
        .sort(desc("label"))

      // This drops zero labels before the rank correlation. Null labels from the left join are
      // dropped too, because the comparison yields null and filter keeps only true rows.
      forCorrelation = forCorrelation.filter(col("label") =!= 0)

  //Rank correlation between the actual TotalPurchasesPerDay and the predictions in the test data
      val collectIt = forCorrelation.orderBy(desc("label"))
        .collect()

      val labels = collectIt.map(_.getDouble(0))
      val predictions = collectIt.map(_.getDouble(1))
      // Kendall's tau compares the two arrays by rank only, so the earlier sort by label does not
      // change the result.
      val corr = new KendallsCorrelation()
      print(corr.correlation(labels, predictions))

    }

  }
}
