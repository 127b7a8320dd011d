/*
 * Finds catalogue style values whose spell-corrected text matches a category word of another
 * category, turns each such style and category pair into a "style category" search phrase, and
 * adds these phrases and their category entities to the existing phrase and entity corpora. load
 * fills the input DataFrames, doTransformations builds the conflict phrases and reassigns phrases
 * and tokenEntities to the merged results, and save writes those two. The object's vars carry
 * state between these steps, so load must run before doTransformations, and doTransformations
 * before save or test.
 */
package ai.couture.obelisk.search.legos.generatevariants.phrases

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DataFrameUtil.addColumnsWithDefault
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D, Array2D}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, entitiesSchema}
import ai.couture.obelisk.search.util.Persist._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.DataFrame

import scala.reflect.runtime.universe.typeTag

object HandleConflictingCategoryPhrases extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared state across load, doTransformations, save and test; phrases and tokenEntities start as
   * inputs and are overwritten with the merged outputs.
   */
  var transposedCatalogue, conflictingCategoryPhrases, conflictingCategoryPhraseEntities, wrong2RightWords, phrases, tokenEntities: DataFrame = _

  /**
   * Product-count threshold, default 5: style groups need strictly more than this, while category
   * entities need at least this many.
   */
  var attributeValueMinCount: Int = _

  override def setArguments(): Unit = {
    attributeValueMinCount = setArgument("attribute_value_min_count", 5)
  }

  def load(): Unit = {
    transposedCatalogue = ParquetToDF.getDF(setInputPath("transpose_catalogue_with_attributes"))
    wrong2RightWords = ParquetToDF.getDF(setInputPath("wrong_to_right_words")).select("wrongword", "rightword")
    phrases = ParquetToDF.getDF(setInputPath("phrases"))
    tokenEntities = ParquetToDF.getDF(setInputPath("entity_corpus"))
  }

  def doTransformations(): Unit = {
    // Each style row keeps only the part of its L1L3 category after " - ", lowercased and split on
    // " & " or ",", so "Men - Shirts & Tshirts" yields ["shirts", "tshirts"].
    var styles = transposedCatalogue.filter(col("attributename") === Constants.STYLE_COLUMN)
      .withColumn("synonyms", struct(lit(1F), col("attributevalue")))
      .withColumn("style", lower(col("attributevalue")))
      .drop("attributevalue")
      .withColumn("category", explode(col(Constants.L1L3_CATEGORY)))
      .withColumn("category", split(lower(split(col("category"), " - ")(1)), "( & |,)"))
      .distinct().transform(persistToHDFS)

    // One row per category word, so a style is counted separately under each word.
    styles = styles.withColumn("category", explode(col("category")))

    // For each style and category word, counts distinct products per L1L2 category and sorts the
    // (count, name) structs from highest count down.
    val l1l2Styles = styles.select(col(Constants.PRODUCT_ID), col("style"), col("category"), explode(col(Constants.L1L2_CATEGORY)).as(Constants.L1L2_CATEGORY))
      .groupBy("style", "category", Constants.L1L2_CATEGORY)
      .agg(countDistinct(Constants.PRODUCT_ID).as("count"))
      .withColumn(Constants.L1L2_CATEGORY, struct("count", Constants.L1L2_CATEGORY))
      .groupBy("style", "category")
      .agg(sort_array(collect_list(Constants.L1L2_CATEGORY), asc = false).cast(categorySchemaFloat).as(Constants.L1L2_CATEGORY))

    val l1l3Styles = styles.select(col(Constants.PRODUCT_ID), col("style"), col("category"), explode(col(Constants.L1L3_CATEGORY)).as(Constants.L1L3_CATEGORY))
      .groupBy("style", "category", Constants.L1L3_CATEGORY)
      .agg(countDistinct(Constants.PRODUCT_ID).as("count"))
      .withColumn(Constants.L1L3_CATEGORY, struct("count", Constants.L1L3_CATEGORY))
      .groupBy("style", "category")
      .agg(sort_array(collect_list(Constants.L1L3_CATEGORY), asc = false).cast(categorySchemaFloat).as(Constants.L1L3_CATEGORY))

    // Group counts must exceed attributeValueMinCount: with the default 5, a group of 5 products
    // is dropped and one of 6 is kept.
    styles = styles.groupBy("style", "category")
      .agg(collect_set("synonyms").cast(categorySchemaFloat).as("synonyms"), countDistinct(Constants.PRODUCT_ID).as("count"))
      .filter(col("count") > attributeValueMinCount).transform(persistToHDFS)

    // Splits the style into words and tags each with its position, so they can be put back in
    // order after spelling correction.
    val styleProcessed = styles.withColumn("spellChecked",
      Array1D.zipWithIndex(typeTag[String])(split(col("style"), REGEX_PATTERN.NORMALIZATION.replaceAll("]+", "&]+"))))
      .withColumn("spellChecked", explode(col("spellChecked")))
      .withColumn("position", col("spellChecked").getField("_2"))
      .withColumn("wrongword", col("spellChecked").getField("_1"))
      .drop("spellChecked")
      .join(wrong2RightWords, Seq("wrongword"), "left")
      .withColumn("corrected", when(col("rightword").isNull, col("wrongword")).otherwise(col("rightword")))
      .withColumn("corrected", struct(col("position"), col("corrected")))
      .groupBy("style", "category").agg(collect_list("corrected").alias("corrected"))
      .withColumn("corrected", concat_ws(" ", sort_array(col("corrected"))("corrected")))
      .transform(persistToHDFS)

    // Collects every category word to the driver so the filter below can test styles against them.
    val catWords = styleProcessed.select("category").collect().map(row => row.getString(0))

    // Keeps styles whose corrected text intersects the category words but does not appear inside
    // their own category word (spaces read as "|"); for style "kurta" under "tops", this gives the
    // phrase "kurta tops".
    val conflictingStyles = styleProcessed
      .filter(size(Array1D.intersectArrayWithCol(catWords).apply(array("corrected"))) =!= 0
        && !regexp_replace(concat_ws("|", col("category")), " ", "|").contains(col("corrected"))).transform(persistToHDFS)
      .select(col("corrected"), col("category"), col("style"))
      .withColumn("phrase", concat_ws(" ", array("corrected", "category")))
      .drop("corrected")

    // Attaches the L1L2 and L1L3 category distributions to each style and category group.
    styles = styles.drop(Constants.L1L3_CATEGORY).join(l1l2Styles, Seq("style", "category")).join(l1l3Styles, Seq("style", "category"))

    // Phrases that differ only in characters removed by the normalization pattern share a
    // phrase_key, and their counts and category lists are merged into one row.
    conflictingCategoryPhrases = conflictingStyles.join(styles, Seq("style", "category")).drop("style")
      .withColumn("phrase_key", regexp_replace(col("phrase"), REGEX_PATTERN.NORMALIZATION, ""))
      .groupBy("phrase_key")
      .agg(Array2D.aggregateValuesByName[Float]().apply(collect_list(Constants.L1L2_CATEGORY)).cast(categorySchemaFloat).as(Constants.L1L2_CATEGORY),
        Array2D.aggregateValuesByName[Float]().apply(collect_list(Constants.L1L3_CATEGORY)).cast(categorySchemaFloat).as(Constants.L1L3_CATEGORY),
        Array2D.aggregateValuesByName[Float]().apply(collect_list("synonyms")).cast(categorySchemaFloat).as("synonyms"),
        sum("count").as("count"), collect_set(struct("count", "phrase")).as("phrase"))
      .withColumn("phrase", sort_array(col("phrase"), asc = false)(0)("phrase"))
      .withColumn("origin", array(lit("style_category_conflict")))
      .withColumn("all_entities", typedLit(Seq((1F, 1F, Constants.STYLE_COLUMN))).cast(entitiesSchema))
      .withColumn("entities", col("all_entities")).withColumn("token_type", lit("corpus"))

    // Fills the columns that exist in the phrases input but not here, so the union below lines up.
    conflictingCategoryPhrases = conflictingCategoryPhrases.transform(addColumnsWithDefault(phrases.schema)).transform(persistToHDFS)
      .withColumn("category_synonym", lit(null))

    phrases = UnionFunctions.customUnion(conflictingCategoryPhrases, phrases, "phrase_key", "phrase")

    // Each phrase becomes an entity for every L1L2 category name after " - " that has enough
    // products or contains the phrase's last word; a total of 3 with the default threshold passes
    // only through that word check.
    val styleEntitiesL1L2 = conflictingCategoryPhrases.select(col("phrase").as("rightword"), explode(col(Constants.L1L2_CATEGORY)).as("category"))
      .withColumn("total", col("category")("attribute_value").cast(LongType))
      .withColumn("category", col("category")("attribute_name"))
      .withColumn("category", split(col("category"), " - ")(1)).groupBy("rightword", "category").agg(sum("total").as("total"))
      .filter((col("total") >= attributeValueMinCount) || (col("category").contains(Array1D.lastElement[String].apply(split(col("rightword"), " "))))).drop("total")

    val styleEntitiesL1L3 = conflictingCategoryPhrases.select(col("phrase").as("rightword"), explode(col(Constants.L1L3_CATEGORY)).as("category"))
      .withColumn("total", col("category")("attribute_value").cast(LongType))
      .withColumn("category", col("category")("attribute_name"))
      .withColumn("category", split(col("category"), " - ")(1)).groupBy("rightword", "category").agg(sum("total").as("total"))
      .filter((col("total") >= attributeValueMinCount) || (col("category").contains(Array1D.lastElement[String].apply(split(col("rightword"), " "))))).drop("total")

    // Duplicate phrase and category pairs from both levels are removed before each gets the fixed
    // style entity.
    conflictingCategoryPhraseEntities = UnionFunctions.union(styleEntitiesL1L2, styleEntitiesL1L3)
      .distinct.withColumn("entities", array(struct(lit(1.0), lit(1.0), lit(Constants.STYLE_COLUMN))).cast(entitiesSchema))
      .withColumn("all_entities", col("entities"))
    // Merges the new entities into the entity corpus, keyed on rightword and category.
    tokenEntities = UnionFunctions.customUnion(conflictingCategoryPhraseEntities, tokenEntities, Seq("rightword", "category"), "entities")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("phrases_new", "PhrasesWithCategoryConflicts"), phrases)
    DFToParquet.putDF(setOutputPath("entity_corpus_new", "EntityCorpusWithCategoryConflicts"), tokenEntities)
  }

  /**
   * ************************
   * TEST CASES
   * *************************
   */

  override def test(): Unit = {
    // Checks that the built phrases have no duplicate rows and that each phrase_key appears once.
    var testCases = Array(
      (conflictingCategoryPhrases.count == conflictingCategoryPhrases.distinct().count, "#T1: Duplicate rows"),
      (conflictingCategoryPhrases.select("phrase_key").distinct().count() == conflictingCategoryPhrases.select("phrase_key").count(), "#T2: One to many mappings detected")
    )

    // category_synonym is always set to null above, so it is left out of the null check.
    conflictingCategoryPhrases.columns.diff(Seq("category_synonym")) foreach { c =>
      testCases = testCases :+ (conflictingCategoryPhrases.filter(col(c).isNull).count() == 0, s"#T3: col: $c contains nulls")
    }

    runTestCases(testCases)
  }
}
