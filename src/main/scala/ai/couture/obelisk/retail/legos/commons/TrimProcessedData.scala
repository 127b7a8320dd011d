/*
 * Builds trimmed copies of a processed Parquet dataset, one for each configured time interval,
 * each holding the rows that fall in a window ending at the data's latest date. setArguments and
 * load fill the shared vars from the task config, and doTransformations needs both to have run
 * first. doTransformations finds the last date, filters the data for each interval in parallel
 * through getTrimData, and writes every result partitioned by date.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * This module contains the block containing logic to trim processed data from location provided by the dag
 **/
object TrimProcessedData extends ArgumentsSetterUtils with BaseBlocks
{
  var processedFilePath: String = _
  var timeInterval: Array[String] = _

  override def setArguments(): Unit = {
    // Each entry is expected as "count-scale", such as "3-month" or "2-week".
    timeInterval = setArgument("time_interval", Array(""))(implicitly, taskConfigs)
  }

  override def load(): Unit = {
    processedFilePath = setInputPath("processed_file_path", taskConfigs)
  }

  //This method slices the original data and gives sliced data based on mentioned time scale
  def getTrimData(data: DataFrame, timeScale: String, count: Int, lastDate: String): DataFrame =
  {
    var startDate = ""
    timeScale match {
      case "month" =>
        startDate = DateTimeUtil.getOldMonthDateFromHere(count, lastDate, "yyyy-MM-dd", "yyyy-MM-dd")
      case "day" =>
        startDate = DateTimeUtil.getOldDateFromHere(count, lastDate, "yyyy-MM-dd", "yyyy-MM-dd")
      case "week" =>
        // A week is turned into days, so a count of 2 goes back 14 days.
        val dt = 7 * count
        startDate = DateTimeUtil.getOldDateFromHere(dt, lastDate, "yyyy-MM-dd", "yyyy-MM-dd")
      case _ =>
    }
    // Both window bounds are inclusive.
    data.filter(col(DATE) >= startDate && col(DATE) <= lastDate)
  }

  override def doTransformations(): Unit = {

    val trimBasePath = setOutputPath("base_dir","base_dir",taskConfigs) + "/" + processedFilePath.split("/").last + "_trim"
    var lastDate = ""
    val data = ParquetToDF.getDF(processedFilePath)
    val getFilesArray = HdfsUtils.getListOfFiles(processedFilePath).map(x => x.getName).filter(x => x != "_SUCCESS")

    //Get the last date from processed data
    if(getFilesArray(0).contains("date")) {
      // Partition folders are named "date=yyyy-MM-dd", so the reverse-sorted first name is the
      // latest date and the part after "=" is kept.
      lastDate = getFilesArray.sorted.reverse(0).split("=")(1)
    } else {
      // Without date partitions, the latest date is found by scanning the data.
      lastDate = data.select(max(DATE)).head().getDate(0).toString
    }

    val timeIntervalParallel = timeInterval.par
    timeIntervalParallel.foreach { time =>
      val count = time.split("-")(0).toInt
      val timeScale = time.split("-")(1)
      val trimData = getTrimData(data, timeScale, count, lastDate)
      // Each interval is written to its own folder, such as <base_dir>/<name>_trim/3-month.
      val savePath = trimBasePath + "/" + time
      DFToParquet.putDF(savePath, trimData, Array(DATE))
    }

  }

  override def save(): Unit = {}
}
