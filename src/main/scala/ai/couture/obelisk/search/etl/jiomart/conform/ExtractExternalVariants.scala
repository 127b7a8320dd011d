package ai.couture.obelisk.search.etl.jiomart.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, lower, trim}
import org.apache.spark.sql.types.StringType

/**
 * Takes the curated word mappings whose variant is one of the mapping types (keyword is the
 * external word, synonyms the right word) and writes them as the manually tagged words CSV that
 * FilterExternalVariants reads: externalword, rightword, mapping_type and an empty "dropThese?".
 */
object ExtractExternalVariants extends ArgumentsSetterUtils with BaseBlocks {

  var curatedData: DataFrame = _
  var externalVariants: DataFrame = _
  var mappingTypes: Array[String] = _

  override def setArguments(): Unit = mappingTypes = setArgument("mapping_types", Array("W 2 R", "R1 2 R2"))

  override def load(): Unit = {
    curatedData = ParquetToDF.getDF(setInputPath("curated_data", taskConfigs))
  }

  override def doTransformations(): Unit = {
    externalVariants = curatedData.filter(col("variant").isin(mappingTypes: _*))
      .select(trim(lower(col("keyword"))).as("externalword"), trim(lower(col("synonyms"))).as("rightword"),
        col("variant").as("mapping_type"), lit(null).cast(StringType).as("dropThese?"))
      .filter(col("externalword") =!= col("rightword"))
      .dropDuplicates("externalword")
  }

  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("manually_tagged_words", "ManuallyTaggedWords", taskConfigs), externalVariants.coalesce(1))
  }
}
