/*
 * Reads raw graph recommendations from JSON, flattens each record's medicines array into one row
 * per medicine with its item id, score and store id, and ranks medicines per branch by descending
 * score before writing Parquet. The two fields carry data between steps, so load,
 * doTransformations and save must run in that order.
 */
package ai.couture.obelisk.pharma.predict.graph

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, JsonToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, row_number}
import org.apache.spark.sql.types.DoubleType

object StandardizeGraphOutput extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs; doTransformations reads it.
   */
  private var rawGraphOutput: DataFrame = _
  private var graphOutputWithRank: DataFrame = _

  def load(): Unit = {
    rawGraphOutput =
      JsonToDF.getDF(setInputPath("raw_graph_output", taskConfigs))
  }

  def doTransformations(): Unit = {
    // Explode drops records whose medicines array is empty or null.
    var temp = rawGraphOutput
      .withColumn("medicines", functions.explode(col("medicines")))

    temp = temp
      .withColumn(Constants.STANDARD_COL_NAMES.SAP_ID, col("medicines.itemId"))
      .withColumn("score", col("medicines.score"))
      .withColumn(Constants.STANDARD_COL_NAMES.BR_CODE, col("s.storeid"))
      .withColumn("score", col("score").cast(DoubleType))

    // Rows with a NaN score, or a null one, fail this filter and are dropped.
    temp = temp
      .select(Constants.STANDARD_COL_NAMES.SAP_ID, "score",Constants.STANDARD_COL_NAMES.BR_CODE)
      .filter(col("score") =!= "NaN")

    // Rank medicines by score within each branch, highest first
    val rankFunc =
      Window.partitionBy(Constants.STANDARD_COL_NAMES.BR_CODE).orderBy(functions.desc("score"))
    // Ties get distinct numbers: scores 0.9, 0.7, 0.7 rank 1, 2, 3, with tied order not fixed.
    graphOutputWithRank = temp.withColumn("rank", row_number().over(rankFunc))
  }

  def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("processed_graph_output","processedGraphOutput", taskConfigs), graphOutputWithRank)
  }

}
