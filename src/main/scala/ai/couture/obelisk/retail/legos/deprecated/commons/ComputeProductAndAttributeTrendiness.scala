/*
 * Computes per-day sales trendiness over a recent window for each product within its brick and for
 * each brick attribute value, smoothing every daily purchase series with loess before scoring it.
 * The lifecycle is setArguments, then load, then doTransformations, then save, and the steps pass
 * data through the object's vars. load fills the windowed product sales and the renamed attribute
 * table. doTransformations sums attribute sales from them and sends both series through compute,
 * and save writes the two results partitioned by date. compute pivots rows into one array per
 * entity, smooths and scores it, then explodes the scores back to one row per entity and day.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.customfunctions.{LoessInterpolatorCouture, TrendinessCalculator}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import ai.couture.obelisk.retail.legos.HyperParams.ProductAttributeTrendinessParams._

/**
 * Computes trendiness at product and attribute level
 * Uses Loess Smoothening on the daily sales before the trendiness computation
 */
object ComputeProductAndAttributeTrendiness extends ArgumentsSetterUtils with BaseBlocksRevised {

  var oldDate: String = _
  var actualCurrentDate: String = ""
  var attributesDailyInteractions: DataFrame = _
  var prodPivotedTable: DataFrame = _
  var productDailyInteractions: DataFrame = _
  var productDailyTrendiness: DataFrame = _
  var attributeDailyTrendiness: DataFrame = _

  override def setArguments(): Unit = {
    // Window length in days, checked with gt(0.0), that load uses to find the first day of the
    // window.
    HyperParams.ProductAttributeTrendinessParams.daysForProductAttrTrendiness = setArgument("daysForProductAttributeTrendiness", HyperParams.ProductAttributeTrendinessParams.daysForProductAttrTrendiness, gt(0.0), taskConfigs)
  }

  override def load(): Unit = {
    productDailyInteractions = ParquetToDF.getDF(setInputPath("biasedProductInteractionsMetricsPerDay", taskConfigs))

    oldDate = {
      // Start of the window: daysForProductAttrTrendiness days before currDate, with input and
      // output both in yyyy-MM-dd.
      DateTimeUtil.getOldDateFromHere(daysForProductAttrTrendiness, currDate, "yyyy-MM-dd", "yyyy-MM-dd")
    }
    // The window includes oldDate but excludes currDate. Dates become strings because compute
    // names pivot columns after them, and the frame is persisted because both product and
    // attribute computations reuse it.
    productDailyInteractions = productDailyInteractions
      .filter(col(DATE) >= oldDate && col(DATE) < currDate)
      .select(col(PRODUCTID), col(BRICKID), col(DATE).cast(StringType), col("TotalPurchasesPerDay").cast(DoubleType)).persist()

    // Stops early when the window has no sales rows, since compute takes daysList.max, which has
    // no value for an empty day list.
    if (productDailyInteractions.rdd.isEmpty())
      throw new Exception("[OUTOFBOUND]: DataFrame is empty:not enough to calculate trendiness");

    // Columns are renamed so the join in doTransformations matches on PRODUCTID and BRICKID.
    prodPivotedTable = ParquetToDF.getDF(setInputPath("pivoted_prod_attributes_legos", taskConfigs))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, ATTRIBUTE_VALUE)
      .toDF(PRODUCTID, BRICKID, ATTRIBUTE_NAME, ATTRIBUTE_VALUE)
  }

  override def doTransformations(): Unit = {
    productDailyTrendiness = compute(Seq(PRODUCTID, BRICKID), "TotalPurchasesPerDay", productDailyInteractions, setOutputPath("productSalesTrendinessForAnalysis", "productSalesTrendinessForAnalysis", taskConfigs), DATE, "yyyy-MM-dd", "productTrendiness")

    // attributeDailyTrendiness
    attributesDailyInteractions = productDailyInteractions.join(prodPivotedTable, Seq(PRODUCTID, BRICKID), "inner")
      .filter(col(ATTRIBUTE_VALUE).isNotNull)
      .groupBy(BRICKID, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, DATE)
      .agg(sum("TotalPurchasesPerDay").as("TotalPurchasesPerDay"))

    attributeDailyTrendiness = compute(Seq(BRICKID, ATTRIBUTE_NAME, ATTRIBUTE_VALUE), "TotalPurchasesPerDay", attributesDailyInteractions, setOutputPath("attributeSalesTrendinessForAnalysis", "attributeSalesTrendinessForAnalysis", taskConfigs), DATE, "yyyy-MM-dd", "attributeTrendiness")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("productSalesTrendiness", "productSalesTrendiness", taskConfigs), productDailyTrendiness, partitionBy = DATE)
    DFToParquet.putDF(setOutputPath("attributeSalesTrendiness", "attributeSalesTrendiness", taskConfigs), attributeDailyTrendiness, partitionBy = DATE)
  }

  /**
   * Days left null by the pivot count as zero sales. The bandwidth is the fraction of points used
   * in each local fit, kept to at least 3 points: 10 days gives 3/10 = 0.3, while 60 days gives
   * 0.05, which is raised to the 0.1 floor.
   */
  private def smoothenSales(arrayIndices: Array[Double], daysList: Seq[String]) = udf((trendiness: Seq[Double]) => {
    val trendinessWithoutNulls = trendiness.map(el => if (el != null) el else 0.0)
    loessSmoothen(arrayIndices, trendinessWithoutNulls, math.max(0.1, 3.0 / trendiness.length))
    //here, i take a minimum bandwidth of atleast 3 data points to apply loess smoothening
  })

  private def loessSmoothen(x: Array[Double], y: Seq[Double], t: Double): Array[Double] = {
    val loessInterpolator = new LoessInterpolatorCouture(t, 2)
    loessInterpolator.smooth(x, y.toArray)
  }

  private def compute(trendinessEntities: Seq[String], observationColName: String, data: DataFrame, tempDirectory: String, dateColName: String, dateFormat: String = "yyyy-MM-dd", outputTrendinessColName: String = "trendiness"): DataFrame = {
    //if the data is not persisted already, persist it
    if (!data.storageLevel.useMemory) data.persist
    //get all days in sorted order
    val daysList = data.select(dateColName).distinct.collect.map(x => x.getString(0)).toSeq.sorted
    val daysListArr = daysList.toArray

    //prepare the array tracking the days for which we have calculated trend
    //remove the first day from this list, and add one next day
    val nextDay = DateTimeUtil.getFutureDateFromHere(1, daysList.max, dateFormat, dateFormat)
    // For days d1..dn this gives d2..dn plus the day after dn, so it has n entries. The zip later
    // labels trendiness value i with day d(i+1).
    val daysTrendsCalculated = (daysList.slice(1, daysList.length) ++ Seq(nextDay)).toArray

    //pivot the data on the date col
    val pivotedData = data.groupBy(trendinessEntities.head, trendinessEntities.tail: _*).pivot(dateColName, daysList).agg(first(observationColName))

    //convert the sequence of sales to an array of sales and apply loess smoothening
    val arrayIndices = (1 to daysList.length).map(_.toDouble).toArray
    val broadcastedArrayIndices = SparkConfig.getSparkSession().sparkContext.broadcast(arrayIndices).value
    var dataWithTrendinessArray = pivotedData
      .withColumn("salesDayWise", array(daysList.map(x => col(x).cast(DoubleType)): _*))
      .drop(daysList: _*).withColumn("daysList", lit(daysListArr))
      .withColumn("loesssmoothenedSales", smoothenSales(broadcastedArrayIndices, daysList)(col("salesDayWise")))

    // calculate trendiness
    val trendinessCalculator = new TrendinessCalculator
    dataWithTrendinessArray = dataWithTrendinessArray
      .withColumn("trendinessArray", getTrendiness(trendinessCalculator)(col("loesssmoothenedSales")))
      .withColumn("daysTrendsCalculated", lit(daysTrendsCalculated))
      .persist()

    // Writes the array form, one row per entity holding every day, to the analysis path before
    // exploding.
    DFToParquet.putDF(tempDirectory, dataWithTrendinessArray)
    //finally, convert back trendiness to row wise entries with one row containing info for one entity on a specific day
    val trendinessPerEntity = dataWithTrendinessArray
      .withColumn("daytrendstuple", explode(zip()(col("daysTrendsCalculated"), col("trendinessArray"))))
      .withColumn(dateColName, col("daytrendstuple._1")).withColumn("trendiness", col("daytrendstuple._2"))
      .withColumnRenamed("trendiness", outputTrendinessColName).na.fill(0.0, Seq(outputTrendinessColName))
      .drop("daytrendstuple")
    val finalColumns = trendinessEntities ++ Seq(dateColName, outputTrendinessColName)
    trendinessPerEntity.select(finalColumns.head, finalColumns.tail: _*)
  }

  // pairs each day with the trendiness computed for it
  private def zip() = udf((daysTrends: Seq[String], trendiness: Seq[Double]) => daysTrends zip trendiness)

  /**
   * Runs the calculator on each entity's smoothed series. The resulting array is what gets zipped
   * with daysTrendsCalculated.
   */
  private def getTrendiness(trendinessCalculator: TrendinessCalculator) = udf((observations: Seq[Double]) => trendinessCalculator.calculate(observations.toArray))

}
