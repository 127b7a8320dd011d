/*
 * Combines several models' maximum-quantity predictions into one weighted ensemble. load reads
 * each model's predictions, scales them by that model's weight and outer-joins them into
 * overallPredictions. doTransformations sums the weighted columns into ensemble, and save writes
 * it out. These steps share the object's vars, so they must run in order after setArguments.
 */
package ai.couture.obelisk.pharma.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object EnsembleMaxQtyPredictions extends ArgumentsSetterUtils with BaseBlocks {

  var models: Array[String] = _
  var weights: Array[Double] = _
  var baseDir: String = _
  var overallPredictions: DataFrame = _
  var ensemble: DataFrame = _


  override def setArguments(): Unit = {
    models = setArgument("models", Array("LR", "XGB", "DT", "NN"), args = taskConfigs)
    // Weights match models by position, so there must be at least one weight per model.
    weights = setArgument("weights", Array(0.25, 0.25, 0.25, 0.25), args = taskConfigs)
    baseDir = setArgument("base_dir", "/data/retail/pharma/processed/model/MLModels/ActiveStores", args = taskConfigs)
  }

  override def load(): Unit = {
    // Each model's prediction becomes its own weighted column, then all models are joined together
    overallPredictions = models.zipWithIndex.map { t =>
      ParquetToDF.getDF(baseDir + "/" + t._1 + "/predictions")
        .withColumn("max_qty", col("prediction_final")).withColumnRenamed("max_qty", t._1)
        .drop("Algorithm", "prediction_final")
        .withColumn(t._1, col(t._1) * lit(weights(t._2)))

    }.reduce { (df1, df2) =>
      // reduce fails if models is empty. After the fill, a row that one model lacks gets 0 there,
      // so that model adds nothing.
      df1
        .join(df2
          , Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "min_qty"), "outer")
        .na
        .fill(0L)
    }
  }

  override def doTransformations(): Unit = {
    overallPredictions = overallPredictions.withColumn("max_qty", lit(0))
    // With the default weights, predictions of 4, 5, 6 and 7 sum to 5.5.
    ensemble = models.foldLeft(overallPredictions)((memoDF, atts) => memoDF.withColumn("max_qty", col("max_qty") + col(atts)))
    // The unrounded sum is kept as prediction_final, while max_qty is rounded up, so 5.5 becomes
    // 6.
    ensemble = ensemble.withColumn("prediction_final", col("max_qty"))
      .withColumn("max_qty", ceil(col("max_qty")))
      .withColumn("Algorithm", lit("Ensemble"))
      .select("Algorithm", STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "min_qty", "max_qty", "prediction_final")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("ensemble_predictions", "predictions", taskConfigs), ensemble, Array(STANDARD_COL_NAMES.BR_CODE))
  }

}
