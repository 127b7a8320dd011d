/*
 * Reads a CSV of screen names and view counts, keeps rows whose lowercased screen name contains
 * both "slp" and "ajio" and has Views set, turns each screen name into a query and sums Views per
 * query, then writes the totals as Parquet. The three steps share zsrDF, so load,
 * doTransformations and save must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions
import org.apache.spark.sql.types.LongType

object PreProcessZsrData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs; each step replaces it with its own result.
   */
  var zsrDF: DataFrame = _

  def load(): Unit = {
    zsrDF = CSVToDF.getDF(
      setInputPath("zsr_csv_path", taskConfigs),
      header = true,
      delimiter = '"'
    )
      .filter(functions.lower(functions.col("screenname")).contains("slp"))
      .filter(functions.col("Views").isNotNull)
      .filter(functions.lower(functions.col("screenname")).contains("ajio"))
      .withColumn("Views", functions.col("Views").cast(LongType))
    
  }

  def doTransformations(): Unit = {
    zsrDF = zsrDF
      .withColumn("query_array", functions.split(functions.col("screenname"), "/"))
      .filter(functions.size(functions.col("query_array")) > 0)
      .withColumn("final_query", slice_str(functions.col("query_array"), functions.lit(3), functions.size(functions.col("query_array")) - functions.lit(1)))
      .withColumn("query", functions.concat_ws("/", functions.col("final_query")))
      .withColumn("query", functions.regexp_replace(functions.col("query"), ",", " "))
      .withColumn("query", functions.regexp_replace(functions.col("query"), "\n", " "))
      .withColumn("query", functions.regexp_replace(functions.col("query"), "\\n", " "))
      .withColumn("query", functions.regexp_replace(functions.col("query"), "\r", " "))
      .withColumn("query", functions.regexp_replace(functions.col("query"), "\\r", " "))
      .select("query", "Views")
      .groupBy("query")
      .agg(functions.sum("Views").cast(LongType).alias("count"))
  }

  def save () : Unit = {
    DFToParquet.putDF(
      path = setOutputPath("zsr_parquet_path", "SEARCH_TERM_ZSR", taskConfigs),
      df = zsrDF
    )
  }

  /**
   * Scala slice clamps its bounds, so too few segments give an empty array, not an error.
   */
  val slice_str = functions.udf((arr: Seq[String], from: Int, to: Int) => arr.slice(from, to))

}
