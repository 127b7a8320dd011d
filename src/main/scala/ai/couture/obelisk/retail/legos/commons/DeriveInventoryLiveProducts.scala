/*
 * Builds a daily per-item total of available quantity for live articles and appends it,
 * partitioned by date, to a history that grows on each run. load reads the inventory history,
 * doTransformations picks the first date still missing from the output and aggregates from there,
 * and save appends the result. load must run before doTransformations, which reads
 * inventoryHistoryLegos.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil.getFutureDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.functions._

object DeriveInventoryLiveProducts extends ArgumentsSetterUtils with BaseBlocks {

  var isFirstRun: Boolean = true
  var startDate = ""
  var inventoryHistoryLegos: DataFrame = null
  var liveProductsInventoryHistory: DataFrame = null

  override def load(): Unit = {
    inventoryHistoryLegos = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .select(
        STANDARD_COL_NAMES.ITEM_ID,
        "article_live_flag",
        STANDARD_COL_NAMES.DATE,
        "availablequantity"
      )

  }

  override def doTransformations(): Unit = {
    //This will identify if this is the first run to calculate Bulk Inventory
    if (HdfsUtils.existPath(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)) {
      isFirstRun = false
      //get the latest date calculated and add 1 day for start date
      val latestProductLevelInventoryDate = HdfsUtils.getListOfFiles(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .map(m => m.getName).filter(n => (n != "_SUCCESS")).sorted.reverse(0).split("=")(1)
      startDate = getFutureDateFromHere(days = 1, date = latestProductLevelInventoryDate, outputFormat = "yyyy-MM-dd")
    } else {
      // With no output yet, start from the earliest input partition so the whole history is
      // processed.
      val inventory_all_dates = HdfsUtils.getListOfFiles(Constants.INVENTORY_HISTORY_LEGOS_PATH)
        .map(_.getName)
        .filter(n => n != "_SUCCESS")
        .sorted
      startDate = inventory_all_dates(0).split("=")(1)
    }

    liveProductsInventoryHistory = inventoryHistoryLegos
      .filter(
        col("article_live_flag").===("Y")
          && col(STANDARD_COL_NAMES.DATE) >= startDate
      )
      .groupBy(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ITEM_ID)
      .agg(sum("availablequantity").as("availablequantity"))

  }

  override def save(): Unit = {
    // Append adds only dates from startDate onward, one day past the last written date, so earlier
    // partitions are left as they are.
    DFToParquet.putDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, liveProductsInventoryHistory, SaveMode.Append, STANDARD_COL_NAMES.DATE)
  }
}
