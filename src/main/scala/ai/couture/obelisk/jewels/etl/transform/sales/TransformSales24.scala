/*
 * Reads the sales master CSV, normalizes its column names, keeps and renames the columns mapped in
 * SALES_MASTER_24, cleans their text and writes Parquet. load fills rawSales, doTransformations
 * reads it to fill processedSales, and save writes that, so the calls must run in this order.
 */
package ai.couture.obelisk.jewels.etl.transform.sales

import ai.couture.obelisk.Utils.{applyFunction, mkEmptyStringNull, normalizeColumnNames, removeExtraSpaces, selectAndRename}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.etl.TableColumnMaps.SALES_MASTER_24
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{lit, lower, trim, when}

object TransformSales24 extends ArgumentsSetterUtils with BaseBlocks {

  private var rawSales: DataFrame = _
  private var processedSales: DataFrame = _
  /**
   * The renamed output columns, so the cleaning steps touch only selected columns.
   */
  private val processedColumns = SALES_MASTER_24.values.toSeq

  override def load(): Unit = {
    rawSales = CSVToDF.getDF(setInputPath("sales_master"), header = true, quote = "\"")
      .transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    rawSales = rawSales.drop("set_of")
    processedSales = rawSales
      .transform(selectAndRename(SALES_MASTER_24))
      .transform(applyFunction(c => mkEmptyStringNull(trim(removeExtraSpaces(c))), processedColumns))
      // placeholder values such as "-", "_" and "#n/a" become null
      .transform(applyFunction(c => when(lower(c).isin("-", "_", "#n/a"), lit(null)).otherwise(c), processedColumns))
  }

  override def save(): Unit = {
    // Shuffles into 210 partitions before writing, which sets how many output files are produced.
    DFToParquet.putDF(setOutputPath("processed_sales", "ProcessedSales"),
      processedSales.repartition(210))
  }
}
