/*
 * Computes, for each brick (similar group level) and brand, what share of checkout units each size
 * took. load reads item attributes with a non-null brand, plus the weekly user-product
 * interactions. doTransformations sums checkout quantities per item and size, attaches the brand,
 * and divides each size's units by its brick-brand total. save writes that share table to parquet.
 * The three steps must run in that order, because the vars stay null until load and
 * doTransformations assign them.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil.dateTimeToMillis
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.commons.Constants.BRICK_BRAND_PIVOTAL_SIZES_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.DoubleType

object DetermineBrickBrandPivotalSizes
    extends ArgumentsSetterUtils with BaseBlocks {

  var productSKUOrder: DataFrame = _
  var brickBrandSizeShare: DataFrame = _
  var prodAttributes: DataFrame = _
  var upi: DataFrame = _

  override def load(): Unit = {
    // Items without a brand are dropped here, so the later inner join also drops their orders.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, BRANDNAME)
      .filter(col(BRANDNAME).isNotNull)
    upi = ParquetToDF.getDF(setInputPath("userProductInteractionWeeks", taskConfigs))
  }

  /**
   * Example: a brand sells 3 units of M and 1 of L in a brick, giving shares of 0.75 and 0.25.
   */
  override def doTransformations(): Unit = {

    //filtering for orders with "timestamp" earlier than the current execution date
    productSKUOrder = upi
      .filter(col(INTERACTIONTYPE) === "Checkout" && col("timestamp") < dateTimeToMillis(currDate))
      .groupBy(ITEM_ID, SIMILAR_GROUP_LEVEL, SIZE)
      .agg(sum("quantity").as("ordercount"))

    //enriching product SKU orders with brick brand
    productSKUOrder = productSKUOrder
      .join(prodAttributes, Seq(ITEM_ID, SIMILAR_GROUP_LEVEL))

    //creating a window over brand, brick
    val windowBrickBrand = Window.partitionBy(SIMILAR_GROUP_LEVEL, BRANDNAME)

    //computing brand-size share(or relative-unit sales) per brick, per brand
    brickBrandSizeShare = productSKUOrder
      .groupBy(SIMILAR_GROUP_LEVEL, BRANDNAME, SIZE)
      .agg(sum("ordercount").as("unitssoldsize"))
      .withColumn("unitssoldbrand", sum("unitssoldsize").over(windowBrickBrand))
      .withColumn("brandsizeshare", col("unitssoldsize").cast(DoubleType) / col("unitssoldbrand"))
      .drop("unitssoldsize", "unitssoldbrand")
  }

  override def save(): Unit = {
    // Output columns are the similar group level, brand name, size and brandsizeshare.
    DFToParquet.putDF(BRICK_BRAND_PIVOTAL_SIZES_PATH, brickBrandSizeShare)
  }
}
