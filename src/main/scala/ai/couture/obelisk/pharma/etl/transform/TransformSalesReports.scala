/*
 * Converts a monthly sales-report CSV into parquet rows with the standard transaction columns.
 * load reads the CSV into rawSalesReports, doTransformations reshapes it into
 * transformedSalesReports, and save writes that result, so the three must run in that order. Until
 * load runs, both DataFrame fields are null.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TransformSalesReports extends ArgumentsSetterUtils with BaseBlocks{
  var rawSalesReports: DataFrame = _
  var transformedSalesReports: DataFrame = _

  // Maps a month name to its two-digit month number
  val getMonthNumber = udf((month: String) => monthMap(month))

  override def load(): Unit = {
    // Keeps only rows whose Billing Quantity is above zero, so zero, negative and null quantities
    // are dropped.
    rawSalesReports = CSVToDF.getDF(setInputPath("raw_sales_reports", taskConfigs)).filter(col("Billing Quantity") > 0)
  }

  override def doTransformations(): Unit = {
    // Renaming to Year lets the SQL concat refer to it by that name. For example, March gives
    // Year-03-01. Constant columns fill fields the report lacks.
    transformedSalesReports = rawSalesReports
      .withColumnRenamed("Year of Billing Date", "Year")
      .withColumn("MonthNumber", getMonthNumber(col("Month of Billing Date")))
      .withColumn(STANDARD_COL_NAMES.TRAN_DATE, expr("concat(Year, '-', MonthNumber, '-01')"))
      .drop("MonthNumber")
      .select(
        lit("Sales").alias(STANDARD_COL_NAMES.TRAN_TYPE),
        lit("Not Available").alias(STANDARD_COL_NAMES.TRAN_NO),
        col("Article").alias(STANDARD_COL_NAMES.SAP_ID),
        col("Site").alias(STANDARD_COL_NAMES.BR_CODE),
        lit("Not Available").alias(STANDARD_COL_NAMES.MFAC_NAME),
        lit("Not Available").alias(STANDARD_COL_NAMES.BRAND_NAME),
        col("Article Description").alias(STANDARD_COL_NAMES.ITEM_NAME),
        col("Billing Quantity").alias(STANDARD_COL_NAMES.TOT_QTY),
        col("Net Sales WOT").alias(STANDARD_COL_NAMES.NET_AMOUNT),
        col("Cost").alias(STANDARD_COL_NAMES.DET_COGS_AMOUNT),
        col(STANDARD_COL_NAMES.TRAN_DATE))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_sales_reports", "MonthlySalesReports", taskConfigs), transformedSalesReports)
  }

  /**
   * Any month name not spelled exactly as a key here makes the lookup throw, which fails the job.
   */
  val monthMap: Map[String, String] = Map("January" -> "01", "February" -> "02", "March" -> "03", "April" -> "04", "May" -> "05", "June" -> "06", "July" -> "07", "August" -> "08",
    "September" -> "09", "October" -> "10", "November" -> "11", "December" -> "12")

}
