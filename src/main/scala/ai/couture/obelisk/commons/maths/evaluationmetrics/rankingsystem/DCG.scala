package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, log2, row_number, sum}

/**
 * Discounted cumulative gain per group, down to each row's rank. Each row gets, in the output DCG
 * column, the sum of relevance / log2(rank + 1) over the rows of its group whose predicted rank is
 * at most its own, and in "iDCG" the same sum over the ideal ranks up to its predicted rank. The
 * ideal ranks are the ideal rank column when the frame has one, else the order of relevance,
 * highest first. The group's last row thus holds the whole list's DCG and iDCG.
 */
class DCG extends RankingMetric[DCG] {
  private var outputDCGColumn: String = "DCG"

  def setOutputDCGColumn(column: String): DCG = { outputDCGColumn = column; this }

  def calculate(df: DataFrame): DataFrame = {
    val group = Window.partitionBy(groups.map(col): _*)
    val idealRank =
      if (df.columns.contains(idealRankColumn)) col(idealRankColumn)
      else row_number().over(group.orderBy(col(relevanceColumn).desc))
    val items = df.withColumn("_idealrank", idealRank)
    def gain(rank: String) = col(relevanceColumn) / log2(col(rank) + 1)
    // Each row once at its predicted rank with its gain, and once more as a marker at its ideal
    // rank with its ideal gain: a running sum up to a row's predicted rank then adds both kinds.
    val rows = items.withColumn("_k", col(predictedRankColumn).cast("double"))
      .withColumn("_gain", gain(predictedRankColumn)).withColumn("_idealgain", lit(0.0)).withColumn("_row", lit(1))
    val markers = items.withColumn("_k", col("_idealrank").cast("double"))
      .withColumn("_gain", lit(0.0)).withColumn("_idealgain", gain("_idealrank")).withColumn("_row", lit(0))
    val upToRank = group.orderBy(col("_k"), col("_row"))
    rows.unionByName(markers)
      .withColumn(outputDCGColumn, sum("_gain").over(upToRank))
      .withColumn("iDCG", sum("_idealgain").over(upToRank))
      .filter(col("_row") === 1)
      .drop("_idealrank", "_k", "_gain", "_idealgain", "_row")
  }
}
