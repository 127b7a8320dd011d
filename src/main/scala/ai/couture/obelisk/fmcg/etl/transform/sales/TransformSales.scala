/*
 * Reads a semicolon-delimited sales CSV, cleans and types its columns, and writes the result as
 * Parquet. The three methods share the two mutable DataFrame fields, so they must run in the order
 * load, doTransformations, save.
 */
package ai.couture.obelisk.fmcg.etl.transform.sales

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import org.apache.spark.sql.functions.{col, initcap, lower, regexp_replace, to_date, trim, upper}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{ARTICLE_NAME, MARGIN, MONTH, NET_AMOUNT, STORE_ID, STORE_NAME, TOTAL_QUANTITY}
import ai.couture.obelisk.fmcg.etl.TableCatalogs.SALES_MASTER_SCHEMA
import ai.couture.obelisk.fmcg.etl.TableColumnMaps.SALES_MASTER_COL_MAP
import ai.couture.obelisk.fmcg.utils.Commons.extractArticleId

object TransformSales extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Raw input; stays null until load runs.
   */
  private var salesMaster: DataFrame = _
  /**
   * Cleaned output that save writes; stays null until doTransformations runs.
   */
  private var processedSalesMaster: DataFrame = _

  def load(): Unit = {
    salesMaster = CSVToDF.getDF(setInputPath("sales_master", taskConfigs),
      header = true, delimiter = ';', schema = SALES_MASTER_SCHEMA, quote = "\"")
  }

  def doTransformations(): Unit = {
    // The renamed column names, which are the map's values, used by the cleanup steps below.
    val processedColumns = SALES_MASTER_COL_MAP.values.toSeq
    // Quotes are stripped before trimming, and blanks become null only after trimming, so
    // whitespace-only cells end as null. Store names are lowercased and then initcapped, so "MAIN
    // STORE" becomes "Main Store". Commas go before the cast, so "1,234.5" casts to 1234.5 instead
    // of null. distinct runs last so it removes rows that became equal after normalisation.
    processedSalesMaster = salesMaster
      .transform(selectAndRename(SALES_MASTER_COL_MAP))
      .transform(applyFunction(regexp_replace(_, "^\"+|\"+$", ""), processedColumns))
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedColumns))
      .transform(mapEmptyStringsToNull(processedColumns))
      // keep only rows whose month looks like "MM.yyyy"
      .filter(col(MONTH).rlike("^\\d{1,2}\\.\\d{4}"))
      .withColumn(MONTH, to_date(col(MONTH), "MM.yyyy"))
      .transform(applyFunction(lower(_), Array(ARTICLE_NAME, STORE_NAME)))
      .transform(applyFunction(initcap(_), Array(STORE_NAME)))
      .transform(applyFunction(regexp_replace(_, ",", ""), Array(TOTAL_QUANTITY, NET_AMOUNT, MARGIN)))
      .transform(applyFunction(_.cast(DoubleType), Array(TOTAL_QUANTITY, NET_AMOUNT, MARGIN)))
      .withColumn(STORE_ID, upper(col(STORE_ID)))
      .transform(extractArticleId())
      .distinct()
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_sales_master", "SalesMaster", taskConfigs), processedSalesMaster)
  }

}
