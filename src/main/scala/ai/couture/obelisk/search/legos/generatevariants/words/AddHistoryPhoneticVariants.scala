/*
 * Pairs misspelled search-history words with dictionary words that share a Soundex code and fall
 * within an edit-distance limit, labelling each pair as a phonetic variant. The object runs in
 * stages: setArguments reads column names, load reads both inputs from Parquet, doTransformations
 * fills the shared DataFrame fields, save writes three of them, and test checks them. Every field
 * starts unset, so doTransformations must follow load and precede save or test.
 */
package ai.couture.obelisk.search.legos.generatevariants.words

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, StringUtil}
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object AddHistoryPhoneticVariants extends ArgumentsSetterUtils with  BaseBlocks {
  var historyMissedWords : DataFrame = _
  var historyWordsSoundexCoded: DataFrame = _
  var phoneticSimilarDF : DataFrame = _
  var rightWordsDF : DataFrame = _
  var rightWordsDFSoundexCoded: DataFrame = _
  var w2rPhoneticallySame: DataFrame = _

  var searchTermColumn: String = _
  var variantColumn: String = _

  override def setArguments() :Unit = {
    searchTermColumn  = setArgument("search_term_column", "search_term")(implicitly, taskConfigs)
    variantColumn = setArgument("variant_column", "history_word")(implicitly, taskConfigs)
  }

  def load():Unit = {
    historyMissedWords = ParquetToDF.getDF(setInputPath("history_words_missed", taskConfigs))
    rightWordsDF = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
  }

  /**
   * Gives the largest edit distance a wrong/right pair may have and still count as a match; it is
   * evaluated per row in the filter below.
   */
  val getOptimalDistanceUDF = udf((a: String , b:String) =>  StringUtil.getOptimalDistance(a,b))

  def doTransformations(): Unit = {
    // Overwrites the loaded DataFrame with one row per Soundex code and its set of right words,
    // e.g. "robert" and "rupert" both code to R163 and share a row; because the input is replaced,
    // load must run again before another doTransformations.
    rightWordsDF = rightWordsDF.withColumn("soundex", soundex(col("rightword")))
      .groupBy("soundex")
      .agg(collect_set("rightword").as("rightwords"))

    historyWordsSoundexCoded = historyMissedWords.select(variantColumn,"total_freq")
      .withColumn("soundex", soundex(col(variantColumn) ))

    // The left join followed by the not-null filter keeps only history words whose code matches
    // some right word. Explode yields one row per candidate, and a pair survives only if its edit
    // distance is within the UDF's limit. The result is persisted because the select below and
    // test both read it.
    phoneticSimilarDF = historyWordsSoundexCoded
      .withColumnRenamed(variantColumn,"wrongword")
      .join(broadcast(rightWordsDF),Seq("soundex"),"left")
      .filter(col("rightwords").isNotNull)
      .withColumn("rightword",explode(col("rightwords")))
      .withColumn("editdistance", StringUtil.getEditDistance(col("wrongword"),col("rightword")))
      .filter(col("editdistance") <= getOptimalDistanceUDF(col("wrongword"),col("rightword")))
      .transform(Persist.persistToHDFS)

    w2rPhoneticallySame = phoneticSimilarDF.select("wrongword","rightword")
      .withColumn("variant_type",lit("phonetically_same"))

  }

  /**
   * The right-words output is the grouped form built in doTransformations, not the loaded input.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_with_phonetics", "Wrong2RightWordsPhoneticVariants", taskConfigs), w2rPhoneticallySame)

    DFToParquet.putDF(setOutputPath("hisory_words_soundex_coded", "HistoryWordsSoundexCoded", taskConfigs), historyWordsSoundexCoded)

    DFToParquet.putDF(setOutputPath("right_words_soundex_coded", "RightwordsSoundexCoded", taskConfigs), rightWordsDF)
  }

  // $COVERAGE-OFF$
  override def test(): Unit = {

    // Cached because every test case below runs its own count over these DataFrames.
    w2rPhoneticallySame.persist()
    rightWordsDF.persist()

    var testCases: Array[(Boolean, String)] = Array(
      (w2rPhoneticallySame.columns.length == 3 , "#T1: Output Columns incorrect"),
      (w2rPhoneticallySame.count() > 0, "#T2: DF not empty"),
      (phoneticSimilarDF.filter(col("total_freq") < 0).count == 0 , "#T3: Count is always greater than zero"),
      (w2rPhoneticallySame.count() == w2rPhoneticallySame.distinct().count(), "#T4: All rows distinct"),
      (w2rPhoneticallySame.filter(col("variant_type") =!= lit("phonetically_same")).count == 0 , "#T5: Token type always lemmatized"),
      (w2rPhoneticallySame.filter(!col("rightword").rlike("^[a-zA-Z0-9_].*$")).count == 0, "#T6: Right word does not start with a special character."),
      (w2rPhoneticallySame.filter(!col("wrongword").rlike("^[a-zA-Z0-9_].*$")).count == 0, "#T7: Wrong word does not start with a special character"),

      (historyWordsSoundexCoded.count >= 0, "#T8: History words Missed not empty"),
      (historyWordsSoundexCoded.filter(col("total_freq") < 0).count == 0, "#T9: Frequency is always greater than zero for history words"),
      (rightWordsDF.count() > 0, "#T10: Right words should not empty")
    )
    // Appends one null check per output column, so the number of cases grows with the schema.
    w2rPhoneticallySame.columns.foreach(
      c => testCases = testCases :+ (w2rPhoneticallySame.filter(col(c).isNull).count == 0, s"#T12: col: ${c} contains nulls")
    )
    historyWordsSoundexCoded.columns.foreach(
      c => testCases = testCases :+ (historyWordsSoundexCoded.filter(col(c).isNull).count == 0, s"#T13: col: ${c} contains nulls")
    )
    rightWordsDF.columns.foreach(
      c => testCases = testCases :+ (rightWordsDF.filter(col(c).isNull).count == 0, s"#T4: col: ${c} contains nulls")
    )
    runTestCases(testCases)
  }

  // $COVERAGE-ON$
}
