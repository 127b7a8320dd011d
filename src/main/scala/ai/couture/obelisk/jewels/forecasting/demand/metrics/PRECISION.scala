/*
 * Per group, averages whether rows with a positive prediction also have a positive actual, giving
 * one precision column.
 */
package ai.couture.obelisk.jewels.forecasting.demand.metrics

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{FloatType, IntegerType}

object PRECISION {

  private val floatCast = (x: org.apache.spark.sql.Column) => x.cast(FloatType).cast(IntegerType).cast(FloatType)

  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame = {

    import org.apache.spark.sql.functions.{col, avg}
    df
      .withColumn("precision", floatCast(col(predicted) > 0.0 && col(actual) > 0.0) / floatCast(col(predicted) > 0.0))
      .groupBy(groupCols.map(col): _*)
      .agg(avg("precision").as("precision"))
  }
}
