/*
 * Builds, for each currently live product that is absent from a previously saved live-product
 * history, the most recent dates on which it was live. The methods share state through the
 * object's fields and rely on the order setArguments, load, doTransformations, save. setArguments
 * fixes the cutoff date and day count that load and doTransformations read. load reads dated live
 * inventory up to that cutoff, the current live product list and the saved history.
 * doTransformations narrows the history, anti-joins to find new products, keeps their past live
 * dates, and save writes the result under outputBasePath.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

object GetNewProductsNDaysLiveData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var inventoryHistory: DataFrame = _
  var liveProdsHisTest: DataFrame = _
  var productsNDaysLiveData: DataFrame = _
  var currentInventory: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var outputBasePath: String = _
  var nDays: Int = _

  def setArguments(): Unit = {
    // Without a testDate argument, the cutoff falls back to the string form of the stored
    // relevance-ranking init object; rows are then compared to it as dates.
    this.oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject[Any](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // Caps how many dated rows each new product keeps; defaults to 28.
    this.nDays = setArgument[Int]("nDaysAlgo", 28)

    this.outputBasePath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/livetest"
  }

  override def load(): Unit = {
      this.inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
        .filter(col(DATE) <= this.oneDayBeforePLPRankingIsShownDate && col("article_live_flag")==="Y")
        .selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as ${Constants.STANDARD_COL_NAMES.PRODUCTID}", Constants.STANDARD_COL_NAMES.DATE).distinct().na.drop()

      this.currentInventory = ORCToDF.getDF("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY")
          .filter(col("article_live_flag")==="Y")
          .selectExpr(s"derived_option as ${Constants.STANDARD_COL_NAMES.PRODUCTID}"
          ).distinct()

      // Read from livetest directly under the output base directory, whereas save writes under
      // current/livetest.
      this.liveProdsHisTest = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/livetest/productsNDaysLiveData")
  }

  override def doTransformations(): Unit = {
    this.liveProdsHisTest = this.liveProdsHisTest.join(this.currentInventory, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)) //Removing made live products in past but not live now

    val loadedProducts = this.liveProdsHisTest.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()
    val newProducts = this.currentInventory.join(loadedProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left_anti") // Getting new products by doing anti-join
    val pastDaysInventory = this.inventoryHistory.filter(col(DATE) <= this.oneDayBeforePLPRankingIsShownDate)
    val currentLiveInPast = newProducts.join(pastDaysInventory, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)) // keeping only those products which have been live in past

    // row_number numbers each product's dates from 1 at the latest, so a product live on 40 dates
    // keeps its newest 28 with the default nDays, while one live on 10 dates keeps all 10.
    this.productsNDaysLiveData = currentLiveInPast
      .withColumn("dayNum", row_number().over(
        Window
          .orderBy(desc(Constants.STANDARD_COL_NAMES.DATE))
          .partitionBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
      )
      ).filter(col("dayNum") <= this.nDays)
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)
  }

  override def save(): Unit = {
    DFToParquet.putDF(this.outputBasePath+"/productsNDaysLiveData", this.productsNDaysLiveData)
    this.liveProdsHisTest.unpersist()
  }

}
