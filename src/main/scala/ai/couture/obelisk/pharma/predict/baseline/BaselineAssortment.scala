/*
 * Ranks products within each location from in-store sales, bounce records and, optionally, online
 * sales for a chosen set of stores. setArguments sets the training window, the location levels and
 * the online flag. load reads and filters each source and joins it to the store list to attach
 * location columns. doTransformations totals each source per location and product, adds the totals
 * into a score and ranks products inside each location, and save writes that ranking. The steps
 * share state through the object's vars, so they must run in this order.
 */
package ai.couture.obelisk.pharma.predict.baseline

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants._
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.DataFrame

object BaselineAssortment extends ArgumentsSetterUtils with BaseBlocks {

  var trainStartDate: String = _
  var trainEndDate: String = _
  var tempDir : String = _
  var levelArray: Array[String] = _

  var top100Stores: DataFrame = _
  var sales: DataFrame = _
  var bounce: DataFrame = _
  var levelSales: DataFrame = _
  var levelBounce: DataFrame = _
  var levelPrediction: DataFrame = _
  var onlineSales: DataFrame = _
  var levelOnlineSales: DataFrame = _
  var considerOnlineSales: Boolean = _

  override def setArguments(): Unit = {
    trainStartDate = setArgument("train_start_date", "2022-08-01")
    trainEndDate = setArgument("train_end_date", "2023-07-31")
    levelArray = setArgument("level_array", Array(ZONE, STATE, CITY, BR_CODE))
    considerOnlineSales = setArgument("consider_online_sales", true)
    // tempDir is fixed rather than read as an argument, and every intermediate passed through
    // Utils.saveNLoadDF is kept under it.
    tempDir =  "/data/retail/pharma/processed/model/BaselineAssortment/ActiveStores/2023-07-25/DemographyLevel/WithoutOnlineSales/IndividualPredictions/debug"
  }

  override def load(): Unit = {
    top100Stores = ParquetToDF.getDF(setInputPath("stores_path"))
      .select(ZONE, STATE, CITY, PINCODE, BR_CODE, RANK)
    // lower-case the remaining location columns
    top100Stores = top100Stores.drop(PINCODE, BR_CODE, RANK).columns
      .foldLeft(top100Stores)((memoDF, atts) => memoDF.withColumn(atts, lower(col(atts))))

    // The date bounds are inclusive. The inner join drops transactions from branches missing from
    // the store list and brings in the zone, state and city columns used as grouping levels.
    sales = ParquetToDF.getDF(SALES_DATA_PATH)
      .filter(col(TRAN_TYPE) === "Sales" && col(TRAN_DATE).between(trainStartDate, trainEndDate))
      .join(top100Stores, Seq(BR_CODE), "inner")
      .transform(Utils.saveNLoadDF(s"$tempDir/sales"))

    bounce = ParquetToDF.getDF(BOUNCE_DATA_PATH)
      .filter(col("date").between(trainStartDate, trainEndDate))
      .withColumnRenamed("date", TRAN_DATE)
      .join(top100Stores, Seq(BR_CODE), "inner")
      .transform(Utils.saveNLoadDF(s"$tempDir/bounce"))

    // This join is on pincode, not branch code, and no date filter is applied. A pincode shared by
    // several stores repeats its online rows for each of them.
    onlineSales = ParquetToDF.getDF(ONLINE_SALES_DATA_PATH)
      .join(top100Stores, Seq(PINCODE), "inner")
  }

  override def doTransformations(): Unit = {
    // With the default levels the keys are zone, state, city, branch code and SAP id.
    val mainCols = levelArray ++ Array(SAP_ID)
    val mainWithDateCols = mainCols ++ Array(TRAN_DATE)

    // totalPurchasers counts distinct transaction numbers, not quantities.
    levelSales = sales.groupBy(mainCols.map(colName => col(colName)):_*)
      .agg(max(TRAN_DATE).as("salesDate"),
        countDistinct(TRAN_NO).as("totalPurchasers"))
      .transform(Utils.saveNLoadDF(s"$tempDir/levelSales"))

    levelBounce = bounce.groupBy(mainCols.map(colName => col(colName)):_*)
      .agg(max(TRAN_DATE).as("bounceDate"),
        count(TRAN_DATE).as("totalBounce"))
      .transform(Utils.saveNLoadDF(s"$tempDir/levelBounce"))

    // The outer join keeps products that had only sales or only bounces. TRAN_DATE takes the later
    // of the two dates. If salesDate is null, the comparison is null, so bounceDate is chosen.
    levelPrediction = levelSales
      .join(levelBounce, mainCols, "outer")
      .groupBy(mainCols.map(colName => col(colName)):_*)
      .agg(max("salesDate").as("salesDate"),
        max("bounceDate").as("bounceDate"),
        sum("totalPurchasers").as("totalPurchasers"),
        sum("totalBounce").as("totalBounce"))
      .withColumn(TRAN_DATE, when(col("salesDate") > col("bounceDate") || col("bounceDate").isNull, col("salesDate")).otherwise(col("bounceDate")))

    if (considerOnlineSales) {
      levelOnlineSales = onlineSales.groupBy(mainCols.map(colName => col(colName)): _*)
        .agg(sum(TOT_QTY).cast(IntegerType).as("totalOnlineSales"))

      // Missing totals become 0 so the score is never null. row_number gives rank 1 to the highest
      // score in each location and breaks ties by the later TRAN_DATE. For example, two products
      // scoring 5 on 2023-07-10 and 2023-06-01 get ranks 1 and 2.
      levelPrediction = levelPrediction
        .join(levelOnlineSales, mainCols, "outer")
        .na.fill(0L, Seq("totalPurchasers", "totalBounce", "totalOnlineSales"))
        .withColumn("score", col("totalBounce") + col("totalPurchasers") + col("totalOnlineSales"))
        .withColumn(RANK, row_number().over(Window.partitionBy(levelArray.map(colName => col(colName)): _*)
          .orderBy(desc("score"), desc(TRAN_DATE))))
        .select(mainCols ++ Array(RANK) head, mainCols ++ Array(RANK) tail: _*)
    }
    else {
      // The same ranking as above, with no online term in the score.
      levelPrediction = levelPrediction
        .na.fill(0L, Seq("totalPurchasers", "totalBounce"))
        .withColumn("score", col("totalBounce") + col("totalPurchasers"))
        .withColumn(RANK, row_number().over(Window.partitionBy(levelArray.map(colName => col(colName)): _*)
          .orderBy(desc("score"), desc(TRAN_DATE))))
        .transform(Utils.saveNLoadDF(s"$tempDir/levelPrediction"))
        .select(mainCols ++ Array(RANK) head, mainCols ++ Array(RANK) tail: _*)
    }
  }

  override def save(): Unit = {
    // levelPrediction is only filled by doTransformations, so this must run after it.
    DFToParquet.putDF(setOutputPath("individual_level_op", "IndividualOp"), levelPrediction)
  }
}
