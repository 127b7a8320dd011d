/*
 * Scales each product's PLP relevance score by the share of its brick and brand pivotal sizes that
 * is in stock, then ranks every row by the scaled score into a global relevance score. The three
 * methods share the mutable fields below and must run in order: load fills the inputs,
 * doTransformations builds sizeAdjustmentFactor and then adjustedBrickPLPScore, and save writes
 * the latter.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Adjusts the PLP relevance score of each product by the in-stock share of its
 * brick/brand pivotal sizes and derives a global relevance score from the adjusted ranking.
 *
 * input:  product option mapper, live product attributes, inventory status,
 *         brick-brand pivotal size shares and PLP relevance scores
 * output: adjusted PLP relevance scores with a global relevance score
 */
object AdjustProductBrickPLPRelevanceA1 extends ArgumentsSetterUtils with BaseBlocks {

  /* inputs */
  var brickBrandSizeShare: DataFrame = _
  var dfLiveProdAttributes:DataFrame=_
  var optionMapper: DataFrame = _
  var inventoryStatus: DataFrame = _
  var brickPLPScore: DataFrame =_
  /* intermediate and output data */
  var sizeAdjustmentFactor: DataFrame = _
  var adjustedBrickPLPScore: DataFrame = _
  /**
   * Fills netadjustment when it comes out null, as for a product with no matching size share rows,
   * so such products keep 95 percent of their score.
   */
  val DEFAULTADJUSTMENTFACTOR = 0.95

  override def load(): Unit = {
    optionMapper = ParquetToDF.getDF("/data/ecomm/ajio/processed/productoptionmapper")
                                 .select(Constants.STANDARD_COL_NAMES.ITEM_ID,"productskucode","size")
                                 .dropDuplicates()

    // Only live products are kept; the right join in doTransformations keeps each of them even
    // without option mapper rows.
    dfLiveProdAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
                                      .filter(col("livestatus") === 1)
                                      .select(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,"brandname")

    inventoryStatus = ParquetToDF.getDF(Constants.PRODUCTS_INVENTORY_STATUS_PATH)
                                 .withColumnRenamed("productskuid","productskucode")
                                 .withColumn("availabilityflag",when(col("availablequantity") > 1,1)
                                                               .otherwise(0))

    brickBrandSizeShare = ParquetToDF.getDF(Constants.BRICK_BRAND_PIVOTAL_SIZES_PATH)
    brickPLPScore = ParquetToDF.getDF("/data/ecomm/ajio/processed/PLPRelevanceA1")

  }

  override def doTransformations(): Unit = {
    // The left joins keep sizes with no inventory or share row, leaving availabilityflag or
    // brandsizeshare null for them.
    sizeAdjustmentFactor = optionMapper.join(broadcast(dfLiveProdAttributes), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "right")
                                       .join(inventoryStatus, Seq("productskucode","size",Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
                                       .join(brickBrandSizeShare, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,"brandname","size"), "left")

    // netadjustment is the in-stock share over the total share; with S 0.2 in stock, M 0.5 out and
    // L 0.3 in stock it is (0.2 + 0.3) / 1.0 = 0.5.
    sizeAdjustmentFactor = sizeAdjustmentFactor.dropDuplicates(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,Constants.STANDARD_COL_NAMES.ITEM_ID,"size")
                                               .withColumn("adjustmentfactor", col("availabilityflag") * col("brandsizeshare"))
                                               .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,Constants.STANDARD_COL_NAMES.ITEM_ID)
                                               .agg((sum("adjustmentfactor")/sum("brandsizeshare")).as("netadjustment"))
                                               .na.fill(DEFAULTADJUSTMENTFACTOR, Seq("netadjustment"))

    val productByPLPScore = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .orderBy(desc("AdjustedRelevanceScoreAtBrick"))

    // Scored products with no factor row get a null netadjustment, so their adjusted score stays
    // null.
    adjustedBrickPLPScore = brickPLPScore.join(sizeAdjustmentFactor, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
                                         .withColumn("AdjustedPLPRelevanceA1", col("PLPRelevanceA1") * col("netadjustment"))

    // With no partition the ranking spans every row, and null scores sort after all others.
    val orderedWindow = Window.orderBy( col("AdjustedPLPRelevanceA1").desc)
    adjustedBrickPLPScore = adjustedBrickPLPScore.withColumn("rank",row_number().over(orderedWindow))
    val totalProducts = adjustedBrickPLPScore.count()
    // With 4 rows, ranks 1 to 4 give 0.75, 0.5, 0.25 and 0.
    adjustedBrickPLPScore = adjustedBrickPLPScore.withColumn("productGlobalRelevanceScoreA1", when(col("rank").isNotNull, (lit(totalProducts) - col("rank"))/ lit(totalProducts))
                                                                                                .otherwise(0.012))

  }
  override def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/ajio/processed/AdjustedRelevanceScoreA1",adjustedBrickPLPScore)

  }
}
