/*
 * Predicts each live product's sales from its last seven days of daily metrics and turns the
 * predictions into a rank-based relevance score within its brick, the ITEM_HIERARCHY value. load
 * fills the shared fields. doTransformations builds seven shifted training windows of pivoted
 * features with next-day purchase labels and scales them together with the latest seven-day
 * window. It then fits one regularised linear regression per brick and scores that latest window.
 * save writes the result, so the three methods must run in that order, and intermediate data
 * passes through parquet folders under outputPath.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.feature.StandardScaler
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.regression.GeneralizedLinearRegression
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import scala.collection.mutable.ListBuffer
import scala.collection.parallel.mutable.ParArray

/*
  Runs the A2 sales prediction on the daily metrics read from dailyCombinedMetricsWithDateChange
  and scores the live products within their brick.
 */

object SalesPredictionCustomAlgoWithDateChange extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Length in days of every feature window and also the number of shifted training windows;
   * training spans the 14 days before today, prediction the last 7.
   */
  val DAYS_FOR_PREDICTION: Int = 7
  /**
   * Stands in for a ratio that is null, NaN or zero, so ratio features stay positive.
   */
  val NULL_ZERO_NAN_REPLACER: Double = 0.000001
  /**
   * Bricks are grouped PARALLELIZATION + 1 at a time, so 6 bricks are fitted concurrently per
   * group.
   */
  val PARALLELIZATION: Int = 5
  /**
   * Set by load with short column names, then narrowed to the 14-day span and given ratio columns
   * in doTransformations.
   */
  var dailyMetrics: DataFrame = _
  var productAttributes: DataFrame = _
  /**
   * Holds per-product predictions, then the scored output that save writes.
   */
  var predictedSale: DataFrame = _
  var productPrice: DataFrame = _

  override def load(): Unit = {
    // The short names pdp, cart, plp and buy are the ones coreFeatureArray refers to.
    dailyMetrics = ParquetToDF.getDF("/data/ecomm/ajio/processed/dailyCombinedMetricsWithDateChange")
      .withColumnRenamed("newPDPCountPerDay", "pdp")
      .withColumnRenamed("newAddToCartPerDay", "cart")
      .withColumnRenamed("newPLPViewsPerDay", "plp")
      .withColumnRenamed("newTotalPurchasesPerDay", "buy")

    productAttributes = ParquetToDF.getDF("/data/ecomm/ajio/processed/productAttributes")
  }

  override def doTransformations(): Unit = {
    // Windows are relative to the run date, so each run covers a different 14-day span.
    val currentDate = java.time.LocalDate.now()

    val FIT_DATA_START_DATE = currentDate.minusDays(DAYS_FOR_PREDICTION).toString
    val FIT_DATA_END_DATE = currentDate.minusDays(1).toString

    // Window d (0 to 6) covers today-14+d to today-8+d with label date today-7+d; d=0 labels
    // today-7, d=6 labels yesterday.
    val TRAIN_DATA_START = currentDate.minusDays(DAYS_FOR_PREDICTION * 2)
    val TRAIN_DATA_END = currentDate.minusDays(DAYS_FOR_PREDICTION + 1)
    val TRAIN_DATA_LABEL = currentDate.minusDays(DAYS_FOR_PREDICTION)

    val coreFeatureArray = Array("pdp", "cart", "plp", "buy", "fractionalpricechange", "pdp2plp",
      "cart2pdp", "buy2cart")

    val vectorMakerUDF = udf((f: scala.collection.mutable.WrappedArray[Double]) => Vectors.dense(f.toArray))
    val pos2FeatureUDF = udf((pos: Int) => coreFeatureArray(pos))

    // 56 pivot column names ordered by feature, then day: pdp0..pdp6, cart0..cart6 and so on; the
    // feature vector keeps this order.
    val featureArray: Array[String] = coreFeatureArray.flatMap(cf => (0 until DAYS_FOR_PREDICTION).map(day => cf + day.toString))

    // Bounds are yyyy-MM-dd strings from LocalDate.toString.
    dailyMetrics = dailyMetrics.filter(col("day").between(TRAIN_DATA_START.toString, FIT_DATA_END_DATE))

    val validProducts = dailyMetrics.select(Constants.STANDARD_COL_NAMES.ITEM_ID).dropDuplicates()

    // Each ratio that is null, NaN or zero becomes 0.000001 and is then capped at 1.0; e.g. pdp 30
    // over plp 10 gives 3.0, stored as 1.0.
    dailyMetrics = dailyMetrics.join(validProducts, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "inner")
      .withColumn("pdp2plp", col("pdp").cast(DoubleType) / col("plp").cast(DoubleType))
      .withColumn("cart2pdp", col("cart").cast(DoubleType) / col("pdp").cast(DoubleType))
      .withColumn("buy2cart", col("buy").cast(DoubleType) / col("cart").cast(DoubleType))
      .withColumn("pdp2plp", least(lit(1.0), when(invalidValues(col("pdp2plp")), NULL_ZERO_NAN_REPLACER).otherwise(col("pdp2plp"))))
      .withColumn("cart2pdp", least(lit(1.0), when(invalidValues(col("cart2pdp")), NULL_ZERO_NAN_REPLACER).otherwise(col("cart2pdp"))))
      .withColumn("buy2cart", least(lit(1.0), when(invalidValues(col("buy2cart")), NULL_ZERO_NAN_REPLACER).otherwise(col("buy2cart"))))
      .repartition(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), col("day")).persist()

    HdfsUtils.delete(s"$outputPath/A2TrainingDataWithDateChange")
    HdfsUtils.delete(s"$outputPath/A2PredictionsWithDateChange")
    HdfsUtils.delete(s"$outputPath/A2SourcePredictionDataWithDateChange")

    // Divides each feature by its standard deviation only, without centring.
    val scaler = new StandardScaler()
      .setInputCol("features")
      .setOutputCol("scaledFeatures")
      .setWithStd(true)

    (0 until DAYS_FOR_PREDICTION).par.foreach(day => {
      // The seven shifted windows are built concurrently, each written to its own numbered
      // subfolder.
      val trainDataStartDate = TRAIN_DATA_START.plusDays(day).toString
      val trainDataEndDate = TRAIN_DATA_END.plusDays(day).toString
      val trainDataLabelDate = TRAIN_DATA_LABEL.plusDays(day).toString

      // Each day row becomes eight (position, value) rows; position 2 with dayfrom 3 becomes
      // "plp3", and the pivot folds them back into one 56-column row per product, with null where
      // a day is missing.
      val dailyMetricsTrainingDataFeatures = dailyMetrics.filter(col("day").between(trainDataStartDate, trainDataEndDate))
        .withColumn("dayfrom", datediff(col("day"), lit(trainDataStartDate)))
        .withColumn("features", array(coreFeatureArray.head, coreFeatureArray.tail: _*))
        .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID), col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), col("dayfrom"),
          posexplode(col("features")).as(Seq("pos", "features")))
        .withColumn("pos", concat(pos2FeatureUDF(col("pos")), col("dayfrom")))
        .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .pivot("pos", featureArray).agg(first("features", true).cast(DoubleType))

      // Label is the buy count on the day after the window, with null counted as 0.
      val dailyMetricsTrainingDataLabels = dailyMetrics.filter(col("day") === trainDataLabelDate)
        .withColumn("buy", coalesce(col("buy"), lit(0f)))
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "buy")

      // The inner join keeps only products having both a label row and window rows; dropping the
      // label side's hierarchy leaves one hierarchy column.
      val dailyMetricsTrainingData = dailyMetricsTrainingDataLabels.drop(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
        .join(dailyMetricsTrainingDataFeatures, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID))
        .withColumnRenamed("buy", "label")
        .withColumn("features", vectorMakerUDF(array(featureArray.head, featureArray.tail: _*)))
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "features", "label")

      DFToParquet.putDF(s"$outputPath/A2TrainingDataWithDateChange/$day", dailyMetricsTrainingData.coalesce(1))
    })

    // Stacks all seven windows, so one product can give up to seven training rows.
    val dailyMetricsFullTrainingData = ParquetToDF.getDF(s"$outputPath/A2TrainingDataWithDateChange/*")
      .repartition(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)).persist

    // Same pivot over the latest seven days, without a label; these rows get predicted.
    val dailyMetricsFullFitDataBuild = dailyMetrics.filter(col("day").between(FIT_DATA_START_DATE, FIT_DATA_END_DATE))
      .withColumn("dayfrom", datediff(col("day"), lit(FIT_DATA_START_DATE)))
      .withColumn("features", array(coreFeatureArray.head, coreFeatureArray.tail: _*))
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID), col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), col("dayfrom"),
        posexplode(col("features")).as(Seq("pos", "features")))
      .withColumn("pos", concat(pos2FeatureUDF(col("pos")), col("dayfrom")))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .pivot("pos", featureArray).agg(first("features", true).cast(DoubleType))
      .withColumn("features", vectorMakerUDF(array(featureArray.head, featureArray.tail: _*)))

    DFToParquet.putDF(s"$outputPath/A2SourcePredictionDataWithDateChange", dailyMetricsFullFitDataBuild)

    // Reading the stored copy back lets later steps use it instead of recomputing the pivot.
    val dailyMetricsFullFitData = ParquetToDF.getDF(s"$outputPath/A2SourcePredictionDataWithDateChange")
      .repartition(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)).persist

    val dailyMetricsFullData = dailyMetricsFullTrainingData.select("features")
      .union(dailyMetricsFullFitData.select("features"))

    // Fitted on training and prediction features together so both sets are divided by the same
    // per-feature deviations.
    val scalerModel = scaler.fit(dailyMetricsFullData)

    val scaledDailyMetricsTrainingData = scalerModel.transform(dailyMetricsFullTrainingData)
      .drop("features")
      .withColumnRenamed("scaledFeatures", "features")

    val scaledDailyMetricsFullFitData = scalerModel.transform(dailyMetricsFullFitData)
      .drop("features")
      .withColumnRenamed("scaledFeatures", "features")

    // Released only after its last use, building the prediction rows.
    dailyMetrics.unpersist()

    // Bricks with at least one live product; only these can get a model.
    val bricks: Array[String] = productAttributes
      .select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .filter(col("livestatus")===1)
      .dropDuplicates()
      .collect.map(_.getString(0))

    // bricks split into groups that are fitted in parallel, one group after another
    var parBricks = new ListBuffer[ParArray[String]]
    // Slices of 6: e.g. 14 bricks give groups of 6, 6 and 2; bricks in a group run concurrently,
    // groups one after another.
    var i = 0
    while (i < bricks.length) {
      parBricks += bricks.slice(i, i + PARALLELIZATION + 1).par
      i = i + PARALLELIZATION + 1
    }

    parBricks.foreach(brickArray => brickArray.foreach(b => {
      val dailyMetricsBrickTrainingData = scaledDailyMetricsTrainingData.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === b)
      val dailyMetricsBrickFitData = scaledDailyMetricsFullFitData.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === b)

      // head(1) fetches at most one row; a brick lacking training or prediction rows gets no model
      // and no prediction folder.
      if (dailyMetricsBrickTrainingData.head(1).nonEmpty && dailyMetricsBrickFitData.head(1).nonEmpty) {

        // Gaussian family with identity link makes this a linear regression with L2 penalty 0.3.
        val glr = new GeneralizedLinearRegression()
          .setFamily("gaussian")
          .setLink("identity")
          .setLabelCol("label")
          .setFeaturesCol("features")
          .setMaxIter(1000)
          .setRegParam(0.3)

        val glrModel = glr.fit(dailyMetricsBrickTrainingData)

        val brickPredictedSale = glrModel.transform(dailyMetricsBrickFitData)
          .select(Constants.STANDARD_COL_NAMES.ITEM_ID, "prediction")

        // Each brick writes to a folder named by its hierarchy value.
        DFToParquet.putDF(s"$outputPath/A2PredictionsWithDateChange/$b", brickPredictedSale.coalesce(1))
      }
    }))

    predictedSale = ParquetToDF.getDF(s"$outputPath/A2PredictionsWithDateChange/*")

    val numberOfProducts = productAttributes
      .filter(col("livestatus") === 1)
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .count()

    // Every live product is kept; one without a prediction has null, which desc sorts last, so it
    // scores lowest. Score is (count - rank) / count; in a brick of 4 live products, ranks 1 to 4
    // give 0.75, 0.5, 0.25 and 0.
    predictedSale = productAttributes.filter(col("livestatus") === 1)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .join(predictedSale, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
      .filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY).isNotNull)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "prediction")
      .join(numberOfProducts, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
      .withColumn("PLPRelevanceA2", (col("count").cast(DoubleType) -
        row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
          .orderBy(desc("prediction"))).cast(DoubleType)) / col("count").cast(DoubleType))
      .withColumnRenamed("prediction", "predictionA2")
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID), col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY),
        col("PLPRelevanceA2").as("productRelevanceScoreAtBrickWithDateChange"),
        col("predictionA2").as("predictedProductSalesWithDateChange"))

  }

  /**
   * True for null, NaN or zero, which a ratio gets from missing or zero counts.
   */
  private def invalidValues(c: Column) = {
    c.isNull || c.isNaN || c === 0
  }

  override def save(): Unit = {
    // Writes whatever predictedSale holds, so doTransformations must have run first.
    DFToParquet.putDF("/data/ecomm/ajio/processed/PLPRelevanceWithDateChange", predictedSale)
  }

}
