/*
 * Finds stock that sales did not use up in an evaluation window, per product and branch, and
 * writes it as a single CSV. setArguments sets the date window, which load uses to filter and
 * total sales. load fills the shared DataFrame fields that doTransformations joins into
 * idleInventory, and save then writes that result.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

object IdentifyIdleInventory extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir = Utils.setTempDir(this.getClass)
  /**
   * Compared as strings with an inclusive between, so dates must share the yyyy-MM-dd form of the
   * defaults.
   */
  var evaluationStartDate, evaluationEndDate: String = _
  var idleInventory, inventory, sales, productDetails, storeDetails: DataFrame = _

  override def setArguments(): Unit = {
    evaluationStartDate = setArgument("evaluation_start_date", "2023-07-01")
    evaluationEndDate = setArgument("evaluation_end_date", "2023-07-14")
  }

  override def load(): Unit = {
    // Sales rows count only if their type is "sales" in any case and quantity, net amount and cost
    // are all positive; they are summed so each product and branch joins once.
    sales = ParquetToDF.getDF(setInputPath("sales"))
      .filter(lower(col(TRAN_TYPE)) === "sales" &&
        col(TRAN_DATE).between(evaluationStartDate, evaluationEndDate) &&
        col(TOTAL_QUANTITY) > 0 &&
        col(NET_AMOUNT) > 0 &&
        col(DET_COGS_AMOUNT) > 0)
      .groupBy(SAP_ID, BR_CODE)
      .agg(sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY))

    inventory = ParquetToDF.getDF(setInputPath("inventory_snapshot"))
      .select(col(SAP_ID).cast(StringType), col(BR_CODE), col(TOTAL_STOCK_QUANTITY).as("available_stock"))

    productDetails = ParquetToDF.getDF(setInputPath("product_details"))
      .select(SAP_ID, L0, L1, L2, L3, ITEM_NAME)

    storeDetails = ParquetToDF.getDF(setInputPath("store_details"))
      .select(BR_CODE, ZONE, STATE, CITY)
  }

  override def doTransformations(): Unit = {
    // Idle stock is the part of the available stock not covered by sales in the evaluation window
    idleInventory = inventory.join(sales, Seq(SAP_ID, BR_CODE), "left")
      .na.fill(0)
      .withColumn("idle_stock", greatest(lit(0), col("available_stock") - col("tot_qty")))
      .filter(col("idle_stock") > 0)
      .join(productDetails, Seq(SAP_ID))
      .join(storeDetails, Seq(BR_CODE))
      .select(
        col(ZONE).as("Zone"),
        col(STATE).as("State"),
        col(CITY).as("City"),
        col(BR_CODE),
        col(L0),
        col(L1),
        col(L2),
        col(L3),
        col(SAP_ID),
        col(ITEM_NAME),
        col(TOTAL_QUANTITY).as("sold_quantity"),
        col("available_stock"),
        col("idle_stock")
      ).transform(DataFrameUtil.persistToHDFS(tempDir + "idleInventory"))

  }

  override def save(): Unit = {
    // coalesce(1) writes the CSV from a single partition.
    DFToCSV.putDF(setOutputPath("analysis", "IdleInventory"), idleInventory.coalesce(1))
  }
}
