/*
 * Scores how relevant each live product is within its brick, ranked by predicted daily sales. The
 * calls must run in the order execute gives them, load then doTransformations then save, because
 * they pass the outputPath and DataFrame vars to one another. Windowed pdp, cart and buy counts
 * plus current-day pricing features become one feature array per row. Bricks with enough rows get
 * a per-brick regression model, after optional min-max scaling. Other bricks fall back to average
 * daily buys, and every live product then gets a rank-based score.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, _}
import ai.couture.obelisk.commons.ml.algorithms.regression.highlevel.RegressionModels
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.LightGBMRegression
import ai.couture.obelisk.commons.ml.customtemplates.TrainModelPerGroup
import ai.couture.obelisk.commons.ml.featurengineering.DiscardRedundantFeatures
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import breeze.stats.distributions.{Gamma, Poisson, Uniform}
import breeze.stats.distributions.Rand.VariableSeed._
import org.apache.spark.ml.feature.MinMaxScaler
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.GeneralizedLinearRegressionModel
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

/** Computes product relevance score at brick level based on expected product daily sales */
object PredictProductDailySalesDynamicPricing extends ArgumentsSetterUtils with BaseBlocks {

  case class PlpAnalysis(algoName: String, features: Array[String], noOfTrainingDays: Int, dataPointBatchSize: Int, applyScaling: Boolean)

  /**
   * algoName picks the branch in doTransformations, and dataPointBatchSize 7 sets the per-day
   * column suffixes. The date window comes from the object-level noOfTrainingDays below, not from
   * the 28 held here.
   */
  val algo = PlpAnalysis("GLR", Array("pdp", "cart", "buy", "weightedDiscountPercent", "mrp", "productTrendiness"), 28, 7, true)

  val noOfTrainingDays: Int = 118
  /**
   * These features get one column per past day, suffixed 0 to dataPointBatchSize - 1.
   */
  val featTrainWithoutCurrDay = Array("pdp", "cart", "buy")
    // These features get only the current-day column, suffixed with dataPointBatchSize itself, for
    // example mrp7.
    val featTrainWithCurrDay = Array("weightedDiscountPercent", "mrp", "productTrendiness")

  val currentDate = getCurrentDate()
  /**
   * The lower bound of the sales window, 118 days before today, in the same yyyy-MM-dd format as
   * the DATE column.
   */
  val trainDataStart = getOldDateFromHere(noOfTrainingDays, currentDate, "yyyy-MM-dd",
    "yyyy-MM-dd")

  //Loaded Data
  var model: org.apache.spark.ml.Estimator[_ <: org.apache.spark.ml.Model[_]] = _
  var trainingData: DataFrame = _
  var testData: DataFrame = _
  var dailyCombinedMetrics: DataFrame = _
  var predictedSale: DataFrame = _
  var productAttributes: DataFrame = _

  /**
   * outputPath must be set before load, because load and save both build their paths from it.
   */
  def execute(args: Array[String]) = {
    outputPath = args(0)
    load
    doTransformations
    save
  }

  def load() = {

    // Clears Predictions/<algoName>, the folder that md.predict later writes into.
    deletePreviousRunOutput(outputPath, algo.algoName)
    trainingData = ParquetToDF.getDF(s"$outputPath/TrainData/*")
    testData = ParquetToDF.getDF(s"$outputPath/TestingData/*")

    // The between filter keeps both endpoint dates. The rename gives purchases the column name
    // "buy" that the fallback average reads.
    dailyCombinedMetrics = ParquetToDF.getDF(Constants.DAILY_COMBINED_METRICS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(trainDataStart, currentDate))
      .repartition(col(Constants.STANDARD_COL_NAMES.BRICKID), col(Constants.STANDARD_COL_NAMES.DATE))
      .withColumnRenamed("TotalPurchasesPerDay", "buy")

    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)

  }

  private def deletePreviousRunOutput(path: String, algoName: String): Unit = {
    HdfsUtils.delete(path + s"/Predictions/$algoName")
  }

  def save(): Unit = {
    DFToParquet.putDF(s"$outputPath/PLPRelevance/${algo.algoName}", predictedSale)
  }

  def doTransformations() = {

    import HyperParams.SalesPredictionParams._

    val coreFeatureArray = algo.features

    //Training Columns
    val featArrayWithoutCurrDay = coreFeatureArray.flatMap(cf => for (day <- 0 until algo.dataPointBatchSize if (featTrainWithoutCurrDay.contains(cf))) yield {
      cf + day.toString
    })
    // With batch size 7 this yields weightedDiscountPercent7, mrp7 and productTrendiness7.
    val featArrayWithCurrDay = coreFeatureArray.withFilter( cf => featTrainWithCurrDay.contains(cf)).map(cf => cf + algo.dataPointBatchSize.toString)
    // The order is pdp0..pdp6, cart0..cart6, buy0..buy6, then the three current-day columns, 24 in
    // all. The features vector follows this order, and so do the saved coefficients.
    val featureArray = featArrayWithoutCurrDay ++ featArrayWithCurrDay

    import Constants.STANDARD_COL_NAMES._
    val selectTheseColsForTraining = Array(PRODUCTID, BRICKID, "label") ++ featureArray
    val selectTheseColsForTest = Array(PRODUCTID, BRICKID) ++ featureArray

    // The first select fails on any missing feature column. After packing, only ids, the
    // array-typed features and the label stay.
    trainingData = trainingData
      .select(selectTheseColsForTraining.head, selectTheseColsForTraining.tail: _*)
      .transform(selectSpecifiedCols(featureArray))
      .select(PRODUCTID, BRICKID, "features", "label")

    testData = testData
      .select(selectTheseColsForTest.head, selectTheseColsForTest.tail: _*)
      .transform(selectSpecifiedCols(featureArray))
      .select(PRODUCTID, BRICKID, "features")

    //Analyse and filter out invalid columns
    val dataTup = new DiscardRedundantFeatures(HyperParams.SalesPredictionParams.stdDevThresholdForValidFeatures, "validCols", BRICKID)
      .getValidFeatureVectorPerGroup(trainingData, testData, "features")

    trainingData = dataTup._1
    testData = dataTup._2

    // Persisted because both brick filters below read the same counts.
    val productsPerBrick = trainingData.groupBy(BRICKID).count().persist

    val trainableBricks = productsPerBrick.filter(col("count") >= minNumObservationsForTraining).select(BRICKID)
    val nonTrainableBricks = productsPerBrick.filter(col("count") < minNumObservationsForTraining).select(BRICKID)

    // Bricks below the minimum row count get each product's mean daily "buy" over the window as
    // its prediction.
    val predictedSaleForNonTrainableBricks = dailyCombinedMetrics
      .join(broadcast(nonTrainableBricks), Seq(BRICKID), "inner")
      .groupBy(PRODUCTID, BRICKID)
      .agg(avg("buy").as("prediction"))
      .persist()

    // The ML estimators need Vector columns, so the cleaned array is converted to a dense vector
    // after the brick filter.
    trainingData = trainingData
      .join(broadcast(trainableBricks), Seq(BRICKID), "inner")
        .withColumn("features",convertToDense()(col("features")))
    testData = testData.join(broadcast(trainableBricks), Seq(BRICKID), "inner")
      .withColumn("features",convertToDense()(col("features")))

    if (algo.applyScaling) {
      println("Scaling the data")
      println("Before scaling")
      trainingData.show(2)
      println("-----------------------------")
      testData.show(2)

      // Fitting on train and test features together gives both one shared min and max per feature.
      // For example, a feature spanning 2 to 10 maps 6 to 0.5.
      val mmscaler = new MinMaxScaler()
        .setInputCol("features")
        .setOutputCol("scaledFeatures")

      //Fit on both train and test data, but exclude the label
      val data = trainingData.select("features").union(testData.select("features"))

      val scalerModel = mmscaler.fit(data)
      trainingData = scalerModel.transform(trainingData)
      testData = scalerModel.transform(testData)

      trainingData.show(false)
      // Swaps the scaled column in under the name "features", so the model setup below needs no
      // change.
      trainingData = trainingData.drop("features").withColumnRenamed("scaledFeatures", "features")
      testData = testData.drop("features").withColumnRenamed("scaledFeatures", "features")
    }

    trainingData.persist()
    testData.persist()

    // Any name other than GLR or LightGBM reaches the exception, and the model is never set.
    if (algo.algoName == "GLR") {
      model = new RegressionModels()
        .generalizedLinearRegression()
        .setFamily(family)
        .setLink(linkFunction)
        .setLabelCol("label")
        .setFeaturesCol("features")
        .setMaxIter(glrMaxIterations)
        .setRegParam(regularizationParam)
    }
    else if (algo.algoName == "LightGBM") {
      val gridBuilder = new RandomGridBuilder[LightGBMRegression](5)
        .addDistr(model.asInstanceOf[LightGBMRegression].learningRate, Gamma(1,0.1))
        .addDistr(model.asInstanceOf[LightGBMRegression].baggingFraction, Uniform(0.7,0.99))
        .addDistr(model.asInstanceOf[LightGBMRegression].featureFraction, Uniform(0.7,0.99))
        .addDistr(model.asInstanceOf[LightGBMRegression].maxDepth,Poisson(10))
        .addDistr(model.asInstanceOf[LightGBMRegression].numIterations,Poisson(200))
        .build()
      println(gridBuilder.toList)
    }
    else {
      throw new Exception(" No valid model selected: Supports GLR and LightGBM")
    }

    // TrainModelPerGroup fits one copy of the model per BRICKID value.
    val md =
      new TrainModelPerGroup(model = model)
        .setGroupCol(BRICKID)
        .setFeatureCol("features")
        .setLabelCol("label")
        .setParallelism(parallelization)
        .setPredictionCo("prediction")

    val groupModel = md.fit(trainingData)
    groupModel.foreach(x =>
    {
      // Writes each brick's GLR coefficients under that brick id. They follow the order of
      // featureArray minus any columns DiscardRedundantFeatures dropped.
      HdfsUtils.writeObject(x._2.asInstanceOf[GeneralizedLinearRegressionModel]
        .coefficients.toArray, s"/Archive/Analysis/Weightages/ColsDropped/${x._1}")
    })

    val predictedSaleForTrainableBricks = md.predict(testData, groupModel,s"$outputPath/Predictions/${algo.algoName}")
      .repartition(col(BRICKID))

    // Bricks without enough observations get the average daily sales, the rest get model predictions
    predictedSale = UnionFunctions.unifyDifferentColumnTables(
      predictedSaleForNonTrainableBricks.withColumn("type", lit("average")),
      predictedSaleForTrainableBricks.withColumn("type", lit("training"))
    )

    // N, the count of live products, is the denominator of the relevance score.
    val numberOfProducts = productAttributes
      .filter(col("livestatus") === 1).count().toDouble

    // The left join keeps live products that have no prediction, and na.fill gives them 0 sales
    // with a null type. The window has no partition, so rank runs across all bricks. With N =
    // 1000, rank 1 scores 0.999 and rank 1000 scores 0.
    predictedSale = productAttributes
      .filter(col("livestatus") === 1)
      .select(PRODUCTID, BRICKID)
      .join(predictedSale, Seq(PRODUCTID, BRICKID), "left")
      .filter(col(BRICKID).isNotNull)
      .select(col(PRODUCTID), col(BRICKID), col("prediction").as("predictedProductSales"), col("type"))
      .na.fill(0.0, Seq("predictedProductSales"))
      .withColumn("Rank", row_number().over(Window.orderBy(col("predictedProductSales").desc)).cast(DoubleType))
      .withColumn("productRelevanceScoreAtBrick", (lit(numberOfProducts) - col("Rank")) / lit(numberOfProducts))
      .select(PRODUCTID, BRICKID, "productRelevanceScoreAtBrick", "predictedProductSales", "type")
      .repartition(col(BRICKID))

  }

  /**
   * Turns the numeric array into a dense ML vector, keeping element order.
   */
  private def convertToDense() =
    udf((featureVec: Seq[Double]) => {
      Vectors.dense(featureVec.toArray)
    })

  private def selectSpecifiedCols(feautureArray: Array[String])(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    // Gathers the listed feature columns into one array column, each element an array of doubles,
    // in the order given.
    df.withColumn("allfeatures", array(feautureArray.head, feautureArray.tail: _*))
      .withColumn("features", replaceNull()(col("allfeatures")))
  }

  private def replaceNull() = udf((featureVec: Seq[Seq[Double]]) => {
    // A null or empty feature array becomes a single 0.0. The result is then flattened, so
    // [[1.0],[],null] gives [1.0, 0.0, 0.0].
    val t = featureVec.map(f => if (f != null && !f.isEmpty) f.map(a => if (a != null) a else 0.0) else Seq(0.0))
    t.flatten
  })

}
