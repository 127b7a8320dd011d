package ai.couture.obelisk.commons.ml.metrics.regression

import org.apache.spark.sql.functions.{abs, avg, col, lit, pow, sqrt}
import org.apache.spark.sql.{Column, DataFrame}

/**
 * Error of predicted against actual per group of groupCols, as one column named after the metric
 * ("mae", "rmse", "mape"): df.transform(RMSE("actual", "predicted", Array("store_id"))).
 */
private[regression] object GroupedError {
  def apply(name: String, rowError: (Column, Column) => Column, finish: Column => Column)
           (actual: String, predicted: String, groupCols: Array[String])(df: DataFrame): DataFrame =
    df.groupBy(groupCols.map(col): _*)
      .agg(finish(avg(rowError(col(actual), col(predicted)))).as(name))
}

object MAE {
  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame =
    GroupedError("mae", (a, p) => abs(a - p), identity)(actual, predicted, groupCols)(df)
}

object RMSE {
  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame =
    GroupedError("rmse", (a, p) => pow(a - p, 2.0), sqrt)(actual, predicted, groupCols)(df)
}

/** In percent; a row with actual 0 divides to null and is left out of the mean. */
object MAPE {
  def apply(actual: String, predicted: String, groupCols: Array[String] = Array.empty[String])(df: DataFrame): DataFrame =
    GroupedError("mape", (a, p) => abs((a - p) / a), _ * lit(100))(actual, predicted, groupCols)(df)
}
