/*
 * Builds dashboard min and max quantity predictions for every branch and SAP pair in an
 * assortment. The load step reads the assortment (BR_CODE and SAP_ID only) and the predictions
 * from parquet. The transform step left-joins them and fills defaults, and the save step writes
 * the result partitioned by BR_CODE. The three vars carry data between these steps, so they must
 * run in that order.
 */
package ai.couture.obelisk.pharma.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import org.apache.spark.sql.functions.{col, when}
import org.apache.spark.sql.DataFrame

object GetMaxQtyPredsForDashboardAssortment extends ArgumentsSetterUtils with BaseBlocks {

  import Constants.STANDARD_COL_NAMES._

  var assortment: DataFrame = _
  var predictions: DataFrame = _
  var finalPredictions: DataFrame = _

  override def setArguments(): Unit = {}

  override def load(): Unit = {
    assortment = ParquetToDF.getDF(setInputPath("assortment_path", taskConfigs))
      .select(BR_CODE, SAP_ID)

    predictions = ParquetToDF.getDF(setInputPath("predictions_path", taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Uses the first distinct Algorithm value for filling; head() throws if predictions has no
    // rows.
    val algo: String = predictions.select("Algorithm").distinct().head().getString(0)
    // A pair with no prediction gets algo, min_qty 1 and max_qty 2, and a max_qty of 1 becomes 2.
    finalPredictions = assortment.join(predictions, Seq(BR_CODE, SAP_ID), "left")
      .withColumn("max_qty", when(col("max_qty") === 1, 2).otherwise(col("max_qty")))
      .na.fill(algo, Seq("Algorithm"))
      .na.fill(1, Seq("min_qty"))
      .na.fill(2, Seq("max_qty"))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("dashboard_predictions_path", "DashboardPredictions", taskConfigs),
      finalPredictions.repartition(Array(BR_CODE).map(col): _*),
      Array(BR_CODE))
  }

}
