/*
 * Builds a final weekly quantity forecast for every medicine–store pair by averaging the outputs
 * of many forecasting algorithms. setArguments must run first, because load uses the column lists
 * it sets. Next, load reads the per-algorithm predictions and the distinct store and medicine
 * keys. doTransformations then builds the full pair grid, averages the algorithm columns and
 * attaches quantity bounds, and save writes the result as Parquet.
 */
package ai.couture.obelisk.pharma.predict
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, ceil, col, expr, lit}
import org.apache.spark.storage.StorageLevel
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._

object PostProcessArima extends ArgumentsSetterUtils with BaseBlocks {

  var arimaOp: DataFrame = _
  var allStores: DataFrame = _
  var allMeds: DataFrame = _
  var overallPrediction: DataFrame = _
  var allALgos: Array[String] = _

  var extraCols: Array[String] = _

  override def setArguments(): Unit = {
    // Each name must match an input column exactly, since load selects them by name; their count
    // of 18 is also the divisor for the average.
    allALgos = Array("ADIDA", "CrostonClassic", "CrostonSBA", "CrostonOptimized", "IMAPA", "TSB", "Theta", "OptimizedTheta",
      "DynamicTheta", "DynamicOptimizedTheta", "AutoARIMA", "CES", "AutoTheta", "HistoricAverage", "Naive", "RWD",
      "SeasonalNaive", "SeasonalES")
    extraCols = Array(BR_CODE, SAP_ID)
  }

  override def load(): Unit = {
    // The select takes the first key as its head argument and the remaining 19 names as varargs;
    // the data is persisted because the renames and join reuse it.
    arimaOp = ParquetToDF.getDF(setInputPath("arima_predictions",taskConfigs)).select(extraCols ++ allALgos head, extraCols ++ allALgos tail: _*)
      .persist(StorageLevel.MEMORY_AND_DISK)
    allStores = ParquetToDF.getDF(setInputPath("store_details",taskConfigs)).select(BR_CODE).distinct()
    allMeds = ParquetToDF.getDF(Constants.PRODUCT_DETAILS).select(SAP_ID).distinct()
  }

  override def doTransformations(): Unit = {

    // Stores are broadcast, so every medicine is paired with every store, even where no forecast
    // row exists.
    overallPrediction = allMeds.crossJoin(broadcast(allStores))

    /*
    *  Weekly predictions
    * */
    val predArimaColsWeek = allALgos.map(element => element + "Weekly_preds")
    // The average is (sum of 18 renamed columns) / 18; a null in any one column makes the sum, and
    // so the average, null.
    arimaOp = allALgos.foldLeft(arimaOp) { (memoDF, atts) =>
      memoDF.withColumnRenamed(atts, s"${atts}Weekly_preds")
    }.withColumn("avgAllArimaWeekly", expr(s"(${predArimaColsWeek.mkString(" + ")}) / ${predArimaColsWeek.length}"))

    val weeklyCols = arimaOp.drop(BR_CODE, SAP_ID).columns

    // Unmatched or null averages become 1 through na.fill; an average of 1.5 gives max_qty
    // ceil(1.5) = 2.
    overallPrediction = overallPrediction
      .join(arimaOp, Seq(BR_CODE, SAP_ID), "left")
      .na.fill(1, weeklyCols)
      .select(BR_CODE, SAP_ID, "avgAllArimaWeekly")
      .withColumnRenamed("avgAllArimaWeekly", "prediction_final")
      .withColumn("Algorithm", lit("Weekly_Avg_Arima"))
      .withColumn("min_qty", lit(1))
      .withColumn("max_qty", ceil(col("prediction_final")))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("final_prediction","final_prediction",taskConfigs), overallPrediction)
  }
}
