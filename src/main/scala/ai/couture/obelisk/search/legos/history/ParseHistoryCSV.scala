/*
 * Reads search-history records from Parquet, rewrites the search-term column into a lower-cased
 * word array named query_normalised, keeps rows within the word limit and writes them back to
 * Parquet. All steps share the mutable historyDataDF and queryCol fields. setArguments must run
 * before doTransformations, and load before doTransformations and save.
 */
package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.{Constants => SearchConstants}
import ai.couture.obelisk.search.history.Queries
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lower, regexp_replace, size, split, trim}

/**
 * Compile user queries from customer search history
 */
object ParseHistoryCSV extends ArgumentsSetterUtils with BaseBlocks {

  var historyDataDF: DataFrame = _
  var queryCol: String = _
  var queryTransformService: Queries = _

  override def setArguments(): Unit = {
    queryCol = setArgument("search_term_column", SearchConstants.SEARCH_TERM_COLUMN)
    queryTransformService = new Queries(queryCol, "query_normalised", "freq")

  }

  def load(): Unit = {
    historyDataDF = ParquetToDF.getDFNested(setInputPath("search_term_data", taskConfigs))
  }

  def doTransformations(): Unit = {

    // Line breaks inside a query would split it across CSV rows
    historyDataDF = historyDataDF
      .withColumn(queryCol, regexp_replace(col(queryCol), "\\n|\\r", " ")).repartition(Constants.NUM_PARTITIONS)

    // Cleaning runs before normalisation, so the word array below is built from the cleaned query
    // text.
    historyDataDF = historyDataDF.transform(queryTransformService.cleanUserQueries)

    // Normalised query as an array of lower-cased words
    historyDataDF = historyDataDF.withColumn("query_normalised", regexp_replace(col(queryCol), Constants.REGEX_PATTERN.NORMALIZATION, " "))
      .withColumn("query_normalised", split(lower(trim(col("query_normalised"))), "\\s+"))
    // Rows whose word count exceeds MAX_WORDS_IN_QUERY are dropped. Repartitioning afterwards
    // resets the partition count for the save.
    historyDataDF = historyDataDF.filter(size(col("query_normalised")) > 0 && size(col("query_normalised")) <= SearchConstants.MAX_WORDS_IN_QUERY)
      .repartition(Constants.NUM_PARTITIONS)

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("history_data_parquet_file_path", "HistoryDataUnknownDates"), historyDataDF)
  }
}
