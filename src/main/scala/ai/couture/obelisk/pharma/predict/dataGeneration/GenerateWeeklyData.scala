package ai.couture.obelisk.pharma.predict.dataGeneration

import ai.couture.obelisk.Utils.saveNLoadDF
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.pharma.Constants._
import org.apache.spark.sql
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{avg, broadcast, col, floor, lit, max, sum, udf, when}

/**
  * This module's main responsibility is to get features for project Meru-weekly.
  * The data generated from this module is used by train and evaluation modules.
  *
  * Following are the pointers on high level overview of module,
  * -> It takes x_end_date, y_start_date, y_end_date and num_of_weeks_to_consider as time related inputs.
  * -> Calculates week wise sale (weeks counted back from the latest date) for each branch and sap and creates dataframe agg_sales.
  * -> Calculates actual sales by aggregating sales between y_start_date and y_end_date.
  * -> extracts some features and joins agg_sales and feature dataframes on branch and sap level.
  * -> For train dataset,
  * ---> It creates 4 agg_sales, taking one week of agg_sales as target and the n weeks before it as features, here n is num_of_weeks_to_consider
  * --->  4 weeks are considered as y_start_date can range from 4th last week to last week, so to match it with x data.
  * --->  We create multiple train last dates, one per week, to maintain the y_start_date-x_end_date gap.
  * ---> It creates the features extracted for each of these train last dates.
  * -> eventually unions the 4 agg_sales and joins them with the features extracted.
  * -> Also for train dataset rows containing 0 sales are dropped.
  * -> And for test dataset data is generated for all active products and branches.
  *
  *
  **/
object GenerateWeeklyData extends ArgumentsSetterUtils with BaseBlocks {

  var xEndDate                              : String  = _
  var xStartDate                            : String  = _
  var baseDir                               : String  = _
  var dataType                              : String  = _
  var yEndDate                              : String  = _
  var yStartDate                            : String  = _
  var numOfWeeksToConsider                  : Int     = _
  var groupByCols                           : Array[String] = _
  var storeDetails                          : DataFrame = _
  var sales                                 : DataFrame = _
  var aiocdData                             : DataFrame = _
  var productDetails                        : DataFrame = _
  var activeProducts                        : DataFrame = _
  var dateWeekMap                           : DataFrame = _
  var aggSales                              : DataFrame = _
  var pivotAggSales                         : DataFrame = _
  var ySales                                : DataFrame = _
  var lastDaySold                           : DataFrame = _
  var l3Embeddings                          : DataFrame = _
  var countDistinct                         : DataFrame = _
  var allBrCodes                            : DataFrame = _
  var testData                              : DataFrame = _
  var maxRank                               : Double    = _
  val spark:                      SparkSession = SparkConfig.getSparkSession()
  private var lbWeeks             : Int = _
  private var ubWeeks             : Int = _

  /**
    * Sets the value for variables used in the job
    */
  override def setArguments(): Unit = {

    xEndDate = setArgument("x_end_date", "2023-07-16")
    numOfWeeksToConsider = setArgument("num_of_weeks_to_consider", 10)

    xStartDate = DateTimeUtil.getOldDateFromHere(numOfWeeksToConsider*7 - 1, xEndDate, "yyyy-MM-dd", "yyyy-MM-dd")

    groupByCols = setArgument("group_by_col", Array(BR_CODE))
    baseDir = setArgument("base_dir", "/data/retail/pharma/processed/HistoricalData/IndividualData/")
    dataType = setArgument("data_type", "train")

    yEndDate = setArgument("y_end_date", "2023-07-24")
    yStartDate = setArgument("y_start_date", "2023-07-18")

    // Week bounds, both inclusive. Train takes 3 extra weeks so that each of the 4 shifted
    // targets (weeks 0 to 3) has numOfWeeksToConsider feature weeks before it.
    lbWeeks = if (dataType == "train") 0 else 1 // inclusive
    ubWeeks = if (dataType == "train") numOfWeeksToConsider + 3 else numOfWeeksToConsider  // inclusive

    // This overrides the start date set above and is the one used downstream. With
    // numOfWeeksToConsider = 10, train gives ubWeeks = 13, so the window starts 90 days before
    // xEndDate and spans 91 days, that is 13 full weeks.
    xStartDate = DateTimeUtil.getOldDateFromHere(ubWeeks * 7 - 1, xEndDate, "yyyy-MM-dd", "yyyy-MM-dd")
  }

  /**
    * Reads the parquet data from given path
    */
  override def load(): Unit = {

    storeDetails = ParquetToDF.getDF(setInputPath("store_path")).select(ZONE, STATE, CITY, PINCODE, BR_CODE)

    // Dates are cast to string so that between() compares yyyy-MM-dd text, which sorts in date
    // order only while every value keeps that zero-padded format.
    sales = ParquetToDF.getDF(SALES_DATA_PATH).withColumn(TRAN_DATE, col(TRAN_DATE).cast(sql.types.StringType))
      .filter(col(TRAN_TYPE) === "Sales" && col(TRAN_DATE).between(xStartDate, yEndDate))
      .join(storeDetails, Seq(BR_CODE), "inner")

    aiocdData = ParquetToDF.getDF(AIOCD_DATA_PATH)
      .groupBy(SAP_ID)
      .agg(
        avg(OVERALL_RANK).as("AIOCD_overall_rank"),
        avg("sales2022").as("MAT_Value_Jan_23")
      )
      .select(SAP_ID, "AIOCD_overall_rank", "MAT_Value_Jan_23")

    // This gives the highest average rank, used at the end as the base value for unranked
    // products.
    maxRank = aiocdData.agg(max("AIOCD_overall_rank").as("max_rank")).select("max_rank").head().getDouble(0)

    productDetails = ParquetToDF.getDF(PRODUCT_DETAILS).select(SAP_ID, L3)
    activeProducts = ParquetToDF.getDF(PRODUCT_DETAILS)
      .filter(col("status") === "a")
      .select(SAP_ID)
      .distinct()
  }

  /**
    * Performs the required transformation.
    */
  override def doTransformations(): Unit = {

    val gpCols: Array[String] = groupByCols ++ Array(SAP_ID)
    val l3Cols: Array[String] = groupByCols ++ Array(L3)

    // Convert date to week number for better grouping.
    dateWeekMap = getDateWeekMap(sales, TRAN_DATE)
    // Week numbers are counted back from the latest sale date in the loaded data, which reaches
    // yEndDate, so week 0 is the latest week, not the week ending at xEndDate.
    sales = sales.join(dateWeekMap, Seq(TRAN_DATE), "inner")
                  .filter(col("numOfWeeks") <= ubWeeks)

    // Week wise sale
    aggSales = sales.filter(col("numOfWeeks") >= lbWeeks)
      .groupBy(BR_CODE, SAP_ID, "numOfWeeks")
      .agg(sum(TOT_QTY).as("sales"))

    // Adding 0 for (BR_CODE, SAP_ID) tuple for which there is no sale in a given week
    var allSapBranchMap = sales.select(BR_CODE, SAP_ID).distinct()
    // Test starts at week 1 and leaves out week 0, while train starts at week 0, which serves as
    // its newest target week.
    val weekArray = (lbWeeks to ubWeeks).toSeq

    val weeksDF = spark.implicits.localSeqToDatasetHolder(weekArray)(spark.implicits.newIntEncoder).toDF("numOfWeeks")

    // Every branch and product pair that sold at least once gets a row for every week, so the left
    // join below turns weeks without sales into 0 instead of dropping them.
    allSapBranchMap = allSapBranchMap.crossJoin(broadcast(weeksDF))

    // na.fill(0) touches numeric columns only, which here is the summed sales.
    aggSales = allSapBranchMap
      .join(aggSales, Seq(BR_CODE, SAP_ID, "numOfWeeks"), "left")
      .na
      .fill(0)
      .transform(saveNLoadDF(baseDir + "/aggSales"))

    // Rows to column conversion for weekly sales.
    pivotAggSales = aggSales
      .groupBy(BR_CODE, SAP_ID)
      .pivot("numOfWeeks")
      .agg(org.apache.spark.sql.functions.first("sales"))

    // Because every week has rows after the cross join, the pivot yields one column per week in
    // the bounds, and each one can be renamed to "<week>_weekSales".
    pivotAggSales = (lbWeeks to ubWeeks).foldLeft(pivotAggSales) {
        (df, column) => df.withColumnRenamed(column.toString, s"${column}_weekSales")
      }.transform(saveNLoadDF(baseDir + "/pivotAggSales"))

    // Actual sales for comparison
    ySales = sales.filter(col(TRAN_DATE).between(yStartDate, yEndDate))
      .groupBy(gpCols.map(col): _*)
      .agg(sum(TOT_QTY).as("targetSales"))
      .transform(saveNLoadDF(baseDir + "/target_sales"))

    val getNumberOfDaysBetweenTwoDatesUDF: UserDefinedFunction = udf(DateTimeUtil.getNumberOfDaysBetweenTwoDates(_: String, _: String): Long)

    // Number of weeks since product sold at branch and city level
    lastDaySold = sales.filter(col(TRAN_DATE).between(xStartDate, xEndDate))
      .withColumn("city_last_transaction_date", max(TRAN_DATE).over(Window.partitionBy(CITY, SAP_ID)))
      .groupBy(gpCols.map(col): _*)
      .agg(
        max(TRAN_DATE).as(TRAN_DATE),
        max("city_last_transaction_date").as("city_last_transaction_date")
      )
      .withColumn("lastDate", lit(xEndDate))
      .withColumn("num_of_days_since_last_sold",
        getNumberOfDaysBetweenTwoDatesUDF(col(TRAN_DATE), col("lastDate")))
      .withColumn("num_weeks_since_last_sold_date", floor(col("num_of_days_since_last_sold")/ lit(7.0d)))
      .withColumn("num_weeks_since_last_sold_date_city",
        floor(getNumberOfDaysBetweenTwoDatesUDF(col("city_last_transaction_date"), col("lastDate"))/ lit(7.0d)))
      .select((gpCols ++ Array("num_weeks_since_last_sold_date", "num_weeks_since_last_sold_date_city")).map(col):_*)
      .transform(saveNLoadDF(baseDir + "/lastDaySold"))

    // L3 wise count of distinct products sold
    l3Embeddings = sales.filter(col(TRAN_DATE).between(xStartDate, xEndDate))
      .join(productDetails, Seq(SAP_ID), "inner")
      .groupBy(l3Cols.map(col):_*)
      .agg(org.apache.spark.sql.functions.countDistinct(SAP_ID).as("L3Embeddings"))
      .transform(saveNLoadDF(baseDir + "/l3Embeddings"))

    if (dataType == "train") {

      // As we have to take 4 y_start_dates, that is 4 last week starting from y_start_date.
      val dates = spark.implicits.localSeqToDatasetHolder(
          (0 to 3).map(x => DateTimeUtil.getOldDateFromHere(x*7 + 1, yStartDate, "yyyy-MM-dd")))(spark.implicits.newStringEncoder)
        .toDF("trainLastDate")

      // Each sale is copied once per trainLastDate. Sales after that date become null and are
      // ignored by max. Pairs with no sale on or before that date end up with both dates null and
      // are dropped.
      lastDaySold = sales.filter(col(TRAN_DATE).between(xStartDate, xEndDate))
        .crossJoin(broadcast(dates))
        .withColumn(DATE,
          when(col(TRAN_DATE) <= col("trainLastDate"), col(TRAN_DATE)))
        .withColumn("city_last_transaction_date", max(DATE).over(Window.partitionBy(CITY, SAP_ID, "trainLastDate")))
        .groupBy((gpCols ++ Array("trainLastDate")).map(col):_*)
        .agg(
          max(DATE).as(DATE),
          max("city_last_transaction_date").as("city_last_transaction_date")
        )
        .na
        .drop("all", Seq(DATE, "city_last_transaction_date"))
        .withColumn("num_of_days_since_last_sold",
          when(col(DATE).isNull, lit(null))
            .otherwise(getNumberOfDaysBetweenTwoDatesUDF(col(DATE), col("trainLastDate"))))
        .withColumn("num_weeks_since_last_sold_date", floor(col("num_of_days_since_last_sold")/ lit(7.0d)))
        .withColumn("num_weeks_since_last_sold_date_city",
          floor(when(col("city_last_transaction_date").isNull, lit(null))
            .otherwise(getNumberOfDaysBetweenTwoDatesUDF(col("city_last_transaction_date"), col("trainLastDate"))
        / lit(7.0d))))
        .select((gpCols ++ Array("trainLastDate", "num_weeks_since_last_sold_date", "num_weeks_since_last_sold_date_city")).map(col):_*)
        .transform(saveNLoadDF(baseDir + "/lastDaySoldTrain"))

      // For target week x the features are weeks x+1 to x+numOfWeeksToConsider. With 10 weeks, x =
      // 3 uses weeks 4 to 13, which is why ubWeeks adds 3 for train. trainLastDate is yStartDate
      // minus 1, 8, 15 and 22 days. It must match the dates above, or the lastDaySold join finds
      // no match.
      pivotAggSales = (0 to 3).map(
        x => {
          val target = s"${x}_weekSales"
          val features = ((x + 1) to (x + numOfWeeksToConsider)).map(_ + "_weekSales").toArray
          pivotAggSales.select((gpCols ++ features ++ Array(target)).map(col): _*)
            .withColumnRenamed(target, "targetSales")
            .withColumn("trainLastDate", lit(DateTimeUtil.getOldDateFromHere(x*7 + 1, yStartDate, "yyyy-MM-dd")))
            .filter((features ++ Array(target)).map(col).reduce(_ + _) > 0 )
        }).reduce(_ union _)

      // Pairs with no sale before their trainLastDate get ubWeeks + 2, a count past the length of
      // the window.
      pivotAggSales = pivotAggSales
        .join(lastDaySold, gpCols ++ Array("trainLastDate"), "left")
        .na
        .fill(ubWeeks + 2, Seq("num_weeks_since_last_sold_date", "num_weeks_since_last_sold_date_city"))

    } else {

      allBrCodes = storeDetails.select(BR_CODE).distinct()
      // Test rows cover every active product at every branch. Pairs with no sales get 0 for every
      // week through the fill below.
      testData = activeProducts.crossJoin(broadcast(allBrCodes))

      pivotAggSales = testData.join(pivotAggSales, Seq(BR_CODE, SAP_ID), "left")
        .na
        .fill(0)
        .join(lastDaySold, gpCols, "left")
        .na
        .fill(ubWeeks + 2, Seq("num_weeks_since_last_sold_date", "num_weeks_since_last_sold_date_city"))

    }

    // The inner join drops products missing from the product details. L3 is needed only to join
    // the L3 counts, so it is dropped afterwards. A product without an AIOCD rank gets maxRank +
    // 1, which ranks it below every ranked product.
    pivotAggSales = pivotAggSales.join(productDetails, Seq(SAP_ID), "inner")
      .join(l3Embeddings, l3Cols, "left")
      .na.fill(0, Seq("L3Embeddings"))
      .drop(L3)
      .join(aiocdData, Seq(SAP_ID), "left")
      .na
      .fill(0, Seq("MAT_Value_Jan_23"))
      .na
      .fill(maxRank+1, Seq("AIOCD_overall_rank"))
  }

  /**
    * Writes the output data to given output path
    */
  override def save(): Unit = {

    // Output is repartitioned and partitioned by the group-by columns, so each branch is written
    // to its own partition.
    DFToParquet.putDF(setOutputPath("agg_sales_path", "agg_sales"),
      pivotAggSales.repartition(groupByCols.map(col): _*), groupByCols)

    DFToParquet.putDF(setOutputPath("actual_sales_path", "actual_sales"),
      ySales.repartition(groupByCols.map(col): _*), groupByCols)
  }

  /**
   * Maps each distinct date to the number of weeks back from the latest date in the column.
   * getString requires the column to be a string, which is why the dates are cast in load().
   */
  def getDateWeekMap(df: DataFrame, colName: String): DataFrame = {
    val maxDate = df
      .agg(max(colName))
      .head()
      .getString(0)

    df.select(colName)
      .distinct()
      .withColumn("maxDate", lit(maxDate))
      .withColumn("numOfWeeks", getNumOfWeeksBetweenTwoDatesUdf(col(colName), col("maxDate")))
      .select(colName, "numOfWeeks")
  }

  def getNumOfWeeksBetweenTwoDatesUdf: UserDefinedFunction =
    udf((startDate: String, endDate: String) => DateTimeUtil.getNumOfWeeksBetweenTwoDates(startDate, endDate): Long)
}
