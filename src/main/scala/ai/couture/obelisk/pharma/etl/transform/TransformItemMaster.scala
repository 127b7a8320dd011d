package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, row_number}
import org.apache.spark.sql.types.StringType

/**
 * Builds the product details from the item master CSV files.
 */
object TransformItemMaster  extends ArgumentsSetterUtils with BaseBlocks {

  var itemsMaster: DataFrame = _
  var itemDetails: DataFrame = _
  var itemsMasterAdditionalFile: DataFrame = _
  var processedItemDetails: DataFrame = _

  /**
   * Loads the item master and its additional file.
   */
  override def load(): Unit = {
    // Loading Items Master and the Additional file containing remaining SAP IDs
    itemsMaster = CSVToDF.getDF(setInputPath("items_master"), multiLine = true)
      .withColumnRenamed("Status", STANDARD_COL_NAMES.STATUS)

    // The column order must match itemDetails for the later union. Status is set to "NA" for these
    // rows.
    itemsMasterAdditionalFile = CSVToDF.getDF(setInputPath("items_master_add_file"), multiLine = true)
      .select(STANDARD_COL_NAMES.SAP_ID, "Item Name", "L0", "L1", "L2", "L3")
      .withColumnRenamed("Item Name", STANDARD_COL_NAMES.ITEM_NAME)
      .withColumn(STANDARD_COL_NAMES.STATUS, lit("NA"))
      .select(STANDARD_COL_NAMES.SAP_ID, "L0", "L1", "L2", "L3", STANDARD_COL_NAMES.ITEM_NAME, STANDARD_COL_NAMES.STATUS)
  }

  /**
   * Keeps one row per SAP ID and appends the rows of the additional file.
   */
  override def doTransformations(): Unit = {

    itemDetails = itemsMaster.select("SAP Article Code2", "L0", "L1", "L2", "L3", "c_item_name", STANDARD_COL_NAMES.STATUS)
      .withColumnRenamed("SAP Article Code2", STANDARD_COL_NAMES.SAP_ID)
      .withColumnRenamed("c_item_name", STANDARD_COL_NAMES.ITEM_NAME)
      .withColumn(STANDARD_COL_NAMES.SAP_ID, col(STANDARD_COL_NAMES.SAP_ID).cast(StringType))
      .distinct()

    // Every column is in the sort key and duplicates were removed by distinct, so row 1 per SAP ID
    // is the same on every run.
    val window_func = Window.partitionBy(STANDARD_COL_NAMES.SAP_ID)
      .orderBy("L0", "L1", "L2", "L3", STANDARD_COL_NAMES.ITEM_NAME, STANDARD_COL_NAMES.STATUS)

    // union matches columns by position, not name, so both sides must keep the order SAP ID,
    // L0–L3, item name, status. Rows from the additional file are not deduplicated against the
    // master, so a SAP ID present in both appears twice.
    processedItemDetails = itemDetails.withColumn("row_num", row_number.over(window_func))
      .filter(col("row_num") === 1)
      .drop("row_num")
      .union(itemsMasterAdditionalFile)

  }

  /**
   * Writes the processed and unprocessed product details.
   */
  override def save(): Unit = {
    // Saving processed & unprocessed ProductDetails files in parquet format.
    DFToParquet.putDF(setOutputPath("product_details", "ProductDetails"), processedItemDetails)
    // This output keeps every distinct master row per SAP ID and leaves out the additional file
    // rows.
    DFToParquet.putDF(setOutputPath("product_details_unprocessed", "ProductDetailsUnprocessed"), itemDetails)
  }

}
