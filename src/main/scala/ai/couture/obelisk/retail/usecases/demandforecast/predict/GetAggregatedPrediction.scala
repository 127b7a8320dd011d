/*
 * Joins model predictions and actual test quantities to queries through a shared product id, sums
 * both quantities per query and writes each query's percentage error as CSV. The object's fields
 * start unset, so load, then doTransformations, then save must run in that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.DoubleType

object GetAggregatedPrediction extends ArgumentsSetterUtils with BaseBlocks{
  var predictionData: DataFrame = _
  var yTestData: DataFrame = _
  var queryProductData: DataFrame = _
  var finalres: DataFrame = _

  override def setArguments(): Unit = {}

  def load(): Unit = {
    // Both quantity columns are cast to double so that the sums and the error division produce
    // fractional results.
    predictionData = ParquetToDF.getDF(setInputPath("prediction_path", taskConfigs)).withColumn("predictionyQuantity", col("predictionyQuantity").cast(DoubleType))
    yTestData = ParquetToDF.getDF(setInputPath("y_test_path", taskConfigs)).withColumn("yQuantity", col("yQuantity").cast(DoubleType))
    queryProductData = ParquetToDF.getDF(setInputPath("query_product_path", taskConfigs))
  }

  /**
   * Inner joins drop products missing from any of the three inputs; for example, a prediction sum
   * of 110 against an actual sum of 100 gives an error of 10.
   */
  def doTransformations(): Unit = {
    // percentage error of the summed prediction against the summed actual quantity per query
    finalres = queryProductData.join(predictionData, Seq(STANDARD_COL_NAMES.PRODUCTID)).join(yTestData, Seq(STANDARD_COL_NAMES.PRODUCTID))
      .groupBy("query")
      .agg(sum("predictionyQuantity").as("predictionyQuantity"), sum("yQuantity").as("yQuantity")).withColumn("error", (col("predictionyQuantity") - col("yQuantity")) / col("yQuantity") * 100)
  }

  def save(): Unit = {
    // Repartitioning to one partition writes the result as a single CSV part.
    DFToCSV.putDF(setOutputPath("error_path", "error_path", taskConfigs), finalres.repartition(1))
  }

}
