/*
 * Builds sliding-window training samples and a test set for a dynamic pricing model from
 * per-product daily metrics. execute sets outputPath, then runs load, doTransformations and save
 * in that order; all the work and every write happen in doTransformations. For each day offset, a
 * window of dataPointBatchSize days plus one label day is pivoted into one row per product and
 * brick, with columns named feature plus day index. That row is joined with the label day's buy
 * count and written under its own offset path. Those samples are then read back together as
 * TrainingData, while the window ending on currentDate becomes TestingData.
 */
package ai.couture.obelisk.retail.legos.dynamicpricing

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, functions}

object GenerateTrainingAndTestDataDynamicPricing extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * This is the train/test data generation block where we prepare the test data and training data set
   */

  // TODO : Externalise those params, read them from the conf file
  val noOfTrainingDays: Int = 118
  val dataPointBatchSize = 7
  /**
   * Order matters: posexplode positions index into this array through posToFeature, so the array
   * column must list features in this same order.
   */
  val features = Array[String]("pdp", "cart", "buy", "aggdiscount", "mrp", "productTrendiness")
  /**
   * These three keep only window days 0 to 6, while featTrainWithCurrDay keeps only day 7, the
   * label day, so price-side values of the predicted day are inputs.
   */
  val featTrainWithoutCurrDay = Array[String]("pdp","cart","buy")
  val featTrainWithCurrDay = Array[String]("aggdiscount","mrp","productTrendiness")
  var dailyMetrics: DataFrame = _
  var productAttributes: DataFrame = _

  def execute(args: Array[String]): Unit = {
    // Used as a raw prefix in string concatenation, so it needs its own trailing separator.
    outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  override def load(): Unit = {
    // TODO : Invoke Latest Partition from Parquet Util
    dailyMetrics = ParquetToDF.getDF("/Archive/Analysis/processedData/dailyCombinedMetrics").withColumnRenamed(
      "PDPCountPerDay","pdp").withColumnRenamed("TotalAddToCartPerDay","cart").withColumnRenamed(
      "TotalPurchasesPerDay","buy")
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).persist()
  }

  override def doTransformations(): Unit = {
    // TODO : Externalise those dates, read them from the conf file
    val currentDate = "2020-03-16"

    val fitDataStartDate = DateTimeUtil.getOldDateFromHere(dataPointBatchSize,currentDate,"yyyy-MM-dd","yyyy-MM-dd")
    val fitDataEndDate = DateTimeUtil.getOldDateFromHere(1,currentDate,"yyyy-MM-dd","yyyy-MM-dd")

    val trainDataStart = DateTimeUtil.getOldDateFromHere(noOfTrainingDays,currentDate,"yyyy-MM-dd","yyyy-MM-dd")
    val trainDataEnd = DateTimeUtil.getFutureDateFromHere(dataPointBatchSize-1,trainDataStart,"yyyy-MM-dd")
    val trainDataLabel = DateTimeUtil.getFutureDateFromHere(1,trainDataEnd,"yyyy-MM-dd")

    // Extracting features for training data
    val coreFeatureArray = features
    // Example: position 2 maps to "buy", and with dayfrom 3 the pivot column becomes "buy3".
    val posToFeature = udf((pos: Int) => coreFeatureArray(pos))
    val featArrayWithoutCurrDay = for{ cf <- coreFeatureArray
                     day <- (0 until dataPointBatchSize) if featTrainWithoutCurrDay.contains(cf)} yield {cf + day.toString}
    val featArrayWithCurrDay = for{cf <- coreFeatureArray
                                   if featTrainWithCurrDay.contains(cf)} yield {cf + dataPointBatchSize.toString}
    // Yields pdp0..pdp6, cart0..cart6, buy0..buy6, aggdiscount7, mrp7 and productTrendiness7, 24
    // columns; pivoting on this fixed list drops other combinations such as buy7 or mrp0.
    val featureArray = featArrayWithoutCurrDay ++ featArrayWithCurrDay
    // Runs offsets 0 to 110 concurrently; each writes under its own day-numbered path, so outputs
    // never collide.
    for (day <- (0 until noOfTrainingDays - dataPointBatchSize).par) {
      val trainDataStartDate = DateTimeUtil.getFutureDateFromHere(day,trainDataStart,"yyyy-MM-dd")
      val trainDataEndDate = DateTimeUtil.getFutureDateFromHere(day,trainDataEnd,"yyyy-MM-dd")
      val trainDataLabelDate = DateTimeUtil.getFutureDateFromHere(day,trainDataLabel,"yyyy-MM-dd")

      // The range includes the label date, so dayfrom runs 0 to 7.
      var dailyMetricsTrainingDataFeatures = dailyMetrics
        .filter(col(DATE).between(trainDataStartDate, trainDataLabelDate))
        .withColumn("dayfrom", datediff(col(DATE),lit(trainDataStartDate)))

      // Days a product lacks become null pivot cells; they are zeroed only after the label join.
      dailyMetricsTrainingDataFeatures =  dailyMetricsTrainingDataFeatures
        .withColumn("features", array(coreFeatureArray.head, coreFeatureArray.tail: _*))
        .select(col(PRODUCTID), col(BRICKID), col("dayfrom"), posexplode(col("features")).as(Seq("pos","features")))
        .withColumn("pos", concat(posToFeature(col("pos")), col("dayfrom")))
        .groupBy(PRODUCTID, BRICKID)
        .pivot("pos",featureArray)
        .agg(functions.first("features", true))
        .persist()

      DFToParquet.putDF(outputPath + s"TrainingDataWithColumnNames/$day",dailyMetricsTrainingDataFeatures)

      // Extracting features for training labels
      val dailyMetricsTrainingDataLabels = dailyMetrics
        .filter(col(DATE) === trainDataLabelDate)
        .withColumn("buy",coalesce(col("buy"),lit(0f)))
        .select(PRODUCTID, BRICKID, "buy", DATE)
        .na.fill(0.0)

      // Build Training Data with labels
      val dailyMetricsTrainingData = dailyMetricsTrainingDataLabels
        .join(dailyMetricsTrainingDataFeatures,Seq(PRODUCTID, BRICKID))
        .withColumnRenamed("buy","label")
        .na.fill(0.0)

      //Save training data for the day
      DFToParquet.putDF(outputPath + s"TrainingDataSample/$day",dailyMetricsTrainingData)
      // Released only after both writes, since the features frame is used twice.
      dailyMetricsTrainingDataFeatures.unpersist()
    }

    // dayfrom is measured from fitDataStartDate so that currentDate lines up with the day-7
    // columns used in training.
    var dailyMetricsFullFitDataBuild = dailyMetrics
      .filter(col(DATE).between(fitDataStartDate, currentDate))
      .withColumn("dayfrom", datediff(col(DATE),lit(fitDataStartDate)))
      .na.fill(0.0)

    // Read only after the parallel loop finishes; the wildcard gathers every offset's sample.
    val trainingData = ParquetToDF.getDF(outputPath+"TrainingDataSample/*")

    dailyMetricsFullFitDataBuild = dailyMetricsFullFitDataBuild
      .withColumn("features", array(coreFeatureArray.head, coreFeatureArray.tail: _*))
      .select(col(PRODUCTID), col(BRICKID), col("dayfrom"), posexplode(col("features")).as(Seq("pos","features")))
      .withColumn("pos", concat(posToFeature(col("pos")), col("dayfrom")))
      .groupBy(PRODUCTID, BRICKID)
      .pivot("pos",featureArray)
      .agg(functions.first("features", true))
      .na.fill(0.0)

      // Save Training and Testing Data
      DFToParquet.putDF(outputPath+s"TrainingData",trainingData)
      DFToParquet.putDF(outputPath+s"TestingData",dailyMetricsFullFitDataBuild)

  }

  /**
   * Left empty because doTransformations already writes every output.
   */
  override def save(): Unit = {
  }

  // This is to Pad zeros for days when we don't have any details for the product.
  def padZeros(maxLen: Int) = udf((arr: Seq[Double]) => if (arr == null) Seq.fill(maxLen)(0d) else
    arr ++ Seq.fill(maxLen - arr.length)(0d))

  /**
   * A null array becomes l zeros; otherwise each NaN is replaced with 0.
   */
  private def convertNaNtoZero() = udf((l: Int, arr: Seq[Double]) => {
    if (arr == null) Array.ofDim[Double](l).toSeq else arr.map(x => if (x.isNaN || x == null) 0d else x)
  })
}
