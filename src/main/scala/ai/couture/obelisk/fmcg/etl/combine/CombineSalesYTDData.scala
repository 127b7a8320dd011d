package ai.couture.obelisk.fmcg.etl.combine

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.broadcast

/**
  * This script combines two sales YTD master data frames and saves the final one
  */
object CombineSalesYTDData extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Commons.setTempDir(this.getClass)

  private var salesYTDMaster1: DataFrame = _
  private var salesYTDMaster2: DataFrame = _
  private var salesYTDMasterMerged: DataFrame = _

  /**
    * Loads all the required data frames
    */
  override def load(): Unit = {
    salesYTDMaster1 = ParquetToDF.getDF(setInputPath("sales_ytd_master_1"))
    salesYTDMaster2 = ParquetToDF.getDF(setInputPath("sales_ytd_master_2"))
  }

  /**
    * Transforms loaded data frames to generate a merged single one
    */
  override def doTransformations(): Unit = {
    // The output keeps master2's columns in master2's order.
    val finalColumns = salesYTDMaster2.columns

    // extra info
    val articleInfo = salesYTDMaster2
      .select(ARTICLE_ID, BRAND_NAME +: INT_CATEGORY_COLUMNS :+ ARTICLE_NAME: _*)
      .distinct
    // Distinct covers every selected column. An id with two differing name rows would duplicate
    // the matching master1 rows.
    val storeInfo = salesYTDMaster2.select(STORE_ID, STORE_NAME).distinct

    // These columns are removed so that the joins below add them back from master2 without
    // clashing column names.
    salesYTDMaster1 = salesYTDMaster1.drop(Array(ARTICLE_NAME, BRAND_NAME, STORE_NAME) ++ INT_CATEGORY_COLUMNS: _*)

    // Master2 takes priority: master1 keeps only store-article pairs that are absent from master2.
    // Names come only from master2, so ids it lacks get null names, brand and categories.
    salesYTDMaster1 =
      salesYTDMaster1
        // take records which do not exist for given
        // store-article combination in the second data frame
        .join(
          salesYTDMaster2.select(STORE_ID, ARTICLE_ID),
          Seq(STORE_ID, ARTICLE_ID),
          "left_anti"
        )
        // add extra information
        .join(broadcast(articleInfo), Seq(ARTICLE_ID), "left")
        .join(broadcast(storeInfo), Seq(STORE_ID), "left")

    salesYTDMasterMerged =
      UnionFunctions
        .union(salesYTDMaster2, salesYTDMaster1)
        .select(finalColumns.head, finalColumns.tail: _*)
  }

  /**
    * Saves data frame to persistent storage
    */
  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("sales_ytd_master_merged", "SalesYTDMasterMerged"),
      salesYTDMasterMerged.repartition(420)
    )

    // cleaning up temporary directory
    HdfsUtils.delete(tempDir)
  }

}
