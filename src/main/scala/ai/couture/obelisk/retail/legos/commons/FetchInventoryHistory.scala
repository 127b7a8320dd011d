/*
 * Delta-loads inventory history into a temporary directory, renames its product and SKU columns to
 * item names, and appends it to the legos output, which is partitioned by date. load,
 * doTransformations and save must run in that order because doTransformations records the previous
 * newest partition date in shared vars that save reads. save then fills skipped days and rewrites
 * the temporary directory with the newest partition.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.{DataFrame, SaveMode}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.DataFrameFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil, DeltaLoadWithLatestSchema}
import org.apache.spark.sql.functions.col

object FetchInventoryHistory extends ArgumentsSetterUtils with BaseBlocks {

  //Variables
  var inventoryHistory: DataFrame = _
  var inventoryHistoryLegos: DataFrame = _
  val actualCurrDate = currDate

  /**
   * Stays empty unless the existing output matched the schema, and save reads empty as a first
   * run.
   */
  var lastWrittenDatebeforetodaysrun: String = ""
  var dateArraybeforetodaysrun: Array[String] = _

  override def setArguments(): Unit = {}

  def load(): Unit = {
    val deltaFetch = DeltaLoadWithLatestSchema(
      Constants.INVENTORY_HISTORY_PATH,
      s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/Inventoryhistory",
      actualCurrDate,
      dateFormat = "yyyy-MM-dd",
      readType = "parquet",
      fullLoad = false)
    deltaFetch.deltaLoad
    // Reads back the directory the delta load writes to, and save deletes and rewrites that
    // directory after appending.
    inventoryHistory = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/Inventoryhistory")
  }

  def doTransformations(): Unit = {
    inventoryHistoryLegos = inventoryHistory.withColumnRenamed(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ITEM_ID)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.PRODUCTSKUID, Constants.STANDARD_COL_NAMES.ITEM_SKU_ID)
    // Existing output whose schema differs is deleted, so the append starts a fresh dataset rather
    // than mixing schemas.
    if (HdfsUtils.existPath(Constants.INVENTORY_HISTORY_LEGOS_PATH) &&
      DataFrameFunctions.schemaMatches(ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH), inventoryHistoryLegos)) {
      // Names look like "date=yyyy-MM-dd", so sorting the strings is chronological and reversing
      // puts the newest first.
      dateArraybeforetodaysrun = HdfsUtils.getListOfFiles(Constants.INVENTORY_HISTORY_LEGOS_PATH).map(_.getName).filter(_ != "_SUCCESS").sorted.reverse
      lastWrittenDatebeforetodaysrun = dateArraybeforetodaysrun(0).split("=")(1)
      // The string comparison works for the same reason, keeping only rows newer than the newest
      // stored partition.
      inventoryHistoryLegos = inventoryHistoryLegos.filter(col("date") > lastWrittenDatebeforetodaysrun)
    } else {
      HdfsUtils.delete(Constants.INVENTORY_HISTORY_LEGOS_PATH)
    }
  }

  def save(): Unit = {
    DFToParquet.putDF(Constants.INVENTORY_HISTORY_LEGOS_PATH, inventoryHistoryLegos, SaveMode.Append, Constants.STANDARD_COL_NAMES.DATE)
    HdfsUtils.delete(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/Inventoryhistory")
    // Listed after the append, so the newest entry now includes this run's dates.
    val dateArray = HdfsUtils.getListOfFiles(Constants.INVENTORY_HISTORY_LEGOS_PATH).map(_.getName).filter(_ != "_SUCCESS").sorted.reverse
    val lastWrittenDate = dateArray(0).split("=")(1)
    // Each day from the one after the previous newest partition up to the new newest gets a copy
    // of that previous partition. A first run has no previous partition and fills nothing.
    val missingdates = if (lastWrittenDatebeforetodaysrun.isEmpty) Array[String]() else
      DateTimeUtil.getDatesBetweenTwoDates(DateTimeUtil.getFutureDateFromHere(1, lastWrittenDatebeforetodaysrun, "yyyy-MM-dd"), lastWrittenDate)
    missingdates.foreach(eachmissingdate => HdfsUtils.copy(Constants.INVENTORY_HISTORY_LEGOS_PATH + "/date=" + lastWrittenDatebeforetodaysrun, Constants.INVENTORY_HISTORY_LEGOS_PATH + "/date=" + eachmissingdate))

    // Copies only the newest partition, with product and SKU column names restored, under the
    // matching date folder.
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/Inventoryhistory/date=" + lastWrittenDate,
      ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_SKU_ID, Constants.STANDARD_COL_NAMES.PRODUCTSKUID)
        .filter(col(Constants.STANDARD_COL_NAMES.DATE).===(lastWrittenDate)))
  }
}
