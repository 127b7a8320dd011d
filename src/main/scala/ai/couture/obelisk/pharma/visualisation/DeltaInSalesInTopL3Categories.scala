/*
 * Reads sales, store and product data, keeps sales rows dated from startDate to endDate, and
 * totals units sold per store, category hierarchy and month for the k L3 categories with the most
 * units. setArguments must run before load, because load derives startDate from endDate. The
 * DataFrame fields carry results from doTransformations to save.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Calculates the month-wise sales for the top K L3 categories across the top 100 stores.
 */
object DeltaInSalesInTopL3Categories extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Not read from configuration; load derives it from endDate and numOfDaysToConsider.
   */
  var startDate: String = _
  var endDate: String = _
  var numOfDaysToConsider: Int = _
  var k: Int = _
  var top100Stores, productDetails, sales, rankMonth, topKL3Categories, finalSales, topKL3Sales: DataFrame = _

  override def setArguments(): Unit = {
    endDate = setArgument("end_date", "2023-06-30")(implicitly, taskConfigs)
    numOfDaysToConsider = setArgument("num_of_days_to_consider", 364)(implicitly, taskConfigs)
    k = setArgument("k", 10)(implicitly, taskConfigs)
  }

  override def load(): Unit = {
    // The window of sales considered ends at endDate and spans numOfDaysToConsider days
    startDate = DateTimeUtil.getOldDateFromHere(numOfDaysToConsider, endDate, "yyyy-MM-dd", "yyyy-MM-dd")
    top100Stores = CSVToDF.getDF(Constants.TOP100_STORE_DATA_PATH)
    productDetails = ParquetToDF.getDF(Constants.PRODUCT_DETAILS)
    // The bounds are compared as strings, and between includes both ends.
    sales = ParquetToDF.getDF(Constants.SALES_DATA_PATH)
      .filter(col(TRAN_DATE).between(startDate, endDate) && col(TRAN_TYPE) === "Sales")
  }

  override def doTransformations(): Unit = {
    // yr_month joins the first two dash-separated parts of TRAN_DATE, so "2023-06-15" becomes
    // "2023-06"; the inner joins drop sales whose store is not in top100Stores or whose product
    // has no details.
    sales = sales
      .withColumn("yr_month", concat(split(col(TRAN_DATE), "-")(0), lit("-"), split(col(TRAN_DATE), "-")(1)))
      .join(top100Stores, Seq(BR_CODE), "inner")
      .join(productDetails, Seq(SAP_ID, ITEM_NAME), "inner")

    // The latest month gets month_rank 1; the window has no partition, so Spark ranks every row in
    // one partition.
    rankMonth = sales.select("yr_month").distinct().withColumn("month_rank", row_number().over(Window.orderBy(desc("yr_month"))))

    // row_number breaks ties in unitsSold in no fixed order, so at most k categories are kept.
    topKL3Categories = sales.groupBy(L3).agg(sum("tot_qty").as("unitsSold"))
      .withColumn("l3Rank", row_number().over(Window.orderBy(desc("unitsSold"))))
      .filter(col("l3Rank") <= k)
      .select(L3)

    topKL3Sales = sales.join(rankMonth, Seq("yr_month"), "inner")
      .join(topKL3Categories, Seq(L3), "inner")

    finalSales = topKL3Sales.groupBy(ZONE, STATE, CITY, BR_CODE, L0, L1, L2, L3, "yr_month")
      .agg(sum("tot_qty").as("totalUnitsSold"))

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("top_L3_sales_path", "TopL3Sales", taskConfigs), finalSales)

  }

}
