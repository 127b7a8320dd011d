package ai.couture.obelisk.commons.timeseries.smoothing

import ai.couture.obelisk.commons.ml.algorithms.regression.Utils.{generateFrequencyFromHarmonics, generateHarmonicFeatures}
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.MultipleLinearRegression
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * The TimeSeries config supplies the window ordering and group columns, and fitIntercept is passed
 * to every regressor this creates.
 */
class HarmonicRegression(timeSeriesObj: TimeSeries, fitIntercept: Boolean = true) {

  /**
   * This function smoothens the column of the dataframe by fitting the harmonic series of given `frequencies`.
   *
   * @param columnToSmoothen   column which needs to be smoothened
   * @param frequencies `Array` of frequencies on which the regression will be performed
   */
  def apply(columnToSmoothen: String, frequencies: Array[Double])(df: DataFrame): DataFrame = {
    require(frequencies.nonEmpty, "frequencies must be non empty")
    val windowSpec = timeSeriesObj.getWindowSpec
    // The harmonic input is the row's 1-based position within its window ordering, not the time
    // value itself.
    val featureDF = df
      .withColumn("features", generateHarmonicFeatures(frequencies)(row_number() over windowSpec))
    val regressor = new MultipleLinearRegression(fitIntercept)
    // One coefficient set is fitted per group. collect_list omits nulls, so rows with a null in the
    // column are left out of both x and y.
    val model = featureDF
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)
      .agg(collect_list(when(col(columnToSmoothen).isNotNull, col("features"))).as("x"),
        collect_list(columnToSmoothen).as("y"))
      .withColumn("coefficients", regressor.fit(col("x"), col("y")))
      .select("coefficients", timeSeriesObj.getConfig.groupColumns: _*)
    // An equi-join on the group columns drops rows whose group key is null. Every other row gets
    // its group's coefficients and its fitted value.
    featureDF
      .join(model, timeSeriesObj.getConfig.groupColumns)
      .withColumn(columnToSmoothen, regressor.predict(col("features"), col("coefficients")))
      .drop("features", "coefficients")
  }

  /**
   * This function smoothens the column of the dataframe by fitting `numHarmonics` number of harmonic series
   * after generating the frequencies. The smoothening is performed on the `principalPeriod` which are
   * provided in the `TimeSeries` object.
   * Note:
   * maximum number of harmonics cannot be greater than half of `principalPeriod`
   *
   * @param columnToSmoothen   column which needs to be smoothened
   * @param numHarmonics number of harmonic series on which regression is to be performed
   */
  def apply(columnToSmoothen: String, numHarmonics: Int)(df: DataFrame): DataFrame = {
    require(numHarmonics > 0, s"`numHarmonics` must be positive integer, found $numHarmonics")
    // For example, T = 12 allows at most 6 harmonics.
    require(numHarmonics <= timeSeriesObj.getConfig.principalPeriod / 2, s"Number of harmonics cannot exceed half the " +
      s"principal time period(T). Found T=${timeSeriesObj.getConfig.principalPeriod} and harmonics=$numHarmonics")
    val frequencies = generateFrequencyFromHarmonics(timeSeriesObj.getConfig.principalPeriod, numHarmonics)
    df.transform(apply(columnToSmoothen, frequencies))
  }

  /**
   * This function smoothens the `Array` of columns of the dataframe by fitting the harmonic series of
   * the given `frequencies`.
   *
   * @param columnsToSmoothen `Array` of columns which need to be smoothened
   * @param frequencies `Array` of frequencies on which the regression will be performed
   */
  def apply(columnsToSmoothen: Array[String], frequencies: Array[Double])(df: DataFrame): DataFrame = columnsToSmoothen
    .foldLeft(df) { (modifiedDF, columnToSmoothen) =>
      // Each column is fitted and joined in its own pass, and features are regenerated every time.
      modifiedDF.transform(apply(columnToSmoothen, frequencies))
    }

  /**
   * This function smoothens the `Array` of columns of the dataframe by fitting `numHarmonics` number of harmonic
   * series after generating the frequencies. The smoothening is performed on the `principalPeriod` which are
   * provided in the `TimeSeries` object.
   * Note:
   * maximum number of harmonics cannot be greater than half of `principalPeriod`
   *
   * @param columnsToSmoothen `Array` of columns which need to be smoothened
   * @param numHarmonics number of harmonic series on which harmonic regression is to be performed
   */
  def apply(columnsToSmoothen: Array[String], numHarmonics: Int)(df: DataFrame): DataFrame = columnsToSmoothen
    .foldLeft(df) { (modifiedDF, columnToSmoothen) =>
      modifiedDF.transform(apply(columnToSmoothen, numHarmonics))
    }
}
