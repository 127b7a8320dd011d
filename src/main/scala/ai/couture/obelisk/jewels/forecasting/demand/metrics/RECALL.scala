/*
 * Per group, averages whether rows with a positive actual also got a positive prediction, giving
 * one recall column.
 */
package ai.couture.obelisk.jewels.forecasting.demand.metrics

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{FloatType, IntegerType}

object RECALL {

  private val floatCast = (x: org.apache.spark.sql.Column) => x.cast(FloatType).cast(IntegerType).cast(FloatType)

  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame = {

    import org.apache.spark.sql.functions.{col, avg}
    df
      .withColumn("recall", floatCast(col(predicted) > 0.0 && col(actual) > 0.0) / floatCast(col(actual) > 0.0))
      .groupBy(groupCols.map(col): _*)
      .agg(avg("recall").as("recall"))
  }
}
