/*
 * Ranks items by total stock on the run date. The date from setArguments filters the inventory
 * history in load, which persists deduplicated rows to a temporary directory. doTransformations
 * then sums the quantity for each item and dense-ranks the totals, and save writes the result and
 * removes the directory. The calls must run in that order, since each one reads the field the
 * previous call set.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE => INV_DATE, ITEM_ID => ITEM_ID, ITEM_SKU_ID => ITEM_SKU_ID, PRODUCTSKU => PRODUCTSKU}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import ai.couture.obelisk.retail.legos.similaritems.Utils.setTempDir
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, dense_rank, desc_nulls_last, sum}

object DeriveInventoryBasedRank extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(this.getClass)
  private var sizeLevelInventory: DataFrame = _
  private var inventoryRankDF: DataFrame = _
  private var currDagRunDate: String = _
  private val InventoryBasedRank = "inventoryBasedRank"

  override def setArguments(): Unit = {
    currDagRunDate = setArgument("dag_run_date", HdfsUtils.getObject(SimilarsINIT).toString)
  }

  def load(): Unit = {
    sizeLevelInventory = ParquetToDF.getDF(setInputPath("inventory_history_legos", taskConfigs))
      .filter(col(INV_DATE) === currDagRunDate)
      .withColumnRenamed(ITEM_SKU_ID, PRODUCTSKU)
      .select(INV_DATE, ITEM_ID, PRODUCTSKU, "availablequantity", "article_live_flag")
      .toDF(INV_DATE, ITEM_ID, PRODUCTSKU, "inventory", "liveFlag")
      .drop(INV_DATE)
      .distinct()
      .transform(DataFrameUtil.persistToHDFS(tempDir + "sizeLevelInventory"))
  }

  def doTransformations(): Unit = {

    // With no partition, this window moves all rows to one partition. Equal totals share a rank
    // with no gap, so totals of 50, 50 and 30 rank 1, 1 and 2, and null totals rank last.
    val rankWindow = Window.orderBy(desc_nulls_last("inventory"))

    inventoryRankDF = sizeLevelInventory.groupBy(ITEM_ID)
      .agg(sum("inventory").as("inventory"))
      .withColumn(InventoryBasedRank, dense_rank().over(rankWindow))

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("inventory_based_rank", "InventoryRank", taskConfigs), inventoryRankDF)
    // The directory is deleted only after the write, because the ranking is still computed from
    // the persisted inventory.
    HdfsUtils.delete(tempDir)
  }
}
