/*
 * Per group, averages actual over predicted capped at 1, so over-delivery counts as a perfect hit.
 */
package ai.couture.obelisk.jewels.forecasting.demand.metrics

import org.apache.spark.sql.DataFrame

object PRECISIONW {

  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame = {

    import org.apache.spark.sql.functions.{col, avg, least, when, lit}
    df
      .withColumn("precision-w", when(col(predicted) > 0.0, least(col(actual)/col(predicted), lit(1.0))).otherwise(lit(null)))
      .groupBy(groupCols.map(col): _*)
      .agg(avg("precision-w").as("precision-w"))
  }
}
