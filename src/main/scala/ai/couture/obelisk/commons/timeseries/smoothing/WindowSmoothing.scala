/*
 * Smooths numeric columns of a Spark DataFrame over a trailing window of rows ordered by the time
 * series' window spec. Each public method is curried, taking columns first and the DataFrame last,
 * so it can be passed to DataFrame.transform. The moving average gathers each window into a
 * temporary column and reduces it with a weighted-average UDF, and kernel smoothing only builds
 * kernel weights and delegates to it. The local regression instead fits a polynomial of row number
 * per window and predicts at the current row.
 */
package ai.couture.obelisk.commons.timeseries.smoothing

import ai.couture.obelisk.commons.maths.kernelfunctions.{Gaussian, RBF}
import ai.couture.obelisk.commons.timeseries.TimeSeries
import ai.couture.obelisk.commons.ml.algorithms.regression.Utils._
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.MultipleLinearRegression
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

/**
 * Window bounds follow from windowLength and offset; for example, length 3 and offset 1 give rows
 * -3 to -1.
 */
class WindowSmoothing(timeSeriesObj: TimeSeries, windowLength: Int, offset: Int){

  // Window of windowLength rows ending offset rows before the current row
  private def getWindowBounds: (Int, Int) =  (-1 * offset - (windowLength - 1), -1*offset)

  /**
   * Divides by the sum of weights, so weights (1, 2) on values (3, 5) give 13 / 3.
   */
  private def weightedAverage(weights:Array[Double]) = {
    udf((y:Seq[Double]) => y.zip(weights).map(e => e._1 * e._2).sum / weights.sum)
  }

  /**
   * Weights are reversed so that weights(0) falls on the last collected value, the row nearest the
   * current one.
   */
  def movingAverage(columnsToSmoothen:Array[String], weights: Array[Double] = Array.fill[Double](windowLength)(1))(df:DataFrame):DataFrame = {
    require(weights.length == windowLength, "Weights must have the same size of window")
    columnsToSmoothen.foldLeft(df)((modifiedDF, columnToSmoothen) => {
      modifiedDF
        .withColumn("__window",
          collect_list(col(columnToSmoothen).cast(DoubleType))
            .over(timeSeriesObj.getWindowSpec.rowsBetween(getWindowBounds._1, getWindowBounds._2)))
        .withColumn(columnToSmoothen,when(size(col("__window")) === windowLength, weightedAverage(weights.reverse)(col("__window"))))
        .drop("__window")
    })
  }

  def locallyWeightedRegression(columnsToSmoothen:Array[String], degree:Int, weights: Array[Double] = Array.fill[Double](windowLength)(1))(df:DataFrame):DataFrame = {
    require(weights.length == windowLength, s"Weights must have the same size of window. Expected length: ${windowLength}," +
      s" found ${weights.length}")
    require(degree >= 1, s"degree must be a positive integer but found ${degree}")

    val regressor = new MultipleLinearRegression(false)
    // Weights are normalised to sum to one and reversed to match the moving average's ordering.
    val weightsToUse = weights.map(_/weights.sum).reverse
    val (windowStart, windowEnd) = getWindowBounds

    // Each row gets polynomial features of its row number, and x collects those features across
    // the window.
    val data = df
      .withColumn("features", generatePolynomialFeatures(degree)(row_number().over(timeSeriesObj.getWindowSpec)))
      .withColumn("x", collect_list("features").over(timeSeriesObj.getWindowSpec.rowsBetween(windowStart, windowEnd)))

    columnsToSmoothen.foldLeft(data)((modifiedDF, columnToSmoothen) => {
      modifiedDF
        .withColumn(columnToSmoothen,
          when(size(col("x")) === windowLength && size(collect_list(col(columnToSmoothen)).over(timeSeriesObj.getWindowSpec.rowsBetween(windowStart, windowEnd))) === windowLength, (
            regressor.predict(col("features"),
              regressor.fit(weightsToUse)(
                col("x"),
                collect_list(col(columnToSmoothen)).over(timeSeriesObj.getWindowSpec.rowsBetween(windowStart, windowEnd))
              ))
            )))
    })
      .drop("features", "x")
      .na.drop(columnsToSmoothen)
  }

  def kernelSmoothing(columnsToSmoothen:Array[String], kernel:String, bandwidth:Double)(df:DataFrame):DataFrame = {
    // The positions run from offset to offset plus windowLength minus one, so weights(0) is the
    // kernel at the nearest row's distance.
    val positions = (0 until windowLength).map(_ + offset)
    val f = kernel match {
      case "gaussian" => (x:Int) => Gaussian(x, bandwidth)
      case "rbf.gaussian" => (x:Int) => RBF.Gaussian(x, bandwidth)
      case "rbf.inverse-quadratic" => (x:Int) => RBF.InverseQuadratic(x, bandwidth)
      case "rbf.inverse-multi-quadric" => (x:Int) => RBF.InverseMultiQuadric(x, bandwidth)
      // An unknown kernel name throws before any DataFrame work.
      case _ => throw new Exception(s"${kernel} not supported")
    }

    val weights = positions.map(f(_)).toArray

    df.transform(movingAverage(columnsToSmoothen, weights))

  }

}
