/*
 * Builds a feature table per group key and product from the sales, bounce, AIOCD and
 * product-detail data, plus a table of target sales. The methods share state through the object's
 * fields, so they must run in the order setArguments, load, doTransformations, save. load reads
 * each source and keeps only rows for the stores in the store list. doTransformations works out
 * sales, bounce flags and recency over each look-back window, joins them into aggSales, and save
 * writes aggSales and ySales partitioned by groupByCols.
 */
package ai.couture.obelisk.pharma.predict.dataGeneration

import org.apache.spark.sql.functions.{broadcast, col, countDistinct, lit, sum, udf}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getNumberOfDaysBetweenTwoDates, getOldDateFromHere, getOldMonthDateFromHere}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.{BR_CODE, CITY, PINCODE, SAP_ID, STATE, TOT_QTY, TRAN_DATE, TRAN_TYPE, ZONE, OVERALL_RANK, L3}
import ai.couture.obelisk.pharma.Constants.{BOUNCE_DATA_PATH, PRODUCT_DETAILS, SALES_DATA_PATH, AIOCD_DATA_PATH}
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.avg
import org.apache.spark.sql.types.StringType
import ai.couture.obelisk.Utils.saveNLoadDF
object GenerateHistoricalData extends ArgumentsSetterUtils with BaseBlocks{
  var columnArray: Array[String] = _
  var groupByCols: Array[String] = _
  var daysArray: Array[Int] = _
  var top100Stores: DataFrame = _
  var sales: DataFrame = _
  var aggSales: DataFrame = _
  var grpBySales: DataFrame = _
  var bounce: DataFrame = _
  var grpByBounce: DataFrame = _
  var ySales: DataFrame = _
  var aiocdData:DataFrame=_
  var lastDaySold:DataFrame=_
  var l3Embeddings:DataFrame=_
  var productDetails:DataFrame=_
  var l3Sales:DataFrame=_
  var allBrCodes:DataFrame=_
  var testData:DataFrame=_
  var activeProducts:DataFrame=_
  var storeAvgSales:DataFrame=_

  var xEndDate: String = _
  var baseDir: String = _
  var dataType: String = _
  var xStartDate: String = _
  var yEndDate: String = _
  var yStartDate: String = _
  var numOfMonthsOldToConsider: Int = _
  /**
   * Highest averaged AIOCD rank; products with no AIOCD row later get maxRank + 1, which places
   * them after every ranked product.
   */
  var maxRank: Double = _

  override def setArguments(): Unit = {
    // Each entry is a window length in days ending on xEndDate; columnArray is read by the same
    // index, so it needs at least as many entries.
    daysArray = setArgument("days_array", Array(1, 7, 30))
    // one column prefix per entry of daysArray
    columnArray = setArgument("column_array", Array("lastDay", "lastWeek", "lastOneMonth"))
    xEndDate = setArgument("x_end_date", "2023-07-16")
    numOfMonthsOldToConsider = setArgument("num_of_months_old_to_consider", 12)
    // The history window starts numOfMonthsOldToConsider months before xEndDate, and load keeps
    // sales and bounce rows from that date through yEndDate.
    xStartDate = getOldMonthDateFromHere(numOfMonthsOldToConsider, xEndDate, "yyyy-MM-dd", "yyyy-MM-dd")
    groupByCols = setArgument("group_by_col", Array(BR_CODE))
    baseDir = setArgument("base_dir", "/data/retail/pharma/processed/HistoricalData/IndividualData/")
    dataType = setArgument("data_type", "train")
    yEndDate = setArgument("y_end_date", "2023-07-24")
    yStartDate = setArgument("y_start_date", "2023-07-17")
  }

  override def load(): Unit = {
    top100Stores = ParquetToDF.getDF(setInputPath("store_path")).select(ZONE, STATE, CITY, PINCODE, BR_CODE)
    sales = ParquetToDF.getDF(SALES_DATA_PATH)
      .withColumn(TRAN_DATE, col(TRAN_DATE).cast(StringType))
      .filter(col(TRAN_TYPE) === "Sales" && col(TRAN_DATE).between(xStartDate, yEndDate))
      .join(top100Stores, Seq(BR_CODE), "inner")
    bounce = ParquetToDF.getDF(BOUNCE_DATA_PATH)
      .withColumn("date", col("date").cast(StringType))// if date col is of Date type we need to change it to String
      .filter(col("date").between(xStartDate, yEndDate))
      .join(top100Stores, Seq(BR_CODE), "inner")
    // AIOCD may hold several rows per SAP_ID, so they are averaged to one row per product before
    // being joined.
    aiocdData=ParquetToDF.getDF(AIOCD_DATA_PATH)
      .groupBy(SAP_ID).agg(avg(OVERALL_RANK).as("AIOCD_overall_rank"),avg("sales2022").as("MAT_Value_Jan_23"))
      .select(SAP_ID,"AIOCD_overall_rank","MAT_Value_Jan_23")
    maxRank = aiocdData.agg(functions.max("AIOCD_overall_rank").as("max_rank")).select("max_rank").head().getDouble(0)

    productDetails=ParquetToDF.getDF(PRODUCT_DETAILS).select(ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES.SAP_ID, L3)
    activeProducts=ParquetToDF.getDF(ai.couture.obelisk.pharma.Constants.PRODUCT_DETAILS).filter(col("status") === "a").select(SAP_ID).distinct()
  }

  override def doTransformations(): Unit = {
    val gpCols = groupByCols ++ Array(SAP_ID)
    val l3Cols=groupByCols ++ Array(L3)

    val combinedDF = daysArray.zipWithIndex.map { case (days, index) =>
      // oldDate is days - 1 before xEndDate, and between is inclusive, so the window covers
      // exactly days dates: days = 1 covers xEndDate alone, and days = 7 covers it plus the six
      // dates before it.
      val oldDate = getOldDateFromHere(days - 1, xEndDate, "yyyy-MM-dd")
      // Only windows longer than one day also get an average of TOT_QTY per sales row.
      if(days!=1){
        grpBySales = sales.filter(col(TRAN_DATE).between(oldDate, xEndDate))
          .groupBy(gpCols.map(colName => col(colName)): _*)
          .agg(sum(TOT_QTY).as(s"${columnArray(index)}_Sales"),avg(TOT_QTY).as(s"${columnArray(index)}_avgSales"))
          .transform(saveNLoadDF(s"${baseDir}/${columnArray(index)}_Sales"))
      }else{
        grpBySales = sales.filter(col(TRAN_DATE).between(oldDate, xEndDate))
          .groupBy(gpCols.map(colName => col(colName)): _*)
          .agg(sum(TOT_QTY).as(s"${columnArray(index)}_Sales"))
          .transform(saveNLoadDF(s"${baseDir}/${columnArray(index)}_Sales"))
      }

      // Any group/product with at least one bounce record in the window gets flag 1; the outer
      // join with sales then fills 0 for pairs seen on only one side.
      grpByBounce = bounce.filter(col("date").between(oldDate, xEndDate))
        .select(gpCols.map(colName => col(colName)): _*).distinct()
        .withColumn(s"${columnArray(index)}_Bounced", lit(1)).transform(saveNLoadDF(s"${baseDir}/${columnArray(index)}_Bounced"))
      grpBySales.join(grpByBounce, gpCols, "outer").na.fill(0)
    }.reduce((df1, df2) => df1.join(df2, gpCols, "outer")).na.fill(0)
    aggSales = combinedDF.transform(saveNLoadDF(s"${baseDir}/aggSales"))

    // The target is the total quantity sold between yStartDate and yEndDate, counting both ends.
    ySales = sales.filter(col(TRAN_DATE).between(yStartDate, yEndDate)).groupBy(gpCols.map(colName => col(colName)): _*)
      .agg(sum(TOT_QTY).as("targetSales")).transform(saveNLoadDF(s"${baseDir}/target_sales"))

    val getNumberOfDaysBetweenTwoDatesUDF = udf((startDate: String, endDate: String) => {
      getNumberOfDaysBetweenTwoDates(startDate, endDate)
    })
    // Recency is the number of days between a pair's latest sale in the history window and
    // xEndDate.
    lastDaySold = sales.select(gpCols ++ Array(TRAN_DATE) head, gpCols ++ Array(TRAN_DATE) tail: _*)
      .filter(col(TRAN_DATE).between(xStartDate, xEndDate))
      .groupBy(gpCols.map(colName => col(colName)):_*)
      .agg(functions.max(TRAN_DATE).as(TRAN_DATE)).withColumn("lastDate", lit(xEndDate))
      .withColumn("num_of_days_since_last_sold", getNumberOfDaysBetweenTwoDatesUDF(col(TRAN_DATE), col("lastDate")))
      .select((gpCols ++ Array("num_of_days_since_last_sold")).head, (gpCols ++ Array("num_of_days_since_last_sold")).tail: _*)
      .transform(saveNLoadDF(s"${baseDir}/lastDaySold"))

    // Counts the distinct products sold per group and L3 category in the history window.
    l3Embeddings= sales.filter(col(TRAN_DATE).between(xStartDate, xEndDate)).join(productDetails,Seq(SAP_ID),"inner")
      .groupBy(l3Cols.map(colName => col(colName)):_*).agg(countDistinct(SAP_ID).as("L3Embeddings"))
      .transform(saveNLoadDF(s"${baseDir}/l3Embeddings"))

    // For training data, the outer join keeps pairs that sold only in the target window, giving
    // them zero features, and sets the target to 0 for pairs that had no target sales.
    if(dataType == "train"){
      aggSales=aggSales.join(ySales,gpCols,"outer").na.fill(0)
    }else{
      // For any other dataType, every active product is paired with every store, so pairs with no
      // history still get a row filled with zeros.
      allBrCodes=top100Stores.select(BR_CODE).distinct()
      testData=activeProducts.crossJoin(broadcast(allBrCodes))
      aggSales=testData.join(aggSales,Seq(BR_CODE,SAP_ID),"left").na.fill(0)
    }

      // Pairs never sold in the history window get 366 days since last sold; the inner join with
      // productDetails drops products that have no L3 entry, and L3 is dropped once L3Embeddings
      // has been attached.
      aggSales=aggSales.join(lastDaySold,gpCols,"left").na.fill(366,Seq("num_of_days_since_last_sold"))
        .join(productDetails,Seq(SAP_ID),"inner").join(l3Embeddings,l3Cols,"left").na.fill(0,Seq("L3Embeddings")).drop(L3)
        .join(aiocdData,Seq(SAP_ID),"left").na.fill(0,Seq("MAT_Value_Jan_23")).na.fill(maxRank + 1, Seq("AIOCD_overall_rank"))
  }

  override def save(): Unit = {
    // Both outputs are repartitioned by groupByCols and written partitioned by the same columns.
    DFToParquet.putDF(setOutputPath("agg_sales_path", "agg_sales"), aggSales.repartition(groupByCols.map(colName => col(colName)): _*), groupByCols)
    DFToParquet.putDF(setOutputPath("actual_sales_path", "actual_sales"), ySales.repartition(groupByCols.map(colName => col(colName)): _*), groupByCols)
  }

}
