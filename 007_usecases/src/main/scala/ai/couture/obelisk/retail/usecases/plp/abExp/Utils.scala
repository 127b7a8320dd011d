package ai.couture.obelisk.retail.usecases.plp.abExp

import ai.couture.obelisk.commons.io.{HdfsUtils, ParquetToDF}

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
    val listOfPastFilesToBeDeleted = HdfsUtils.getListOfFiles(outputPath).map(_.toString).filter(_.split("=").last <= ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDate(numberOfPastDaysRequired,pattern = "yyyy-MM-dd"))

    for(eachPastFileToBeDeleted <- listOfPastFilesToBeDeleted){
      HdfsUtils.delete(eachPastFileToBeDeleted)
    }

  }
}
