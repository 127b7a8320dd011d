package ai.couture.obelisk.search.etl.jiomart.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, explode, length, lower, split, trim}

/**
 * Takes the vocabulary rows of the curated data: keyword is a word from outside the catalogue and
 * synonyms the catalogue word(s) it stands for, several separated by "|". Writes one
 * (externalword, rightword) row a pair, the external vocabulary that FilterExternalVariants joins
 * to the known tokens and makes spell variants of.
 */
object ExtractExternalVocabularyWords extends ArgumentsSetterUtils with BaseBlocks {

  var curatedData: DataFrame = _
  var externalVocabulary: DataFrame = _
  var variant: String = _

  override def setArguments(): Unit = variant = setArgument("variant", "VOCABULARY")

  override def load(): Unit = {
    curatedData = ParquetToDF.getDF(setInputPath("curated_data", taskConfigs))
  }

  override def doTransformations(): Unit = {
    externalVocabulary = curatedData.filter(col("variant") === variant)
      .select(trim(lower(col("keyword"))).as("externalword"), explode(split(lower(col("synonyms")), "\\|")).as("rightword"))
      .withColumn("rightword", trim(col("rightword")))
      .filter(length(col("externalword")) > 0 && length(col("rightword")) > 0)
      .distinct()
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("external_vocabulary_words", "ExternalVocabularyWords", taskConfigs), externalVocabulary)
  }
}
