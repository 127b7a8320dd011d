/*
 * Forecasts next-week purchase shares for attribute values within each item-hierarchy and
 * attribute-name group, using about a year of weekly purchase totals. load must run before
 * doTransformations, and doTransformations before save, because they pass data through the shared
 * DataFrame vars. The weekly totals are pivoted into one sales array per attribute value. Each
 * array is LOESS-smoothed, then given a decayed trend whose last value is added to last week's
 * sales. The results are normalized within each group and written under the current week.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.customfunctions.LoessInterpolatorCouture
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions._

import scala.collection.mutable
import math.max

object PredictBrickAttributeTrendiness extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Starts the window 375 days back; load keeps weeks from this one up to, but excluding, the
   * current week.
   */
  val oneYearOldDate = DateTimeUtil.getOldDate(375)
  val oneYearOldWeekYear = DateTimeMethods.getWeekOftheYear(oneYearOldDate);
  val currentWeekYear = DateTimeMethods.getWeekOftheYear(currDate);

  var attributesWeeklyInteractions: DataFrame = _
  var attributesWeeklyInteractionsPivoted: DataFrame = _
  var attributeWeeklyInfo: DataFrame = _
  var attributeCurrentWeekTrendiness: DataFrame = _

  override def load(): Unit = {
    attributesWeeklyInteractions = ParquetToDF.getDF("/data/ecomm/shopfront/processed/aggregatedAttributeWeeklyInteractions").filter(col("week") >= oneYearOldWeekYear && col("week") < currentWeekYear)
  }

  override def doTransformations(): Unit = {

    // Sorted distinct weeks set both the pivot column order and the array positions used later;
    // with no weeks in range, weeksList.head below throws.
    val weeksList = attributesWeeklyInteractions.select("week").
      distinct().
      sort(col("week")).
      collect.
      map(row => row.getString(0)).toSeq

    val weeksListArr = weeksList.toArray

    attributesWeeklyInteractionsPivoted = attributesWeeklyInteractions
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .pivot("week", weeksList)
      .agg(first("TotalPurchasesPerWeek"))

    // LOESS x positions 1.0 to n, one per week, so they match the sales array's length.
    val arrindex = 1 to weeksList.length map (_ * 1.0) toArray
    val windowBrickAttr = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)

    // Weeks with no row for an attribute value are null after the pivot.
    attributeWeeklyInfo = attributesWeeklyInteractionsPivoted
      .withColumn("salesWeekWise", array(weeksList.head, weeksList.tail: _*))
      .select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE, "salesWeekWise")
      .withColumn("weeksList", lit(weeksListArr))
      .withColumn("loesssmoothenedSales", smoothenSales(arrindex, weeksList)(col("salesWeekWise")))
      .withColumn("smoothenedSalesAndTrendiness", getTrendiness()(col("loesssmoothenedSales")))
      .withColumn("smoothenedSales", col("smoothenedSalesAndTrendiness._1"))
      .withColumn("attributeTrendiness", col("smoothenedSalesAndTrendiness._2"))
      .withColumn("attributeTrendinessOftheWeekNotNormalized", col("attributeTrendiness").getItem(weeksList.length - 1))
      .withColumn("lastWeekSales", col("salesWeekWise").getItem(weeksList.length - 1))
      .na.fill(0.0, Seq("lastWeekSales", "attributeTrendinessOftheWeekNotNormalized"))
      .withColumn("attributeTrendinessOftheWeekNotNormalized", when(col("attributeTrendinessOftheWeekNotNormalized").isNaN, 0.0).otherwise(col("attributeTrendinessOftheWeekNotNormalized")))
      .withColumn("predictedSales", greatest(col("attributeTrendinessOftheWeekNotNormalized") + col("lastWeekSales"), lit(0.0)))
      .withColumn("totalPredictedSales", sum("predictedSales").over(windowBrickAttr))
      .withColumn("predictedSalesNormalized", when(col("totalPredictedSales").===(0.0), 0.0).otherwise(col("predictedSales") / col("totalPredictedSales")))
      .withColumn("week", lit(currentWeekYear)).cache()

    attributeCurrentWeekTrendiness = attributeWeeklyInfo
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME), col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE), col("attributeTrendinessOftheWeekNotNormalized"), col("lastWeekSales"), col("predictedSales"), col("predictedSalesNormalized"), col("week"))

  }

  def smoothenSales(arrindex: Array[Double], weeksList: Seq[String]): UserDefinedFunction = udf((trendiness: Seq[Double]) => {

    // Replaces nulls with 0 before smoothing.
    val trendinessWithoutNulls = trendiness.map({ el => if (el == null) 0.0 else el })
    // The bandwidth is 3/n with a floor of 0.1, so 52 weeks gives 0.1 and 20 weeks gives 0.15.
    loessSmoothen(arrindex, trendinessWithoutNulls, max(0.1, 3.0 / (trendiness.length)))

  })

  def loessSmoothen(x: Array[Double], y: Seq[Double], t: Double): Array[Double] = {
    val loessInterpolator = new LoessInterpolatorCouture(t, 2)
    loessInterpolator.smooth(x, y.toArray)
  }

  // Exponentially smoothed sales, then a decayed running sum of the deviation from the previous smoothed value
  def getTrendiness(): UserDefinedFunction = udf((sales: Seq[Double]) => {
    val alpha = 0.2
    var smoothenedsales: mutable.Seq[Double] = new Array[Double](sales.length)
    for (i <- sales.indices) {
      if (i.==(0))
        // The first value has no predecessor and keeps only the (1 - alpha) share; for example,
        // input [10, 20] smooths to [8, 17.6].
        smoothenedsales(i) = (1 - alpha) * sales(i)
      else
        smoothenedsales(i) = alpha * smoothenedsales(i - 1) + (1 - alpha) * sales(i)
    }

    val decayCoeff = 0.9
    var trendiness: mutable.Seq[Double] = new Array[Double](smoothenedsales.length)

    for (i <- smoothenedsales.indices) {
      if (i.==(0))
        trendiness(i) = decayCoeff * (sales(i))
      else
        // Adds how far this input exceeds the previous smoothed value, then decays; for [10, 20]
        // the trend is 9, then 0.9*(9+20-8)=18.9.
        trendiness(i) = decayCoeff * (trendiness(i - 1) + sales(i) - smoothenedsales(i - 1))
    }

    (smoothenedsales, trendiness)
  })

  override def save(): Unit = {
    // Both outputs are keyed by current week; the second holds every intermediate column.
    DFToParquet.putDF(s"/data/ecomm/shopfront/processed/PredictedBrickAttributeTrendiness/$currentWeekYear", attributeCurrentWeekTrendiness)
    DFToParquet.putDF(s"/data/ecomm/shopfront/processed/PredictedBrickAttributeTrendinessForAnalysis/$currentWeekYear", attributeWeeklyInfo)
  }
}
