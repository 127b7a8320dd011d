/*
 * Cleans raw sales CSV data into parquet. load fills rawSales, doTransformations reads it and
 * fills processedSales, and save writes that, so the three must run in that order. Column names
 * are normalized first, "set_of" is dropped, and the columns are selected and renamed through
 * SALES_MASTER_23.
 */
package ai.couture.obelisk.jewels.etl.transform.sales

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.etl.TableColumnMaps
import ai.couture.obelisk.Utils._
import org.apache.spark.sql.{Column, DataFrame, functions}

/**
 * This spark program reads the Sales raw data and cleans it
 */
object TransformSales23 extends ArgumentsSetterUtils with BaseBlocks {

  private var rawSales: DataFrame = _
  private var processedSales: DataFrame = _
  /**
   * These are the renamed output columns that both cleaning passes apply to.
   */
  private val processedColumns = TableColumnMaps.SALES_MASTER_23.values.toSeq

  override def load(): Unit = {
    /** load raw sales data */
    val path = setInputPath("sales_master", taskConfigs)
    rawSales = CSVToDF.getDF(path, header = true, quote = "\"")
        .transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    rawSales = rawSales
        .drop("set_of")
    val dataset = rawSales
        .transform(selectAndRename(TableColumnMaps.SALES_MASTER_23))
    val removeSpaces= (c: Column) => mkEmptyStringNull(functions.trim(removeExtraSpaces(c)))
    // Trimming runs before the placeholder check, so " #N/A " becomes "#N/A", is lowered to
    // "#n/a", and ends up null.
    processedSales = dataset.transform(applyFunction(removeSpaces, processedColumns))
        .transform(applyFunction((c: Column) =>
          functions.when(functions.lower(c).isin("-","_","#n/a"), functions.lit(null)).otherwise(c),
          processedColumns))
  }

  override def save(): Unit = {
    // The data is written as 210 parquet partitions.
    DFToParquet.putDF(setOutputPath("processed_sales","ProcessedSales", taskConfigs),
      processedSales.repartition(210))
  }
}
