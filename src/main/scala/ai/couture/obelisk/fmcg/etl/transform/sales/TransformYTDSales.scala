/*
 * Loads the sales master CSV, cleans and normalizes its mapped columns, and writes the result as
 * Parquet. load fills salesMaster, doTransformations reads it and fills processedSalesMaster, and
 * save writes that, so the three must run in that order. Cleaning selects and renames columns by
 * the column map, then strips quotes and extra spaces, lowercases every column but the article id,
 * and cleans brand names. It then casts the numeric columns to double, uppercases the store id,
 * adds a fixed year and date range, and drops duplicate rows.
 */
package ai.couture.obelisk.fmcg.etl.transform.sales

import ai.couture.obelisk.Utils.{normalizeColumnNames, removeExtraSpaces, selectAndRename, setTempDir, applyFunction, mapEmptyStringsToNull}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.etl.TableColumnMaps.SALES_MASTER_YTD_COL_MAP
import ai.couture.obelisk.fmcg.utils.Commons.{cleanBrandName, removeSpaceVariants}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, lower, regexp_replace, trim, upper}
import org.apache.spark.sql.types.DoubleType

object TransformYTDSales extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Base directory for the intermediate results persisted partway through the cleaning chain.
   */
  private val tempDir: String = setTempDir(this.getClass)

  private var salesMaster       : DataFrame = _
  private var processedSalesMaster : DataFrame = _

  override def load(): Unit = {
    salesMaster = CSVToDF.getDF(setInputPath("sales_master", taskConfigs),quote= "\"").transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    // The map's values name the columns that the later steps work on.
    val processedColumns = SALES_MASTER_YTD_COL_MAP.values.toSeq

    // Commas are removed before the double cast, because a value such as "1,234.5" would otherwise
    // cast to null.
    processedSalesMaster = salesMaster
      .transform(selectAndRename(SALES_MASTER_YTD_COL_MAP))
      // strip leading and trailing double quotes
      .transform(applyFunction(c => regexp_replace(c,"^\"+|\"+$","" ), processedColumns))
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedColumns))
      .transform(applyFunction(lower, processedColumns.filterNot(_ == Constants.STANDARD_COL_NAMES.ARTICLE_ID)))
      .transform(cleanBrandName())
      .transform(persistToHDFS(tempDir + "processedSalesMaster_1"))
      .transform(removeSpaceVariants(Constants.STANDARD_COL_NAMES.BRAND_NAME))
      .transform(persistToHDFS(tempDir + "processedSalesMaster_2"))
      .transform(mapEmptyStringsToNull(processedColumns))
      .transform(applyFunction(c => regexp_replace(c,",","" ),Seq(Constants.STANDARD_COL_NAMES.TOTAL_QUANTITY,Constants.STANDARD_COL_NAMES.NET_AMOUNT,Constants.STANDARD_COL_NAMES.MARGIN)))
      .transform(applyFunction(c => c.cast(DoubleType),Seq(Constants.STANDARD_COL_NAMES.TOTAL_QUANTITY,Constants.STANDARD_COL_NAMES.NET_AMOUNT,Constants.STANDARD_COL_NAMES.MARGIN)))
      .withColumn(Constants.STANDARD_COL_NAMES.STORE_ID,upper(col(Constants.STANDARD_COL_NAMES.STORE_ID)))
      .withColumn("year",lit("2023"))
      .withColumn("date_range",lit("Apr-Nov"))
      .distinct()
  }

  /**
   * Writes the frame built by doTransformations.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_sales_master","SalesMaster",taskConfigs),processedSalesMaster)

  }
}
