/*
 * Builds a table of phrase-key and phrase variant pairs from parquet phrases and spell-corrected
 * phrases, and writes it back out as parquet. The object keeps its frames in mutable fields, so
 * load must run before doTransformations, and doTransformations before save or test.
 * Spell-correction pairs and ampersand variants are each derived from the phrases. They are then
 * unioned with the phrases themselves and filtered before saving.
 */
package ai.couture.obelisk.search.legos.generatevariants.phrases

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArray
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.token.PhraseVariantsGenerator._
import ai.couture.obelisk.search.util.String.getNormalizedCanonicalForm
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array, broadcast, col, concat_ws, lit, size, split, struct, typedLit, when}

object GeneratePhraseVariants extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These fields carry state between the stages; doTransformations reassigns phrasesDF,
   * phraseVariantsSpellCorrections and phrasesWithVariants.
   */
  var phrasesDF: DataFrame = _
  var spellCorrectedPhrases: DataFrame = _
  var phraseVariantsAmpersand: DataFrame = _
  var phraseVariantsSpellCorrections: DataFrame = _
  var phrasesWithVariants: DataFrame = _

  var flattenArrayCategoryUDF = flattenArray[synonymsSchemaIntClass]

  def load(): Unit = {
    phrasesDF = ParquetToDF
      .getDF(setInputPath("phrases", taskConfigs))
      .select("phrase_key", "phrase", "count", "entities")
    spellCorrectedPhrases =
      ParquetToDF.getDF(setInputPath("spell_corrected_phrases", taskConfigs))
  }

  def doTransformations(): Unit = {

    // Keeps corrections whose phrase splits on non-word characters into other than one piece, or
    // whose source is "split". For example, "nike shoes" gives two pieces and is kept, while a
    // one-token "nik" is dropped unless its source is "split". The corrected tokens are joined
    // with no separator, so ["nike","shoes"] becomes "nikeshoes". The count column is dropped
    // before distinct so that rows differing only in count collapse.
    phraseVariantsSpellCorrections = spellCorrectedPhrases
      .filter(size(split(col("phrase"), raw"\W+")) =!= 1 || col("source") === "split")
      .withColumn("phrase_key_new", concat_ws("", col("corrected")))
      .withColumn("phrase_key", getNormalizedCanonicalForm(col("phrase")))
      .drop("count")
      .distinct()

    /*
     * Associating spell correction variations to phrase_keys
     * Match phrase_key with phrase_key_new
     * In phrases df, there would phrase_keys like "nik" and "nyk"
     * and in phraseVariantsSpellCorrections phrase_key like "nike", "nyk" etc
     * To the phraseVariantsSpellCorrections associate the corresponding variants,
     * such that all phrase_key, phrase like ("nik", "nike") and ("nike", "nik") etc
    */
    phraseVariantsSpellCorrections =
      // associateSpellCorrections receives the filtered corrections and is applied to the phrases
      // frame.
      phrasesDF.transform(associateSpellCorrections(phraseVariantsSpellCorrections))

    //Phrases marked as unnecessary get their corrected form as an extra synonym
    val extraSynonyms = broadcast(spellCorrectedPhrases
      .filter(col("unnecessary"))
      .withColumn("extra_synonym", array(struct(lit(1), concat_ws(" ", col("corrected"))))
        .cast(synonymsSchemaInt))
      .select("phrase", "extra_synonym"))

    phrasesDF = phrasesDF
      .join(extraSynonyms, Seq("phrase"), "left")
      .withColumn("extra_synonym", when(col("extra_synonym").isNull,
        typedLit[Seq[(Int, String)]](Nil).cast(synonymsSchemaInt))
        .otherwise(col("extra_synonym")))
      .drop("extra_synonym")

    //Generates all possible Ampersand variants
    phraseVariantsAmpersand = phrasesDF.transform(generateAmpersandVariants)

    // The nested customUnion calls pass phrase_key and phrase each time, and only those two
    // columns are kept.
    phrasesWithVariants = customUnion(
      customUnion(phrasesDF, phraseVariantsAmpersand, "phrase_key", "phrase"),
      phraseVariantsSpellCorrections, "phrase_key", "phrase")
      .select("phrase_key", "phrase")

    // Drops rows whose key is empty or matches the float pattern in Constants.
    phrasesWithVariants = phrasesWithVariants
      .filter(!(col("phrase_key").rlike(Constants.REGEX_PATTERN.IS_FLOAT) || col("phrase_key") === ""))

  }

  def save(): Unit =
    DFToParquet.putDF(setOutputPath("phrases_variants", "PhrasesVariants", taskConfigs), phrasesWithVariants)

  override def test(): Unit = {
    // The frame is cached because the checks below run several count actions over it; it is
    // released before runTestCases.
    phrasesWithVariants.persist()
    var testCases: Array[(Boolean, String)] =
      Array(
        (phrasesWithVariants.count != 0, "#T1: Dataframe not empty"),
        (phrasesWithVariants.distinct().count == phrasesWithVariants.count, "#T2: No duplicate values in dataframe"),
        (phrasesWithVariants.filter(col("phrase_key") === "").count == 0, "#T3: phrasekey has null strings"),
        (phrasesWithVariants.filter(col("phrase") === "").count == 0, "#T4: phrase has null strings")
      )
    // Adds one null check per output column, all labelled #T8 and told apart by the column name.
    phrasesWithVariants.columns.foreach { c => {
      testCases = testCases :+ (phrasesWithVariants.filter(col(c).isNull).count == 0, s"#T8: col: $c contains nulls")
    }
    }
    phrasesWithVariants.unpersist()
    runTestCases(testCases)
  }

}
