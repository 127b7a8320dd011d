/*
 * Builds two simple per-SKU sales forecasts from monthly sales history, each stamped with a target
 * date and an algorithm label: last month's sales, and the mean of the last three months. The
 * object's vars hold shared state, so load must run before doTransformations, and that before
 * save.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, first, lit}

object GenerateHeuristicPredictions extends ArgumentsSetterUtils with BaseBlocks {

  var monthlySales: DataFrame = _
  var lastMonthHeuristicPredictions: DataFrame = _
  var last3MonthsHeuristicPredictions: DataFrame = _
  var targetDate: String = _

  override def setArguments(): Unit = {
    targetDate = setArgument("predictions_date", "2023-05-01")
  }

  def load(): Unit = {
    // Rows with any null are dropped before both forecasts, so a month whose sales value is null
    // is treated as absent and becomes 0 in the three-month average.
    monthlySales = ParquetToDF.getDF(setInputPath("monthlySales")).na.drop("any")
  }

  def doTransformations(): Unit = {

    //get last months sales only
    val lastMonthSales = monthlySales
      .filter(col("monthsInHis") === 0)

    //rename sales column to predicted
    lastMonthHeuristicPredictions = lastMonthSales
      .select("productsku", "sales")
      .withColumnRenamed("sales","predicted")
      .withColumn("date", lit(targetDate))
      .withColumn("Algorithm", lit("Last_Month_Heuristic"))
      .na.drop("any")

    //one sales column per month of the last three months, missing months as 0
    val last3MonthSales = monthlySales
      .filter(col("monthsInHis") < 3)
      .groupBy("productsku")
      .pivot("monthsInHis", Seq(0, 1, 2))
      .agg(first("sales").alias("sales"))
      .withColumnRenamed("0", "0_sales")
      .withColumnRenamed("1", "1_sales")
      .withColumnRenamed("2", "2_sales")
      .na.fill(0.0)

    // The divisor is always 3, so a SKU with sales 30, nothing, then 12 gets (30+0+12)/3 = 14.
    last3MonthsHeuristicPredictions = last3MonthSales
      .withColumn("predicted", (col("0_sales") + col("1_sales") + col("2_sales")) / lit(3.0))
      .select("productsku", "predicted")
      .withColumn("date", lit(targetDate))
      .withColumn("Algorithm", lit("Last_3Months_Heuristic"))
      .na.drop("any")

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("predictions_heuristic", "lastMonthHeuristicPredictions"),lastMonthHeuristicPredictions)
    DFToParquet.putDF(setOutputPath("predictions_heuristic_three_months", "last3MonthsHeuristicPredictions"),last3MonthsHeuristicPredictions)
  }



}
