package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.ColumnFunctions.renameMultipleColumns
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, lit}

object TransformNumericalIdToRILId extends ArgumentsSetterUtils with BaseBlocks {

  var mapper: DataFrame = _
  var similarsOutput : DataFrame = _
  var transformedSimilarsOutput : DataFrame = _
  var scoreType: String = _
  var outputPathDir: String = _
  /**
   * All variable assignments should be made here
   */
  override def setArguments(): Unit = {
    scoreType = setArgument("scoreType", "")
    outputPathDir = setOutputPath("similar_items", "temp", taskConfigs)
    // The defaults passed above act as sentinels, so still seeing either one means the argument
    // was not supplied, and the task stops before loading anything.
    if(scoreType == "" || outputPathDir == "temp") {
      throw new IllegalArgumentException("CTR 103: scoreType or outputPath cant be empty")
    }
  }

  /**
   * All data loading, DataFrame creation should be done here
   * No data modification is allowed here
   */
  override def load(): Unit = {
    mapper = ParquetToDF.getDF(setInputPath( "live_products2numericalid_map", taskConfigs))
    similarsOutput = ParquetToDF.getDF(setInputPath("item_similar_items", taskConfigs))
  }

  /**
   * All data transformation including general data transformation
   * are to be performed here. The function can be sub-divided but everything should happen here
   */
  override def doTransformations(): Unit = {

    // Both joins are inner, so a pair is dropped when its id or its simid has no mapper row at the
    // same group level. The second join renames the mapper's columns so the same table also maps
    // simid to the similar item id. Broadcasting assumes the mapper fits in executor memory.
    transformedSimilarsOutput = similarsOutput
      .join(broadcast(mapper), Seq("id", Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .join(
        broadcast(
          mapper
            .transform(df =>
              renameMultipleColumns(
                Map("id" -> "simid", Constants.STANDARD_COL_NAMES.ITEM_ID -> SIMILAR_ITEM_ID))(
                df))),
        Seq("simid", Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      )
      .drop("id", "simid")
      .withColumn(Constants.STANDARD_COL_NAMES.SCORE_TYPE, lit(scoreType))
  }
  /**
   * All data writing operation to be performed here
   * No transformation is allowed here
   */
  override def save(): Unit = {
    DFToParquet.putDF(outputPathDir, transformedSimilarsOutput)
  }
}
