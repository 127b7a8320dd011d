/*
 * Reads size-adjusted brick relevance scores from Parquet, damps the scores of repeated sizes of
 * the same base product, re-ranks each item hierarchy and writes the result back to Parquet. The
 * fields carry state between steps: load must run before doTransformations, which fills
 * newProductAdjustedScore for save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, greatest, lit, row_number, split, when}

object AdjustProductScore extends ArgumentsSetterUtils with BaseBlocks {


  var adjustedBrickPLPScore, newProductAdjustedScore: DataFrame = _

  override def load(): Unit = {
    adjustedBrickPLPScore = ParquetToDF.getDF("/data/ecomm/shopco/processed/sizeProductBrickPLPAdjustedRelevanceScore")
  }

  override def doTransformations(): Unit = {
    // The base product id is the item id up to its first underscore, so "123_M" gives "123".
    adjustedBrickPLPScore = adjustedBrickPLPScore
      .withColumn("baseproductid", split(col(STANDARD_COL_NAMES.ITEM_ID), "_").getItem(0))
    // Only rows ranked 2000 or better get the per-size damping; the rest take a flat 0.75.
    adjustedBrickPLPScore = adjustedBrickPLPScore.withColumn("rankWithinRange", when(col("sizeAdjustedRankWithinBrick") <= 2000, 1).otherwise(0))
    // The best-ranked size of a base product gets rn 0 and keeps factor 1.0, and the third gets
    // 0.9.
    var w = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY, "baseproductid").orderBy("sizeAdjustedRankWithinBrick")
    // Each further size of the same base product within range loses 0.05, down to a floor of 0.75
    var adjustedBrickPLPScoreWithinRange = adjustedBrickPLPScore.filter(col("rankWithinRange") === 1).withColumn("rn", row_number().over(w) - lit(1))
      .withColumn("newAdjustment", greatest(lit(1.0) - (lit(0.05) * col("rn")), lit(0.75))).drop("rn")

    // The rank uses the score column after it has been overwritten, so it orders by the damped
    // score.
    var windowAdjustedScore = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY).orderBy(desc("AdjustedRelevanceScoreAtBrick"))
    val adjustedBrickPLPScoreNotWithinRange = adjustedBrickPLPScore.filter(col("rankWithinRange") === 0)
      .withColumn("newAdjustment", lit(0.75))

    // The union matches columns by position, and both parts add newAdjustment last, so their
    // columns line up.
    newProductAdjustedScore = adjustedBrickPLPScoreWithinRange.union(adjustedBrickPLPScoreNotWithinRange)
      .withColumn("AdjustedRelevanceScoreAtBrick", col("newAdjustment") * col("sizeAdjustedRelevanceScoreAtBrick"))
      .withColumn("AdjustedRankWithinBrick", row_number().over(windowAdjustedScore))
  }

  override def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/shopco/processed/productBrickPLPAdjustedRelevanceScore", newProductAdjustedScore)
  }

}
