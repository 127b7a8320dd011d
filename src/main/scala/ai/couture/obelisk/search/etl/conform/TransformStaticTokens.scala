/*
 * Builds static search tokens from comparator, entity and stop word CSVs plus built-in number
 * words, each tagged with a token_type, and writes them to Parquet as single-word tokens and as
 * phrases. load fills the shared DataFrame vars, doTransformations reads them, and save writes
 * them, so the three must run in that order.
 */
package ai.couture.obelisk.search.etl.conform

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TransformStaticTokens extends ArgumentsSetterUtils with BaseBlocks {

  val spark = SparkConfig.getSparkSession()

  import spark.implicits._
  /**
   * Null until doTransformations assigns them.
   */
  var otherTokensWords, otherTokensPhrases: DataFrame = _
  var comparators, entityTokens, numericalTokens, stopWords: DataFrame = _

  override def load() = {
    comparators = CSVToDF
      .getDF(setInputPath("comparators", taskConfigs))
      .select("rightword")
      .withColumn("token_type", lit("comparator"))
    entityTokens = CSVToDF
      .getDF(setInputPath("entity_words", taskConfigs))
      .select("rightword")
      .withColumn("token_type", lit("entity"))
    // Number words come from the UNITS, TENS and scale constants rather than from a file.
    numericalTokens = (UNITS ++ TENS ++ SCALES_INTERNATIONAL ++ SCALES_INDIAN)
      .toDF("rightword")
      .withColumn("token_type", lit("numerical_words"))
    stopWords = CSVToDF
      .getDF(setInputPath("stop_words", taskConfigs))
      .filter(col("stopword") === 1)
      .select(col("word").as("rightword"), lit("stopword").as("token_type"))
  }

  override def doTransformations() = {
    //from every static token source, separate out tokens with only word characters
    otherTokensWords = UnionFunctions.union(
      stopWords.filter(!col("word").rlike("\\W+")),
      comparators.filter(!col("rightword").rlike("\\W+")),
      entityTokens,
      numericalTokens)

    otherTokensPhrases = UnionFunctions.union(
      stopWords.filter(col("word").rlike("\\W+")),
      comparators.filter(col("rightword").rlike("\\W+")),
      entityTokens,
      numericalTokens)
      .withColumnRenamed("rightword", "phrase")
      .withColumn("phrase_key", regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, ""))
      .withColumn("origin", typedLit(Array("static_token")))
  }

  override def save() = {
    // Each output path is resolved from taskConfigs under its own key.
    DFToParquet.putDF(setOutputPath("other_word_tokens", "otherWordTokens", taskConfigs), otherTokensWords)

    DFToParquet.putDF(setOutputPath("other_phrase_tokens", "otherPhraseTokens", taskConfigs), otherTokensPhrases)
  }
}
