/*
 * Reads one quantity prediction table and writes three copies with quantity bounds computed from
 * prediction_final: a max of twice it, a max of three times it, and a band from twice to three
 * times. The fields carry data from load through doTransformations to save, so those must run in
 * that order.
 */
package ai.couture.obelisk.pharma.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object CreateQuantityPredictionVariants extends ArgumentsSetterUtils with BaseBlocks {

  var quantityPrediction: DataFrame = _
  var variant1: DataFrame = _
  var variant2: DataFrame = _
  var variant3: DataFrame = _

  override def load(): Unit = {
    quantityPrediction = ParquetToDF.getDF(setInputPath("quantity_prediction", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Each bound is rounded up with ceil, so a prediction of 1.2 gives max_qty 3 (from 2.4), and a
    // null prediction gives a null bound.
    variant1 =
      quantityPrediction
        .withColumn("max_qty", ceil(col("prediction_final") * lit(2.0)))

    variant2 =
      quantityPrediction
        .withColumn("max_qty", ceil(col("prediction_final") * lit(3.0)))

    // For a prediction of 1.2, min_qty is 3 (ceil 2.4) and max_qty is 4 (ceil 3.6).
    variant3 =
      quantityPrediction
        .withColumn("max_qty", ceil(col("prediction_final") * lit(3.0)))
        .withColumn("min_qty", ceil(col("prediction_final") * lit(2.0)))

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("variant1", "predictions_times_2", taskConfigs), variant1)
    DFToParquet.putDF(setOutputPath("variant2", "predictions_times_3", taskConfigs), variant2)
    DFToParquet.putDF(setOutputPath("variant3", "predictions_2x_3x", taskConfigs), variant3)
  }

}
