/*
 * Builds a per-day, per-branch, per-article inventory summary from the inventory master Parquet
 * data. The four steps share state through the private fields, so they must run in order:
 * setArguments, load, doTransformations, save. Loading can narrow the rows by stock date and to
 * positive quantities. Transformation sums quantity, value and cost, and turns the cost into a
 * quantity-weighted average price. The result is written as Parquet, partitioned by date.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode}

object TransformInventory extends ArgumentsSetterUtils with BaseBlocks {

  private var filterByDateRange: Boolean = _
  private var filterOnlyNonZeroQuan: Boolean = _
  private var startDate: String = _
  private var endDate: String = _
  private var inventoryMaster: DataFrame = _
  private var processedInventory: DataFrame = _

  override def setArguments(): Unit = {
    filterByDateRange = setArgument("filter_by_date_range", false)
    startDate = setArgument("start_date", "")
    endDate = setArgument("end_date", "")
    filterOnlyNonZeroQuan = setArgument("filter_only_non_zero_quantity", true)
    // a date range filter needs both bounds
    require(!filterByDateRange || (startDate.nonEmpty && endDate.nonEmpty))
  }

  def load(): Unit = {

    inventoryMaster = ParquetToDF.getDF(setInputPath("inventory_master"))
      .transform(lowerColumnNames)
    // Between includes both bounds, so rows dated exactly startDate or endDate are kept.
    if (filterByDateRange) inventoryMaster = inventoryMaster.filter(col(PART_STOCKDATE_DT).between(startDate,endDate))
    if (filterOnlyNonZeroQuan) inventoryMaster = inventoryMaster.filter(col(TOTAL_STOCK_QUANTITY) > 0.0)
  }

  def doTransformations(): Unit = {
    // The rename in toDF is by position, so it must match the select order. For example, quantity
    // 2 at price 10 and quantity 3 at price 20 in one group give (20+60)/5 = 16.
    processedInventory = inventoryMaster
      .select(
        PART_STOCKDATE_DT,
        SITE,
        ARTICLE,
        TOTAL_STOCK_QUANTITY,
        TOTAL_STOCK_VALUE,
        MOVING_AVG_PRICE)
      .toDF(
        DATE,
        BR_CODE,
        SAP_ID,
        TOTAL_STOCK_QUANTITY,
        TOTAL_STOCK_VALUE,
        DET_COGS_AMOUNT)
      .withColumn(DET_COGS_AMOUNT, col(DET_COGS_AMOUNT) * col(TOTAL_STOCK_QUANTITY))
      .groupBy(DATE,BR_CODE,SAP_ID)
      .agg(
        sum(TOTAL_STOCK_QUANTITY).as(TOTAL_STOCK_QUANTITY),
        sum(TOTAL_STOCK_VALUE).as(TOTAL_STOCK_VALUE),
        sum(DET_COGS_AMOUNT).as(DET_COGS_AMOUNT))
      // quantity-weighted average price per group
      .withColumn(DET_COGS_AMOUNT, col(DET_COGS_AMOUNT) / col(TOTAL_STOCK_QUANTITY))
  }

  /**
   * Overwrite mode replaces existing output at the path rather than appending to it.
   */
  def save(): Unit =
    processedInventory
      .write
      .option("nullValue", null)
      .mode(SaveMode.Overwrite)
      .partitionBy(DATE)
      .parquet(setOutputPath("processed_inventory_data","InventoryMasterNZQ"))
}
