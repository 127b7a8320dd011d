/*
 * Turns raw demand forecasts into one fixed output table. The methods share state through private
 * fields, so they must run in order: setArguments, load, doTransformations, save. Predictions are
 * cast to fixed types, clamped at zero and joined to their similar group. They are then joined to
 * per-product sales statistics to add a band of two standard deviations and a month label. Each
 * row is written as parquet, and the temporary HDFS folder is removed.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF }
import ai.couture.obelisk.commons.utils.{ BaseBlocks, DataFrameUtil }
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ DoubleType, StringType }

/**
 * standardizes the output dataFrame so that the format of the output Table doesnt change
 */
object StandardizePredictions extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = Utils.setTempDir(this.getClass)

  private var predictedDF: DataFrame = _
  private var productBrickMap: DataFrame = _
  private var dataStatistics: DataFrame = _

  private var standardPredictedDF: DataFrame = _

  private var productLevel: String = _
  private var nMonthPrediction: String = _

  override def setArguments(): Unit = {
    // Only PRODUCTSKU or ITEM_ID is accepted, and load and both joins key on it.
    productLevel = setArgument("product_level", STANDARD_COL_NAMES.PRODUCTSKU, inArray(Array(STANDARD_COL_NAMES.PRODUCTSKU, STANDARD_COL_NAMES.ITEM_ID)), taskConfigs)
    nMonthPrediction = setArgument("n_month_prediction", "m100", args = taskConfigs)
    // The default "m100" is rejected, so n_month_prediction must be given explicitly.
    require(nMonthPrediction != "m100", s"nMonthPredictions cannot be m100, found ${nMonthPrediction}")
  }

  def load(): Unit = {
    predictedDF = ParquetToDF.getDF(setInputPath("predicted_df", taskConfigs)).select(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ALGORITHM, productLevel, STANDARD_COL_NAMES.PREDICTED)
    // distinct drops repeated identical pairs, so the left join does not multiply prediction rows
    // from them.
    productBrickMap = ParquetToDF.getDF(setInputPath("product_brick_map", taskConfigs)).select(productLevel, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()
    dataStatistics = ParquetToDF.getDF(setInputPath("statistics_df", taskConfigs))
  }

  def doTransformations(): Unit = {
    // Negative forecasts become 0.0 before rows with a null in any of the four columns are
    // dropped. The left join keeps products without a group, with a null group. The result is
    // persisted under tempDir.
    predictedDF = predictedDF
      .withColumn(STANDARD_COL_NAMES.DATE, to_date(col(STANDARD_COL_NAMES.DATE)))
      .withColumn(STANDARD_COL_NAMES.ALGORITHM, col(STANDARD_COL_NAMES.ALGORITHM).cast(StringType))
      .withColumn(productLevel, col(productLevel).cast(StringType))
      .withColumn(STANDARD_COL_NAMES.PREDICTED, col(STANDARD_COL_NAMES.PREDICTED).cast(DoubleType))
      .withColumn(STANDARD_COL_NAMES.PREDICTED, when(col(STANDARD_COL_NAMES.PREDICTED) < 0.0, lit(0.0)).otherwise(col(STANDARD_COL_NAMES.PREDICTED)))
      .select(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ALGORITHM, productLevel, STANDARD_COL_NAMES.PREDICTED)
      .na.drop()
      .join(productBrickMap, Seq(productLevel), "left")
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "predictedDFInter1", df))

    // Bounds are the prediction ± 2 × stdDevSales, e.g. 50 and 10 give 30 and 70. Products missing
    // from the statistics get null bounds.
    standardPredictedDF = predictedDF
      .join(dataStatistics, Seq(productLevel), "left")
      .withColumn("lowerBound", col(STANDARD_COL_NAMES.PREDICTED) - (lit(2) * col("stdDevSales")))
      .withColumn("upperBound", col(STANDARD_COL_NAMES.PREDICTED) + (lit(2) * col("stdDevSales")))
      .withColumn("month", lit(nMonthPrediction))
      .select(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, productLevel, STANDARD_COL_NAMES.PREDICTED, "avgSales", "stdDevSales", "lowerBound", "upperBound", "month")

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("standardized_predictions", "StandardPredictedDF", taskConfigs), standardPredictedDF)
    // The temporary data is deleted only after the output has been written.
    HdfsUtils.delete(tempDir)
  }
}
