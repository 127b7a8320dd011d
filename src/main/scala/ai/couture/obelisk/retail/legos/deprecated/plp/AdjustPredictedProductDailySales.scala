package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.BIASED_PRODUCT_INTERACTION_METRICS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, DATE, PRODUCTID}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, max, when}

/*
This script performs the following operations,
   -> Joins the predictions with the first inventory of the day (taken from the current date, or the previous day if no output exists for today)
   -> Missing net adjustments are filled with ADJUSTMENT_FACTOR_FOR_NULLS and missing stock with 0
   -> Optionally caps the predictions at twice the max historical sales within the product's brick
   -> Finally the capped predictions are multiplied by the net adjustment
 */


object AdjustPredictedProductDailySales extends ArgumentsSetterUtils with BaseBlocksRevised {

  val filepath = "/data/ecomm/examplestore/processed/PLPOutputDate/" + currDate
  val ADJUSTMENT_FACTOR_FOR_NULLS = 0.95

  var capWithSales: Boolean = _
  var algoName : String =_

  var firstInventoryOfDay : DataFrame = _
  var prediction : DataFrame = _
  var adjustedPredictions: DataFrame = _
  var TotalPurchasesPerDay: DataFrame = _

  var useddate = ""
  override def setArguments(): Unit = {

    capWithSales = setArgument(
      "capSalesToStocks",
      PLPParams.algoVariant.capWithSales
    )

    // algoName becomes a path segment for both input and output, so slashes and whitespace are
    // rejected.
    algoName = setArgument(
      "algoName",
      PLPParams.algoVariant.algoName,
      checkInvalidCharacters('/',' ','\t','\n')
    )
  }

  override def load(): Unit = {

    // If today's PLP output folder exists, today's inventory is used; otherwise the inventory from
    // one day before currDate, both as yyyy-MM-dd.
    if(HdfsUtils.existPath(filepath)){
      useddate = currDate
    }
    else{
      useddate = DateTimeUtil.getOldDateFromHere(1,currDate,"yyyy-MM-dd","yyyy-MM-dd")
    }

    firstInventoryOfDay = ParquetToDF
      .getDF(setInputPath("inventoryDirectory", taskConfigs))
      .filter(col(DATE) === useddate)
      .transform(revertToOriginalColumnFormat)

    prediction = ParquetToDF.getDF(setInputPath("plpRelevanceDirectory", taskConfigs) + "/" + algoName)
    TotalPurchasesPerDay = ParquetToDF.getDF(BIASED_PRODUCT_INTERACTION_METRICS_PATH)
    TotalPurchasesPerDay = TotalPurchasesPerDay .select(col("productid"), col("brickid"), col("TotalPurchasesPerDay"))
  }

  override def doTransformations(): Unit = {

    prediction = prediction.withColumn("Algo", lit(algoName))

    prediction = prediction
      .join(
        firstInventoryOfDay, Seq(PRODUCTID, BRICKID), "left"
      )
      .na.fill(ADJUSTMENT_FACTOR_FOR_NULLS,Seq("netadjustment"))
      .na.fill(0,Seq("stock"))

    // MaxSales is the largest TotalPurchasesPerDay of any product in the brick.
    val maxSalesPerBrick =TotalPurchasesPerDay
        .groupBy(BRICKID)
        .agg(max(col("TotalPurchasesPerDay")).as("MaxSales"))
          .na.fill(10000,Seq("MaxSales")) // In case we dont have any historical sales data we assume 10000 as the max

    prediction  = prediction.join(maxSalesPerBrick, Seq(BRICKID), "left")

    if(capWithSales){
      // Caps each prediction at twice its brick's highest daily purchases, e.g. prediction 50 with
      // MaxSales 20 becomes 40.
      prediction = prediction
        .withColumn("predictionAfterStockCapping",
          when(col("stock").isNull,col(PLPParams.predictionColumn))
            .otherwise(org.apache.spark.sql.functions.least(col(PLPParams.predictionColumn), col("MaxSales")*2 )) // capping the predictions by the historical sales capacity of the brick
        ).drop("stock")
    } else {
      prediction = prediction.withColumn("predictionAfterStockCapping", col(PLPParams.predictionColumn))
    }

    adjustedPredictions = prediction.withColumn("predictionsAfterAdjustment",col("predictionAfterStockCapping") * col("netadjustment"))
    // The raw model value is kept as originalPrediction before prediction is overwritten with the
    // adjusted value.
    adjustedPredictions = adjustedPredictions
      .withColumnRenamed("prediction","originalPrediction")
      .withColumn("prediction",col("predictionsAfterAdjustment"))

    val reqColumns = Seq(PRODUCTID, BRICKID, "prediction", "originalPrediction", "Algo", "predictionAfterStockCapping", "predictionsAfterAdjustment")

    // Only these columns are written, in this order.
    adjustedPredictions = adjustedPredictions.select(reqColumns.head, reqColumns.tail: _*)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("cappedPLPOutputDirectory", "cappedPLPOutputDirectory", taskConfigs) + "/" + algoName, adjustedPredictions)
  }
}
