/*
 * Scales each product's brick-level relevance score by how many of its commonly sold sizes are in
 * stock, then re-ranks products within each brick and across all products. load fills the shared
 * DataFrame fields, doTransformations builds a per-product size factor and applies it, and save
 * writes the results. The three methods must run in that order, since each one reads fields the
 * previous one sets.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/*
This algorithm accepts product score at brick level, adjust the score with regards to the statistical size availability of that product.
More sold size gets priority over the less sold one
 */
object AdjustProductBrickPLPRelevanceWithDateChange extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared state between load, doTransformations and save; each field stays null until its
   * producing method has run.
   */
  var brickBrandSizeShare: DataFrame = _
  var dfLiveProdAttributes: DataFrame = _
  var optionMapper: DataFrame = _
  var inventoryStatus: DataFrame = _
  var brickPLPScore: DataFrame = _
  var sizeAdjustmentFactor: DataFrame = _
  var adjustedBrickPLPScore: DataFrame = _

  /**
   * Used as netadjustment when a product has no brandsizeshare for any of its sizes, so the summed
   * share is null.
   */
  val DEFAULTADJUSTMENTFACTOR = 0.95

  override def load(): Unit = {
    optionMapper = ParquetToDF.getDF("/data/ecomm/ajio/processed/productoptionmapper")
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, "productskucode", "size").dropDuplicates()
    dfLiveProdAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .filter(col("livestatus") === 1).select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "brandname")
    inventoryStatus = ParquetToDF.getDF(Constants.PRODUCTS_INVENTORY_STATUS_PATH).withColumnRenamed("productskuid", "productskucode")
      .withColumn("availabilityflag", when(col("availablequantity") > 1, 1).otherwise(0))
    brickBrandSizeShare = ParquetToDF.getDF(Constants.BRICK_BRAND_PIVOTAL_SIZES_PATH)
    // Must provide productRelevanceScoreAtBrickWithDateChange and
    // predictedProductSalesWithDateChange, which the ranking steps read.
    brickPLPScore = ParquetToDF.getDF("/data/ecomm/ajio/processed/PLPRelevanceWithDateChange")
  }

  override def doTransformations(): Unit = {
    // The right join keeps every live product even without size rows; products with no inventory
    // row get a null availabilityflag.
    sizeAdjustmentFactor = optionMapper.join(broadcast(dfLiveProdAttributes), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "right")
      .join(inventoryStatus, Seq("productskucode", "size", Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
      .join(brickBrandSizeShare, Seq(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "brandname", "size"), "left")

    // Joins can repeat a size, so one arbitrary row per brick, item and size is kept before
    // summing. Example: shares S 0.2, M 0.5, L 0.3 with S and L in stock give (0.2+0.3)/1.0 = 0.5.
    sizeAdjustmentFactor = sizeAdjustmentFactor.dropDuplicates(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID, "size")
      .withColumn("adjustmentfactor", col("availabilityflag") * col("brandsizeshare"))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, Constants.STANDARD_COL_NAMES.ITEM_ID)
      .agg((sum("adjustmentfactor") / sum("brandsizeshare")).as("netadjustment")).na.fill(DEFAULTADJUSTMENTFACTOR, Seq("netadjustment"))

    val windowAdjustedScore = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY).orderBy(desc("sizeAdjustedRelevanceScoreAtBrickWithDateChange"))
    val windowSales = Window.partitionBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY).orderBy(desc("predictedProductSalesWithDateChange"))

    // Products missing from sizeAdjustmentFactor get a null netadjustment and a null adjusted
    // score, which sorts last in the descending window.
    adjustedBrickPLPScore = brickPLPScore.join(sizeAdjustmentFactor, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY), "left")
      .withColumn("RankWithinBrickDateChange", row_number().over(windowSales))
      .withColumn("sizeAdjustedRelevanceScoreAtBrickWithDateChange", col("productRelevanceScoreAtBrickWithDateChange") * col("netadjustment"))
      .withColumn("AdjustedRankWithinBrickWithDateChange", row_number().over(windowAdjustedScore))

    // With no partition, all rows pass through a single partition to get one global ordering.
    val orderedWindow = Window.orderBy(col("sizeAdjustedRelevanceScoreAtBrickWithDateChange").desc)
    adjustedBrickPLPScore = adjustedBrickPLPScore.withColumn("GlobalRankOfProductWithDateChange", row_number().over(orderedWindow))

    val totalProducts = adjustedBrickPLPScore.count()
    // For 1000 products, rank 1 scores 0.999 and rank 1000 scores 0. The result is cached because
    // save reads it twice.
    adjustedBrickPLPScore = adjustedBrickPLPScore.withColumn("productGlobalRelevanceScoreWithDateChange", when(col("GlobalRankOfProductWithDateChange").isNotNull, (lit(totalProducts) - col("GlobalRankOfProductWithDateChange")) / lit(totalProducts)).otherwise(0.012)).cache
  }

  override def save(): Unit = {
    val dfInterestedCols = adjustedBrickPLPScore.select(col(Constants.STANDARD_COL_NAMES.ITEM_ID), col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY),
      col("predictedProductSalesWithDateChange").as("predictedProductSales"),
      col("RankWithinBrickDateChange").as("RankWithinBrick"), col("netadjustment"),
      col("AdjustedRankWithinBrickWithDateChange").as("AdjustedRankWithinBrick"),
      col("GlobalRankOfProductWithDateChange").as("GlobalRankOfProduct"))
        .withColumn("Algo", lit("GLRWith56FeaturesWithDateMapping"))
    // Writes every column. The next line writes only the renamed subset tagged with the Algo
    // label.
    DFToParquet.putDF("/data/ecomm/ajio/processed/AdjustedRelevanceScoreWithDateChange", adjustedBrickPLPScore)
    DFToParquet.putDF("/data/ecomm/ajio/processed/plpvariants/glrA2WithDateMapping", dfInterestedCols)

  }
}
