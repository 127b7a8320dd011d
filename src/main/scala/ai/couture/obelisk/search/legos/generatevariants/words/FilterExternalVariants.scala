/*
 * Builds spelling and synonym variants for a search vocabulary with Spark. Known right words and
 * phrases are unioned into one token table keyed by a canonical "check" column. External
 * vocabulary, manually tagged words, hinglish translations and attribute synonyms are then mapped
 * onto that table, and only rows whose check matches a token are kept. The results are split into
 * word variants and phrase variants. The mutable DataFrame fields carry state between calls, so
 * setArguments and load must run before doTransformations, and doTransformations before save or
 * test.
 */
package ai.couture.obelisk.search.legos.generatevariants.words

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN.NORMALIZATION
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Schemas.categoryStructFloat
import ai.couture.obelisk.search.token.WordVariantsGenerator._
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import ai.couture.obelisk.search.util.String.getCanonicalForm
import ai.couture.obelisk.search.util.Variants.selectBestTokenForCanonicalForm
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.FloatType

/**
  * Builds word and phrase variants from external vocabulary, manually tagged words, hinglish translations and
  * attribute synonyms, keeping only variants whose canonical form maps to a known token.
  */
object FilterExternalVariants extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These fields are null until load assigns them, and doTransformations reassigns several of them
   * in place, so later methods see only the transformed versions.
   */
  private var externalVocabulary: DataFrame = _
  private var manuallyTagged: DataFrame = _
  private var alltokens: DataFrame = _
  private var attributeSynonyms: DataFrame = _
  private var existingAttributeSynonyms: DataFrame = _
  private var wordVariants: DataFrame = _
  private var phraseVariants: DataFrame = _
  private var hinglishVariants: DataFrame = _
  /**
   * Names the column in the manually tagged CSV that is read as the wrong word; it defaults to
   * "externalword".
   */
  private var externalWordColumn: String = _

  /**
    * Sets the value of any custom argument variables
    */
  override def setArguments(): Unit = {
    externalWordColumn = setArgument("external_word_column", "externalword")
  }

  /**
    * Loads all the required input datasets from the source(s).
    */
  def load(): Unit = {
    val rightWords = ParquetToDF.getDF(setInputPath("right_words"))
      .transform(selectBestTokenForCanonicalForm)

    val phrases = ParquetToDF.getDF(setInputPath("filtered_phrases"))
      .transform(selectBestTokenForCanonicalForm)

    // Phrases and right words form one token table keyed by check, and later steps take rightword,
    // phrase and distinct_products from it; it is persisted because several joins below reuse it.
    alltokens = customUnion(phrases, rightWords, Seq("check"), "distinct_products")
      .transform(persistToHDFS)

    // Right words are reduced to their lowercased canonical form and then dropped, so the right
    // word that survives comes from the alltokens join in doTransformations.
    externalVocabulary = ParquetToDF.getDF(setInputPath("external_vocabulary_words"))
      .withColumn("check", lower(getCanonicalForm("rightword")))
      .drop("rightword")
      .dropDuplicates()

    // Rows are kept only when "dropThese?" is "?" or null; any other marker discards the row.
    manuallyTagged = CSVToDF.getDF(setInputPath("manually_tagged_words"))
      .filter(col("dropThese?") === "?" || col("dropThese?").isNull)
      .select(
        lower(col(externalWordColumn)) as "wrongword",
        lower(getCanonicalForm("rightword")) as "check",
        col("mapping_type"),
        col("rightword")
      )

    // The check key is the synonym with every run of non-word characters removed, so "off-white"
    // becomes "offwhite".
    attributeSynonyms = ParquetToDF.getDF(setInputPath("processed_attribute_synonyms"))
      .withColumn("check", regexp_replace(col("synonym"), "\\W+", ""))

    // When one translation appears several times, dropDuplicates keeps just one of its rows,
    // chosen arbitrarily.
    hinglishVariants = CSVToDF.getDF(setInputPath("hinglish_variants"))
      .select(lower(col("Hinglish Translation")).as("wrongword"), lower(regexp_replace(col("Word"), "\\W+", "")).as("check"))
      .dropDuplicates("wrongword")

  }

  /**
    * Perform all data transformations.
    */
  def doTransformations(): Unit = {

    // Only the check column is broadcast, because it serves solely as the right side of the
    // anti-joins below.
    val allCanonicalTokens = broadcast(alltokens.select("check"))

    // Generate spell variants for manually tagged "R1 2 R2" words
    var manualVariantsForR1ToR2 = manuallyTagged
      .filter(col("mapping_type") === "R1 2 R2")
      .withColumnRenamed("wrongword", "r1")
      .transform(generateSpellVariants("r1"))
      .withColumn("variant_type", concat(lit("manually_tagged"), lit("_"), col("variant_type")))
      .drop("r1")
    // Generated variants whose canonical form is already a known token are removed, so a real word
    // is never mapped away as a misspelling; these rows carry variant types prefixed
    // "manually_tagged_".
    manualVariantsForR1ToR2 = manualVariantsForR1ToR2
      .withColumn("check_wrongword", getCanonicalForm("wrongword"))
      .join(allCanonicalTokens, col("check_wrongword") === allCanonicalTokens("check"), "left_anti")
      .drop(allCanonicalTokens("check"))
      .drop("check_wrongword")

    // The original tagged rows are labelled plain "manually_tagged" and merged with the generated
    // spell variants.
    manuallyTagged = customUnion(
      manuallyTagged.withColumn("variant_type", lit("manually_tagged")),
      manualVariantsForR1ToR2,
      "wrongword", "mapping_type")
      .drop("mapping_type")
      .distinct()

    // This is for external vocabulary
    var externalWordWrongVariants = externalVocabulary
      .join(alltokens, Seq("check")).drop("check")
      .transform(generateSpellVariants("externalword"))
      .withColumn("variant_type", lit("external_vocabulary"))

    // The same anti-join drops generated spellings of external words that are themselves existing
    // tokens.
    externalWordWrongVariants = externalWordWrongVariants
      .withColumn("check", getCanonicalForm("wrongword"))
      .join(allCanonicalTokens, Seq("check"), "left_anti")

    // This is for gathering all other variants
    var allVariants = externalWordWrongVariants.select("wrongword", "rightword", "phrase", "variant_type")

    // A left join leaves distinct_products null for synonyms with no matching token, and that null
    // decides the split below; the result is persisted because it is filtered twice.
    attributeSynonyms = attributeSynonyms
      .join(alltokens, Seq("check"), "left")
      .transform(persistToHDFS)

    // Synonyms that are already tokens are grouped per stripped word into a list of (score,
    // normalized value) structs cast to categoryStructFloat.
    existingAttributeSynonyms = attributeSynonyms.filter(col("distinct_products").isNotNull)
      .select(
        regexp_replace(col("synonym"), "\\W+", "").as("word"),
        struct(
          col("score").cast(FloatType),
          col("normalized_attributevalue")
        )
          cast categoryStructFloat as "synonyms_score"
      )
      .groupBy("word")
      .agg(collect_list("synonyms_score") as "synonyms_score")

    // Only synonyms with no matching token go on to become variants; their attribute value is
    // stripped of non-word characters.
    attributeSynonyms = attributeSynonyms
      .filter(col("distinct_products").isNull)
      .withColumn("normalized_attributevalue", regexp_replace(col("normalized_attributevalue"), "\\W+", ""))

    // Each synonym is emitted with two keys, the value alone and the value followed by the
    // attribute name, so value "red" with attribute "color" gives check "red" and "redcolor".
    attributeSynonyms = attributeSynonyms.select(col("synonym").as("wrongword"), col("normalized_attributevalue").as("check"))
      .union(attributeSynonyms.select(col("synonym").as("wrongword"), concat(col("normalized_attributevalue"), col("attribute")).as("check")))
      .distinct()

    // The three manual sources are merged, each tagged with its own variant_type.
    val manuallyTaggedVariants = customUnion(
      customUnion(manuallyTagged.drop("rightword"),
        hinglishVariants.withColumn("variant_type", lit("hinglish_variant")),
        "wrongword", "check"),
      attributeSynonyms.withColumn("variant_type", lit("attribute_synonyms")),
      "wrongword", "check")

    // An inner join on check keeps only variants that point to a known token and supplies their
    // rightword and phrase.
    val manualVariants = manuallyTaggedVariants
      .join(alltokens, Seq("check"), "inner")
      .drop("check")
      .select("wrongword", "rightword", "phrase", "variant_type")

    // The result is persisted because the word and phrase splits below both read it.
    allVariants = customUnion(manualVariants, allVariants, "wrongword", "rightword")
      .persist

    //Word and Phrase Variants:
    wordVariants = allVariants
      .filter(!col("wrongword").contains(" "))
      .drop("phrase")

    // A row becomes a phrase variant if its wrong word has a space or its target is a phrase;
    // phrase_key is the wrong word with NORMALIZATION matches removed, and the target falls back
    // to rightword.
    phraseVariants = allVariants
      .filter(col("wrongword").contains(" ") || col("phrase").isNotNull)
      .select(regexp_replace(col("wrongword"), NORMALIZATION, "") as "phrase_key",
      when(col("phrase").isNotNull, col("phrase")).otherwise(col("rightword")) as "phrase", col("variant_type"))
      .persist

    // Only the exact type "manually_tagged" counts as non-generated, so the "manually_tagged_*"
    // spell variants take the ranked branch below.
    val phraseVariantsNonGenerated = phraseVariants
      .filter(col("variant_type") === "manually_tagged")
      .dropDuplicates("phrase_key", "phrase")

    // For generated variants keep, per phrase_key, the phrase with the most distinct products
    val phraseVariantsGenerated = phraseVariants
      .filter(col("variant_type") =!= "manually_tagged")
      .dropDuplicates("phrase_key", "phrase")
      .join(alltokens.select("phrase", "distinct_products").distinct, Seq("phrase"), "left")
      .na.fill(0, Seq("distinct_products"))
      .withColumn("rank", row_number()
        .over(Window.partitionBy("phrase_key").orderBy(desc("distinct_products"))))
      .filter(col("rank") === 1)
      .drop("rank", "distinct_products")

    // The two sets are combined, and variant_type becomes a one-element origin array.
    phraseVariants = customUnion(phraseVariantsNonGenerated, phraseVariantsGenerated, Seq("phrase_key", "phrase"), "variant_type")
      .withColumn("origin", array(col("variant_type")))
      .drop("variant_type")
  }

  /**
    * Writes/saves all the generated data-sets to persistent storage.
    */
  def save(): Unit = {
    // The three outputs are written as Parquet under their configured output paths.
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_external_variants",
      "WrongToRightWordsExternalVariants"), wordVariants)

    DFToParquet.putDF(setOutputPath("external_phrase_variants",
      "PhrasesExternalVariants"), phraseVariants)

    DFToParquet.putDF(setOutputPath("existing_attribute_synonyms",
      "ExistingAttributeSynonyms"), existingAttributeSynonyms)
  }

  /**
   * Each check pairs a condition with a failure message; every count launches its own Spark job
   * over the persisted data.
   */
  override def test(): Unit = {

    var testCases: Array[(Boolean, String)] = Array(
      (wordVariants.count > 0, "#T1: DF is empty"),
      (wordVariants.count == wordVariants.distinct().count(), "#T2: Duplicate rows detected"),
      (wordVariants.count > 0, "#T3: Nothing is generated for words"),
      (wordVariants.filter(col("variant_type") === "external_vocabulary").count() > 0, "#T4: Number of columns before/after is different"),
      (phraseVariants.count > 0, "#T5: DF is empty"),
      (phraseVariants.count == phraseVariants.distinct().count(), "#T6: Duplicate rows detected"),
      (manuallyTagged.dropDuplicates("wrongword").count() == manuallyTagged.count(),
        "#T7: There are duplicated `wrongword` in manuallyTagged CSV")

    )
    // One null check is added for each output column, so the number of checks grows with the
    // schema.
    wordVariants.columns.foreach { c =>
      testCases :+= (wordVariants.filter(col(c).isNull).count == 0, s"#T8: col: $c contains nulls")
    }
    phraseVariants.columns.foreach { c =>
      testCases :+= (phraseVariants.filter(col(c).isNull).count == 0, s"#T9: col: $c contains nulls")
    }

    // The collected checks are handed to runTestCases, which evaluates them.
    runTestCases(testCases)
  }
}
