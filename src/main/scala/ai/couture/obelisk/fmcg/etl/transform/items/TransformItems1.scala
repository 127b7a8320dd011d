/*
 * Reads the item master CSV (header row, ';'-separated, double-quoted, fixed schema), passes it
 * through the shared raw-data transform, and writes the result as Parquet under the processed item
 * master output. The fields carry data between steps, so load, doTransformations and save must run
 * in that order.
 */
package ai.couture.obelisk.fmcg.etl.transform.items

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.etl.TableCatalogs.ITEM_MASTER_SCHEMA_1
import ai.couture.obelisk.fmcg.etl.transform.items.Commons.transformRawData
import org.apache.spark.sql.DataFrame

object TransformItems1 extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Both start as null and are only filled by load and doTransformations respectively.
   */
  private var itemMaster: DataFrame = _
  private var processedItemMaster: DataFrame = _

  override def load(): Unit = {
    val path = setInputPath("item_master")
    val schema = ITEM_MASTER_SCHEMA_1
    itemMaster = CSVToDF.getDF(
      path,
      header = true,
      separator = ';',
      schema = schema,
      quote = "\""
    )
  }

  override def doTransformations(): Unit = {
    processedItemMaster = transformRawData(itemMaster)
  }

  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("processed_item_master", "ItemMaster"),
      processedItemMaster
    )
  }
}
