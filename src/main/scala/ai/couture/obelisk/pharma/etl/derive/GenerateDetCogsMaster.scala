package ai.couture.obelisk.pharma.etl.derive

import ai.couture.obelisk.Utils.setTempDir
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{callUDF,  _}

/**
 * Generating Det COGS Master from the input data (processed_sales & Inventory).
 *         Formatting and preprocessing of the input data(processed_sales & Inventory) is done.
 */

object GenerateDetCogsMaster extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = setTempDir(this.getClass)
  private var inventoryLoadStartDate: String = _
  private var inventoryLoadEndDate: String = _
  private var salesLoadStartDate: String = _
  private var salesLoadEndDate: String = _
  private var sales: DataFrame = _
  private var inventory: DataFrame = _
  private var detCogsMaster: DataFrame = _

  /**
   * Initialize all the variables with arguments from the task configs
   */
  override def setArguments() = {
    inventoryLoadStartDate = setArgument("inventory_load_start_date", "", args = taskConfigs)
    inventoryLoadEndDate = setArgument("inventory_load_end_date", "", args = taskConfigs)
    salesLoadStartDate = setArgument("sales_load_start_date", "", args = taskConfigs)
    salesLoadEndDate = setArgument("sales_load_end_date", "", args = taskConfigs)
  }

  /**
   * Load the sales and inventory dataset
   */
  override def load() = {
    // Only positive sales rows are kept, so every later cost and median is positive.
    sales = ParquetToDF.getDF(
      setInputPath(key = "processed_sales", taskConfigs))
      .filter(col(TOT_QTY) > 0 && col(DET_COGS_AMOUNT) > 0 && col(NET_AMOUNT) > 0 && lower(col(TRAN_TYPE)) === "sales")
      .filter(col(TRAN_DATE).between(salesLoadStartDate, salesLoadEndDate))

    inventory = ParquetToDF.getDF(
      setInputPath(key = "raw_inventory", taskConfigs))
      .select(
        col("SITE").as(BR_CODE),
        col("ARTICLE").as(SAP_ID),
        col("MOVING_AVG_PRICE").as(DET_COGS_AMOUNT),
        col("part_stockdate_dt").as(DATE)
      )
      .filter(col(DATE).between(inventoryLoadStartDate, inventoryLoadEndDate) && col(DET_COGS_AMOUNT) > 0)
  }

  /**
   * The processed_sales after applying the agg function returns sap_id, br_code with det_cogs_amt_sales i.e. median of cogs_per_quantity(cogs_amount /qty)
   * while the inventory after applying the agg function returns shops having sap_id with det_cogs_amt_inventory i.e. median(moving_avg_cogs)
   * Outer merge is applied between processed_sales and inventory resulting which either has value from inventory or sales data which is considered as det_cogs_amt_output,
   * having sap_id,br_code as unique key,
   * finally, global cogs is calculated from det_cogs_amt_output using sap_id which has no br_code associated to it, becomes
   * det_cogs_amt_global, and unique key becomes sap_id.
   * At last, det_cogs_amt_global is cross joined with all stores(br_code) and left joined with det_cogs_amt_output,
   * therefore, filling missing stores(br_code) per sap_id with det_cogs_amt_global.
   */
  override def doTransformations() = {

    // percentile at 0.5 gives the median unit cost. For example, a cogs amount of 100 on a qty of
    // 4 gives 25. Division by zero cannot occur because load keeps only rows with TOT_QTY > 0.
    sales = sales
      .withColumn("cogs_per_quantity", col(DET_COGS_AMOUNT) / col(TOT_QTY))
      .groupBy(SAP_ID, BR_CODE)
      .agg(
        callUDF("percentile", col("cogs_per_quantity"), lit(0.5)).as("det_cogs_amt_sales")
      ).transform(df => DataFrameUtil.persistToHDFS(tempDir + "sales_cogs", df))

    inventory = inventory
      .groupBy(SAP_ID, BR_CODE)
      .agg(
        callUDF("percentile", col(DET_COGS_AMOUNT), lit(0.5)).as("det_cogs_amt_inventory")
      ).transform(df => DataFrameUtil.persistToHDFS(tempDir + "inventory_cogs", df))

    // The outer join keeps pairs found in only one source. Where both have a value, the inventory
    // median wins over the sales median.
    detCogsMaster = sales
      .join(inventory, Seq(SAP_ID, BR_CODE), "outer")
      .withColumn(DET_COGS_AMOUNT, when(col("det_cogs_amt_inventory").isNotNull, col("det_cogs_amt_inventory"))
        .otherwise(col("det_cogs_amt_sales")))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "det_cogs_master", df))

    // This must run before detCogsMaster is reassigned, because it has to read the per-store table
    // to collect every store.
    val stores = detCogsMaster.select(BR_CODE).distinct()

    // Each SAP_ID gets a row for every store seen in either source, and stores without their own
    // value take the SAP_ID's median. For example, if SAP A has store X at 10 and store Y at 30,
    // and store Z appears only for other SAPs, then Z gets 20 for A.
    detCogsMaster =
      detCogsMaster
        .groupBy(SAP_ID)
        .agg(callUDF("percentile", col(DET_COGS_AMOUNT), lit(0.5)).as("det_cogs_amt_global"))
        .crossJoin(broadcast(stores))
        .join(detCogsMaster, Seq(SAP_ID, BR_CODE), "left")
        .withColumn(DET_COGS_AMOUNT, when(col(DET_COGS_AMOUNT).isNotNull, col(DET_COGS_AMOUNT))
          .otherwise(col("det_cogs_amt_global")))
  }

  /**
   * Save the dataset i.e. detCogsMaster,
   * while deleting intermediate temporary directories
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath(key = "det_cogs_master", "DetCogsMaster", taskConfigs), detCogsMaster)
    // The temporary data is removed only after putDF has written the final table.
    HdfsUtils.delete(tempDir)
  }
}
