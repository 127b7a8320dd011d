package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum, to_date}
import org.apache.spark.sql.types.DoubleType

object TransformSales extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load() runs. doTransformations() overwrites these fields in place, so running it
   * twice needs a fresh load().
   */
  private var storeSalesData: DataFrame = _
  private var itemsMaster: DataFrame = _
  /**
   * Set only by doTransformations(); save() writes whatever this holds.
   */
  private var salesDataFinal: DataFrame = _

  def load(): Unit = {
    storeSalesData  = CSVToDF.getDF(setInputPath("store_sales_data", taskConfigs), multiLine = true)
    itemsMaster     = CSVToDF getDF (setInputPath("items_master", taskConfigs))
  }

  /**
   * Must run after load(). Rows whose tran_date lacks "/" are dropped, and dates that do not match
   * dd/MM/yy become null. A null eg_item_code never matches in the first inner join, so such rows
   * reach the output only through the nm_item_code join. distinct() runs before the sums, so
   * identical sale lines are counted once.
   */
  def doTransformations(): Unit = {

    // filter relevant columns
    storeSalesData  = storeSalesData.select(
      STANDARD_COL_NAMES.TRAN_TYPE,
      STANDARD_COL_NAMES.BR_CODE,
      STANDARD_COL_NAMES.TRAN_NO,
      STANDARD_COL_NAMES.TRAN_DATE,
      STANDARD_COL_NAMES.NM_ITEM_CODE,
      STANDARD_COL_NAMES.EG_ITEM_CODE,
      STANDARD_COL_NAMES.MFAC_NAME,
      STANDARD_COL_NAMES.BRAND_NAME,
      STANDARD_COL_NAMES.PACK_QUANTITY,
      STANDARD_COL_NAMES.NET_AMOUNT,
      STANDARD_COL_NAMES.DET_COGS_AMOUNT
    )

    // keep only tran_dates in dd/MM/yy form and parse them
    storeSalesData = storeSalesData.filter(col("tran_date").contains("/")).withColumn("tran_date", to_date(col("tran_date"), "dd/MM/yy"))

    // filter relevant columns in items master
    itemsMaster  = itemsMaster.select(
      "c_item_code",
      "c_item_name",
      "SAP Article Code2",
      "c_nmcode"
    )

    // replace c_item_code by eg_item_code, "c_nmcode" by "nm_item_code" and "SAP Article Code2" by the SAP id column
    itemsMaster = itemsMaster.withColumnRenamed("c_item_code", "eg_item_code").withColumnRenamed("c_nmcode", "nm_item_code").withColumnRenamed("SAP Article Code2", STANDARD_COL_NAMES.SAP_ID)

    // inner join with items master to add item names with correct eg_item_code values
    val salesDataTmp1 = storeSalesData.drop("nm_item_code") join(itemsMaster.drop("nm_item_code"), Seq("eg_item_code"), "inner") withColumnRenamed("eg_item_code", "product_code")

    // for rows with null eg_item_code, join with items master on nm_item_code instead
    val salesDataTmp2 = storeSalesData.filter(col("eg_item_code").isNull).drop("eg_item_code") join(itemsMaster.drop("eg_item_code"), Seq("nm_item_code"), "inner") withColumnRenamed("eg_item_code", "product_code")

    // union both the dfs, drop unnecessary columns
    salesDataFinal  = salesDataTmp1 union salesDataTmp2 drop "product_code" withColumn(STANDARD_COL_NAMES.PACK_QUANTITY, col(STANDARD_COL_NAMES.PACK_QUANTITY) cast(DoubleType)) withColumnRenamed(STANDARD_COL_NAMES.PACK_QUANTITY, STANDARD_COL_NAMES.TOTAL_QUANTITY) withColumnRenamed("c_item_name", STANDARD_COL_NAMES.ITEM_NAME) distinct()

    // group by and aggregate columns
    salesDataFinal  = salesDataFinal.groupBy(STANDARD_COL_NAMES.TRAN_TYPE, STANDARD_COL_NAMES.TRAN_NO, STANDARD_COL_NAMES.TRAN_DATE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.MFAC_NAME, STANDARD_COL_NAMES.BRAND_NAME, STANDARD_COL_NAMES.ITEM_NAME).
      agg(sum(STANDARD_COL_NAMES.TOTAL_QUANTITY) as STANDARD_COL_NAMES.TOTAL_QUANTITY,
        sum(STANDARD_COL_NAMES.NET_AMOUNT) as STANDARD_COL_NAMES.NET_AMOUNT,
        sum(STANDARD_COL_NAMES.DET_COGS_AMOUNT) as STANDARD_COL_NAMES.DET_COGS_AMOUNT)

  }

  def save(): Unit = {
    val outputPath = setOutputPath("processed_sales_data", "offline_sales_data", taskConfigs)
    // The output is partitioned by tran_date, so rows whose date parsed to null go into Spark's
    // default null partition.
    DFToParquet.putDF(outputPath, salesDataFinal, partitionColumn = STANDARD_COL_NAMES.TRAN_DATE)
  }

}
