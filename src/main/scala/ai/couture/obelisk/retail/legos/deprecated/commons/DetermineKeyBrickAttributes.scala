/*
 * Turns a key-attributes CSV into one row per brick attribute, keyed by a similar-group-level
 * value, and writes it as Parquet; load, doTransformations and save share keyBrickAttributes and
 * must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{ concat_ws, _ }

/**
 * Reads the key attributes of each brick and turns them into one row per
 * attribute name, tagged with the brick's similar group level.
 */
object DetermineKeyBrickAttributes extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs.
   */
  var keyBrickAttributes: DataFrame = _

  override def load(): Unit = {
    keyBrickAttributes = CSVToDF.getDF(Constants.KEY_ATTRIBUTES_PATH)
  }

  override def doTransformations(): Unit = {
    val ITEM_HIERARCHY_FIELDS = Array(Constants.STANDARD_COL_NAMES.BRICKID)
    // With only the brick id in the hierarchy, the group level is that id as text; an attributes
    // value of "color:fabric" becomes two rows, color and fabric.
    keyBrickAttributes = keyBrickAttributes.drop(Constants.STANDARD_COL_NAMES.BRICKNAME)
      .withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, concat_ws("_", array(ITEM_HIERARCHY_FIELDS.head, ITEM_HIERARCHY_FIELDS.tail: _*)))
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, explode(split(col("attributes"), "[:]")))
      .drop(Constants.STANDARD_COL_NAMES.BRICKID, "attributes")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("keyBrickAttributes", "KeyBrickAttributes", taskConfigs), keyBrickAttributes)
  }

}
