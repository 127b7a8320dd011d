/*
 * Rolls per-day product purchase counts up into weekly totals per item, then into weekly totals
 * per item hierarchy, attribute name and attribute value, and appends the result partitioned by
 * week. A marker object on HDFS holds the last processed end date and week number. check reads it
 * to decide whether to run and from which date, and load reads that date window. doTransformations
 * then builds both aggregates, and save appends them and rewrites the marker. These steps share
 * mutable DataFrame fields, so they must run in exactly that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ParquetToDF, SparkConfig, _}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions._

object AggregateAttributeWeeklyInteractions extends ArgumentsSetterUtils with BaseBlocks {

  val currentDate = DateTimeUtil.getCurrentDate()
  val sevenDaysOldDate = DateTimeUtil.getOldDate(7)
  val currentWeekNumber = DateTimeMethods.getWeekOftheYear(currentDate)
  /**
   * Its second element is the inclusive upper bound of the read window and is the date stored back
   * into the marker.
   */
  val startAndEndDatesOfPreviousWeek = DateTimeUtil.getStartAndEndDateUsingWeekDate(currentDate)

  /**
   * These fields stay null until load and doTransformations assign them.
   */
  var prodMetrics, prodPivotedTable, prodInteractionsPerWeek, attributeInteractionsPerWeek: DataFrame = _

  override def load(): Unit = {}

  def execute(args: Array[String]): Unit = {

    val deciders = check()

    if (deciders._1) {
      load(deciders._2, deciders._3)
      doTransformations()
      save()
    }
    else {
     SparkConfig.getSparkSession()
    }

  }

  def check(): (Boolean, String, String ) ={
    if(HdfsUtils.existPath("/data/ecomm/ajio/metadata/dataProcessedTillWeek")) {
      val(dateDataReadTill, weekNumberFromRunPath) = HdfsUtils.getObject[(String,String)]("/data/ecomm/ajio/metadata/dataProcessedTillWeek")
      // The job runs only when the stored week differs from the current week, and it resumes
      // strictly after the stored date.
      if(weekNumberFromRunPath != currentWeekNumber ) (true, dateDataReadTill ,startAndEndDatesOfPreviousWeek._2  )
      else (false, "","" )
    }
    // no previous run recorded: read everything up to the end of the previous week
    else (true, "0000_00_00" ,startAndEndDatesOfPreviousWeek._2)
  }

  def load(startDate : String, endDate : String ) : Unit = {
    // The date column is compared as a string, so startDate is excluded and endDate is included.
    prodMetrics = ParquetToDF.getDF("/data/ecomm/ajio/processed/productInteractionsMetricsPerDay")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) > startDate && col(Constants.STANDARD_COL_NAMES.DATE) <= endDate)
    prodPivotedTable = ParquetToDF.getDF(Constants.PIVOTED_PROD_TABLE_PATH)
  }

  def doTransformations(): Unit = {
    // The week key is the ISO week-based year plus the padded week. For example, 2021-01-01
    // becomes "2020_53".
    prodInteractionsPerWeek = prodMetrics.withColumn(Constants.STANDARD_COL_NAMES.DATE + "_temp", to_date(col(Constants.STANDARD_COL_NAMES.DATE)))
      .withColumn("year", date_part(lit("YEAROFWEEK"), col(Constants.STANDARD_COL_NAMES.DATE + "_temp")))
      .withColumn("weekOftheYear", weekofyear(col(Constants.STANDARD_COL_NAMES.DATE + "_temp")))
      .withColumn("weekOftheYear", addPadding()(col("weekOftheYear")))
      .withColumn("week", concat_ws("_", col("year"), col("weekOftheYear")))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID, "week")
      .agg(sum("TotalPurchasesPerDay").as("TotalPurchasesPerWeek"))

    // Items with no pivoted match get null attributes after the left join, and the filter then
    // drops them.
    attributeInteractionsPerWeek = prodInteractionsPerWeek.join(prodPivotedTable, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID), "left")
    .filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY).isNotNull && col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE).isNotNull)
        .groupBy(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,
          Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE,
          "week")
        .agg(sum("TotalPurchasesPerWeek").as("TotalPurchasesPerWeek"))

  }

  def addPadding() ={
    udf((week: String) => {
      // weekofyear yields 1 to 53, so 7 becomes "07" while 12 is kept as is, which makes keys sort
      // in order.
      if(week.length == 1){
        "0" + week
      }
      else
        week
    })

  }

  def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/ajio/processed/aggregatedAttributeWeeklyInteractions", attributeInteractionsPerWeek, SaveMode.Append, "week")
    // The marker is written only after the append, so a failed write leaves the old start date for
    // the next run.
    HdfsUtils.writeObject((startAndEndDatesOfPreviousWeek._2,currentWeekNumber), "/data/ecomm/ajio/metadata/dataProcessedTillWeek")
  }

}
