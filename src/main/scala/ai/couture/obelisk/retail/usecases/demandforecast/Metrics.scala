/*
 * Computes forecast-accuracy metrics from a DataFrame of actual and predicted values, grouping
 * every aggregate by the configurable primary columns. computeAllMetrics is the entry point and
 * returns three tables: per-percentile metrics, error ntile distributions and APE bucket counts.
 * For each percentile it keeps only rows with large actuals, then outer-joins MAPE, RMSE, bias,
 * hit rate and R-squared on the primary columns. The two setters change object-wide mutable state
 * read by every later call, so they must run before computeAllMetrics.
 */
package ai.couture.obelisk.retail.usecases.demandforecast

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object Metrics {
  /**
   * Must be non-empty because every groupBy splits it into head and tail, and each listed column
   * must exist in the input.
   */
  private var primaryColumns :Seq[String]  = Seq(
    ALGORITHM,
    Constants.metricsLevel,
    L1CODE,
    L2CODE,
    SIMILAR_GROUP_LEVEL)

  /**
   * Column whose distinct values are counted in each APE bucket.
   */
  private var predictionLevel = PRODUCTID

  def setPrimaryColumns(primaryCols :Seq[String]) :Unit={
    primaryColumns = primaryCols
  }

  def setPredictionLevel(level :String) :Unit={
    predictionLevel = level
  }

  def computeAllMetrics(df: DataFrame, percentiles: Array[Double] = Array(0.001, 0.01, 0.25, 0.5, 0.75, 0.9, 1.0), apeBucketsUpperBounds:Array[Double]=Array(10.0,100.0,200.0,500.0,1000.0)): (DataFrame, DataFrame, DataFrame) = {
    val reqCols = primaryColumns :+ "ntile"
    val allDistributionMetrics = errorDistribution(df, flag = "AbsError")
      .join(errorDistribution(df, flag = "Error"), reqCols, "outer")

    val apeBucketedCounts = computeAPEBucketedCounts(df, apeBucketsUpperBounds)

    // Each percentile yields one metrics table, and reduce joins them; an empty percentiles array
    // makes reduce throw.
    val allPercentilesMetrics = percentiles.map(x => {
      // Taking the (1 - x) percentile of actual keeps roughly the top x share of rows per group: x
      // = 0.25 keeps actuals at or above the group's 75th percentile, and x = 1.0 uses the
      // minimum, so it keeps every row.
      val percentileErrorValue = df.groupBy(primaryColumns.head, primaryColumns.tail: _*).agg(callUDF("percentile", col("actual"), lit(1 - x)).as("percentile"))
      val dfEachPercentile = df.join(percentileErrorValue, primaryColumns).filter(col("actual") >= col("percentile"))

      // The outer joins keep groups missing from some metric, and fill(0) turns those gaps into
      // zeros.
      val metricEachPercentile = mape(dfEachPercentile)
        .join(rmse(dfEachPercentile), primaryColumns, "outer")
        .join(bias(dfEachPercentile), primaryColumns, "outer")
        .join(hitRate(dfEachPercentile), primaryColumns, "outer")
        .join(rSquare(dfEachPercentile), primaryColumns, "outer")
        .na.fill(0)

      val metricColumns = metricEachPercentile.drop(primaryColumns :_*).columns

      // Suffixes each metric with its percentile, e.g. mape at x = 0.25 becomes "mape 25.0
      // percentile", so the joined tables do not collide.
      val metricColumnsMap = metricColumns.map(metric => (metric, metric + " " + x * 100 + " percentile")).toMap

      metricEachPercentile.transform(renameMultipleColumns(metricColumnsMap))

    })
      .reduce((x, y) => x.join(y, primaryColumns, "outer"))

    (allPercentilesMetrics, allDistributionMetrics, apeBucketedCounts)
  }

  def rmse(df: DataFrame): DataFrame = {

    val square_errordf = df.withColumn("squareError", pow(col(PREDICTED) - col(ACTUAL), 2))
    val rmse = square_errordf.groupBy(primaryColumns.head, primaryColumns.tail: _*)
      .agg(avg("squareError").as("mse"))
      .withColumn("rmse", sqrt(col("mse")))
      .drop("mse")

    rmse

  }

  def mape(df: DataFrame): DataFrame = {

    // Zero actuals are dropped to avoid dividing by zero, and the ratio is scaled to percent; a
    // group whose actuals are all zero gets no row.
    val mape = df.filter(col("actual")=!=0).withColumn("absolutePercentError", abs(col(ACTUAL) - col(PREDICTED)) / col(ACTUAL))
      .groupBy(primaryColumns.head, primaryColumns.tail: _*)
      .agg(avg("absolutePercentError").as("mape"))
      .withColumn("mape", col("mape") * lit(100))
    mape

  }

  def bias(df: DataFrame): DataFrame = {

    // Comparisons are strict, so exact predictions count in neither the over nor the under side.
    val aggregateOverpredictedError = df.filter(col(PREDICTED) > col(ACTUAL))
      .withColumn("error", col(PREDICTED) - col(ACTUAL))
      .groupBy(primaryColumns.head, primaryColumns.tail: _*)
      .agg(sum("error").as("overPredictedError"), count("*").as("overPredictedCount"))
      .withColumn("avgOverPredictedError", col("overPredictedError") / col("overPredictedCount"))

    val aggregateUnderpredictedError = df.filter(col(ACTUAL) > col(PREDICTED))
      .withColumn("error", col(ACTUAL) - col(PREDICTED))
      .groupBy(primaryColumns.head, primaryColumns.tail: _*)
      .agg(sum("error").as("underPredictedError"), count("*").as("underPredictedCount"))
      .withColumn("avgUnderPredictedError", col("underPredictedError") / col("underPredictedCount"))

    // Fill zeros for groups with errors on only one side. Example: over-errors 5 and 3 with
    // under-error 2 give bias 8 - 2 = 6, so a positive bias means net overprediction.
    val biasDf = aggregateOverpredictedError.join(aggregateUnderpredictedError, primaryColumns, "outer")
      .na.fill(0.0)
      .withColumn("bias", col("overPredictedError") - col("underPredictedError"))

    biasDf
  }

  def hitRate(df: DataFrame): DataFrame = {
    val metricLeveltotalCount = df.groupBy(primaryColumns.head, primaryColumns.tail: _*).agg(count("*").as("totalPredictions"))

    // Needs lowerBound and upperBound columns; the interval is inclusive, and the count is cast to
    // double so the ratio is fractional.
    val hits = df.filter(col(ACTUAL) <= col("upperBound") && col(ACTUAL) >= col("lowerBound"))
      .groupBy(primaryColumns.head, primaryColumns.tail: _*).agg(count("*").cast(DoubleType).as("hits"))

    // The inner join drops groups with no hits rather than giving them 0.
    val hitRate = hits.join(metricLeveltotalCount, primaryColumns)
      .withColumn("hitRate", col("hits") / col("totalPredictions"))
      .drop("hits", "totalPredictions")

    hitRate
  }

  //flag = Error or AbsError (Error=Predicted-Actual, AbsError=abs(Predicted-Actual))
  def errorDistribution(df: DataFrame, numBuckets: Int = 10, flag: String): DataFrame = {
    // Any flag other than these two throws a MatchError.
    val errorDf = flag match {
      case "Error" => df.withColumn("Error", col(PREDICTED) - col(ACTUAL))
      case "AbsError" => df.withColumn("AbsError", abs(col(PREDICTED) - col(ACTUAL)))
    }

    // Spark's ntile puts the remainder in the first buckets: 25 rows in 10 buckets give 3 rows
    // each to buckets 1 to 5 and 2 rows to the rest.
    val ntileErrorDf = errorDf.withColumn("ntile",
      ntile(numBuckets).over(Window.partitionBy(primaryColumns.head, primaryColumns.tail: _*).orderBy(flag)))

    val groupbyCols = primaryColumns :+ "ntile"

    val errorDistribution = ntileErrorDf.groupBy(groupbyCols.head, groupbyCols.tail: _*)
      .agg(min(flag).as("min" + flag), max(flag).as("max" + flag),
        count("*").as("numberOfPredictionsIn" + flag + "QuantileRange"))

    errorDistribution

  }


  def computeAPEBucketedCounts(df: DataFrame, apeBucketsUpperBounds :Array[Double]) :DataFrame={
    // A null ape matches no bucket condition below, so those rows keep bucket_null.
    var apeDistributionDF = df
      .withColumn("ape",abs(col(PREDICTED)-col(ACTUAL))/col(ACTUAL))
      .withColumn("ape", col("ape")*lit(100.0))
      .withColumn("bucket", lit("bucket_null"))

    // each bucket covers [previous upper bound, upper bound)
    var last = 0.0
    (apeBucketsUpperBounds) foreach { upperBound =>
      // The bounds must be ascending. With the defaults, an ape of 150 falls in
      // bucket_100.0_200.0.
      apeDistributionDF = apeDistributionDF
        .withColumn("bucket", when(col("ape") >= last && col("ape") < upperBound, lit(s"bucket_${last}_$upperBound")).otherwise(col("bucket")))

      last = upperBound
    }

    // Anything at or above the last bound, e.g. 1000 or more, goes to an open-ended
    // bucket_1000.0_inf.
    apeDistributionDF = apeDistributionDF
      .withColumn("bucket",when(col("ape")>=last, lit(s"bucket_${last}_inf")).otherwise(col("bucket")))

    // Pivoting makes one column per bucket label, counting distinct predictionLevel values rather
    // than rows; missing bucket-group pairs become 0.
    apeDistributionDF
      .groupBy(primaryColumns.head, primaryColumns.tail:_*)
      .pivot("bucket")
      .agg(countDistinct(predictionLevel).as("count"))
      .na.fill(0)
  }

  def rSquare(df :DataFrame) :DataFrame={
    // The mean is taken per primary group, after zero actuals are filtered out.
    val rSquare = df.filter(col("actual") =!= 0)
      .withColumn("mean_actual", avg(col(ACTUAL)).over(Window.partitionBy(primaryColumns.head, primaryColumns.tail: _*)))
      .withColumn("squaredError", pow(col(PREDICTED)-col(ACTUAL), 2.0))
      .withColumn("variance", pow(col(ACTUAL)-col("mean_actual"), 2.0))
      .groupBy(primaryColumns.head,primaryColumns.tail:_*)
      .agg(sum("squaredError").as("RSS"), sum("variance").as("TSS"))
      .withColumn("rSquare", lit(1.0)-col("RSS")/col("TSS"))
      .drop("RSS","TSS")
    // Holds 1 - RSS/TSS per group, where TSS is the spread of the group's nonzero actuals around
    // their own mean.
    rSquare
  }
}
