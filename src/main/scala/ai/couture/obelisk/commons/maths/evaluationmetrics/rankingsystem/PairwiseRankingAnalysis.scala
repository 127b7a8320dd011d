package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, count, lit, sum, when}
import org.apache.spark.storage.StorageLevel

/**
 * Inversions per group: a pair of products is inverted when the served (predicted) order puts
 * first the one that the ideal order puts later. totalPossibleInversions counts the pairs that the
 * worst order inverts; fractionOfInversions is their ratio. The relevance column holds the group's
 * summed relevance.
 */
class PairwiseRankingAnalysis extends RankingMetric[PairwiseRankingAnalysis] {
  private var worstRankColumn: String = "worstrank"

  def setWorstRankColumn(column: String): PairwiseRankingAnalysis = { worstRankColumn = column; this }

  def calculate(df: DataFrame): DataFrame = {
    val items = df.select((groups :+ relevanceColumn :+ predictedRankColumn :+ idealRankColumn :+ worstRankColumn).map(col): _*)
      .persist(StorageLevel.MEMORY_AND_DISK)
    persisted = persisted :+ items
    val a = items.toDF(items.columns.map("a_" + _): _*)
    val b = items.toDF(items.columns.map("b_" + _): _*)
    val sameGroup = groups.map(g => col("a_" + g) <=> col("b_" + g)).foldLeft(lit(true))(_ && _)
    val idealLater = col("a_" + idealRankColumn) > col("b_" + idealRankColumn)
    val pairs = a.join(b, sameGroup)
      .select((groups.map(g => col("a_" + g).as(g)) :+
        when(col("a_" + predictedRankColumn) < col("b_" + predictedRankColumn) && idealLater, 1).otherwise(0).as("inverted") :+
        when(col("a_" + worstRankColumn) < col("b_" + worstRankColumn) && idealLater, 1).otherwise(0).as("worstInverted")): _*)
      .groupBy(groups.map(col): _*)
      .agg(sum("inverted").as("numberOfInversions"), sum("worstInverted").as("totalPossibleInversions"))
    val relevance = items.groupBy(groups.map(col): _*).agg(sum(relevanceColumn).as(relevanceColumn))
    pairs.join(relevance, groups)
      .withColumn("fractionOfInversions",
        when(col("totalPossibleInversions") > 0, col("numberOfInversions") / col("totalPossibleInversions")).otherwise(0.0))
  }
}
