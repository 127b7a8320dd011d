/*
 * Cleans a stock master CSV into a deduplicated Parquet table, in three steps that must run in
 * order. load reads the CSV and normalizes its headers. doTransformations renames and cleans the
 * columns, casts numeric fields and stamps each row with a snapshot date. save writes the result.
 * The steps share data only through the two private DataFrame fields.
 */
package ai.couture.obelisk.jewels.etl.transform.inventory

import ai.couture.obelisk.Utils.{normalizeColumnNames, selectAndRename}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.etl.TableColumnMaps.AKU_STOCK_MASTER
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import ai.couture.obelisk.Utils._
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.types.{DateType, FloatType}

object TransformAKUStock extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Stays null until load runs, so doTransformations and save will fail if called first.
   */
  private var rawAKUStock: DataFrame = _
  private var processedAKUStock: DataFrame = _
  /**
   * Holds the renamed column names, which are the values of the mapping, so the whitespace cleanup
   * reaches every column selectAndRename keeps.
   */
  private val processedColumns = AKU_STOCK_MASTER.values.toSeq

  override def load(): Unit = {
    rawAKUStock = CSVToDF.getDF(setInputPath("aku_stock_master",taskConfigs), multiLine = true, quote = "\"")
      .transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    // Underscores become spaces before trimming and space cleanup, so those new spaces are tidied
    // as well. Blank strings are set to null before the float casts and before distinct. Because
    // the date column is added before distinct, it is one of the columns compared when duplicate
    // rows are dropped.
    processedAKUStock = rawAKUStock
      .transform(selectAndRename(AKU_STOCK_MASTER))
      .transform(applyFunction(c => regexp_replace(c, "_", " "), Seq(STANDARD_COL_NAMES.STORE_NAME, STANDARD_COL_NAMES.SET_OF)))
      .transform(applyFunction(c => mkEmptyStringNull(trim(removeExtraSpaces(c))), processedColumns))
      .transform(applyFunction(upper, Seq(STANDARD_COL_NAMES.STORE_ID, STANDARD_COL_NAMES.CHANNEL, STANDARD_COL_NAMES.REMARKS,
        STANDARD_COL_NAMES.CLUSTER, STANDARD_COL_NAMES.TURNOVER_PEER_GROUP, STANDARD_COL_NAMES.WEIGHT_BAND)))
      .transform(applyFunction(initcap, Seq(STANDARD_COL_NAMES.STORE_NAME, STANDARD_COL_NAMES.REGION, STANDARD_COL_NAMES.CITY,
        STANDARD_COL_NAMES.PRODUCT_GROUP)))
      .transform(applyFunction(c => c.cast(FloatType), Seq(STANDARD_COL_NAMES.AVERAGE_WEIGHT, STANDARD_COL_NAMES.NORM_QUANTITY,
        STANDARD_COL_NAMES.NORM_GRAMS, STANDARD_COL_NAMES.NORM_CTS, STANDARD_COL_NAMES.NORM_LACS, STANDARD_COL_NAMES.SOH_QUANTITY,
        STANDARD_COL_NAMES.SOH_GRAMS, STANDARD_COL_NAMES.PIPELINE_QUANTITY, STANDARD_COL_NAMES.PIPELINE_GRAMS,
        STANDARD_COL_NAMES.EXCESS_QUANTITY, STANDARD_COL_NAMES.DEFICIT_QUANTITY)))
      .withColumn(STANDARD_COL_NAMES.DATE, lit(setArgument("snapshot_date", "2024-05-13")).cast(DateType))
      .transform(selectInOrder(Seq(STANDARD_COL_NAMES.REGION, STANDARD_COL_NAMES.CITY, STANDARD_COL_NAMES.STORE_ID,
        STANDARD_COL_NAMES.AKU, STANDARD_COL_NAMES.PRODUCT_GROUP), Seq(STANDARD_COL_NAMES.EXCESS_QUANTITY,
        STANDARD_COL_NAMES.DEFICIT_QUANTITY, STANDARD_COL_NAMES.SET_OF, STANDARD_COL_NAMES.STORE_NAME,
        STANDARD_COL_NAMES.REMARKS, STANDARD_COL_NAMES.DATE)))
      .distinct()
  }

  override def save(): Unit = {
    // coalesce(1) sends all rows to one partition, so the output is written as a single Parquet
    // part file.
    DFToParquet.putDF(setOutputPath("processed_aku_stock","ProcessedAKUStock",taskConfigs), processedAKUStock.coalesce(1))
  }
}
