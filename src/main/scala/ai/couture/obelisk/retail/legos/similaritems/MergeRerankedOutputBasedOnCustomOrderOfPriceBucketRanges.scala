/*
 * Reorders each item's reranked similar items by a configurable priority of price buckets, with
 * interaction-based rank breaking ties within a bucket. setArguments reads the bucket split points
 * and a priority per bucket, and load reads the reranked similars and the brick details.
 * doTransformations turns the splits into a table of range labels with ranks, joins it onto the
 * similars, removes duplicates, renumbers the rows and adds brick columns. The methods share state
 * through the object's vars, so setArguments and load must run before doTransformations, and save
 * must run after it.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, lit, min, row_number, when}

object MergeRerankedOutputBasedOnCustomOrderOfPriceBucketRanges extends ArgumentsSetterUtils with BaseBlocks {

  var rerankedSimilarsOutput: DataFrame = _
  var brickData: DataFrame = _
  var finalOutput: DataFrame = _
  var priceBucketRangesMappedToCustomRankDF: DataFrame = _

  var priceBucketSplitsArray: Array[Double] = _
  /**
   * Holds one rank per bucket, where each pair of neighbouring splits forms a bucket, so it needs
   * at least splits-length-minus-one entries or the index lookup in doTransformations throws.
   */
  var rankAssignedToOriginalPriceBucketsOrder: Array[Int] = _

  override def setArguments(): Unit = {
    val _priceBucketSplitsArray: Array[Double] = Array(-1e8, -45, 15, 45, 1e8)
    priceBucketSplitsArray = setArgument(
      "price_bucket_splits_order",
      _priceBucketSplitsArray
    )
    // With the default splits, [-45, 15) comes first, then [15, 45), then [-1e8, -45), and [45,
    // 1e8) comes last.
    val _rankAssignedToOriginalPriceBucketsOrder = Array(3, 1, 2, 4)
    rankAssignedToOriginalPriceBucketsOrder = setArgument(
      "rank_assigned_to_original_price_buckets_order",
      _rankAssignedToOriginalPriceBucketsOrder)
  }

  override def load(): Unit = {
    rerankedSimilarsOutput =
      ParquetToDF.getDF(setInputPath("reranked_similars_output"))
    brickData =
      ParquetToDF.getDF(setInputPath("brick_details"))
  }

  override def doTransformations(): Unit = {

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // map the new rank to price bucket range
    priceBucketRangesMappedToCustomRankDF = priceBucketSplitsArray
      .sliding(2)
      .zipWithIndex
      .map {
        case (array: Array[Double], index: Int) =>
          array match {
            case Array(start, end) =>
              // These labels must match the input's priceBucketRange text exactly for the join to
              // hit. Doubles print in Scala's form, so -1e8 becomes "-1.0E8" and the first default
              // label is "[-1.0E8, -45.0)".
              val startStr = if (start.isNegInfinity) "-inf" else s"$start"
              val endStr = if (end.isPosInfinity) "inf" else s"$end"
              (
                s"[$startStr, $endStr)",
                rankAssignedToOriginalPriceBucketsOrder(index).toDouble)
          }
      }
      .toSeq
      .toDF("priceBucketRange", "priceBucketRank")

    // rows whose price bucket range has no mapped rank get the max rank and its range

    // find the max rank and the corresponding price bucket range
    val maxRankAndRange: Row = priceBucketRangesMappedToCustomRankDF
      .sort(desc("priceBucketRank"))
      .select("priceBucketRank", "priceBucketRange")
      .head()
    // Rows whose range matches no label get this highest rank and its range, so they sort after
    // every mapped bucket. With the defaults that is 4.0 and "[45.0, 1.0E8)".
    val maxRank: Double = maxRankAndRange.getDouble(0)
    val maxRankRange: String = maxRankAndRange.getString(1)

    val windowOrder =
      Window
        .partitionBy(
          STANDARD_COL_NAMES.ITEM_ID,
          STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
        .orderBy("priceBucketRank", "interactionbased_rank")
    // row_rank is computed before duplicates are removed. rn_x then keeps only the
    // highest-similarityscore row for each similar item and store, the groupBy collapses identical
    // rows to their smallest row_rank, and rank renumbers the survivors from 1 within each item
    // and group level.
    finalOutput = rerankedSimilarsOutput
      .join(priceBucketRangesMappedToCustomRankDF,
            Seq("priceBucketRange"),
            "left")
      .withColumn(
        "priceBucketRank",
        when(col("priceBucketRank").isNull, lit(maxRank))
          .otherwise(col("priceBucketRank")))
      .withColumn(
        "priceBucketRange",
        when(col("priceBucketRange").isNull, lit(maxRankRange))
          .otherwise(col("priceBucketRange")))
      .withColumn("row_rank", row_number().over(windowOrder))
      .withColumn(
        "rn_x",
        row_number.over(
          Window
            .partitionBy(
              STANDARD_COL_NAMES.ITEM_ID,
              STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
              STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
              "mapped_store"
            )
            .orderBy(desc("similarityscore")))
      )
      .filter(col("rn_x") === 1)
      .groupBy(
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
        "ContentSimilarityRank",
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.SIMILARITY_SCORE,
        "mapped_store",
        "priceBucketRange",
        "priceBucketRank",
        "interactionbased_rank"
      )
      .agg(min("row_rank").as("row_rank"))
      .withColumn(
        "rank",
        row_number.over(
          Window
            .partitionBy(
              STANDARD_COL_NAMES.ITEM_ID,
              STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
            )
            .orderBy("row_rank")
        )
      )

    // This is an inner join, so rows whose group level has no match in brickData are dropped.
    finalOutput = finalOutput
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILARITY_SCORE, "netscore")
      .join(brickData, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .select(
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
        "netscore",
        "ContentSimilarityRank",
        "priceBucketRange",
        "priceBucketRank",
        "interactionbased_rank",
        "rank",
        "l1name",
        "l1code",
        "l2name",
        "l2code",
        "brickname",
        "mapped_store"
      )
  }

  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("merged_similars_path", "finalMergedOutput"),
      finalOutput)
  }

}
