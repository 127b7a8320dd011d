/*
 * Removes prod-origin phrases whose canonical form also appears among non-prod phrases or right
 * words, then collapses rows that share a phrase_key into one row per key. load fills the two
 * input frames, doTransformations must run after it and sets phrasesWithUniqueKeys, and save
 * writes that frame to parquet.
 */
package ai.couture.obelisk.search.legos.removemappings

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArray
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, entitiesSchema}
import ai.couture.obelisk.search.util.Array2D.keepHighestFloat
import ai.couture.obelisk.search.util.Array2D.keepHighestForEntities
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import ai.couture.obelisk.search.util.String.getCanonicalForm
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array_contains, coalesce, col, lit, max, min, struct, collect_list}

object MergeMultiplePhraseKeys extends ArgumentsSetterUtils with BaseBlocks {

  private var phrasesCombined: DataFrame = _
  private var phrasesWithUniqueKeys: DataFrame = _
  private var rightwordsDF: DataFrame = _

  override def load(): Unit = {
    phrasesCombined = ParquetToDF.getDF(setInputPath("combined_phrases"))
    rightwordsDF = ParquetToDF.getDF(setInputPath("right_words"))
  }

  override def doTransformations(): Unit = {

    // The canonical form serves only for matching below and is dropped again after the join.
    phrasesCombined = phrasesCombined.withColumn("phrase_canonical_form", getCanonicalForm("phrase"))

    val prodPhrases = phrasesCombined.filter(array_contains(col("origin"), "from_prod"))
    val derivedPhrases = phrasesCombined.filter(!array_contains(col("origin"), "from_prod"))
    val commonPhrase =
      // commonPhrase holds canonical forms found among prod phrases and also among non-prod
      // phrases or right words, each flagged with drop = true.
      prodPhrases.select("phrase_canonical_form").distinct().join(derivedPhrases.select("phrase_canonical_form").distinct(), Seq("phrase_canonical_form"))
        .union(prodPhrases.select("phrase_canonical_form").distinct().join(rightwordsDF.select(col("rightword").as("phrase_canonical_form")).distinct(), Seq("phrase_canonical_form")))
        .withColumn("drop", lit(true))

    // After the left join, unmatched rows have a null drop, which coalesce turns into false. So
    // only prod-origin rows with a match are removed, and non-prod rows sharing that form stay.
    phrasesCombined = phrasesCombined.join(commonPhrase, Seq("phrase_canonical_form"), "left")
      .filter(!(array_contains(col("origin"), "from_prod") && coalesce(col("drop"), lit(false))))
      .drop("phrase_canonical_form", "drop")

    //perfect phrase duplicates
    val priorityPhrases = phrasesCombined.filter(col("token_type") =!= "corpus")
    // min over struct(-count, phrase) keeps the phrase with the highest count, with ties going to
    // the smallest phrase. For counts 5 "Red" and 9 "red", the min is (-9, "red"), so the phrase
    // is "red" and the count is 9. On boolean flags, max is true if any row is true, while min
    // makes is_pure_brand true only if every row is.
    val phrasesWithCaseVariantsDuplicates = customUnion(priorityPhrases, phrasesCombined.filter(col("token_type") === "corpus").transform(persistToHDFS))("phrase_key", "token_type")
      .withColumn("phrase_struct", struct(-col("count"), col("phrase")))
      .groupBy("phrase_key")
      .agg(min("phrase_struct").as("phrase_struct"),
        max("count").as("count"),
        keepHighestFloat(collect_list(col(L1L2_CATEGORY))).cast(categorySchemaFloat).as(L1L2_CATEGORY),
        keepHighestFloat(collect_list(col(L1L3_CATEGORY))).cast(categorySchemaFloat).as(L1L3_CATEGORY),
        keepHighestFloat(collect_list(col("attribute_expansion"))).cast(categorySchemaFloat).as("attribute_expansion"),
        keepHighestFloat(collect_list(col("case_variants"))).cast(categorySchemaFloat).as("case_variants"),
        flattenArray[String].apply(collect_list(col("origin"))).as("origin"),
        max("is_full_brand").as("is_full_brand"),
        max("is_brand").as("is_brand"),
        min("is_pure_brand").as("is_pure_brand"),
        max("is_category").as("is_category"),
        keepHighestForEntities[Float].apply(collect_list(col("all_entities"))).cast(entitiesSchema).as("all_entities"),
        keepHighestForEntities[Float].apply(collect_list(col("entities"))).cast(entitiesSchema).as("entities"),
        max("token_type").as("token_type")
      )
      .withColumn("phrase", col("phrase_struct").getField("phrase"))
      .select(phrasesCombined.columns.head, phrasesCombined.columns.tail: _*)

    // The select above restores the input column order and discards phrase_struct.
    phrasesWithUniqueKeys = phrasesWithCaseVariantsDuplicates
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("merged_phrases", "PhrasesWithUniqueKeys"), phrasesWithUniqueKeys)

  }
}
