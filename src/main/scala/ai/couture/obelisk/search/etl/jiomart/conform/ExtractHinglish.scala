package ai.couture.obelisk.search.etl.jiomart.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_set, explode, length, lower, split, trim}

/**
 * Takes the Hinglish rows of the curated vocabulary: keyword is the English word and synonyms its
 * Hinglish translations, several separated by "|". Writes one (Word, Hinglish Translation) row a
 * pair as CSV, the form FilterExternalVariants reads, and the translations gathered per word.
 */
object ExtractHinglish extends ArgumentsSetterUtils with BaseBlocks {

  var curatedData: DataFrame = _
  var hinglishVariants: DataFrame = _
  var hinglishSynonyms: DataFrame = _
  var variant: String = _

  override def setArguments(): Unit = variant = setArgument("variant", "HINGLISH")

  override def load(): Unit = {
    curatedData = ParquetToDF.getDF(setInputPath("curated_data", taskConfigs))
  }

  override def doTransformations(): Unit = {
    hinglishVariants = curatedData.filter(col("variant") === variant)
      .select(trim(lower(col("keyword"))).as("Word"),
        explode(split(lower(col("synonyms")), "\\|")).as("Hinglish Translation"))
      .withColumn("Hinglish Translation", trim(col("Hinglish Translation")))
      .filter(length(col("Hinglish Translation")) > 0 && col("Word") =!= col("Hinglish Translation"))
      .distinct()
    hinglishSynonyms = hinglishVariants.groupBy(col("Word").as("word"))
      .agg(collect_set("Hinglish Translation").as("synonyms"))
  }

  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("hinglish_variants", "HinglishVariants", taskConfigs), hinglishVariants.coalesce(1))
    DFToParquet.putDF(setOutputPath("hinglish_synonyms", "HinglishSynonyms", taskConfigs), hinglishSynonyms)
  }
}
