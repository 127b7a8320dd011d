/*
 * Reads brick details from Parquet, keeps the L1 and L2 codes and names, renames P_CODE and P_NAME
 * to the standard brick id and name, and writes the result back; load, doTransformations and save
 * share brickDetails and must run in that order.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object FetchBrickDetails extends ArgumentsSetterUtils with BaseBlocks {

  var brickDetails: DataFrame = _

  override def load(): Unit = {
    this.brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH)
  }

  override def doTransformations(): Unit = {

    // With BRICKID as the only field, the group level is just the brick id, since concat_ws adds
    // no separator to one value, and after the drop the id survives only inside the one-field
    // hierarchy struct.
    val ITEM_HIERARCHY_FIELDS: Array[String] = Array(STANDARD_COL_NAMES.BRICKID)

    this.brickDetails = brickDetails.selectExpr(
      STANDARD_COL_NAMES.L1CODE,
      STANDARD_COL_NAMES.L1NAME,
      STANDARD_COL_NAMES.L2CODE,
      STANDARD_COL_NAMES.L2NAME,
      s"P_CODE as ${STANDARD_COL_NAMES.BRICKID}",
      s"P_NAME as ${STANDARD_COL_NAMES.BRICKNAME}"
    ).withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, concat_ws("_", array(ITEM_HIERARCHY_FIELDS.head, ITEM_HIERARCHY_FIELDS.tail: _*)))
      .withColumn(STANDARD_COL_NAMES.ITEM_HIERARCHY, struct(ITEM_HIERARCHY_FIELDS.head, ITEM_HIERARCHY_FIELDS.tail: _*))
      .drop(ITEM_HIERARCHY_FIELDS: _*)

  }

  override def save(): Unit = {

    DFToParquet.putDF(BRICK_DETAILS_LEGOS_PATH, this.brickDetails)
  }

}
