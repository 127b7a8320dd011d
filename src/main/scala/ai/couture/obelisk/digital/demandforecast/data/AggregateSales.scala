/*
 * Sums sales quantity per group of columns within a date range. The shared sales frame is read in
 * load, replaced by its aggregate in doTransformations and written as parquet in save, so these
 * run in that order after setArguments.
 */
package ai.couture.obelisk.digital.demandforecast.data

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.digital.Constants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}

object AggregateSales extends ArgumentsSetterUtils with BaseBlocks {

  var sales: DataFrame = _

  var groupCols: Array[String] = _
  var startDate: String = _
  var endDate: String = _

  override def setArguments(): Unit = {
    groupCols =  setArgument("group_cols", Array(ARTICLE_ID, PINCODE, CHANNEL))
    startDate = setArgument("start_date", "2021-01-01" )
    val currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd")
    // End date defaults to today in the same yyyy-MM-dd form as start_date, so both string bounds
    // compare alike.
    endDate = setArgument("end_date", currentDate)
  }

  override def load(): Unit = {
    sales = ParquetToDF.getDF(setInputPath("sales"))
      .select((Array(QUANTITY) ++ groupCols).map(col): _*)
  }

  override def doTransformations(): Unit = {

    // Both bounds are inclusive, and the sum keeps the QUANTITY column name.
    sales = sales.filter(col(DATE)
      .between(startDate, endDate))
      .groupBy(groupCols.map(col): _*)
      .agg(sum(QUANTITY).as(QUANTITY))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("aggregated_sales","AggregatedSales"), sales)
  }

}
