package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked

object InitiateDAGHandPicked extends ArgumentsSetterUtils with BaseBlocksRevised {
  var resultsgenerateddate: String = _

  override def load(): Unit = {
  }

  override def setArguments(): Unit = {
    resultsgenerateddate = setArgument("currdate", currDate)
    if (resultsgenerateddate == "None") {
      resultsgenerateddate = currDate
    }
    // The latest inventory history partition date overrides the run date when they differ
    val inventoryHistoryPaths = HdfsUtils.getListOfFiles(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).map(_.getName).filter(_ != ("_SUCCESS")).sorted.reverse
    // Descending name order puts the newest partition first only if dates sort as text; an empty
    // listing or a name without "=" throws.
    val inventoryHistoryLastDate = inventoryHistoryPaths(0).split("=")(1)
    // Applied only when the run date is in use, so an explicitly passed older currdate is kept.
    if (resultsgenerateddate == currDate && currDate != inventoryHistoryLastDate) resultsgenerateddate = inventoryHistoryLastDate
  }

  override def doTransformations(): Unit = {
    //noop
  }

  override def save(): Unit = {
    HdfsUtils.writeObject(resultsgenerateddate, B2CHandPicked.HandPickedINIT,true)
  }
}
