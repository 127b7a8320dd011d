/*
 * Builds per-product feature tables for demand forecasting, one for a train window and one for a
 * test window, then min-max scales each table. load reads each window's bounds and source tables,
 * keeping only live products and only dates inside the window. doTransformations passes each
 * window's sources through getXData. getXData takes monthly sales-per-live-day figures from
 * getSalesPerLiveDaysData and joins them with return, buyer, GA and wishlist totals. Every step
 * shares the object's mutable fields, so load must run before doTransformations, and
 * doTransformations before save.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, ITEM_ID, PRODUCTID, QUANTITY, SIMILAR_GROUP_LEVEL, USERID}
import ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.DataFrameUtil.minMaxScaler
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{avg, col, countDistinct, first, lit, stddev_samp, sum, udf, when}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object GenerateXData extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Filled in load and inner-joined last in getXData, so only products whose group level is in
   * brickIdList reach either feature table.
   */
  var productAttributes: DataFrame = _
  var brickIdList: Array[String] = _
  override def setArguments(): Unit = {
    // Read only by load, where it is the allowed set of SIMILAR_GROUP_LEVEL values.
    brickIdList = setArgument("brick_id_list", Array(""))
  }

  var liveTest: DataFrame = _
  var liveTrain: DataFrame = _
  var dateDfTrain: DataFrame = _
  var dateDfTest: DataFrame = _
  var interactionsDb: DataFrame = _
  var interactionsDbTrain: DataFrame = _
  var interactionsDbTest: DataFrame = _
  var gaData: DataFrame = _
  var gaDataTrain: DataFrame = _
  var gaDataTest: DataFrame = _
  var wishListData: DataFrame = _
  var wishListDataTrain: DataFrame = _
  var wishListDataTest: DataFrame = _
  var trainXData: DataFrame = _
  var testXData: DataFrame = _
  var inventoryData: DataFrame = _
  var inventoryDataTrain: DataFrame = _
  var inventoryDataTest: DataFrame = _
  var normalisedTrainData: DataFrame = _
  var normalisedTestData: DataFrame = _
  var latestDate: String = _
  var xTrainStartDate: String = _
  var xTrainEndDate: String = _
  var xTestStartDate: String = _
  var xTestEndDate: String = _
  var salesTrainStartDate: String = _
  var salesTestStartDate: String = _
  /**
   * Set by each getXData call to the sales output path of the current window; the test call
   * replaces the train path.
   */
  var salesPath: String = _
  /**
   * Each date frame is read as description/values rows, and head() throws if the xDateStart or
   * xDateEnd row is missing. Interactions and inventory start months before the x end date,
   * because the sales features look back over six monthly buckets. GA and wishlist rows keep only
   * the x window itself.
   */
  def load(): Unit = {
    dateDfTrain = ParquetToDF.getDF(setInputPath("train_data_path", taskConfigs))
    xTrainStartDate = dateDfTrain.filter(col("description") === "xDateStart").select("values").head().getString(0)
    xTrainEndDate = dateDfTrain.filter(col("description") === "xDateEnd").select("values").head().getString(0)
    // The train lookback is seven months from xTrainEndDate, while the test lookback at the later
    // step is six months from xTestEndDate.
    salesTrainStartDate = DateTimeUtil.getOldMonthDateFromHere(7, xTrainEndDate, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
    dateDfTest = ParquetToDF.getDF(setInputPath("test_date_path", taskConfigs))
    xTestStartDate = dateDfTest.filter(col("description") === "xDateStart").select("values").head().getString(0)
    xTestEndDate = dateDfTest.filter(col("description") === "xDateEnd").select("values").head().getString(0)
    salesTestStartDate = DateTimeUtil.getOldMonthDateFromHere(6, xTestEndDate, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
    liveTrain = ParquetToDF.getDF(setInputPath("live_train_path", taskConfigs))
    liveTest = ParquetToDF.getDF(setInputPath("live_test_path", taskConfigs))
    // Each product's group level, kept for the bricks in brickIdList as GenerateYData keeps them,
    // so that the x and y data meet on PRODUCTID and SIMILAR_GROUP_LEVEL.
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes_path", taskConfigs))
      .select(PRODUCTID, SIMILAR_GROUP_LEVEL).filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
    interactionsDb = ParquetToDF.getDF(setInputPath("interactionsDb_path", taskConfigs))
    interactionsDbTrain = interactionsDb.join(liveTrain, Seq(PRODUCTID)).filter(col(DATE) >= salesTrainStartDate && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    interactionsDbTest = interactionsDb.join(liveTest, Seq(PRODUCTID)).filter(col(DATE) >= salesTestStartDate && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    gaData = ParquetToDF.getDF(setInputPath("ga_data_path", taskConfigs))
    gaDataTrain = gaData.join(liveTrain, Seq(PRODUCTID)).filter(col(DATE) >= xTrainStartDate && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    gaDataTest = gaData.join(liveTest, Seq(PRODUCTID)).filter(col(DATE) >= xTestStartDate && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    wishListData = ParquetToDF.getDF(setInputPath("wishlist_path", taskConfigs))
    wishListDataTrain = wishListData.join(liveTrain, Seq(PRODUCTID)).filter(col(DATE) >= xTrainStartDate && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    wishListDataTest = wishListData.join(liveTest, Seq(PRODUCTID)).filter(col(DATE) >= xTestStartDate && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    // ITEM_ID is renamed to PRODUCTID so the joins below and in getSalesPerLiveDaysData line up;
    // each distinct date of a product later counts as one live day.
    inventoryData = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).select(ITEM_ID, DATE).withColumnRenamed(ITEM_ID, PRODUCTID).persist(StorageLevel.MEMORY_AND_DISK)
    inventoryDataTrain = inventoryData.join(liveTrain, Seq(PRODUCTID),"inner").filter(col(DATE) >= salesTrainStartDate && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    inventoryDataTest = inventoryData.join(liveTest, Seq(PRODUCTID),"inner").filter(col(DATE) >= salesTestStartDate && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)
  }

  /**
   * Train and test go through the same getXData, which writes each window's sales table as a side
   * effect before the x tables are written here.
   */
  def doTransformations(): Unit = {

    trainXData = getXData(interactionsDbTrain, gaDataTrain, wishListDataTrain, inventoryDataTrain, xTrainStartDate, xTrainEndDate, "train").persist(StorageLevel.MEMORY_AND_DISK)
    testXData = getXData(interactionsDbTest, gaDataTest, wishListDataTest, inventoryDataTest, xTestStartDate, xTestEndDate, "test").persist(StorageLevel.MEMORY_AND_DISK)
    DFToParquet.putDF(setOutputPath("x_train_data_path", "x_train_data_path", taskConfigs), trainXData)
    DFToParquet.putDF(setOutputPath("x_test_data_path", "x_test_data_path", taskConfigs), testXData)
    // Reading the written tables back lets the scaling below start from the stored files instead
    // of recomputing the joins and aggregations.
    val trainPath = setOutputPath("x_train_data_path", "x_train_data_path", taskConfigs)
    val testPath = setOutputPath("x_test_data_path", "x_test_data_path", taskConfigs)
    trainXData = ParquetToDF.getDF(trainPath)
    testXData = ParquetToDF.getDF(testPath)
    // Every column except PRODUCTID and SIMILAR_GROUP_LEVEL is scaled. Train and test each use
    // their own minimum and maximum.
    normalisedTrainData = trainXData.transform(minMaxScaler(trainXData.drop(PRODUCTID, SIMILAR_GROUP_LEVEL).columns.toSeq))
    normalisedTestData = testXData.transform(minMaxScaler(testXData.drop(PRODUCTID, SIMILAR_GROUP_LEVEL).columns.toSeq))
  }

  /**
   * Needed for spark.implicits in getSalesPerLiveDaysData, which turns the month list into a
   * DataFrame.
   */
  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Counts whole months between the two dates, dropping any leftover days, so a date one month and
   * twenty days before the end gives 1. The start is parsed with the input pattern and the end
   * with the output pattern.
   */
  def getMonths: UserDefinedFunction =
    udf((startDate: String, endDate: String, inputDateFormat: String, outputDateFormat: String) => {
      val dateBefore = LocalDate.parse(startDate, DateTimeFormatter.ofPattern(inputDateFormat))
      val dateAfter = LocalDate.parse(endDate, DateTimeFormatter.ofPattern(outputDateFormat))
      ChronoUnit.MONTHS.between(dateBefore, dateAfter)
    })

  /**
   * Returns one row per product with six columns, 0monthSalesPerLiveDays to
   * 5monthSalesPerLiveDays, where month n holds sales over live days n whole months before end. It
   * also adds avgSales and stddevSales, and drops products whose average is zero.
   */
  def getSalesPerLiveDaysData(salesData: DataFrame, end: String, inventory: DataFrame): DataFrame = {

    import spark.implicits._

    // Rows are kept only up to end, so months is never negative; the filter then keeps buckets 0
    // to 5, that is six buckets in all.
    val idb = salesData
      .select(PRODUCTID, QUANTITY, DATE)
      .filter(col(DATE) <= end)
      .withColumn("months", (getMonths(col(DATE), lit(end), lit("yyyy-MM-dd"), lit("yyyy-MM-dd"))))
      .filter(col("months") <= 5)
      .groupBy(PRODUCTID, "months")
      .agg(sum(QUANTITY).as(QUANTITY))
      .persist(StorageLevel.MEMORY_AND_DISK)
    // For each product and month, counts the distinct dates on which the product appears in
    // inventory; these are its live days.
    val invData = inventory
      .filter(col(DATE) <= end)
      .withColumn("months", (getMonths(col(DATE), lit(end), lit("yyyy-MM-dd"), lit("yyyy-MM-dd"))))
      .filter(col("months") <= 5)
      .groupBy(PRODUCTID, "months")
      .agg(countDistinct(DATE).as(DATE))
      .persist(StorageLevel.MEMORY_AND_DISK)
    // The outer join keeps months that have sales but no inventory rows, and months that have
    // inventory but no sales, and fills the gaps with 0. A zero on either side gives 0 instead of
    // dividing by zero. For example, 30 units over 10 live days gives 3.0.
    var salesDf = idb
      .join(invData, Seq(PRODUCTID, "months"), "outer")
      .na.fill(0)
      .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
      .withColumn("salesPerLiveDays", when(col(QUANTITY) === 0 || col(DATE) === 0, 0)
        .otherwise(col(QUANTITY) / col(DATE)))
      .select(PRODUCTID, "months", "salesPerLiveDays")
      .persist(StorageLevel.MEMORY_AND_DISK)

    // one row per product for each of the months 0 to 5, missing months filled with 0
    salesDf = salesDf.select(PRODUCTID).distinct.crossJoin(Seq(0, 1, 2, 3, 4, 5).toDF("months"))
      .join(salesDf, Seq(PRODUCTID, "months"), "left").na.fill(0).persist(StorageLevel.MEMORY_AND_DISK)

    // Because of the zero-filled grid, the average and sample standard deviation always cover six
    // values per product. For example, monthly figures 3, 0, 0, 0, 0, 0 give an avgSales of 0.5.
    val avgStdDevDf = salesDf.groupBy(PRODUCTID)
      .agg(avg("salesPerLiveDays").as("avgSales"), stddev_samp("salesPerLiveDays").as("stddevSales"))
      .persist(StorageLevel.MEMORY_AND_DISK)

    // Pivoting the months values gives columns named "0" to "5". Products with no sales in any of
    // the six months have avgSales 0 and are dropped.
    var pivotedSalesDf = salesDf.groupBy(PRODUCTID).pivot("months").agg(first("salesPerLiveDays").as("salesPerLiveDays"))
      .na.fill(0).join(avgStdDevDf, Seq(PRODUCTID), "inner").filter(col("avgSales") > 0)
      .persist(StorageLevel.MEMORY_AND_DISK)

    // These must match the pivoted column names, or withColumnRenamed leaves a column unchanged
    // without any error.
    val attrCol = Seq("0","1","2","3","4","5")
    val cl = "monthSalesPerLiveDays"

    // rename the pivoted month columns, e.g. "0" -> "0monthSalesPerLiveDays"
    pivotedSalesDf = attrCol.foldLeft(pivotedSalesDf) { (memoDF, attr) =>
      memoDF.withColumnRenamed(attr, s"$attr$cl")
    }
    pivotedSalesDf
  }

  /**
   * Joins one window's per-product features into a single table. Sales features use the whole
   * lookback held in idb, while returns and buyers are limited to startDate to endDate. Reads the
   * productAttributes field, so load must have run first.
   */
  def getXData(idb: DataFrame, ga: DataFrame, wishList: DataFrame, inventory: DataFrame, startDate: String, endDate: String, flag: String): DataFrame = {

    // Keeps Checkout rows with a non-negative quantity and with both ids present; both the sales
    // features and totalUsers use these rows.
    val salesFilteredData = idb
      .select(PRODUCTID, USERID, QUANTITY, "event", "purchase", DATE)
      .filter(col("event") === "Checkout" && col(QUANTITY) >= 0 && col(USERID).isNotNull && col(PRODUCTID).isNotNull)
      .persist(StorageLevel.MEMORY_AND_DISK)

    var salesDf = getSalesPerLiveDaysData(salesFilteredData, endDate, inventory)
    // Any flag other than "train" writes to the test sales path.
    if(flag == "train") {
      salesPath = setOutputPath("sales_train_path", "sales_train_path", taskConfigs)
    }
    else {
      salesPath = setOutputPath("sales_test_path", "sales_test_path", taskConfigs)
    }
    // The sales table is written and then read back, so the joins below start from the stored
    // copy.
    DFToParquet.putDF(salesPath, salesDf)
    salesDf = ParquetToDF.getDF(salesPath)

    // Sums the quantity of Return rows in the x window for each product, as a double.
    val totalReturn = idb
      .select(PRODUCTID, USERID, QUANTITY, "event", "purchase")
      .filter(col("event") === "Return" && col(QUANTITY) >= 0 && col(USERID).isNotNull && col(PRODUCTID).isNotNull)
      .filter(col(DATE) >= startDate && col(DATE) <= endDate)
      .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
      .groupBy(PRODUCTID).agg(sum(QUANTITY).as("totalReturn")).persist(StorageLevel.MEMORY_AND_DISK)

    // Counts the distinct buyers of each product among the Checkout rows in the x window.
    val totalUsers = salesFilteredData.filter(col(DATE) >= startDate && col(DATE) <= endDate)
      .groupBy(PRODUCTID).agg(countDistinct(USERID).as("totalUsers"))
      .withColumn("totalUsers", col("totalUsers").cast(DoubleType)).persist(StorageLevel.MEMORY_AND_DISK)

    // Adds up the daily GA counts over the x window for each product and casts each total to
    // double, ready for scaling.
    val gaDataFeatures = ga
      .groupBy(PRODUCTID)
      .agg(
        sum("PLPViewsPerDay").as("totalPLPViews"),
        sum("PLPClicksPerDay").as("totalPLPClicks"),
        sum("PDPCountPerDay").as("totalPDPCount"),
        sum("TotalAddToCartPerDay").as("totalATC")
      )
      .withColumn("totalPLPViews", col("totalPLPViews").cast(DoubleType))
      .withColumn("totalPLPClicks", col("totalPLPClicks").cast(DoubleType))
      .withColumn("totalPDPCount", col("totalPDPCount").cast(DoubleType))
      .withColumn("totalATC", col("totalATC").cast(DoubleType))
      .persist(StorageLevel.MEMORY_AND_DISK)

    // Counts the distinct wishlist ids that contain each product in the x window.
    val totalWishList = wishList
      .groupBy(PRODUCTID).agg(countDistinct("wishlistid").as("totalWishList"))
      .withColumn("totalWishList", col("totalWishList").cast(DoubleType)).persist(StorageLevel.MEMORY_AND_DISK)

    // The outer joins keep a product found in any source and fill its missing totals with 0. The
    // final inner join then keeps only products that appear in productAttributes, and adds their
    // SIMILAR_GROUP_LEVEL.
    val finalData = salesDf
      .join(totalReturn, Seq(PRODUCTID), "outer")
      .join(totalUsers, Seq(PRODUCTID), "outer")
      .join(gaDataFeatures, Seq(PRODUCTID), "outer")
      .join(totalWishList, Seq(PRODUCTID), "outer")
      .na.fill(0)
      .join(productAttributes, Seq(PRODUCTID))

    finalData
  }

  /**
   * Writes the scaled tables built by doTransformations; the unscaled x tables and sales tables
   * were already written there.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("normalised_x_train_path", "normalised_x_train_path", taskConfigs), normalisedTrainData)
    DFToParquet.putDF(setOutputPath("normalised_x_test_path", "normalised_x_test_path", taskConfigs), normalisedTestData)
  }

}
