/*
 * Loads curated parquet rows, keeps the "UK TO US" ones as lowercased uk/american word pairs, and
 * writes them to one CSV that is then copied to the shared synonyms folder. The steps pass data
 * through the object's vars, so load must run before doTransformations, and that before save.
 */
package ai.couture.obelisk.search.etl.jiomart.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lower}

object ExtractUKAndUSTerminology extends ArgumentsSetterUtils with BaseBlocks {

  var curatedData: DataFrame = _
  var ukusMapping: DataFrame = _

  override def load(): Unit = {
    curatedData = ParquetToDF.getDF(setInputPath("curated_data", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Matching on variant is exact and case-sensitive. coalesce(1) merges the result into one
    // partition ahead of the single-file CSV write.
    ukusMapping = curatedData.filter(col("variant") === "UK TO US").
      select(lower(col("keyword")).as("uk"), lower(col("synonyms")).as("american")).coalesce(1)
  }

  override def save(): Unit = {
    val basePath = setOutputPath("synonyms_ukus", "Synonyms_ukus", taskConfigs)
    val finalPath = setOutputPath("synonyms_base_path", "Synonyms", taskConfigs)
    DFToCSV.putDFSingleFile(ukusMapping, basePath, "uk-to-us-eng.csv")
    // Runs after the write, because it copies the file just written under basePath.
    HdfsUtils.copy(s"$basePath/uk-to-us-eng.csv", s"$finalPath/uk-to-us-eng.csv")
  }
}
