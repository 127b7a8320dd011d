/*
 * Loads eight parquet sets of queries and, for each set, pools every query's product codes and
 * categories with those of matching queries under the same brand. It then unions the eight results
 * and writes them out as parquet. The methods share state through the object's mutable DataFrame
 * fields, so load must run before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.search.autosuggest

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.search.util.Persist
import ai.couture.obelisk.search.Constants.{QUERY_COLUMN => query, _}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.arrayutil.Array2D._
import ai.couture.obelisk.commons.utils.arrayutil.Array1D._

object MergePositiveQueriesData extends ArgumentsSetterUtils with BaseBlocks {

  var brandQueries : DataFrame = _
  var brandExceptionQueries : DataFrame = _
  var beautyBrandQueries : DataFrame = _
  var queries : DataFrame = _
  var nonBrandExceptionQueries : DataFrame = _
  var beautyNonBrandExceptionQueries : DataFrame = _
  var beautyQueries : DataFrame = _
  var beautyBrandExceptionQueries : DataFrame = _
  var mergedSimilarQueriesProductsDF: DataFrame = _

  // flattens a collected set of string arrays into a single array
  val flattenArrayStringUDF: UserDefinedFunction = flattenArray[String]

  /**
   * Each query gains the products and categories of every same-brand query whose findAllSubsets
   * output contains its own sorted word list. For example, if the subsets of "blue cotton shirt"
   * include ["blue","shirt"], the query "shirt blue" receives that query's product codes.
   */
  private def mergeSimilarQueriesProducts(queriesDF: DataFrame): DataFrame = {

    var queries = queriesDF

    // A set with no brand column gets the constant "nan", so the brand test in the join always
    // matches and only the words decide.
    if(!queries.columns.contains("brand_name")){
      queries = queries.withColumn("brand_name", lit("nan"))
    }

    queries = queries
      .select(query,"product_code","l1l2_category","l1l3_category","brand_name")
      .withColumn("words_array", sort_array(split(col(query), "\\s+")))

    val df = queries
      .withColumn("query_subsets", findAllSubsets[String].apply(col("words_array")))
      .withColumn("exploded_subsets", explode(col("query_subsets")))
      .drop("query_subsets", "words_array", query)
      .withColumn("sub_words_string", concat_ws(" ", col("exploded_subsets")))
      .withColumnRenamed(PRODUCT_CODE,"product_code_1")
      .withColumnRenamed("brand_name","brand_name_1")
      .drop("exploded_subsets")
      .repartition(NUM_PARTITIONS)

    // The words are rejoined with single spaces, the same form as sub_words_string, so the string
    // equality in the join can match.
    queries = queries
      .withColumn("words_string", concat_ws(" ", col("words_array")))
      .drop("words_array","product_code","l1l3_category","l1l2_category")
      .repartition(NUM_PARTITIONS)

    // Categories were dropped from this side, so only the matched query's categories remain and no
    // column name is ambiguous.
    val joinedDF = queries.join(df, col("brand_name")===col("brand_name_1") && col("words_string")===col("sub_words_string"))
      .drop("sub_words_string","words_string")
      .repartition(NUM_PARTITIONS)

    // collect_set yields a set of arrays, which the UDF flattens into one array per query.
    val mergedDF = joinedDF
      .groupBy(col(query))
      .agg(flattenArrayStringUDF(collect_set("product_code_1")) as PRODUCT_CODE,
        flattenArrayStringUDF(collect_set("l1l2_category")) as L1L2_CATEGORY,
        flattenArrayStringUDF(collect_set("l1l3_category")) as L1L3_CATEGORY)

    mergedDF
  }

  def load(): Unit = {

    brandQueries = ParquetToDF.getDF(setInputPath("brand_queries", taskConfigs))
    brandExceptionQueries = ParquetToDF.getDF(setInputPath("brand_exception_queries", taskConfigs))
    beautyBrandExceptionQueries = ParquetToDF.getDF(setInputPath("beauty_brand_exception_queries", taskConfigs))

    queries = ParquetToDF.getDF(setInputPath("queries", taskConfigs))
    beautyQueries = ParquetToDF.getDF(setInputPath("beauty_queries", taskConfigs))

    nonBrandExceptionQueries = ParquetToDF.getDF(setInputPath("non_brand_exception_queries", taskConfigs))
    beautyNonBrandExceptionQueries = ParquetToDF.getDF(setInputPath("beauty_non_brand_exception_queries", taskConfigs))

    beautyBrandQueries = ParquetToDF.getDF(setInputPath("beauty_brand_queries", taskConfigs))
  }

  def doTransformations(): Unit = {

    // Each result has the same columns in the same order, which the positional union relies on.
    val outputDFs: Seq[DataFrame] = Seq(beautyNonBrandExceptionQueries, beautyQueries, queries, nonBrandExceptionQueries,
      brandQueries, beautyBrandQueries, brandExceptionQueries, beautyBrandExceptionQueries).map(mergeSimilarQueriesProducts
    )

    mergedSimilarQueriesProductsDF = outputDFs.reduce(_ union _)
      .transform(Persist.persistToHDFS)
  }

  def save(): Unit = {

    DFToParquet.putDF(setOutputPath("merged_queries", "MergedQueries", taskConfigs), mergedSimilarQueriesProductsDF)
  }

}
