/*
 * Scores the products of each search query against search history and computes per-query nDCG for
 * several history-based relevance measures. The load, doTransformations and save phases share
 * state through the object's fields, so they must run in that order. load reads the catalog boost
 * scores, an API cache of per-query e, s and c score maps, the search history and the top-scored
 * queries. doTransformations builds boosted top lists from the cache and persists them under a
 * temp path. It then joins the top-scored queries with the history and computes nDCG with DCG.
 * save writes the rounded results as CSV.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import org.apache.spark.sql.{DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

object CalculateDiscountCumulativeGain extends ArgumentsSetterUtils with BaseBlocks {
  var catalogDF: DataFrame = _
  var cacheDF: DataFrame = _
  var historyDF: DataFrame = _
  var topScoredQueryDF: DataFrame = _
  var finalNDCG: DataFrame = _

  var base_output_path: String = _
  var boostColumn: String = _
  /**
   * products_for_ndcg caps the length of every product list built in doTransformations.
   */
  var products_for_ndcg: Integer = _

  override def load(): Unit = {
    base_output_path = setOutputPath("discount_analysis_base_path", "/tmp", taskConfigs)
    products_for_ndcg = 100
    boostColumn = "boostingScore_rilfnl"
    // The join with the point mapping is inner, so points with no colour group are dropped.
    // point_id is cast to string so the later joins on it compare strings.
    catalogDF = ParquetToDF
      .getDF(setInputPath("boosting_scores_df", taskConfigs))  // catalog boost scores
      .select("point_id", "boostingScores.boostingScore_rilfnl")
      .toDF("point_id", "boostingScore")
      .join(ParquetToDF.getDF(setInputPath("point_id_mapping", taskConfigs)).select("point_id", "colorGroup_string").distinct(), Seq("point_id"))
      .select("point_id", "colorGroup_string", "boostingScore")
      .withColumn("point_id", col("point_id").cast(StringType))

    cacheDF = ParquetToDF.getDF(setInputPath("qdrant_api_cache_path", taskConfigs))  // qdrantAPICache

    historyDF = ParquetToDF.getDF(setInputPath("history_df_path", taskConfigs)) // searchHistory

    topScoredQueryDF = ParquetToDF.getDF(setInputPath("scored_query_df_path", taskConfigs)) // topScoredQueriesAfterBoostScoring
  }

  override def doTransformations(): Unit = {
    val productColorGroupMap = catalogDF.select(col("point_id"), col("colorGroup_string")).collect().map(row=> (row.getString(0), row.getString(1))).toMap
    val colorGroupBoostingScoreMap = catalogDF.select(col("colorGroup_string"), coalesce(col("boostingScore"), lit(0.0))).collect().map(row=> (row.getString(0), row.getDouble(1))).toMap

    val queryScoredDF = cacheDF.withColumn("rank", row_number().over(Window.partitionBy().orderBy("query")))

    // Each e_scores entry becomes one row, and its value is scaled by one plus the colour group's
    // boost, with a null boost counted as zero. For example, a value of 0.8 with a boost of 0.25
    // gives 1.0. Points missing from the catalog fall out through the inner join. sort_array in
    // descending order sorts the structs by score first, and slice keeps the first
    // products_for_ndcg of them.
    val query_E_product_scored = queryScoredDF.withColumn("e_scores", explode(col("e_scores")))
      .withColumn("point_id", col("e_scores.key"))
      .join(catalogDF.select(col("point_id"), col("colorGroup_string")).distinct(), Seq("point_id"))
      .join(catalogDF.select(col("colorGroup_string"), coalesce(col("boostingScore"), lit(0.0)).as("boostingScore")).distinct(), Seq("colorGroup_string"))
      .withColumn("score", col("e_scores.value") * (lit(1) + col("boostingScore")))
      .groupBy("query").agg(slice(sort_array(collect_list(struct(col("score"), col("colorGroup_string"))), asc = false), 1, products_for_ndcg).as("e_products"))

    // Same boosting and truncation as the e list, applied to the s score map.
    val query_S_product_scored = queryScoredDF.withColumn("s_scores", explode(col("s_scores")))
      .withColumn("point_id", col("s_scores.key"))
      .join(catalogDF.select(col("point_id"), col("colorGroup_string")).distinct(), Seq("point_id"))
      .join(catalogDF.select(col("colorGroup_string"), coalesce(col("boostingScore"), lit(0.0)).as("boostingScore")).distinct(), Seq("colorGroup_string"))
      .withColumn("score", col("s_scores.value") * (lit(1) + col("boostingScore")))
      .groupBy("query").agg(slice(sort_array(collect_list(struct(col("score"), col("colorGroup_string"))), asc = false), 1, products_for_ndcg).as("s_products"))

    // Same boosting and truncation as the e list, applied to the c score map.
    val query_C_product_scored = queryScoredDF.withColumn("c_scores", explode(col("c_scores")))
      .withColumn("point_id", col("c_scores.key"))
      .join(catalogDF.select(col("point_id"), col("colorGroup_string")).distinct(), Seq("point_id"))
      .join(catalogDF.select(col("colorGroup_string"), coalesce(col("boostingScore"), lit(0.0)).as("boostingScore")).distinct(), Seq("colorGroup_string"))
      .withColumn("score", col("c_scores.value") * (lit(1) + col("boostingScore")))
      .groupBy("query").agg(slice(sort_array(collect_list(struct(col("score"), col("colorGroup_string"))), asc = false), 1, products_for_ndcg).as("c_products"))


    // The left joins keep every query that has e products, and queries without any are absent.
    // Missing s or c lists become empty arrays, because Spark's concat returns null if any input
    // is null. Order is e, then s, then c, cut to 100; for example, 80 e plus 30 s products keep
    // all 80 e and the first 20 s, with no c products.
    var joinedScoredDF = query_E_product_scored
      .join(query_S_product_scored, Seq("query"), "left").withColumn("s_products", coalesce(col("s_products"), array()))
      .join(query_C_product_scored, Seq("query"), "left").withColumn("c_products", coalesce(col("c_products"), array()))
      .select(col("query"),
        slice(concat(
          col("e_products"),
          col("s_products"),
          col("c_products")
        ), 1, products_for_ndcg).as("products"))
    // The merged lists pass through DataFrameUtil.persistToHDFS with a path under
    // base_output_path/temp.
    joinedScoredDF = joinedScoredDF.transform(DataFrameUtil.persistToHDFS(base_output_path+"/temp/joinedESCScoreDF", _))

    // target is the natural log of weighted exponentials plus ten times the rating, with a null
    // rating counted as 0. For example, all norms and the rating at zero give log(45), about 3.81.
    // A null norm makes target null, which actualDF later turns into 0.
    historyDF = historyDF.select(col("search_term"), col("option_code"), col("norm_revr"), col("norm_ordr_clicks"), col("norm_ctr"), col("norm_revr_clicks"),
      log(lit(20) * exp(col("norm_ctr"))
        + lit(5) * exp(col("norm_revr"))
        + lit(20) * exp((col("norm_ordr_clicks") + col("norm_revr_clicks"))/lit(2))
        + lit(10) * coalesce(col("rating"), lit(0))
      ).as("target"))

    // Renames the columns to the join keys used with topScoredQueryDF.
    historyDF = historyDF
      .withColumnRenamed("search_term", "query")
      .withColumnRenamed("option_code", "colorGroup_string")

    // The left join keeps products absent from history; a null norm_revr marks them in not_found.
    // Their nulls then become 0.0, so they add no gain and keep the Double type that DCG requires.
    val actualDF = topScoredQueryDF.withColumn("products", explode(col("products")))
      .select(col("query"), col("products.colorGroup_string").as("colorGroup_string"), col("products.score").as("score"))
      .join(historyDF, Seq("query", "colorGroup_string"), "left")
      .withColumn("not_found", when(col("norm_revr").isNull, lit(1)).otherwise(0))
      .withColumn("norm_revr", coalesce(col("norm_revr"), lit(0.0)))
      .withColumn("norm_ordr_clicks", coalesce(col("norm_ordr_clicks"), lit(0.0)))
      .withColumn("norm_ctr", coalesce(col("norm_ctr"), lit(0.0)))
      .withColumn("norm_revr_clicks", coalesce(col("norm_revr_clicks"), lit(0.0)))
      .withColumn("target", coalesce(col("target"), lit(0.0)))

    // One DCG instance is reused, and each setRelevanceColumn call changes it in place. Each
    // calculate therefore uses the relevance column set just before it, while the groups and score
    // column stay the same; nDCG is DCG divided by iDCG per query.
    var dcgComputer = new DCG().setRelevanceColumn("norm_revr").setPredictedScoreColumn("score").setGroups("query").setOutputDCGColumn("DCG")
    var norm_revr_ndcg = dcgComputer.calculate(actualDF).select(col("query"), col("nDCG").as("nDCG_norm_revr"))

    dcgComputer.setRelevanceColumn("norm_ordr_clicks")
    var norm_ordr_clicks_ndcg = dcgComputer.calculate(actualDF).select(col("query"), col("nDCG").as("nDCG_norm_ordr_clicks"))

    dcgComputer.setRelevanceColumn("norm_ctr")
    var norm_ctr_ndcg = dcgComputer.calculate(actualDF).select(col("query"), col("nDCG").as("nDCG_norm_ctr"))

    dcgComputer.setRelevanceColumn("norm_revr_clicks")
    var norm_revr_clicks_ndcg = dcgComputer.calculate(actualDF).select(col("query"), col("nDCG").as("nDCG_norm_revr_clicks"))

    dcgComputer.setRelevanceColumn("target")
    var target_ndcg = dcgComputer.calculate(actualDF).select(col("query"), col("nDCG").as("nDCG_target"))

    var dropped_products = actualDF.groupBy("query").agg(sum("not_found").as("count_products_missing_in_history"))

    // Inner joins on query; every input comes from actualDF, so all share the same set of queries.
    finalNDCG = norm_revr_ndcg
      .join(norm_ordr_clicks_ndcg, Seq("query"))
      .join(norm_ctr_ndcg, Seq("query")).join(norm_revr_clicks_ndcg, Seq("query"))
      .join(dropped_products, Seq("query"))

    val colsToRound = List("nDCG_norm_revr", "nDCG_norm_ordr_clicks", "nDCG_norm_ctr", "nDCG_norm_revr_clicks")
    // Rounds each listed nDCG column to three decimals; the missing-product count is left as is.
    finalNDCG = colsToRound.foldLeft(finalNDCG) {(tempDF, colName) =>
      tempDF.withColumn(colName, round(col(colName), 3))
    }

  }
  override def save(): Unit = {
    // coalesce(1) makes Spark write a single CSV part file.
    DFToCSV.putDF(base_output_path+"/NDCG_Top_30", finalNDCG.coalesce(1))
  }

}
