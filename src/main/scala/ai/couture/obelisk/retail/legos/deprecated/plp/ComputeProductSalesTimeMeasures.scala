/*
 * Computes per-item purchase time-series measures over roughly the last month and writes them to
 * parquet. Execute takes the output path from the first argument, then calls load,
 * doTransformations and save in that order, passing data through the mutable DataFrame fields.
 * Load reads daily purchase counts within the date window and finds the hierarchies with enough
 * live items. doTransformations keeps only those hierarchies, builds one purchase array per item
 * and passes it to TimeSeriesMeasures.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.timeseries.TimeSeriesMeasures
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{array, coalesce, col, countDistinct, first, lit, udf}
import org.apache.spark.sql.DataFrame

import scala.collection.mutable

object ComputeProductSalesTimeMeasures extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Both dates are computed once, when the object first initialises, so every execute call in the
   * same JVM uses the same window.
   */
  val yesterdayDate: String = DateTimeUtil.getOldDate(1)
  val oneMonthOldDate: String = DateTimeUtil.getOldMonthDate(1)

  var dailyIntMetrics: DataFrame = _
  var timeSeriesMeasuresData: DataFrame = _
  var validBricks: DataFrame = _

  def execute(args: Array[String]): Unit = {
    outputPath = args(0)
    load()
    doTransformations()
    save()
  }

  override def load(): Unit = {
    dailyIntMetrics = ParquetToDF
      .getDF(Constants.PRODUCT_INTERACTION_METRICS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,
        Constants.STANDARD_COL_NAMES.DATE,
        "TotalPurchasesPerDay")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) between(oneMonthOldDate, yesterdayDate))

    // Keeps only hierarchies with at least 2000 distinct live item ids, so a hierarchy with 1999
    // is dropped; distinct leaves one row per hierarchy.
    validBricks = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .transform(filterLiveProducts)
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.ITEM_ID).as("numliveproducts"))
      .filter(col("numliveproducts") >= 2000)
      .select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .distinct()
  }

  override def doTransformations(): Unit = {
    dailyIntMetrics = dailyIntMetrics
      .join(validBricks, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
    // Each date becomes a pivot column in list order, so an array index is the day offset from
    // oneMonthOldDate, and a date with no row for an item holds -1.
    val daysList = DateTimeUtil.getDatesBetweenTwoDates(oneMonthOldDate, currDate)
    val timeSeriesInput = dailyIntMetrics
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .pivot(Constants.STANDARD_COL_NAMES.DATE, daysList)
      .agg(coalesce(first("TotalPurchasesPerDay"), lit(-1)))
      .na.fill(-1, daysList) // a day without a row comes out of the pivot as null, not -1
      .withColumn("purchaseArray", array(daysList.map(x => col(x)): _*))
      .withColumn("purchaseArray", getValidValues(col("purchaseArray")))
      .drop(daysList: _*)

    val tsMeasures = new TimeSeriesMeasures()
      .setInputCol("purchaseArray")
      .setOutputCol("timeSeriesFeatureValues")

    timeSeriesMeasuresData = tsMeasures.createTimeSeriesFeatureData(timeSeriesInput)
  }

  // Drops the leading days without data (-1) and turns the remaining -1 gaps into 0
  def getValidValues: UserDefinedFunction = udf((arr: mutable.WrappedArray[Double]) => {
    val arr1 = arr.toArray
    // Example: [-1, -1, 3, -1, 2] starts at index 2 and yields [3, 0, 2], while an array of only
    // -1 values yields [0.0].
    val stripFromHere = arr1.indexWhere(_ >= 0)
    if (stripFromHere == -1) Array(0.0)
    else arr1.slice(stripFromHere, arr1.length).map(p => if (p == -1.0) 0.0 else p)
  })

  override def save(): Unit = {
    DFToParquet.putDF(s"$outputPath/TimeSeriesMeasures", timeSeriesMeasuresData)
  }
}
