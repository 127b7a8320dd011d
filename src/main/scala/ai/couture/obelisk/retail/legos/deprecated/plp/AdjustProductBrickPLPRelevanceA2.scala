/*
 * Re-ranks product listing scores by how many of each brand's pivotal sizes a product has in
 * stock. load fills the shared DataFrame vars with option mappings, live products, inventory,
 * brand size shares and predicted-sales scores. doTransformations must run after load: it turns
 * these into a per-product net adjustment, then ranks within each hierarchy value and across all
 * products. save writes the full result and a renamed subset tagged with an algorithm label.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.{BRICK_BRAND_PIVOTAL_SIZES_PATH, PRODUCTS_INVENTORY_STATUS_PATH, PRODUCTS_PATH}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object AdjustProductBrickPLPRelevanceA2 extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Fills netadjustment when the grouped ratio is null, for example when every size of a product
   * lacks a brandsizeshare row.
   */
  val DEFAULTADJUSTMENTFACTOR = 0.95
  var brickBrandSizeShare,dfLiveProdAttributes,optionMapper,inventoryStatus,brickPLPScore,
  sizeAdjustmentFactor,adjustedBrickPLPScore : DataFrame = _

  override def load(): Unit = {

    optionMapper = ParquetToDF.getDF("/data/ecomm/shopco/processed/productoptionmapper")
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID,"productskucode","size")
      .dropDuplicates

    dfLiveProdAttributes = ParquetToDF
      .getDF(PRODUCTS_PATH)
      .filter(col("livestatus") === 1)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,"brandname")

    inventoryStatus = ParquetToDF.getDF(PRODUCTS_INVENTORY_STATUS_PATH)
      .withColumnRenamed("productskuid","productskucode")
      .withColumn("availabilityflag",when(col("availablequantity") > 1,1) otherwise 0)

    brickBrandSizeShare = ParquetToDF.getDF(BRICK_BRAND_PIVOTAL_SIZES_PATH)

    brickPLPScore = ParquetToDF.getDF("/data/ecomm/shopco/processed/PLPRelevanceA2")

  }

  override def doTransformations(): Unit = {

    // The right join keeps every live product even without option rows, and the left joins keep
    // sizes with no inventory or share row, leaving nulls there.
    sizeAdjustmentFactor = optionMapper.join(broadcast(dfLiveProdAttributes),Seq(Constants.STANDARD_COL_NAMES.ITEM_ID),"right")
      .join(inventoryStatus,Seq("productskucode","size",Constants.STANDARD_COL_NAMES.ITEM_ID),"left")
      .join(brickBrandSizeShare,Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,"brandname","size"),"left")

    // share of the brand's pivotal sizes that are in stock, per product
    sizeAdjustmentFactor = sizeAdjustmentFactor.dropDuplicates(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,Constants.STANDARD_COL_NAMES.ITEM_ID,"size")
      .withColumn("adjustmentfactor",col("availabilityflag") * col("brandsizeshare"))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,Constants.STANDARD_COL_NAMES.ITEM_ID)
      .agg((sum("adjustmentfactor") / sum("brandsizeshare")).as("netadjustment"))
      .na.fill(DEFAULTADJUSTMENTFACTOR,Seq("netadjustment"))

    // Example: sales of 100 with sizes of share 0.6 and 0.4, only the first in stock, give
    // netadjustment 0.6 and an adjusted score of 60.
    val windowAdjustedScore = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .orderBy(desc("sizeAdjustedRelevanceScoreAtBrickA2"))
    val windowSales = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .orderBy(desc("predictedProductSales"))
    adjustedBrickPLPScore = brickPLPScore.join(sizeAdjustmentFactor,Seq(Constants.STANDARD_COL_NAMES.ITEM_ID,
      Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY),"left")
      .withColumn("RankWithinBrickA2",row_number() over windowSales)
      .withColumn("sizeAdjustedRelevanceScoreAtBrickA2",col("predictedProductSales")*col("netadjustment"))
      .withColumn("AdjustedRankWithinBrickA2",row_number() over windowAdjustedScore)

    // With no partitioning, this window ranks every product in one ordering across the whole
    // dataset.
    val orderedWindow = Window.orderBy(col("sizeAdjustedRelevanceScoreAtBrickA2").desc)
    adjustedBrickPLPScore = adjustedBrickPLPScore
      .withColumn("GlobalRankOfProductA2",row_number() over orderedWindow)
    // The score is (N - rank) / N, so with 200 products rank 1 scores 0.995 and rank 200 scores 0.
    val totalProducts = adjustedBrickPLPScore.count.toDouble
    adjustedBrickPLPScore = adjustedBrickPLPScore
      .withColumn("productGlobalRelevanceScoreA2",when(col("GlobalRankOfProductA2").isNotNull,
        (lit(totalProducts) - col("GlobalRankOfProductA2"))/lit(totalProducts)) otherwise(0.012)).cache

  }

  override def save(): Unit = {
    val dfInterestedCols = adjustedBrickPLPScore
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID),col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY),col("predictedProductSales"),
        col("RankWithinBrickA2").as("RankWithinBrick"),col("netadjustment"),col("AdjustedRankWithinBrickA2").as("AdjustedRankWithinBrick"),
        col("GlobalRankOfProductA2").as("GlobalRankOfProduct")).withColumn("Algo",lit("GLRWith56Features"))
    // Writes every computed column, while the second write keeps the renamed subset plus the Algo
    // label.
    DFToParquet.putDF("/data/ecomm/shopco/processed/AdjustedRelevanceScoreA2",adjustedBrickPLPScore)
    DFToParquet.putDF("/data/ecomm/shopco/processed/plpvariants/glrA2",dfInterestedCols)

  }

}
