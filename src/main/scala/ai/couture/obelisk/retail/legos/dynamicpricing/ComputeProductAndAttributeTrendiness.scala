package ai.couture.obelisk.retail.legos.dynamicpricing

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.customfunctions.{LoessInterpolatorCouture, TrendinessCalculator}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.StringType

/**
  * This class is responsible for computing trendiness of product, brick pairs.
  * Trendiness is computed based on historic daily sales stats.
  * It will give an idea if sales of a particular (product, brick) pair have been increasing or decreasing over time.
  */

object ComputeProductAndAttributeTrendiness extends ArgumentsSetterUtils with BaseBlocks {
  val NDaysOldDate: String = "2019-11-18"
  var attributesDailyInteractions: DataFrame = _
  var prodPivotedTable: DataFrame = _
  var productDailyInteractions: DataFrame = _
  var productDailyTrendiness: DataFrame = _
  var attributeDailyTrendiness: DataFrame = _

  def execute(args: Array[String]): Unit = {
    outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  override def load(): Unit = {
    productDailyInteractions =
      // Dates compare as strings, with the lower bound inclusive and the upper exclusive.
      ParquetToDF.getDF(s"/Archive/Analysis/processedData/biasedProductInteractionsMetricsPerDay")
        .filter(col(STANDARD_COL_NAMES.DATE) >= NDaysOldDate && col(STANDARD_COL_NAMES.DATE) < "2020-03-17")
        .select(col(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.BRICKID), col(STANDARD_COL_NAMES.DATE).cast(StringType),
          col("TotalPurchasesPerDay")).cache()

    // An empty range would leave no days, and head and max on the day list would throw.
    if ((productDailyInteractions.head(1).isEmpty))
      throw new Exception("[OUTOFBOUND]: DataFrame is empty:not enough to calculate trendiness")

  }

  override def doTransformations(): Unit = {
    productDailyTrendiness = compute(
      Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID), "TotalPurchasesPerDay",
      productDailyInteractions, outputPath + "productSalesTrendinessForAnalysis", STANDARD_COL_NAMES.DATE, "yyyy-MM-dd", "productTrendiness")
  }

  /**
    * Calculates the trendiness over a period of time for the given data. Following are the steps adopted:
    *
    * Convert the data into an array of observations for the entity and loess smoothen the array of observations to normalize noise.
    * Loess smoothing is done on the data to remove the noise from the data. This helps to find a clear trend in the data.
    * Calculate trendiness on the smoothened array.
  *
    * So we basically try to determine the trendiness of an entity. It could be a product or brick or attribute.
    *
    * @param trendinessEntities      Sequence of trendiness entities eg (productId, brickId) or (attributeKey, attributeValue, brickId)
    * @param observationColName      column on which trendiness will be computed. Trendiness is computed based on time series observations of this column in historic data
    * @param data                    historic trend data
    * @param tempDirectory           intermediate directory where computed trendiness will be saved.
    * @param dateColName             column that can be used to determine the day on which an event occurred
    * @param dateFormat              format of the date. eg yyyy-MM-dd
    * @param outputTrendinessColName name of the output trendiness column
  *
    */
  private def compute(trendinessEntities: Seq[String],
                      observationColName: String,
                      data: DataFrame,
                      tempDirectory: String,
                      dateColName: String,
                      dateFormat: String = "yyyy-MM-dd",
                      outputTrendinessColName: String = "trendiness"): DataFrame = {

    // The input is scanned more than once (distinct days, then pivot), so it is kept in memory.
    if (!data.storageLevel.useMemory) {
      data.persist()
    }
    // A plain string sort is chronological only for zero-padded formats such as yyyy-MM-dd. All
    // distinct days are collected on the driver.
    val daysList = data.select(dateColName).distinct().collect().map(_.getString(0)).toSeq.sorted
    val daysListArr = daysList.toArray
    val nextDay = DateTimeUtil.getFutureDateFromHere(1, daysList.max, dateFormat, dateFormat)
    // Trendiness at position i is labelled with the day after day i, and the day after the last
    // observed day is appended, so there are as many labels as days. Example: days 2019-11-18,
    // 2019-11-19 give labels 2019-11-19, 2019-11-20.
    val daysTrendsCalculated = (daysList.slice(1, daysList.length).++(Seq(nextDay))).toArray
    // Passing the day list keeps the pivot columns in chronological order and spares Spark a pass
    // to find them; first keeps one value when an entity has several rows for a day.
    val pivotedData: DataFrame = data.groupBy(trendinessEntities.head, trendinessEntities.tail: _*).pivot(dateColName, daysList)
      .agg(first(observationColName))

    // X positions 1..n line up with the entries of salesDayWise.
    val arrayIndices = (1 to daysList.length).map(_.toDouble).toArray
    val broadcastedArrayIndices = SparkConfig.getSparkSession().sparkContext.broadcast(arrayIndices).value
    var dataWithTrendinessArray = pivotedData
      .withColumn("salesDayWise", array(daysList.head, daysList.tail: _*))
      .withColumn("salesDayWise", col("salesDayWise").cast("array<double>"))
      .drop(daysList: _*)
      .withColumn("daysList", lit(daysListArr))
      .withColumn("loesssmoothenedSales", smoothenSales(broadcastedArrayIndices, daysList)(col("salesDayWise")))

    val trendinessCalculator = new TrendinessCalculator()

    // Persisted because the same result is written to the temp directory and then exploded.
    dataWithTrendinessArray = dataWithTrendinessArray.withColumn("trendinessArray", getTrendiness(trendinessCalculator)(col("loesssmoothenedSales")))
      .withColumn("daysTrendsCalculated", lit(daysTrendsCalculated)).persist()

    DFToParquet.putDF(tempDirectory, dataWithTrendinessArray)
    val trendinessPerEntity = dataWithTrendinessArray
      .withColumn("daytrendstuple", explode(zip()(col("daysTrendsCalculated"), col("trendinessArray"))))
      .withColumn(dateColName, col("daytrendstuple._1"))
      .withColumn("trendiness", col("daytrendstuple._2"))
      .withColumnRenamed("trendiness", outputTrendinessColName)
      .na.fill(0.0, Seq(outputTrendinessColName)).drop("daytrendstuple")

    val finalColumns: Seq[String] = trendinessEntities.++(Seq(dateColName, outputTrendinessColName)).toSeq
    trendinessPerEntity.select(finalColumns.head, finalColumns.tail: _*)
  }

  private def smoothenSales(arrayIndices: Array[Double], daysList: Seq[String]) = udf((trendiness: Seq[Double]) => {
    // A day with no row for an entity pivots to null and is counted as zero sales.
    val trendinessWithoutNulls = trendiness.map(el => if (el == null) 0.0 else el)
    // Bandwidth is the fraction of points in each local fit, aimed at about three points but never
    // below 0.1: 20 days give 0.15, while 40 days give 0.075, which is raised to 0.1.
    loessSmoothen(arrayIndices, trendinessWithoutNulls, math.max(0.1, 3 / trendiness.length.toDouble))
  })

  /**
    * Smoothen the data by applying Loess Smoothing. Loess smoothing is done on the data to remove the noise from the data.
    * This helps to find a clear trend in the data
  *
    * @param x array of integers from 1 to length of sales observations
    * @param y sales observations
    * @param t loess bandwidth parameter
    */
  private def loessSmoothen(x: Array[Double], y: Seq[Double], t: Double): Array[Double] = {

    val loessInterpolator = new LoessInterpolatorCouture(t, 2)
    loessInterpolator.smooth(x, y.toArray)
  }

  /**
   * Pairs by position; the longer side is cut to the length of the shorter.
   */
  private def zip() = udf((daysTrends: Seq[String], trendiness: Seq[Double]) => {
    daysTrends zip trendiness
  })

  private def getTrendiness(trendinessCalculator: TrendinessCalculator) = udf((observations: Seq[Double]) => {
    trendinessCalculator.calculate(observations.toArray)
  })

  override def save(): Unit = {
    DFToParquet.putDF(s"/Archive/Analysis/processedData/productSalesTrendiness/",
      productDailyTrendiness, partitionColumn = STANDARD_COL_NAMES.DATE)
  }
}
