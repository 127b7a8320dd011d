/*
 * For each missed history word, collects the right words found on the products it was interacted
 * with and ranks them as candidates. load gives one row per history word and interacted product,
 * and keeps only product words listed in rightwords_final. doTransformations joins these by
 * product id, filters by length, counts distinct products per candidate and sorts each word's
 * candidates by descending count. The vars carry data between steps, so load, doTransformations
 * and save must run in that order.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql
import org.apache.spark.sql.functions.{abs, col, collect_list, countDistinct, desc, explode, length, sort_array, struct}

object DetermineCandidatesForMissedHistoryWords extends ArgumentsSetterUtils with BaseBlocks {

  var historyWordsMissed: sql.DataFrame = _
  var productsWithWords: sql.DataFrame = _
  var rightwordsFinal: sql.DataFrame = _
  var historyWordsWithCandidateWords: sql.DataFrame = _
  var maxWordLengthDeviation: Int = _

  override def setArguments(): Unit = {
    // Default 4: a 4-letter history word keeps candidates of 0 to 8 letters, so a 9-letter
    // candidate is dropped.
    maxWordLengthDeviation = setArgument("max_word_length_deviation", 4)
  }

  /**
   * Load any data/base dataframes from here
   */
  override def load(): Unit = {
    // Explode turns a word with three interacted products into three rows, all with the same
    // total_freq.
    historyWordsMissed = ParquetToDF.getDF(this.setInputPath("history_words_missed", taskConfigs)).withColumn("interacted_product",explode(col("interacted_products"))).drop("interacted_products")
    rightwordsFinal =ParquetToDF.getDF(this.setInputPath("rightwords_final", taskConfigs)).select("rightword")
    // Inner join keeps only product words that appear in rightwords_final.
    productsWithWords = ParquetToDF.getDF(this.setInputPath("products_with_words", taskConfigs)).withColumnRenamed("word","candidate_right_word").join(rightwordsFinal,col("candidate_right_word")=== col("rightword"),"inner").drop("rightword")
  }

  /**
   * Collects candidate right words for each missed history word
   */
  override def doTransformations(): Unit = {

    historyWordsMissed = historyWordsMissed.sort(desc("total_freq"))
    // A history word drops out when none of its products has a listed right word.
    val historyWordsMissedWithTokens = historyWordsMissed
      .join(productsWithWords, historyWordsMissed("interacted_product") === productsWithWords(Constants.PRODUCT_ID))

    historyWordsMissedWithTokens.transform(Persist.persistToHDFS)

    // keep only candidates whose length is close to the history word's length
    historyWordsWithCandidateWords = historyWordsMissedWithTokens
      .filter(abs(length(col("history_word")) - length(col("candidate_right_word"))) <= maxWordLengthDeviation)
      .groupBy("history_word", "candidate_right_word", "total_freq")
      .agg(countDistinct("interacted_product").as("interaction_count"))
      .groupBy("history_word", "total_freq")
      .agg(collect_list(struct("interaction_count", "candidate_right_word")).as("candidate_right_words"))
      .withColumn("candidate_right_words", sort_array(col("candidate_right_words"), asc = false))
  }

  /**
   * Saving the final dataframe(s) in this function
   */
  override def save(): Unit = {
    // Each row holds history_word, total_freq and the sorted candidate_right_words array.
    DFToParquet.putDF(this.setOutputPath("history_words_with_candidate_words", "HistoryWordsWithCandidateWords", taskConfigs), historyWordsWithCandidateWords)

  }
}
