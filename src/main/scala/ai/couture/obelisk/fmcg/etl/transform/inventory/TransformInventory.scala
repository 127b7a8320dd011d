/*
 * Reads the inventory master CSV, cleans and types its columns, and writes the result as Parquet
 * partitioned by date. load fills inventoryMaster, doTransformations reads it to build
 * processedInventoryMaster, and save writes that, so the three must run in that order.
 */
package ai.couture.obelisk.fmcg.etl.transform.inventory

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.fmcg.etl.TableColumnMaps.INVENTORY_MASTER_COL_MAP
import org.apache.spark.sql.functions.{col, regexp_replace, to_date, trim, upper}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, SaveMode}

object TransformInventory extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Both frames stay null until the step that assigns them has run.
   */
  private var inventoryMaster: DataFrame = _
  private var processedInventoryMaster: DataFrame = _

  override def load(): Unit = {
    val Path = setInputPath("inventory_master", taskConfigs)
    inventoryMaster = CSVToDF.getDF(Path, quote = "\"")
      .transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {

    val processedColumns = INVENTORY_MASTER_COL_MAP.values.toSeq
    // Columns are renamed to their standard names first, because every later step refers to those
    // names; values are trimmed and empty strings become null before the stock cast, so " 1,200 "
    // ends as 1200.0.
    processedInventoryMaster = inventoryMaster
      .transform(selectAndRename(INVENTORY_MASTER_COL_MAP))
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedColumns))
      .transform(mapEmptyStringsToNull(processedColumns))
      // strip thousands separators before casting the stock figures to numbers
      .transform(applyFunction(regexp_replace(_, ",", ""), Array(STANDARD_COL_NAMES.TOTAL_STOCK_VALUE, STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY)))
      .transform(applyFunction(_.cast(DoubleType), Array(STANDARD_COL_NAMES.TOTAL_STOCK_VALUE, STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY)))
      .withColumn(STANDARD_COL_NAMES.STORE_ID, upper(col(STANDARD_COL_NAMES.STORE_ID)))
      .withColumn(STANDARD_COL_NAMES.DATE, to_date(col(STANDARD_COL_NAMES.DATE), "yyyy-MM-dd"))
  }

  def save(): Unit = {
    processedInventoryMaster
      .write
      .option("nullValue", null)
      .mode(SaveMode.Overwrite)
      .partitionBy(STANDARD_COL_NAMES.DATE)
      .parquet(setOutputPath("processed_inventory_master", "InventoryMaster", taskConfigs))
  }

}
