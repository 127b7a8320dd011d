package ai.couture.obelisk.commons.timeseries.smoothing

import ai.couture.obelisk.commons.timeseries.TimeSeries
import ai.couture.obelisk.commons.timeseries.operators.Difference
import org.apache.spark.sql.DataFrame

object Differencing {

  /**
   * This function smoothens the column of the dataframe by applying difference operator iteratively for `k` times
   *
   * @param timeSeriesObj the `Timeseries` object containing the configs
   * @param columnToSmoothen column which needs to be smoothened
   * @param k the difference operator will be applied `k` times iteratively
   */

  def apply(timeSeriesObj : TimeSeries, columnToSmoothen: String, k: Int)(df: DataFrame): DataFrame = {
    // At least one pass is required, so k = 0 cannot return the frame unchanged.
    require(k>0, "K cannot be <= zero")
    (0 until k).foldLeft(df){(modifiedDF,_) =>
      // Each pass overwrites the column, so pass two differences the output of pass one. The null
      // drop runs only once, after all k passes.
      modifiedDF.withColumn(columnToSmoothen, Difference(timeSeriesObj, columnToSmoothen, lag = 1))
    }.na.drop(Seq(columnToSmoothen))
  }

  /**
   * This function smoothens the `Array` of columns of the dataframe by applying difference operator iteratively for `k` times
   *
   * @param timeSeriesObj the `Timeseries` object containing the configs
   * @param columnsToSmoothen `Array` of columns which need to be smoothened
   * @param k the difference operator will be applied `k` times iteratively
   */

  def apply(timeSeriesObj : TimeSeries, columnsToSmoothen: Array[String], k: Int)(df: DataFrame):DataFrame = {
    // Columns are smoothed one after another. Rows dropped for an earlier column's nulls are also
    // gone when later columns are smoothed.
    columnsToSmoothen.foldLeft(df){(modifiedDF,columnToSmoothen) =>
      modifiedDF.transform(apply(timeSeriesObj, columnToSmoothen, k))
    }
  }

}
