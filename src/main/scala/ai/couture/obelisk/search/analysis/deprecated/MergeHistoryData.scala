package ai.couture.obelisk.search.analysis.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * Processed history data from raw data
 * max_query_length defaults to 3
 */
object MergeHistoryData extends ArgumentsSetterUtils with BaseBlocks {

  var historyDataDF : DataFrame = _
  var maxQueryLength : Int = _
  /**
   * Set Up arguments for the job
   */
  override def setArguments(): Unit = {
    maxQueryLength = setArgument("max_query_length", 3)
  }

  /**
   * Load the search term data
   */
  def load(): Unit = {
    historyDataDF = CSVToDF.getDF(setInputPath("search_term_data"))
  }

  /**
   * Perform ETL on the data
   */
  def doTransformations(): Unit = {
    // A null in any of the three counts makes the sum null, so the filter drops such rows too.
    historyDataDF = historyDataDF.filter(col("search_term").isNotNull).
      filter(col("PLP_CLICKS") + col("PDP_VIEWS") + col("ATC")>0).
      withColumn("search_term",lower(col("search_term")))
    // Words are split on non-word characters, so "red t-shirt" counts as three words and is kept
    // only when max_query_length is at least 3.
    historyDataDF = historyDataDF.withColumn("words",split(col("search_term"),"\\W+")).
      filter(size(col("words")) <= maxQueryLength).drop("words")

    historyDataDF = historyDataDF.select("search_term","PLP_VIEWS","PLP_CLICKS","PDP_VIEWS","ATC",
                              "OPTION_CODE")
  }

  /**
   * Save the final dataframe
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_history","HistoryProcessedData"),historyDataDF)
  }
}
