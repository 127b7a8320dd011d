/*
 * Trains a separate cross-validated LightGBM regressor for each product cluster, scores test
 * products with their cluster's model, then measures the combined predictions. Training rows are
 * kept only when their feature array has the most common length; they are expanded into numbered
 * columns, assembled into a vector and given a log-scaled weight from the label. Test rows pass
 * through the same length filter and featurization, and both sets are inner-joined to the cluster
 * assignments. Each cluster's predictions are saved separately, read back together, joined to
 * purchase counts as labels, and scored by RMSE, log-weighted RMSE and Kendall's tau.
 */
package ai.couture.obelisk.retail.usecases.archive.lightgbmexp

import com.microsoft.ml.spark.lightgbm.{LightGBMRegressor, LightGBMUtils}
import org.apache.commons.math3.stat.correlation.KendallsCorrelation
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.functions._
import org.apache.spark.ml.evaluation.RegressionEvaluator
import ai.couture.obelisk.commons.io.SparkConfig

object LightGBMwithClusters {

  def main(args: Array[String]): Unit = {

    val spark = SparkConfig.getSparkSession()

    // Reads the logWeights column built further down and writes predictions to "pred", which the
    // evaluators and the saved output select.
    val lightGBMRegressor  = new LightGBMRegressor()
      .setLabelCol("label")
      .setFeaturesCol("features")
        .setObjective("regression")
      .setMinSumHessianInLeaf(10.0)
      .setVerbosity(3)
      .setBaggingFraction(.9f)
      .setFeatureFraction(.8)
      .setEarlyStoppingRound(50)
      .setBaggingSeed(10011993)
      .setNumLeaves(10)
      .setPredictionCol("pred")
          .setBoostingType("gbdt")
      .setWeightCol("logWeights")

    // The grid has 4 × 3 × 4 × 2 = 96 combinations, so 3 folds mean 288 fits per cluster before
    // the best setting is refit.
    val paramGrid = new ParamGridBuilder()
      .addGrid(lightGBMRegressor.maxDepth, Array(2, 4, 6, 8))
      .addGrid(lightGBMRegressor.learningRate, Array(0.05, 0.1, 0.25))
      .addGrid(lightGBMRegressor.numLeaves, Array(5, 10, 20, 40))
      .addGrid(lightGBMRegressor.numIterations, Array(200, 500))

      .build()

    val pipeline = new Pipeline()
      .setStages(Array(lightGBMRegressor))

    val evaluator = new RegressionEvaluator()
      .setLabelCol("label")
      .setPredictionCol("pred")
      .setMetricName("rmse")

    // Its weightedLabel and weightedPred columns exist only after the predictions are multiplied
    // by logWeights near the end.
    val weighted_evaluator = new RegressionEvaluator()
      .setLabelCol("weightedLabel")
      .setPredictionCol("weightedPred")
      .setMetricName("rmse")

    // Chooses the grid setting by plain RMSE on label and pred, and the fixed seed repeats the
    // same fold split on each run.
    val cv = new CrossValidator()
      .setEstimator(pipeline)
      .setEvaluator(evaluator)
      .setEstimatorParamMaps(paramGrid)
      .setNumFolds(3)
      .setSeed(10011993)

    // get clusters and clusters to loop
    val clusters = spark.read.option("header","true").option("inferSchema","true")
      .csv("/home/ubuntu/Scala/prodClusterTS.csv")
    val clusterL = clusters.select("cluster").distinct()
      .collect().map(x => x.getInt(0))
    // As a parallel collection, the per-cluster loop below fits several clusters at once from
    // driver threads that share cv.
    val clusterList = clusterL.par

    // get training data
    val Train = spark.read.option("header","true")
      .parquet("/home/ubuntu/Scala/WomenDressesTrainingData.snappy.parquet")

    //get the max size vector
    val newTrain = Train.withColumn("size",size(col("allfeatures")))
    val counted = newTrain.groupBy("size").agg(count(col("size")).as("count"))
    // After sorting by count descending, the first row's size is the most frequent feature-array
    // length, and only arrays of that length are kept.
    val maxSize = counted.orderBy(desc("count")).head().getInt(0)
    val train34 = newTrain.filter(col("size") === maxSize)
    val toTrain = train34.select("productid", "allfeatures","label")

    // With maxSize 3 this yields productid, label, feature1, feature2 and feature3.
    var trainFeatures = toTrain.select(col("productid") +: col("label") +:
      (0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i+1}")): _*)

    // preprocess training data
    trainFeatures = trainFeatures.na.drop().cache()
    val cols = trainFeatures.columns.drop(2)
    // The generated ID is the key for joining productid and label back once the feature-only frame
    // has been featurized.
    val withID = trainFeatures.withColumn("ID",monotonically_increasing_id())
    val joinLater = withID.select("ID","productid","label")
    trainFeatures = withID.drop("productid","label")
    val labelCol = "label"
    val featureCol = "features"
    // ID takes the label-column argument, which keeps it out of the assembled feature vector.
    val featurizer = LightGBMUtils.featurizeData(trainFeatures, "ID", featureCol)
    var featurizedData = featurizer.transform(trainFeatures).cache()
    featurizedData = featurizedData.join(joinLater,Seq("ID"),"left")

    /// get weights
    val labelCount = featurizedData.groupBy("label")
      .count().sort(desc("label"))
    // The first row of the descending label sort gives maxx.
    val maxx = labelCount.head().getDouble(0)
    val upperWeightLimit = 3.0
    val b = 1.0
    // From f(x) = a·log10(1+x) + b with f(0) = 1 and f(maxx) = 3; for maxx = 99, a = 2 / 2 = 1, so
    // label 0 gets weight 1 and label 99 gets weight 3.
    val a = (upperWeightLimit-b)/(math.log10(1+maxx)) // to find a and b solve the system of equations f(0) = 1, f(max) = limt
    featurizedData = featurizedData.withColumn("logWeights",log10(col("label")+1)*(a)+b)

    // The inner join drops training products that have no cluster.
    var trainingData = featurizedData.join(clusters,Seq("productid"),"inner")

    // load and preprocess testing data
    var Test = spark.read.option("header","true")
      .parquet("/home/ubuntu/Scala/WomenDressesTestingData.snappy.parquet")
    Test = Test.select("productid","allfeatures")
    Test = Test.withColumn("size",size(col("allfeatures")))

    //get features similar to training data
    Test = Test.filter(col("size") === maxSize)
    Test = Test.select("productid","allfeatures")
    var testFeatures = Test.select(col("productid") +:
      (0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i+1}")): _*).cache()
    testFeatures = testFeatures.na.drop()

    //featurize testing data
    val featurizer2 = LightGBMUtils.featurizeData(testFeatures,
      "productid", "features")
    var testData = featurizer2.transform(testFeatures).cache()
    testData = testData.select("productid","features")
    testData = testData.join(clusters,Seq("productid"),"inner")

    // train and predict on each cluster
    clusterList.foreach { cluster =>

      val clusterData = trainingData.filter(col("cluster") === cluster)
      // Each cluster gets its own full grid search, using only that cluster's rows.
      val cvModel = cv.fit(clusterData)
      val clusterTestData = testData.filter(col("cluster") === cluster)
      val clusterTestPredictions = cvModel.transform(clusterTestData)
        .select("productid","cluster","pred")

      // Each cluster writes to its own path, and Spark's default save mode fails if that path
      // already exists.
      val name = "/home/ubuntu/Scala/Predictions/file"+ cluster+".snappy.parquet"
      clusterTestPredictions.repartition(1).write.format("parquet")
        .option("header","true").save(name)

    }

    // get predictions and interaction metrics (test labels)
    // and join them to calculate general rmse
    val Predictions = spark.read.option("header","true").option("inferSchema","true")
      .parquet("/home/ubuntu/Scala/Predictions/*")
    val extData = spark.read.option("header","true")
      .parquet("/home/ubuntu/Scala/InteractionMetrics20190714.snappy.parquet")
    // The left join keeps predictions that lack purchase data, which leaves their label null.
    var Final = Predictions.join(extData,Seq("productid"),"left")
      .select("productid","pred","TotalPurchasesPerDay")
    Final = Final.withColumnRenamed("TotalPurchasesPerDay","label")
    println(evaluator.evaluate(Final))

    //get weighted rmse
    var logWeightedFinal = Final.withColumn("logWeights",log10(col("label")+1)*a+b)
    logWeightedFinal = logWeightedFinal.withColumn("weightedLabel",col("label")*col("logWeights"))
      .withColumn("weightedPred",col("pred")*col("logWeights"))
    println(weighted_evaluator.evaluate(logWeightedFinal))

    // get kendall's tau b
    val weightedFinal = logWeightedFinal
    var forCorrelation = weightedFinal.select("label","pred").sort(desc("label"))
    // Zero-purchase products are dropped before the rank correlation.
    forCorrelation = forCorrelation.filter(col("label") =!= 0)

    val collectIt = forCorrelation.orderBy(desc("label")).collect()
    // getDouble requires that label and pred were read as doubles.
    val labels = collectIt.map(x => x.getDouble(0))
    val predictions = collectIt.map(x => x.getDouble(1))

    val corr = new KendallsCorrelation()

    println("correlation is" + corr.correlation(labels,predictions))

  }

}
