/*
 * Reads the item_master CSV into rawItems, cleans it into processedItems and writes that as
 * Parquet. Run load, then doTransformations, then save, since each reads the field the step before
 * set. Cleaning trims text, nulls empty and placeholder values, uppercases code columns, casts
 * counts and weights, reorders columns and drops duplicate rows.
 */
package ai.couture.obelisk.jewels.etl.transform.items

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.jewels.etl.TableColumnMaps.ITEM_MASTER
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{FloatType, IntegerType}

object TransformItems extends ArgumentsSetterUtils with BaseBlocks {

  private var rawItems: DataFrame = _
  private var processedItems: DataFrame = _
  /**
   * Target column names of the ITEM_MASTER map; the text-cleaning steps run over all of them.
   */
  private val processedColumns: Seq[String] = ITEM_MASTER.values.toSeq

  override def load(): Unit = {
    val path = setInputPath("item_master", taskConfigs)
    rawItems = CSVToDF.getDF(
      path,
      header = true,
      sep = '"')
      .transform(normalizeColumnNames)
  }

  /**
   * Placeholder matching lowercases first, so '#N/A' also becomes null; Spark casts of non-numeric
   * text yield null rather than failing.
   */
  def doTransformations(): Unit = {
    processedItems = rawItems
      .transform(selectAndRename(ITEM_MASTER))
      // Remove extra spaces and turn empty strings into null
      .transform(applyFunction(c => mkEmptyStringNull(trim(removeExtraSpaces(c))), processedColumns))
      // Replace ('-', '_', '#n/a') with null
      .transform(applyFunction(c => when(lower(c).isin("-", "_", "#n/a"), lit(null)).otherwise(c), processedColumns))
      // Convert to uppercase
      .transform(applyFunction(upper _, Array(BASE_CODE, RRL_CODE, CATEGORY_CODE, CATEGORY,
        SUB_CATEGORY, SUITABLE_FOR, METAL_PURITY, METAL_COLOR, DIAMOND_CLARITY, METAL_AND_STONE)))
      .transform(applyFunction(_.cast(IntegerType), Array(DIAMOND_PCS, TOTAL_STONES, PACKAGE_CONTENT)))
      .transform(applyFunction(_.cast(FloatType), Array(TOTAL_STONE_WEIGHT, GROSS_WEIGHT, NET_WEIGHT)))
      .transform(selectInOrder(
        Seq(RRL_CODE, BASE_CODE, CATEGORY_CODE, CATEGORY, SUB_CATEGORY),
        Seq(HSN_CODE, MFG_CODE, CODE)
      ))
      .distinct
  }

  def save(): Unit = {
    // Repartitioning to 100 sets how many partitions are written, whatever the row count.
    DFToParquet.putDF(setOutputPath("processed_items", "ProcessedItems", taskConfigs), processedItems.repartition(100))

  }

}
