package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, row_number}

/**
 * For the products live on the reference day, collects up to nDays most recent
 * dates on which they were live and writes them as productsNDaysLiveData.
 * Arguments: "task", "testDate", "nDaysAlgo"
 */
object GetProductsNDaysLiveData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var inventoryHistory, productsNDaysLiveData, allProducts: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate, task, outputBasePath: String = _
  var nDays: Int = _

  override def setArguments(): Unit = {
    task = setArgument("task", "test")
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    nDays = setArgument("nDaysAlgo", 28)
    outputBasePath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/livetest"

    // The one-day shift parses the date as yyyy-MM-dd, so testDate must use that format.
    if(task.toLowerCase().equals("train")){
      //while training, the reference day is one day earlier
      oneDayBeforePLPRankingIsShownDate = getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
      outputBasePath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/livetrain"
    }
  }

  /**
   * Load all data concerned
   */
  override def load(): Unit = {
    // Deduplicating here keeps each date once per product, so duplicate inventory rows cannot use
    // up the nDays slots ranked later; rows with a null id or date are dropped before ranking.
    inventoryHistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(DATE) <= oneDayBeforePLPRankingIsShownDate)
      .selectExpr(s"${ITEM_ID} as ${PRODUCTID}", DATE)
      .distinct().na.drop()

    // Rows with a null brick are dropped before the brick column is discarded, so such products
    // never count as live in test mode.
    allProducts = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .selectExpr(s"${ITEM_ID} as ${PRODUCTID}", s"${SIMILAR_GROUP_LEVEL} as ${BRICKID}")
      .na.drop()
      .select(PRODUCTID)
      .distinct()
  }

  /**
   * do all transformations
   */
  override def doTransformations(): Unit = {

    val currDayInventory = if(task.toLowerCase().equals("train")) {
      inventoryHistory.filter(col(DATE) === oneDayBeforePLPRankingIsShownDate).drop(DATE)
    }else{
      allProducts
    }

    //get all the days in past when these products are live
    val pastDaysInventory = if(task.toLowerCase().equals("train")) {
      // Strictly earlier than the reference day, so a train run never includes the day it is
      // ranking for.
      inventoryHistory.filter(col(DATE) < oneDayBeforePLPRankingIsShownDate)
    }else{
      //the reference day itself is included
      inventoryHistory.filter(col(DATE) <= oneDayBeforePLPRankingIsShownDate)
    }
    // Inner join, so a product with no live date in the window produces no rows at all.
    val currDayLiveInPast = currDayInventory.join(pastDaysInventory, Seq(PRODUCTID))

    //keep the nDays most recent days per product
    productsNDaysLiveData = currDayLiveInPast
      .withColumn("dayNum", row_number().over(Window.orderBy(desc(DATE)).partitionBy(PRODUCTID)))
      .filter(col("dayNum") <= nDays)
      .select(PRODUCTID, DATE)
  }

  /**
   * write to disk
   */
  override def save(): Unit = {
    DFToParquet.putDF(s"${outputBasePath}/productsNDaysLiveData", productsNDaysLiveData)
  }

}
