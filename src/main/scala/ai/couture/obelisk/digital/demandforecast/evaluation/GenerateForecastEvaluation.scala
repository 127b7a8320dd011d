/*
 * Scores demand forecasts against actual sales for each level group, which is the configured level
 * columns plus N_STEP, using only the articles in an evaluation product list. The steps must run
 * in order: setArguments fixes `level` and the output base, load reads the three inputs and fails
 * on duplicate articles, and doTransformations builds the metric tables. Each metric table (stats,
 * RMSE/MAPE, stock-out, turnover) is persisted under metricsOutputBasePath and then joined into
 * one summary. save writes that summary as CSV and removes the temp directory.
 */
package ai.couture.obelisk.digital.demandforecast.evaluation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.ml.metrics.regression.{MAPE, RMSE}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.digital.Constants._
import ai.couture.obelisk.digital.Utils.createTempDir
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, count, countDistinct, least, lit, sum, when}

object GenerateForecastEvaluation
  extends ArgumentsSetterUtils
    with BaseBlocks {

  val tempDir: String = createTempDir(this.getClass)
  var actual, predicted, forecastMetrics, stockOut, turnover, evaluationSummary, productsToEvaluate, stats: DataFrame = _
  var level: Array[String] = _
  private var metricsOutputBasePath: String = _

  override def setArguments(): Unit = {
    level = setArgument("level", Array(PINCODE, CHANNEL))
    // N_STEP is appended even when the caller overrides `level`, so every grouping is also split
    // by step.
    level ++= Array(N_STEP)
    // Stripping and re-adding the slash leaves exactly one trailing "/", so persisted table names
    // join onto the base path cleanly.
    metricsOutputBasePath = setOutputPath("metrics_output_base_path", "ForecastEvaluation").stripSuffix("/") + "/"

  }

  // Counts the level groups in which some article appears more than once
  private def getNumLevelsWithDuplicateArticles(df: DataFrame): Long = {
    df.groupBy(level.map(col): _*)
      .agg(
        countDistinct(ARTICLE_ID).as("distinct_articles"),
        count(ARTICLE_ID).as("total_articles")
      )
      .filter(col("distinct_articles") =!= col("total_articles"))
      .count()
  }

  override def load(): Unit = {
    actual = ParquetToDF.getDF(setInputPath("actual"))
      .select((level ++ Array(ARTICLE_ID, ACTUAL)).map(col): _*)

    predicted = ParquetToDF.getDF(setInputPath("predicted"))
      .select((level ++ Array(ARTICLE_ID, PREDICTED)).map(col): _*)

    productsToEvaluate = ParquetToDF.getDF(setInputPath("evaluation_products")).select(ARTICLE_ID).distinct()

    // The outer join later expects one row per article per group; duplicates would multiply joined
    // rows and inflate every sum.
    require(getNumLevelsWithDuplicateArticles(actual) == 0,
      "All distinct values of level in actual must not contain duplicate articles")
    require(getNumLevelsWithDuplicateArticles(predicted) == 0,
      "All distinct values of level in predicted must not contain duplicate articles")
  }

  override def doTransformations(): Unit = {
    // The outer join keeps articles found on only one side, and na.fill(0L) sets the missing side
    // to 0; for example, predicted 5 but never sold becomes actual 0. The inner join then drops
    // articles that are not in productsToEvaluate.
    val metricsDF = predicted
      .join(actual, level ++ Array(ARTICLE_ID), "outer")
      .join(productsToEvaluate, Seq(ARTICLE_ID))
      .na.fill(0L)
      .transform(DataFrameUtil.persistToHDFS("metricsDF", tempDir))

    stats = metricsDF.groupBy(level.map(col): _*)
      .agg(
        sum(ACTUAL).as("total_actual_sales"),
        sum(PREDICTED).as("total_predicted_sales"),
        countDistinct(ARTICLE_ID).as("total_products"))
      .transform(DataFrameUtil.persistToHDFS("stats", metricsOutputBasePath))

    forecastMetrics = metricsDF
      .transform(RMSE(ACTUAL, PREDICTED, level))
      .join(metricsDF.transform(MAPE(ACTUAL, PREDICTED, level)), level)
      .transform(DataFrameUtil.persistToHDFS("forecastMetrics", metricsOutputBasePath))

    // With actual 10 and predicted 7, the article counts as stocked out with 3 missed sales; a
    // group with zero actual sales gets a null missed_sales%.
    stockOut = metricsDF
      .withColumn("is_stock_out", col(PREDICTED) < col(ACTUAL))
      .withColumn("missed_sales", when(col("is_stock_out"), col(ACTUAL) - col(PREDICTED)).otherwise(lit(0)))
      .groupBy(level.map(col): _*)
      .agg(countDistinct(when(col("is_stock_out"), col(ARTICLE_ID))).as("out_of_stock"),
        countDistinct(ARTICLE_ID).as("total_products"),
        sum("missed_sales").as("missed_sales"),
        sum("actual").as("total_actual_sales")
      )
      .withColumn("stock_out%", (col("out_of_stock") / col("total_products")) * lit(100))
      .withColumn("missed_sales%", (col("missed_sales") / col("total_actual_sales") * lit(100)))
      .drop("total_actual_sales", "total_products")
      .transform(DataFrameUtil.persistToHDFS("stockOut", metricsOutputBasePath))

    // least(actual, predicted) counts the units sold out of the predicted stock, so actual 10 and
    // predicted 7 give 7; turnover is null when stocked_quantity is 0.
    turnover = metricsDF
      .withColumn("sold_quantity_stocked_per_prediction", least(col(ACTUAL), col(PREDICTED)))
      .groupBy(level.map(col): _*)
      .agg(
        sum("sold_quantity_stocked_per_prediction").as("sold_quantity"),
        sum(PREDICTED).as("stocked_quantity"),
        countDistinct(when(col(ACTUAL) < col(PREDICTED), col(ARTICLE_ID))).as("num_products_excess_inventory")
      )
      .withColumn("turnover", col("sold_quantity") / col("stocked_quantity"))
      .transform(DataFrameUtil.persistToHDFS("turnover", metricsOutputBasePath))

    // These are inner joins on level, so the summary keeps only groups present in all four tables.
    evaluationSummary = stats.join(forecastMetrics, level).join(stockOut, level).join(turnover, level)
  }

  override def save(): Unit = {
    // repartition(1) makes the summary come out as a single CSV part file.
    DFToCSV.putDF(setOutputPath("evaluation_summary", "ForecastEvaluation/summary"),
      evaluationSummary.repartition(1))

    HdfsUtils.delete(tempDir)
  }
}
