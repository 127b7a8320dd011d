/*
 * Forecasts each brick's sales for the current slot from its history of slot-wise purchases,
 * keeping the result in brickSales for save(). load() must run first because it fills
 * slotPurchases and dateMapper, and doTransformations narrows dateMapper in place. The data moves
 * through these steps in order: pivot the purchases into one ordered sales array per brick, smooth
 * it, try a seasonal estimate, fit a per-brick auto-regressive linear model where that fails, and
 * fall back to a recent window average. Intermediate results are also written to Parquet along the
 * way.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.customfunctions.LoessInterpolatorCouture
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation
import org.apache.spark.ml.linalg._
import org.apache.spark.ml.regression.LinearRegression
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import scala.collection.mutable.WrappedArray

object PredictBrickSeasonalSales extends ArgumentsSetterUtils with BaseBlocks {

  val MINIMUM_PURCHASE_SLOTS = 20
  val INTERPOLATOR_BANDWIDTH = 0.1
  val SEASONALITY_CORRELATION_THRESHOLD = 0.85
  val AUTO_REGRESSIVE_LAG = 5
  val ROLLING_SLOTS_COUNT = 4

  /**
   * One shared Loess interpolator is used inside the smoothing UDF, so every smoothing call uses
   * bandwidth 0.1 and the second constructor argument 2.
   */
  val interpolator = new LoessInterpolatorCouture(INTERPOLATOR_BANDWIDTH, 2)

  var slotPurchases: DataFrame = _
  var dateMapper: DataFrame = _
  var brickSales: DataFrame = _

  override def load(): Unit = {
    slotPurchases = ParquetToDF.getDF("/data/ecomm/ajio/processed/aggregatedBrickSlotWiseInteractions")
      .select(ITEM_HIERARCHY, "Slot", "TotalPurchasePerSlot")
      .toDF(ITEM_HIERARCHY, "slot", "quantity")
    dateMapper = CSVToDF.getDF("/data/ecomm/ajio/metadata/GeorgianToBikramSambatDateMapper.csv")
      .withColumn("startdate", to_date(col("startDate")))
      .withColumn("enddate", to_date(col("endDate")))
      .drop("startDate", "endDate")
      .withColumnRenamed("Slot", "slot")
  }

  override def doTransformations(): Unit = {

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    val currentDate = getCurrentDate()

    // A row of the date mapper must have a start-to-end range that covers today, otherwise
    // take(1)(0) fails. Slot strings carry the year in characters 0 to 3 and a month in characters
    // 4 and 5.
    val currentSlot = dateMapper.filter(col("startdate") <= currentDate && col("enddate") >= currentDate).select("slot").take(1)(0).getString(0)
    // keep the slots of the two years before the current slot
    dateMapper = dateMapper.filter(col("slot") > (currentSlot.substring(0, 4).toInt - 2).toString && col("slot") < currentSlot)

    val slots = dateMapper.select("slot").collect().map(_.getString(0))
    // Sorting fixes the order of the array positions, and both UDFs read position i as slots(i)
    // and numericSlots(i).
    scala.util.Sorting.quickSort(slots)
    val numericSlots = slots.indices.toArray.map(_.toDouble)

    slotPurchases = slotPurchases.join(dateMapper, Seq("slot"))

    // Passing the sorted slot list to pivot makes the pivoted columns, and so the "sales" array,
    // follow that same order.
    val salesPerSlot = slotPurchases
      .groupBy(ITEM_HIERARCHY).pivot("slot", slots)
      .agg(coalesce(first("quantity", ignoreNulls = true), lit(0)).cast(DoubleType))
      .withColumn("sales", array(slots.head, slots.tail: _*))
      .select(ITEM_HIERARCHY, "sales")
      .withColumn("slotArray", lit(slots))
      .cache()

    DFToParquet.putDF("/data/ecomm/ajio/processed/salesPerSlotForAnalysis", salesPerSlot)

    val smoothenUDF = smoothenSales(numericSlots)

    val smoothSalesPerSlot = salesPerSlot
      .withColumn("salesAndActiveSlot", smoothenUDF(col("sales")))
      .withColumn("sales", col("salesAndActiveSlot._2"))
      .withColumn("activeslot", col("salesAndActiveSlot._1"))
      .drop("salesAndActiveSlot").filter(col("activeslot") >= 0)

    val seasonalityPredictionUDF = seasonality(slots, currentSlot)

    var seasonalSales = smoothSalesPerSlot
      .withColumn("predictedsale", seasonalityPredictionUDF(col("sales"), col("activeslot")))
      .cache()

    // The UDF returns a tuple, which Spark exposes as a struct with fields _1 and _2. Those fields
    // are then read as the prediction features and the training pairs.
    val arLagsUDF = udf((sales: WrappedArray[Double], saleStart: Int) => lagGenerator(sales, saleStart))

    DFToParquet.putDF(s"$outputPath/seasonalSales", seasonalSales)

    // Reading the written Parquet back means the later steps start from the stored data rather
    // than recomputing the UDF columns.
    seasonalSales = ParquetToDF.getDF(s"$outputPath/seasonalSales")
    // bricks without a seasonal prediction but with enough history get an auto-regressive model
    val arSales = seasonalSales.filter(col("predictedsale") < 0 && lit(slots.length) - col("activeslot") >= MINIMUM_PURCHASE_SLOTS)
      .withColumn("lags", arLagsUDF(col("sales"), col("activeslot")))
      .select(col(ITEM_HIERARCHY), col("lags._1").as("predictions"), col("lags._2").as("training"))
      .cache()

    val arPredictions = arSales.select(ITEM_HIERARCHY, "predictions").withColumnRenamed("predictions", "features")
      .repartition(col(ITEM_HIERARCHY)).cache()

    val arTraining = arSales.select(ITEM_HIERARCHY, "training")
      .withColumn("training", explode(col("training")))
      .withColumn("label", col("training._1"))
      .withColumn("features", col("training._2"))
      .select(ITEM_HIERARCHY, "label", "features")
      .repartition(col(ITEM_HIERARCHY)).cache()

    val lr = new LinearRegression().setLabelCol("label").setFeaturesCol("features")

    val bricks = arPredictions.select(ITEM_HIERARCHY)
      .collect().map(x => x.getString(0))
    // Each brick starts at 1.0, and the loop below overwrites it with its model's single
    // prediction.
    val brickPredictedSales = scala.collection.mutable.Map(bricks.map(x => (x, 1.0)): _*)
    // one regression model per brick
    bricks.foreach { brick =>
      // A separate model is fitted for each brick, with the driver looping over bricks, so the
      // running time grows with the number of bricks.
      val trainingSet = arTraining.filter(col(ITEM_HIERARCHY) === brick)
      val lrModel = lr.fit(trainingSet)
      brickPredictedSales(brick) = lrModel.transform(arPredictions.filter(col(ITEM_HIERARCHY) === brick))
        .select("prediction").head.getDouble(0)
    }

    arTraining.unpersist()
    arPredictions.unpersist()

    val regressedSales = seasonalSales
      .join(brickPredictedSales.toSeq.toDF(ITEM_HIERARCHY, "arpredictedsale"), Seq(ITEM_HIERARCHY), "left")
      .withColumn("predictiontype",
        when(col("predictedsale") > 0, "seasonal")
          .when(col("arpredictedsale") > 0 && !col("arpredictedsale").isNaN, "regression")
          .otherwise("average")
      ).withColumn("projectedsale",
      when(col("predictiontype") === "seasonal", col("predictedsale"))
        .when(col("predictiontype") === "regression", col("arpredictedsale"))
        .otherwise(0.0)
    ).select(ITEM_HIERARCHY, "projectedsale", "activeslot", "sales", "predictiontype")

    DFToParquet.putDF("/data/ecomm/ajio/processed/regressedSalesForAnalysis", regressedSales)

    val windowAverageUDF = udf((sales: WrappedArray[Double], saleStart: Int) => windowAverage(sales, saleStart))

    brickSales = regressedSales
      .withColumn("predictedsales",
        when(col("predictiontype") === "average", windowAverageUDF(col("sales"), col("activeslot")))
          .otherwise(col("projectedsale"))
      ).select(ITEM_HIERARCHY, "predictedsales", "predictiontype")
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"$outputPath/BrickSalePrediction", brickSales)
  }

  // returns the first slot with sales and the sales smoothed from that slot on
  private def smoothenSales(slots: Array[Double]) = udf((sales: WrappedArray[Double]) => {
    // indexWhere yields -1 when all sales are zero. Series that are active for fewer than 20 slots
    // keep their raw values.
    val saleStart = sales.indexWhere(_ != 0)
    if (sales.length - saleStart >= MINIMUM_PURCHASE_SLOTS)
      (saleStart, Array.fill(saleStart)(0.0) ++
        interpolator.smooth(slots.slice(saleStart, sales.length), sales.toArray.slice(saleStart, sales.length)))
    else
      (saleStart, sales.toArray)
  })

  // predicts the current slot's sale from the two previous years when their even-month patterns correlate, else -1
  private def seasonality(slots: Array[String], currentSlot: String) = udf((sales: WrappedArray[Double], activeslot: Int) => {

    // Only bricks with sales in the very first kept slot get a seasonal estimate, and the others
    // return -1.
    if (activeslot != 0)
      -1.0
    else {

      val currentYear = currentSlot.substring(0, 4).toInt

      // Even-month slots are tagged with how many years before the current year they fall: 2, 1 or
      // 0. Odd-month slots are tagged -1, so they take part in neither yearly series.
      val yearlySales = sales.toArray.zip(slots).map(x => (x._1, {
        if (x._2.substring(4, 6).toInt % 2 == 0)
          currentYear - x._2.substring(0, 4).toInt
        else
          -1
      }))
      val firstYearSales = yearlySales.filter(_._2 == 2).map(_._1)
      val secondYearSales = yearlySales.filter(_._2 == 1).map(_._1)

      val totalFirstYearSales = firstYearSales.sum
      val totalSecondYearSales = secondYearSales.sum

      if (secondYearSales.sum > 0) {
        // Each year's sales are divided by that year's total before correlating, so the test
        // compares the shape of the two years and not their size. PearsonsCorrelation needs both
        // arrays to have the same length.
        val correlation = new PearsonsCorrelation()
          .correlation(firstYearSales.map(_ / totalFirstYearSales), secondYearSales.map(_ / totalSecondYearSales))

        if (correlation > SEASONALITY_CORRELATION_THRESHOLD) {
          val evenSlots = yearlySales.filter(_._2 != -1)
          // This takes the last 4 even-month slots, which may include slots from the current year.
          // Their raw total gives the recent purchase level.
          val windowSlots = evenSlots.slice(evenSlots.length - ROLLING_SLOTS_COUNT,
            evenSlots.length)
          val validSLots = slots.filter(_.substring(4, 6).toInt % 2 == 0)
            .slice(evenSlots.length - ROLLING_SLOTS_COUNT,
              evenSlots.length).map(_.substring(4))
          val totalPurchases = windowSlots.map(_._1).sum

          // This sums the yearly shares of those same month positions in the two earlier years and
          // halves the sum, giving the average share the window normally holds.
          val totalFractionSales = sales.toArray.zip(slots)
            .filter(x => validSLots.contains(x._2.substring(4))
              && x._2.substring(0, 4) != currentYear.toString)
            .map(x => x._1 / {
              if (currentYear - x._2.substring(0, 4).toInt == 1)
                totalSecondYearSales
              else
                totalFirstYearSales
            }).sum / 2

          // an odd month is moved to the following even month
          val modifiedSlot = {
            if (currentSlot.substring(4, 6).toInt % 2 != 0)
              ("%02d".format(currentSlot.substring(4, 6).toInt + 1) + currentSlot.substring(6))
            else
              currentSlot.substring(4)
          }

          // Because the slots are sorted, element 0 is the earlier year and element 1 the later
          // one. The prediction is the average share of this month, scaled by the recent purchases
          // divided by the window's average share.
          val currentSlotFractions = sales.toArray.zip(slots)
            .filter(_._2.contains(modifiedSlot)).map(_._1)

          (currentSlotFractions(0) / totalFirstYearSales + currentSlotFractions(1) / totalSecondYearSales) *
            0.5 * (totalPurchases / totalFractionSales)

        } else {
          -1.0
        }
      } else {
        -1.0
      }
    }
  })

  // builds the features for the next prediction and the (label, lagged features) training pairs
  private def lagGenerator(sales: WrappedArray[Double], saleStart: Int): (Vector, Array[(Double, Vector)]) = {
    // There is one training pair per slot after the first 5 active ones. For example, with 25
    // sales and saleStart 3 there are 17 pairs, and pair i has label sales(8+i) and features
    // sales(3+i) to sales(7+i).
    val lags = Array.fill(sales.length - saleStart - AUTO_REGRESSIVE_LAG)(0.0, Vectors.dense(Array[Double]()))
    lags.indices.foreach { i =>
      lags(i) = (sales(saleStart + i + AUTO_REGRESSIVE_LAG), Vectors.dense(sales.slice(saleStart + i,
        saleStart + i + AUTO_REGRESSIVE_LAG).toArray))
    }
    (Vectors.dense(sales.toArray.slice(sales.length - AUTO_REGRESSIVE_LAG, sales.length)), lags)
  }

  private def windowAverage(sales: WrappedArray[Double], saleStart: Int): Double = {
    // This averages the last 4 slots, but never from before the first active slot. For example,
    // with 24 sales and saleStart 22 it averages sales(22) and sales(23).
    val saleDuration = math.max(saleStart, sales.length - ROLLING_SLOTS_COUNT)
    sales.slice(saleDuration, sales.length).sum / (sales.length - saleDuration)
  }
}
