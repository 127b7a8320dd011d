/*
 * Narrows category synonyms to pairs whose two words share products, then merges them with plural
 * mappings into one translation table written to Parquet. Inputs and results live in mutable
 * fields shared across methods, so load must run before doTransformations, and save only after it.
 * Synonym rightwords already in the plural mappings are removed first. Products are looked up for
 * each side of a pair, and only rows matching on both synonym and product go to
 * Synonyms.filterCategorySynonyms.
 */
package ai.couture.obelisk.search.legos.processsynonyms

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.{Categories, Persist, Synonyms, Variants}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object FilterCategorySynonyms extends ArgumentsSetterUtils with BaseBlocks {

  var productAttributesTranspose : DataFrame = _
  var categorySynonyms           : DataFrame = _
  var pluralisedWords            : DataFrame = _
  var finalTranslations          : DataFrame = _

  var categoryCounts: Map[String, Int] = _

  def load(): Unit = {

    // Lowercases the L1L2 and L1L3 categories joined by a space, so both levels are searchable in
    // one string; distinct drops repeated product, word and category rows.
    productAttributesTranspose = ParquetToDF.getDF(setInputPath("product_attributes_transpose_exploded", taskConfigs)).select(
      col(Constants.PRODUCT_ID),
      col("rightword"),
      lower(concat_ws(" ",
        col(Constants.L1L2_CATEGORY),
        col(Constants.L1L3_CATEGORY))).as("categories")
    ).distinct()

    pluralisedWords = ParquetToDF.getDF(setInputPath("plural_mappings", taskConfigs))

    categorySynonyms = ParquetToDF.getDF(setInputPath("category_synonyms", taskConfigs))

    val rightwords = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))

    // These frequencies are needed later by preferFrequentRightWord, which picks between word
    // variants.
    categoryCounts = Categories.generateCategoryFrequencies(productAttributesTranspose, rightwords)
  }

  //noinspection ScalaStyle
  def doTransformations(): Unit = {

    //     finding words that are only belonging to synonyms
    val synonymsOnly = categorySynonyms.join(pluralisedWords,
      Seq("rightword"), joinType = "left_anti")
      .transform(Persist.persistToHDFS)

    //     finding nonCategory wordProducts only belonging to synonyms
    val nonCategoryWordsProducts = Synonyms.getAssociatedProducts(synonymsOnly,
      productAttributesTranspose, "rightword")
      .transform(Persist.persistToHDFS)

    //     finding category wordProducts only belonging to synonyms
    val categoryWordsProducts = Synonyms.getAssociatedProducts(synonymsOnly,
      productAttributesTranspose, "category_synonym")
      .transform(Persist.persistToHDFS)

    //join categoryDataframe and non categorydataFrame on basis of same category
    val coOccurredWordProducts = synonymsOnly
      .join(nonCategoryWordsProducts, Seq("rightword"), joinType = "inner")
      .join(categoryWordsProducts, Seq("category_synonym", Constants.PRODUCT_ID), joinType = "inner")

    // Overwrites the loaded synonyms, so a second doTransformations call would start from already
    // filtered data.
    categorySynonyms = Synonyms.filterCategorySynonyms(
      nonCategoryWordsProducts, categoryWordsProducts, coOccurredWordProducts)
      .transform(Persist.persistToHDFS)

    // Must follow the reassignment above, because the plural rows are padded to the filtered
    // synonym schema so the union below lines up.
    pluralisedWords = pluralisedWords
      .withColumnRenamed("categoryword", "category_synonym")
      .transform(DataFrameUtil.addColumnsWithDefault(categorySynonyms.schema))
      .transform(Variants.preferFrequentRightWord(categoryCounts, "category_synonym"))
      .transform(Persist.persistToHDFS)

    // Combines both sources keyed on rightword and category_synonym into the table that save
    // writes.
    finalTranslations = UnionFunctions.customUnion(pluralisedWords, categorySynonyms)(
      "rightword", "category_synonym"
    )
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("filtered_category_synonyms", "CategorySynonymsFiltered", taskConfigs), finalTranslations)
  }
}
