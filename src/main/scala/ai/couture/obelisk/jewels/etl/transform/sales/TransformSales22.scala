/*
 * Reads the raw sales CSV, cleans it and writes it out as Parquet. The three methods share state
 * through mutable fields, so load must run before doTransformations, and that before save.
 * Cleaning drops three columns, then renames to the target schema, then trims text and nulls out
 * empty strings and placeholder values.
 */
package ai.couture.obelisk.jewels.etl.transform.sales

import ai.couture.obelisk.Utils.{applyFunction, mkEmptyStringNull, normalizeColumnNames, removeExtraSpaces, selectAndRename}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.CSVToDF.getDF
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.jewels.etl.TableColumnMaps.SALES_MASTER_22
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{lit, lower, trim, when}

/**
 * transformation of SALES_MASTER_22 table
 */
object TransformSales22 extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Both stay null until load and doTransformations assign them.
   */
  private var rawSales: DataFrame = _
  private var processedSales: DataFrame = _

  /**
   * The map's values are the renamed output column names.
   */
  private val processedColumns: Seq[String] = SALES_MASTER_22.values.toSeq

  def load(): Unit = {
    rawSales = getDF(path = setInputPath("sales_master", taskConfigs), multiLine = true, delimiter = '"')
               .transform(normalizeColumnNames)
  }

  def doTransformations(): Unit = {

    rawSales = rawSales.drop("textbox68", "textbox70", "set_of")

    // The cleanup steps address columns by their renamed names, so they must follow
    // selectAndRename.
    processedSales = rawSales
                     .transform(selectAndRename(SALES_MASTER_22))
                     .transform(applyFunction(c => mkEmptyStringNull(trim(removeExtraSpaces(c))), processedColumns))
                     // placeholder values '-', '_' and '#N/A' are set to null
                     .transform(applyFunction(c => when(lower(c).isin("-", "_", "#n/a"), lit(null)).otherwise(c), processedColumns))
  }

  def save(): Unit = {
    // The data is repartitioned to 210 partitions before it is written.
    putDF(path = setOutputPath("processed_sales","ProcessedSales", taskConfigs), processedSales.repartition(210))
  }
}
