package ai.couture.obelisk.search.deprecated.generatevariants.words

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
  * Maps the plural variants of non-category words to their root word i.e right string in
  * $wrong_to_right_words_category_tagged
  *
  * The task is executed as follows:
  *
  * LOAD $plural_nc_variants, $wrong_to_right_words_category_tagged
  *
  * TRANSFORM
  *
  * * r2x <- $wrong_to_right_words_category_tagged without :wrongword, :type, distinct
  * * $plural_nc_variants <- LEFT JOIN $plural_nc_variants WITH r2x ON :wrongword == :rightword, keep if :iscategory is null or false
  * * $plural_nc_mappings <- LEFT JOIN $plural_nc_variants WITH r2x ON :rightword
  * * $tagged_r2x <- UNION($wrong_to_right_words_category_tagged, $plural_nc_mappings) ON :wrongword, :rightword and merge the :type column
  * * SAVE $tagged_r2x as $wrong_to_right_words_tagged_nc_plurals
  *
  *
  */
object AddPluralNonCategoryVariants extends ArgumentsSetterUtils with BaseBlocks {

  var wrong2RightWordsOld, wrong2RightWordsNew, pluralNCVariants, pluralNCMappings: DataFrame = _

  def load(): Unit = {
    pluralNCVariants = ParquetToDF.getDF(setInputPath("plural_nc_variants", taskConfigs))
      .select("wrongword", "rightword", "type")
    wrong2RightWordsOld = ParquetToDF.getDF(setInputPath("wrong_to_right_words_category_tagged", taskConfigs))
  }

  def doTransformations(): Unit = {

    // Distinct after dropping wrongword and type gives one row per rightword's attributes, so the
    // joins below don't repeat a variant once per misspelling.
    val r2x = wrong2RightWordsOld.drop("wrongword", "type").distinct
    // A left join keeps plurals absent from r2x with null iscategory, so the filter drops only
    // plurals that are themselves category right strings. Dropping by column reference removes
    // r2x's rightword, not the variant's own.
    pluralNCVariants = pluralNCVariants.join(r2x.select("rightword", "iscategory"), pluralNCVariants("wrongword") === r2x("rightword"), "left")
      .drop(r2x("rightword"))
      // Keep if iscategory is null or false
      .filter(col("iscategory").isNull || col("iscategory") === false)
      .drop("iscategory")

    // Attaches the root's r2x columns so the mappings match the old table's columns for the union.
    pluralNCMappings = pluralNCVariants.join(r2x, Seq("rightword"), "left")
    wrong2RightWordsNew = customUnion(wrong2RightWordsOld, pluralNCMappings)(Seq("wrongword", "rightword"), "type")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("wrong_to_right_words_tagged_nc_plurals", "WrongToRightWordsTaggedNCPlurals", taskConfigs), wrong2RightWordsNew)
  }

}
