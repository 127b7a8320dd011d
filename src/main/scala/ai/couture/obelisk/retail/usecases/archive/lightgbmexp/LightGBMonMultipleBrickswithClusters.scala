/*
 * Trains and scores a separate LightGBM regressor for each brick and, within each brick, for each
 * product cluster, choosing hyperparameters by 3-fold cross-validated grid search. Bricks are
 * processed in parallel: training rows are cut to the most common feature-array length, unpacked,
 * featurized, weighted by the log of their label and joined to clusters, and test rows get the
 * same length filter and featurization. Each cluster's best model writes its predictions into a
 * per-brick folder. That folder is read back and scored with plain RMSE, log-weighted RMSE and
 * Kendall's tau. The parallel cluster foreach blocks until every write finishes, so the read-back
 * sees all files.
 */
package ai.couture.obelisk.retail.usecases.archive.lightgbmexp

import org.apache.commons.math3.stat.correlation.KendallsCorrelation
import org.apache.spark.ml.tuning.{CrossValidator, ParamGridBuilder}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.ml.Pipeline
import com.microsoft.ml.spark.lightgbm.LightGBMRegressor
import com.microsoft.ml.spark.lightgbm.LightGBMUtils

object LightGBMonMultipleBrickswithClusters {
 def main(args:Array[String]) = {
  
  val spark = SparkConfig.getSparkSession()
  
    val lightGBMRegressor = (new LightGBMRegressor()
      .setLabelCol("label")
      .setFeaturesCol("features")
      .setObjective("regression")
      .setMinSumHessianInLeaf(10.0)
      .setVerbosity(-7)
      .setBaggingFraction(0.8999999761581421)
      .setFeatureFraction(0.8)
      .setEarlyStoppingRound(50)
      .setBaggingSeed(10011993)
      .setNumLeaves(10)
      .setPredictionCol("pred")
      .setBoostingType("gbdt")
      .setWeightCol("logWeights")
      )

  // The grid has 4 × 3 × 4 × 2 = 96 combinations, each fitted 3 times per cluster; its numLeaves
  // values override the 10 set on the regressor.
  val paramGrid = (new ParamGridBuilder()
  .addGrid(lightGBMRegressor.maxDepth, Array(2,4,6,8))
  .addGrid(lightGBMRegressor.learningRate, Array(0.05,0.1,0.25))
  .addGrid(lightGBMRegressor.numLeaves, Array(5,10,20,40))
  .addGrid(lightGBMRegressor.numIterations, Array(200,500))
  .build())

  val pipeline = (new Pipeline()
    .setStages(Array(lightGBMRegressor)))

  val evaluator = (new RegressionEvaluator()
  .setLabelCol("label")
  .setPredictionCol("pred")
  .setMetricName("rmse"))

  val weighted_evaluator = (new RegressionEvaluator()
  .setLabelCol("weightedLabel")
  .setPredictionCol("weightedPred")
  .setMetricName("rmse"))

  // The best grid point is the one with the lowest RMSE of pred against label, averaged over the
  // folds.
  val cv = (new CrossValidator()
  .setEstimator(pipeline)
  .setEvaluator(evaluator)
  .setEstimatorParamMaps(paramGrid)
  .setNumFolds(3)
  .setSeed(10011993))
 
 
 var TrainAll = spark.read.option("header","true").parquet("/home/ubuntu/Scala/TrainAll.snappy.parquet")

 var TestAll = spark.read.option("header","true").parquet("/home/ubuntu/Scala/TestAll.snappy.parquet")

 var extData = spark.read.option("header","true").parquet("/home/ubuntu/Scala/InteractionMetrics20190714.snappy.parquet")

 var clusters = spark.read.option("header", "true").option("inferSchema","true").parquet("/home/ubuntu/Scala/ClustersAll.snappy.parquet")

 val bricks = TrainAll.select("brickid").distinct.collect.map(_.getString(0))

/**
 * Converting to a parallel collection makes the bricks run concurrently on one shared session.
 */
val bricksList = bricks.par

bricksList.foreach { brickid =>

 var Train =  TrainAll.filter(col("brickid") === brickid)

 var Test =  TestAll.filter(col("brickid") === brickid)

 val brickCluster = clusters.filter(col("brickid") === brickid)

 val clusterL = brickCluster.select("cluster").distinct.collect.map(_.getInt(0))

 val clusterList = clusterL.par

//preprocessing for training data
 val newTrain = (Train.withColumn("size",size(col("allfeatures"))))

val counted = newTrain.groupBy("size").agg(count(col("size")).as("count"))

/**
 * The most frequent array length wins: with 900 rows of length 34 and 100 of length 30, maxSize is
 * 34 and the shorter rows are dropped.
 */
val maxSize = counted.orderBy(desc("count")).head.getInt(0)

val train34 = newTrain.filter(col("size") === maxSize)

 val toTrain = train34.select("productid","allfeatures","label")

 // Each array element becomes its own column feature1..featureN, and rows with any null are
 // removed.
 var trainFeatures = (toTrain.select(col("productid") +: col("label") +: ( 0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i+1}")): _*)
    .na.drop().cache())

 val cols = trainFeatures.columns.drop(2)

 // The ID lets productid and label be removed before featurizing and joined back afterwards; the
 // IDs are unique but not consecutive.
 val withID = trainFeatures.withColumn("ID", monotonically_increasing_id())

 val joinLater = withID.select("ID","productid","label")

 trainFeatures = withID.drop("productid","label")

 val labelCol = "label"

 val featureCol = "features"

 val featurizer = LightGBMUtils.featurizeData(trainFeatures,"ID",featureCol)

 var featurizedData = featurizer.transform(trainFeatures).cache()

 featurizedData = featurizedData.join(joinLater, Seq("ID"),"left")

 val labelCount = featurizedData.groupBy("label").count().sort(desc("label"))

 // Labels are sorted in descending order, so head holds the largest label.
 val maxx = labelCount.head.getDouble(0)

 val upperWeightLimit = 3.0

 val b = 1.0

 // weights grow with log10(label + 1), from b at label 0 up to upperWeightLimit at the largest label
 val a = ((upperWeightLimit - b)/scala.math.log10(1+maxx))

 // For a largest label of 99, a = 2 / log10(100) = 1, so label 0 gets weight 1, label 9 gets 2 and
 // label 99 gets 3; a largest label of 0 makes the divisor 0.
 featurizedData = featurizedData.withColumn("logWeights",log10(col("label") + 1)*a + b)

 // The inner join keeps only products that have a cluster row.
 var trainingData = featurizedData.join(clusters,Seq("productid"),"inner")

 Test = Test.select("productid","allfeatures")

 Test = Test.withColumn("size",size(col("allfeatures")))

 // The training maxSize is reused so test vectors have the same number of features.
 Test = Test.filter(col("size")===maxSize)

 Test = Test.select("productid","allfeatures")

 //preprocessing for test data
 var testFeatures = (Test.select(col("productid") +: (0 until maxSize).map(i => col("allfeatures")(i).as(s"feature${i+1}")): _*).cache())

 testFeatures = testFeatures.na.drop()
    
 // This featurizer is fitted on the test frame on its own, with productid as the non-feature
 // column.
 val featurizer2 = LightGBMUtils.featurizeData(testFeatures,"productid","features")

 var testData = featurizer2.transform(testFeatures).cache()

 testData = testData.select("productid","features")

 testData = testData.join(clusters,Seq("productid"),"inner")
 
 clusterList.foreach { cluster => 
  
    
   val clusterData = trainingData.filter(col("cluster")=== cluster) 
   
   // Each cluster gets its own cross-validated model, fitted only on that cluster's rows.
   val cvModel = cv.fit(clusterData)
   
   val clusterTestData = testData.filter(col("cluster") === cluster) 
   
   val clusterTestPredictions = cvModel.transform(clusterTestData).select("productid","cluster","pred")
   
   val path = "/home/ubuntu/Scala/Predictions/" + brickid + "/"
   
   val name = path + "file" + cluster.toString + ".snappy.parquet"

   
   // The output goes to one file per cluster under the brick's folder; saving fails if that path
   // already exists.
   clusterTestPredictions.repartition(1).write.format("parquet").option("header","true").save(name) 
   
    }

    val path = "/home/ubuntu/Scala/Predictions/" + brickid + "/*"
    
    val Predictions = spark.read.option("header","true").option("inferSchema","true").parquet(path)

    // The left join keeps every prediction, and its actual value comes from TotalPurchasesPerDay.
    var Final = Predictions.join(extData,Seq("productid"), "left").select("productid","pred","TotalPurchasesPerDay")
    
    Final = Final.withColumnRenamed("TotalPurchasesPerDay","label")
    
    println(evaluator.evaluate(Final))
    
    // The test weights reuse the a and b derived from this brick's training labels.
    var logWeightedFinal = Final.withColumn("logWeights",log10(col("label") + 1)*a + b)
 
    // Multiplying both sides by the weight makes errors on high-label products count more in the
    // second RMSE.
    logWeightedFinal = logWeightedFinal.withColumn("weightedLabel",col("label")*col("logWeights")).withColumn("weightedPred",col("pred")*col("logWeights"))
 
    println(weighted_evaluator.evaluate(logWeightedFinal))
    
    val weightedFinal = logWeightedFinal
    
    var forCorrelation = weightedFinal.select("label","pred").sort(desc("label"))
    
    // Zero labels are excluded, so the correlation covers only products with purchases.
    forCorrelation = forCorrelation.filter(col("label") =!= 0)
    
    val collectIt = forCorrelation.orderBy(desc("label")).collect()
    
    val labels = collectIt.map(_.getDouble(0))
    
    val predictions = collectIt.map(_.getDouble(1))
   
    val corr = new KendallsCorrelation()
    
    // Kendall's tau measures how well the predicted ordering matches the actual ordering.
    println("correlation is" + corr.correlation(labels,predictions))
    
  }
  
}
}
