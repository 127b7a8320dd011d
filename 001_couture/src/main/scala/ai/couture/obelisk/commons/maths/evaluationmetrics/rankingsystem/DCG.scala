package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, log2, sum}

/**
 * Discounted cumulative gain per group: the sum of relevance / log2(rank + 1) over the served
 * (predicted) ranks, in the output DCG column, and over the ideal ranks, in "iDCG".
 */
class DCG extends RankingMetric[DCG] {
  private var outputDCGColumn: String = "DCG"

  def setOutputDCGColumn(column: String): DCG = { outputDCGColumn = column; this }

  def calculate(df: DataFrame): DataFrame = {
    def gain(rankColumn: String) = col(relevanceColumn) / log2(col(rankColumn) + 1)
    df.groupBy(groups.map(col): _*)
      .agg(sum(gain(predictedRankColumn)).as(outputDCGColumn), sum(gain(idealRankColumn)).as("iDCG"))
  }
}
