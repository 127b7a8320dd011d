/*
 * Builds per-item feature tables for demand forecasting, one for a training window and one for a
 * test window. load reads each window's bounds, numbers the complete months inside each window
 * from 0, and filters interaction, GA and inventory data to items whose SIMILAR_GROUP_LEVEL is in
 * brickIdList. doTransformations calls getXData once per window, and getXData calls getSalesData
 * for the monthly sales columns before adding return, buyer, GA and inventory totals. Each
 * intermediate table is written to Parquet under baseDirPath and read back. The object's vars
 * carry state between steps, so load must run before doTransformations, and doTransformations
 * before save.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.Constants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.storage.StorageLevel

object GenerateXDataSkuLevel extends ArgumentsSetterUtils with BaseBlocks {

  // Data
  var dateDfTrain: DataFrame = _
  var dateDfTest: DataFrame = _
  /**
   * Interactions inner-joined to productAttributes, so only listed groups remain and each row
   * gains SIMILAR_GROUP_LEVEL; the Train and Test vars are date slices of it.
   */
  var interactionsDb: DataFrame = _
  var interactionsDbTrain: DataFrame = _
  var interactionsDbTest: DataFrame = _
  var gaData: DataFrame = _
  var gaDataTrain: DataFrame = _
  var gaDataTest: DataFrame = _
  var trainXData: DataFrame = _
  var testXData: DataFrame = _
  /**
   * One row per month and monthsInHis, with the first and last date that month has in the source.
   */
  var monthInHis: DataFrame = _
  /**
   * Months lying wholly inside the train window, renumbered from 0; the test version does the same
   * for the test window.
   */
  var trainMonthInHis: DataFrame= _
  var testMonthInHis: DataFrame= _
  var inventoryData: DataFrame = _
  var inventoryDataTrain: DataFrame = _
  var inventoryDataTest: DataFrame = _
  /**
   * Pairs each item id with its SIMILAR_GROUP_LEVEL, limited to brickIdList; every input table is
   * inner-joined to it on id.
   */
  var productAttributes: DataFrame = _
  var productOptionMapper: DataFrame = _

  // Variables
  var xTrainStartDate: String = _
  var xTrainEndDate: String = _
  /**
   * Start of month 0 of the train window; GA and inventory are cut from here rather than from
   * xTrainStartDate, so a partial leading month is left out of their totals.
   */
  var trainStart: String = _
  var xTestStartDate: String = _
  var xTestEndDate: String = _
  var testStart: String = _
  var level: String = _
  var id: String = _
  var baseDirPath: String = _
  /**
   * Reassigned on each getSalesData call, first for train and then for test.
   */
  var avgStdDevDfPath: String = _
  /**
   * Count of monthly sales columns produced per item; defaults to 12.
   */
  var numOfMonths: Int = _
  var brickIdList: Array[String] = _

  /**
   * Session used for spark.implicits in getSalesData, to turn the month range into a DataFrame.
   */
  val spark = SparkConfig.getSparkSession()

  override def setArguments(): Unit = {
    numOfMonths = setArgument("num_of_months", 12)
    level = setArgument("level", "sku")
    // The match has no default case, so a level other than "sku" or "product" throws a MatchError.
    id = level match {
      case "sku" => PRODUCTSKU
      case "product" => PRODUCTID
    }
    baseDirPath = setArgument("base_dir_path", default = "")
    brickIdList = setArgument("brick_id_list", default = Array(""))
  }

  override def load(): Unit = {

    dateDfTrain = ParquetToDF.getDF(setInputPath("train_data_path",taskConfigs))
    // The date table holds description/values rows, and the xDateStart and xDateEnd values are
    // compared as strings against date columns; head() throws if either row is missing.
    xTrainStartDate = dateDfTrain.filter(col("description")==="xDateStart").select("values").head().getString(0)
    xTrainEndDate = dateDfTrain.filter(col("description")==="xDateEnd").select("values").head().getString(0)

    dateDfTest = ParquetToDF.getDF(setInputPath("test_date_path",taskConfigs))
    xTestStartDate = dateDfTest.filter(col("description")==="xDateStart").select("values").head().getString(0)
    xTestEndDate = dateDfTest.filter(col("description")==="xDateEnd").select("values").head().getString(0)

    monthInHis = ParquetToDF.getDF(setInputPath("month_in_his_path",taskConfigs))
      .groupBy("month","monthsInHis").agg(min("date").as("monthStartDate"), max("date").as("monthEndDate"))

    // Keeps months whose full span lies in the window, then row_number minus 1 renumbers them by
    // monthsInHis order; e.g. monthsInHis 5, 6, 7 become 0, 1, 2.
    trainMonthInHis = monthInHis.filter(col("monthStartDate") >= xTrainStartDate && col("monthEndDate") <= xTrainEndDate)
      .withColumn("rank", row_number().over(Window.orderBy("monthsInHis")) - lit(1))
      .select("monthStartDate","monthEndDate","rank").withColumnRenamed("rank","monthsInHis")

    // java.sql.Date.toString gives yyyy-mm-dd, so the value can be compared with the DATE column
    // like the other bounds.
    trainStart = trainMonthInHis.filter(col("monthsInHis")===0).select("monthStartDate").head().getDate(0).toString

    testMonthInHis = monthInHis.filter(col("monthStartDate") >= xTestStartDate && col("monthEndDate") <= xTestEndDate)
      .withColumn("rank", row_number().over(Window.orderBy("monthsInHis")) - lit(1))
      .select("monthStartDate","monthEndDate","rank").withColumnRenamed("rank","monthsInHis")

    testStart = testMonthInHis.filter(col("monthsInHis")===0).select("monthStartDate").head().getDate(0).toString

    // Product level reads the attributes file; sku level reads the option mapper and renames
    // ITEM_SKU_ID to PRODUCTSKU so both share the join key id.
    if(id == PRODUCTID) {
      productAttributes = ParquetToDF.getDF(setInputPath("product_attributes_path",taskConfigs))
        .select(PRODUCTID,SIMILAR_GROUP_LEVEL)
        .filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList:_*))
    } else {
      productAttributes = ParquetToDF.getDF(PRODUCT_OPTION_MAPPER_LEGOS_PATH)
        .filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList:_*))
        .select(col(SIMILAR_GROUP_LEVEL),col(ITEM_SKU_ID).as(PRODUCTSKU))
    }

    interactionsDb = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH).join(productAttributes,Seq(id))

    // Persisted because getXData reads each slice several times.
    interactionsDbTrain = interactionsDb.filter(col(DATE) >= xTrainStartDate && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    interactionsDbTest = interactionsDb.filter(col(DATE) >= xTestStartDate && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)

    gaData = ParquetToDF.getDF(PROCESSED_GA_DATA_SKU_LEVEL)
      .withColumnRenamed("PRODUCT_SKU",PRODUCTSKU)
      .join(productAttributes,Seq(id))

    gaDataTrain = gaData.filter(col(DATE) >= trainStart && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    gaDataTest = gaData.filter(col(DATE) >= testStart && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)

    // ITEM_SKU_ID is renamed to id whichever level is set.
    inventoryData = ParquetToDF.getDF(INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(ITEM_SKU_ID,id)
      .join(productAttributes,Seq(id))

    inventoryDataTrain = inventoryData.filter(col(DATE) >= trainStart && col(DATE) <= xTrainEndDate).persist(StorageLevel.MEMORY_AND_DISK)
    inventoryDataTest = inventoryData.filter(col(DATE) >= testStart && col(DATE) <= xTestEndDate).persist(StorageLevel.MEMORY_AND_DISK)

  }

  override def doTransformations(): Unit = {
    trainXData = getXData(interactionsDbTrain,gaDataTrain,inventoryDataTrain,xTrainStartDate,xTrainEndDate,"train",id,trainMonthInHis)
    testXData = getXData(interactionsDbTest,gaDataTest,inventoryDataTest,xTestStartDate,xTestEndDate,"test",id,testMonthInHis)
  }

  /**
   * Returns one row per id and group with monthly sales, avgSales, stddevSales, totalReturn,
   * totalUsers, GA totals and totalAvailableQuantity. flag picks the train_ or test_ intermediate
   * paths, and any value other than "train" uses the test ones.
   */
  def getXData(idb: DataFrame, ga: DataFrame, inventory: DataFrame, startDate: String, endDate: String, flag: String, id: String, monthInHisDF: DataFrame): DataFrame = {

    // Keeps checkout rows with non-negative quantity, a user and a PRODUCTID; these rows feed both
    // the sales and the buyer counts.
    val salesFilteredData = idb.select(id,USERID,QUANTITY,"event","purchase",DATE,SIMILAR_GROUP_LEVEL)
      .filter(col("event")==="Checkout" && col(QUANTITY) >= 0 && col(USERID).isNotNull && col(PRODUCTID).isNotNull )
    val salesDf = getSalesData(salesFilteredData,endDate,flag,monthInHisDF,id)

    // Returns are summed only for dates inside month 0 of the window.
    var totalReturn = idb.join(monthInHisDF,idb(DATE) >= monthInHisDF("monthStartDate") && idb(DATE) <= monthInHisDF("monthEndDate"))
      .filter(col("monthsInHis")===0).select(id,SIMILAR_GROUP_LEVEL,USERID,QUANTITY,"event","purchase")
      .filter(col("event")==="Return" && col(QUANTITY) >= 0 && col(USERID).isNotNull && col(PRODUCTID).isNotNull)
      .withColumn(QUANTITY,col(QUANTITY).cast(DoubleType))
      .groupBy(id,SIMILAR_GROUP_LEVEL).agg(sum(QUANTITY).as("totalReturn"))

    // Writing and reading back means the later joins start from the stored file rather than
    // recomputing this plan.
    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_totalReturn",totalReturn)
      totalReturn = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_totalReturn")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_totalReturn",totalReturn)
      totalReturn = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_totalReturn")
    }

    // Distinct buyers per item, again only within month 0.
    var totalUsers = salesFilteredData.join(monthInHisDF,salesFilteredData(DATE) >= monthInHisDF("monthStartDate") && salesFilteredData
    (DATE) <= monthInHisDF("monthEndDate")).filter(col("monthsInHis")===0).groupBy(id,SIMILAR_GROUP_LEVEL).agg(countDistinct(USERID).as("totalUsers"))
      .withColumn("totalUsers",col("totalUsers").cast(DoubleType))
    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_totalUsers",totalUsers)
      totalUsers = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_totalUsers")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_totalUsers",totalUsers)
      totalUsers = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_totalUsers")
    }

    // GA counts are summed over the whole slice, from the first complete month to the window end.
    var gaDataFeatures = ga.groupBy(id,SIMILAR_GROUP_LEVEL).agg(sum("PLPViewsPerDay").as("totalPLPViews"),sum("PLPClicksPerDay").as("totalPLPClicks"),
      sum("PDPCountPerDay").as("totalPDPCount"),sum("TotalAddToCartPerDay").as("totalATC"))
      .withColumn("totalPLPViews",col("totalPLPViews").cast(DoubleType))
      .withColumn("totalPLPClicks",col("totalPLPClicks").cast(DoubleType))
      .withColumn("totalPDPCount",col("totalPDPCount").cast(DoubleType))
      .withColumn("totalATC",col("totalATC").cast(DoubleType))

    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_gaDataFeatures",gaDataFeatures)
      gaDataFeatures = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_gaDataFeatures")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_gaDataFeatures",gaDataFeatures)
      gaDataFeatures = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_gaDataFeatures")
    }

    // Daily available quantity is summed over the slice, so it grows with the number of days
    // present.
    var totalAvailableQuantity = inventory.groupBy(id,SIMILAR_GROUP_LEVEL).agg(sum("availablequantity").as("totalAvailableQuantity"))
      .withColumn("totalAvailableQuantity",col("totalAvailableQuantity").cast(DoubleType))

    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_totalAvailableQuantity",totalAvailableQuantity)
      totalAvailableQuantity = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_totalAvailableQuantity")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_totalAvailableQuantity",totalAvailableQuantity)
      totalAvailableQuantity = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_totalAvailableQuantity")
    }

    // Outer joins keep items that appear in any table, and na.fill(0) zeroes the gaps; e.g. an
    // item with GA views but no kept sales gets 0 in every month column and in avgSales.
    val finalData = salesDf.join(totalReturn,Seq(id,SIMILAR_GROUP_LEVEL),"outer").join(totalUsers,Seq(id,SIMILAR_GROUP_LEVEL),"outer")
      .join(gaDataFeatures,Seq(id,SIMILAR_GROUP_LEVEL),"outer").join(totalAvailableQuantity,Seq(id,SIMILAR_GROUP_LEVEL),"outer").na.fill(0)

    finalData

  }

  /**
   * Sums checkout quantity per item per window month, fills in a value for every month in 0 to
   * numOfMonths-1, and pivots the months into columns.
   */
  def getSalesData(salesData:DataFrame,end:String,flag: String,monthInHisDF: DataFrame,id:String): DataFrame = {

    import spark.implicits._

    // The range join drops sales outside any complete month; monthsInHis becomes months.
    var idb = salesData.join(monthInHisDF,salesData(DATE) >= monthInHisDF("monthStartDate") && salesData(DATE) <= monthInHisDF("monthEndDate"))
      .withColumnRenamed("monthsInHis","months").groupBy(id,"months",SIMILAR_GROUP_LEVEL).agg(sum(QUANTITY).as("sales"))
      .withColumn("sales",col("sales").cast(DoubleType))

    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_idb",idb)
      idb = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_idb")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_idb",idb)
      idb = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_idb")
    }

    // Mean and sample deviation use only months that had sales rows, before zero padding; e.g.
    // sales 4 and 6 in two of 12 months give avgSales 5 and stddevSales about 1.414, and a single
    // month gives a null deviation.
    var avgStdDevDf = idb.groupBy(id,SIMILAR_GROUP_LEVEL).agg(avg("sales").as("avgSales"),stddev_samp("sales").as("stddevSales"))

    if(flag == "train"){
      // This table is also saved to a configured output path, not only used in the join.
      avgStdDevDfPath = setOutputPath("avg_stddev_train_path","avg_stddev_train_path",taskConfigs)
    } else {
      avgStdDevDfPath = setOutputPath("avg_stddev_test_path","avg_stddev_test_path",taskConfigs)
    }

    DFToParquet.putDF(avgStdDevDfPath,avgStdDevDf)
    avgStdDevDf = ParquetToDF.getDF(avgStdDevDfPath)

    // Crosses each item with months 0 to numOfMonths-1 and left-joins sales, so missing months
    // become 0 and months at or past numOfMonths are dropped.
    var salesDf = idb.select(id,SIMILAR_GROUP_LEVEL).distinct()
      .crossJoin(Seq.range(0,numOfMonths,1).toDF("months"))
      .join(idb,Seq(id,SIMILAR_GROUP_LEVEL,"months"),"left").na.fill(0)

    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_salesDf",salesDf)
      salesDf = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_salesDf")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_salesDf",salesDf)
      salesDf = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_salesDf")
    }

    // Pivot makes one column per month value, and first picks the single sales value per cell; the
    // inner join and avgSales > 0 drop items without positive average sales.
    var pivotedSalesDf = salesDf.groupBy(id,SIMILAR_GROUP_LEVEL).pivot("months")
      .agg(first("sales")).na.fill(0).join(avgStdDevDf,Seq(id,SIMILAR_GROUP_LEVEL),"inner")
      .filter(col("avgSales")>0)

    if(flag == "train"){
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/train_pivotedSalesDf",pivotedSalesDf)
      pivotedSalesDf = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/train_pivotedSalesDf")
    } else {
      DFToParquet.putDF(baseDirPath + "/intermediateFiles/test_pivotedSalesDf",pivotedSalesDf)
      pivotedSalesDf = ParquetToDF.getDF(baseDirPath + "/intermediateFiles/test_pivotedSalesDf")
    }

    // Names the pivot produced from the month numbers.
    val attrCol = Seq.range(0,numOfMonths,1).map(x=>x.toString())

    val cl = "_month_sales"

    // Renames each month column, so "0" becomes "0_month_sales".
    pivotedSalesDf = attrCol.foldLeft[DataFrame](pivotedSalesDf)((memoDF, attr) => memoDF.withColumnRenamed(attr, s"$attr$cl"))

    pivotedSalesDf

  }

  /**
   * Writes the train and test feature tables to their configured output paths.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("x_train_data_path","x_train_data_path",taskConfigs),trainXData)
    DFToParquet.putDF(setOutputPath("x_test_data_path","x_test_data_path",taskConfigs),testXData)
  }

}
