package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object AnalyseZSR extends ArgumentsSetterUtils with BaseBlocks {

  var df: DataFrame = _
  var searchResponseColumn: String = _
  var keyToCheck: String = _

  /**
   * set the inputs from user and config file
   */
  override def setArguments(): Unit = {
    searchResponseColumn = setArgument("search_response_column", "response", this.taskConfigs)
    keyToCheck = setArgument("key_to_check", "colorGroup_String", this.taskConfigs)
  }

  /**
   * loads the read data path to a dataframe
   */
  def load(): Unit = {
    df = ParquetToDF.getDF(setInputPath("qdrant_cache", taskConfigs))
  }

  /**
   * Keeps only the rows whose search response has an empty array for the checked key
   */
  def doTransformations(): Unit = {
    // Matches the key only as the first field right after "{", with an empty array value;
    // {"colorGroup_String": []} matches, but {"a":1,"colorGroup_String":[]} does not. The key is
    // spliced in as regex, so metacharacters in it take effect.
    val pattern = "\\{\\s*\"" + keyToCheck + "\"\\s*:\\s*\\[\\s*\\]"
    // rlike matches anywhere in the string; null responses are dropped.
    df = df.filter(col(searchResponseColumn).rlike(pattern))
  }

  /**
   * persists the transformed dataframe to the specified path
   */
  def save(): Unit = {
    val outputPath = setOutputPath("zsr_queries", "zsr_queries", this.taskConfigs)
    DFToParquet.putDF(outputPath, df)
  }
}
