/*
 * Measures how search queries that share a parsed intent perform for each product option. load
 * reads the query-intent parquet into df and the search history CSV into entire. doTransformations
 * must run after load, because it reads and overwrites these shared vars. It sums clicks and
 * searches per query and option, joins them to each query's intent, regroups by intent and option,
 * parses the intent JSON and writes the result as parquet.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, MapType, StringType, StructField, StructType}

object AnalyseEntityPerformance
  extends ArgumentsSetterUtils
    with BaseBlocks {

  var df : DataFrame = _
  var entire : DataFrame = _
  var catalogue1 : DataFrame = _
  var totalDetected : DataFrame = _
  var entityQueryPerformance : DataFrame = _

  def load(): Unit = {
    df = ParquetToDF.getDF(setInputPath("history_query_jsons", taskConfigs))
    entire = CSVToDF.getDF(setInputPath("search_history_data", taskConfigs))
  }

  def doTransformations(): Unit = {

    // Each history row counts as one search, and clicks adds list-page clicks to detail views, so
    // 3 and 2 give 5. Rows with any null, and the literal query "null", are dropped after
    // aggregation.
    entire  = entire.withColumn("counts", lit(1))
      .withColumn("search_term", lower(col("search_term")))
      .withColumn("query", col("search_term"))
      .select("query",
        "OPTION_CODE",
        "PLP_CLICKS",
        "PDP_VIEWS",
        "counts")
      .withColumn("clicks", col("PLP_CLICKS") + col("PDP_VIEWS"))
      .drop("PLP_CLICKS", "PDP_VIEWS")
      .groupBy("query", "OPTION_CODE")
      .agg(
        sum(col("clicks")).alias("clicks"),
        sum(col("counts")).alias("counts")
      )
      .na.drop()
      .filter(col("query") =!= "null")

    // The clicks > 0 filter also removes df rows that found no history match, since their clicks
    // are null.
    var processed_df = df.join(entire,Seq("query"),"left")
      .filter(col("clicks") > 0)

    processed_df = processed_df
      .groupBy("identify_intent","OPTION_CODE")
      .agg(
        collect_set(col("query")).alias("queries"),
        sum(col("clicks")).alias("clicks"),
        sum(col("counts")).alias("counts")
      )

    // from_json applies schema to the identify_intent JSON, which yields the filters.categories
    // and filters.hard_filters maps.
    processed_df = processed_df.withColumn("filters",from_json(col("identify_intent"),schema))

    DFToParquet.putDF("/data/archive/searchengine/ProcessedDF1",processed_df)

    processed_df.select(col("queries"),
      col("identify_intent"),
      col("filters.categories"),
      col("counts"),
      explode(col("filters.categories")),
      col("OPTION_CODE"),
      col("clicks")
    )

    processed_df.select(col("queries"),
      col("identify_intent"),
      col("filters.hard_filters"),
      col("counts"),
      explode(col("filters.hard_filters")),
      col("OPTION_CODE"),
      col("clicks")
    )

  }

  def save(): Unit = {}

  val schema = StructType(
    Seq(
      StructField("hard_filters",MapType(StringType,ArrayType(ArrayType(StringType)))),
      StructField("weighted_preferences",MapType(StringType,ArrayType(ArrayType(StringType)))),
      StructField("open_tokens",ArrayType(StringType)),
      StructField("categories",MapType(StringType,ArrayType(StringType)))
    )
  )

  val returnType = StructType(
    Seq(
      StructField("categoryFilters", MapType(StringType, ArrayType(StringType))),
      StructField("otherFilters", MapType(StringType, ArrayType(ArrayType(StringType))))
    )
  )

}
