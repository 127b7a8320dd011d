/*
 * Entry point for a set of pharma data jobs. It passes the first command-line argument to
 * ArgumentParserUtils.getArgs to build an ApplicationArgs, logs it, and then runs the one job
 * object whose case string equals the args' methodID. Every job is called the same way, with
 * execute(args), so control goes from parsing straight to a single job, and main ends when that
 * job returns. Adding a job means importing its object and adding a matching string case below.
 */
package ai.couture.obelisk.pharma

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentParserUtils}
import ai.couture.obelisk.pharma.etl.derive.{GenerateDetCogsMaster, GenerateStoreWiseSapDistribution, GenerateTop100Stores}
import ai.couture.obelisk.pharma.etl.transform.external._
import ai.couture.obelisk.pharma.etl.transform._
import ai.couture.obelisk.pharma.evaluation._
import ai.couture.obelisk.pharma.model.classification.{GenerateAssortmentFromPrediction, GenerateDataset, GenerateProbabilityHistogram}
import ai.couture.obelisk.pharma.predict._
import ai.couture.obelisk.pharma.predict.baseline._
import ai.couture.obelisk.pharma.predict.dataGeneration._
import ai.couture.obelisk.pharma.predict.ensemble.{EnsembleHeuristicAndGraphAssortments, GenerateFinalAssortment}
import ai.couture.obelisk.pharma.predict.graph.StandardizeGraphOutput
import ai.couture.obelisk.pharma.visualisation.external.{AIOCDGlobalRankComparison, IQVIAGlobalRankComparison, IQVIARegionalRankComparison}
import ai.couture.obelisk.pharma.visualisation.{GetTrendingSapId, _}
import org.apache.log4j.LogManager

/**
 * Holds only main and keeps no state between runs, so each invocation parses and dispatches
 * afresh.
 */
object MainClass {
  def main(args: Array[String]): Unit = {

      val logManager = LogManager.getRootLogger
      val parser = new ArgumentParserUtils
      // Only args(0) is read, and any further command-line arguments are ignored; an empty
      // argument array throws ArrayIndexOutOfBoundsException before anything is logged.
      val taskArgs: ApplicationArgs = parser.getArgs(args(0))
    
      logManager.debug("Inside line no 21")
      // Goes to standard output rather than through the logger, so it shows whatever the root
      // logger's level is.
      println(taskArgs)
      logManager.debug(())
    
      val objPicker = taskArgs.methodID
      // objAttr is the same ApplicationArgs reference as taskArgs, not a copy; every job below
      // receives this one instance.
      val objAttr = taskArgs

      logManager.debug("Inside line no 26")
      // Logs a Tuple4 through its toString: for methodID "GetTopBrands" the text is (objPicker is:
      // ,GetTopBrands, objPicker size is: ,12). The length exposes stray whitespace, since
      // "GetTopBrands " has length 13 and would match no case.
      logManager.debug((s"objPicker is: ", objPicker, " objPicker size is: ", objPicker.length))
    
      // Dispatch to the job named by methodID; an unknown name fails with a MatchError
      objPicker match {
      
      case "TransformSales" =>  TransformSales.execute(objAttr)
      // Matching is exact and case-sensitive, so the older and New variants are separate jobs, and
      // "TransformSales" never reaches TransformSalesNew.
      case "TransformSalesNew" => TransformSalesNew.execute(objAttr)

      case "TransformItemMaster"  => TransformItemMaster.execute(objAttr)
      case "TransformItemMasterNew" => TransformItemMasterNew.execute(objAttr)

      case "TransformOnlineSales"  => TransformOnlineSales.execute(objAttr)

      case "TransformStoresData" => TransformStoresData.execute(objAttr)
      case "TransformStoresDataNew" => TransformStoresDataNew.execute(objAttr)
      case "GenerateTop100Stores" => GenerateTop100Stores.execute(objAttr)

      case "TransformBounceData" =>  TransformBounceData.execute(objAttr)

      case "TransformAIOCDGlobal"   =>  TransformAIOCDGlobal.execute(objAttr)
      case "TransformIQVIAGlobal"   =>  TransformIQVIAGlobal.execute(objAttr)
      case "TransformIQVIARegional"   =>  TransformIQVIARegional.execute(objAttr)
      case "TransformInventory"   =>  TransformInventory.execute(objAttr)

      case "GenerateStoreWiseSapDistribution" =>  GenerateStoreWiseSapDistribution.execute(objAttr)
      case "GenerateDetCogsMaster"     =>     GenerateDetCogsMaster.execute(objAttr)

      case "TransformSalesReports"   =>  TransformSalesReports.execute(objAttr)

      case "AggregationModelPredictions" =>  AggregationModelPredictions.execute(objAttr)
      case "GetPredictionsInInventoryFraction" =>  GetPredictionsInInventoryFraction.execute(objAttr)
      case "CreateQuantityPredictionVariants" =>  CreateQuantityPredictionVariants.execute(objAttr)
      case "StandardizeGraphOutput" =>  StandardizeGraphOutput.execute(objAttr)
      case "BaselineAssortment" =>  BaselineAssortment.execute(objAttr)
      case "MergeAllLevelsForBaseline" =>  MergeAllLevelsForBaseline.execute(objAttr)
      case "BaselinePincode" =>  BaselinePincode.execute(objAttr)
      case "MergeMultipleAssortments"   =>  MergeMultipleAssortments.execute(objAttr)
      case "EnsembleHeuristicAndGraphAssortments"   =>  EnsembleHeuristicAndGraphAssortments.execute(objAttr)
      case "GenerateFinalAssortment"   =>  GenerateFinalAssortment.execute(objAttr)
      case "GenerateHistoricalData" => GenerateHistoricalData.execute(objAttr)
      case "EnsembleMaxQtyPredictions" => EnsembleMaxQtyPredictions.execute(objAttr)
      case "GenerateWeeklyData" => GenerateWeeklyData.execute(objAttr)
      case "GetMaxQtyPredsForDashboardAssortment" => GetMaxQtyPredsForDashboardAssortment.execute(objAttr)
      case "GenerateTimeSeriesData" => GenerateTimeSeriesData.execute(objAttr)
      case "GenerateDataForArima" => GenerateDataForArima.execute(objAttr)
      case "PostProcessArima" => PostProcessArima.execute(objAttr)

      // These three names carry a literal "Classification." prefix that the caller must include,
      // even though the objects are imported without it; ForecastInventoryExhaustion below has no
      // prefix.
      case "Classification.GenerateDataset" => GenerateDataset.execute(objAttr)
      case "Classification.GenerateAssortmentFromPrediction"  => GenerateAssortmentFromPrediction.execute(objAttr)
      case "Classification.GenerateProbabilityHistogram" =>     GenerateProbabilityHistogram.execute(objAttr)
      case "ForecastInventoryExhaustion" => ForecastInventoryExhaustion.execute(objAttr)

      case "EvaluateAssortment"   =>  EvaluateAssortment.execute(objAttr)
      case "ComputeAreaUnderROC" => ComputeAreaUnderROC.execute(objAttr)
      case "ComputeClassificationMetrics" => ComputeClassificationMetrics.execute(objAttr)
      case "ComputeMetrics" => ComputeMetrics.execute(objAttr)

      case "AssortmentComparison" => AssortmentComparison.execute(objAttr)
      case "ConsecutiveYearsAnalysis" => ConsecutiveYearsAnalysis.execute(objAttr)
      case "GetTrendingSapId" => GetTrendingSapId.execute(objAttr)
      case "DeltaInSalesInTopL3Categories" => DeltaInSalesInTopL3Categories.execute(objAttr)
      case "DeltaInThirdPartyAndOfflineSales" => DeltaInThirdPartyAndOfflineSales.execute(objAttr)
      case "IdentifyIdleInventory" => IdentifyIdleInventory.execute(objAttr)
      // Like every case, the push jobs run only when named in methodID; none runs automatically
      // after another job.
      case "PushDashboardFilesToMySQL" => PushDashboardFilesToMySQL.execute(objAttr)
      case "PushDataToPostgres" => PushDataToPostgres.execute(objAttr)
      case "AssortmentMissingInThirdParty" => AssortmentMissingInThirdParty.execute(objAttr)
      case "GetTopBrands" => GetTopBrands.execute(objAttr)
      case "GetExclusiveBrands" => GetExclusiveBrands.execute(objAttr)
      
      case "AIOCDGlobalRankComparison" => AIOCDGlobalRankComparison.execute(objAttr)
      case "IQVIAGlobalRankComparison" => IQVIAGlobalRankComparison.execute(objAttr)
      case "IQVIARegionalRankComparison" => IQVIARegionalRankComparison.execute(objAttr)
      // This is the last case, and the value of the whole match is discarded because main returns
      // Unit.
      case "FilterForRelevantStores" => FilterForRelevantStores.execute(objAttr)
    }
  }
}
