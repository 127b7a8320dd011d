/*
 * Reads store sales from parquet and keeps only sales transactions dated within a configurable
 * range. setArguments must run before load, because load's date filter reads startDate and
 * endDate.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object OrdersRelatedDashboardFiles extends ArgumentsSetterUtils with BaseBlocks {

  var storeSales      : DataFrame = _
  var zoneWiseOrders  : DataFrame = _
  var startDate       : String    = _
  var endDate         : String    = _

  override def setArguments(): Unit = {
    // Each argument falls back to its built-in default when not supplied, and both bounds are
    // inclusive in load's date filter.
    startDate = setArgument("start_date", "2023-01-01")
    endDate = setArgument("end_date", "2023-07-31")
  }

  /**
   * load the datasets required for processing
   */
  def load(): Unit = {
    // The kept rows are those with transaction type "Sales" whose date lies between startDate and
    // endDate.
    storeSales = ParquetToDF.getDF(setInputPath("store_sales"))
                            .filter(col(TRAN_TYPE) === "Sales")
                            .filter(col(TRAN_DATE) >= startDate && col("tran_date") <= endDate)
  }

  def doTransformations(): Unit = {

  }

  def save(): Unit = {

  }
}
