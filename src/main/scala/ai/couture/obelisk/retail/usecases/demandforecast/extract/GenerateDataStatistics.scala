package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, _}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

/**
 * This object generates statistics for product sales data, specifically calculating the average and standard deviation
 * of monthly sales based on a given product level (either product SKU or item ID).
 */
object GenerateDataStatistics extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir: String = Utils.setTempDir(getClass)
  private var productSales, statisticsDF: DataFrame = _
  private var productLevel, startDate, endDate: String = _

  /**
   * Sets the arguments for the start date, end date, and product level.
   */
  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "2022-03-01")
    endDate = setArgument("end_date", "2023-07-31")
    // Only these two columns are accepted, because the value is used as the grouping key.
    productLevel = setArgument("product_level",
      STANDARD_COL_NAMES.PRODUCTSKU, inArray(Array(STANDARD_COL_NAMES.PRODUCTSKU, STANDARD_COL_NAMES.ITEM_ID)))
  }

  /**
   * Loads the product sales data by filtering it based on the start date, end date, and product level.
   */
  def load(): Unit = {
    productSales = ParquetToDF.getDF(setInputPath("interactions_db")).transform(
      Utils.getProductSalesFiltered(startDate, endDate, productLevel)
    )
  }

  /**
   * Transforms the product sales data by truncating the date to the month level, grouping by date and product level,
   * summing the quantity, and calculating the average and standard deviation of sales.
   */
  def doTransformations(): Unit = {
    // Monthly totals come first, then mean and standard deviation across those months. A month
    // with no sales has no row, so it is left out rather than counted as zero. Spark's stddev is
    // the sample form, so a product with only one month gets null. For monthly sales of 10, 20 and
    // 30, avgSales is 20 and stdDevSales is 10.
    statisticsDF = productSales
      .withColumn(STANDARD_COL_NAMES.DATE, trunc(col(STANDARD_COL_NAMES.DATE), "mm"))
      .groupBy(STANDARD_COL_NAMES.DATE, productLevel)
      .agg(sum(STANDARD_COL_NAMES.QUANTITY).as("sales"))
      .withColumn("sales", col("sales").cast(DoubleType))
      .groupBy(productLevel)
      .agg(avg("sales").as("avgSales"), stddev("sales").as("stdDevSales"))
  }

  /**
   * Saves the statistics DataFrame to a Parquet file and deletes the temporary directory.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("statistics_df", "StatisticsDF"), statisticsDF)
    HdfsUtils.delete(tempDir)
  }
}
