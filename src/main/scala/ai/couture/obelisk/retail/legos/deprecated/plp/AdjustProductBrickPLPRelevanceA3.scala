/*
 * Re-ranks products within each item hierarchy by scaling predicted sales with a size-availability
 * factor, then gives every product a global rank and relevance score. load fills the shared
 * DataFrame vars, doTransformations must run after it to build sizeAdjustmentFactor and then
 * adjustedBrickPLPScore, and save writes the results.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object AdjustProductBrickPLPRelevanceA3 extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Fills netadjustment wherever the ratio comes out null, for instance when none of a product's
   * sizes matched a brand size share.
   */
  val DEFAULTADJUSTMENTFACTOR = 0.95
  /**
   * Adjust size curves on brick product rank.
   */

  var brickBrandSizeShare, dfLiveProdAttributes, optionMapper, inventoryStatus,
  brickPLPScore, sizeAdjustmentFactor, adjustedBrickPLPScore: DataFrame = _


  override def load(): Unit = {
    optionMapper = ParquetToDF.getDF("/data/ecomm/ajio/processed/productoptionmapper")
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, "productskucode", "size")
      .dropDuplicates()
    dfLiveProdAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .filter(col("livestatus") === 1)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "brandname")
    // A size counts as available only when availablequantity exceeds 1, so a single unit, or a
    // null quantity, gives flag 0.
    inventoryStatus = ParquetToDF.getDF(Constants.PRODUCTS_INVENTORY_STATUS_PATH)
      .withColumnRenamed("productskuid", "productskucode")
      .withColumn("availabilityflag",
        when(col("availablequantity") > 1, 1)
          .otherwise(0)
      )
    brickBrandSizeShare = ParquetToDF.getDF(Constants.BRICK_BRAND_PIVOTAL_SIZES_PATH)
    brickPLPScore = ParquetToDF.getDF("/data/ecomm/ajio/processed/PLPRelevanceA3")
  }

  override def doTransformations(): Unit = {
    // The right join keeps every live product even without option rows; the left joins keep sizes
    // lacking inventory or share rows, with nulls in those columns.
    sizeAdjustmentFactor = optionMapper
      .join(broadcast(dfLiveProdAttributes), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "right")
      .join(inventoryStatus, Seq("productskucode", "size", Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
      .join(brickBrandSizeShare, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,
        "brandname", "size"), "left")

    // Netadjustment is the available fraction of the brand's size share: shares 0.5, 0.3, 0.2 with
    // flags 1, 0, 1 give (0.5 + 0.2) / 1.0 = 0.7.
    sizeAdjustmentFactor = sizeAdjustmentFactor
      .dropDuplicates(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID, "size")
      .withColumn("adjustmentfactor", col("availabilityflag") * col("brandsizeshare"))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID)
      .agg((sum("adjustmentfactor") / sum("brandsizeshare")).as("netadjustment"))
      .na.fill(DEFAULTADJUSTMENTFACTOR, Seq("netadjustment"))

    val windowAdjustedScore = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .orderBy(desc("sizeAdjustedRelevanceScoreAtBrickA3"))

    val windowSales = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .orderBy(desc("predictedProductSales"))

    // RankWithinBrickA3 ranks raw sales, while AdjustedRankWithinBrickA3 needs the scaled score,
    // so the scaled score must be added before that rank. Descending order places null scores
    // last.
    adjustedBrickPLPScore = brickPLPScore
      .join(sizeAdjustmentFactor, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
      .withColumn("RankWithinBrickA3", row_number().over(windowSales))
      .withColumn("sizeAdjustedRelevanceScoreAtBrickA3", col("predictedProductSales") * col("netadjustment"))
      .withColumn("AdjustedRankWithinBrickA3", row_number().over(windowAdjustedScore))

    // With no partition key, every row goes through a single partition to get this rank.
    val orderedWindow = Window.orderBy(col("sizeAdjustedRelevanceScoreAtBrickA3").desc)

    adjustedBrickPLPScore = adjustedBrickPLPScore
    .withColumn("GlobalRankOfProductA3", row_number().over(orderedWindow))

    val totalProducts = adjustedBrickPLPScore.count().toDouble

    // With 1000 rows, rank 1 scores 0.999 and rank 1000 scores 0.
    adjustedBrickPLPScore = adjustedBrickPLPScore
      .withColumn("productGlobalRelevanceScoreA3", when(col("GlobalRankOfProductA3").isNotNull,
        ((lit(totalProducts) - col("GlobalRankOfProductA3")) / lit(totalProducts))).otherwise(0.012)).cache()

  }

  override def save(): Unit = {
    val dfInterestedCols = adjustedBrickPLPScore
      .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID),
        col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY),
        col("predictedProductSales"),
        col("RankWithinBrickA3").as("RankWithinBrick"),
        col("netadjustment"),
        col("AdjustedRankWithinBrickA3").as("AdjustedRankWithinBrick"),
        col("GlobalRankOfProductA3").as("GlobalRankOfProduct"))
      .withColumn("Algo", lit("GLRWithL28Features"))

    // Writes every column; the next write keeps a renamed subset tagged with its Algo label.
    DFToParquet.putDF("/data/ecomm/ajio/processed/AdjustedRelevanceScoreA3", adjustedBrickPLPScore)
    DFToParquet.putDF("/data/ecomm/ajio/processed/plpvariants/glrA3", dfInterestedCols)
  }

}
