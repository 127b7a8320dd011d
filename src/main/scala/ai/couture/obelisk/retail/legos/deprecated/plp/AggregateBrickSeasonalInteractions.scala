/*
 * Incrementally totals daily product purchases into per-brick, per-slot counts. execute calls
 * check to decide whether to run and which date window to read, then load filters the daily
 * metrics to that window. doTransformations maps each date to its calendar slot and sums
 * purchases, and save appends the result and records the new processed-till date. These steps
 * share state through the object's mutable DataFrame fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.functions.sum
import org.apache.spark.sql.functions.max
import org.apache.spark.sql.{DataFrame, SaveMode}

object AggregateBrickSeasonalInteractions extends ArgumentsSetterUtils with BaseBlocks {
  var prodMetrics: DataFrame = _
  var dateMapper: DataFrame = _
  var slotWiseBrickPurchase: DataFrame = _

  override def load(): Unit = {}

  override def save(): Unit = {}

  def execute(args: Array[String]): Unit = {
    val deciders = check()
    if (deciders._1) {
      // Equal stored and target dates mean there is no new data, so only the Spark session is
      // obtained.
      if (deciders._2 == deciders._3) {
        SparkConfig.getSparkSession()
      } else {
        load(deciders._2,deciders._3)
        doTransformations()
        save(deciders._3)
      }
    } else {
      SparkConfig.getSparkSession()
    }
  }

  // Returns (whether to run, date the data was already read till, date to read the data till)
  def check(): (Boolean, String, String) = {
    val calMapper = CSVToDF.getDF(Constants.GREG_TO_BS_MAPPER)
    // With a stored marker, the job runs only when currDate is exactly some slot's startDate. The
    // new limit is the latest endDate among slots starting before that one.
    if (HdfsUtils.existPath("/data/ecomm/ajio/metadata/dataProcessedTill")) {
      val dateDataReadTill = HdfsUtils.getObject("/data/ecomm/ajio/metadata/dataProcessedTill").asInstanceOf[String]
      val temp = calMapper.select("startDate")
        .filter(col("startDate")===currDate)
        .take(1)
      if (temp.isEmpty) {
        (false, "", "")
      } else {
        val x = temp(0)(0).toString
        val newdataReadTill = calMapper.filter(col("startDate") < x)
          .select("endDate")
          .agg(max("endDate"))
          .head()
          .get(0)
          .toString
        (true, dateDataReadTill, newdataReadTill)
      }
    } else {
      // With no marker yet, the lower bound "0000_00_00" sorts before any date string, so all data
      // through the latest slot end before currDate is read.
      val dateTillDataToBeRead = calMapper.select("endDate")
        .filter(col("endDate") < currDate)
        .agg(max("endDate"))
        .head()
        .get(0)
        .toString
      (true, "0000_00_00", dateTillDataToBeRead)
    }
  }

  def load(startDate: String, endDate: String): Unit = {
    prodMetrics = ParquetToDF.getDF("/data/ecomm/ajio/processed/productInteractionsMetricsPerDay")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) > startDate && col(Constants.STANDARD_COL_NAMES.DATE) <= endDate)
    dateMapper = CSVToDF.getDF("/data/ecomm/ajio/metadata/GeorgianToBikramSambatDateMapper.csv")
  }

  def doTransformations(): Unit = {
    // A left join followed by dropping null Slot keeps only dates that fall inside some mapper
    // range.
    prodMetrics = prodMetrics
      .join(dateMapper, prodMetrics(Constants.STANDARD_COL_NAMES.DATE).between(dateMapper("startDate"), dateMapper("endDate")), "left")
      .filter(col("Slot").isNotNull)

    slotWiseBrickPurchase = prodMetrics.groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, "Slot")
      .agg(sum("TotalPurchasesPerDay").as("TotalPurchasePerSlot"))
  }

  def save(dataReadTill: String): Unit = {
    DFToParquet.putDF("/data/ecomm/ajio/processed/aggregatedBrickSlotWiseInteractions", slotWiseBrickPurchase, SaveMode.Append, "Slot")
    // The marker is written only after the data is appended, so a failed write leaves the previous
    // marker in place.
    HdfsUtils.writeObject(dataReadTill, "/data/ecomm/ajio/metadata/dataProcessedTill")
  }
}
