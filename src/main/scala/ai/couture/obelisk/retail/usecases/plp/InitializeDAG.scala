/*
 * Resolves the date the PLP use-case DAG runs for and persists it. setArguments fills the date and
 * base directory, and derives the date when none is given. save then clears the previous plp
 * output before writing that date.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams

object InitializeDAG extends ArgumentsSetterUtils with BaseBlocks {
  var DATE_FOR_WHICH_UC_DAG_IS_RUN: String = _
  var baseDir: String = _

  def load(): Unit = {}

  override def setArguments(): Unit = {
    DATE_FOR_WHICH_UC_DAG_IS_RUN = setArgument("DATE_FOR_WHICH_UC_DAG_IS_RUN", "None")
    baseDir = setArgument("baseDir", "/data/ecomm/storefront/processed")
    // Without an explicit date, use two days before the latest PLPHistory entry, else two days before today
    if (DATE_FOR_WHICH_UC_DAG_IS_RUN == "None") {
      try {
        // Sorting names in descending order puts the latest date-named PLPHistory entry at index
        // 0.
        val PLPHistoryPaths = HdfsUtils.getListOfFiles(baseDir + "/PLPHistory").map(_.getName).sorted.reverse
        val PLPHistoryLastDate = PLPHistoryPaths(0)
        DATE_FOR_WHICH_UC_DAG_IS_RUN = DateTimeUtil.getOldDateFromHere(2, PLPHistoryLastDate, "yyyy-MM-dd")
      } catch {
        // If the listing is empty, index 0 throws and control lands here, as it does for any other
        // failure, falling back to the current date.
        case e: Exception =>
          DATE_FOR_WHICH_UC_DAG_IS_RUN = DateTimeUtil.getOldDateFromHere(2, currDate, "yyyy-MM-dd")
      }
    }
  }

  def doTransformations(): Unit = {}

  def save(): Unit = {
    // The old plp output is removed before the new date is written.
    if (HdfsUtils.existPath(s"$baseDir/output/plp"))
      HdfsUtils.delete(s"$baseDir/output/plp")
    HdfsUtils.writeObject(DATE_FOR_WHICH_UC_DAG_IS_RUN, HyperParams.PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_, true)
  }
}
