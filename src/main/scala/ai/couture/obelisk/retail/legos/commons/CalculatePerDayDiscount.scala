/*
 * Computes each product's discount percentage for one run date and appends it to a parquet dataset
 * partitioned by date. The vars carry data from load through doTransformations to save, so the
 * steps must run in that order. Before writing, save copies the last written partition onto each
 * missing day up to the run date, so the series has no holes.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode}

object CalculatePerDayDiscount extends ArgumentsSetterUtils with BaseBlocks{

  var productAttributes: DataFrame = _
  var discountDf: DataFrame = _

  var date: String = _
  var discountPerDayPath: String = _

  override def setArguments(): Unit = {
    // Without a "date" argument the run uses currDate.
    date = setArgument("date", "None", args = taskConfigs)
    if (date == "None") {
      date = currDate
    }
  }

  override def load(): Unit = {
    // Numeric nulls become 0, one arbitrary row is kept per item, and ITEM_ID is renamed to
    // PRODUCTID.
    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
                                   .select(ITEM_ID, MRP, PRICE)
                                   .na.fill(0L)
                                   .dropDuplicates(ITEM_ID)
                                   .toDF(PRODUCTID, MRP, PRICE)
  }

  override def doTransformations(): Unit = {
    // Discount is the percent off MRP, so MRP 200 and PRICE 150 give 25.0. An MRP of 0 or less
    // gives 0 instead of dividing by zero.
    discountDf = productAttributes.withColumn(DATE, lit(date))
      .withColumn("discount", when(col(MRP) > 0,((col(MRP) - col(PRICE)) / col(MRP)) * 100.0).otherwise(0))
      .select(PRODUCTID, DATE, "discount", MRP, PRICE)
  }

  override def save(): Unit = {
    discountPerDayPath = setOutputPath("discountPerDay", "/data/ecomm/shopco/processed/DiscountPerDay", args = taskConfigs)

    // Partition names look like "date=yyyy-MM-dd", so a string sort puts the latest date first. An
    // empty or absent output directory gives no last written date.
    val writtenPartitions = if (HdfsUtils.existPath(discountPerDayPath)) HdfsUtils.getListOfFiles(discountPerDayPath).map(_.getName) else Array[String]()
    val lastWrittenDateOpt = writtenPartitions.filter(x => x != "_SUCCESS")
                                   .sorted.reverse.headOption.map(_.split("=")(1))

    // Fill the gap since the last written partition by copying it to each missing date
    lastWrittenDateOpt.foreach { lastWrittenDate =>
      // Gap days run from the day after the last written partition to currDate, and only days
      // whose string sorts before date are kept. If the last partition is day D and date is D+3,
      // copies go to D+1 and D+2.
      val missingDates = DateTimeUtil.getDatesBetweenTwoDates(DateTimeUtil.getFutureDateFromHere(1, lastWrittenDate, "yyyy-MM-dd"), currDate)
                                     .filter(_.toString < date)
      missingDates.foreach{ missDate =>
        HdfsUtils.copy(s"$discountPerDayPath/date=$lastWrittenDate", s"$discountPerDayPath/date=$missDate") }
    }

    // Append mode adds this date's partition and leaves earlier partitions in place.
    DFToParquet.putDF(discountPerDayPath, discountDf, SaveMode.Append, DATE)
  }
}
