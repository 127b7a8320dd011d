/*
 * Chooses the test date for the ajio PLP ranking pipeline and writes it to HDFS. setArguments
 * reads "testDate" and falls back to the current date. doTransformations may then swap that date
 * for the newest inventory history partition, and save writes the result, so the three must run in
 * that order.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, HdfsUtils }
import ai.couture.obelisk.retail.legos.{ BaseBlocksRevised, HyperParams }
import ai.couture.obelisk.commons.Constants._

object InitiateDAGajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", currDate)
    if (oneDayBeforePLPRankingIsShownDate == "None")
      oneDayBeforePLPRankingIsShownDate = currDate
  }

  override def load(): Unit = {

  }

  // Without an explicit test date, fall back to the latest inventory history partition date
  override def doTransformations(): Unit = {
    val inventoryHistoryPaths = HdfsUtils
      .getListOfFiles(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .map(_.getName)
      .filter(_ != "_SUCCESS")
      .sorted
      .reverse
    // Newest name comes first after the descending sort. For "date=X" this takes X. An empty
    // listing fails here.
    val inventoryHistoryLastDate = inventoryHistoryPaths(0).split("=")(1)
    if(currDate != inventoryHistoryLastDate) {
      // Only a date still equal to currDate is replaced.
      if(oneDayBeforePLPRankingIsShownDate == currDate)
        oneDayBeforePLPRankingIsShownDate = inventoryHistoryLastDate
    }
  }

  override def save(): Unit = {
    HdfsUtils.writeObject(oneDayBeforePLPRankingIsShownDate, HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
  }

  /**
   * Shared by all three steps.
   */
  var oneDayBeforePLPRankingIsShownDate: String = _
}
