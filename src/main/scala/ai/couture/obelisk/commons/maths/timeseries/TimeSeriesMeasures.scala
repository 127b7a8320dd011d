package ai.couture.obelisk.commons.maths.timeseries

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.apache.commons.math3.stat.regression.SimpleRegression
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, udf}

/**
 * Measures that profile a time series (an array of doubles in time order), for clustering series
 * by their shape: mean, standard deviation, coefficient of variation, skewness, kurtosis, slope of
 * the least-squares line over positions 0..n-1, lag-1 autocorrelation and the share of zero values.
 * A measure that the series is too short or too flat for is NaN.
 */
class TimeSeriesMeasures extends Serializable {
  private var inputCol: String = "series"
  private var outputCol: String = "measures"

  def setInputCol(column: String): TimeSeriesMeasures = { inputCol = column; this }

  def setOutputCol(column: String): TimeSeriesMeasures = { outputCol = column; this }

  /** Adds outputCol, the measures of inputCol's series in the order listed above. */
  def createTimeSeriesFeatureData(df: DataFrame): DataFrame = df.withColumn(outputCol, measures(col(inputCol)))

  private val measures = udf((series: Seq[Double]) => {
    val x = series.toArray
    val stats = new DescriptiveStatistics(x)
    val mean = stats.getMean
    val std = stats.getStandardDeviation
    val trend = new SimpleRegression()
    x.indices.foreach(i => trend.addData(i.toDouble, x(i)))
    val lag1 = x.indices.drop(1).map(i => (x(i) - mean) * (x(i - 1) - mean)).sum /
      x.map(v => (v - mean) * (v - mean)).sum
    Seq(mean, std, std / mean, stats.getSkewness, stats.getKurtosis, trend.getSlope, lag1,
      x.count(_ == 0).toDouble / x.length)
  })
}
