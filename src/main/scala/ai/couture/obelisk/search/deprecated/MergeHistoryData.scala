/*
 * Reads search-term history from CSV and keeps lowercased terms that have engagement and are short
 * enough. It writes six columns to Parquet. setArguments, load, doTransformations and save share
 * the object's fields and must run in that order.
 */
package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lower, size, split}
import scala.reflect.runtime.universe.typeTag

object MergeHistoryData extends ArgumentsSetterUtils with BaseBlocks {

  var historyDataDF: DataFrame = _
  var maxQueryLength: Int = _

  override def setArguments(): Unit = {
    maxQueryLength = setArgument("max_query_length", 3)(typeTag[Int], taskConfigs)
  }

  def load(): Unit = {
    historyDataDF = CSVToDF.getDF(setInputPath("search_term_data", taskConfigs))
  }

  def doTransformations(): Unit = {
    // A null in PLP_CLICKS, PDP_VIEWS or ATC makes the sum null, so the row is dropped. PLP_VIEWS
    // does not count toward the engagement test.
    historyDataDF = historyDataDF
      .filter(col("search_term").isNotNull)
      .filter(col("PLP_CLICKS") + col("PDP_VIEWS") + col("ATC") > 0)
      .withColumn("search_term", lower(col("search_term")))
    // Splitting on runs of non-word characters counts "red t-shirt" as three words, which passes
    // with a limit of 3. A leading symbol adds an empty first token that also counts.
    historyDataDF = historyDataDF
      .withColumn("words", split(col("search_term"), "\\W+"))
      .filter(size(col("words")) <= maxQueryLength)
      .drop("words")
    historyDataDF = historyDataDF.select("search_term", "PLP_VIEWS", "PLP_CLICKS", "PDP_VIEWS", "ATC", "OPTION_CODE")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("processed_history", "HistoryProcessedData", taskConfigs),
      historyDataDF)
  }

}
