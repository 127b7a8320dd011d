/*
 * Scores demand forecasts against actual sales with Spark. Load reads sales, stores, date ids and
 * one or more prediction sets, may cut sales and predictions down to a list of series, and then
 * checks that every algorithm covers the same dates, series and steps. doTransformations builds
 * the actual target per date and series, outer-joins it with the predictions, adds store
 * attributes, may smooth over neighbouring steps, and computes the chosen metrics at each metrics
 * level. Save writes a long metrics table and a per-algorithm pivot of the global level as CSV.
 * All data moves through private mutable fields, so setArguments, load, doTransformations and save
 * must run in that order.
 */
package ai.couture.obelisk.jewels.forecasting.demand.metrics

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF, SparkConfig }
import ai.couture.obelisk.commons.ml.metrics.regression._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{ BaseBlocks, DataFrameUtil }
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.jewels.Utils.setTempDir
import org.apache.spark.sql.{ Column, DataFrame, SparkSession }
import org.apache.spark.sql.expressions.{ Window, WindowSpec }
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object GenerateForecastingMetrics extends ArgumentsSetterUtils with BaseBlocks {
  val spark: SparkSession = SparkConfig.getSparkSession()
  import spark.implicits._

  /**
   * Every intermediate result is persisted under this directory, and save deletes it once both
   * outputs are written.
   */
  private val tempDir = setTempDir(getClass)

  /**
   * These fields stay null until load or doTransformations assigns them.
   */
  private var sales, stores, dateIds, filterSeriesDF: DataFrame = _
  private var aggActual, predictions, metrics, pivotedMetrics: DataFrame = _

  private var startDate, endDate, targetCriterion, metricSuffix: String = _
  private var outFrequency, totalStepsPerUnit, windowSize: Int = _
  private var predictionLevel, metricsLevel, calculate, filterJoinColumns: Array[String] = _
  /**
   * Filled with one name per predictions path in load; its order fixes the algorithm columns of
   * the pivoted output.
   */
  private var algorithmNames = Array.empty[String]
  private var filterSeries: Boolean = _

  private val METRIC_NAME = "metric_name"
  private val METRIC_VALUE = "metric_value"

  /**
   * Turns the date into epoch seconds, adds outFrequency seconds per step and converts back to a
   * date. For example, 2023-04-03 with step 2 and 604800 gives 1209600 seconds more, which is
   * 2023-04-17.
   */
  private val getPredictionDate: (Column, Column, Int) => Column = (dateCol, stepCol, outFrequency) =>
    (dateCol.cast(DateType).cast(TimestampType).cast(LongType) + lit(outFrequency) * stepCol).cast(TimestampType).cast(DateType)

  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "2023-04-03")
    endDate = setArgument("end_date", "2024-03-31")
    // Measured in seconds, and it sets how far apart consecutive steps fall.
    outFrequency = setArgument("out_frequency", 604800, gt[Int](0.0)) //default 7 days
    totalStepsPerUnit = setArgument("total_steps_per_unit", 52)
    predictionLevel = setArgument("prediction_level", Array(STORE_ID, RRL_CODE))
    metricsLevel = setArgument("metrics_level", Array(GLOBAL, REGION, CLUSTER, STORE_ID))
    targetCriterion = setArgument("target_criterion", TOTAL_INVOICES)
    calculate = setArgument("calculate", Array("rmse", "mae", "mape"))
    // Zero turns off the sliding-window smoothing in doTransformations.
    windowSize = setArgument("window_size", 0, gtEq[Int](0.0))
    metricSuffix = setArgument("metric_suffix", "W-")
    filterSeries = setArgument("filter_series", true)
    require {
      startDate.nonEmpty && endDate.nonEmpty
    }
    // Dates are compared as strings, which matches date order only for a fixed-width form such as
    // yyyy-MM-dd.
    require(
      startDate <= endDate
    )
    require {
      calculate.nonEmpty
    }
    require {
      // Any metric name outside this set fails here. Repeated names pass, and each metric is still
      // computed only once.
      calculate diff Seq("rmse", "mae", "mape", "precision", "recall", "precision-w", "recall-w") isEmpty
    }
  }

  /**
   * Fetches data from datasources
   */
  override def load(): Unit = {
    sales = ParquetToDF.getDF(setInputPath("sales_master"))
    stores = ParquetToDF.getDF(setInputPath("store_master"))
    // Keeps the mapping from invoice date to period DATE for the inclusive start to end range, and
    // it is later used to bucket sales.
    dateIds = ParquetToDF.getDF(setInputPath("date_ids")).
      filter(col(INVOICE_DATE).between(startDate, endDate)).select(DATE, INVOICE_DATE)

    algorithmNames = Array.empty[String]
    // The predictions input is a comma-separated list of paths. The algorithm name for each one is
    // read from its first row, so an empty file throws. After the union, each row gets the date it
    // forecasts, and negative predictions are clipped to 0.
    predictions = taskConfigs.inputFileNamesDict("predictions").split(",").map(_.trim).map { path =>
      val df = ParquetToDF.getDF(path).
        withColumn(DATE, col(DATE).cast(StringType)).
        withColumn(STEP, col(STEP).cast(IntegerType)).
        withColumn(PREDICTION, col(PREDICTION).cast(FloatType)).
        select(DATE, predictionLevel ++ Array(STEP, PREDICTION, ALGORITHM): _*)
      algorithmNames :+= df.select(ALGORITHM).as[String].first
      df
    }.reduce(_ union _).
      withColumn(PREDICTION_DATE, getPredictionDate(col(DATE), col(STEP), outFrequency)).
      withColumn(PREDICTION, when(col(PREDICTION) < 0.0, lit(0.0)).otherwise(col(PREDICTION))).
      transform(DataFrameUtil.persistToHDFS(tempDir + "predictions"))

    // This is an inner join on every column of the filter file, so each of those columns must
    // exist in both predictions and sales.
    if (filterSeries) {
      filterSeriesDF = ParquetToDF.getDF(setInputPath("filter_series"))
      filterJoinColumns = filterSeriesDF.columns
      predictions = predictions.join(filterSeriesDF, filterJoinColumns).
        transform(DataFrameUtil.persistToHDFS(tempDir + "predictions_filtered"))
      sales = sales.join(filterSeriesDF, filterJoinColumns).
        transform(DataFrameUtil.persistToHDFS(tempDir + "sales_filtered"))
    }
    // Runs after filtering, so the coverage checks apply only to the series that remain.
    validate()
  }

  /**
   * Performs data transformations
   */
  override def doTransformations(): Unit = {
    // Rows with null series keys are dropped and invoice dates are mapped to periods. Three
    // candidate targets are aggregated, and the one named by targetCriterion is renamed to
    // TARGET_CRITERION. Any other name leaves nothing to rename, so the select fails.
    val actual = sales.na.drop(predictionLevel).
      // Replace negative sales with zero sales
      withColumn(TOTAL_SALES_AMOUNT, when(col(TOTAL_SALES_AMOUNT) < 0.0, lit(0.0)).otherwise(col(TOTAL_SALES_AMOUNT))).
      join(broadcast(dateIds), Seq(INVOICE_DATE)).
      groupBy(DATE, predictionLevel: _*).agg(
        countDistinct(INVOICE_ID).cast(FloatType).as(TOTAL_INVOICES),
        countDistinct(CUSTOMER_ACCOUNT).cast(FloatType).as(TOTAL_CUSTOMERS),
        sum(TOTAL_SALES_AMOUNT).cast(FloatType).as(TOTAL_SALES_AMOUNT)).
      withColumnRenamed(targetCriterion, TARGET_CRITERION).
      withColumnRenamed(DATE, PREDICTION_DATE).
      select(PREDICTION_DATE, predictionLevel :+ TARGET_CRITERION: _*).
      // Removes product - store combinations for which there have been no sales
      filter(col(TARGET_CRITERION) > 0.0)
    aggActual = actual.transform(DataFrameUtil.persistToHDFS(tempDir + "aggActual"))

    // A prediction with no matching sale gets target 0. An actual with no prediction keeps a null
    // DATE, STEP, PREDICTION and ALGORITHM, so the assertion below rejects it.
    val baseEvaluationDF = predictions.join(aggActual, (PREDICTION_DATE +: predictionLevel).toSeq, "outer").na.fill(0.0, Seq(TARGET_CRITERION)).
      select(DATE, predictionLevel ++ Array(STEP, PREDICTION_DATE, PREDICTION, TARGET_CRITERION, ALGORITHM): _*).
      transform(DataFrameUtil.persistToHDFS(tempDir + "baseEvaluationDF"))
    assert(baseEvaluationDF.na.drop.count() == baseEvaluationDF.count(), "Missing values in the evaluation data")

    val baseEvalCols = baseEvaluationDF.columns
    // Store attributes are joined on the shared columns, and metrics levels the store master lacks
    // become "__missing". If a store key repeats with differing attributes, the row count grows
    // and the duplicate assertion fails.
    var evaluationDF = baseEvaluationDF.join(stores, stores.columns intersect baseEvalCols, "left").
      withColumn(GLOBAL, lit(GLOBAL)).withColumn(STEP, col(STEP).cast(StringType)).
      select((baseEvalCols ++ (metricsLevel diff baseEvalCols)).map(col): _*).
      na.fill("__missing", metricsLevel).
      distinct.
      transform(DataFrameUtil.persistToHDFS(tempDir + "evaluationDF"))
    assert(
      baseEvaluationDF.count() == evaluationDF.count(), "Duplicated predictions!"
    )
    assert(evaluationDF.na.drop.count() == evaluationDF.count(), "Missing values in the evaluation data")

    if (windowSize > 0) {
      // Each row becomes a sum over up to 2 * windowSize + 1 rows of the same date, series and
      // algorithm, ordered by step. With windowSize 1, a row is summed with at most one
      // neighbour on each side.
      val slidingWindow: WindowSpec = Window.
        partitionBy(DATE, predictionLevel :+ ALGORITHM: _*).
        orderBy(col(STEP).cast(IntegerType).asc).
        rowsBetween(-windowSize, windowSize)
      // STEP is a string at this point, so the ordering casts it back to int. Without that, step
      // 10 would sort before step 2.
      evaluationDF = evaluationDF.
        withColumn(PREDICTION, sum(col(PREDICTION)).over(slidingWindow)).
        withColumn(TARGET_CRITERION, sum(col(TARGET_CRITERION)).over(slidingWindow)).
        transform(DataFrameUtil.persistToHDFS(tempDir + "evaluationDF_windowed"))
    }

    // Each element of mergeLevels is a list of grouping columns, and its last entry names the
    // level written to LEVEL.
    val (mergeLevels, mergeColumns, mergeSchema) = Utils.createMergeData(metricsLevel, StringType)
    val selectColumns = mergeColumns ++ Seq(STEP, ALGORITHM, METRIC_NAME, METRIC_VALUE)

    // For each level, each requested metric is grouped by the level columns plus step and
    // algorithm, and a metric that was not asked for is an empty DataFrame. MAE, RMSE and MAPE
    // skip rows whose actual is zero. Precision and recall use every row with the prediction
    // rounded to a whole number.
    metrics = mergeLevels.map { level =>
      val mae = if (calculate.contains("mae")) {
        evaluationDF.filter(col(TARGET_CRITERION) > 0.0).
          transform(MAE(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("mae")).withColumnRenamed("mae", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"mae/level=${level.last}"))
      } else spark.emptyDataFrame

      val rmse = if (calculate.contains("rmse")) {
        evaluationDF.filter(col(TARGET_CRITERION) > 0.0).
          transform(RMSE(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("rmse")).withColumnRenamed("rmse", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"rmse/level=${level.last}"))
      } else spark.emptyDataFrame

      val mape = if (calculate.contains("mape")) {
        evaluationDF.filter(col(TARGET_CRITERION) > 0.0).
          transform(MAPE(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("mape")).withColumnRenamed("mape", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"mape/level=${level.last}"))
      } else spark.emptyDataFrame

      val precision = if (calculate.contains("precision")) {
        evaluationDF.withColumn(PREDICTION, round(col(PREDICTION), 0)).
          transform(PRECISION(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("precision")).withColumnRenamed("precision", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"precision/level=${level.last}"))
      }
      else spark.emptyDataFrame

      val recall = if (calculate.contains("recall")) {
        evaluationDF.withColumn(PREDICTION, round(col(PREDICTION), 0)).
          transform(RECALL(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("recall")).withColumnRenamed("recall", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"recall/level=${level.last}"))
      } else spark.emptyDataFrame

      val precisionW = if (calculate.contains("precision-w")) {
        evaluationDF.withColumn(PREDICTION, round(col(PREDICTION), 0)).
          transform(PRECISIONW(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("precision-w")).withColumnRenamed("precision-w", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"precision-w/level=${level.last}"))
      }
      else spark.emptyDataFrame

      val recallW = if (calculate.contains("recall-w")) {
        evaluationDF.withColumn(PREDICTION, round(col(PREDICTION), 0)).
          transform(RECALLW(TARGET_CRITERION, PREDICTION, level ++ Array(STEP, ALGORITHM))).
          withColumn(METRIC_NAME, lit("recall-w")).withColumnRenamed("recall-w", METRIC_VALUE).
          transform(DataFrameUtil.persistToHDFS(tempDir + s"recall-w/level=${level.last}"))
      } else spark.emptyDataFrame

      // The merge columns are added and the output is selected in a fixed order so that the later
      // reduce, which unions by position, lines up across levels.
      mae.transform(UnionFunctions.union(_, mape)).
        transform(UnionFunctions.union(_, rmse)).
        transform(UnionFunctions.union(_, precision)).
        transform(UnionFunctions.union(_, recall)).
        transform(UnionFunctions.union(_, precisionW)).
        transform(UnionFunctions.union(_, recallW)).
        transform(Utils.createEmptyColumns(_, mergeColumns, mergeSchema)).
        withColumn(LEVEL, lit(level.last)).withColumn(STEP, col(STEP).cast(IntegerType)).
        select(LEVEL, selectColumns: _*).drop(GLOBAL).
        transform(DataFrameUtil.persistToHDFS(tempDir + s"metrics_merged/level=${level.last}"))
    }.reduce(_ union _).
      transform(DataFrameUtil.persistToHDFS(tempDir + "metrics_merged_union"))

    // Uses only global-level rows, with one column per algorithm holding its metric value. The
    // label joins the upper-cased name, the suffix and the step, so mae with W- and step 3 gives
    // "MAE W-3". With a single partition, the sort orders the whole output.
    pivotedMetrics = metrics.filter(col(LEVEL) === GLOBAL).
      groupBy(METRIC_NAME, STEP).pivot(ALGORITHM).agg(first(METRIC_VALUE)).
      withColumn("metric", concat(upper(col(METRIC_NAME)), lit(s" $metricSuffix"), col(STEP).cast(StringType))).
      coalesce(1).sortWithinPartitions(METRIC_NAME, STEP).
      select(METRIC_NAME, "metric" +: algorithmNames: _*)
  }

  /**
   * Persist the newly created dataframe into datalake
   */
  override def save(): Unit = {
    val metricsPath: String = setOutputPath("metrics", "Metrics")
    // One partition, sorted by the non-global level columns and then step, gives one ordered CSV
    // file inside each LEVEL folder.
    val metricsDF = metrics.coalesce(1).
      sortWithinPartitions((metricsLevel diff Seq(GLOBAL)) :+ STEP map asc: _*)
    DFToCSV.putDF(metricsPath, metricsDF, partitionBy = Seq(LEVEL))

    val pivotedPath: String = setOutputPath("pivoted_metrics", "PivotedMetrics")
    DFToCSV.putDF(pivotedPath, pivotedMetrics, partitionBy = Seq(METRIC_NAME))
    // Runs last, because the outputs above still read data persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }

  /**
   * Validate prediction data
   */
  private def validate(): Unit = {
    // This only checks that the filter file has columns, since the joins in load already needed
    // each one to exist in predictions and sales.
    if (filterSeries) {
      require(filterJoinColumns.length > 0, "Filter file must have at least one column that matched predictions")
      require(
        filterSeriesDF.distinct().count() == filterSeriesDF.count(), "Duplicated products in filters!"
      )
    }
    // Two prediction files naming the same algorithm would make the pivot columns ambiguous.
    assert(algorithmNames.length == algorithmNames.toSet.size, "Duplicate algorithm names present!")
    // Each algorithm's sorted set of forecast dates must be identical, so exactly one distinct set
    // remains.
    assert(
      predictions.groupBy(ALGORITHM).agg(sort_array(collect_set(DATE)).as("collection")).
        select("collection").distinct.count() == 1,
      "Dates for all algorithms must be the same")
    // Every series must carry the same set of algorithms, and that set must equal all the loaded
    // names.
    val algoArray = predictions.groupBy(predictionLevel.head, predictionLevel.tail: _*).
      agg(sort_array(collect_set(ALGORITHM)).as("collection")).select("collection").distinct.
      as[Array[String]].collect()
    assert(
      algoArray.length == 1 && algoArray(0).toSet == algorithmNames.toSet,
      "All Algorithms must generate a prediction for each series")
    // Every algorithm and series must have exactly steps 1 through totalStepsPerUnit. With 52, any
    // missing, extra or zero step fails.
    val stepsArray = predictions.groupBy(ALGORITHM, predictionLevel: _*).
      agg(sort_array(collect_set(STEP)).as("collection")).select("collection").distinct.
      as[Array[Int]].collect()
    assert(
      stepsArray.length == 1 && stepsArray(0).sameElements(1 to totalStepsPerUnit),
      "All Algorithms must generate a prediction for each series")

  }

}
