/*
 * Compares a fashion dictionary with a list of right words, both read from Parquet, and writes the
 * dictionary-only words plus a small table of counts. The three steps share state through the
 * object's fields. load must run first, then doTransformations, and save runs last, since each
 * step reads the fields filled by the one before.
 */
package ai.couture.obelisk.search.legos.fashiondictionary

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SaveMode}

object FashionDictionaryAnalysis extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * Each of these stays null until load or doTransformations assigns it.
   */
  var nonAjioFashionDictionary:DataFrame = _
  var AjioRightwords:DataFrame = _
  var BrandDictionary:DataFrame = _
  var newWords:DataFrame = _
  var Statistics:DataFrame = _
  var w2rNewMappings:DataFrame = _
  val spark = SparkConfig.getSparkSession()

  def load(): Unit = {
    nonAjioFashionDictionary = ParquetToDF.getDF(setInputPath("fashion_dictionary", taskConfigs))
    AjioRightwords = ParquetToDF.getDF(setInputPath("right_words", taskConfigs))
    w2rNewMappings = ParquetToDF.getDF(setInputPath("w2r_mappings", taskConfigs))

  }

  def doTransformations(): Unit =  {

    import spark.implicits._

    // Right words present only in the Ajio list: the right join leaves is_pure_brand null where the dictionary has no match
    var ajioMissingWords = nonAjioFashionDictionary.select("rightword",  "is_pure_brand").
      join(AjioRightwords.select("rightword"), Seq("rightword"), "right")

    ajioMissingWords = ajioMissingWords.filter(col("is_pure_brand").isNull)

    // Dictionary words with no match in the Ajio right words
    newWords = nonAjioFashionDictionary.select("rightword")
      .join(AjioRightwords.select("rightword", "is_pure_brand"), Seq("rightword"),"left")
    newWords = newWords.filter(col("is_pure_brand").isNull)

    // Both sides keep only rows where is_pure_brand is false, so brands, and rows whose flag is
    // null, drop out before the left join.
    var newWordsNoBrands = nonAjioFashionDictionary.filter(!col("is_pure_brand")).select("rightword")
      .join(AjioRightwords.filter(!col("is_pure_brand")).select("rightword", "is_pure_brand"), Seq("rightword"),"left")

    newWordsNoBrands = newWordsNoBrands.filter(col("is_pure_brand").isNull)

    // Each count() runs its own Spark job. The counts become strings so that every row fits one
    // two-column string table.
    Statistics = Seq(("Total Fashion Dictionary", nonAjioFashionDictionary.count().toString),
      ("Total ajio right words",AjioRightwords.count().toString),
      ("New words from FD", newWords.count().toString),
      ("New words without brands",newWordsNoBrands.count().toString),
      ("ajio missing right words", ajioMissingWords.count().toString),
      ("w2r New Mappings", w2rNewMappings.count().toString))
      .toDF( "description", "values")

  }

  def save(): Unit = {

    DFToParquet.putDF(setOutputPath("new_words", "newFashionWords", taskConfigs), newWords)
    // coalesce(1) writes the CSV as a single part file, and Overwrite replaces any earlier
    // summary.
    DFToCSV.putDF(setOutputPath("statistics", "FashionSummary", taskConfigs), Statistics.coalesce(1), saveMode = SaveMode.Overwrite)

  }
}
