/*
 * Builds a list of merchant words from wrongword/rightword pairs with low precision. A wrongword
 * is kept only if it also appears as a filtered right word, covers few distinct products and
 * matches none of its own category words. The call order matters: setArguments sets the
 * thresholds, load fills the input frames, doTransformations derives merchantWords from them, and
 * save writes the result as Parquet. Candidates whose right word is a brand word are persisted
 * separately and left out of the saved list.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.{Persist, Rightwords}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object DetectMerchantWords extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * State shared across the lifecycle calls; merchantWords stays unset until doTransformations
   * runs.
   */
  private var rightWordPrecision, rightWordsFiltered, brandWords, merchantWords: DataFrame = _
  private var precisionThreshold: Float = _
  private var minHistoryQueries, maxMerchantWordFreq: Int = _

  /**
    * Set values for variables used in the legos
    */
  override def setArguments(): Unit = {
    precisionThreshold = setArgument("precision_threshold", ai.couture.obelisk.search.Constants.RIGHTWORD_PRECISION_THRESHOLD)
    minHistoryQueries = setArgument("min_history_queries_consideration", ai.couture.obelisk.search.Constants.MIN_HISTORY_QUERIES_CONSIDERATION)
    maxMerchantWordFreq = setArgument("max_merchant_word_freq", ai.couture.obelisk.search.Constants.MAX_MERCHANT_WORD_FREQ)
  }

  /**
    * Load the required datasets
    */
  def load(): Unit = {
    val path = setInputPath("rightword_precision")
    rightWordPrecision = CSVToDF.getDF(path, header = true)
    rightWordsFiltered = ParquetToDF.getDF(setInputPath("rightwords_filtered"))
    // The second explode implies the splitter yields nested arrays, so each brand name flattens
    // into single tokens. Tokens with no letter are dropped and duplicates removed.
    brandWords = ParquetToDF.getDF(setInputPath("brands"))
      .withColumn("brandword", explode(ai.couture.obelisk.search.util.String.splitter(col("brandname"))))
      .withColumn("brandword", explode(col("brandword")))
      .filter(col("brandword")
        .rlike(ai.couture.obelisk.commons.Constants.REGEX_PATTERN.ATLEAST_ONE_ALPHABET))
      .select("brandword").distinct()
  }

  /**
    * Perform filtering to get MerchantWords list
    */
  def doTransformations(): Unit = {
    // Both bounds apply together. With a threshold of 0.5 and a minimum of 10, a pair with
    // ratio_right 0.3 and freq 12 passes, while one with freq 9 is dropped.
    val lowPrecisionRightwords = rightWordPrecision
      .filter(col("ratio_right") < precisionThreshold && col("freq") >= minHistoryQueries)
      .select("wrongword", "rightword", "freq", "ratio_right")

    // Filter Merchant Words
    merchantWords = lowPrecisionRightwords
      .join(
        rightWordsFiltered.select("rightword", "distinct_products", ai.couture.obelisk.search.Constants.L1L3_CATEGORY),
        rightWordsFiltered("rightword") === lowPrecisionRightwords("wrongword")
      )
      .drop(rightWordsFiltered("rightword"))
      .filter(col("distinct_products") <= maxMerchantWordFreq
        && !Rightwords.wordMatchesAnyCategoryWord(col("wrongword"), col(ai.couture.obelisk.search.Constants.L1L3_CATEGORY)))

    // Persist the merchant words that match a brand word to HDFS
    merchantWords.join(brandWords, col("rightword") === col("brandword"), "left")
      .filter(col("brandword").isNotNull)
      .transform(Persist.persistToHDFS)

    // The same join, but keeping null matches, leaves only candidates whose right word is not a
    // brand word.
    merchantWords = merchantWords.join(brandWords, col("rightword") === col("brandword"), "left")
      .filter(col("brandword").isNull)
      .drop("brandword")
  }

  /**
    * save the dataframe containing merchant words
    */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("merchant_words", "MerchantWords"), merchantWords)
  }
}
