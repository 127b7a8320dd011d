/*
 * Works out a date string and writes it to HDFS for the PLP relevance-ranking step. setArguments
 * reads the testDate argument, or currDate by default, then checks it against the newest
 * inventory-history partition; save writes the chosen value, while load and doTransformations do
 * nothing.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_

object InitiateDAG extends ArgumentsSetterUtils with BaseBlocksRevised {

  var oneDayBeforePLPRankingIsShownDate: String = _

  override def load(): Unit = {
  }

  override def setArguments(): Unit = {
    // Falls back to currDate when testDate is not supplied.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", currDate)

    /**
     * If no inventory exists yet for currDate, oneDayBeforePLPRankingIsShownDate
     * falls back to the latest available inventory date.
     */
    if (oneDayBeforePLPRankingIsShownDate == "None")
      oneDayBeforePLPRankingIsShownDate = currDate
    val inventoryHistoryPaths: Array[String] =
      // The _SUCCESS marker is dropped so it can't be taken as a partition, and the reverse sort
      // puts the lexicographically greatest name at index 0.
      HdfsUtils.getListOfFiles(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        .map(_.getName)
        .filter(_ != "_SUCCESS")
        .sorted
        .reverse

    // Takes the text after the first "=", so a name "x=y" yields "y".
    val inventoryHistoryLastDate: String = inventoryHistoryPaths(0).split("=")(1)

    if (currDate != inventoryHistoryLastDate) { // then inventory is not updated to today's date
      // Replaced only while the date still equals currDate, so an explicit testDate other than
      // currDate is kept even when inventory lags.
      if (oneDayBeforePLPRankingIsShownDate == currDate) {
        oneDayBeforePLPRankingIsShownDate = inventoryHistoryLastDate
      }
   }
  }

  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {
    HdfsUtils.writeObject(oneDayBeforePLPRankingIsShownDate,
      LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
  }
}
