/*
 * Ranks SAP_IDs within each pincode prefix by combining in-store sales, bounce records and, if
 * enabled, online sales quantities over a training date window. setArguments reads the
 * configuration, and load uses the date window to filter sales and bounces and restricts both to
 * the stores in the store list. doTransformations derives the prefix columns, aggregates each
 * source per prefix and SAP_ID, merges the results and numbers the rows by score, and save writes
 * that result. The steps share state through the object's vars, so setArguments must run before
 * load, and load before doTransformations.
 */
package ai.couture.obelisk.pharma.predict.baseline

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.{BOUNCE_DATA_PATH, ONLINE_SALES_DATA_PATH, SALES_DATA_PATH}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.DataFrame

object BaselinePincode extends ArgumentsSetterUtils with BaseBlocks {

  var trainStartDate: String = _
  var trainEndDate: String = _
  var levelArray: Array[String] = _
  var top100Stores: DataFrame = _
  var sales: DataFrame = _
  var bounce: DataFrame = _
  var levelSales: DataFrame = _
  var levelBounce: DataFrame = _
  var levelPrediction: DataFrame = _
  var onlineSales: DataFrame = _
  var levelOnlineSales: DataFrame = _
  var pincodeLengthArray: Array[String] = _
  var considerOnlineSales: Boolean = _

  /**
    * Contains all the arguments/ configurations required for the job
    */
  override def setArguments(): Unit = {
    trainStartDate = setArgument(name = "train_start_date", default = "2022-08-01", taskConfigs)
    trainEndDate = setArgument(name = "train_end_date", default = "2023-07-31", taskConfigs)
    // Each entry must be a numeric string, because doTransformations parses it with toInt to
    // choose how many leading pincode characters go into its NdigitPin column.
    pincodeLengthArray = setArgument(name = "pincode_length_array", default = Array(""), taskConfigs)
    considerOnlineSales = setArgument(name = "consider_online_sales", default = true, taskConfigs)
  }

  /**
    * Load various datasets needed for computation
    */
  override def load(): Unit = {
    top100Stores = ParquetToDF.getDF(setInputPath("stores_path", taskConfigs))
      .select(Constants.STANDARD_COL_NAMES.BR_CODE, Constants.STANDARD_COL_NAMES.PINCODE)

    // between is inclusive at both ends. The inner join drops sales from stores not in the store
    // list and brings in each store's pincode.
    sales = ParquetToDF.getDF(SALES_DATA_PATH).filter(col(Constants.STANDARD_COL_NAMES.TRAN_TYPE) === "Sales" &&
      col(Constants.STANDARD_COL_NAMES.TRAN_DATE).between(trainStartDate, trainEndDate)).join(top100Stores, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")

    // The bounce date is renamed to TRAN_DATE so that bounces can be aggregated and compared with
    // sales in the same way.
    bounce = ParquetToDF.getDF(BOUNCE_DATA_PATH).filter(col("date").between(trainStartDate, trainEndDate))
      .withColumnRenamed("date", Constants.STANDARD_COL_NAMES.TRAN_DATE).join(top100Stores, Seq(Constants.STANDARD_COL_NAMES.BR_CODE), "inner")

    // This dataset must already carry pincode and tot_qty columns, since it is not joined to the
    // store list.
    onlineSales = ParquetToDF.getDF(ONLINE_SALES_DATA_PATH)

  }

  /**
    * Do all the transformations and business logic
    */
  override def doTransformations(): Unit = {

    // For each configured length N, add an "NdigitPin" column holding the first N characters of the pincode
    sales = pincodeLengthArray.foldLeft(sales){
      (memoDF, atts)=> memoDF.withColumn(atts + "digitPin", substring(col("pincode"), 1, atts.toInt))
    }

    bounce = pincodeLengthArray.foldLeft(bounce){
      (memoDF, atts)=> memoDF.withColumn(atts + "digitPin", substring(col("pincode"), 1, atts.toInt))
    }

    onlineSales = pincodeLengthArray.foldLeft(onlineSales){
      (memoDF, atts)=> memoDF.withColumn(atts + "digitPin", substring(col("pincode"), 1, atts.toInt))
    }

    // Grouping keys for every aggregate. For example, lengths Array("3","6") give 3digitPin,
    // 6digitPin and SAP_ID, while pinCols drops SAP_ID and serves as the ranking partition.
    val mainCols = (pincodeLengthArray.map(element => element + "digitPin") ++ Array(Constants.STANDARD_COL_NAMES.SAP_ID))
    val pinCols = pincodeLengthArray.map(element => element + "digitPin")

    // totalPurchasers counts distinct transaction numbers rather than quantities, and salesDate is
    // the latest sale for the key.
    levelSales = sales.groupBy(mainCols.map(colName => col(colName)): _*)
      .agg(max(Constants.STANDARD_COL_NAMES.TRAN_DATE).as("salesDate"),
        countDistinct(Constants.STANDARD_COL_NAMES.TRAN_NO).as("totalPurchasers"))

    // Each bounce row with a non-null date counts as one bounce.
    levelBounce = bounce.groupBy(mainCols.map(colName => col(colName)): _*)
      .agg(max(Constants.STANDARD_COL_NAMES.TRAN_DATE).as("bounceDate"),
        count(Constants.STANDARD_COL_NAMES.TRAN_DATE).as("totalBounce"))

    // Online quantities are summed per key and cast to an integer so they can be added into the
    // score.
    levelOnlineSales = onlineSales.groupBy(mainCols.map(colName => col(colName)): _*)
      .agg(sum(Constants.STANDARD_COL_NAMES.TOT_QTY).cast(IntegerType).as("totalOnlineSales"))

    if (considerOnlineSales) {
      // Outer joins keep keys that appear in any source. The date takes the later of salesDate and
      // bounceDate; when salesDate is null, the comparison is null and bounceDate is used.
      // Zero-filling keeps the score from becoming null: 4 purchasers, 2 bounces and 5 online
      // units give a score of 11. row_number assigns 1 to the highest score in each prefix and
      // breaks ties by the latest date. Keys found only online have a null date, which desc sorts
      // last.
      levelPrediction = levelSales.join(levelBounce, mainCols, "outer")
        .withColumn(Constants.STANDARD_COL_NAMES.TRAN_DATE, when(col("salesDate") > col("bounceDate") || col("bounceDate").isNull, col("salesDate"))
          .otherwise(col("bounceDate")))
        .join(levelOnlineSales, mainCols, "outer").na.fill(0, Seq("totalPurchasers", "totalBounce", "totalOnlineSales"))
        .withColumn("score", col("totalBounce") + col("totalPurchasers") + col("totalOnlineSales"))
        .withColumn(Constants.STANDARD_COL_NAMES.RANK,
          row_number().over(Window.partitionBy(pinCols.map(colName => col(colName)): _*)
            .orderBy(desc("score"), desc(Constants.STANDARD_COL_NAMES.TRAN_DATE))))
        .select((mainCols ++ Array(Constants.STANDARD_COL_NAMES.RANK)).head, (mainCols ++ Array(Constants.STANDARD_COL_NAMES.RANK)).tail: _*)
    }
    else {
      // Same merge and ranking as above, but without online sales, so the score is bounces plus
      // purchasers only.
      levelPrediction = levelSales.join(levelBounce, mainCols, "outer")
        .withColumn(Constants.STANDARD_COL_NAMES.TRAN_DATE, when(col("salesDate") > col("bounceDate") || col("bounceDate").isNull, col("salesDate"))
          .otherwise(col("bounceDate"))).na.fill(0, Seq("totalPurchasers", "totalBounce"))
        .withColumn("score", col("totalBounce") + col("totalPurchasers"))
        .withColumn(Constants.STANDARD_COL_NAMES.RANK,
          row_number().over(Window.partitionBy(pinCols.map(colName => col(colName)): _*)
            .orderBy(desc("score"), desc(Constants.STANDARD_COL_NAMES.TRAN_DATE))))
        .select((mainCols ++ Array(Constants.STANDARD_COL_NAMES.RANK)).head, (mainCols ++ Array(Constants.STANDARD_COL_NAMES.RANK)).tail: _*)
    }
  }

  override def save(): Unit = {
    // The output holds only the prefix columns, SAP_ID and rank, not the scores.
    DFToParquet.putDF(setOutputPath("individual_level_op", "IndividualOp", taskConfigs), levelPrediction)
  }

}
