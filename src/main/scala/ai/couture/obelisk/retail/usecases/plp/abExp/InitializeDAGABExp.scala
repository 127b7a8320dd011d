package ai.couture.obelisk.retail.usecases.plp.abExp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere

object InitializeDAGABExp extends 	ArgumentsSetterUtils with BaseBlocks{

  // Add Variables here in this format - var arg1 : Int = _
  var DATE_FOR_WHICH_UC_DAG_IS_RUN : String =_
  var plpRankingPath : String =_

  def load(): Unit = {}

  override def setArguments(): Unit = {
    DATE_FOR_WHICH_UC_DAG_IS_RUN =setArgument("DATE_FOR_WHICH_UC_DAG_IS_RUN", "None")(implicitly, taskConfigs)
    plpRankingPath = setArgument("plpRankingPath", "/data/ecomm/ajio/processed")(implicitly, taskConfigs)

    // "None" is the default sentinel meaning no date was passed in.
    if(DATE_FOR_WHICH_UC_DAG_IS_RUN == "None"){
      // Default date: 3 days before the latest PLPHistory date, else 3 days before the current date
      try{
        // Entry names are taken as yyyy-MM-dd, so lexical sort matches date order.
        val PLPHistoryPaths = HdfsUtils.getListOfFiles(plpRankingPath+"/PLPHistory").map(_.getName)
          .sorted.reverse
        // Index 0 is the newest entry; an empty listing throws here and goes to the catch.
        val PLPHistoryLastDate = PLPHistoryPaths(0)
        DATE_FOR_WHICH_UC_DAG_IS_RUN = getOldDateFromHere(3, PLPHistoryLastDate, inputFormat = "yyyy-MM-dd")
      } catch {
        // Any exception in the block above makes the date count back from currDate instead.
        case e: Exception => DATE_FOR_WHICH_UC_DAG_IS_RUN = getOldDateFromHere(3,currDate, inputFormat = "yyyy-MM-dd")
      }
    }

  }

  def doTransformations(): Unit = {}

  def save() : Unit = {
    // Always save your value and its used at the last inside this block
    HdfsUtils.writeObject(DATE_FOR_WHICH_UC_DAG_IS_RUN,UC_ABEXP_RANKING_METRICS_INIT_,overwrite = true)
  }

}
