/*
 * Turns ensemble similar-item rows into one line per store and product, each holding a
 * comma-joined list of similar product ids, and writes it as JSON and as headerless CSV along with
 * a per-store coverage report. setArguments may set _skipTask and delete configured paths before
 * anything is read. The objects share their data through the two public vars: doTransformations
 * needs similarItems filled by load, and save needs both.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import java.time.{LocalTime, ZoneId}

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object ResultSimilarItems extends ArgumentsSetterUtils with BaseBlocks {
  logManager.setLevel(org.apache.log4j.Level.WARN)

  var similarItems: DataFrame = _
  var resultSimilarItems: DataFrame = _

  private var currDagRunDate: String = _
  private var minRunTimeThresh: String = _
  private var maxRunTimeThresh: String = _
  private var timeZone: String = _
  private var skipIfRunTimeGtThresh: Boolean = _
  private var deleteList: Array[String] = _
  private var deleteListCurrDate: Array[Boolean] = _

  override def setArguments(): Unit = {
    // The run date is read from the object stored at the init path and used only to build the
    // suffixes of the paths to delete.
    currDagRunDate = HdfsUtils.getObject(
      setArgument("init_path", "/data/ecomm/shopco/metadata/legos/B2CSimilarsINITDAG_init_", args = taskConfigs)
    ).toString
    minRunTimeThresh = setArgument("min_runtime_threshold", "03:00:00", args = taskConfigs)
    maxRunTimeThresh = setArgument("max_runtime_threshold", "12:00:00", args = taskConfigs)
    timeZone = setArgument("timezone", "IST", args = taskConfigs)
    skipIfRunTimeGtThresh = setArgument("skip_if_runtime_gt_than_threshold", false, args = taskConfigs)
    deleteList = setArgument("delete_list", Array.empty[String], args = taskConfigs)
    deleteListCurrDate = setArgument("delete_list_currdate", Array.empty[Boolean], args = taskConfigs)
    // Paths and flags are paired by position, so unequal lengths throw IllegalArgumentException
    // here before anything is deleted.
    require(deleteList.length == deleteListCurrDate.length)

    // Short ids such as "IST" map to a full zone id, and unknown ones fall back to the default.
    // LocalTime.parse throws on a threshold not written as HH:mm or HH:mm:ss.
    val zone = ZoneId.of(ZoneId.SHORT_IDS.getOrDefault(timeZone, "Asia/Kolkata"))
    val minThreshTime = LocalTime.parse(minRunTimeThresh)
    val maxThreshTime = LocalTime.parse(maxRunTimeThresh)
    // Both bounds are exclusive. With the defaults, a run at exactly 03:00:00 proceeds and one at
    // 10:30 is skipped. If min is later than max, the check never skips.
    val currTime = LocalTime.now(zone)

    // Skip the task when it runs inside the threshold window
    _skipTask = skipIfRunTimeGtThresh && ((currTime isAfter minThreshTime) && (currTime isBefore maxThreshTime))

    if (_skipTask) {
      val noHyphenDagRunDate = currDagRunDate.replaceAll("-", "")

      // Remove the listed paths, suffixed with the run date where flagged
      deleteList.zip(deleteListCurrDate).map {
        // Hyphens are removed from the date, so a path with its flag set gets a yyyyMMdd-style
        // suffix when the date is written yyyy-MM-dd.
        case (path, delDate) => if (delDate) path.concat(noHyphenDagRunDate) else path
      }.foreach(path => {
        logManager.warn(
          s"""Deleting path $path""".stripMargin)
        HdfsUtils.delete(path)
      })
    }
  }

  override def load(): Unit = {
    // toDF renames by position, so the select and toDF lists must stay in the same order. For
    // example, the group level becomes the brick id.
    similarItems = ParquetToDF.getDF(setInputPath("similar_items_ensemble", taskConfigs))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.STORE, "rank")
      .toDF(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILARPRODUCTID,
        STANDARD_COL_NAMES.STORE, "rank")
  }

  override def doTransformations(): Unit = {
    resultSimilarItems = similarItems
      .select(STANDARD_COL_NAMES.STORE, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, "rank", STANDARD_COL_NAMES.SIMILARPRODUCTID)
      .groupBy(STANDARD_COL_NAMES.STORE, STANDARD_COL_NAMES.PRODUCTID)
      .agg(concat_ws(",", sort_array(collect_list(struct(STANDARD_COL_NAMES.BRICKID, "rank", STANDARD_COL_NAMES.SIMILARPRODUCTID)))
        .getField(STANDARD_COL_NAMES.SIMILARPRODUCTID)).as("similarproducts"))
      .withColumn("source", lit("Northwind"))
      .select("source", STANDARD_COL_NAMES.STORE, STANDARD_COL_NAMES.PRODUCTID, "similarproducts")
  }

  override def save(): Unit = {
    val outputPath = setOutputPath("similar_items_recommended", "shopcoProductRecommendations", taskConfigs)
    // coalesce(1) writes each output as a single part file. The CSV goes beside the JSON, at the
    // same path with "CSV" appended.
    DFToJSON.putDF(outputPath, resultSimilarItems.coalesce(1))
    val csvPath = s"${outputPath}CSV"
    DFToCSV.putDF(csvPath, resultSimilarItems.coalesce(1), header = false)

    // Distribution of similar-product counts per store, capped at 16
    DFToCSV.putDF(setOutputPath("coverage_count_path", "CoverageItemIdCountInSimilarsItems", taskConfigs),
      similarItems
        .select(col(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.SIMILARPRODUCTID), col(STANDARD_COL_NAMES.STORE))
        .groupBy(col(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.STORE))
        .agg(countDistinct(col(STANDARD_COL_NAMES.SIMILARPRODUCTID)).as("number_of_similar_products"))
        .groupBy(col("number_of_similar_products"), col(STANDARD_COL_NAMES.STORE)).count()
        .withColumn("number_of_similar_products",
          when(col("number_of_similar_products") > 16, lit(16))
            .otherwise(col("number_of_similar_products")))
        .groupBy(col("number_of_similar_products"), col(STANDARD_COL_NAMES.STORE))
        .agg(sum("count").as("count"))
        .withColumn("percentage",
          col("count") / sum(col("count")).over(Window.partitionBy(STANDARD_COL_NAMES.STORE)) * 100)
        .sort(col(STANDARD_COL_NAMES.STORE), desc("number_of_similar_products"))
        .withColumnRenamed("number_of_similar_products", "Number of Similar Products")
        .coalesce(1)
    )
  }
}
