/*
 * Builds a gap-free sales time series per store/product item as input for ARIMA, using
 * transaction, store and product parquet data. The job keeps its state in mutable vars, so
 * setArguments, load, doTransformations and save must run in that order. load keeps "Sales" rows
 * inside the date range that match a known store. doTransformations picks pairs with enough recent
 * volume and builds a grid of every pair against every period end date, chosen by timeFlag. It
 * sums sales into that grid, so periods without sales hold 0, and save writes the result.
 */
package ai.couture.obelisk.pharma.predict.dataGeneration

import ai.couture.obelisk.Utils.{getDateWeekMap, saveNLoadDF}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getDatesBetweenTwoDates, getNumOfWeeksBetweenTwoDates}
import ai.couture.obelisk.pharma.Constants.{PRODUCT_DETAILS, SALES_DATA_PATH}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.{BR_CODE, SAP_ID, TOT_QTY, TRAN_DATE, TRAN_TYPE}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{broadcast, col, concat, lit, max, split, sum}
import org.apache.spark.sql.types.StringType

object GenerateDataForArima extends ArgumentsSetterUtils with BaseBlocks  {
  /**
   * These stay null until load or doTransformations assigns them; sales is replaced in place,
   * going from raw rows to item_id, tran_date and sales rows.
   */
  var storeDetails : DataFrame = _
  var sales: DataFrame = _
  var activeProducts:DataFrame = _
  var filteredMedsAndBrCode :DataFrame = _
  var dateWeekMap: DataFrame = _
  var weekLastDate :DataFrame = _
  var allWeekData : DataFrame =_
  var arimaData : DataFrame = _
  var allDayData: DataFrame = _
  var allMonthData: DataFrame =_


  /**
   * Dates are compared as strings with between, so they must follow the yyyy-MM-dd form shown by
   * the defaults.
   */
  var startDate: String = _
  var endDate: String = _
  var tempDir:String=_
  var filterSapsDate:String = _
  /**
   * Matched exactly against "week", "day" and "month" in doTransformations.
   */
  var timeFlag :String = _

  val spark: SparkSession = SparkConfig.getSparkSession()
  import spark.implicits._

  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "2022-07-24",args = taskConfigs)
    endDate = setArgument("end_date", "2023-07-24",args = taskConfigs)
    filterSapsDate = setArgument("filter_saps_date", "2023-03-01",args = taskConfigs)
    tempDir = setArgument("temp_dir", "/data/retail/pharma/model/TimeSeries/2023-07-25/temp",args = taskConfigs)
    timeFlag =  setArgument("time_flag", "week",args = taskConfigs)
  }

  override def load(): Unit = {
    storeDetails =
      ParquetToDF.getDF(setInputPath("stores_path", taskConfigs))

    // TRAN_DATE is cast to string so between can compare it with the string arguments, and the
    // inner join drops rows whose branch is not in storeDetails.
    sales = ParquetToDF.getDF(SALES_DATA_PATH)
      .withColumn(TRAN_DATE,col(TRAN_DATE).cast(StringType))
      .filter(col(TRAN_TYPE) === "Sales" && col(TRAN_DATE).between(startDate, endDate))
      .join(storeDetails, Seq(BR_CODE), "inner")

    activeProducts = ParquetToDF.getDF(PRODUCT_DETAILS).filter(col("status")==="a").select(SAP_ID)

  }

  override def doTransformations(): Unit = {

    // Keep store/product pairs that sold at least about one unit per week since filterSapsDate
    val totalWeeks = getNumOfWeeksBetweenTwoDates(filterSapsDate,endDate)
    // The threshold works like this: with totalWeeks = 20, a pair stays only if its summed TOT_QTY
    // is above 19.
    filteredMedsAndBrCode = sales.filter(col(TRAN_DATE).between(filterSapsDate,endDate))
      .groupBy(BR_CODE,SAP_ID).agg(sum(TOT_QTY).as(TOT_QTY))
            .filter(col(TOT_QTY) > totalWeeks - 1).select(BR_CODE,SAP_ID).distinct()
      .transform(saveNLoadDF(s"${tempDir}/filteredMedsAndBrCode"))

    if(timeFlag == "week") {
      dateWeekMap = getDateWeekMap(sales, TRAN_DATE)
      // A week's end is the latest date that has sales in that week, not the calendar week end, so
      // weeks with no transactions at all never enter the grid.
      weekLastDate = dateWeekMap.groupBy("numOfWeeks").agg(max("tran_date").as("weekLastDate"))
      dateWeekMap = dateWeekMap.join(weekLastDate, Seq("numOfWeeks"))

      // Every pair is crossed with every week end, for example 100 pairs × 52 weeks = 5200 rows.
      allWeekData = filteredMedsAndBrCode
        .crossJoin(broadcast(dateWeekMap.select("weekLastDate").distinct))
        .withColumn("item_id", concat(col(BR_CODE), lit("_"), col(SAP_ID)))
        .select("item_id", "weekLastDate").withColumnRenamed("weekLastDate", TRAN_DATE)

      // Joining on dateWeekMap maps each transaction date to its weekLastDate, so the summed keys
      // line up with the grid rows.
      sales = sales.join(filteredMedsAndBrCode, Seq(BR_CODE, SAP_ID), "inner")
        .join(dateWeekMap, Seq(TRAN_DATE))
        .groupBy(BR_CODE, SAP_ID, "weekLastDate").agg(sum(TOT_QTY).as("sales"))
        .withColumn("item_id", concat(col(BR_CODE), lit("_"), col(SAP_ID)))
        .withColumnRenamed("weekLastDate", TRAN_DATE).select("item_id", TRAN_DATE, "sales")

      // The left join keeps every grid row, and na.fill(0) turns periods with no sales into 0.
      arimaData = allWeekData.join(sales, Seq("item_id", TRAN_DATE), "left").na.fill(0)
    }else if(timeFlag == "day"){
      // Unlike the week branch, the day grid takes every calendar date in the range from the
      // helper, whether or not there were sales.
      val allDates = getDatesBetweenTwoDates(startDate,endDate).toSeq.toDF(TRAN_DATE)

      allDayData  = filteredMedsAndBrCode.crossJoin(broadcast(allDates))
        .withColumn("item_id",concat(col(BR_CODE),lit("_"),col(SAP_ID))).select("item_id",TRAN_DATE)

      sales = sales.join(filteredMedsAndBrCode, Seq(BR_CODE, SAP_ID), "inner")
        .groupBy(BR_CODE, SAP_ID, TRAN_DATE).agg(sum(TOT_QTY).as("sales"))
        .withColumn("item_id", concat(col(BR_CODE), lit("_"), col(SAP_ID)))
        .select("item_id", TRAN_DATE, "sales")

      arimaData = allDayData.join(sales, Seq("item_id", TRAN_DATE), "left").na.fill(0)

    }else if(timeFlag == "month"){
      // For example, "2023-07-15" gives month "07" and year "2023", so year_month is "07-2023".
      var allDates = getDatesBetweenTwoDates(startDate,endDate).toSeq.toDF("tran_date")
        .withColumn("month",split(col("tran_date"),"-")(1))
        .withColumn("year",split(col("tran_date"),"-")(0))
        .withColumn("year_month",concat(col("month"),lit("-"),col("year"))).select("tran_date","year_month")
      // A month's last date is capped by the range, so the final month ends at endDate, for
      // example 2023-07-24.
      val lastDate = allDates.groupBy("year_month").agg(max("tran_date").as("month_last_date"))
      allDates = allDates.join(lastDate,Seq("year_month"),"inner").select(TRAN_DATE,"month_last_date")

      allMonthData = filteredMedsAndBrCode.crossJoin(broadcast(allDates.select("month_last_date").distinct()))
        .withColumn("item_id",concat(col(BR_CODE), lit("_"), col(SAP_ID)))
        .withColumnRenamed("month_last_date", TRAN_DATE)
        .select("item_id",TRAN_DATE)

      // The inner join with allDates drops transactions outside the generated date range.
      sales = sales.join(filteredMedsAndBrCode, Seq(BR_CODE, SAP_ID), "inner").join(allDates,Seq(TRAN_DATE))
        .groupBy(BR_CODE, SAP_ID, "month_last_date").agg(sum(TOT_QTY).as("sales"))
        .withColumn("item_id", concat(col(BR_CODE), lit("_"), col(SAP_ID)))
        .withColumnRenamed("month_last_date",TRAN_DATE)
        .select("item_id", TRAN_DATE, "sales")

      arimaData = allMonthData.join(sales,Seq("item_id",TRAN_DATE),"left").na.fill(0)
    }
  }

  override def save(): Unit = {
    // Output uses key "arima_data" with default "weekly_data", whichever timeFlag was used.
    DFToParquet.putDF(setOutputPath("arima_data","weekly_data",taskConfigs), arimaData)
  }

}
