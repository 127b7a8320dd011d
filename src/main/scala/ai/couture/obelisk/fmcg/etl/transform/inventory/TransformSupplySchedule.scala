/*
 * Reads the supply schedule master CSV, cleans it and writes it as Parquet. load fills
 * supplyScheduleMaster, doTransformations builds processedSupplyScheduleMaster from it, and save
 * writes that result, so the three must run in that order because both fields start unset.
 * Cleaning drops three columns, renames source columns to standard names, trims every column,
 * handles empty strings, parses two date columns, upper-cases code columns and casts lot size and
 * lead time to double.
 */
package ai.couture.obelisk.fmcg.etl.transform.inventory

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.sql.ColumnFunctions.renameMultipleColumns
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame}

object TransformSupplySchedule extends ArgumentsSetterUtils with BaseBlocks {

  private var supplyScheduleMaster: DataFrame = _
  private var processedSupplyScheduleMaster: DataFrame = _

  /**
   * Keys must match the column names as they are after normalizeColumnNames in load.
   */
  private val columnRenameMap = Map("rr_state" -> REGION_CODE,
    "product_sbu" -> SBU,
    "product_segment" -> SEGMENT,
    "product_family" -> FAMILY,
    "product_class" -> CLASS,
    "product_brick" -> BRICK,
    "article" -> ARTICLE_ID,
    "article_description" -> ARTICLE_NAME,
    "fnr_abc_indicator" -> FNR_ABC_INDICATOR,
    "abc_indicator" -> ABC_INDICATOR,
    "calander_id" -> "calender_id")

  override def load(): Unit = {
    supplyScheduleMaster = CSVToDF.getDF(setInputPath("supply_schedule_master", taskConfigs), quote = "\"")
      .transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {
    processedSupplyScheduleMaster = supplyScheduleMaster
      .drop("black_dot", "rr_loc_to_state", "compact_smartdotin_state_sku")
      .transform(renameMultipleColumns(columnRenameMap))

    // Columns after dropping and renaming; used for cleaning every column
    val processedColumns = processedSupplyScheduleMaster.columns

    processedSupplyScheduleMaster = processedSupplyScheduleMaster
      .transform(applyFunction((c: Column) => trim(removeExtraSpaces(c)), processedColumns))
      .transform(mapEmptyStringsToNull(processedColumns) _)
      .withColumn("report_date", to_date(col("report_date"), "dd-MM-yyyy"))
      .withColumn("flowthrough_effective_date", to_date(col("flowthrough_effective_date"), "dd-MMM-yy"))
      .transform(applyFunction(upper, Seq(REGION_CODE, FNR_ABC_INDICATOR, ABC_INDICATOR,
        "vendor_name", "dc_name", "on_flowthrough", "auto_approve_status")))
      .transform(applyFunction((x: Column) => x.cast(DoubleType), Seq("lot_size", "lead_time")))
  }

  /**
   * repartition(210) sets 210 partitions for the Parquet write.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_supply_schedule_master", "SupplyScheduleMaster", taskConfigs),
      processedSupplyScheduleMaster.repartition(210))
  }
}
