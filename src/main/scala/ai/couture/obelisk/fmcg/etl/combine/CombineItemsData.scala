/*
 * Merges two item master tables and a sales table into one item master keyed by ARTICLE_ID,
 * written as Parquet. load fills the shared fields, doTransformations builds the merged table in
 * stages, and save writes it, so they must run in that order.
 */
package ai.couture.obelisk.fmcg.etl.combine

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, first, when}

/**
  * This script combines the data from two different item master files
  */

object CombineItemsData extends ArgumentsSetterUtils with BaseBlocks {

  import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._

  private val tempDir: String = Commons.setTempDir(getClass)
  private var itemMaster1, itemMaster2, salesMaster, itemMasterMerged: DataFrame = null

  override def load(): Unit = {
    itemMaster1 = ParquetToDF.getDF(setInputPath("item_master_1", taskConfigs))
    itemMaster2 = ParquetToDF.getDF(setInputPath("item_master_2", taskConfigs))
    salesMaster = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Item master 2 wins for shared articles: item master 1 keeps only articles absent from it.
    // Each article's name is then item master 1's first non-null name, falling back to the unioned
    // row's own name.
    itemMasterMerged = itemMaster1.join(itemMaster2.select(ARTICLE_ID).distinct, Seq(ARTICLE_ID), "left_anti")
      .transform(persistToHDFS(tempDir + "itemMaster1AntiJoin"))
      .transform(union(_, itemMaster2))
      //article name fix
      .withColumnRenamed(ARTICLE_NAME, "temp_" + ARTICLE_NAME)
      .join(itemMaster1.groupBy(ARTICLE_ID).agg(first(ARTICLE_NAME, true).as(ARTICLE_NAME)), Seq(ARTICLE_ID), "left")
      .withColumn(ARTICLE_NAME, when(col(ARTICLE_NAME).isNotNull, col(ARTICLE_NAME)).otherwise(col("temp_" + ARTICLE_NAME)))
      .drop("temp_" + ARTICLE_NAME)
      .transform(persistToHDFS(tempDir + "itemMasterMerged"))

    // Sales rows are added only for articles still missing, selected onto the merged columns, so
    // salesMaster must contain every one of them.
    itemMasterMerged = itemMasterMerged.join(salesMaster.select(ARTICLE_ID).distinct, Seq(ARTICLE_ID), "left_anti")
      .transform(union(_,
        salesMaster.select(itemMasterMerged.columns.map(col(_)): _*).distinct))
  }

  override def save(): Unit = {
    DFToParquet.putDF(
      path = setOutputPath("item_master_merged", "ItemMasterMerged", taskConfigs),
      df = itemMasterMerged.coalesce(210))
    // Runs after the write so the intermediate outputs under tempDir outlive it.
    HdfsUtils.delete(tempDir)
  }
}
