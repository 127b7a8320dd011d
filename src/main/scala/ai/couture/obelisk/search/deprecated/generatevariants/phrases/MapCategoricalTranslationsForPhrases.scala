/*
 * Builds the final phrase table from three inputs: phrases, their pluralised keys and a map from
 * wrong words to right words. Pluralised keys become extra rows, and phrases that match a wrong
 * word take the right word's text, categories, entities and synonyms. Every word order of
 * two-to-four-word phrases also gets its own key, and one row is kept per phrasekey. The four
 * mutable DataFrame fields carry state between calls, so load must run before doTransformations,
 * which fills phrasesWithTranslations for save and test.
 */
package ai.couture.obelisk.search.deprecated.generatevariants.phrases

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.util.{Categories, Variants}
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object MapCategoricalTranslationsForPhrases extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Splits on whitespace and returns each distinct ordering of the words; "silk red saree" yields
   * 6 arrays, and n words give at most n! orderings.
   */
  private val getAllPermutations = udf((phrase: String) => {
    val splitedPhrase = phrase.split("""\s+""")
    splitedPhrase.permutations.toList
  })

  /**
   * Lowercases and strips non-word characters, so "T-Shirt" and "tshirt" both become "tshirt";
   * used as the join key between phrases and wrong words.
   */
  private val getCanonicalVariant = udf((phrase: String) => phrase.toLowerCase.replaceAll("\\W+", ""))

  // turns each entity struct into an array of strings with the string field first
  private val entitiesStructToArray = udf((entitiesStruct: Seq[Row]) =>
    entitiesStruct.map(x => (x.getAs[String](1), x.getAs[Any](0), x.getAs[Any](2)))
      .map(x => Array(x._1, x._2.toString, x._3.toString))
  )

  /**
   * Shared between load, doTransformations, save and test; null until load runs.
   */
  var phrasesDF: DataFrame = _
  var phrasesPluralised: DataFrame = _
  var wrong2RightWordsWithSynonyms: DataFrame = _
  var phrasesWithTranslations: DataFrame = _

  /**
    * Loading of the producers is done here
    *
    */
  override def load(): Unit = {
    // Original phrases are marked already_correct true, while rows derived from pluralised keys
    // get false in doTransformations.
    phrasesDF = ParquetToDF.getDF(setInputPath("phrases_with_synonyms", taskConfigs))
      .withColumn("already_correct", lit(true))

    // drop pluralised phrases whose pluralised key is a pure brand word differing from the original phrase
    phrasesPluralised = ParquetToDF.getDF(setInputPath("phrases_pluralized", taskConfigs))
      .join(ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
        .filter(col("ispurebrand") === true)
        .select("rightword"),
        col("phrasekey_pluralised") === col("rightword"),
        "left"
      )
      .filter(
        !(
          col("rightword").isNotNull &&
            (col("phrasekey_pluralised") =!= regexp_replace(col("phrase"), "\\W+", ""))
          )
      )

    // read the wrong-to-right word map
    wrong2RightWordsWithSynonyms = ParquetToDF.getDF(setInputPath("wrong_to_right_words_category_translated", taskConfigs))
      .withColumn("synonyms", col("synonyms").cast(categorySchemaInt))

    // replace null synonyms with an empty array
    wrong2RightWordsWithSynonyms = wrong2RightWordsWithSynonyms
      .withColumn("synonyms",
        when(col("synonyms").isNull, typedLit(Seq[(Int, String)]()).cast(categorySchemaInt))
          .otherwise(col("synonyms")))
  }

  /**
    * All the transformation code goes here
    *
    */
  //noinspection ScalaStyle
  override def doTransformations(): Unit = {

    // Inner join on the original phrasekey copies every column of the source phrase onto its
    // pluralised key; a pluralised key whose original phrase is absent from phrasesDF is dropped.
    phrasesPluralised = phrasesPluralised
      .select("phrasekey_pluralised", "phrasekey")
      .join(phrasesDF, Seq("phrasekey"))
      .withColumn("phrasekey", col("phrasekey_pluralised"))
      .drop("phrasekey_pluralised")
      .withColumn("already_correct", lit(false))

    // dropDuplicates keeps one arbitrary row per (phrasekey, phrase) pair, so an original and a
    // pluralised row with the same key and text collapse into one.
    val phrasesCombined = UnionFunctions.customUnion(phrasesDF, phrasesPluralised, "phrasekey", "phrase")
      .dropDuplicates("phrasekey", "phrase")

    /*
        Builds a wrong-to-right word map restricted to the allowed correction types,
        keeping the best-scored mapping for every wrong word
     */
    var rightwords = wrong2RightWordsWithSynonyms
      // replace null entities with an empty array
      .withColumn("entities",
        when(col("entities").isNull, typedLit(Seq[(Float, String, Float)]()).cast(entitiesSchema))
          .otherwise(col("entities")))
      .transform(selectColumnsRightwords)
      .filter(col("error_type").isin("rightword", "category_corrected", "plural_extend"))

    // For each wrongword only the mapping with the highest score survives, with ties going to the
    // higher wordcount; the scoring helper columns are then removed.
    rightwords = Variants.getScoreForW2RMappings(rightwords)
      .withColumnRenamed("count", "wordcount")
      .withColumn("rank", row_number().over(Window.partitionBy("wrongword").orderBy(desc("score"), desc("wordcount"))))
      .where(col("rank") === 1)
      .drop("rank", "distance", "normalizeddistance", "totalCorrectfrequency", "normalizedFrequency", "top", "score")

    // A phrase matches a wrong word when their canonical forms are equal and either the right word
    // is more frequent than the phrase or the mapping is a category correction. For example, a
    // phrase count of 10 against a wordcount of 50 matches. The left join keeps unmatched phrases
    // with null right-word columns.
    phrasesWithTranslations = phrasesCombined
      .join(
        rightwords,
        getCanonicalVariant(phrasesCombined("phrase")) === getCanonicalVariant(rightwords("wrongword")) &&
          (rightwords("wordcount") > phrasesCombined("count") || rightwords("error_type") === "category_corrected"),
        "left"
      )
      .transform(updateColumnsPhrases)

    // Writing to and rereading from a fixed parquet path makes the later steps start from stored
    // data instead of recomputing the join.
    DFToParquet.putDF("/data/archive/searchengine/phrasesWithTranslationsNew", phrasesWithTranslations)
    phrasesWithTranslations = ParquetToDF.getDF("/data/archive/searchengine/phrasesWithTranslationsNew")

    // Adds one row per word order. "silk saree" produces keys "silksaree" and "sareesilk", each
    // carrying the original phrase text and columns.
    phrasesWithTranslations = {

      // add a row for every word order of phrases with 2 to 4 words
      val phrasesWithCombinationsTranslations = phrasesWithTranslations
        .withColumn("cleanphrase", regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, " "))
        .where(size(split(trim(col("cleanphrase")), "\\s+")).isin(2, 3, 4))
        .withColumn("combinations", getAllPermutations(col("cleanphrase")))
        .drop("cleanphrase")
        .withColumn("phrasekey", explode(col("combinations")))
        .withColumn("phrasekey", regexp_replace(concat_ws("", col("phrasekey")), REGEX_PATTERN.NORMALIZATION, ""))
        .drop("combinations")
        .dropDuplicates()

      // Keeping rank 1 per phrasekey makes keys unique: the highest count wins, and ties go to the
      // larger L1L3 category array.
      UnionFunctions.union(phrasesWithTranslations, phrasesWithCombinationsTranslations)
        .withColumn("rank", row_number().over(Window.partitionBy("phrasekey").orderBy(desc("count"), desc(L1L3_CATEGORY))))
        .where(col("rank") === 1)
        .drop("rank")

    }

    // Sorting both category arrays in descending order gives them a fixed order regardless of
    // upstream row order.
    phrasesWithTranslations = phrasesWithTranslations
      .transform(Categories.unifyCategories("phrase"))
      .withColumn(L1L2_CATEGORY, sort_array(col(L1L2_CATEGORY), asc = false))
      .withColumn(L1L3_CATEGORY, sort_array(col(L1L3_CATEGORY), asc = false))

  }

  /**
    * All the writing code goes here
    *
    */
  override def save(): Unit = {
    // Writes the single-row-per-phrasekey table to the configured "phrases" output.
    DFToParquet.putDF(setOutputPath("phrases", "Phrases", taskConfigs),
      phrasesWithTranslations
    )
  }

  /**
   * Suffixes the right word's attribute columns with an underscore so they do not clash with the
   * phrase's columns of the same names after the join; "type" becomes error_type.
   */
  private def selectColumnsRightwords(df: DataFrame): DataFrame = {
    df.select(
      col("wrongword"),
      col("rightword"),
      entitiesStructToArray(col("entities")).as("entities_"),
      col("synonyms"),
      col(L1L2_CATEGORY).as(s"${L1L2_CATEGORY}_"),
      col(L1L3_CATEGORY).as(s"${L1L3_CATEGORY}_"),
      col("iscategory").as("iscategory_"),
      col("tokentype").as("tokentype_"),
      col("count"),
      col("type").as("error_type")
    )
  }

  /**
   * Splits joined rows in two. Because load replaced null synonyms with an empty array, non-null
   * synonyms mark a matched row. Matched rows of type not_derived or spell_corrected are
   * rewritten; every other row just loses the right-word columns.
   */
  private def updateColumnsPhrases(df: DataFrame): Dataset[Row] = {
    val temp = df.filter(
      !(
        col("synonyms").isNotNull &&
          col("phrasestype").isin("not_derived", "spell_corrected")
        )
    ).drop("entities_", "synonyms", "rightword", s"${L1L2_CATEGORY}_", s"${L1L3_CATEGORY}_", "iscategory_",
        "tokentype_", "wrongword", "wordcount", "error_type")

    // Rewritten rows take rightword as phrase and its synonyms as actualsynonyms. Entities also
    // come from the right word unless that array is empty. The select reorders columns to match
    // temp, because union pairs columns by position.
    df.filter(
      col("synonyms").isNotNull &&
        col("phrasestype").isin("not_derived", "spell_corrected")
    )
      .drop("phrase", "actualsynonyms", "tokentype", L1L2_CATEGORY, L1L3_CATEGORY, "iscategory",
        "wrongword", "wordcount", "error_type")
      .withColumnRenamed("rightword", "phrase")
      .withColumnRenamed("synonyms", "actualsynonyms")
      .withColumn("entities",
        when(size(col("entities_")) > 0, col("entities_"))
          .otherwise(col("entities"))
      )
      .drop("entities_")
      .withColumnRenamed("tokentype_", "tokentype")
      .withColumnRenamed(s"${L1L2_CATEGORY}_", s"${L1L2_CATEGORY}")
      .withColumnRenamed(s"${L1L3_CATEGORY}_", s"${L1L3_CATEGORY}")
      .withColumnRenamed("iscategory_", "iscategory")
      .select(temp.columns.head, temp.columns.tail: _*)
      .union(temp)
  }

  /**
    * Override this method to implement testing procedure for this block
    *
    */
  override def test(): Unit = {

    // Persisting output table before running tests
    phrasesWithTranslations.persist()

    // Each pair is a condition and the message reported when it is false; T1 requires the output
    // to keep exactly as many columns as the input phrase table.
    val testCases: Array[(Boolean, String)] = Array(
      (
        phrasesWithTranslations.columns.length == phrasesDF.columns.length,
        "#T1: Output Columns incorrect"
      ),
      (
        phrasesWithTranslations.dropDuplicates("phrasekey").count() == phrasesWithTranslations.count(),
        "#T2: phrasekey is duplicated"
      ),
      (
        phrasesWithTranslations.groupBy("phrasekey").agg(countDistinct("entities").as("c")).filter(col("c") =!= 1).count() == 0,
        "#T3: Some phrasekeys exist with multiple rows with differing entities list"
      ),
      (
        phrasesWithTranslations.groupBy("phrasekey").agg(countDistinct("count").as("c")).filter(col("c") =!= 1).count() == 0,
        "#T4: Some phrasekeys exist with multiple rows with counts"
      ),
      (
        phrasesWithTranslations.filter(col("phrasekey") === "").count() == 0,
        "#T5: phrasekey has null strings"
      ),
      (
        phrasesWithTranslations.filter(col("phrase") === "").count() == 0,
        "#T6: phrase has null strings"
      )
    )

    // Runs after persist so the many counts above reuse cached data instead of recomputing the
    // whole pipeline.
    runTestCases(testCases)

    // Unpersisting the table at the end
    phrasesWithTranslations.unpersist()
  }

}
