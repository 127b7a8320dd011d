/*
 * Builds a dense store-by-product time series of sales quantities and bounce flags, at day or week
 * granularity, with regional sales totals, time since last sale, L3 group breadth and AIOCD rank
 * and value added as columns. setArguments fills the date-window and mode fields, and load reads
 * and filters sales, bounce, store, product and AIOCD inputs using those windows.
 * doTransformations crosses the relevant store-product pairs with every time slot, left-joins the
 * aggregates onto that grid, then builds train and test slices and unions them. save writes the
 * result as parquet. Intermediate frames live in mutable object fields and pass through
 * Utils.saveNLoadDF under tempDir, so the four steps must run in that order on the same object.
 */
package ai.couture.obelisk.pharma.predict.dataGeneration

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.AIOCD_DATA_PATH
import ai.couture.obelisk.pharma.Constants.{BOUNCE_DATA_PATH, SALES_DATA_PATH, STANDARD_COL_NAMES}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.broadcast
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{avg, col, countDistinct, floor, lit, max, sum, udf}
import org.apache.spark.sql.types.StringType

/**
 * Generates TimeSeriesData with the interested columns
 */
object GenerateTimeSeriesData extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Window bounds are year-month-day strings. Transaction dates are cast to string and compared
   * with between, so these must use the same zero-padded format for the lexical comparison to
   * match date order.
   */
  var trainXStartDate: String = _
  var trainXEndDate: String = _
  var trainYStartDate: String = _
  var trainYEndDate: String = _
  var tempDir: String = _
  var testYStartDate: String = _
  var testXStartDate: String = _
  var testXEndDate: String = _
  var testYEndDate: String = _
  /**
   * Only the exact value "day" selects the daily branch of doTransformations; any other string
   * selects the weekly branch.
   */
  var timeSeriesLevel: String = _
  /**
   * The DataFrame fields below hold state shared between load, doTransformations and save; each is
   * null until the step that assigns it has run.
   */
  var storeDetails: DataFrame = _
  var sales: DataFrame = _
  var bounce: DataFrame = _
  var aiocdData: DataFrame = _
  var productDetails: DataFrame = _
  var activeProducts: DataFrame = _
  var allDates: DataFrame = _
  var salesBranchSapMap: DataFrame = _
  var bounceBranchSapMap: DataFrame = _
  var dateWiseSales: DataFrame = _
  var dateWiseBounce: DataFrame = _
  var overallSales: DataFrame = _
  var overallBounce: DataFrame = _
  var lastDaySoldTrain: DataFrame = _
  var lastDaySoldTest: DataFrame = _
  var l3EmbeddingsTrain: DataFrame = _
  var l3EmbeddingsTest: DataFrame = _
  var completeData: DataFrame = _
  var trainData: DataFrame = _
  var testData: DataFrame = _
  var finalCompleteData: DataFrame = _
  var relevantStores: DataFrame = _
  var relevantStoresAndMeds: DataFrame = _
  /**
   * When true, store-product pairs are every active product crossed with the chosen branches; when
   * false, the pairs are read ready-made from an input path.
   */
  var considerAllSAPsAndBranches: Boolean = _
  /**
   * A "*" entry anywhere in the array switches to reading the store list from the
   * relevant_stores_path input instead of using the listed codes.
   */
  var branches: Array[String] = _
  /**
   * Largest averaged AIOCD rank; products with no AIOCD row later get maxRank + 1, so they sort
   * after every ranked product.
   */
  var maxRank: Double = _
  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Initialize required variables and perform validations if needed
   */
  override def setArguments(): Unit = {
    // Each argument falls back to its default when absent from taskConfigs; the windows set here
    // are read by the filters in load, so this must run first.
    trainXStartDate = setArgument("train_x_start_date", "2023-05-15")(implicitly, taskConfigs)
    trainXEndDate = setArgument("train_x_end_date", "2023-07-17")(implicitly, taskConfigs)
    testXStartDate = setArgument("test_x_start_date", "2023-05-22")(implicitly, taskConfigs)
    testXEndDate = setArgument("test_x_end_date", "2023-07-24")(implicitly, taskConfigs)
    trainYStartDate = setArgument("train_y_start_date", "2023-07-18")(implicitly, taskConfigs)
    trainYEndDate = setArgument("train_y_end_date", "2023-07-24")(implicitly, taskConfigs)
    testYStartDate = setArgument("test_y_start_date", "2023-07-25")(implicitly, taskConfigs)
    branches = setArgument("branches", Array("T9TN", "T66D"))(implicitly, taskConfigs)
    timeSeriesLevel = setArgument("time_series_level", "day")(implicitly, taskConfigs)
    considerAllSAPsAndBranches = setArgument("consider_all_sap_and_branches", true)(implicitly, taskConfigs)
    tempDir = setArgument(
      "base_dir",
      "/data/retail/pharma/processed/model/MLModels/HistoricalData/ActiveStores/br_code/2023-07-25/TimeSeriesData/temp"
    )(implicitly, taskConfigs)
  }

  /**
   * Reads the required data
   */
  override def load(): Unit = {
    import spark.implicits._
    // The inner joins below keep only sales and bounce rows whose branch appears in store details;
    // the regional grouping and window functions later run on these joined rows.
    storeDetails = ParquetToDF.getDF(setInputPath("stores_path", taskConfigs))
    // Keeps only "Sales" rows from the start of train X through the end of train Y, which is the
    // widest span any later window reads.
    sales = ParquetToDF
      .getDF(SALES_DATA_PATH)
      .withColumn(STANDARD_COL_NAMES.TRAN_DATE, col(STANDARD_COL_NAMES.TRAN_DATE).cast(StringType))
      .filter(
        col(STANDARD_COL_NAMES.TRAN_TYPE) === "Sales" &&
          col(STANDARD_COL_NAMES.TRAN_DATE).between(trainXStartDate, trainYEndDate)
      )
      .join(storeDetails, Seq(STANDARD_COL_NAMES.BR_CODE), "inner")
    // The bounce date is renamed to the sales date column so both sources join on the same key
    // triple later.
    bounce = ParquetToDF
      .getDF(BOUNCE_DATA_PATH)
      .withColumn("date", col("date").cast(StringType))
      .filter(col("date").between(trainXStartDate, trainYEndDate))
      .withColumnRenamed("date", STANDARD_COL_NAMES.TRAN_DATE)
      .join(storeDetails, Seq(STANDARD_COL_NAMES.BR_CODE), "inner")
    // Averaging per SAP id yields one row per product, so the later left join onto the grid cannot
    // duplicate rows.
    aiocdData = ParquetToDF
      .getDF(AIOCD_DATA_PATH)
      .groupBy(STANDARD_COL_NAMES.SAP_ID)
      .agg(
        avg(STANDARD_COL_NAMES.OVERALL_RANK).as("AIOCD_overall_rank"),
        avg("sales2022").as("MAT_Value_Jan_23")
      )
      .select(STANDARD_COL_NAMES.SAP_ID, "AIOCD_overall_rank", "MAT_Value_Jan_23")
    // Read once on the driver; head() triggers a Spark job over the aggregated AIOCD data.
    maxRank = aiocdData.agg(max("AIOCD_overall_rank").as("max_rank")).select("max_rank").head().getDouble(0)
    productDetails = ParquetToDF
      .getDF(Constants.PRODUCT_DETAILS)
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.L3)
    // Both branches yield relevantStoresAndMeds with store code and SAP id columns, the base of
    // every grid built later.
    if (considerAllSAPsAndBranches) {
      activeProducts = ParquetToDF
        .getDF(Constants.PRODUCT_DETAILS)
        .filter(col("status") === "a")
        .select(STANDARD_COL_NAMES.SAP_ID)
      if (branches.contains("*")) {
        relevantStores = ParquetToDF
          .getDF(setInputPath("relevant_stores_path", taskConfigs))
          .select(STANDARD_COL_NAMES.BR_CODE)
          .distinct()
      } else {
        // Turns the configured codes into a one-column frame; with the default two branches and N
        // active products, the cross join below gives 2N pairs.
        relevantStores = branches.toSeq.toDF(STANDARD_COL_NAMES.BR_CODE)
      }
      // Every active product is paired with every store; the broadcast hint ships the store list
      // to each executor instead of shuffling the product side.
      relevantStoresAndMeds = activeProducts.crossJoin(broadcast(relevantStores))
    } else {
      relevantStoresAndMeds = ParquetToDF.getDF(setInputPath("relevant_stores_meds_path", taskConfigs))
    }
  }

  /**
   * Returns one row per store, SAP and time slot with the store's own quantity as sales plus the
   * totals for its pincode, city, state and zone. The select below uses literal names such as
   * "br_code_sales", so the grouping constants must hold exactly those strings.
   */
  def getDateWiseDemographicSales(sales: DataFrame, timeCol: String): DataFrame = {
    val gp = Array(
      Constants.STANDARD_COL_NAMES.BR_CODE,
      Constants.STANDARD_COL_NAMES.PINCODE,
      Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE
    )
    val gpSize = gp.length
    // The suffixes narrow the grouping level by level: index 0 groups by all five columns, index 1
    // drops the branch, and index 4 groups by zone alone, each also keyed by SAP and time.
    val aggSalesDemographicLevel = for (index <- 0 until gpSize) yield {
      val arr = gp.slice(index, gpSize)
      println(arr.mkString(", "))
      sales
        .groupBy((arr ++ Array(Constants.STANDARD_COL_NAMES.SAP_ID, timeCol)).map(col): _*)
        .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).as(s"${gp(index)}_sales"))
    }
    // Join keys are the columns two adjacent levels share; for example, levels 0 and 1 share
    // pincode, city, state, zone, SAP and time, so each store row picks up its pincode total.
    val brCodeDFCols = aggSalesDemographicLevel(0).columns.intersect(aggSalesDemographicLevel(1).columns)
    val pincodeDFCols = aggSalesDemographicLevel(1).columns.intersect(aggSalesDemographicLevel(2).columns)
    val cityDFCols = aggSalesDemographicLevel(2).columns.intersect(aggSalesDemographicLevel(3).columns)
    val stateDFCols = aggSalesDemographicLevel(3).columns.intersect(aggSalesDemographicLevel(4).columns)
    // Left joins keep every store-level row; a missing coarser total becomes 0 through na.fill.
    aggSalesDemographicLevel(0)
      .join(aggSalesDemographicLevel(1), brCodeDFCols, "left")
      .join(aggSalesDemographicLevel(2), pincodeDFCols, "left")
      .join(aggSalesDemographicLevel(3), cityDFCols, "left")
      .join(aggSalesDemographicLevel(4), stateDFCols, "left")
      .na
      .fill(0)
      .select(
        Constants.STANDARD_COL_NAMES.BR_CODE,
        Constants.STANDARD_COL_NAMES.SAP_ID,
        timeCol,
        "br_code_sales",
        "pincode_sales",
        "city_sales",
        "state_sales",
        "zone_sales"
      )
      .withColumnRenamed("br_code_sales", "sales")
  }

  /**
   * Perform required transformations
   */
  override def doTransformations(): Unit = {
    import spark.implicits._
    // Daily branch: one grid row per pair per date, train rows from the train X window and test
    // rows from the train Y window.
    if (timeSeriesLevel == "day") {
      // sales transformations
      val dateSeq: Seq[String] =
        DateTimeUtil.getDatesBetweenTwoDates(trainXStartDate, testYStartDate).toSeq
      allDates = dateSeq.toDF(STANDARD_COL_NAMES.TRAN_DATE)
      // The grid makes days with no sale explicit rows that receive 0 after the left join, rather
      // than being absent.
      salesBranchSapMap = relevantStoresAndMeds
        .crossJoin(broadcast(allDates))
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.TRAN_DATE)
      dateWiseSales = getDateWiseDemographicSales(sales, STANDARD_COL_NAMES.TRAN_DATE)
      overallSales = salesBranchSapMap
        .join(
          dateWiseSales,
          Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.TRAN_DATE),
          "left"
        )
        .na
        .fill(0, Seq("sales", "pincode_sales", "city_sales", "state_sales", "zone_sales"))
        .transform(Utils.saveNLoadDF(s"${tempDir}/overallSales"))

      // bounce transformations
      bounceBranchSapMap = relevantStoresAndMeds
        .crossJoin(broadcast(allDates))
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.TRAN_DATE)
      // Distinct marks a day as bounced once, however many bounce records it had; pairs with no
      // bounce that day get 0.
      dateWiseBounce = bounce
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.TRAN_DATE)
        .distinct()
        .withColumn("isBounced", lit(1))
      overallBounce = bounceBranchSapMap
        .join(
          dateWiseBounce,
          Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.TRAN_DATE),
          "left"
        )
        .na
        .fill(0, Seq("isBounced"))
        .transform(Utils.saveNLoadDF(s"${tempDir}/overallBounce"))

      // Recency features are computed separately over the train X and test X windows, each
      // measured up to its own window end.
      lastDaySoldTrain = getLastDaySold(sales, trainXStartDate, trainXEndDate, "day")
      lastDaySoldTest = getLastDaySold(sales, testXStartDate, testXEndDate, "day")
      // Used for pairs with no sale in the window; it is one more than the day count DateTimeUtil
      // returns for the train X window, so it exceeds any measured gap there. The test slice
      // reuses this same value.
      val fillNaDate = DateTimeUtil.getNumberOfDaysBetweenTwoDates(trainXStartDate, trainXEndDate) + 1
      l3EmbeddingsTrain = getL3Embeddings(sales, trainXStartDate, trainXEndDate)
      l3EmbeddingsTest = getL3Embeddings(sales, testXStartDate, testXEndDate)
      // The outer join on the shared key keeps rows present in either frame. The inner product
      // join drops products lacking details, and AIOCD gaps are filled with 0 value and maxRank +
      // 1 rank.
      completeData = overallSales
        .join(
          overallBounce,
          Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.TRAN_DATE),
          "outer"
        )
        .na
        .fill(0)
        .join(productDetails, Seq(STANDARD_COL_NAMES.SAP_ID), "inner")
        .join(aiocdData, Seq(STANDARD_COL_NAMES.SAP_ID), "left")
        .na
        .fill(0, Seq("MAT_Value_Jan_23"))
        .na
        .fill(maxRank + 1, Seq("AIOCD_overall_rank"))
        .transform(Utils.saveNLoadDF(s"${tempDir}/completeData"))

      // L3 is needed as a join key for the embeddings and is dropped afterwards, so trainData and
      // testData end with the same columns.
      trainData = completeData
        .filter(col(STANDARD_COL_NAMES.TRAN_DATE).between(trainXStartDate, trainXEndDate))
        .join(lastDaySoldTrain, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .na
        .fill(
          fillNaDate,
          Seq(
            "num_of_days_since_last_sold_store",
            "num_of_days_since_last_sold_city",
            "num_of_days_since_last_sold_pincode",
            "num_of_days_since_last_sold_state",
            "num_of_days_since_last_sold_zone"
          )
        )
        .join(l3EmbeddingsTrain, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.L3), "left")
        .na
        .fill(0, Seq("L3Embeddings"))
        .drop(Constants.STANDARD_COL_NAMES.L3)
        .transform(Utils.saveNLoadDF(s"${tempDir}/trainData"))
      // Rows come from the train Y dates, but recency and L3 features come from the test X window
      // computed earlier.
      testData = completeData
        .filter(col(STANDARD_COL_NAMES.TRAN_DATE).between(trainYStartDate, trainYEndDate))
        .join(lastDaySoldTest, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .na
        .fill(
          fillNaDate,
          Seq(
            "num_of_days_since_last_sold_store",
            "num_of_days_since_last_sold_city",
            "num_of_days_since_last_sold_pincode",
            "num_of_days_since_last_sold_state",
            "num_of_days_since_last_sold_zone"
          )
        )
        .join(l3EmbeddingsTest, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.L3), "left")
        .na
        .fill(0, Seq("L3Embeddings"))
        .drop(Constants.STANDARD_COL_NAMES.L3)
        .transform(Utils.saveNLoadDF(s"${tempDir}/testData"))
      // union matches columns by position; both slices come from identical pipelines, which keeps
      // the order aligned.
      finalCompleteData = trainData.union(testData).transform(Utils.saveNLoadDF(s"${tempDir}/finalCompleteData"))
    } else {
      // Weekly branch: week indices run from 0 through totalWeeks over the span from the start of
      // train X to the end of train Y.
      val totalWeeks = DateTimeUtil.getNumOfWeeksBetweenTwoDates(trainXStartDate, trainYEndDate).toInt
      val allDates = (0 to totalWeeks).toSeq.toDF("numOfWeeks")
      salesBranchSapMap = relevantStoresAndMeds
        .crossJoin(broadcast(allDates))
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "numOfWeeks")
      // Week numbers count back from the latest sales date in the loaded data, so week 0 is the
      // most recent week and higher numbers are older.
      val dateWeekMap = getDateWeekMap(sales, STANDARD_COL_NAMES.TRAN_DATE)
      // sales is reassigned with the week column added; later calls receive this widened frame.
      sales = sales.join(dateWeekMap, Seq(STANDARD_COL_NAMES.TRAN_DATE))
      dateWiseSales = getDateWiseDemographicSales(sales, "numOfWeeks")
      overallSales = salesBranchSapMap
        .join(
          dateWiseSales,
          Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "numOfWeeks"),
          "left"
        )
        .na
        .fill(0, Seq("sales", "pincode_sales", "city_sales", "state_sales", "zone_sales"))
        .transform(Utils.saveNLoadDF(s"${tempDir}/overallSales"))

      bounceBranchSapMap = relevantStoresAndMeds
        .crossJoin(broadcast(allDates))
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "numOfWeeks")
      // An inner join, so bounce rows on dates that never appear in sales get no week and drop
      // out.
      bounce = bounce.join(dateWeekMap, Seq(STANDARD_COL_NAMES.TRAN_DATE))
      // max of a constant 1 collapses all bounces in a week into one flag per store, product and
      // week.
      dateWiseBounce = bounce
        .withColumn("isBounced", lit(1))
        .groupBy(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "numOfWeeks")
        .agg(max("isBounced").as("isBounced"))
      overallBounce = bounceBranchSapMap
        .join(dateWiseBounce, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "numOfWeeks"), "left")
        .na
        .fill(0, Seq("isBounced"))
        .transform(Utils.saveNLoadDF(s"${tempDir}/overallBounce"))

      l3EmbeddingsTrain = getL3Embeddings(sales, trainXStartDate, trainXEndDate)
      l3EmbeddingsTest = getL3Embeddings(sales, testXStartDate, testXEndDate)
      lastDaySoldTrain = getLastDaySold(sales, trainXStartDate, trainXEndDate, "week")
      lastDaySoldTest = getLastDaySold(sales, testXStartDate, testXEndDate, "week")
      // Pairs with no sale in the window get the full week count of the span as their
      // weeks-since-last-sold value.
      val fillNaDate = totalWeeks
      completeData = overallSales
        .join(overallBounce, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "numOfWeeks"), "outer")
        .na
        .fill(0)
        .join(productDetails, Seq(STANDARD_COL_NAMES.SAP_ID), "inner")
        .join(aiocdData, Seq(STANDARD_COL_NAMES.SAP_ID), "left")
        .na
        .fill(0, Seq("MAT_Value_Jan_23"))
        .na
        .fill(maxRank + 1, Seq("AIOCD_overall_rank"))
        .transform(Utils.saveNLoadDF(s"${tempDir}/completeData"))

      // Older weeks (index above 0) form the train slice, and the latest week (index 0) alone
      // forms the test slice.
      trainData = completeData
        .filter(col("numOfWeeks") > 0)
        .join(lastDaySoldTrain, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .na
        .fill(
          fillNaDate,
          Seq(
            "num_of_weeks_since_last_sold_store",
            "num_of_weeks_since_last_sold_city",
            "num_of_weeks_since_last_sold_pincode",
            "num_of_weeks_since_last_sold_state",
            "num_of_weeks_since_last_sold_zone"
          )
        )
        .join(l3EmbeddingsTrain, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.L3), "left")
        .na
        .fill(0, Seq("L3Embeddings"))
        .drop(Constants.STANDARD_COL_NAMES.L3)
        .transform(Utils.saveNLoadDF(s"${tempDir}/trainData"))
      testData = completeData
        .filter(col("numOfWeeks") === 0)
        .join(lastDaySoldTest, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .na
        .fill(
          fillNaDate,
          Seq(
            "num_of_weeks_since_last_sold_store",
            "num_of_weeks_since_last_sold_city",
            "num_of_weeks_since_last_sold_pincode",
            "num_of_weeks_since_last_sold_state",
            "num_of_weeks_since_last_sold_zone"
          )
        )
        .join(l3EmbeddingsTest, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.L3), "left")
        .na
        .fill(0, Seq("L3Embeddings"))
        .drop(Constants.STANDARD_COL_NAMES.L3)
        .transform(Utils.saveNLoadDF(s"${tempDir}/testData"))
      finalCompleteData = trainData.union(testData).transform(Utils.saveNLoadDF(s"${tempDir}/finalCompleteData"))
    }
  }

  /**
   * Method for writing output dataframes to specified locations
   */
  override def save(): Unit = {
    val groupByCols: Array[String] = Array(Constants.STANDARD_COL_NAMES.BR_CODE)
    // coalesce(1) writes the whole table from a single task as one parquet part, under the
    // "time_series_data" output key.
    DFToParquet.putDF(
      setOutputPath("time_series_data", "TimeSeriesData", taskConfigs),
      finalCompleteData.coalesce(1)
    )
  }

  /**
   * Each call builds a new UDF wrapping DateTimeUtil; both take start and end dates as strings.
   */
  def getNumOfWeeksBetweenTwoDatesUdf =
    udf((startDate: String, endDate: String) => DateTimeUtil.getNumOfWeeksBetweenTwoDates(startDate, endDate))

  def getNumberOfDaysBetweenTwoDatesUDF =
    udf((startDate: String, endDate: String) => DateTimeUtil.getNumberOfDaysBetweenTwoDates(startDate, endDate))

  /**
   * Returns, per store and SAP, the time from the last sale to endDate at store, city, pincode,
   * state and zone level. Pairs with no sale in the window produce no row, so callers left-join
   * and fill. flag "day" gives day counts; any other value gives whole weeks.
   */
  def getLastDaySold(df: DataFrame, startDate: String, endDate: String, flag: String): DataFrame = {
    val gpCols = Array(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.SAP_ID)
    // Each window max gives the latest sale date of the product anywhere in that region. The max
    // inside the group-by then collapses values that are already equal across the store's rows.
    // String max matches date order only for zero-padded dates.
    val temp = df
      .filter(col(STANDARD_COL_NAMES.TRAN_DATE).between(startDate, endDate))
      .withColumn(
        "city_last_transaction_date",
        max(STANDARD_COL_NAMES.TRAN_DATE)
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.CITY, Constants.STANDARD_COL_NAMES.SAP_ID))
      )
      .withColumn(
        "pincode_last_transaction_date",
        max(STANDARD_COL_NAMES.TRAN_DATE)
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.PINCODE, Constants.STANDARD_COL_NAMES.SAP_ID))
      )
      .withColumn(
        "state_last_transaction_date",
        max(STANDARD_COL_NAMES.TRAN_DATE)
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.STATE, Constants.STANDARD_COL_NAMES.SAP_ID))
      )
      .withColumn(
        "zone_last_transaction_date",
        max(STANDARD_COL_NAMES.TRAN_DATE)
          .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ZONE, Constants.STANDARD_COL_NAMES.SAP_ID))
      )
      .groupBy(gpCols.map(col): _*)
      .agg(
        max(STANDARD_COL_NAMES.TRAN_DATE).as("store_last_transaction_date"),
        max("city_last_transaction_date").as("city_last_transaction_date"),
        max("pincode_last_transaction_date").as("pincode_last_transaction_date"),
        max("state_last_transaction_date").as("state_last_transaction_date"),
        max("zone_last_transaction_date").as("zone_last_transaction_date")
      )
      .withColumn("lastDate", lit(endDate))
    // Example: a last store sale 10 days before endDate gives 10 on the daily path and floor(10 /
    // 7.0) = 1 on the weekly path, assuming the UDF returns the plain day difference.
    if (flag == "day") {
      temp
        .withColumn(
          "num_of_days_since_last_sold_store",
          getNumberOfDaysBetweenTwoDatesUDF(col("store_last_transaction_date"), col("lastDate"))
        )
        .withColumn(
          "num_of_days_since_last_sold_city",
          getNumberOfDaysBetweenTwoDatesUDF(col("city_last_transaction_date"), col("lastDate"))
        )
        .withColumn(
          "num_of_days_since_last_sold_pincode",
          getNumberOfDaysBetweenTwoDatesUDF(col("pincode_last_transaction_date"), col("lastDate"))
        )
        .withColumn(
          "num_of_days_since_last_sold_state",
          getNumberOfDaysBetweenTwoDatesUDF(col("state_last_transaction_date"), col("lastDate"))
        )
        .withColumn(
          "num_of_days_since_last_sold_zone",
          getNumberOfDaysBetweenTwoDatesUDF(col("zone_last_transaction_date"), col("lastDate"))
        )
        .select(
          (gpCols
            ++ Array(
              "num_of_days_since_last_sold_store",
              "num_of_days_since_last_sold_city",
              "num_of_days_since_last_sold_pincode",
              "num_of_days_since_last_sold_state",
              "num_of_days_since_last_sold_zone"
            )).map(col): _*
        )
    } else {
      temp
        .withColumn(
          "num_of_weeks_since_last_sold_store",
          floor(
            getNumberOfDaysBetweenTwoDatesUDF(col("store_last_transaction_date"), col("lastDate")) / lit(
              7.0
            )
          )
        )
        .withColumn(
          "num_of_weeks_since_last_sold_city",
          floor(
            getNumberOfDaysBetweenTwoDatesUDF(col("city_last_transaction_date"), col("lastDate")) / lit(
              7.0
            )
          )
        )
        .withColumn(
          "num_of_weeks_since_last_sold_pincode",
          floor(
            getNumberOfDaysBetweenTwoDatesUDF(col("pincode_last_transaction_date"), col("lastDate")) / lit(
              7.0
            )
          )
        )
        .withColumn(
          "num_of_weeks_since_last_sold_state",
          floor(
            getNumberOfDaysBetweenTwoDatesUDF(col("state_last_transaction_date"), col("lastDate")) / lit(
              7.0
            )
          )
        )
        .withColumn(
          "num_of_weeks_since_last_sold_zone",
          floor(
            getNumberOfDaysBetweenTwoDatesUDF(col("zone_last_transaction_date"), col("lastDate")) / lit(
              7.0
            )
          )
        )
        .select(
          (gpCols
            ++ Array(
              "num_of_weeks_since_last_sold_store",
              "num_of_weeks_since_last_sold_city",
              "num_of_weeks_since_last_sold_pincode",
              "num_of_weeks_since_last_sold_state",
              "num_of_weeks_since_last_sold_zone"
            )).map(col): _*
        )
    }
  }

  /**
   * Counts how many distinct products of each L3 group a store sold in the window. It reads the
   * productDetails field, so load must have run first; a store-L3 pair with no sales in the window
   * has no row and is filled with 0 by callers.
   */
  def getL3Embeddings(df: DataFrame, startDate: String, endDate: String) = {
    val l3Cols = Array(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.L3)
    df.filter(col(STANDARD_COL_NAMES.TRAN_DATE).between(startDate, endDate))
      .join(productDetails, Seq(STANDARD_COL_NAMES.SAP_ID), "inner")
      .groupBy(l3Cols.map(col): _*)
      .agg(countDistinct(STANDARD_COL_NAMES.SAP_ID).as("L3Embeddings"))
  }

  /**
   * Maps each distinct date to its week distance from the latest date in the frame. That maximum
   * is read on the driver with getString, so colName must be a string column, which load ensures
   * by casting.
   */
  def getDateWeekMap(df: DataFrame, colName: String): DataFrame = {
    val maxDate = df.agg(max(colName)).head().getString(0)
    df.select(colName)
      .distinct()
      .withColumn("maxDate", lit(maxDate))
      .withColumn("numOfWeeks", getNumOfWeeksBetweenTwoDatesUdf(col(colName), col("maxDate")))
      .select(colName, "numOfWeeks")
  }
}
