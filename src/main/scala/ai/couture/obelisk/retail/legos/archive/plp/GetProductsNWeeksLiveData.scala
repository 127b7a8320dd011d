/*
 * Finds, for each product live on a reference day, the past weeks in which it appeared in
 * inventory history, measured back from the day the ranking is shown, and keeps at most nWeeks of
 * them. setArguments picks the reference date and output folder by task, load reads the inventory
 * history and product catalogue, doTransformations joins them, and save writes parquet. The stages
 * pass data only through the object's mutable fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.WEEKS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GetProductsNWeeksLiveData extends ArgumentsSetterUtils with BaseBlocksRevised {
  private val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  override def setArguments(): Unit = {
    task = setArgument("task", default = "test")
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject[String](PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    nWeeks = setArgument("nWeeksAlgo", default=4)
    outputBasePath = taskConfigs.outputBaseDirPath.stripSuffix("/") + "/livetest"
    // In train mode the reference date moves one day back, so a testDate of day D becomes D-1 and
    // output goes to livetrain instead of livetest.
    if(task.toLowerCase == "train") {
      oneDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
      outputBasePath = taskConfigs.outputBaseDirPath.stripSuffix("/") + "/livetrain"
    }
  }

  override def load(): Unit = {
    // Keeps one row per product and date up to the reference date, with rows holding nulls
    // removed.
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate)
      .selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}", Constants.STANDARD_COL_NAMES.DATE)
      .distinct().na.drop()
    
    // The brick column is read only so that na.drop removes products with a null brick; it is then
    // dropped.
    allProducts = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}", s"${Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL} as ${Constants.STANDARD_COL_NAMES.BRICKID}")
      .na.drop().select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()
  }

  var inventoryHistory: DataFrame = _
  var productsNWeeksLiveData: DataFrame = _
  var allProducts: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String = _
  var currDayInventoryPath: String = _
  var task: String = _
  var outputBasePath: String = _
  var nWeeks: Int = _

  override def doTransformations(): Unit = {
    // Train excludes this day from the history with a strict less-than, while test includes it
    // with less-than-or-equal.
    val twoDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    var currDayInventory: DataFrame = null
    var dateWhenPLPRankingIsShown: String = null
    var pastWeeksInventory: DataFrame = null

    if(task.toLowerCase == "train"){
      // Train takes products present on the reference day itself; test uses the whole catalogue.
      currDayInventory = inventoryHistory.filter(col(Constants.STANDARD_COL_NAMES.DATE) === oneDayBeforePLPRankingIsShownDate).drop(Constants.STANDARD_COL_NAMES.DATE)
      dateWhenPLPRankingIsShown = oneDayBeforePLPRankingIsShownDate

      pastWeeksInventory = inventoryHistory.filter(col(Constants.STANDARD_COL_NAMES.DATE) < twoDayBeforePLPRankingIsShownDate)
        .withColumn(WEEKS, numWeeksBetween(col(Constants.STANDARD_COL_NAMES.DATE),lit(dateWhenPLPRankingIsShown))).
        select(Constants.STANDARD_COL_NAMES.PRODUCTID, WEEKS).distinct()

    } else {
      currDayInventory = allProducts
      // In test the ranking is shown the day after the reference date, so week numbers are counted
      // from one day later.
      dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

      pastWeeksInventory = inventoryHistory.filter(col(Constants.STANDARD_COL_NAMES.DATE) <= twoDayBeforePLPRankingIsShownDate)
        .withColumn(WEEKS, numWeeksBetween(col(Constants.STANDARD_COL_NAMES.DATE),lit(dateWhenPLPRankingIsShown))).
        select(Constants.STANDARD_COL_NAMES.PRODUCTID, WEEKS).distinct()

    }

    // An inner join, so products with no earlier history are dropped.
    val currDayLiveInPast = currDayInventory.join(pastWeeksInventory, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    // Rows are numbered per product by ascending week; weeks 0 to 5 with nWeeks 4 keep weeks 0 to
    // 3.
    productsNWeeksLiveData = currDayLiveInPast
      .withColumn("weekNum", row_number().over(Window.orderBy(WEEKS).partitionBy(Constants.STANDARD_COL_NAMES.PRODUCTID)))
      .filter(col("weekNum") <= nWeeks)
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, WEEKS)
  }

  // Number of whole weeks between two dates
  val numWeeksBetween = udf((dt1: String, dt2: String) => {
    // Integer division truncates toward zero, so 13 days gives 1 and -13 gives -1.
    DateTimeUtil.getNumberOfDaysBetweenTwoDates(dt1, dt2)/7
  })

  override def save(): Unit = {
    DFToParquet.putDF(outputBasePath + "/productsNWeeksLiveData", productsNWeeksLiveData)
  }

}
