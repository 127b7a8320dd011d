/*
 * Computes, per product and similar-group level, the fraction of checked-out units that each size
 * accounts for, and writes that table to Parquet. load fills the shared fields, doTransformations
 * sums checkout quantities per product and size and divides by the product total, and save writes
 * the result, so the three must run in that order.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.DoubleType

object DetermineBrickProductPivotalSizes  extends ArgumentsSetterUtils with BaseBlocks {

  var productSKUOrder : DataFrame = _
  var brickProductSizeShare : DataFrame = _
  var prodAttributes : DataFrame = _
  var upi : DataFrame = _

  override def load(): Unit = {
    // Rows with a null item id are dropped before the join.
    prodAttributes  = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL)
      .filter(col(ITEM_ID).isNotNull)
    upi = ParquetToDF.getDF(setInputPath("userProductInteractionWeeks", taskConfigs))
  }

  override def  doTransformations(): Unit = {
    // Only checkouts timestamped strictly before currDate, in milliseconds, are counted.
    productSKUOrder = upi.filter(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) === "Checkout" &&
      col("timestamp") <  DateTimeUtil.dateTimeToMillis(currDate))
      .groupBy(ITEM_ID, SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.SIZE)
      .agg(sum("quantity").as("ordercount"))

    // The inner join drops items missing from the attributes table.
    productSKUOrder = productSKUOrder
      .join(prodAttributes,Seq(ITEM_ID,SIMILAR_GROUP_LEVEL))

    // share of each size in the units sold of its product
    val windowBrickProduct = Window.partitionBy(SIMILAR_GROUP_LEVEL, ITEM_ID)
    // For example, sizes with 3 and 1 units get shares 0.75 and 0.25.
    brickProductSizeShare = productSKUOrder.groupBy(SIMILAR_GROUP_LEVEL,ITEM_ID, Constants.STANDARD_COL_NAMES.SIZE )
      .agg(sum("ordercount").as("unitssoldsize"))
      .withColumn("unitssoldproduct", sum("unitssoldsize").over(windowBrickProduct) )
      .withColumn("productsizeshare", col("unitssoldsize").cast(DoubleType)  / col("unitssoldproduct"))
      .drop("unitssoldsize", "unitssoldproduct")


  }

  override def save(): Unit = {
    DFToParquet.putDF(Constants.BRICK_PRODUCT_PIVOTAL_SIZES_PATH, brickProductSizeShare)
  }

}
