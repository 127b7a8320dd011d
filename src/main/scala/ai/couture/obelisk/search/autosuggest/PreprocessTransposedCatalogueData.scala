/*
 * Lowercases every attribute value in the transposed catalogue, cleans the values of two
 * attributes and writes the result to Parquet. load, doTransformations and save share the
 * transposedCatalogue field, so they must run in that order. Rows for all other attributes pass
 * through unchanged.
 */
package ai.couture.obelisk.search.autosuggest

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.io.DFToParquet
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{lower, col, regexp_replace}

object PreprocessTransposedCatalogueData extends ArgumentsSetterUtils with BaseBlocks {
  var transposedCatalogue: DataFrame = _

  def load(): Unit = {
    transposedCatalogue = ParquetToDF.getDF(setInputPath("transposed_catalogue_data", taskConfigs))
      .withColumn("attributevalue",lower(col("attributevalue")))
  }
  def doTransformations(): Unit = {
// Cleanse suggestions for Attribute named BrickPrimaryColor_EN_string_mv
    var temp1 = this.transposedCatalogue.filter(col("attributename") === "brickprimarycolor_en_string_mv")
      .withColumn("attributevalue",regexp_replace(col("attributevalue"),"^[A-Za-z]*[0-9]+[A-Za-z]*$",""))
    // The original rows for this attribute are removed and the cleaned copies are appended. Both
    // frames come from the same source, so the positional union lines up the columns.
    this.transposedCatalogue = this.transposedCatalogue.filter(col("attributename") =!= "brickprimarycolor_en_string_mv")
    this.transposedCatalogue = this.transposedCatalogue.union(temp1)

// Cleanse suggestions for Attribute named BrickLength_EN_string_mv
    temp1 = this.transposedCatalogue.filter(col("attributename") === "bricklength_en_string_mv")
      .filter(!col("attributevalue").rlike("^.*[0-9]+.*$"))
    this.transposedCatalogue = this.transposedCatalogue.filter(col("attributename") =!= "bricklength_en_string_mv")
    this.transposedCatalogue = this.transposedCatalogue.union(temp1)

  }
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("modified_transposed_data", "ModifiedTransposedData", taskConfigs),transposedCatalogue)
  }
}
