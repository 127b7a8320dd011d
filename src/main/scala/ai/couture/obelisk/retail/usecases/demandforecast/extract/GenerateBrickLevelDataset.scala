/*
 * Builds two monthly tables for demand forecasting: a train table of sales summed per similar
 * group alongside per-month counts of days by event type, and a test table holding those event-day
 * counts for the test months. setArguments must run first, then load, doTransformations and save,
 * since each step reads the shared fields the previous one filled.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

object GenerateBrickLevelDataset extends ArgumentsSetterUtils with BaseBlocks {
  val spark = SparkConfig.getSparkSession()

  var productLevel: String = _
  var trainStartDate: String = _
  var trainEndDate: String = _
  var testStartDate: String = _
  var testEndDate: String = _
  var sales: org.apache.spark.sql.DataFrame = _
  var productAttributes: org.apache.spark.sql.DataFrame = _
  var saleDates: org.apache.spark.sql.DataFrame = _
  var saleDatesData: org.apache.spark.sql.DataFrame = _
  var train: org.apache.spark.sql.DataFrame = _
  var testDF: org.apache.spark.sql.DataFrame = _

  override def setArguments(): Unit = {
    productLevel = setArgument("product_level", Constants.STANDARD_COL_NAMES.PRODUCTID)
    trainStartDate = setArgument("train_start_date", "2022-05-01")
    trainEndDate = setArgument("train_end_date", "2023-04-30")
    testStartDate = setArgument("test_start_date", "2023-05-01")
    testEndDate = setArgument("test_end_date", "2023-08-31")
  }

  override def load(): Unit = {
    // Month strings become first-of-month dates, so a month is kept only when its first day falls
    // inside the train window.
    sales = ParquetToDF.getDF(setInputPath("monthly_sales"))
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, to_date(concat(col("month"), lit("-01"))))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(trainStartDate, trainEndDate))
      .select(productLevel, "month", "sales")

    // One group per product, so the later join cannot count a product's sales twice.
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes"))
      .select(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .dropDuplicates(productLevel)

    saleDates = ParquetToDF.getDF(setInputPath("sale_dates"))
      .select(Constants.STANDARD_COL_NAMES.DATE, "eventType").distinct()
  }

  override def doTransformations(): Unit = {

    val numDaysTrainTest = DateTimeUtil.getNumberOfDaysBetweenTwoDates(trainStartDate, testEndDate) + 1
    // Ids are day offsets from trainStartDate, giving one row per calendar day across both
    // windows.
    val dates = spark.range(0, numDaysTrainTest).withColumn("id", col("id").cast(IntegerType))
      .withColumn("date", expr(s"date_add('${trainStartDate}', id)"))
      .select(Constants.STANDARD_COL_NAMES.DATE)

    // The right join keeps every day; days without an event become SALE, so a month of 31 days
    // with three event days yields SALE 28 and that event 3. Absent pivot cells become 0.
    saleDatesData = saleDates
      .join(dates, Seq(Constants.STANDARD_COL_NAMES.DATE), "right")
      .na.fill("SALE", Seq("eventType"))
      .withColumn("month", substring(col(Constants.STANDARD_COL_NAMES.DATE), 1, 7))
      .groupBy("month")
      .pivot("eventType")
      .count()
      .na.fill(0L)

    // Inner join drops products lacking attributes.
    sales = sales.join(productAttributes, Seq(productLevel))
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month")
      .agg(sum("sales").as("sales"))

    // Only months present in the filtered sales survive, so train covers train months only.
    train = sales.join(saleDatesData, Seq("month"))
    // Test rows carry event-day counts but no sales column.
    testDF = saleDatesData
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, concat(col("month"), lit("-01")))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(testStartDate, testEndDate))
      .drop(Constants.STANDARD_COL_NAMES.DATE)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("train", "train"), train)
    DFToParquet.putDF(setOutputPath("test", "test"), testDF)
  }

}
