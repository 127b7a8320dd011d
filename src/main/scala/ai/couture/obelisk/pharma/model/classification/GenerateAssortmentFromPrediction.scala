/*
 * Builds a per-branch product assortment from classification predictions. load reads the
 * predictions and per-branch thresholds, doTransformations keeps each branch's top-ranked
 * products, and save writes them, so the three must run in that order.
 */
package ai.couture.obelisk.pharma.model.classification

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.ALGORITHM
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{asc, col, desc, lit, row_number}

object GenerateAssortmentFromPrediction extends ArgumentsSetterUtils with BaseBlocks {

  var predictions: DataFrame = _
  var thresholds: DataFrame = _
  var assortment: DataFrame = _

  override def load(): Unit = {
    predictions = ParquetToDF.getDF(setInputPath("predictions"))
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE, "probability")

    thresholds = ParquetToDF.getDF(setInputPath("thresholds"))
      .select(STANDARD_COL_NAMES.BR_CODE, "threshold")
  }

  override def doTransformations(): Unit = {
    // Ties in probability break by SAP_ID ascending, so ranks are unique: 0.9 for B and 0.7 for
    // both C and A give B 1, A 2, C 3. The inner join drops branches that have no threshold row.
    assortment = predictions
      .withColumn("rank", row_number().over(
        Window
          .partitionBy(STANDARD_COL_NAMES.BR_CODE)
          .orderBy(desc("probability"), asc(STANDARD_COL_NAMES.SAP_ID))
      ))
      .join(thresholds, Seq(STANDARD_COL_NAMES.BR_CODE))
      // keep only the top-ranked products per branch, up to the branch threshold
      .filter(col("rank") <= col("threshold"))
      .withColumn("min_qty", lit(3))
      .withColumn("max_qty", lit(40))
      .withColumn(ALGORITHM, lit("classification"))
      .select(ALGORITHM, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE, "min_qty", "max_qty")
  }

  /**
   * Writes the five-column assortment, so doTransformations must have run first.
   */
  override def save(): Unit =
    DFToParquet.putDF(setOutputPath("assortment", "model/classification/variant | temp/assortment"), assortment)

}
