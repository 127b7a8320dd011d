/*
 * Reads word-to-rightword mappings from parquet and writes two subsets: rows that are already
 * correct, and plural_extend or category_corrected rows whose wrongword is itself some rightword.
 * load fills W2R, doTransformations derives both outputs from it and save writes them, so they
 * must run in that order, since the fields start null.
 */
package ai.couture.obelisk.search.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object SegregateAlreadyCorrectMappings extends ArgumentsSetterUtils with BaseBlocks {
  var W2R: DataFrame = _
  var candidateAlreadyCorrectMappings: DataFrame = _
  var fullyCorrect: DataFrame = _

  override def load(): Unit = {
    W2R = ParquetToDF.getDF(setInputPath("w2r_mappings", taskConfigs))
  }

  override def doTransformations(): Unit = {
    //here we get the words which are already correct
    fullyCorrect = W2R.filter(col("wrongword") === col("rightword") || col("type").isin(
      "rightword", "manually_tagged"
    ))
    // The left join and non-null filter below keep a mapping only if its wrongword appears among
    // these distinct rightwords. For example, "shirts" to "shirt" is kept when another row maps
    // something to "shirts".
    val rightwords = W2R.select(col("rightword").as("catalogue_word"))
      .dropDuplicates().persist()
    // here we are collecting the r1r2 mappings
    val R1R2Mappings = W2R.filter(col("type").isin(
      "plural_extend", "category_corrected"
    )).join(
      rightwords, col("wrongword") === col("catalogue_word"), "left"
    ).filter(col("catalogue_word").isNotNull)
    //here we get the columns from the r1r2 mappings
    candidateAlreadyCorrectMappings = R1R2Mappings.select("wrongword", "rightword","count")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("fully_correct_mappings", "FullyCorrectMappings", taskConfigs), fullyCorrect)
    DFToParquet.putDF(setOutputPath("r1r2_mappings", "R1R2Mappings", taskConfigs), candidateAlreadyCorrectMappings)
  }

}
