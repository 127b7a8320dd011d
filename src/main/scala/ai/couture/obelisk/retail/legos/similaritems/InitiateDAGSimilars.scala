/*
 * Works out the date of a similar-items run and writes it to an HDFS path. setArguments reads the
 * date and target path from the task config, then save writes the date there; load and
 * doTransformations do nothing.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised

object InitiateDAGSimilars extends  ArgumentsSetterUtils with BaseBlocksRevised {

  var resultsgenerateddate: String = _
  var initPath: String = _

  override def load(): Unit = {
  }

  override def setArguments(): Unit = {
   resultsgenerateddate = setArgument("currdate", currDate, args = taskConfigs)
     initPath = setArgument("init_path", HyperParams.B2CSimilars.SimilarsINIT, args = taskConfigs)

    // A "None" value from the config falls back to the run date, which also makes the inventory
    // check below apply.
    if (resultsgenerateddate == "None") {
      resultsgenerateddate = currDate
    }

    // Partition folder names of the inventory history, newest first
    val inventoryHistoryPaths = HdfsUtils.getListOfFiles(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .map(_.getName)
      .filter(_ != "_SUCCESS")
      .sorted
      .reverse

    // Takes the part after "=" in the first sorted folder name. An empty folder list or a name
    // without "=" throws here.
    val inventoryHistoryLastDate = inventoryHistoryPaths(0).split("=")(1)

    // Applied only when the run date is in use, so an explicitly passed older currdate is kept.
    if(resultsgenerateddate == currDate && currDate != inventoryHistoryLastDate){
      resultsgenerateddate = inventoryHistoryLastDate
    }
  }

  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {

    // Runs after setArguments, so it writes the date left after the fallbacks.
    HdfsUtils.writeObject(resultsgenerateddate,initPath,true)

  }

}
