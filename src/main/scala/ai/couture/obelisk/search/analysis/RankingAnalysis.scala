/*
 * Measures how far a model's per-query product scores agree with engagement history. Each query's
 * scored product list is flattened and inner-joined to history rows. Products are then ranked
 * within each query by score and by three normalized engagement metrics, and each score ranking is
 * correlated with each engagement ranking. The shared vars are filled by load, then
 * doTransformations, then save, so those calls only work in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, corr, desc, explode, row_number}


object RankingAnalysis extends ArgumentsSetterUtils  with BaseBlocks {
  var historyDF : DataFrame = _
  var productScoredDF : DataFrame = _
  var summaryStats: DataFrame = _
  var base_output_path: String = _

  override def load(): Unit = {
    base_output_path = setOutputPath("ranking_analysis_base_path", "/tmp")
    historyDF = ParquetToDF.getDF(setInputPath("history_df_path"))
    productScoredDF = ParquetToDF.getDF(setInputPath("query_product_scored_path"))
  }

  override def doTransformations(): Unit = {
    val expandedProductScoresDF  = productScoredDF
      .withColumn("product" , explode(col("products")))
      .drop("products")
      .select(col("query") , col("product.colorGroup_string").alias("id") , col("product.score").alias("score"))
    DFToParquet.putDF(s"${base_output_path}/temp/expandedDF" , expandedProductScoresDF)

    // Inner join, so scored products with no matching history row are dropped, and several history
    // rows for one query and option code each give a separate joined row.
    var joinedDf = expandedProductScoresDF
      .join(historyDF , historyDF("search_term") === expandedProductScoresDF("query") && historyDF("option_code") === expandedProductScoresDF("id"))
      .drop("target")
      .drop(historyDF("search_term"))
      .drop(historyDF("option_code"))
    joinedDf = joinedDf.transform(DataFrameUtil.persistToHDFS(s"${base_output_path}/temp/joinedDF"))

    // rank each product within its query by model score and by each engagement metric
    var joinedDFWithRanks = joinedDf
      .withColumn("score_rank", row_number().over(Window.partitionBy("query").orderBy(desc("score"))))
      .withColumn("norm_revr_rank", row_number().over(Window.partitionBy("query").orderBy(desc("norm_revr"))))
      .withColumn("norm_ordr_clicks_rank", row_number().over(Window.partitionBy("query").orderBy(desc("norm_ordr_clicks"))))
      .withColumn("norm_ctr_rank", row_number().over(Window.partitionBy("query").orderBy(desc("norm_ctr"))))

    joinedDFWithRanks = joinedDFWithRanks.transform(DataFrameUtil.persistToHDFS(s"${base_output_path}/temp/joinedDFWithRanks"))

    // Pearson correlation of ranks is a Spearman-style agreement; ties are broken arbitrarily by
    // row_number, and a query with a single joined row gets null.
    val queryLevelCorr = joinedDFWithRanks
      .groupBy("query")
      .agg(corr("score_rank" , "norm_revr_rank").as("revr_corr") ,
        corr("score_rank" , "norm_ordr_clicks_rank").as("ordr_clicks_corr") ,
        corr("score_rank" , "norm_ctr_rank").as("ctr_corr")
      )

    // describe gives count, mean, stddev, min and max per correlation column, and count skips null
    // correlations.
    summaryStats = queryLevelCorr.describe("revr_corr" , "ordr_clicks_corr" , "ctr_corr")
  }

  override def save(): Unit = {
    // coalesce(1) writes the summary as a single CSV part file.
    DFToCSV.putDF(s"${base_output_path}/summaryStatsDF", summaryStats.coalesce(1))
  }
}
