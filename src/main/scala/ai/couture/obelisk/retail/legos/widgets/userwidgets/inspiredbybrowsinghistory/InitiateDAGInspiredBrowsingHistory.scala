package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.B2CInspiredFromBrowsingHistory

object InitiateDAGInspiredBrowsingHistory extends ArgumentsSetterUtils with BaseBlocksRevised {
  var resultsgenerateddate: String = _

  override def load(): Unit = {
    //NA
  }

  override def setArguments(): Unit = {
    resultsgenerateddate = setArgument("currdate", currDate, args = taskConfigs)
    // The string "None" counts as unset.
    if (resultsgenerateddate == "None") {
      resultsgenerateddate = currDate
    }

    // use the latest inventory history date when it differs from the current date
    val inventoryHistoryPaths = HdfsUtils.getListOfFiles(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .map(_.getName).filter(_ != "_SUCCESS").sorted.reverse
    // Names sort descending, so index 0 is the greatest partition name; it must contain "=", and
    // an empty listing throws here.
    val inventoryHistoryLastDate = inventoryHistoryPaths(0).split("=")(1)
    // Applied only when the run date is in use, so an explicitly passed older currdate is kept.
    if (resultsgenerateddate == currDate && currDate != inventoryHistoryLastDate) {
      resultsgenerateddate = inventoryHistoryLastDate
    }
  }

  override def doTransformations(): Unit = {
    //NA
  }

  override def save(): Unit = {
    HdfsUtils.writeObject(
      this.resultsgenerateddate,
      B2CInspiredFromBrowsingHistory.InspiredBrowsingHistoryINIT,
      overwrite = true
    )
  }
}
