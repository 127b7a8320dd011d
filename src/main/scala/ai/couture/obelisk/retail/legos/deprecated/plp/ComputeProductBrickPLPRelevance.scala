/*
 * Ranks live products within each item hierarchy group by a blended relevance score. load reads
 * live product attributes and three precomputed score tables into shared fields. doTransformations
 * left-joins these tables, zero-fills missing scores, weights brick relevance by 0.8 and
 * trendiness by 0.2, then numbers the products within each hierarchy group. save writes the ranked
 * result. The methods must run in that order, because each one reads fields that the previous one
 * sets.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, row_number}

object ComputeProductBrickPLPRelevance extends ArgumentsSetterUtils with BaseBlocks {
  var productAttributes, predictedProductPopularityScore, predictedProductTrendinessScore, productNewNessScore,
  productWithRelevanceScore, prodSalesPrediction: DataFrame = _

  def load(): Unit = {
    /**
      * Reading pre processed Product Attributes
      */
    productAttributes = getDF("/data/ecomm/storefront/processed/productAttributes")
        .filter(col("livestatus") === 1)
        .select(ITEM_ID,ITEM_HIERARCHY)

    predictedProductPopularityScore = getDF("/data/ecomm/storefront/processed/predictedProductPopularityScore")
        .select(ITEM_ID,"productPopularityScore")
    predictedProductTrendinessScore=getDF("/data/ecomm/storefront/processed/PredictedProductTrendinessScore")
        .select(ITEM_ID,"productTrendinessScore")
    prodSalesPrediction= getDF("/data/ecomm/storefront/processed/PLPRelevanceA2")
        .select(ITEM_ID,"productRelevanceScoreAtBrickA2","predictedProductSales")

  }
  def doTransformations(): Unit = {
    // Left joins keep every live product, and a product missing a score row gets 0 for that score.
    // For example, relevance 0.5 and trendiness 1.0 give 0.4 + 0.2 = 0.6.
    productWithRelevanceScore = productAttributes
        .join(predictedProductPopularityScore,Seq(ITEM_ID),"left")
        .join(predictedProductTrendinessScore,Seq(ITEM_ID),"left")
        .join(prodSalesPrediction,Seq(ITEM_ID),"left")
        .na.fill(0.0, Seq("productPopularityScore","productTrendinessScore","productRelevanceScoreAtBrickA2"))
        .withColumn("productRelevanceScoreAtBrick", col("productRelevanceScoreAtBrickA2")*0.8
      + col("productTrendinessScore")*0.2)
    // row_number yields ranks 1, 2, 3 and so on with no ties, so products with equal scores get an
    // arbitrary order.
    val brickWin = Window.partitionBy(ITEM_HIERARCHY)
        .orderBy(col("productRelevanceScoreAtBrick").desc)
    productWithRelevanceScore=productWithRelevanceScore.withColumn("RankWithinBrick", row_number().over(brickWin))

  }

  def save(): Unit = {
        putDF ("/data/ecomm/storefront/processed/productBrickPLPRelevanceScore", productWithRelevanceScore)
      }

}
