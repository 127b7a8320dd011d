package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, StringType}

/**
 * Reads search history and console data, keeps the most-searched queries and writes each query's
 * average CTR across its products.
 */
object AnalyseCTR extends ArgumentsSetterUtils with BaseBlocks {

  var df: DataFrame = _
  var historyDF: DataFrame = _
  var consoleDF: DataFrame = _

  var searchTermColumn: String = _
  var productIdColumn: String = _
  var frequencyColumn: String = _
  var topPPercentile: Double = _
  var topN: Int = _
  var clicksColumn: String = _
  var impressionsColumn: String = _
  /**
   * Only doTransformations sets this, so save must run after it or avgCTRDF is still null.
   */
  var avgCTRDF: DataFrame = _

  override def setArguments(): Unit = {
    searchTermColumn = setArgument("query_column", "query")
    productIdColumn = setArgument("product_id_column", "product_id")
    frequencyColumn = setArgument("frequency_column", "frequency")
    // Queries whose summed impressions reach this quantile are kept, so 0.95 keeps roughly the top
    // 5%. The quantile is computed with zero relative error, so it is exact.
    topPPercentile = setArgument("top_percentile", 0.95)
    // This caps query-product rows, not distinct queries.
    topN = setArgument("top_n", 1000)
    clicksColumn = setArgument("clicks_column", "clicks")
    impressionsColumn = setArgument("impressions_column", "impressions")
  }

  def load(): Unit = {

    historyDF = getDF(setInputPath("history_data"))
    // Its product id column must be an array, because explode drops rows whose array is null or
    // empty.
    consoleDF = getDF(setInputPath("console_data"))

  }

  /**
   * avg_ctr is an unweighted mean of per-product CTRs: products at 1/10 and 0/90 give 0.05, not
   * 1/100.
   */
  def doTransformations(): Unit = {

    // If search term column is of type ArrayType(StringType), convert it to a string
    if (historyDF.schema(searchTermColumn).dataType == ArrayType(StringType)) {
      // Tokens are joined with spaces, e.g. ["red", "shoes"] becomes "red shoes", so grouping and
      // joining use one string key.
      historyDF = historyDF.withColumn(searchTermColumn, concat_ws(" ", col(searchTermColumn)))
    }

    // Compute top queries by impressions
    val topQueries = historyDF.groupBy(searchTermColumn)
      .agg(sum(impressionsColumn).alias(frequencyColumn))

    // Compute the quantile threshold
    val quantile = topQueries.stat.approxQuantile(frequencyColumn, Array(topPPercentile), 0.0)(0)

    // Filter top queries based on the quantile threshold
    val topQueriesFiltered = topQueries.filter(col(frequencyColumn) >= quantile)
      .select(searchTermColumn)

    // Join the filtered top queries with historyDF to get interactions
    val topQueriesInteractions = historyDF.join(topQueriesFiltered, Seq(searchTermColumn), "inner")
      .groupBy(searchTermColumn, productIdColumn)
      .agg(
        sum(clicksColumn).alias(clicksColumn),
        sum(impressionsColumn).alias(impressionsColumn)
      )

    // Limit to the top N rows by impressions
    val topNQueries = topQueriesInteractions.orderBy(col(impressionsColumn).desc).limit(topN)
      .transform(util.Persist.persistToHDFS)

    // Explode the product_id column in consoleDF
    val consoleDFExploded = consoleDF.withColumn(productIdColumn, explode(col(productIdColumn)))

    // Join the topNQueries with the exploded consoleDF to get relevant products for each top query
    val joinedDF = consoleDFExploded.join(topNQueries, Seq(searchTermColumn, productIdColumn), "inner")
      .transform(util.Persist.persistToHDFS)

    // Handle missing values (if any)
    val filteredDF = joinedDF.filter(col(clicksColumn).isNotNull && col(impressionsColumn).isNotNull)
      .transform(util.Persist.persistToHDFS)

    // Calculate the Click-Through Rate (CTR) for each top query and product combination
    val finalCTRDF = filteredDF.groupBy(searchTermColumn, productIdColumn)
      .agg(
        sum(clicksColumn).alias(clicksColumn),
        sum(impressionsColumn).alias(impressionsColumn)
      )
      .withColumn("ctr", col(clicksColumn) / col(impressionsColumn))
      .orderBy(col("ctr").desc)
      .transform(util.Persist.persistToHDFS)

    // Ensure CTR values are between 0 and 1
    val clippedDF = finalCTRDF.withColumn(
      "ctr",
      when(col("ctr") < 0.0, 0.0).when(col("ctr") > 1.0, 1.0).otherwise(col("ctr"))
    )
      .transform(util.Persist.persistToHDFS)

    // Calculate the average CTR for each top query
    avgCTRDF = clippedDF.groupBy(searchTermColumn)
      .agg(avg("ctr").alias("avg_ctr"))
      .orderBy(col("avg_ctr").desc)
      .transform(util.Persist.persistToHDFS)
  }

  def save(): Unit = {
    val outputPath = setOutputPath("CTR_Output", "CTR")
    putDF(outputPath, avgCTRDF)
  }
}
