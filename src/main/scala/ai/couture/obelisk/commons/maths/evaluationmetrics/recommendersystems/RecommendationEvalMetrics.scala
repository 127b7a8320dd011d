package ai.couture.obelisk.commons.maths.evaluationmetrics.recommendersystems

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, explode, size, slice, array_intersect, countDistinct, lit, when}

/**
 * Offline metrics of recommendation lists against the items each case (e.g. an order) turned out
 * to hold. The input has one row per case with the array columns "recommendeditems" (in rank
 * order) and "relevantitems".
 */
class RecommendationEvalMetrics {
  private var itemFeatureData: DataFrame = _

  /** The catalogue (one row per item) that coverage is measured against. */
  def setItemFeatureData(items: DataFrame): RecommendationEvalMetrics = { itemFeatureData = items; this }

  /**
   * One row per cutoff k: the mean over cases of precision@k (hits among the first k
   * recommendations over k), recall@k (hits over the relevant items) and hit rate@k (1 when any
   * of the first k is relevant), and coverage@k, the distinct items recommended in the first k
   * over the catalogue's rows. Lists are first cut to numRecommendations.
   */
  def evalMetrics(data: DataFrame, cutoffs: Array[Int], numRecommendations: Int): DataFrame = {
    val catalogueSize = itemFeatureData.count().toDouble
    val cases = data.withColumn("recommendeditems", slice(col("recommendeditems"), 1, numRecommendations))
    cutoffs.map { k =>
      val topK = cases.withColumn("topk", slice(col("recommendeditems"), 1, k))
        .withColumn("hits", size(array_intersect(col("topk"), col("relevantitems"))).cast("double"))
      val scores = topK.agg(
        avg(col("hits") / k).as("precision"),
        avg(when(size(col("relevantitems")) > 0, col("hits") / size(col("relevantitems")))).as("recall"),
        avg(when(col("hits") > 0, 1.0).otherwise(0.0)).as("hitrate"))
      val coverage = topK.select(explode(col("topk")).as("item")).agg((countDistinct("item") / catalogueSize).as("coverage"))
      scores.crossJoin(coverage).withColumn("k", lit(k))
    }.reduce(_ unionByName _).select("k", "precision", "recall", "hitrate", "coverage")
  }
}
