/*
 * Per group, averages predicted over actual capped at 1, so over-forecasting counts as full
 * recall.
 */
package ai.couture.obelisk.jewels.forecasting.demand.metrics

import org.apache.spark.sql.DataFrame

object RECALLW {

  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame = {

    import org.apache.spark.sql.functions.{col, avg, least, when, lit}
    df
      .withColumn("recall-w", when(col(actual) > 0.0, least(col(predicted)/col(actual), lit(1.0))).otherwise(lit(null)))
      .groupBy(groupCols.map(col): _*)
      .agg(avg("recall-w").as("recall-w"))
  }
}
