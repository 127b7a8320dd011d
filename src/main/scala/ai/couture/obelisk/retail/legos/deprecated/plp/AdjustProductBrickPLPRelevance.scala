/*
 * Rescales each product's brick-level PLP relevance score by the share of its brand's pivotal
 * sizes that are in stock, then re-ranks products within each brick. load reads the size option
 * mapping, live products, inventory, brand size shares and base scores into shared fields.
 * doTransformations joins these into a per-product net adjustment and applies it to the score.
 * save writes the result, so the three must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object AdjustProductBrickPLPRelevance extends ArgumentsSetterUtils with BaseBlocks {

  // used when a product has no size adjustment
  val DEFAULTADJUSTMENTFACTOR: Double = 0.95
  /**
   * These fields stay null until load assigns them; doTransformations reads and reassigns them.
   */
  var brickBrandSizeShare,dfLiveProdAttributes,optionMapper,inventoryStatus,brickPLPScore,sizeAdjustmentFactor,adjustedBrickPLPScore: DataFrame = _

  override def load(): Unit = {

    optionMapper=ParquetToDF.getDF("/data/ecomm/storefront/processed/productoptionmapper")
      .select(ITEM_ID,"productskucode","size")
      .dropDuplicates()
      .filter(col("size").isNotNull)

    dfLiveProdAttributes=ParquetToDF.getDF(PRODUCTS_PATH)
      .filter(col("livestatus") === 1)
      .select(ITEM_ID,ITEM_HIERARCHY,"brandname")

    inventoryStatus= ParquetToDF.getDF(PRODUCTS_INVENTORY_STATUS_PATH)
      .filter(col("size").isNotNull)
      .withColumnRenamed("productskuid","productskucode")
      .withColumn("availabilityflag",when(col("availablequantity") > 1,1).otherwise(0))

    brickBrandSizeShare=ParquetToDF.getDF(BRICK_BRAND_PIVOTAL_SIZES_PATH)

    brickPLPScore=ParquetToDF.getDF("/data/ecomm/storefront/processed/productBrickPLPRelevanceScore")

  }

  override def doTransformations(): Unit = {
    sizeAdjustmentFactor=optionMapper.join(broadcast(dfLiveProdAttributes.filter(col("brandname").isNotNull)),Seq(ITEM_ID),"left")
      .join(inventoryStatus,Seq("productskucode","size",ITEM_ID),"left")
      .join(brickBrandSizeShare,Seq(ITEM_HIERARCHY,"brandname","size"),"left")

    // The in-stock fraction of brand size share, e.g. shares 0.6 and 0.4 with only the first
    // available give 0.6/1.0 = 0.6; null availability drops that size from the numerator but not
    // the denominator.
    sizeAdjustmentFactor=sizeAdjustmentFactor.dropDuplicates(ITEM_HIERARCHY,ITEM_ID,"size")
      .withColumn("adjustmentfactor",col("availabilityflag")*col("brandsizeshare"))
      .groupBy(ITEM_HIERARCHY,ITEM_ID).agg((sum("adjustmentfactor")/sum("brandsizeshare")).as("netadjustment"))

    val windowAdjustedScore = Window.partitionBy(ITEM_HIERARCHY).orderBy(desc("sizeAdjustedRelevanceScoreAtBrick"))

    adjustedBrickPLPScore=brickPLPScore
      .join(sizeAdjustmentFactor,Seq(ITEM_ID,ITEM_HIERARCHY),"left").na.fill(DEFAULTADJUSTMENTFACTOR,Seq("netadjustment"))
      .withColumn("sizeAdjustedRelevanceScoreAtBrick",col("productRelevanceScoreAtBrick")*col("netadjustment"))
      .withColumn("sizeAdjustedRankWithinBrick",row_number().over(windowAdjustedScore))
  }

  override def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/storefront/processed/sizeProductBrickPLPAdjustedRelevanceScore",adjustedBrickPLPScore)
  }

}
