/*
 * Finds words in historical queries that no known misspelling or phrase mapping covers, totals how
 * often each was used and collects the products it led to, then writes all such words plus those
 * meeting a frequency threshold. The object's vars carry data between steps, so setArguments,
 * load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_set, desc, explode, regexp_replace, sum}
import org.apache.spark.sql.types.IntegerType

/**
 * This will fetch the missed queries from historical data based on the word corpus
 */
object IdentifyMissedHistoryWords extends ArgumentsSetterUtils with BaseBlocks {

  var historyDF: DataFrame = _
  var historyWordsMissedOverall: DataFrame = _
  var historyWordsMissedGTEFreq: DataFrame = _
  var wrong2RightWords: DataFrame = _
  var phrases: DataFrame = _

  /**
   * Fetching frequency threshold for missed words from args
   */
  var frequencyThreshold: Int = _

  /**
   * Setting arguments
   */
  override def setArguments(): Unit = {
    this.frequencyThreshold = setArgument("frequency_threshold", FREQUENCY_THRESHOLD_FOR_MISSED_WORDS)
  }: Unit

  /**
   * Loading data
   */
  override def load(): Unit = {
    wrong2RightWords = ParquetToDF.getDF(setInputPath("wrong_to_right_words"))
      .filter(col("variant_type").isin("rightword", "manually_tagged"))
      .select("wrongword", "rightword")

    // Each phrase maps to itself with every character outside lowercase letters, digits and . / _
    // % removed, so "t shirt" becomes the wrong word "tshirt".
    phrases = ParquetToDF.getDF(setInputPath("phrases"))
      .select(col("phrase").as("rightword"))
      .withColumn("wrongword", regexp_replace(col("rightword"), "[^a-z0-9./_%]", ""))
      .persist()

    historyDF = ParquetToDF.getDF(setInputPath("query_interactions"))
  }: Unit

  /**
   * Performing essential transformations
   */
  override def doTransformations(): Unit = {
    val existingCorpusMappings = wrong2RightWords
      .union(phrases.select("wrongword", "rightword"))

    // Each history row becomes one row per word in query_normalised, each keeping that row's freq
    // and product.
    val historyWords = historyDF
      .withColumn("history_word", explode(col("query_normalised")))

    // The right join keeps every history word, so a null rightword means no mapping matched;
    // float-like tokens are dropped before freq is summed per word.
    historyWordsMissedOverall = existingCorpusMappings
      .join(historyWords, existingCorpusMappings("wrongword") === historyWords("history_word"), "right")
      .filter(col("rightword").isNull and !col("history_word").rlike(REGEX_PATTERN.IS_FLOAT))
      .drop("wrongword", "rightword")
      .groupBy("history_word")
      .agg(sum("freq").cast(IntegerType).as("total_freq"),
        collect_set(col(PRODUCT_ID_HISTORY)).as("interacted_products"))

    // The threshold is inclusive: a word at exactly the threshold is kept.
    historyWordsMissedGTEFreq = historyWordsMissedOverall
      .filter(col("total_freq") >= frequencyThreshold)

  }: Unit

  /**
   * Writing data
   */
  override def save(): Unit = {
    // Sorted so the most frequent missed words come first.
    DFToParquet.putDF(setOutputPath("history_words_missed_gte_freq", "HistoryWordsMissedGTEFreq"),
      historyWordsMissedGTEFreq.sort(desc("total_freq")))
    DFToParquet.putDF(setOutputPath("history_words_missed_overall", "HistoryWordsMissedOverall"),
      historyWordsMissedOverall)
  }: Unit
}
