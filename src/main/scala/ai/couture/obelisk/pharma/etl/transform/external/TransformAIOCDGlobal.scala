/*
 * Reads the raw AIOCD global SKU CSV, cleans and renames a fixed set of its columns, and writes
 * the result as parquet. load, doTransformations and save pass data through the rawAIOCD and
 * processedAIOCD fields, so they must run in that order.
 */
package ai.couture.obelisk.pharma.etl.transform.external

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.{ITEM_NAME, OVERALL_RANK, RANK_MOLECULE, RANK_SKU_BY_SALE, SAP_ID}
import org.apache.spark.sql.functions.{col, lit, lower, trim, when}
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.DataFrame

/**
 * ETL Job for cleaning and transforming the AIOCD_GLOBAL_SKU dataset.
 */
object TransformAIOCDGlobal extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Initializing all the variables.
   */

  private var rawAIOCD: DataFrame = _
  private var processedAIOCD: DataFrame = _
  private val ALTERNATE_SAP_ID = "alternate_sap_id"

  override def load(): Unit = {
    // Reading raw AIOCD_GLOBAL_SKU. dataset
    rawAIOCD = CSVToDF
      .getDF(setInputPath("raw_aiocd"))
      .transform(Utils.normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    // Names are applied by position to the nine columns selected below, so both lists must keep
    // the same length and order; for example, mat_value_jan_21_inr_cr becomes sales2020.
    val processColumnNames = Array(SAP_ID, ALTERNATE_SAP_ID, ITEM_NAME, "sales2020", "sales2021", "sales2022", RANK_MOLECULE, RANK_SKU_BY_SALE, OVERALL_RANK)

    // Trimming runs first so a padded value like " 0 " still matches the case-insensitive
    // "0"/"#n/a" check. Such SAP ids become null and fall back to the alternate id, and rows that
    // still have no id are dropped. Sales are multiplied by 1e7, so "1.5" becomes 15000000.0.
    processedAIOCD = rawAIOCD.select("sap_code", "alternare_sap_code", "item_full_name", "mat_value_jan_21_inr_cr",
      "mat_value_jan_22_inr_cr", "mat_value_jan_23_inr_cr", "rank_of_molecule", "rank_of_sku_by_sale", "sku_overall_rank")
      .toDF(processColumnNames: _*)
      .transform(Utils.applyFunction(trim, processColumnNames))
      .transform(Utils.mapEmptyStringsToNull(_, Seq(SAP_ID, "alternate_sap_id")))
      .withColumn(SAP_ID, when(lower(col(SAP_ID)).isin("0", "#n/a"), lit(null))
        .otherwise(col(SAP_ID)))
      .withColumn(SAP_ID, when(col(SAP_ID).isNull, col(ALTERNATE_SAP_ID))
        .otherwise(col(SAP_ID)))
      .transform(Utils.applyFunction(_.cast(IntegerType), Array(OVERALL_RANK, RANK_MOLECULE, RANK_SKU_BY_SALE)))
      .transform(Utils.applyFunction(_.cast(DoubleType) * lit(1e7), Array("sales2020", "sales2021", "sales2022")))
      .filter(col(SAP_ID).isNotNull)
      .select(SAP_ID, ITEM_NAME, "sales2022", "sales2021", "sales2020", RANK_MOLECULE, RANK_SKU_BY_SALE, OVERALL_RANK)
  }

  override def save(): Unit = {
    // Writing Processed AIOCD Global DataFrame to parquet file
    DFToParquet
      .putDF(setOutputPath("processed_aiocd", "ProcessedAIOCD"), processedAIOCD)
  }
}
