package ai.couture.obelisk.commons.maths.statistics.inferential.probability

import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.sqrt

object NormalDistributionTails {

  /**
   * Adds outputColumn: the value at zScore standard errors from the mean, mean + zScore * std /
   * sqrt(count), i.e. the bound of the normal tail beyond zScore (a negative zScore gives the lower
   * bound). Null when std or count is null.
   */
  def confidenceThreshold(outputColumn: String, mean: Column, std: Column, count: Column, zScore: Double)
                         (df: DataFrame): DataFrame =
    df.withColumn(outputColumn, mean + std * zScore / sqrt(count))
}
