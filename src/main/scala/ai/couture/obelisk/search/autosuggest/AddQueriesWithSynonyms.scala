/*
 * Adds synonym variants of templated search queries. load splits each query into positioned tokens
 * keyed by a per-query id. doTransformations joins those tokens to a word-to-synonyms table,
 * rebuilds one variant per match and unions the variants with the rebuilt originals. save writes
 * the result as parquet. The mutable fields carry data between these steps, so they must run in
 * that order.
 */
package ai.couture.obelisk.search.autosuggest

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D._
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types._
import org.apache.spark.sql.DataFrame

object AddQueriesWithSynonyms  extends ArgumentsSetterUtils with BaseBlocks {

  var queries: DataFrame = _
  var synonyms_df: DataFrame = _
  var templatedQueries: DataFrame = _
  var templatedQueriesSynonyms: DataFrame = _
  var final_df: DataFrame = _

  /**
   * Counts each element of the nested array column colName (exploded twice) per primaryCol and
   * collects (count, category) structs sorted descending, e.g. [["a","b"],["a"]] gives
   * [(2,"a"),(1,"b")].
   */
  def countRepeatingValues(df: DataFrame, primaryCol: String, colName: String): DataFrame = {
      df.select(col(primaryCol), col(colName).as("category"))
      .withColumn("category", explode(col("category")))
      .withColumn("category", explode(col("category")))
      .groupBy(primaryCol, "category")
      .count()
      .withColumn("count", col("count").cast(IntegerType))
      .groupBy(primaryCol)
      .agg(collect_list(struct("count", "category")).as(colName))
      .withColumn(colName, sort_array(col(colName), asc = false))
  }

  override def load(): Unit = {
    templatedQueries = ParquetToDF.getDF(setInputPath("templated_queries", taskConfigs))
    // The id is unique but not consecutive; it is the key that later regroups each query's tokens.
    templatedQueries = templatedQueries
      .withColumn("query_num", monotonically_increasing_id())
    // One row per query token, keeping the token's position in the query
    templatedQueries = templatedQueries
      .withColumn("query", explode(zipWithIndex[String].apply(col("query"))))
      .withColumn("location", col("query").getField("_2"))
      .withColumn("query_token", col("query").getField("_1"))
    queries = templatedQueries
      .select("query","query_num")
      .withColumn("new_query_num",col("query_num")).drop("query_num")
    templatedQueries = templatedQueries.drop("query")
    synonyms_df = CSVToDF.getDF(setInputPath("synonyms_path", taskConfigs))
  }

  override def doTransformations(): Unit = {

    // One row per query, matching token and synonym row; queries with no matching token drop out
    // here.
    val ids_df = templatedQueries
      .join(synonyms_df, synonyms_df("word") === templatedQueries("query_token"), "inner")
      .withColumn("new_query_num",col("query_num"))
      .select("new_query_num","word","synonyms")

    // Pairs every token of the query with each match, and appending the synonym to query_num gives
    // each variant its own key, e.g. query 5 ["red","shirt"] with shirt→tee becomes key "5tee"
    // holding (0,"red"),(1,"tee").
    val joined_df =  templatedQueries.join(ids_df, templatedQueries("query_num") === ids_df("new_query_num"),
      "inner")
      .drop("new_query_num")
      .withColumn("query_num", concat(col("query_num"),col("synonyms")))
      .withColumn("query",
        when(col("query_token") === col("word"),concat_ws(";;",col("location"),col("synonyms")))
        .otherwise(concat_ws(";;",col("location"),col("query_token"))))
      .drop("location","query_token","word","synonyms")
      .withColumn("query",split(col("query"),";;"))
      .withColumn("query",struct(col("query")(0).cast(IntegerType).as("count"),col("query")(1).as("corrected")))

    // sort_array orders the structs by their first field, the token position stored as count, so
    // tokens come back in query order before only the words are kept.
    templatedQueriesSynonyms = joined_df.groupBy("query_num",Constants.L1L2_CATEGORY,Constants.L1L3_CATEGORY,
        "query_template", "template_frequency","is_synonym","product_count","product_code")
      .agg(collect_list(col("query")).as("query"))
      .withColumn("query",sort_array(col("query")))
      .withColumn("query",col("query").getField("corrected"))
      .withColumn("is_synonym",lit("yes")).drop("query_num")

    // Rebuilds the unchanged queries the same way, so both sets share columns before the union.
    templatedQueries = templatedQueries.withColumn("query",struct(col("location").cast(IntegerType),col("query_token")))
      .drop("location","query_token")

    templatedQueries = templatedQueries
      .groupBy("query_num",Constants.L1L2_CATEGORY,Constants.L1L3_CATEGORY, "query_template",
        "template_frequency","is_synonym","product_count","product_code")
      .agg(collect_list(col("query")).as("query"))
      .withColumn("query",sort_array(col("query")))
      .withColumn("query",col("query").getField("query_token"))
      .drop("query_num")

    // Originals keep their input is_synonym value, while every synonym variant is marked yes.
    final_df = customUnion(templatedQueries,templatedQueriesSynonyms,"query","is_synonym")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("templated_queries_synonyms", "TemplatedQueriesSynonyms", taskConfigs), final_df)
  }

}
