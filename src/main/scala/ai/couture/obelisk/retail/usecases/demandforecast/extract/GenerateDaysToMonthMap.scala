/*
 * Builds a table that maps each distinct checkout date to its year-month and to a month index
 * measured against the prediction month. load keeps only checkout rows with a user, product and
 * SKU and a positive quantity and revenue. doTransformations ranks their dates by month. save
 * writes the result to Parquet. The steps share state through object fields, so they must run in
 * that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, PRODUCTID, PRODUCTSKU, QUANTITY, USERID}
import ai.couture.obelisk.commons.io.{ParquetToDF, ArgumentsSetterUtils, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DateTimeUtil.getNumOfMonthsBetweenTwoDates
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, dense_rank, desc, lit, substring}

object GenerateDaysToMonthMap extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDB: DataFrame = _
  var daysToMonthMap: DataFrame = _
  private var predictionMonth: String = _

  override def setArguments(): Unit = {
    // Expected as year-month text, because "-01" is appended to it to form a first-of-month date.
    predictionMonth = setArgument("prediction_month", "2023-05")
  }

  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(setInputPath("interactions_db"))
      .filter(col("event").===("Checkout") &&
        col(USERID).isNotNull &&
        col(PRODUCTID).isNotNull &&
        col(QUANTITY) > 0 &&
        col("booked_rev") > 0 &&
        col(PRODUCTSKU).isNotNull)
  }

  override def doTransformations(): Unit = {
    daysToMonthMap = interactionsDB.select(DATE)
      .distinct()
      .withColumn("month", substring(col(DATE), 1, 7))
      .withColumn("monthsInHis", dense_rank().over(Window.orderBy(desc("month"))) - 1)

    // Shift month indices so that they are relative to the prediction month
    if(!daysToMonthMap.filter(col("monthsInHis").===(0)).select("month").head(1).isEmpty) {
      // This is reached only when some checkout exists; with no rows the indices are never
      // shifted.
      val recentMonth = daysToMonthMap.filter(col("monthsInHis").===(0)).select("month").head(1)(0).getString(0)
      // One more than the month gap returned here is subtracted from every index, so each index is
      // re-based onto the prediction month.
      val predictionMonthRank = getNumOfMonthsBetweenTwoDates(s"$predictionMonth-01", s"$recentMonth-01") + 1
      daysToMonthMap = daysToMonthMap.withColumn("monthsInHis", col("monthsInHis") - lit(predictionMonthRank))
    }
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("days_to_month_map", "daysToMonthMap"), daysToMonthMap)
  }
}
