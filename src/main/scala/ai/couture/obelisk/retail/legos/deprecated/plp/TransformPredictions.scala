/*
 * Turns pairwise product predictions from Parquet into the product pairs that win their comparison
 * within each brick and cluster, and writes them back to Parquet. The object's fields carry state
 * between steps, so setArguments must run before load, then doTransformations, then save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, concat_ws, lit, udf}

object TransformPredictions extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Both paths stay null until setArguments fills them.
   */
  var predDataInpPath, predDataOutPath: String = _
  var predDataInp, predDataOut: DataFrame = _

  def load(): Unit = {
    predDataInp = ParquetToDF.getDF(predDataInpPath)
  }

  def setArguments(): Unit = {
    predDataInpPath = setInputPath("predDataInp")
    predDataOutPath = setOutputPath("predDataOut", "predDataOut")
  }

  /**
   * The output holds ijMap, brick and cluster columns; ijMap joins the two ids with "_". For
   * example, if (a,b) scores 0.7 and (b,a) scores 0.4, then a_b sums to 0.3 and is kept, while b_a
   * sums to -0.3 and is dropped.
   */
  def doTransformations(): Unit = {
    // Takes the second vector entry, so [0.3, 0.7] gives 0.7; vectors with fewer than two entries
    // fail.
    val probOfClass1 = udf((arr: Vector) => arr(1))

    predDataOut = predDataInp
      .select("productid_i", "productid_j", Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID, "prediction")
      .withColumn("y_test", probOfClass1(col("prediction")))
      .drop("prediction")

    // Each pair is added once as (i, j) with its score and once swapped with the negated score;
    // only the direction whose summed score stays positive is kept.
    predDataOut = union(
      predDataOut,
      predDataOut.selectExpr("productid_i as productid_j", "productid_j as productid_i", s"${Constants.STANDARD_COL_NAMES.BRICKID} as ${Constants.STANDARD_COL_NAMES.BRICKID}", s"${Constants.STANDARD_COL_NAMES.CLUSTERID} as ${Constants.STANDARD_COL_NAMES.CLUSTERID}", "y_test as y_test")
        .withColumn("y_test", lit(-1) * col("y_test"))
    )
      .withColumn("ijMap", concat_ws("_", col("productid_i"), col("productid_j")))
      .select("ijMap", Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID, "y_test")
      .groupBy("ijMap", Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(functions.sum("y_test").as("y_test"))
      .filter(col("y_test") > 0)
      .drop("y_test")

  }

  /**
   * predDataOut is null unless doTransformations has already run.
   */
  def save(): Unit = {
    DFToParquet.putDF(predDataOutPath, predDataOut)
  }

}
