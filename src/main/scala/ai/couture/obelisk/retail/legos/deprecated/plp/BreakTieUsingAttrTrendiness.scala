/*
 * Ranks live products within each item hierarchy and across all products, ordering by a rounded
 * size-adjusted relevance score and breaking ties with summed predicted attribute trendiness for
 * the current week. load reads three parquet inputs into shared mutable fields, doTransformations
 * derives the ranked frames from them, and save writes the results, so the three must run in that
 * order. The global rank is also turned into a score between 0 and just under 1.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.deprecated.plp.DateTimeMethods.getWeekOftheYear
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object BreakTieUsingAttrTrendiness extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Evaluated once when the object is initialised, and it picks which weekly trendiness partition
   * load reads.
   */
  val currentWeekNumber = getWeekOftheYear(DateTimeUtil.getCurrentDate())
  var predictedBrickAttributeTrendiness,
  prodPivotedTable,
  productTrendinessScore,
  productPredictedSales,
  productFinalScore,
  productWithBrickRank,
  productWithGlobalRank,
  productWithGlobalRankAndScore
  : DataFrame = _

  override def load(): Unit = {
    prodPivotedTable = ParquetToDF.getDF("/data/ecomm/retailco/processed/PivotedProdTable").filter(col("livestatus") === 1)

    predictedBrickAttributeTrendiness =
      ParquetToDF.getDF(s"/data/ecomm/retailco/processed/PredictedBrickAttributeTrendiness/$currentWeekNumber")
        .select(ITEM_HIERARCHY, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, "attributeTrendinessOftheWeekNotNormalized", "week")

    productPredictedSales = ParquetToDF.getDF("/data/ecomm/retailco/processed/AdjustedRelevanceScoreA2")
      .select(ITEM_ID, ITEM_HIERARCHY, "sizeAdjustedRelevanceScoreAtBrickA2", "netadjustment")
      .withColumn("sizeAdjustedRelevanceScoreAtBrickA2", round(col("sizeAdjustedRelevanceScoreAtBrickA2")))

  }

  override def doTransformations(): Unit = {

    // Take all the products on live, attach predicted trendiness to them
    productTrendinessScore =
      // The left join keeps attribute rows without a prediction, and filling 0.0 makes a product
      // with no matched attribute sum to 0 rather than null.
      prodPivotedTable.join(predictedBrickAttributeTrendiness, Seq(ITEM_HIERARCHY, ATTRIBUTE_NAME, ATTRIBUTE_VALUE), "left")
        .na.fill(0.0, Seq("attributeTrendinessOftheWeekNotNormalized"))

    // Collate all product attribute trendiness
    productTrendinessScore = productTrendinessScore
      .groupBy(ITEM_ID, ITEM_HIERARCHY)
      .agg(sum("attributeTrendinessOftheWeekNotNormalized")
        .as("productAttributeTrendiness"))

    //Rank using predicted sales and trendiness
    val win = Window.partitionBy(ITEM_HIERARCHY)
      .orderBy(col("sizeAdjustedRelevanceScoreAtBrickA2").desc, col("productAttributeTrendiness").desc)

    productWithBrickRank = productTrendinessScore.join(productPredictedSales,
      Seq(ITEM_ID, ITEM_HIERARCHY), "left")
      .na.fill(0.0, Seq("sizeAdjustedRelevanceScoreAtBrickA2"))

    productWithBrickRank = productWithBrickRank
      .withColumn("AdjustedRankWithinBrickv1", row_number() over win).cache()

    // With no partitioning, Spark moves every row to a single partition to compute this rank.
    val winGlobal = Window
      .orderBy(col("sizeAdjustedRelevanceScoreAtBrickA2").desc, col("productAttributeTrendiness").desc)

    productWithGlobalRank =
      productWithBrickRank.withColumn("GlobalRankOfProductv1", row_number() over winGlobal)

    val totalProducts: Double = productWithGlobalRank.count()

    productWithGlobalRankAndScore =
      // With 1000 products, rank 1 scores 0.999 and rank 1000 scores 0.0.
      productWithGlobalRank.withColumn("productGlobalRelevanceScorev1", when(col("GlobalRankOfProductv1").isNotNull, (lit(totalProducts) - col("GlobalRankOfProductv1")) / lit(totalProducts)).otherwise(0.012)).cache()

  }

  override def save(): Unit = {

    val dfInterestedCols = productWithGlobalRankAndScore.select(
      col(ITEM_ID),
      col(ITEM_HIERARCHY),
      col("netadjustment"),
      col("AdjustedRankWithinBrickv1").as("AdjustedRankWithinBrick"),
      col("productAttributeTrendiness"),
      col("GlobalRankOfProductv1").as("GlobalRankOfProduct")
    ).withColumn("Algo", lit("baseAtelierv1"))

    // The full frame keeps every intermediate column, while the second output renames the v1
    // columns and tags each row with the algorithm label.
    DFToParquet.putDF("/data/ecomm/retailco/processed/productBrickPLPAdjustedRelevanceScorev2", productWithGlobalRankAndScore)

    DFToParquet.putDF("/data/ecomm/retailco/processed/plpvariants/baseAtelierv1", dfInterestedCols)
  }
}
