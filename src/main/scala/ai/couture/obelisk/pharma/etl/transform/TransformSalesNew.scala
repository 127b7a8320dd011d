/*
 * Merges newly arrived sales records with already processed sales history and writes the combined
 * set as Parquet partitioned by transaction date. The lifecycle methods share state through the
 * private vars, which stay null until load fills them, so doTransformations relies on load having
 * run first. New rows get their brand from the latest old record for the same SAP_ID, a unit COGS
 * from the inventory master matched on date, branch and item, and a manufacturer from the item
 * master. They are then reshaped to the old schema and unioned with it. Intermediate results are
 * persisted under a temporary directory, which save removes.
 */
package ai.couture.obelisk.pharma.etl.transform

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame, SaveMode, SparkSession}

object TransformSalesNew extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir = Utils.setTempDir(getClass)
  val spark: SparkSession = SparkConfig.getSparkSession()

  private var inventoryStartDate: String = _
  private var inventoryEndDate: String = _

  private var processedOldSalesData: DataFrame = _
  private var salesMaster: DataFrame = _
  private var itemMfacName: DataFrame = _
  private var inventoryMaster: DataFrame = _
  private var processedSales: DataFrame = _

  /**
   * Collapses any run of whitespace into a single space, so "A \t  B" becomes "A B".
   */
  private val removeExtraSpaces: Column => Column = regexp_replace(_: Column, "\\s+", " ")
  /**
   * Looking up an unmapped type yields null, so the later coalesce falls back to the raw value:
   * "SALE" becomes "Sales", while "VOID" stays "VOID".
   */
  private val tranTypeMap: Column = typedLit(Map("SALE" -> "Sales", "REFUND" -> "Return"))

  override def setArguments(): Unit = {
    // Both bounds are yyyy-MM-dd strings and are inclusive in the later between filter on DATE.
    inventoryStartDate = setArgument(name = "inventory_start_date", default = "2023-08-01", args = taskConfigs)
    inventoryEndDate = setArgument(name = "inventory_end_date", default = "2027-12-31", args = taskConfigs)
  }

  override def load(): Unit = {
    processedOldSalesData = ParquetToDF.getDF(setInputPath(key = "processed_sales_old", args = taskConfigs))
    // Manufacturer values equal to "#n/a" in any case or padding become null and are dropped. When
    // an article has several names left, first keeps one of them without a defined order.
    itemMfacName = CSVToDF.getDF(setInputPath(key = "item_master", args = taskConfigs))
      .select("Artice code", "Manufacturer name")
      .toDF(SAP_ID, MFAC_NAME)
      .withColumn(MFAC_NAME, when(trim(lower(col(MFAC_NAME))) === "#n/a", lit(null)).otherwise(col(MFAC_NAME)))
      .na.drop()
      .groupBy(SAP_ID)
      .agg(first(MFAC_NAME).as(MFAC_NAME))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "itemMfacName", _))

    // DATE is renamed to TRAN_DATE so that it matches the sales join key.
    inventoryMaster = ParquetToDF.getDF(setInputPath(key = "processed_inventory_master", args = taskConfigs))
      .filter(col(DATE).between(inventoryStartDate, inventoryEndDate))
      .select(DATE, BR_CODE, SAP_ID, DET_COGS_AMOUNT)
      .withColumnRenamed(DATE, TRAN_DATE)
    // Column names are lowercased because the renames below refer to lowercase raw names such as
    // "eg_item_code".
    salesMaster = CSVToDF.getDF(setInputPath(key = "sales_master", args = taskConfigs)).transform(lowerColumnNames)
  }

  override def doTransformations(): Unit = {
    import spark.implicits._

    // Keeps the most recent non-null brand per SAP_ID. Ties on the same DATE are broken
    // arbitrarily by row_number.
    val itemBrandName = processedOldSalesData
      .select(DATE, SAP_ID, BRAND_NAME).na.drop()
      .withColumn("row", row_number().over(Window.partitionBy(SAP_ID).orderBy(desc_nulls_last(DATE))))
      .filter(col("row") === 1)
      .select(SAP_ID, BRAND_NAME)

    // The raw COGS, manufacturer and brand columns are dropped so that the joins supply them
    // without producing duplicate column names.
    processedSales = salesMaster
      .toDF(salesMaster.columns.map(_.trim): _*)
      .withColumnRenamed("eg_item_code", SAP_ID)
      .withColumnRenamed("net_amt", NET_AMOUNT)
      .withColumn(TRAN_DATE, to_date(col(TRAN_DATE), "d-MMM-yy"))
      .transform(Utils.applyFunction(trim, Seq(SAP_ID, BR_CODE, TRAN_TYPE, TOTAL_QUANTITY, NET_AMOUNT, BRAND_NAME, ITEM_NAME)))
      .drop(DET_COGS_AMOUNT, MFAC_NAME, BRAND_NAME)
      .join(itemBrandName, Seq(SAP_ID), "left")
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedSales_inter1", _))

    // New data must start strictly after the old data ends, so a rerun over an overlapping range
    // fails here before anything is written.
    assert(
      processedSales.select(min(TRAN_DATE)).as[String].first > processedOldSalesData.select(max(TRAN_DATE)).as[String].first,
      "Minimum sale date for new data must not collide with maximum sale date of old data"
    )
    // Map raw transaction types to standard names and make COGS negative for returns
    processedSales = broadcast(processedSales)
      .join(inventoryMaster,
        Seq(TRAN_DATE, BR_CODE, SAP_ID), "left")
      .transform(DataFrameUtil.persistToHDFS(tempDir + "processedSales_inter2", _))
      .join(broadcast(itemMfacName), Seq(SAP_ID), "left")
      .withColumn(TRAN_TYPE, coalesce(tranTypeMap(col(TRAN_TYPE)), col(TRAN_TYPE)))
      .withColumn(DET_COGS_AMOUNT, col(DET_COGS_AMOUNT) * col(TOTAL_QUANTITY))
      .withColumn(DET_COGS_AMOUNT,
        when(
          col(TRAN_TYPE) === "Return" && col(DET_COGS_AMOUNT) > 0, -col(DET_COGS_AMOUNT)
        ).otherwise(col(DET_COGS_AMOUNT))
      ).transform(Utils.applyFunction(_.cast(DoubleType), Seq(TOTAL_QUANTITY, NET_AMOUNT, DET_COGS_AMOUNT)))
      .select(processedOldSalesData.columns.map(col): _*)
      .transform(union(processedOldSalesData, _))
      .transform(Utils.applyFunction(trim, Seq(MFAC_NAME, BRAND_NAME, ITEM_NAME)))
      .transform(Utils.applyFunction(removeExtraSpaces, Seq(MFAC_NAME, BRAND_NAME, ITEM_NAME)))
      .transform(Utils.mapEmptyStringsToNull(_, Seq(MFAC_NAME, BRAND_NAME, ITEM_NAME)))
  }

  /**
   * Overwrite mode replaces the whole output with the old history plus the new rows.
   */
  override def save(): Unit = {
    processedSales.write
      .option("nullValue", null)
      .mode(SaveMode.Overwrite)
      .partitionBy(TRAN_DATE)
      .parquet(setOutputPath(key = "processed_sales_data", "StoreSalesData", args = taskConfigs))
    // Runs only after the write succeeds. If the write throws, the persisted intermediates stay in
    // the temporary directory.
    HdfsUtils.delete(tempDir)
  }

}
