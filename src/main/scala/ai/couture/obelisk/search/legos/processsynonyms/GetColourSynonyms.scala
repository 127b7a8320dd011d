/*
 * Builds a table that links vocabulary words to the synonyms of the colour shade they name. load
 * fills the shared object fields with colour shades and the rightwords table. setArguments sets
 * the lemmatizer model path. doTransformations keeps colour or entity-less words and matches them
 * to shades in three ways: letters only, with an "ish"/"y" suffix removed, or by lemma. save
 * writes the result, so calls must run load, setArguments, doTransformations, save.
 */
package ai.couture.obelisk.search.legos.processsynonyms

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.nlp.semanticsearch.Lemmatizer
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.HyperParams.Models
import ai.couture.obelisk.search.Schemas.entitiesSchema
import com.johnsnowlabs.nlp.annotator.LemmatizerModel
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, concat_ws, from_json, lit, regexp_replace}

object GetColourSynonyms extends ArgumentsSetterUtils with BaseBlocks {
  var coloursData: DataFrame = _
  var rightWords: DataFrame = _
  var colourSynonyms: DataFrame = _
  var lemmatizerModelPath: String = ""

  def load(): Unit = {
    coloursData = ParquetToDF.getDF(setInputPath("colours_with_synonyms", taskConfigs))
    rightWords = ParquetToDF.getDF(setInputPath("rightwords", taskConfigs))
  }

  override def setArguments(): Unit = {
    lemmatizerModelPath = setArgument("lemmatizer_model_path", Models.LEMMATIZER_MODEL_PATH);
  }

  def doTransformations(): Unit = {
    val all_columns = rightWords.columns.toList
    // Tables without entity data get an all_entities column parsed with entitiesSchema, so the
    // getField call below still resolves.
    if (!all_columns.contains("all_entities")) {
      rightWords = rightWords.withColumn("all_entities", from_json(lit(""), entitiesSchema))
    }

    // Keep non-brand colour words, or words without any entity information
    rightWords = rightWords
      .withColumn("all_entities", concat_ws(" ", col("all_entities").getField("attribute_name")))
      .filter(!col("is_pure_brand") && col("all_entities").contains("color") || col("all_entities") === "")
      .select("rightword")
    // Match colour shades either on letters only or after stripping an "ish"/"y" suffix
    colourSynonyms = rightWords
      .withColumn("canonical_rightword", regexp_replace(col("rightword"), "[^a-z]+", ""))
      .withColumn("base_rightword", regexp_replace(col("rightword"), "ish$|y$", ""))
      .join(broadcast(coloursData), col("canonical_rightword") === col("color_shade") || col("base_rightword") === col("color_shade"))
      .drop("canonical_rightword", "base_rightword", "color_shade")
    // The lemma route keeps only words whose lemma differs from the word, such as a plural form
    // reduced to a shade.
    val lemmaModel = LemmatizerModel.load(lemmatizerModelPath)
    val lemma_data = rightWords
      .transform(Lemmatizer.getLemmatizedData(lemmaModel, "rightword", "lemmatized_rightword"))
      .filter(col("rightword") =!= col("lemmatized_rightword"))
      .join(coloursData, col("lemmatized_rightword") === col("color_shade"))
      .drop("lemmatized_rightword", "color_shade")
    // distinct drops rows that both the suffix and lemma routes found.
    colourSynonyms = UnionFunctions.customUnion(colourSynonyms, lemma_data)("rightword", "color_synonyms").distinct
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("colour_synonyms", "ColourSynonyms"), colourSynonyms)
  }

}
