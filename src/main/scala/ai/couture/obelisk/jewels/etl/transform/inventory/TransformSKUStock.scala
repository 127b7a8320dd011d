/*
 * Reads the SKU stock master CSV, normalizes its values and writes the result as Parquet. load
 * fills rawSKUStock, doTransformations derives processedSKUStock from it, and save writes that, so
 * the three must run in this order; each var stays null until its step has run. The transformation
 * renames columns through SKU_STOCK_MASTER, cleans text, changes case, casts numbers and dates,
 * adds a snapshot date column and drops duplicate rows.
 */
package ai.couture.obelisk.jewels.etl.transform.inventory

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.jewels.Constants
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES.{NET_QUANTITY, QUANTITY}
import ai.couture.obelisk.jewels.etl.TableColumnMaps.SKU_STOCK_MASTER
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DateType, FloatType}

object TransformSKUStock extends ArgumentsSetterUtils with BaseBlocks{

  private var rawSKUStock: DataFrame = _
  private var processedSKUStock: DataFrame = _
  /**
   * Values of SKU_STOCK_MASTER, used after renaming as the column list for space and placeholder
   * cleaning.
   */
  private val processedColumns = SKU_STOCK_MASTER.values.toSeq

  override def load(): Unit = {
    val path = setInputPath("sku_stock_master", taskConfigs)
    // The header row supplies column names, and an escape equal to the quote character lets quoted
    // fields hold doubled quotes.
    rawSKUStock = CSVToDF.getDF(path,header = true,escape = "\"").transform(normalizeColumnNames)
  }

  override def doTransformations(): Unit = {

    // Trimming runs before the placeholder check, so a cell such as " - " becomes "-" and is then
    // nulled.
    val cleanSpaces = (c: Column) => mkEmptyStringNull(trim(removeExtraSpaces(c)))
    // Placeholder values such as "-", "_" and "#n/a" become null
    val nullPlaceholders = (c: Column) => when(lower(c).isin("-", "_", "#n/a"), lit(null)).otherwise(c)
    val lowerCase = (c: Column) => lower(c)
    val upperCase = (c: Column) => upper(c)
    val initCap = (c: Column) => initcap(c)
    // Under Spark's default non-ANSI casting, text that is not numeric becomes null rather than
    // failing the job.
    val toFloat = (c: Column) => c.cast(FloatType)
    // Under Spark's default settings, strings that do not match day-month-year with dashes become
    // null.
    val toDate = (c: Column) => to_date(c, "dd-MM-yyyy")

    // Case changes and casts run after cleaning, so they only see trimmed, non-placeholder values.
    // Every row gets the same date column from the snapshot_date argument. distinct runs last, so
    // rows that differed only in spacing or case before cleaning collapse into one.
    processedSKUStock = rawSKUStock
      .transform(selectAndRename(SKU_STOCK_MASTER))
      .transform(applyFunction(cleanSpaces, processedColumns))
      .transform(applyFunction(nullPlaceholders, processedColumns))
      .transform(applyFunction(lowerCase, Seq(Constants.STANDARD_COL_NAMES.PRODUCT_CLUSTER)))
      .transform(applyFunction(upperCase, Seq(Constants.STANDARD_COL_NAMES.WAREHOUSE,
        Constants.STANDARD_COL_NAMES.INT_WAREHOUSE, Constants.STANDARD_COL_NAMES.INVENTORY_LOC_ID,
        Constants.STANDARD_COL_NAMES.PARENT_ITEM_ID, Constants.STANDARD_COL_NAMES.BASE_CODE,
        Constants.STANDARD_COL_NAMES.BASE_DESIGN_CODE, Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SET_SKU, Constants.STANDARD_COL_NAMES.WMS_LOC_ID, Constants.STANDARD_COL_NAMES.CLUSTER,
        Constants.STANDARD_COL_NAMES.CHANNEL, Constants.STANDARD_COL_NAMES.REMARKS, Constants.STANDARD_COL_NAMES.WMS_REMARKS,
        Constants.STANDARD_COL_NAMES.PRODUCT_CATEGORY, Constants.STANDARD_COL_NAMES.COMPLEXITY_GROUP,
        Constants.STANDARD_COL_NAMES.ARTICLE_DESCRIPTION)))
      .transform(applyFunction(initCap, Seq(Constants.STANDARD_COL_NAMES.REGION, "eco_res_category_name",
        Constants.STANDARD_COL_NAMES.ARTICLE, Constants.STANDARD_COL_NAMES.SUB_ARTICLE)))
      .transform(applyFunction(toFloat, Seq(QUANTITY, NET_QUANTITY, Constants.STANDARD_COL_NAMES.UCP_PRICE,
        Constants.STANDARD_COL_NAMES.MRP, "diamond_cw_quantity",
        "diamond_quantity", "total_diamond_quantity", "stone_quantity", "pure_quantity",
        Constants.STANDARD_COL_NAMES.SET_OF, "new_set_of",
        "set_weight", "total_weight", "pieces", "age")))
      .transform(applyFunction(toDate, Seq(Constants.STANDARD_COL_NAMES.STOCK_IN_DATE,
        Constants.STANDARD_COL_NAMES.STORE_IN_DATE)))
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, lit(setArgument("snapshot_date", "2024-05-13")).cast(DateType))
      .transform(selectInOrder(Seq(Constants.STANDARD_COL_NAMES.WAREHOUSE,
        Constants.STANDARD_COL_NAMES.INT_WAREHOUSE, Constants.STANDARD_COL_NAMES.INVENTORY_LOC_ID,
        Constants.STANDARD_COL_NAMES.PARENT_ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_ID, "aku_cts",
        Constants.STANDARD_COL_NAMES.ARTICLE, Constants.STANDARD_COL_NAMES.SUB_ARTICLE,
        Constants.STANDARD_COL_NAMES.BASE_CODE), Seq("24kt", Constants.STANDARD_COL_NAMES.REMARKS, "special_remarks",
        Constants.STANDARD_COL_NAMES.WMS_REMARKS)))
      .distinct()
  }

  /**
   * repartition(210) fixes the written data at 210 partitions, whatever the size of the input.
   */
  override def save(): Unit = DFToParquet.putDF(setOutputPath("processed_sku_stock",
    "ProcessedSKUStock", taskConfigs), processedSKUStock.repartition(210))
}
