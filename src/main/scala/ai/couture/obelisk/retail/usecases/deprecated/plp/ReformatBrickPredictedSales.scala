/*
 * Reshapes per-brick sales by time slot into a wide table that puts each 2074 slot beside the
 * matching 2075 and 2076 slots, together with the current slot's predicted sales, and writes it
 * out as CSV. load fills the shared DataFrame fields, doTransformations derives
 * reformatedBrickSales and then finalFormat from them, and save writes finalFormat. The three must
 * run in that order, because each step reads fields set by the one before.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{CSVToDF, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
object ReformatBrickPredictedSales extends BaseUseCases {

  /**
   * These fields are shared between the phases and stay null until load or doTransformations
   * assigns them.
   */
  var brickSlotWiseSales, brickSlotWiseSmoothenedSales, predictedSales, reformatedBrickSales, dateMapper, brickDetails, finalFormat: DataFrame = _

  override def load(): Unit = {
    brickSlotWiseSales = ParquetToDF.getDF("/data/ecomm/examplestore/processed/salesPerSlotForAnalysis")
    brickSlotWiseSmoothenedSales = ParquetToDF.getDF("/data/ecomm/examplestore/etl/legos/stage5/seasonalSales").select(STANDARD_COL_NAMES.BRICKID, "sales").withColumnRenamed("sales", "smoothenedSales")
    predictedSales = ParquetToDF.getDF("/data/ecomm/examplestore/etl/legos/stage5/BrickSalePrediction")
    // The result is cached because it is read twice: once for the current-slot lookup and once for
    // the final join.
    dateMapper = CSVToDF.getDF("/data/ecomm/examplestore/metadata/GeorgianToBikramSambatDateMapper.csv")
      .withColumn("startdate", to_date(col("startDate")))
      .withColumn("enddate", to_date(col("endDate")))
      .withColumnRenamed("Slot", "slot")
      .cache()
    brickDetails = ParquetToDF.getDF("/data/ecomm/examplestore/metadata/BrickDetails").select(
      col("P_CODE").as(STANDARD_COL_NAMES.BRICKID),
      col("P_NAME").as(STANDARD_COL_NAMES.BRICKNAME),
      col("L1_NAME").as("l1name"))
  }

  def doTransformations(): Unit = {

    val currentDate = DateTimeUtil.getCurrentDate()
    // take(1)(0) throws if no mapper row's date range contains today. If ranges overlap, whichever
    // row comes first wins.
    val currentSlot = dateMapper.filter(col("startdate") <= currentDate && col("enddate") >= currentDate).select("slot")
      .take(1)(0).getString(0)

    reformatedBrickSales = brickSlotWiseSales
      .join(brickSlotWiseSmoothenedSales, Seq(STANDARD_COL_NAMES.BRICKID), "inner")
      .withColumn("flattenedArr", Zip()(col("slotArray"), col("sales"), col("smoothenedSales"))).withColumn("temp", explode(col("flattenedArr")))
      .drop("flattenedArr", "sales", "slotArray", "smoothenedSales")
      .withColumn("slot", col("temp._1")).withColumn("sale", col("temp._2")).withColumn("smoothenedSale", col("temp._3"))
      .drop("temp")
      .join(predictedSales, Seq(STANDARD_COL_NAMES.BRICKID), "inner")
      .drop("predictedsales")
      .sort(STANDARD_COL_NAMES.BRICKID, "slot")

    predictedSales = predictedSales.withColumn("slot", lit(currentSlot))
    reformatedBrickSales = UnionFunctions.unifyDifferentColumnTables(reformatedBrickSales, predictedSales)
      .na.fill(0.0, Seq("predictedsales", "predictiontype", "smoothenedSale", "sale"))

    // substr is 1-based, so monthslot is the slot without its four-character year prefix. Rows
    // from different years with the same remainder therefore line up in the joins below.
    reformatedBrickSales = reformatedBrickSales.join(brickDetails, Seq(STANDARD_COL_NAMES.BRICKID), "left").withColumn("monthslot", col("slot").substr(5, 9)).cache()

    val predictedSalesCurrentSlot = reformatedBrickSales.filter(col("slot") === currentSlot).select(STANDARD_COL_NAMES.BRICKID, "predictedsales")

    // The 2074 rows keep every column and form the base. The 2075 and 2076 frames keep only the
    // join keys and their renamed values.
    val brickSlot2074 = reformatedBrickSales.filter(col("slot").startsWith("2074")).withColumnRenamed("slot", "slot2074").withColumnRenamed("sale", "sale2074").withColumnRenamed("smoothenedSale", "smoothenedSale2074")
    val brickSlot2075 = reformatedBrickSales.filter(col("slot").startsWith("2075")).select("brickid", "monthslot", "slot", "sale", "smoothenedSale").withColumnRenamed("slot", "slot2075").withColumnRenamed("sale", "sale2075").withColumnRenamed("smoothenedSale", "smoothenedSale2075")
    val brickSlot2076 = reformatedBrickSales.filter(col("slot").startsWith("2076")).select("brickid", "monthslot", "slot", "sale", "smoothenedSale").withColumnRenamed("slot", "slot2076").withColumnRenamed("sale", "sale2076").withColumnRenamed("smoothenedSale", "smoothenedSale2076")

    // The left joins keep every 2074 row. Only the 2076 columns are zero-filled; slot2076 gets the
    // string "0".
    finalFormat = brickSlot2074.join(brickSlot2075, Seq("brickid", "monthslot"), "left").join(brickSlot2076, Seq("brickid", "monthslot"), "left")
      .na.fill(0.0, Seq("sale2076", "smoothenedSale2076")).na.fill("0", Seq("slot2076")).drop("monthslot")

    // Each row gets the mapper row whose slot equals slot2074, with its startdate renamed to
    // dummyDate.
    finalFormat = finalFormat.join(dateMapper.drop("endDate").withColumnRenamed("startdate", "dummyDate"), col("slot2074") === col("slot"), "left")

    // The column order is captured here so the select below can restore it after predictedsales is
    // dropped and joined back.
    val columnsSeq = finalFormat.columns
    // Every row of a brick gets that brick's current-slot prediction, or 0.0 if there is none.
    finalFormat = finalFormat.drop("predictedsales").join(predictedSalesCurrentSlot, Seq(STANDARD_COL_NAMES.BRICKID), "left").na.fill(0.0, Seq("predictedsales")).select(columnsSeq.head, columnsSeq.tail: _*)
  }

  // Combines the slot, sales and smoothened sales arrays into one array of (slot, sale, smoothenedSale) triples
  def Zip(): UserDefinedFunction = udf((slots: Seq[String], sales: Seq[Double], smoothenedSales: Seq[Double]) => {
    // Scala zip stops at the shortest array, so 12 slots with 11 sales yield 11 triples.
    val zippedArr = slots.zip(sales).zip(smoothenedSales)
    val flattenedArr = zippedArr.map(x => (x._1._1, x._1._2, x._2))
    flattenedArr
  })

  def save(): Unit = {
    // coalesce(1) makes Spark write a single semicolon-delimited CSV part file.
    DFToCSV.putDF(s"/data/ecomm/examplestore/processed/output/plp/BrickPredictedSalesForDashBoard", finalFormat.coalesce(1), delimiter = ";")
  }

}
