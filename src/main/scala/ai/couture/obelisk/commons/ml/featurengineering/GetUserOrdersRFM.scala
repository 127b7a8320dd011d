package ai.couture.obelisk.commons.ml.featurengineering

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, count, datediff, lit, max, min, sum, to_date, when}

/**
 * Recency, frequency and monetary features per user, in the calibration and holdout split used
 * for customer lifetime value models. An order is a user's purchases on one date, worth the sum of
 * unit price times quantity. From the orders in [observationStartDate, holdOutEndDate]:
 * cnt_orders, frequency_dnn (repeat orders: cnt_orders - 1), recency (days from the first to the
 * last order), T (days from the first order to holdOutEndDate), monetary_dnn (mean worth of the
 * repeat orders, 0 without any), avg_basket_value, avg_basket_size (mean quantity), time_between
 * (recency / frequency_dnn, 0 without repeat orders). target_monetary is the worth of the orders in
 * (holdOutEndDate, observationEndDate]. Users without calibration orders are left out; the user
 * column comes out as CustomerID.
 */
class GetUserOrdersRFM {
  private var dateFormat: String = "yyyy-MM-dd"
  private var holdOutEndDate: String = _
  private var observationEndDate: String = _
  private var observationStartDate: String = _
  private var orderDateColumn: String = _
  private var quantityColumn: String = _
  private var unitPriceColumn: String = _
  private var userIDColumn: String = _
  private var userOrderData: DataFrame = _

  def setDateFormat(dateFormat: String): this.type = { this.dateFormat = dateFormat; this }

  def setHoldOutEndDate(holdOutEndDate: String): this.type = { this.holdOutEndDate = holdOutEndDate; this }

  def setObservationEndDate(observationEndDate: String): this.type = { this.observationEndDate = observationEndDate; this }

  def setObservationStartDate(observationStartDate: String): this.type = { this.observationStartDate = observationStartDate; this }

  def setOrderDataColumn(orderDateColumn: String): this.type = { this.orderDateColumn = orderDateColumn; this }

  def setQuantityColumn(quantityColumn: String): this.type = { this.quantityColumn = quantityColumn; this }

  def setUnitPriceColumn(unitPriceColumn: String): this.type = { this.unitPriceColumn = unitPriceColumn; this }

  def setUserIDColumn(userIDColumn: String): this.type = { this.userIDColumn = userIDColumn; this }

  def setUserOrderData(userOrderData: DataFrame): this.type = { this.userOrderData = userOrderData; this }

  def getRFM(): DataFrame = {
    val start = to_date(lit(observationStartDate), dateFormat)
    val holdOutEnd = to_date(lit(holdOutEndDate), dateFormat)
    val end = to_date(lit(observationEndDate), dateFormat)

    val orders = userOrderData
      .withColumn("orderdate", to_date(col(orderDateColumn), dateFormat))
      .groupBy(col(userIDColumn).as("CustomerID"), col("orderdate"))
      .agg(sum(col(unitPriceColumn) * col(quantityColumn)).as("ordervalue"), sum(quantityColumn).as("ordersize"))

    val calibration = orders
      .filter(col("orderdate") >= start && col("orderdate") <= holdOutEnd)
      .groupBy("CustomerID")
      .agg(min("orderdate").as("firstorder"), max("orderdate").as("lastorder"), count(lit(1)).as("cnt_orders"),
        sum("ordervalue").as("totalvalue"), avg("ordervalue").as("avg_basket_value"), avg("ordersize").as("avg_basket_size"))
    val firstOrderValue = orders.join(calibration.select(col("CustomerID"), col("firstorder").as("orderdate")), Seq("CustomerID", "orderdate"))
      .select(col("CustomerID"), col("ordervalue").as("firstordervalue"))
    val target = orders
      .filter(col("orderdate") > holdOutEnd && col("orderdate") <= end)
      .groupBy("CustomerID")
      .agg(sum("ordervalue").as("target_monetary"))

    calibration
      .join(firstOrderValue, Seq("CustomerID"))
      .join(target, Seq("CustomerID"), "left")
      .withColumn("frequency_dnn", col("cnt_orders") - 1)
      .withColumn("recency", datediff(col("lastorder"), col("firstorder")))
      .withColumn("T", datediff(holdOutEnd, col("firstorder")))
      .withColumn("monetary_dnn", when(col("frequency_dnn") > 0,
        (col("totalvalue") - col("firstordervalue")) / col("frequency_dnn")).otherwise(0.0))
      .withColumn("time_between", when(col("frequency_dnn") > 0, col("recency") / col("frequency_dnn")).otherwise(0.0))
      .na.fill(0.0, Seq("target_monetary"))
      .select("CustomerID", "recency", "frequency_dnn", "monetary_dnn", "T", "cnt_orders",
        "avg_basket_value", "avg_basket_size", "time_between", "target_monetary")
  }
}
