/*
 * Builds two-word derived phrases from exploded product attribute values and writes them, with
 * their categories, entities and case variants, as corpus tokens. State lives in the object's
 * mutable fields: setArguments fills the thresholds, load reads inputs and word lists,
 * doTransformations builds derivedPhrases, and save and test read it, so these calls must run in
 * that order. Each phrase is keyed by its rightword and next_word pair until populateProperties
 * joins the category, expansion and entity data and replaces the pair with phrase and phrase_key.
 */
package ai.couture.obelisk.search.legos.extractrighttokens

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.util._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}

object GenerateDerivedPhrases extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Input and result frames shared between load, doTransformations, save and test; they stay null
   * until the step that fills them runs.
   */
  var productAttributesTransposeExploded: DataFrame = _
  var derivedPhrases: DataFrame = _

  var rightWords: DataFrame = _
  var categoryPlurals: DataFrame = _
  var negateWords: Seq[String] = _
  var entityWords: Seq[String] = _
  var l1Tokens: Seq[String] = _

  /**
   * Tuning values that are read from job arguments, falling back to the search constants when an
   * argument is absent.
   */
  var minEntitiesPercentile: Float = _
  var nextBestFraction: Float = _
  var minL1Percentile: Int = _
  var maxCategories: Int = _

  override def setArguments(): Unit = {
    minEntitiesPercentile = setArgument("min_entities_percentile", SIGMA_2_PERCENTILE)
    nextBestFraction = setArgument("next_best_fraction", NEXT_BEST_FRACTION)
    minL1Percentile = setArgument("min_l1_percentile", MIN_L1_PERCENTILE)
    maxCategories = setArgument("max_categories", MAX_CATEGORIES)
  }

  def load(): Unit = {
    // newattributevalue lower-cases the value and turns each run of non-alphanumeric characters
    // into one space, so "Slim-Fit!" becomes "slim fit ".
    productAttributesTransposeExploded = ParquetToDF.getDF(setInputPath("product_attributes_transpose_exploded"))
      .withColumn("newattributevalue", regexp_replace(lower(col("attributevalue")), "[^a-z0-9]+", " "))

    rightWords = ParquetToDF.getDF(setInputPath("right_words"))
    categoryPlurals = ParquetToDF.getDF(setInputPath("category_plurals")).withColumnRenamed("rightword", "category_singular")

    // Non-entity static words plus category words, singularised and longer than one character
    negateWords = (
      ParquetToDF.getDF(setInputPath("static_tokens_words"))
        .filter(col("token_type") =!= "entity")
        .select(when(col("token_type") =!= "numerical_words", regexp_replace(col("rightword"), "s$", "")).otherwise(col("rightword")))
        .collect.map((value: Row) => value.getString(0))
        ++ rightWords.filter(col("is_category")).select(regexp_replace(col("rightword"), "s$", "")).collect.map((value: Row) => value.getString(0))
      ).distinct.filter(_.length > 1)

    // Entity words lose one trailing "s" ("shirts" to "shirt"), and single-character results are
    // dropped.
    entityWords = CSVToDF.getDF(setInputPath("entity_tokens")).select(regexp_replace(col("rightword"), "s$", "")).
      collect.map((value: Row) => value.getString(0)).filter(_.length > 1)

    // Lower-cased words of the top-level part of each category name
    l1Tokens = ParquetToDF.getDF(setInputPath("category_counts")).rdd.map((value: Row) => {
      // Keeps the text of the first column before the first " - ", so "Women Western - Dresses"
      // yields "Women Western" and then the tokens "women" and "western".
      value.getString(0).split(" - ")(0)
    }).collect.distinct.flatMap(_.toLowerCase.split("\\W+")).distinct.toSeq
  }

  def doTransformations(): Unit = {
    // The filtered pairs are persisted because four later steps read them: both category
    // explosions, attribute expansion and the grouping.
    derivedPhrases = productAttributesTransposeExploded
      .transform(Variants.filterDerivedPhrasePairs(negateWords, entityWords, categoryPlurals))
      .transform(Persist.persistToHDFS)

    val explodedL1L2 = derivedPhrases.transform(Categories.explodeCategories(L1L2_CATEGORY))
    val explodedL1L3 = derivedPhrases.transform(Categories.explodeCategories(L1L3_CATEGORY))

    val phrasesWithL1L2 = explodedL1L2
      .transform(
        Categories.aggregateCategories("next_word", L1L2_CATEGORY, maxCategories, minL1Percentile, l1Tokens, "rightword")
      ).drop(s"${L1L2_CATEGORY}_original")

    val phrasesWithL1L3 = explodedL1L3
      .transform(
        Categories.aggregateCategories("next_word", L1L3_CATEGORY, maxCategories, minL1Percentile, l1Tokens, "rightword")
      ).drop(s"${L1L3_CATEGORY}_original")

    val attributeExpansion = derivedPhrases
      .transform(
        Synonyms.getAttributeExpansion(Seq("rightword", "next_word"))
      )

    // Per pair, products holds the distinct product ids while count counts every non-null id, so
    // repeated rows raise count but not the later distinct_products; each case variant is given
    // weight 1.0.
    derivedPhrases = derivedPhrases
      .groupBy("rightword", "next_word")
      .agg(collect_set(PRODUCT_ID).as("products"), count(PRODUCT_ID).as("count"),
        collect_set(struct(lit(1.0f), col("case_variants")).cast(categoryStructFloat)).as("case_variants"))
      .transform(Persist.persistToHDFS)

    // Style-type pairs are drawn from the raw attributes, using the grouped phrases as their
    // second input.
    val additionalDerivedPhrases = productAttributesTransposeExploded
      .transform(Variants.extractStyleTypePhrasePairs(derivedPhrases))
      .transform(Persist.persistToHDFS)

    // distinct_products is taken from the size of the products set before that set is dropped.
    derivedPhrases = derivedPhrases
      .transform(Entities.addEntitiesForDerivedPhrase(rightWords, productAttributesTransposeExploded))
      .withColumn("distinct_products", size(col("products")))
      .drop("products")

    // The extra phrases are cut to the same columns in the same order as derivedPhrases before
    // customUnion merges them on the pair keys, passing "count" as the value column.
    derivedPhrases = customUnion(derivedPhrases,
      additionalDerivedPhrases.select(derivedPhrases.columns.head, derivedPhrases.columns.tail: _*),
      Seq("rightword", "next_word"), "count")
      .transform(populateProperties(phrasesWithL1L2, phrasesWithL1L3, attributeExpansion))
      .withColumn("token_type", lit("corpus"))
  }

  /**
   * Writes the phrases and a per-category entity table holding the L1L2 rows followed by the L1L3
   * rows.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("derived_phrases", "DerivedPhrases"), derivedPhrases)

    DFToParquet.putDF(setOutputPath("entities_per_category", "DerivedPhrasesWithEntitiesPerCategory"),
      derivedPhrases.transform(getEntitiesPerCategory(L1L2_CATEGORY)).union(derivedPhrases.transform(getEntitiesPerCategory(L1L3_CATEGORY))))
  }

  /**
   * Yields one row per category entry, keeping the second " - " part of its name, so "Men - Shirts
   * - Casual" gives "Shirts"; a name without " - " gives null.
   */
  private def getEntitiesPerCategory(category: String)(df: DataFrame): DataFrame = {
    df.select(col("phrase").as("token"), col("all_entities"), col("entities"),
      explode(col(category)).as("category")).withColumn("category", split(col("category")("attribute_name"), " - ").getItem(1))
  }

  /**
   * The inner joins drop any pair that has no L1L2 or no L1L3 categories; a pair missing from the
   * left-joined expansion gets an empty array. phrase_key joins the words without a space
   * ("slimfit") while phrase keeps one ("slim fit").
   */
  private def populateProperties(l1l2: DataFrame, l1l3: DataFrame, attributeExpansion: DataFrame)(df: DataFrame): DataFrame = {

    df.join(l1l2, Seq("rightword", "next_word"))
      .join(l1l3, Seq("rightword", "next_word"))
      .join(attributeExpansion, Seq("rightword", "next_word"), "left")
      .withColumn("attribute_expansion",
        when(col("attribute_expansion").isNull, from_json(lit("[]"), categorySchemaFloat)).otherwise(col("attribute_expansion")))
      .withColumn("phrase_key", concat(col("rightword"), col("next_word")))
      .withColumn("phrase", concat_ws(" ", col("rightword"), col("next_word")))
      .withColumn("all_entities", col("entities"))
      .withColumn("case_variants", Array2D.keepHighestFloat
        .apply(
          array(col("case_variants"), array(struct(lit(1.0f), col("rightword")).cast(categoryStructFloat)))))
      .drop("rightword", "next_word")
      .withColumn("origin", typedLit(Array("derived_phrase")))
  }

  /**
   * Fails when rows repeat, when a phrase_key occurs more than once, or when any column contains a
   * null.
   */
  override def test(): Unit = {
    var testCases = Array(
      (derivedPhrases.count == derivedPhrases.distinct.count, "#T1: Duplicate rows"),
      (derivedPhrases.select("phrase_key").distinct.count == derivedPhrases.select("phrase_key").count, "#T3: One to many mappings detected")
    )

    derivedPhrases.columns.foreach(c => testCases = testCases :+ (derivedPhrases.filter(col(c).isNull).count == 0, s"#T6: col: $c contains nulls"))

    runTestCases(testCases)
  }
}
