package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, when}

/**
 * Normalised DCG per group, down to each row's rank: the row's DCG over the ideal DCG for the same
 * ranks (see DCG), in the output NDCG column; 0 where the ideal DCG is not positive.
 */
class NDCG extends RankingMetric[NDCG] {
  private var outputNDCGColumn: String = "NDCG"

  def setOutputNDCGColumn(column: String): NDCG = { outputNDCGColumn = column; this }

  def calculate(df: DataFrame): DataFrame =
    new DCG().setGroups(groups: _*).setRelevanceColumn(relevanceColumn)
      .setPredictedRankColumn(predictedRankColumn).setIdealRankColumn(idealRankColumn)
      .setOutputDCGColumn("_dcg").calculate(df)
      .withColumn(outputNDCGColumn, when(col("iDCG") > 0, col("_dcg") / col("iDCG")).otherwise(0.0))
      .drop("_dcg", "iDCG")
}
