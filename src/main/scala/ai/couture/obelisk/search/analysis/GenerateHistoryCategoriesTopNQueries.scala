package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{DataFrame, functions}

import scala.reflect.runtime.universe.typeTag

/*
* This will generate the most interacted categories for
*  a given query from top n queries
* */
object GenerateHistoryCategoriesTopNQueries extends ArgumentsSetterUtils with BaseBlocks {

  var historyDataDF: DataFrame = _
  var catalogDF: DataFrame = _
  var topNHistoryDF: DataFrame = _
  var queryCol: String = _
  var querySplitCol: String = _
  var queryFreqCol: String = _
  var queryLength: Int = _
  var topN: Int = _

  override def setArguments(): Unit = {
    queryLength = setArgument("query_length", 1)(typeTag[Int], taskConfigs)
    topN = setArgument("top_n", 1000)(typeTag[Int], taskConfigs)
    queryCol = setArgument("query_col", "query")(typeTag[String], taskConfigs)
    querySplitCol = setArgument("query_split_col", "query_normalised")(typeTag[String], taskConfigs)
    queryFreqCol = setArgument("query_freq_col", "freq")(typeTag[String], taskConfigs)
  }

  override def load(): Unit = {
    historyDataDF = ParquetToDF.getDF(setInputPath("history_data", taskConfigs))
    // Duplicates are dropped so the join does not count a product's categories twice.
    catalogDF = ParquetToDF.getDF(setInputPath("transpose_catalog_attributes", taskConfigs))
      .select(Constants.PRODUCT_ID, Constants.L1L3_CATEGORY)
      .withColumnRenamed(Constants.L1L3_CATEGORY, "categories")
      .dropDuplicates()
  }

  // strips the leading {"data": and the closing brace from the json string
  val valueString: UserDefinedFunction = functions.udf((x: String) => x.substring(8, x.length - 1))

  override def doTransformations(): Unit = {
    // select query and product_id from history data, keeping queries of the given length
    historyDataDF = historyDataDF.select(queryCol, Constants.PRODUCT_ID_HISTORY)
      .filter(size(col(querySplitCol)) === queryLength)
      .drop("words")

    historyDataDF = historyDataDF.withColumnRenamed(Constants.PRODUCT_ID_HISTORY, Constants.PRODUCT_ID)
      .select(Constants.PRODUCT_ID, queryCol)

    // top n queries by frequency
    val historyDataWithCount = historyDataDF.groupBy(queryCol)
      .agg(count(queryCol).cast(IntegerType).as(queryFreqCol))
      .orderBy(desc(queryFreqCol))
      .limit(topN)
    // The inner join keeps only rows whose query made the top n; ties at the cutoff are kept or
    // dropped arbitrarily by limit.
    historyDataDF = historyDataDF.join(historyDataWithCount.select(queryCol), Seq(queryCol), "inner")

    // join catalog and history data on product_id to get categories corresponding to product_id
    topNHistoryDF = historyDataDF.join(catalogDF, Seq(Constants.PRODUCT_ID), "inner")
    topNHistoryDF = topNHistoryDF.select(col(queryCol), explode(col("categories")).alias("categories"))

    topNHistoryDF = topNHistoryDF.groupBy(queryCol, "categories")
      .agg(count(queryCol).cast(IntegerType).as(queryFreqCol))
      .withColumn("categories", array(queryFreqCol, "categories"))

    // The integer count leads each struct, so the descending sort is numeric (12 before 9).
    topNHistoryDF = topNHistoryDF.groupBy(queryCol)
      .agg(collect_list(struct(col(queryFreqCol), col("categories"))).alias("categories"))
      .withColumn("categories", sort_array(col("categories"), asc = false).getField("categories"))

    // The struct field must stay named "data", because valueString cuts exactly the 8 characters
    // of {"data": and the last brace, so {"data":[...]} becomes [...].
    topNHistoryDF = topNHistoryDF.withColumn("history_interacted_categories", valueString(to_json(struct(col("categories").alias("data")))))

    // The per-category counts were folded away above, so this brings back each query's total
    // frequency under the same column name without a clash.
    topNHistoryDF = topNHistoryDF.join(historyDataWithCount, Seq(queryCol), "inner")
      .select(queryCol, "history_interacted_categories", queryFreqCol)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("top_n_history_with_categories", "HistoryCategoriesTopNQueries", taskConfigs), topNHistoryDF)
  }
}
