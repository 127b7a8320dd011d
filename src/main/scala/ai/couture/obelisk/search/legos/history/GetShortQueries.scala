/*
 * Reads grouped search history from parquet, drops rows below a minimum click count, sums "freq"
 * per split-query value and keeps only those with at most maxQueryLength elements, then writes the
 * result to parquet. The steps share mutable fields, so setArguments and load must run before
 * doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.search.legos.history
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, size, sum}

/**
 * This block gets the list of all queries with length <= maxQueryLength.
 */
object GetShortQueries  extends ArgumentsSetterUtils with BaseBlocks {

  var historyDataDF: DataFrame = _
  var filteredHistoryDataDF: DataFrame = _
  var searchTermColumn: String = _
  var querySplitColumn: String = _
  var maxQueryLength: Int = _

  override def setArguments(): Unit = {
    searchTermColumn = setArgument("search_term_column", Constants.SEARCH_TERM_COLUMN)
    maxQueryLength = setArgument("max_query_length", Constants.MAX_WORDS_IN_SHORT_QUERY)
    // This column is grouped on and measured with size, so it must hold an array of words.
    querySplitColumn = setArgument("query_split_column", "query_normalised")

  }

  def load(): Unit = {
    historyDataDF = ParquetToDF.getDF(setInputPath("history_data_grouped"))
  }

  def doTransformations(): Unit = {
    // The click filter runs before grouping, so only rows that pass it add to each query's summed
    // "freq".
    filteredHistoryDataDF = historyDataDF.filter(col("clicks") >= Constants.MIN_HISTORY_PRODUCT_CLICKS_CONSIDERATION)
    // For example, a split of ["red","shirt"] has size 2, so it is kept when maxQueryLength is 2
    // or more.
    filteredHistoryDataDF = filteredHistoryDataDF.groupBy(querySplitColumn)
      .agg(sum("freq").as("freq"))
      .filter(size(col(querySplitColumn)) <= maxQueryLength)

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("short_queries", "HistoryMergedShortQueries"), filteredHistoryDataDF)
  }
}
