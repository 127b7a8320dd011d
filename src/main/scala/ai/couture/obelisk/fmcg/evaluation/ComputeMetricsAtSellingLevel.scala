/*
 * Scores forecasting algorithms against actual sales for one target month, per store and per
 * selling category. Target-month sales are summed per store and article and tagged "All Products";
 * optionally each article is also banded into top, medium, low or new sellers by percentiles of
 * its average over a past window. Predictions are then joined in, error metrics are computed per
 * algorithm, store and category, and averaged across stores per algorithm and category. The four
 * overridden steps share state through the mutable fields, so each one reads what the previous
 * step set.
 */
package ai.couture.obelisk.fmcg.evaluation

import ai.couture.obelisk.Utils._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, broadcast, col, expr, lit, round, sum}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._

object ComputeMetricsAtSellingLevel extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * When false, no category bands are built and only "All Products" rows are evaluated.
   */
  var calculateTopMediumThreshold: Boolean = _
  var sales: DataFrame = _
  var prediction: DataFrame = _
  var topSellingArticles: DataFrame = _
  var mediumSellingArticles: DataFrame = _
  var lowSellingArticles: DataFrame = _
  var allCategoryArticles: DataFrame = _
  var actualTargetSales: DataFrame = _
  var actualTargetSalesCategory: DataFrame = _
  var evaluationDF: DataFrame = _
  var metricsDF: DataFrame = _

  var startMonth: String = _
  var endMonth: String = _
  var criterion: String = _
  var targetMonth: String = _
  var tempDir: String = _

  /**
   * These two are percentile ranks (defaults 0.85 and 0.40), not quantities; the matching Value
   * fields hold the quantity cut-offs derived from them.
   */
  var topSellingThreshold: Double = _
  var mediumSellingThreshold: Double = _
  var topSellingThresholdValue: Double = _
  var mediumSellingThresholdValue: Double = _

  override def setArguments(): Unit = {
    calculateTopMediumThreshold = setArgument("calculate_top_medium_threshold", true, args = taskConfigs)
    startMonth = setArgument("start_month", "2022-04-01", args = taskConfigs)
    endMonth = setArgument("end_month", "2023-07-01", args = taskConfigs)
    topSellingThreshold = setArgument("top_selling_threshold", 0.85, args = taskConfigs)
    mediumSellingThreshold = setArgument("medium_selling_threshold", 0.40, args = taskConfigs)
    criterion = setArgument("criterion", TOTAL_QUANTITY, args = taskConfigs)
    targetMonth = setArgument("target_month", "2023-08-01", args = taskConfigs)
    tempDir = setArgument("temp_dir", "/data/retail/fmcg/processed/model/temp/Metrics/temp", args = taskConfigs)
  }

  override def load(): Unit = {
    sales = ParquetToDF.getDF(setInputPath("sales_data", taskConfigs))
    // max_qty is later renamed to predicted; min_qty is carried but not scored.
    prediction = ParquetToDF.getDF(setInputPath("prediction_data", taskConfigs))
      .select("Algorithm", STORE_ID, ARTICLE_ID, "min_qty", "max_qty")
  }

  override def doTransformations(): Unit = {
    val allAlgos = prediction.select("Algorithm").distinct()

    // Crossing with every distinct algorithm gives each algorithm a row per sold article even
    // where it made no prediction, e.g. 3 articles and 2 algorithms give 6 rows.
    actualTargetSales = sales
      .filter(col(MONTH) === targetMonth)
      .groupBy(STORE_ID, ARTICLE_ID)
      .agg(sum(TOTAL_QUANTITY).as("actual"))
      .withColumn("category", lit("All Products"))
      .crossJoin(broadcast(allAlgos))
      .transform(saveNLoadDF(s"$tempDir/actualTargetSales"))

    if (calculateTopMediumThreshold) {
      // between is inclusive, so both the start and end months count toward the rounded average.
      val avgSalesDF = sales
        .filter(col(MONTH).between(startMonth, endMonth))
        .groupBy(STORE_ID, ARTICLE_ID)
        .agg(
          (round(avg(criterion))).as(criterion)
        )

      // Percentile cut-offs of the averaged criterion that split articles into top, medium and low sellers
      val thresholdDF = avgSalesDF.agg(
        expr(s"approx_percentile($criterion, array($topSellingThreshold))").getItem(0).as("top_threshold"),
        expr(s"approx_percentile($criterion, array($mediumSellingThreshold))").getItem(0).as("medium_threshold")
      )

      // The aggregate has one row; if the window has no sales the percentile is null and getDouble
      // fails.
      topSellingThresholdValue = thresholdDF.select("top_threshold").head().getDouble(0)
      mediumSellingThresholdValue = thresholdDF.select("medium_threshold").head().getDouble(0)

      topSellingArticles = avgSalesDF
        .filter(col(criterion) >= topSellingThresholdValue)
        .select(STORE_ID, ARTICLE_ID)
        .withColumn("category", lit("Top Selling Products"))

      // Bands are half-open, so with cut-offs 120 and 30 an average of 120 is top, 30 is medium
      // and 29 is low.
      mediumSellingArticles = avgSalesDF
        .filter(col(criterion) >= mediumSellingThresholdValue && col(criterion) < topSellingThresholdValue)
        .select(STORE_ID, ARTICLE_ID)
        .withColumn("category", lit("Medium Selling Products"))

      lowSellingArticles = avgSalesDF
        .filter(col(criterion) < mediumSellingThresholdValue)
        .select(STORE_ID, ARTICLE_ID)
        .withColumn("category", lit("Low Selling Products"))

      allCategoryArticles = topSellingArticles
        .union(mediumSellingArticles)
        .union(lowSellingArticles)
        .transform(saveNLoadDF(s"$tempDir/allCategoryArticles"))

      // Articles sold in the target month but absent from the averaging window get a null category
      // from the left join, filled as "New Articles"; articles not sold in the target month never
      // appear.
      actualTargetSalesCategory = sales
        .filter(col(MONTH) === targetMonth)
        .groupBy(STORE_ID, ARTICLE_ID)
        .agg(sum(TOTAL_QUANTITY).as("actual"))
        .join(allCategoryArticles, Seq(STORE_ID, ARTICLE_ID), "left")
        .na.fill("New Articles", Seq("category"))
        .crossJoin(broadcast(allAlgos))
        .transform(saveNLoadDF(s"$tempDir/actualTargetSalesCategory"))
      // union matches by position; both sides are ordered store, article, actual, category,
      // Algorithm, so each article now appears once under "All Products" and once under its band.
      actualTargetSales = actualTargetSales
        .union(actualTargetSalesCategory)
        .transform(saveNLoadDF(s"$tempDir/actualTargetSales1"))
    }

    // The left join keeps every actual row, and a missing prediction counts as 0.
    evaluationDF = actualTargetSales
      .join(prediction, Seq(STORE_ID, ARTICLE_ID, "Algorithm"), "left")
      .na.fill(0, Seq("min_qty", "max_qty"))
      .withColumnRenamed("max_qty", "predicted")
      .transform(saveNLoadDF(s"$tempDir/evaluationDF"))

    val metricsKeys = Array("Algorithm", STORE_ID, "category")
    // Outer joins keep a key present in any metric frame, and na.fill(0) turns a metric missing
    // for that key into 0.
    val metrics = rmse(evaluationDF, metricsKeys)
      .join(mape(evaluationDF, metricsKeys), metricsKeys, "outer")
      .join(mae(evaluationDF, metricsKeys), metricsKeys, "outer")
      .join(rSquare(evaluationDF, metricsKeys), metricsKeys, "outer")
      .na.fill(0)
      .withColumn("level", lit("store"))
      .transform(saveNLoadDF(s"$tempDir/metrics_store"))

    // A plain mean over stores, unweighted by volume; the store column is set to "-" for these
    // rows.
    val overallMetrics = metrics
      .groupBy("Algorithm", "category")
      .agg(
        avg("rmse").as("rmse"),
        avg("mape").as("mape"),
        avg("mae").as("mae"),
        avg("rSquare").as("rSquare")
      )
      .withColumn("level", lit("Algorithm_Category"))
      .withColumn(STORE_ID, lit("-"))
      .transform(saveNLoadDF(s"$tempDir/metrics_algorithm"))

    // Because union is positional, the overall rows are reordered to the store-level column order
    // first.
    val cols = metrics.columns
    metricsDF = metrics.union(overallMetrics.select(cols.head, cols.tail: _*))
  }

  override def save(): Unit = {
    // coalesce(1) writes all rows into a single CSV part file.
    DFToCSV.putDF(setOutputPath("metrics_path", "Metrics", taskConfigs), metricsDF.coalesce(1))
  }
}
