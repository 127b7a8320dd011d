/*
 * Combines two store master Parquet inputs into one merged store master. load fills the first two
 * fields, doTransformations reads them and sets the merged field, and save writes that field, so
 * each step depends on the one before it. The second master is kept whole. Area, store class and
 * bay counts from the first master are attached to every merged row by store ID.
 */
package ai.couture.obelisk.fmcg.etl.combine

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame

object CombineStoresData extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = Commons.setTempDir(this.getClass)
  /**
   * Shared between the lifecycle methods; each stays null until load or doTransformations assigns
   * it.
   */
  private var storeMaster1, storeMaster2, storeMasterMerged: DataFrame = _

  override def load(): Unit = {
    storeMaster1 = ParquetToDF.getDF(
      setInputPath("store_master_1", taskConfigs)
    )
    storeMaster2 = ParquetToDF.getDF(
      setInputPath("store_master_2", taskConfigs)
    )
  }

  override def doTransformations(): Unit = {
    // Distinct is taken per whole four-column row. A store with two differing rows here yields two
    // merged rows after the left join.
    val areaClassAndBayInfo = storeMaster1.select(
      STANDARD_COL_NAMES.STORE_ID,
      STANDARD_COL_NAMES.AREA_CLASS,
      STANDARD_COL_NAMES.STORE_CLASS,
      STANDARD_COL_NAMES.TOTAL_BAYS
    ).distinct

    // Stores only in the first master are padded to the second master's schema and appended to it
    storeMasterMerged = storeMaster1.select(
      STANDARD_COL_NAMES.STORE_ID,
      STANDARD_COL_NAMES.STORE_NAME,
      STANDARD_COL_NAMES.REGION,
      STANDARD_COL_NAMES.REGION_CODE,
      STANDARD_COL_NAMES.CITY,
      STANDARD_COL_NAMES.STORE_STATUS
    ).join(
      storeMaster2.select(STANDARD_COL_NAMES.STORE_ID).distinct,
      Seq(STANDARD_COL_NAMES.STORE_ID),
      "left_anti"
    ).transform(
      df => Utils.createEmptyColumns(
        df,
        storeMaster2.columns,
        Utils.getSchemaAsMap(storeMaster2)
      )
    ).transform(df => UnionFunctions.union(df, storeMaster2)).join(
      areaClassAndBayInfo, Seq(STANDARD_COL_NAMES.STORE_ID), "left"
    )
  }

  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("store_master_merged", "StoreMasterMerged", taskConfigs),
      storeMasterMerged
    )
    // Removed only after the output write returns.
    HdfsUtils.delete(tempDir)
  }

}
