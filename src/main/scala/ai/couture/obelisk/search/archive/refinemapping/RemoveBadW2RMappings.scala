/*
 * Rewrites the spell-variant wrong-to-right mappings: it drops rows whose type is in the
 * configured error types, then adds back doubtful mappings that pass one of three precision rules,
 * filled with their spell-variant columns. The object's mutable DataFrame fields carry state
 * between steps, so load must fill them before doTransformations reads them. save writes the
 * result to a temporary path and copies it onto the input path.
 */
package ai.couture.obelisk.search.archive.refinemapping

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object RemoveBadW2RMappings extends ArgumentsSetterUtils with BaseBlocks{
  var doubtfulMappings: DataFrame = _
  var wrong2RightWordsSpellVariants: DataFrame = _
  var wrong2RightWordsLemmatizedVariants: DataFrame = _
  var wrong2RightWordsPhoneticVariants: DataFrame = _
  var wrong2RightWordsExternalVariants: DataFrame = _
  var errorTypes: Array[String] = _

  /**
    * Set the arguments for the application.
    */
  override def setArguments(): Unit = {
    // With the empty default, the type filter in doTransformations removes no rows.
    errorTypes = setArgument(
      "analyse_error_types",
      Array[String](),
      taskConfigs)
  }

  /**
    * Load the dataframes.
    */
  def load(): Unit = {
    wrong2RightWordsSpellVariants = ParquetToDF.getDF(setInputPath("wrong_to_right_words_spell_variants", taskConfigs))
    wrong2RightWordsLemmatizedVariants = ParquetToDF.getDF(setInputPath("wrong_to_right_words_with_lemmatized_variants", taskConfigs))
    wrong2RightWordsPhoneticVariants = ParquetToDF.getDF(setInputPath("wrong_to_right_words_with_phonetics", taskConfigs))
    wrong2RightWordsExternalVariants = ParquetToDF.getDF(setInputPath("wrong_to_right_words_external_variants", taskConfigs))
    doubtfulMappings = CSVToDF.getDF(setInputPath("doubtful_w2r_precision", taskConfigs))
  }

  /**
    * Do the transformations or the actual business logic
    */
  def doTransformations(): Unit = {
    // The three rules are disjoint on the ratios. For example, wrong 0.3 and right 0.6 pass rule
    // one, wrong 0.7 and right 0.5 pass rule two, and right 0 with catalog counts 5 and 12 passes
    // rule three.
    val doubtfulMappingsFiltered1 = doubtfulMappings.filter(col("ratio_wrong") <= col("ratio_right") && col("ratio_right") > 0)
    val doubtfulMappingsFiltered2 = doubtfulMappings.filter(col("ratio_wrong") > col("ratio_right") && col("ratio_right") >= 0.5)
    val doubtfulMappingsFiltered3 = doubtfulMappings.filter(col("ratio_right") === 0 && col("catalog_wrong_count") < 10 && col("catalog_right_count") >= 10)
    // Deduplicating keeps one row per word pair, so the join below adds each pair only once.
    val doubtfulMappingsFiltered = doubtfulMappingsFiltered1.union(doubtfulMappingsFiltered2).union(doubtfulMappingsFiltered3)
      .dropDuplicates("wrongword", "rightword")

    // The right join keeps every filtered pair, and pairs absent from the spell variants get null
    // in the other columns.
    val doubtfulMappingsWithProps = wrong2RightWordsSpellVariants.join(doubtfulMappingsFiltered.select("wrongword", "rightword"),
      Seq("wrongword", "rightword"),
      "right")

    val allCols = wrong2RightWordsSpellVariants.columns
    // union matches columns by position, so the joined rows are reordered to the spell table's
    // column order.
    wrong2RightWordsSpellVariants = wrong2RightWordsSpellVariants
      .filter(!col("type").isin(errorTypes:_*))
      .union(doubtfulMappingsWithProps.select(allCols.head, allCols.tail:_*))
  }

  /**
    * Save the dataframe to external storage
    */
  def save(): Unit = {
    val spellVariantsPath = setInputPath("wrong_to_right_words_spell_variants", taskConfigs)

    // Spark reads the spell table lazily from this same path, so the result goes to a separate
    // path first.
    DFToParquet.putDF(spellVariantsPath + "temp", wrong2RightWordsSpellVariants)
    HdfsUtils.copy(spellVariantsPath + "temp", spellVariantsPath, true)
  }
}
