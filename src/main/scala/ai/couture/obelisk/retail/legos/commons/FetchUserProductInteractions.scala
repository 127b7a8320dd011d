/*
 * Loads user-product interactions from Parquet, keeps those dated on or after a cutoff NUM_MONTHS
 * back, and reshapes them into a fixed column set that is written back to Parquet. The steps share
 * state through mutable fields: load fills userProdInteractions, doTransformations reads it and
 * fills userProdInteractionsWeeks, and save writes that out, so they must run in this order.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.UserProductInteractions.NUM_MONTHS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object FetchUserProductInteractions extends ArgumentsSetterUtils with BaseBlocks {

  var userProdInteractions: DataFrame = _
  var userProdInteractionsWeeks: DataFrame = _
  var userProdInteractionsALS: DataFrame = _

  override def load(): Unit = {
    userProdInteractions = ParquetToDF.getDF(
      setInputPath("userProductInteractions", taskConfigs)
    )
  }

  override def doTransformations(): Unit = {

    // Rows whose date is below this cutoff are filtered out, and so are rows with a null date,
    // because the comparison yields null.
    val dateBegin = getOldMonthDate(NUM_MONTHS)
    // Converts a "yyyy-MM-dd" date string to epoch millis, filling TIMESTAMP only where it is
    // null.
    val dateToTimestamp = udf((dt: String) => dateTimeToMillis(dt, "yyyy-MM-dd"))
    // Must be non-empty, since head splits it into the first column plus varargs. With only
    // BRICKID, the group level is the brick id itself and the hierarchy struct has one field.
    val itemHierarchyFields = Array(
      STANDARD_COL_NAMES.BRICKID
    )

    // Missing timestamps are derived from the interaction date
    userProdInteractionsWeeks = userProdInteractions
      .filter(col(STANDARD_COL_NAMES.DATE) >= dateBegin)
      .withColumn(STANDARD_COL_NAMES.TIMESTAMP,
        when(col(STANDARD_COL_NAMES.TIMESTAMP).isNotNull, col(STANDARD_COL_NAMES.TIMESTAMP))
          .otherwise(dateToTimestamp(col(STANDARD_COL_NAMES.DATE))))
      .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ITEM_ID)
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        concat_ws("_", array(itemHierarchyFields.head, itemHierarchyFields.tail: _*)))
      .withColumn(STANDARD_COL_NAMES.ITEM_HIERARCHY, struct(itemHierarchyFields.head, itemHierarchyFields.tail: _*))
      .drop(itemHierarchyFields: _*)
      .select(STANDARD_COL_NAMES.USERID,
        STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.ITEM_HIERARCHY,
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.DATE,
        STANDARD_COL_NAMES.INTERACTIONTYPE,
        STANDARD_COL_NAMES.EVENTCOUNT,
        STANDARD_COL_NAMES.QUANTITY,
        STANDARD_COL_NAMES.L1CODE,
        STANDARD_COL_NAMES.SIZE,
        STANDARD_COL_NAMES.TIMESTAMP,
        STANDARD_COL_NAMES.INTERACTIONID,
        "booked_rev"
      )
  }

  /**
   * Only the filtered, reshaped frame is written.
   */
  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("userProductInteractionWeeks", "UPIWeeks", taskConfigs),
      userProdInteractionsWeeks
    )
  }

}
