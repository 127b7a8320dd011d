/*
 * Same load, transform and save flow as TransformItems1, but with a different schema and the CSV
 * reader's default header and separator settings. Each step reads the field set by the one before.
 */
package ai.couture.obelisk.fmcg.etl.transform.items

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.etl.TableCatalogs.ITEM_MASTER_SCHEMA_2
import ai.couture.obelisk.fmcg.etl.transform.items.Commons.transformRawData
import org.apache.spark.sql.DataFrame

object TransformItems2 extends ArgumentsSetterUtils with BaseBlocks {
  private var itemMaster: DataFrame = _
  private var processedItemMaster: DataFrame = _

  override def load(): Unit = {
    val path = setInputPath("item_master")
    val schema = ITEM_MASTER_SCHEMA_2
    itemMaster = CSVToDF.getDF(
      path,
      schema = schema,
      quote = "\""
    )
  }

  override def doTransformations(): Unit = {
    // Passes removeZeroPrefixFromArticleId = false, where TransformItems1 leaves the parameter at
    // its default.
    processedItemMaster = transformRawData(itemMaster, removeZeroPrefixFromArticleId = false)
  }

  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("processed_item_master", "ItemMaster"),
      processedItemMaster
    )
  }

}
