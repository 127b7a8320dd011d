/*
 * Builds per-query category statistics by tracing each query's product codes to product IDs,
 * attaching each product's catalogue categories, and regrouping by query. load, doTransformations
 * and save must run in that order, because they hand data along through the shared mutable
 * DataFrame fields. The output gives, for each query, category count structs, its distinct product
 * IDs and how many there are.
 */
package ai.couture.obelisk.search.autosuggest

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, LongType, StringType, StructField, StructType}
import ai.couture.obelisk.commons.utils.arrayutil.Array2D._

object ReCategorizedQueries extends ArgumentsSetterUtils with BaseBlocks {
  var queries: DataFrame = _
  var product_codes: DataFrame = _
  var catalogue_data: DataFrame = _
  var final_df: DataFrame = _

  val flattenArrayStringUDF: UserDefinedFunction = flattenArray[String]
  /**
   * Concatenates per-group lists and keeps duplicates, so [["a"],["a","b"]] becomes ["a","a","b"]
   * and the later counts reflect how many products carried each category.
   */
  val flattenUDF: UserDefinedFunction = udf { (array: Seq[Seq[String]]) => array.flatten }

  override def load(): Unit = {
    queries = ParquetToDF.getDF(setInputPath("final_merged_queries", taskConfigs)).select(Constants.QUERY_COLUMN, Constants.PRODUCT_CODE)
    product_codes = ParquetToDF.getDF(setInputPath("product_codes", taskConfigs))
    catalogue_data = ParquetToDF.getDF(setInputPath("catalogue_data", taskConfigs)).select(Constants.PRODUCT_ID, Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY)
  }

  override def doTransformations(): Unit = {
    // Grouping leaves one row per product ID, so the later join cannot multiply query rows through
    // repeated catalogue entries.
    catalogue_data = catalogue_data.groupBy(Constants.PRODUCT_ID)
      .agg(flattenArrayStringUDF(collect_list(Constants.L1L2_CATEGORY)).as(Constants.L1L2_CATEGORY),
        flattenArrayStringUDF(collect_list(Constants.L1L3_CATEGORY)).as(Constants.L1L3_CATEGORY))
    // Gives one row per query and code; queries whose code array is empty or null produce no rows
    // and vanish.
    val exploded_queries = queries.withColumn("exploded_product_codes", explode(col(Constants.PRODUCT_CODE)))
      .drop(Constants.PRODUCT_CODE)

    // This is an inner join, so codes missing from product_codes are dropped; the rename keeps
    // this ID apart from the catalogue's own product ID column.
    val joined_df = exploded_queries.join(product_codes, col("exploded_product_codes") === col(Constants.PRODUCT_CODE))
      .drop("exploded_product_codes", Constants.PRODUCT_CODE)
      .withColumnRenamed(Constants.PRODUCT_ID, "product_ids")
    var categorized_df = joined_df.join(catalogue_data, col("product_ids") === col(Constants.PRODUCT_ID))
      .drop("product_ids").transform(persistToHDFS)

    // The product code column now holds the query's distinct product IDs, deduplicated by
    // collect_set.
    categorized_df = categorized_df.groupBy(Constants.QUERY_COLUMN)
      .agg(flattenUDF(collect_list(Constants.L1L2_CATEGORY)).as("l1l2_category"),
        flattenUDF(collect_list(Constants.L1L3_CATEGORY)).as("l1l3_category"),
        collect_set(Constants.PRODUCT_ID).as(Constants.PRODUCT_CODE))

    val schema = ArrayType(StructType(Array(
      StructField("category", StringType, true),
      StructField("count", LongType, true)
    )))

    // Counts the occurrences of each category into (category, count) structs
    val arrayToStruct = udf((array: Seq[String]) => {
      // ["x","y","x"] becomes (x,2),(y,1); struct order follows map iteration.
      array.groupBy(identity).map { case (key, value) => Row(key, value.size.toLong) }.toSeq
    }, schema)

    categorized_df = categorized_df.withColumn(Constants.L1L2_CATEGORY, arrayToStruct(col("l1l2_category")))
      .withColumn(Constants.L1L3_CATEGORY, arrayToStruct(col("l1l3_category")))
      .transform(persistToHDFS)
    // The product count is the number of distinct product IDs collected for the query.
    final_df = categorized_df.withColumn(Constants.PRODUCT_COUNT, size(col(Constants.PRODUCT_CODE)))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("final_refined_queries", "FinalRefinedQueries", taskConfigs), final_df)
  }
}
