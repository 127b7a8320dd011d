package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.demandforecast.Utils.setTempDir
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, sum}

/**
 * This class processes the preprocessed monthly time series data and converts them to desired format
 * required by arima algorithm for training.
 * Filter the months from number of historical months specified.
 * fills the sales with zero for the products which were not sold during certain months and saves the time series data.
 */
object GenerateTrainDataArima extends ArgumentsSetterUtils with BaseBlocks {
  val tempDir: String = setTempDir(getClass)

  var salesDF: DataFrame = _
  var train: DataFrame = _
  var numMonths: Int = _
  var level: String = _

  override def setArguments() = {
    numMonths = setArgument("numMonths", default = 15)(implicitly, taskConfigs)
    level = setArgument("level", default = PRODUCTID)(implicitly, taskConfigs)
  }

  override def load(): Unit = {
    // Summing merges any repeated rows for the same level and month into one sales total.
    salesDF = ParquetToDF.getDF(setInputPath("monthly_historical_sales_path", taskConfigs))
      .groupBy(level, "month", "monthsInHis")
      .agg(sum("sales").as("sales"))
  }

  override def doTransformations() = {
    // With numMonths = 15 this keeps monthsInHis 0 through 14, i.e. 15 months.
    salesDF = salesDF
      //get the most recent months as per the required number of months
      .filter(col("monthsInHis").between(0, numMonths - 1))

    // Every level gets one row per month left after the filter. A month in which nothing was sold
    // is absent from salesDF, so it gets no row at all.
    val productMonthCombinations = salesDF.select(level).distinct()
      .crossJoin(broadcast(salesDF.select("month", "monthsInHis").distinct()))

    /*
    Merge the above dataframe with sales data to replace null values in 'sales' column to zero
    for the months where there were no sales.
    */
    train = productMonthCombinations
      .join(salesDF, Seq(level, "month", "monthsInHis"), "left")
      .na.fill(0)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("arima_train_data", "Arima/train", taskConfigs), train)
    // The temp directory is removed only after the output has been written.
    HdfsUtils.delete(tempDir)
  }
}
