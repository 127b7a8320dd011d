package ai.couture.obelisk.retail.usecases.plp.abExp

import ai.couture.obelisk.commons.io.{ApplicationArgs, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_

import scala.util.Try

object Utils {

  def isSuccessLoadAllInputFiles(inputFiles: Array[String]): Boolean = {
    var result = true
    for (file <- inputFiles) {
      // & does not short-circuit, so every file is still loaded after a failure; an empty array
      // gives true.
      result = result & Try(ParquetToDF.getDF(file)).isSuccess
    }
    result
  }

  /**
   * Compares the text after the last '=' as a string, ordering by date only for yyyy-MM-dd values.
   */
  def deleteOldDurationData(outputPath : String, numberOfPastDaysRequired: Int): Unit = {
    // Deletes the partitions dated on or before numberOfPastDaysRequired days ago
    val listOfPastFilesToBeDeleted = HdfsUtils.getListOfFiles(outputPath).map(_.toString).filter(_.split("=").last <= ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDate(numberOfPastDaysRequired,format = "yyyy-MM-dd"))

    for(eachPastFileToBeDeleted <- listOfPastFilesToBeDeleted){
      HdfsUtils.delete(eachPastFileToBeDeleted)
    }

  }

  /**
   * The arguments of an A/B experiment evaluation handed on to its non-experiment twin: the PLP
   * ranking date is the experiment's date ("testDate", by default the one that InitializeDAGABExp
   * wrote), unless dateWhenPLPRankingIsShown is given.
   */
  def withABExpDate(args: ApplicationArgs): ApplicationArgs = {
    val methodArgs = Option(args.methodArgsDict).getOrElse(Map.empty[String, String])
    val date = methodArgs.getOrElse("dateWhenPLPRankingIsShown",
      methodArgs.getOrElse("testDate", HdfsUtils.getObject(UC_ABEXP_RANKING_METRICS_INIT_).toString))
    new ApplicationArgs(args.methodID, args.inputBaseDirPath, args.outputBaseDirPath, args.inputFileNamesDict,
      args.outputFileNamesDict, methodArgs + ("dateWhenPLPRankingIsShown" -> date))
  }
}
