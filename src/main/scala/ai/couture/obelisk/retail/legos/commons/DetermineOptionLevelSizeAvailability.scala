/*
 * Computes a per-item size-availability adjustment and daily stock from recent inventory history,
 * weighting each live size by its share within the item's similar group and brand. setArguments
 * must run before load, since it sets the window start that load filters on. doTransformations
 * then joins, aggregates and fills defaults, and save writes the current-day factors and the dated
 * history.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, ClusterUtil, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams.NetAdjustmentParams._
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import org.apache.spark.sql.functions.{broadcast, col, lit, when, sum => _sum}
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Note: Sizes are considered along with similar group level and brand.
 **/
object DetermineOptionLevelSizeAvailability extends ArgumentsSetterUtils with BaseBlocks {
  val spark: SparkSession = SparkConfig.getSparkSession

  var brickBrandSizeShare, productAttributes: DataFrame = _
  var inventoryStatusAppended, inventoryStatusAllDays: DataFrame = _

  var sizeAdjustmentFactorWithStocks, sizeAdjustmentFactorCurrentDay: DataFrame = _
  var oneMonthOldDate: String = _

  override def setArguments(): Unit = {
    numMonthsInventoryHistory = setArgument("numMonthsInventoryHistory", numMonthsInventoryHistory, gt(0), taskConfigs)
    // The window starts numMonthsInventoryHistory months before currDate; both dates are
    // yyyy-MM-dd strings.
    oneMonthOldDate = DateTimeUtil.getOldMonthDateFromHere(numMonthsInventoryHistory, currDate, "yyyy-MM-dd", "yyyy-MM-dd")
  }

  def load(): Unit = {
    productAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, BRANDNAME)
      .filter(col(BRANDNAME).isNotNull)
      .persist

    // String comparison on yyyy-MM-dd dates keeps both ends of the window. Only live_flag "Y"
    // gives availabilityflag 1. One row is kept per date and SKU.
    inventoryStatusAllDays = ParquetToDF.getDF(setInputPath("InventoryhistoryLegos", taskConfigs))
      .filter(col(DATE) >= oneMonthOldDate && col(DATE) <= currDate)
      .withColumn("availabilityflag", when(col("live_flag") === "Y", 1).otherwise(0))
      .dropDuplicates(DATE, ITEM_SKU_ID)
      .persist

    // One share per group, brand and size, so the later join cannot multiply inventory rows.
    brickBrandSizeShare = ParquetToDF.getDF(setInputPath("brick_brand_pivotal_sizes", taskConfigs))
      .dropDuplicates(SIMILAR_GROUP_LEVEL, BRANDNAME, SIZE)

  }

  /* this function takes the first inventory snapshot of each day, falling back to the most recent
   available date when a day has no snapshot*/
  def getInventoryStatusPerDay(inventoryHistoryPath: String): DataFrame = {
    val listOfDays = DateTimeUtil.getDatesBetweenTwoDates(oneMonthOldDate, currDate) ++ Seq(currDate)
    // File names are keyed by their first ten characters, taken as the snapshot date. The max key
    // is the latest date, which throws if the directory is empty.
    val historyPathsMap = HdfsUtils.getListOfFiles(inventoryHistoryPath)
      .map(path => (path.getName.substring(0, 10), path.toString))
      .groupBy(_._1).mapValues(_.map(_._2))
    val mostRecentInventoryDate: String = historyPathsMap.keys.max

    // A day with no snapshot reuses the latest date's files. The lexically smallest path for a day
    // is taken as its first run.
    val inventoryStatusOfFirstRunPerDay: Array[(String, String)] = listOfDays.map(day => (day, historyPathsMap.getOrElse(day, historyPathsMap(mostRecentInventoryDate)).min))

    inventoryStatusOfFirstRunPerDay.indices.foreach(i => {
      val date = inventoryStatusOfFirstRunPerDay(i)._1
      val path = inventoryStatusOfFirstRunPerDay(i)._2
      if (i == 0) inventoryStatusAppended = ParquetToDF.getDF(path).withColumn(DATE, lit(date))
      else inventoryStatusAppended = inventoryStatusAppended.union(ParquetToDF.getDF(path).withColumn(DATE, lit(date)))
      inventoryStatusAppended = inventoryStatusAppended.withColumnRenamed(PRODUCTID, ITEM_ID)
    }

    )

    // Partitions are capped at the number of days in the window.
    inventoryStatusAppended
      .repartition(math.min(ClusterUtil.getShufflePartitions.toInt, listOfDays.length))
      .dropDuplicates(ITEM_ID, PRODUCTSKUID, SIZE, DATE)

  }

  def doTransformations(): Unit = {
    // Size S (share 0.2, live), M (0.5, not live) and L (0.3, live) give netadjustment
    // (0.2+0.3)/1.0 = 0.5. No matched shares yields null, which is replaced by
    // ADJUSTMENT_FACTOR_FOR_NULLS.
    sizeAdjustmentFactorWithStocks = inventoryStatusAllDays
      .join(productAttributes, Seq(ITEM_ID), "left")
      .join(broadcast(brickBrandSizeShare), Seq(SIMILAR_GROUP_LEVEL, BRANDNAME, SIZE), "left")
      .withColumn("adjustmentfactor", col("availabilityflag") * col("brandsizeshare"))
      .groupBy(DATE, ITEM_ID, SIMILAR_GROUP_LEVEL)
      .agg(_sum("availablequantity").as("stock"), (_sum("adjustmentfactor") / _sum("brandsizeshare")).as("netadjustment"))
      .na.fill(ADJUSTMENT_FACTOR_FOR_NULLS, Seq("netadjustment"))
      .na.fill(0, Seq("stock"))
      .persist

    inventoryStatusAllDays.unpersist()

    //This is to recommend all items irrespective of size availability
    sizeAdjustmentFactorCurrentDay = productAttributes
      .join(sizeAdjustmentFactorWithStocks.filter(col(DATE) === currDate), Seq(ITEM_ID, SIMILAR_GROUP_LEVEL), "left")
      .na.fill(ADJUSTMENT_FACTOR_FOR_NULLS, Seq("netadjustment"))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, "netadjustment")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("product_with_size_adjustment", "ProductWithSizeAdjustment", taskConfigs), sizeAdjustmentFactorCurrentDay)
    // The history output is partitioned by date.
    DFToParquet.putDF(setOutputPath("product_with_size_adjustment_with_stocks",
      "ProductWithSizeAdjustmentWithStocks", taskConfigs), sizeAdjustmentFactorWithStocks, partitionBy = DATE)
  }
}
