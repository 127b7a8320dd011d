/*
 * Predicts a daily sale figure for each live product and turns it into a relevance score used to
 * order products. execute stores outputPath and then runs load, doTransformations and save in that
 * order, because they hand data to each other through the object's mutable DataFrame fields.
 * doTransformations packs the training and test feature columns into one vector per row and prunes
 * features per hierarchy group. It then splits groups by training row count: groups at or above
 * the threshold get a generalized linear regression per BRICKID, and the rest get each item's
 * average daily purchases. Both results are merged, joined to live products, ranked and scaled
 * into a score.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, DATE, ITEM_HIERARCHY, ITEM_ID}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.algorithms.regression.highlevel.RegressionModels
import ai.couture.obelisk.commons.ml.customtemplates.TrainModelPerGroup
import ai.couture.obelisk.commons.ml.featurengineering.{DiscardRedundantFeatures, FeatureScaling}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.SalesPredictionParams._
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.{GBTRegressor, GeneralizedLinearRegression}
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions.{broadcast, col, _}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

object PredictProductDailySalesAlgo2 extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Settings for one run: the feature names to use, the days per training point, and whether
   * standard scaling runs.
   */
  case class PlpAnalysis(algoName: String,
                         features: Array[String],
                         noOfTrainingDays: Int,
                         dataPointBatchSize: Int,
                         applyScaling: Boolean
                        )

  /**
   * algoName names the output folders. With dataPointBatchSize 7, lagged features get per-day
   * suffixes 0 to 6 and current-day features get the suffix 7.
   */
  val algo = PlpAnalysis(
    algoName = "GLR_28_7_STK_ADJ_CAP",
    features = Array(
      "pdp",
      "cart",
      "plp",
      "buy",
      "pdp2plp",
      "cart2pdp",
      "buy2cart",
      "fractionalpricechange",
      "weightedDiscountPercent",
      "mrp",
      "productTrendiness",
      "attributeTrendinessArr",
      "substituteDiscount",
      "dayOfWeek",
      "netadjustment",
      "stock"
    ),
    noOfTrainingDays = 28, // number of days of data
    dataPointBatchSize = 7, // number of days in one training data point
    applyScaling = false
  )

  val model = "glr"
  val model2 = "gbt"
  /**
   * Features taken once per past day of a batch, as columns suffixed 0 to dataPointBatchSize - 1.
   */
  val featTrainWithoutCurrDay =
    Array("pdp",
      "cart",
      "plp",
      "buy",
      "pdp2plp",
      "cart2pdp",
      "buy2cart",
      "fractionalpricechange"
    )
  /**
   * Features taken only for the day being predicted, as the column suffixed with
   * dataPointBatchSize itself.
   */
  val featTrainWithCurrDay =
    Array(
      "weightedDiscountPercent",
      "mrp",
      "productTrendiness",
      "attributeTrendinessArr",
      "dayOfWeek",
      "substituteDiscount",
      "netadjustment",
      "stock"
    )

  /**
   * Both dates are fixed when the object initializes, and they bound the window of daily metrics
   * used for the average fallback.
   */
  val currentDate = DateTimeUtil.getCurrentDate()
  val trainDataStart = DateTimeUtil.getOldDate(1)

  /**
   * Shared state filled by load and overwritten step by step in doTransformations; each field is
   * null until load runs.
   */
  var trainingData : DataFrame = _
  var testData : DataFrame = _
  var dailyCombinedMetrics : DataFrame = _
  var predictedSale : DataFrame = _
  var productAttributes : DataFrame = _

  /**
   * args(0) is the base folder that holds TrainingData and TestingData and receives the
   * Predictions and PLPRelevance output.
   */
  def execute(args: Array[String]): Unit = {
    outputPath = args(0)

    load()
    doTransformations()
    save()
  }

  //Step 1 : Load the data
  def load(): Unit = {

    // Clears the folder that the GLR predict call later writes to.
    deletePreviousRunOutput(outputPath,algo.algoName)

    trainingData = ParquetToDF.getDF(s"$outputPath/TrainingData/*")

    testData = ParquetToDF.getDF(s"$outputPath/TestingData/*")

    // The rename gives the daily purchase count the name buy, which the fallback averages.
    dailyCombinedMetrics = ParquetToDF.getDF(Constants.DAILY_COMBINED_METRICS_PATH)
      .filter(col(DATE).between(trainDataStart, currentDate))
      .repartition(col(ITEM_HIERARCHY), col(DATE))
      .withColumnRenamed("TotalPurchasesPerDay", "buy")

    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
  }

  /**
   * Removes outputPath/Predictions/<algoName> through HdfsUtils.
   */
  private def deletePreviousRunOutput(path: String,algoName:String): Unit = {
    HdfsUtils.delete(path+s"/Predictions/$algoName")
  }

  /**
   * Writes the final ranked table under PLPRelevance/<algoName>.
   */
  def save(): Unit = {
    DFToParquet.putDF(s"$outputPath/PLPRelevance/${algo.algoName}", predictedSale)
  }

  def doTransformations(): Unit = {

    val coreFeatureArray = algo.features

    // With the current settings, eight lagged features times days 0 to 6 give 56 names such as
    // pdp0 to pdp6. Names are ordered by algo.features first, then by day.
    val featArrayWithoutCurrDay = for {
      cf <- coreFeatureArray
      day <- 0 until algo.dataPointBatchSize
      if featTrainWithoutCurrDay.contains(cf)
    } yield cf + day.toString

    // The eight current-day features get the suffix 7, such as stock7, for 64 feature columns in
    // all.
    val featArrayWithCurrDay = for {
      cf <- coreFeatureArray
      if featTrainWithCurrDay.contains(cf)
    } yield cf + algo.dataPointBatchSize.toString

    val featureArray = featArrayWithoutCurrDay ++ featArrayWithCurrDay

    // Training rows also keep label; test rows have no label and are scored later.
    val selectTheseColsForTraining = Array(ITEM_ID, ITEM_HIERARCHY, "label") ++ featureArray

    val selectTheseColsForTest = Array(ITEM_ID, ITEM_HIERARCHY) ++ featureArray

    // Each feature column is read as an array of doubles and packed into one flat features column.
    // All separate feature columns are then dropped.
    trainingData = trainingData
      .select(selectTheseColsForTraining.head, selectTheseColsForTraining.tail: _*)
      .transform(selectSpecifiedCols(featureArray))
      .select(ITEM_ID, ITEM_HIERARCHY, "features", "label")

    testData = testData
      .select(selectTheseColsForTest.head, selectTheseColsForTest.tail: _*)
      .transform(selectSpecifiedCols(featureArray))
      .select(ITEM_ID, ITEM_HIERARCHY, "features")

    //--------------------------- Discard Redundant features ----------------------------------------//
    val dataTup = new DiscardRedundantFeatures(stdDevThresholdForValidFeatures, ITEM_HIERARCHY, "validCols")
      .getValidFeatureVectorPerGroup(trainingData, testData, "features")

    // Both tables are replaced by the output of DiscardRedundantFeatures, which is given
    // stdDevThresholdForValidFeatures and groups by ITEM_HIERARCHY.
    trainingData = dataTup._1
    testData = dataTup._2
    //--------------------------- Discard Redundant features - Done ----------------------------------------//

    //--------------------------- Handle bricks without enough training data ----------------------------------------//
    val productsPerBrick = trainingData
      .groupBy(ITEM_HIERARCHY)
      .count()
      .persist()

    // A hierarchy value is trainable when it has at least minNumObservationsForTraining training
    // rows. productsPerBrick is persisted because both filters read it.
    val trainableBricks = productsPerBrick
      .filter(col("count") >= minNumObservationsForTraining)
      .select(ITEM_HIERARCHY)

    // A hierarchy with no training rows at all is in neither list, so its products get no
    // prediction here and end up with 0.0 later.
    val nonTrainableBricks = productsPerBrick
      .filter(col("count") < minNumObservationsForTraining)
      .select(ITEM_HIERARCHY)

    // For each item in these groups, the prediction is its mean buy between trainDataStart and
    // currentDate inclusive; for example, 2, 0 and 4 purchases give 2.0.
    val predictedSaleForNonTrainableBricks = dailyCombinedMetrics
      .join(broadcast(nonTrainableBricks), Seq(ITEM_HIERARCHY), "inner")
      .groupBy(ITEM_ID, ITEM_HIERARCHY)
      .agg(
        avg("buy").as("prediction")
      ).persist()
    //--------------------------- Handle bricks without enough training data - Done ----------------------------------------//

    trainingData = trainingData
      .join(broadcast(trainableBricks), Seq(ITEM_HIERARCHY), "inner")
      .withColumn("features", convertToDense()(col("features")))

    // Only trainable groups reach the models. The udf turns each feature array into the dense
    // vector that the regressors read.
    testData = testData
      .join(broadcast(trainableBricks), Seq(ITEM_HIERARCHY), "inner")
      .withColumn("features", convertToDense()(col("features")))

    //--------------------------- Scaling ----------------------------------------//
    if (algo.applyScaling) {
      // The scaler is given both tables, and its output replaces features under the same column
      // name.
      val scaledOut = new FeatureScaling("features", "scaledFeatures").standardScaler(trainingData, testData)
      trainingData = scaledOut._1.drop("features").withColumnRenamed("scaledFeatures", "features")
      testData = scaledOut._2.drop("features").withColumnRenamed("scaledFeatures", "features")
    }

    // Persisted because each table is read by two per-group fits or predicts.
    trainingData.persist()
    testData.persist()

    //--------------------------- Scaling - Done ----------------------------------------//
    val glr = new RegressionModels()
      .generalizedLinearRegression
      .setFamily(family)
      .setLink(linkFunction)
      .setLabelCol("label")
      .setFeaturesCol("features")
      .setMaxIter(glrMaxIterations)
      .setRegParam(regularizationParam)

    // A second model, gradient-boosted trees, using the same label and feature columns.
    val gbt = new GBTRegressor()
      .setLabelCol("label")
      .setFeaturesCol("features")
      .setMaxIter(gbtMaxIterations)

    // TrainModelPerGroup fits one model per BRICKID value, with parallelization passed as its
    // parallelism.
    val gbtmd = new TrainModelPerGroup(gbt)
      .setGroupCol(BRICKID)
      .setFeatureCol("features")
      .setLabelCol("label")
      .setParallelism(parallelization)
      .setPredictionCo("prediction")

    val md = new TrainModelPerGroup(glr)
      .setGroupCol(BRICKID)
      .setFeatureCol("features")
      .setLabelCol("label")
      .setParallelism(parallelization)
      .setPredictionCo("prediction")

    // Training
    val groupModel = md.fit(trainingData)
    // Both fits read the same persisted training table.
    val groupModel2 = gbtmd.fit(trainingData)

    // Testing
    val predictedSaleForTrainableBricks = md.predict(testData, groupModel, s"$outputPath/Predictions/${algo.algoName}")
      .repartition(col(BRICKID))

    // GBT predictions are written under Predictions/GBT; only the GLR predictions go into
    // predictedSale.
    gbtmd.predict(testData, groupModel2, s"$outputPath/Predictions/GBT")

    //--------------------------- Train Models per brick - Done ----------------------------------------//
    predictedSale = UnionFunctions.unifyDifferentColumnTables(
      predictedSaleForNonTrainableBricks.withColumn("type", lit("average")),
      predictedSaleForTrainableBricks.withColumn("type", lit("training"))
    )

    // N, the count of live products, used to scale ranks into scores.
    val numberOfProducts = productAttributes.filter(col("livestatus") === 1).count().toDouble

    // Live products are left-joined to the predictions. Products with no prediction get 0.0 and a
    // null type, and rows with no hierarchy are dropped. row_number over an unpartitioned window
    // ranks all products together and breaks ties in no set order. The score is (N - Rank) / N, so
    // with N = 4, ranks 1 to 4 give 0.75, 0.5, 0.25 and 0.0.
    predictedSale = productAttributes
      .filter(col("livestatus") === 1)
      .select(ITEM_ID, ITEM_HIERARCHY)
      .join(predictedSale, Seq(ITEM_ID, ITEM_HIERARCHY), "left")
      .filter(col(ITEM_HIERARCHY).isNotNull)
      .select(col(ITEM_ID), col(ITEM_HIERARCHY), col("prediction").as("predictedProductSales"), col("type"))
      .na
      .fill(0.0, Seq("predictedProductSales"))
      .withColumn(
        "Rank",
        row_number().over(Window.orderBy(col("predictedProductSales").desc)).cast(DoubleType)
      )
      .withColumn("productRelevanceScoreAtBrick", (lit(numberOfProducts) - col("Rank")) / lit(numberOfProducts))
      .select(ITEM_ID, ITEM_HIERARCHY, "productRelevanceScoreAtBrick", "predictedProductSales", "type")
      .repartition(col(ITEM_HIERARCHY))
  }

  /**
   * Reads the pruned feature array as Seq[Double] and copies it into a Spark ML dense vector.
   */
  private def convertToDense(): UserDefinedFunction = udf((featureVec: Seq[Double]) => {
    Vectors.dense(featureVec.toArray)
  })

  /**
   * Curried so it can be passed to DataFrame.transform. Each named column must exist and hold an
   * array of doubles.
   */
  private def selectSpecifiedCols(feautureArray: Array[String])
                                 (df: DataFrame): DataFrame = {

    df.withColumn("allfeatures", array(feautureArray.head, feautureArray.tail: _*))
      .withColumn("features", replaceNull()(col("allfeatures")))
  }

  // Flattens the per-feature arrays into one vector, using 0.0 for missing or empty entries
  private def replaceNull(): UserDefinedFunction = udf((featureVec: Seq[Seq[Double]]) => {
    val t = featureVec.map {
      f =>
        // For example, [[1.0], [], null, [2.0, 3.0]] becomes [1.0, 0.0, 0.0, 2.0, 3.0], so an
        // empty or null feature still takes one slot.
        if (f != null && !f.isEmpty) {
          f.map(a => {
            if (a == null) 0.0 else a
          })
        }
        else {
          Seq(0.0)
        }
    }
    t.flatten
  })

}
