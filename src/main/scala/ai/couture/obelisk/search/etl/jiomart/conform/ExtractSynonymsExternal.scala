package ai.couture.obelisk.search.etl.jiomart.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_set, concat_ws, explode, length, lower, split, trim}

/**
 * Takes the synonym rows of the curated vocabulary (keyword and its synonyms, several separated by
 * "|") and writes one CSV row a token with all its synonyms joined by "|", the form that the
 * external_synonyms readers split, also copied beside the other synonym files.
 */
object ExtractSynonymsExternal extends ArgumentsSetterUtils with BaseBlocks {

  var curatedData: DataFrame = _
  var externalSynonyms: DataFrame = _
  var variant: String = _

  override def setArguments(): Unit = variant = setArgument("variant", "SYNONYMS")

  override def load(): Unit = {
    curatedData = ParquetToDF.getDF(setInputPath("curated_data", taskConfigs))
  }

  override def doTransformations(): Unit = {
    externalSynonyms = curatedData.filter(col("variant") === variant)
      .select(trim(lower(col("keyword"))).as("token"), explode(split(lower(col("synonyms")), "\\|")).as("synonym"))
      .withColumn("synonym", trim(col("synonym")))
      .filter(length(col("synonym")) > 0 && col("token") =!= col("synonym"))
      .groupBy("token")
      .agg(concat_ws("|", collect_set("synonym")).as("synonyms"))
  }

  override def save(): Unit = {
    val basePath = setOutputPath("external_synonyms", "ExternalSynonyms", taskConfigs)
    val finalPath = setOutputPath("synonyms_base_path", "Synonyms", taskConfigs)
    DFToCSV.putDFSingleFile(externalSynonyms, basePath, "external-synonyms.csv")
    HdfsUtils.copy(s"$basePath/external-synonyms.csv", s"$finalPath/external-synonyms.csv")
  }
}
