/*
 * Builds word and phrase variant tables enriched with per-token properties, as a Spark batch job
 * whose steps share state through the object's DataFrame vars. load reads the variant and property
 * parquet inputs. doTransformations merges all properties into one row per canonical token, then
 * inner-joins word variants and phrase variants against that row. save writes the two results and
 * test checks row counts on them. Each step reads vars the earlier one assigns, so the order is
 * load, doTransformations, then save or test.
 */
package ai.couture.obelisk.search.legos.derive

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, categorySchemaFloatClass}
import ai.couture.obelisk.search.util.Entities.aggregateEntities
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import ai.couture.obelisk.search.util.String.getCanonicalForm
import ai.couture.obelisk.search.util.Variants.getBestTokenType
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
  * Attaches properties to w2r and phrases.
  *
  */
object CombineTokenVariantsWithProperties extends ArgumentsSetterUtils with BaseBlocks {

  /** ***************** Pipeline STATE (vars list) ******************* */
  var wordVariants, phraseVariants, extraVariants, allProperties,
    phraseProperties, finalPhrases, finalW2R: DataFrame = _

  /**
   * Drops the brand, entity-list and vector columns from every property input so that the four
   * property frames line up for the union below.
   */
  def load(): Unit = {
    wordVariants = ParquetToDF.getDF(setInputPath("all_word_variants")).select("wrongword", "rightword", "score", "variant_type")
    val wordProperties = ParquetToDF.getDF(setInputPath("word_properties")).drop("distinct_products",
      "is_full_brand", "is_brand", "all_entities", "vector", "is_pure_brand", "merchant_word").withColumnRenamed("rightword", "token")
    val extraRightwords = ParquetToDF.getDF(setInputPath("additional_rightwords")).
      drop("distinct_products", "is_full_brand", "is_brand", "all_entities", "vector", "is_pure_brand", "merchant_word")
      .withColumnRenamed("rightword", "token")

    phraseVariants = ParquetToDF.getDF(setInputPath("all_phrase_variants")).distinct()
    // Keeps "origin" here because doTransformations later looks it up by phrase_key; the union
    // below drops it so this frame's columns match extraPhrases, which has no origin.
    phraseProperties = ParquetToDF.getDF(setInputPath("phrase_properties")).drop("phrase_key", "is_full_brand",
      "is_brand", "all_entities", "vector", "is_pure_brand").withColumnRenamed("phrase", "token")
    val extraPhrases = ParquetToDF.getDF(setInputPath("additional_phrases")).
      drop("phrase_key", "is_full_brand", "is_brand", "all_entities", "vector", "is_pure_brand", "origin")
      .withColumnRenamed("phrase", "token")

    allProperties = UnionFunctions.union(wordProperties, phraseProperties.drop("origin"), extraRightwords, extraPhrases)
    // Distinct token strings from the extra words and phrases; later split by the
    // alphanumeric-only pattern into extra word variants and extra phrase variants.
    extraVariants = extraRightwords.select("token").union(extraPhrases.select("token")).distinct()
  }

  def doTransformations(): Unit = {

    // Canonicalises each token and turns an empty token_type into "corpus" before grouping, e.g.
    // rows ("", "brand") for one token collect to {"corpus", "brand"}, which getBestTokenType then
    // reduces; count and is_category take the max, the other columns are collected as lists and
    // merged by Array2D.
    val aggregatedProperties = allProperties.withColumn("token", getCanonicalForm("token"))
      .withColumn("token_type", when(col("token_type") === "", "corpus").otherwise(col("token_type")))
      .groupBy("token").agg(
      max("count").as("count"),
      collect_list(L1L2_CATEGORY).as(L1L2_CATEGORY),
      collect_list(L1L3_CATEGORY).as(L1L3_CATEGORY),
      max("is_category").as("is_category"),
      collect_set("token_type").as("token_type"),
      collect_list("synonyms").as("synonyms"),
      collect_list("substitutes").as("substitutes"),
      collect_list("category_synonym").as("category_synonym"),
      collect_list("entities").as("entities")
    ).transform(persistToHDFS)
      .withColumn("token_type", getBestTokenType()(col("token_type")))
      .withColumn(L1L2_CATEGORY, Array2D.aggregateValuesByName[Float]().apply(col(L1L2_CATEGORY)).cast(categorySchemaFloat))
      .withColumn(L1L3_CATEGORY, Array2D.aggregateValuesByName[Float]().apply(col(L1L3_CATEGORY)).cast(categorySchemaFloat))
      .withColumn("synonyms", Array2D.aggregateValuesByName[Float]().apply(col("synonyms")).cast(categorySchemaFloat))
      .withColumn("substitutes", Array2D.aggregateValuesByName[Float]().apply(col("substitutes")).cast(categorySchemaFloat))

    // Reassigns allProperties, so both joins below see one aggregated row per canonical token
    // rather than the raw inputs.
    allProperties = aggregatedProperties.withColumn("category_synonym",
      Array2D.flattenArray[categorySchemaFloatClass].apply(col("category_synonym")))

      .withColumn("entities", aggregateEntities()(col("entities"))).transform(persistToHDFS)

    // Extra alphanumeric-only tokens become identity variants (wrongword equals rightword, score
    // 1.0, type "extra_synonym"); token holds the canonical rightword as the join key.
    val combinedWordVariants = UnionFunctions.customUnion(wordVariants,
      extraVariants.filter(col("token").rlike(REGEX_PATTERN.IS_ALPHA_NUM_ONLY))
        .withColumnRenamed("token", "rightword")
        .withColumn("wrongword", col("rightword")).withColumn("score", lit(1.0F))
        .withColumn("variant_type", lit("extra_synonym")), Seq("wrongword", "rightword"), "score")
      .withColumn("token", getCanonicalForm("rightword"))

    // The inner join drops any variant whose canonical rightword has no properties;
    // category_synonym is left out of the word output.
    finalW2R = combinedWordVariants.join(allProperties.drop("category_synonym"), Seq("token"), "inner").drop("token")

    // union is positional, so the extra rows, ordered phrase then phrase_key, must line up with
    // phraseVariants' column order.
    val combinedPhraseVariants = phraseVariants.union(extraVariants
      .filter(not(col("token").rlike(REGEX_PATTERN.IS_ALPHA_NUM_ONLY)))
      .withColumnRenamed("token", "phrase")
      .withColumn("phrase_key", regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, ""))).distinct()

    // Recomputes phrase_key with the same regex used for the extra phrases so the origin lookup
    // below matches on identical keys.
    phraseProperties = phraseProperties.withColumnRenamed("token", "phrase")
      .withColumn("phrase_key", regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, ""))
      .drop("attribute_expansion", "category_synonym")

    // The left join keeps every variant; a missing origin becomes an empty array, and a phrase_key
    // repeated in phraseProperties would repeat variant rows.
    val phraseVariantsWithOrigin = combinedPhraseVariants.join(phraseProperties.select("phrase_key", "origin"), Seq("phrase_key"), "left")
      .withColumn("origin", coalesce(col("origin"), typedLit[Seq[String]](Nil)))
      .withColumn("token", getCanonicalForm("phrase"))

    finalPhrases = UnionFunctions.customUnion(phraseProperties,
      phraseVariantsWithOrigin.join(allProperties, Seq("token"), "inner").drop("token"), "phrase_key", "phrase")

  }

  /**
   * Both outputs are only assigned by doTransformations, which must run first.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("word_variants_with_properties", "WordVariantsWithProperties"), finalW2R)
    DFToParquet.putDF(setOutputPath("phrase_variants_with_properties", "PhraseVariantsWithProperties"), finalPhrases)
  }

  /**
   * Persisted because each frame is counted more than once below.
   */
  override def test(): Unit = {
    finalW2R.persist()
    finalPhrases.persist()
    phraseProperties.persist()

    // T1 passes only when the enriched w2r table has strictly more rows than the input word
    // variants; T4 checks that phrase properties are unique per phrase.
    val testCases = Array(
      (wordVariants.count() < finalW2R.count(), s"#T1: w2r rows changed ${wordVariants.count}" +
        s" vs ${finalW2R.count}"),
      (finalPhrases.dropDuplicates().count() == finalPhrases.count(), "#T2: Final Phrases have duplicated rows"),
      (phraseProperties.distinct().count() == phraseProperties.count(), "#T3: Phrase properties have duplicated rows"),
      (phraseProperties.dropDuplicates("phrase").count() == phraseProperties.count(),
        "#T4: Phrase properties have duplicated rows wrt phase column")
    )

    runTestCases(testCases)
  }
}
