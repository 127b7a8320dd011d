/*
 * Reads a Parquet table of phrases, counts the tokens in each phrase, and writes those counts to
 * CSV; load, doTransformations and save share the two fields and must run in that order.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, size, split}

object PhraseCount extends ArgumentsSetterUtils with BaseBlocks {

  var phrases_df: DataFrame = _
  var op_df: DataFrame = _
  override def load(): Unit ={
    phrases_df = ParquetToDF.getDF(setInputPath("phrases_path", taskConfigs))
  }
  override def doTransformations(): Unit = {
    // Adjacent separators yield empty tokens that size still counts, so "a, b" becomes
    // ["a","","b"], length 3.
    val df2 = phrases_df.select(split(col("phrase"),"[-+*/=&,. ]").as("tokens")).drop("phrase")
    op_df = df2.select(size(col("tokens")).as("length_of_tokens"))
    // The grouped counts are only printed; save writes op_df, which holds one ungrouped row per
    // phrase.
    op_df.groupBy("length_of_tokens").count().show()

  }
  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("phrases_info_path","phrase_frequency",taskConfigs),op_df)
  }

}
