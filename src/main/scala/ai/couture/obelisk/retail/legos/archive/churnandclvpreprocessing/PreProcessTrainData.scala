/*
 * Turns one interaction snapshot into two RFM tables, a training one and a validation one, over
 * different date windows, and writes each table as a single CSV. load fills userData,
 * doTransformations reads it to fill both RFM frames, and save writes those frames, so the three
 * must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, from_unixtime}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.ml.featurengineering.GetUserOrdersRFM
import ai.couture.obelisk.retail.legos.BaseBlocks

object PreProcessTrainData extends ArgumentsSetterUtils with BaseBlocks {

  var userData: DataFrame = _
  var rfmDataTrain: DataFrame = _
  var rfmDataValidation: DataFrame = _

  def load(): Unit = {
    // Drops Return events, turns the millisecond timestamp into a day string and divides price by
    // quantity to get a per-unit price.
    userData = ParquetToDF.getDF(s"/prodData/20191023/interactionsDB/*")
      .where(col("event") =!= "Return")
      .withColumn("derivedDate", from_unixtime(col("timestamp") / 1000, "yyyy-MM-dd"))
      .withColumn("UnitPrice", (col("price") + 1.0 - 1.0) / col("quantity"))
      .select("userid", "UnitPrice", "derivedDate", "quantity")
  }

  override def doTransformations(): Unit = {

    rfmDataTrain = new GetUserOrdersRFM()
      .setDateFormat("yyyy-MM-dd")
      .setHoldOutEndDate("2018-02-15")
      .setObservationEndDate("2018-10-15")
      .setObservationStartDate("2017-06-15")
      .setOrderDataColumn("derivedDate")
      .setQuantityColumn("quantity")
      .setUnitPriceColumn("UnitPrice")
      .setUserIDColumn("userid")
      .setUserOrderData(userData)
      .getRFM()
    rfmDataTrain = rfmDataTrain.withColumnRenamed("CustomerID", "customer_id")

    // Shifts the window forward: the training holdout end becomes the observation start, and the
    // training observation end becomes the holdout end.
    rfmDataValidation = new GetUserOrdersRFM()
      .setDateFormat("yyyy-MM-dd")
      .setHoldOutEndDate("2018-10-15")
      .setObservationEndDate("2019-06-15")
      .setObservationStartDate("2018-02-15")
      .setOrderDataColumn("derivedDate")
      .setQuantityColumn("quantity")
      .setUnitPriceColumn("UnitPrice")
      .setUserIDColumn("userid")
      .setUserOrderData(userData)
      .getRFM()
    // withColumnRenamed leaves the frame as it is if CustomerID is absent.
    rfmDataValidation = rfmDataValidation.withColumnRenamed("CustomerID", "customer_id")

  }

  override def save(): Unit = {
    // repartition(1) makes each table a single file.
    DFToCSV.putDF(s"/Archive/analyst/UserRFMData/RetailRFM2017-06-15_2018-02-15_2018-10-15", rfmDataTrain.repartition(1))
    DFToCSV.putDF(s"/Archive/analyst/UserRFMData/RetailRFM2018-02-15_2018-10-15_2019-06-15", rfmDataValidation.repartition(1))
  }
}
