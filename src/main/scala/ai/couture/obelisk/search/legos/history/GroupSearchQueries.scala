package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.nlp.semanticsearch.KStemmer.englishKStemmer
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.zipWithIndex
import ai.couture.obelisk.search.Constants.{PRODUCT_ID_HISTORY, SEARCH_TERM_COLUMN}
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection.universe.typeTag
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

/** *
 * The blocks that are used for deriving the queries that we use from historical data.
 *
 * Inputs:
 *
 * "search_term_data"
 *    : The search-log.
 *
 * "k_stemmer_exceptions"
 *    : Terms where K-Stemmer doesn't perform its normal stemming, with the form to use instead.
 *      This file contains terms like slacks, news, etc. that are exception to the normal stemming process.
 *
 * Outputs:
 *
 * "queries_with_frequencies"
 *    : Different unique user-queries along with their frequencies.
 *
 * "query_impressions_with_frequencies"
 *    : Each query along with its impressioned product id and the frequency of it.
 *
 * "query_clicks_with_frequencies"
 *    : Each query along with its clicked product id and the frequency of it.
 *
 *
 */
object GroupSearchQueries extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * The transformations read query_normalised, clicks and the product id column from this frame by
   * name.
   */
  var historyDataDF: DataFrame = _

  /**
   * Sums impression freq over all products of a query, so 4 impressions of product A and 2 of
   * product B give freq 6.
   */
  var queriesWithFrequencies: DataFrame = _
  var queryImpressionsWithFrequencies: DataFrame = _
  var queryClicksWithFrequencies: DataFrame = _

  var searchTermColumn: String = _
  var productIdColumn: String = _

  var stemmerExceptions: Map[String, String] = _

  override def setArguments(): Unit = {
    //noinspection DuplicatedCode
    searchTermColumn = setArgument("search_term_column", SEARCH_TERM_COLUMN)(implicitly, taskConfigs)
    // When the task config leaves these keys out, the shared constants are used.
    productIdColumn = setArgument("product_id_column", PRODUCT_ID_HISTORY)(implicitly, taskConfigs)
  }

  override def load(): Unit = {
    historyDataDF = ParquetToDF.getDF(setInputPath("search_term_data", taskConfigs))

    // The whole file is collected into the driver, and only its first two columns are read, as
    // term and replacement. If a term appears more than once, toMap keeps its last row.
    stemmerExceptions = CSVToDF
      .getDF(setInputPath("k_stemmer_exceptions", taskConfigs))
      .collect()
      .map(row => (row.getString(0), row.getString(1)))
      .toMap
  }

  /**
   * This method assumes that the column names are "clicks", "query_normalised" and the product id column.
   */
  override def doTransformations(): Unit = {

    // Counts search-log rows per normalised query and product, so freq is the number of
    // impressions of that product for that query. The tokens are then joined with single spaces,
    // so ["red", "shirt"] becomes "red shirt".
    queryImpressionsWithFrequencies = historyDataDF
      .groupBy("query_normalised", productIdColumn)
      .agg(count("*").cast(IntegerType).as("freq"))
      .transform(df => persistToHDFS(df))
      .withColumn("query", concat_ws(" ", col("query_normalised")))
      .transform(df => persistToHDFS(df))

    // Only rows with clicks above zero are kept, and rows with null clicks drop out as well. freq
    // counts those rows, so a row with clicks = 3 adds 1, not 3.
    queryClicksWithFrequencies = historyDataDF
      .filter(col("clicks") > 0)
      .groupBy("query_normalised", productIdColumn)
      .agg(count("*").cast(IntegerType).as("freq"))
      .transform(df => persistToHDFS(df))
      .withColumn("query", concat_ws(" ", col("query_normalised")))

    /***
     * This is the place where we derive the queries from the impressioned queries.
     */
    queriesWithFrequencies = queryImpressionsWithFrequencies
      .groupBy("query", "query_normalised")
      .agg(sum("freq").cast(IntegerType).as("freq"))

    /**
     * Stems the queries with K-Stemmer and keeps the result in query_stemmed.
     */
    queriesWithFrequencies = queriesWithFrequencies
      .withColumn("positioned_words", explode(zipWithIndex(typeTag[String])(col("query_normalised"))))
      .withColumn("position", col("positioned_words").getField("_2"))
      .withColumn("history_word", col("positioned_words").getField("_1"))
      .withColumn("history_word_stemmed", englishKStemmer(stemmerExceptions).apply(col("history_word")))
      .withColumn("history_word_stemmed", struct(col("position"), col("history_word_stemmed")))
      .groupBy("query", "query_normalised", "freq")
      .agg(collect_list("history_word_stemmed").as("query_stemmed"))
      .withColumn("query_stemmed", concat_ws(" ", sort_array(col("query_stemmed")).getField("history_word_stemmed")))

  }

  override def save(): Unit = {

    DFToParquet.putDF(
      setOutputPath(
        "queries_with_frequencies",
        "QueriesWithFrequencies",
        taskConfigs
      ),
      queriesWithFrequencies
    )

    DFToParquet.putDF(
      setOutputPath(
        "query_impressions_with_frequencies",
        "QueryImpressionsWithFrequencies",
        taskConfigs
      ),
      queryImpressionsWithFrequencies
    )

    DFToParquet.putDF(
      setOutputPath(
        "query_clicks_with_frequencies",
        "QueryClicksWithFrequencies",
        taskConfigs
      ),
      queryClicksWithFrequencies
    )

  }

}
