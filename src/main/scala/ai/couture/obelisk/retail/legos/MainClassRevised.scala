/*
 * Command-line entry point that reads a task configuration from the first argument and runs the
 * one pipeline step named by its method ID. The ID is matched against the step names, and the
 * matching object's execute receives the whole configuration. An unknown ID is logged and fails
 * the run with an exception.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.obelisk.retail.legos.archive.plp.{CombineSegmentationOutput, CombineUserSegments, DeletePLPAlgosIntermediateOutputs, DetermineCurrentOptionLevelSizeAvailability, GenerateCurrentTestData, GenerateDesiredJSONOutput, GenerateGAXData, GenerateRankingWeights, GenerateRelevanceColumnsXData, GenerateRelevanceColumnsYData, GenerateRelevanceTrainTestData, GenerateSegmentFiles, GenerateStoreLevelPLPForUC, GenerateTrainTestData, GetProductsNDaysLiveData, GetProductsNWeeksLiveData, InitiateDAG, MergeRankings, RankingUniqueScreenViews, SegmentLevelPredictionToRanking, SingletonLevelPredictionToRanking, StandardizeTrainTestData}
import org.apache.log4j.LogManager



object MainClassRevised
{
  

  def main(args: Array[String]): Unit = {
    
    val parser=new ArgumentParserUtils
    
    // args(0) must exist; with no arguments this throws ArrayIndexOutOfBoundsException before
    // anything is logged. Only the first argument is read, and any others are ignored.
    val taskConfigs=parser.getArgs(args(0))
    var objPicker= taskConfigs.methodID
  
     
    // Same reference as taskConfigs, so steps receive the parsed configuration unchanged.
    val objAttr  = taskConfigs
    
    
     
    val logManager=LogManager.getRootLogger
    // Matching is exact and case-sensitive, so "initiatedag" falls through to the default case.
    // Each case calls the object whose name equals the ID.
    objPicker match {
      case "InitiateDAG" =>
        InitiateDAG.execute(objAttr)
      case "DeletePLPAlgosIntermediateOutputs" =>
        DeletePLPAlgosIntermediateOutputs.execute(objAttr)
      case "GetProductsNDaysLiveData" =>
        GetProductsNDaysLiveData.execute(objAttr)
      case "GetProductsNWeeksLiveData" =>
        GetProductsNWeeksLiveData.execute(objAttr)
      case "GenerateGAXData" =>
        GenerateGAXData.execute(objAttr)
      case "GenerateRelevanceColumnsXData" =>
        GenerateRelevanceColumnsXData.execute(objAttr)
      case "GenerateRelevanceColumnsYData" =>
        GenerateRelevanceColumnsYData.execute(objAttr)
      case "GenerateTrainTestData" =>
        GenerateTrainTestData.execute(objAttr)
      case "GenerateRelevanceTrainTestData" =>
        GenerateRelevanceTrainTestData.execute(objAttr)
      case "StandardizeTrainTestData" =>
        StandardizeTrainTestData.execute(objAttr)
      case "SingletonLevelPredictionToRanking" =>
        SingletonLevelPredictionToRanking.execute(objAttr)
      case "SegmentLevelPredictionToRanking" =>
        SegmentLevelPredictionToRanking.execute(objAttr)
      case "RankingUniqueScreenViews" =>
        RankingUniqueScreenViews.execute(objAttr)
      case "GenerateRankingWeights" =>
        GenerateRankingWeights.execute(objAttr)
      case "MergeRankings" =>
        MergeRankings.execute(objAttr)
      case "CombineUserSegments" =>
        CombineUserSegments.execute(objAttr)
      case "CombineSegmentationOutput" =>
        CombineSegmentationOutput.execute(objAttr)
      case "GenerateDesiredJSONOutput" =>
        GenerateDesiredJSONOutput.execute(objAttr)
      case "GenerateSegmentFiles" =>
        GenerateSegmentFiles.execute(objAttr)
      case "GenerateStoreLevelPLPForUC" =>
        GenerateStoreLevelPLPForUC.execute(objAttr)
      case "DetermineCurrentOptionLevelSizeAvailability" =>
        DetermineCurrentOptionLevelSizeAvailability.execute(objAttr)
      case "GenerateCurrentTestData" =>
        GenerateCurrentTestData.execute(objAttr)



      // Any unlisted ID, including a null one, ends here: the error goes to the root logger, and a
      // ClassNotFoundException with no message stops the job.
      case _  =>
          logManager.error("class has no entry in main class revised")
          throw new ClassNotFoundException
    }
  }
}
