/*
 * Builds, for each product in stock on a reference day, the list of its most recent earlier dates
 * in stock, numbered and bucketed into day groups, and writes it as parquet. setArguments fixes
 * the dates and mode, load reads inventory history up to the test date, doTransformations joins
 * and ranks, and save writes the result. With test date D, "test" takes D as the current day and
 * history up to D-1, while "train" takes D-1 as the current day and history up to D-3.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams._
import ai.couture.obelisk.retail.legos.plp.ajio.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GetProductsNDaysLiveDataajio extends ArgumentsSetterUtils with BaseBlocksRevised{

  var inventoryHistory: DataFrame = _
  var productsNDaysLiveData: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String = _
  var task: String = _
  var outputBasePath: String = _
  var twoDayBeforePLPRankingIsShownDate: String = _
  var nDays: Int = _
  var aggregateDays: Array[Int] = _

  override def setArguments(): Unit = {
    task = setArgument("task", "test")
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",
      HdfsUtils.getObject(AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // Date one day before the test date, used as the train current day and as the test history
    // cutoff.
    twoDayBeforePLPRankingIsShownDate = getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    nDays = setArgument("nDaysAlgo", 30)
    // Output goes to livetest unless task is "train" in any letter case.
    outputBasePath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/livetest"
    if(task.toLowerCase() == "train"){
      outputBasePath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/livetrain"
    }
    aggregateDays = setArgument("aggregateDays", Array(1,1,1,1,1,1,1))
  }

  override def load(): Unit = {

    // distinct keeps one row per product and date, so row_number later counts days rather than
    // duplicate rows, and na.drop removes rows with a null id or date.
    inventoryHistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate)
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID),col(STANDARD_COL_NAMES.DATE))
      .distinct().na.drop()
  }

  override def doTransformations(): Unit = {

    // Three days back, so train history skips the day just before its current day.
    val fourdaysBeforePLPRankingIsShownDate = getOldDateFromHere(3, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    val currDayInventory = if (task.toLowerCase() == "train") inventoryHistory
      .filter(col(STANDARD_COL_NAMES.DATE) === twoDayBeforePLPRankingIsShownDate)
      .drop(STANDARD_COL_NAMES.DATE)
    else inventoryHistory
      .filter(col(STANDARD_COL_NAMES.DATE) === oneDayBeforePLPRankingIsShownDate)
      .drop(STANDARD_COL_NAMES.DATE)

    val pastDaysInventory = if (task.toLowerCase() == "train") inventoryHistory
      .filter(col(STANDARD_COL_NAMES.DATE) <= fourdaysBeforePLPRankingIsShownDate)
    else inventoryHistory
      .filter(col(STANDARD_COL_NAMES.DATE) <= twoDayBeforePLPRankingIsShownDate)

    // Inner join, so a product with no earlier inventory date yields no rows.
    val currDayLiveInPast = currDayInventory.join(pastDaysInventory, Seq(STANDARD_COL_NAMES.PRODUCTID))

    // dayNum 1 is the latest past date for the product, 2 the one before it, and so on.
    productsNDaysLiveData = currDayLiveInPast.withColumn("dayNum",
      row_number()
        .over(
          Window.orderBy(desc(STANDARD_COL_NAMES.DATE))
            .partitionBy(STANDARD_COL_NAMES.PRODUCTID)))

    productsNDaysLiveData = productsNDaysLiveData
      .filter(col("dayNum") <= nDays)
      .withColumn(AJIOPLPRecommendationConstants.DAYS, Utils.assignDayColumnBasedOnAggregationList(col("dayNum"), typedLit(aggregateDays.toSeq)))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, AJIOPLPRecommendationConstants.DAYS)
  }

  override def save(): Unit = {

    DFToParquet.putDF(outputBasePath + "/productsNDaysLiveData", productsNDaysLiveData)
    // Only the "test" run records aggregateDays.length + 1, for example 8 with the default seven
    // entries.
    if (task.toLowerCase() == "test") HdfsUtils.writeObject(aggregateDays.length+1, AJIOPLPRecommendationConstants.DISTINCTDAYS_FEATURES_PATH, true)
  }
}
