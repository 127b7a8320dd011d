package ai.couture.obelisk.search.etl.jiomart.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Variants.generateBrandAcronyms
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, length, when}

/**
 * Makes acronyms of the multi-word brands ("marks and spencer" gives "ms", "m&s" and "mns") that
 * are not already a phrase key, and writes them as the brand acronyms CSV that GenerateBrandChunks
 * reads: phrase_key (the acronym), phrase (the brand) and is_acronym, "1" for acronyms of two or
 * more characters and "0" for those that shrink to one.
 */
object ExtractBrandAcronyms extends ArgumentsSetterUtils with BaseBlocks {

  var brands: DataFrame = _
  var phrases: DataFrame = _
  var brandAcronyms: DataFrame = _

  override def load(): Unit = {
    brands = ParquetToDF.getDF(setInputPath("brands", taskConfigs)).select("brandname").distinct()
    phrases = ParquetToDF.getDF(setInputPath("phrases", taskConfigs))
  }

  override def doTransformations(): Unit = {
    brandAcronyms = brands.transform(generateBrandAcronyms(phrases))
      .withColumn("is_acronym", when(length(col("phrase_key")) > 1, "1").otherwise("0"))
      .select("phrase_key", "phrase", "is_acronym")
  }

  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("brand_acronyms", "BrandAcronyms", taskConfigs), brandAcronyms.coalesce(1))
  }
}
