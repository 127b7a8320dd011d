/*
 * Reads a semicolon-delimited sales CSV against a fixed schema, cleans it into a deduplicated
 * table and writes that table as Parquet. The three overridden steps share state through two
 * mutable DataFrame fields, so load must run before doTransformations, and doTransformations
 * before save. Cleaning strips quotes and extra spaces, lowercases every text column except the
 * article id, parses the numeric columns to doubles, and tags each row with constant year and
 * period columns.
 */
package ai.couture.obelisk.fmcg.etl.transform.sales

import ai.couture.obelisk.Utils.{applyFunction, mapEmptyStringsToNull, normalizeColumnNames, removeExtraSpaces, setTempDir}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{ARTICLE_ID, BRAND_NAME, MARGIN, NET_AMOUNT, STORE_ID, TOTAL_QUANTITY}
import ai.couture.obelisk.fmcg.etl.TableCatalogs.SALES_MASTER_YTD_SCHEMA
import ai.couture.obelisk.fmcg.utils.Commons.{cleanBrandName, extractArticleId, removeSpaceVariants}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, lower, regexp_replace, trim, upper}
import org.apache.spark.sql.types.DoubleType

object TransformYTDSales2 extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir = setTempDir(this.getClass)

  /**
   * Both fields start null; load fills the first and doTransformations fills the second.
   */
  private var salesMaster: DataFrame = _
  private var processedSalesMaster: DataFrame = _


  override def load(): Unit = {
    val inputPath = setInputPath("sales_master")
    salesMaster = CSVToDF.getDF(
      path      = inputPath,
      delimiter = ';',
      schema    = SALES_MASTER_YTD_SCHEMA,
      quote     = "\""
    ).transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    val processedColumns = salesMaster.columns.toSeq
    // A row is kept when its article id contains a digit anywhere, so "A12" stays and "ABC" is
    // dropped. The quote regex trims runs of quotes at both ends, turning ""abc" into abc. Commas
    // are removed before the double cast so that "1,234.5" parses as 1234.5.
    processedSalesMaster = salesMaster
      .filter(col(ARTICLE_ID).rlike("\\d+"))
      .transform(applyFunction(c => regexp_replace(c, "^\"+|\"+$", ""), processedColumns))
      .transform(applyFunction(c => trim(removeExtraSpaces(c)), processedColumns))
      .transform(applyFunction(c => lower(c), processedColumns.filterNot(_ == ARTICLE_ID)))
      .transform(cleanBrandName())
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedSalesMaster_1"))
      .transform(removeSpaceVariants(BRAND_NAME))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedSalesMaster_2"))
      .transform(mapEmptyStringsToNull(processedColumns))
      .transform(applyFunction(c => regexp_replace(c, ",", ""), Seq(TOTAL_QUANTITY, NET_AMOUNT, MARGIN)))
      .transform(applyFunction(c => c.cast(DoubleType), Seq(TOTAL_QUANTITY, NET_AMOUNT, MARGIN)))
      .withColumn(STORE_ID, upper(col(STORE_ID)))
      .transform(extractArticleId(startingGroups = Array[String]())) //TODO: add article extraction rules
      .withColumn("year", lit("2023"))
      .withColumn("date_range", lit("Apr-Nov"))
      .distinct()
  }

  override def save(): Unit= {
    DFToParquet.putDF(
      setOutputPath("processed_sales_master", "SalesMaster"), processedSalesMaster
    )
  }

}
