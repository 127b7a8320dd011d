/*
 * Reads a task configuration from the first command-line argument and runs one pipeline step
 * chosen by its method ID. The parser turns the argument into a config object, and its `methodID`
 * string is matched against fixed task names. Each matched name calls `execute` on one task
 * object, passing the same whole config along. Task groups cover user-cluster notifications,
 * demand-forecast extraction, transformation, prediction, metrics and visualisation, PLP
 * dashboards and metrics, and PLP A/B experiments. An unmatched ID ends the run with an exception.
 */
package ai.couture.obelisk.retail.usecases

import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.obelisk.commons.metrics.DagsRunsInfo
import ai.couture.obelisk.retail.usecases.archive.notifications.{AddCLIDToUsersClusters, AggregateUsersClusters, AssignUsersClusters, GenerateClusterDashboardFile}
import ai.couture.obelisk.retail.usecases.demandforecast.InitiateDAGInventoryPred
import ai.couture.obelisk.retail.usecases.demandforecast.ensemble.EnsemblePredictions
import ai.couture.obelisk.retail.usecases.demandforecast.extract._
import ai.couture.obelisk.retail.usecases.demandforecast.metrics.{ComputeMetricsProduct, ComputeMetricsQuery, GetErrorAndHitRate, GetPredictionAnalysis, GetProductLevelHitRate}
import ai.couture.obelisk.retail.usecases.demandforecast.predict.{CreatePredictionsFile, GenerateHeuristicPredictions, GeneratePredictionFile, GetAggregatedPrediction, MakeTopDownPrediction, MapBucketsToRegressionTargets, StandardizePredictions}
import ai.couture.obelisk.retail.usecases.demandforecast.transform.{AttributeNormalisation, ComputeActualTarget, GenerateBucketizedDataForNeuralNetwork, GenerateDailySalesDeepAR, GenerateQueryProductMap, GenerateTrainDataArima, GenerateTrainTestDataForNeuralNetwork, GenerateTrainTestDataIP, GenerateTrainTestTarget, GenerateXData, GenerateYData, GetTrainTestForEachQuery, TransformArimaOutput}
import ai.couture.obelisk.retail.usecases.demandforecast.visualisation.{ExtractFrequentAttributes, GenerateDashboard, GenerateProductCatalogDetails}
import org.apache.log4j.LogManager
import ai.couture.obelisk.retail.usecases.plp.{DashBoardAnalysis, GenerateAjioMetrics, GenerateRowRankBasedMetrics, InitializeDAG, PLPAlgoMetricsDashboard, ReformatProductAttributes, VisualDashBoard}
import ai.couture.obelisk.retail.usecases.plp.abExp.evaluation.{GenerateAjioMetricsABExp, GenerateCorrelationMetricsABExp, GenerateEvaluationMetricsABExp, GenerateRowRankBasedMetricsABExp}
import ai.couture.obelisk.retail.usecases.plp.abExp.{DerivePLPRankingABExp, DeriveUserClusters, GenerateStoreLevelPLPABExp, InitializeDAGABExp}

/**
  * Runs the given use-case
  */
object MainClassRevised {
  /**
   * Entry point for a single task per process. Any value a task's `execute` returns is discarded,
   * because the procedure syntax makes `main` return Unit.
   */
  def main(args: Array[String]) {
    val parser = new ArgumentParserUtils()
    // Only `args(0)` is read, and any later arguments are ignored. With no arguments at all, this
    // indexing throws before any task is chosen.
    val taskConfigs = parser.getArgs(args(0))
    // This ID alone picks the task. Matching is an exact, case-sensitive string comparison, so for
    // example "generatexdata" reaches the default branch and not `GenerateXData`.
    val objPicker = taskConfigs.methodID
    // The root logger is fetched up front but is used only by the default branch below.
    val logManager = LogManager.getRootLogger

    // The cases are tried in order and the first equal string wins. Adding a task means adding an
    // import, or relying on the wildcard `extract._` import or this package, plus one case line.
    objPicker match {
      // Unlike every other branch, this one ignores `taskConfigs`, so only the method ID matters
      // for it.
      case "DagRunCounting" => DagsRunsInfo.countRunNumber()
      // These four IDs dispatch to the cluster-notification tasks imported from
      // `archive.notifications`.
      case "AssignUsersClusters" => AssignUsersClusters.execute(taskConfigs)
      case "AggregateUsersClusters" => AggregateUsersClusters.execute(taskConfigs)
      case "AddCLIDToUsersClusters" => AddCLIDToUsersClusters.execute(taskConfigs)
      case "GenerateClusterDashboardFile" => GenerateClusterDashboardFile.execute(taskConfigs)

      // From here on come the demand-forecast steps. Unqualified names such as
      // `GenerateDaysToMonthMap` resolve through the wildcard `extract._` import or through this
      // package, since they have no explicit import.
      case "GenerateDaysToMonthMap" => GenerateDaysToMonthMap.execute(taskConfigs)
      case "GenerateDataStatistics" => GenerateDataStatistics.execute(taskConfigs)
      case "GenerateHistoricalSales" => GenerateHistoricalSales.execute(taskConfigs)
      case "GenerateHistoricalGAData" => GenerateHistoricalGAData.execute(taskConfigs)
      case "DeriveWeightedAttribute" => DeriveWeightedAttribute.execute(taskConfigs)
      // This ID does not share a name with its target, and it runs `AttributeNormalisation`. The
      // "AttributeNormalisation" ID further down reaches the same object, so renaming or removing
      // either ID leaves the other one still working.
      case "NormaliseProductAttributes" => AttributeNormalisation.execute(taskConfigs)
      case "GenerateTrainTestDataForNeuralNetwork" => GenerateTrainTestDataForNeuralNetwork.execute(taskConfigs)
      case "GenerateCategoricalSalesShare" => GenerateCategoricalSalesShare.execute(taskConfigs)
      case "GenerateLagFeatures" => GenerateLagFeatures.execute(taskConfigs)
      case "GenerateTemporalFeatures" => GenerateTemporalFeatures.execute(taskConfigs)
      case "NormalizeAndSplitTimeSeries" => NormalizeAndSplitTimeSeries.execute(taskConfigs)
      case "EnsemblePredictions" => EnsemblePredictions.execute(taskConfigs)
      case "StandardizePredictions" => StandardizePredictions.execute(taskConfigs)
      case "MapBucketsToRegressionTargets" => MapBucketsToRegressionTargets.execute(taskConfigs)
      case "GenerateTrainDataArima" => GenerateTrainDataArima.execute(taskConfigs)
      case "TransformArimaOutput"=> TransformArimaOutput.execute(taskConfigs)
      case "GenerateBrickLevelDataset" => GenerateBrickLevelDataset.execute(taskConfigs)
      case "DeriveProductShareInBrand" => DeriveProductShareInBrand.execute(taskConfigs)
      case "MakeTopDownPrediction" => MakeTopDownPrediction.execute(taskConfigs)
      case "ComputeActualTarget" => ComputeActualTarget.execute(taskConfigs)
      case "ComputeMetricsProduct" => ComputeMetricsProduct.execute(taskConfigs)

      // These IDs include the visualisation tasks from `demandforecast.visualisation`, and the
      // inventory-prediction entries mix with them in no grouped order.
      case "ExtractFrequentAttributes" => ExtractFrequentAttributes.execute(taskConfigs)
      case "GenerateProductCatalogDetails" => GenerateProductCatalogDetails.execute(taskConfigs)
      case "GenerateDashboard" => GenerateDashboard.execute(taskConfigs)
      case "ComputeMetricsQuery" => ComputeMetricsQuery.execute(taskConfigs)
      case "InitiateDAGInventoryPred" => InitiateDAGInventoryPred.execute(taskConfigs)
      case "GetProductsNDaysLive" => GetProductsNDaysLive.execute(taskConfigs)
      case "GenerateTrainTestDataIP" => GenerateTrainTestDataIP.execute(taskConfigs)
      case "GenerateXData"=> GenerateXData.execute(taskConfigs)
      case "GenerateYData"=> GenerateYData.execute(taskConfigs)
      case "GetPredictionAnalysis" => GetPredictionAnalysis.execute(taskConfigs)
      case "GetBrickWiseData" => GetBrickWiseData.execute(taskConfigs)
      case "GetTrainTestForEachQuery" => GetTrainTestForEachQuery.execute(taskConfigs)
      case "GetAggregatedPrediction" => GetAggregatedPrediction.execute(taskConfigs)
      case "GenerateQueryProductMap" => GenerateQueryProductMap.execute(taskConfigs)
      case "GetErrorAndHitRate" => GetErrorAndHitRate.execute(taskConfigs)
      case "GetProductLevelHitRate" => GetProductLevelHitRate.execute(taskConfigs)
      case "GeneratePredictionFile" => GeneratePredictionFile.execute(taskConfigs)
      // This is the second ID for `AttributeNormalisation`, so both strings lead to the same
      // `execute` call with the same config.
      case "AttributeNormalisation" => AttributeNormalisation.execute(taskConfigs)
      case "GenerateBucketizedDataForNeuralNetwork" => GenerateBucketizedDataForNeuralNetwork.execute(taskConfigs)
      case "CreatePredictionsFile" => CreatePredictionsFile.execute(taskConfigs)
      case "DerivePriceBucket" => DerivePriceBucket.execute(taskConfigs)
      case "GenerateTrainTestTarget" => GenerateTrainTestTarget.execute(taskConfigs)
      case "GenerateHeuristicPredictions" => GenerateHeuristicPredictions.execute(taskConfigs)
      case "GenerateDailySalesDeepAR" => GenerateDailySalesDeepAR.execute(taskConfigs)

      // These IDs dispatch to the PLP dashboard and metrics tasks imported from the `plp` package.
      case "InitializeDAG" => InitializeDAG.execute(taskConfigs)
      case "VisualDashBoard" => VisualDashBoard.execute(taskConfigs)
      case "ReformatProductAttributes" => ReformatProductAttributes.execute(taskConfigs)
      case "PLPAlgoMetricsDashboard" => PLPAlgoMetricsDashboard.execute(taskConfigs)
      case "GenerateAjioMetrics" => GenerateAjioMetrics.execute(taskConfigs)
      case "GenerateRowRankBasedMetrics" => GenerateRowRankBasedMetrics.execute(taskConfigs)
      case "DashBoardAnalysis" => DashBoardAnalysis.execute(taskConfigs)

      // These IDs dispatch to the A/B-experiment tasks, split between `plp.abExp` for setup and
      // ranking and `plp.abExp.evaluation` for metrics.
      case "InitializeDAGABExp" => InitializeDAGABExp.execute(taskConfigs)
      case "DeriveUserClusters" => DeriveUserClusters.execute(taskConfigs)
      case "DerivePLPRankingABExp" => DerivePLPRankingABExp.execute(taskConfigs)
      case "GenerateAjioMetricsABExp" => GenerateAjioMetricsABExp.execute(taskConfigs)
      case "GenerateStoreLevelPLPABExp" => GenerateStoreLevelPLPABExp.execute(taskConfigs)
      case "GenerateCorrelationMetricsABExp" => GenerateCorrelationMetricsABExp.execute(taskConfigs)
      case "GenerateEvaluationMetricsABExp" => GenerateEvaluationMetricsABExp.execute(taskConfigs)
      case "GenerateRowRankBasedMetricsABExp" => GenerateRowRankBasedMetricsABExp.execute(taskConfigs)

      // An unrecognised ID logs an error and then throws, so the caller sees the run fail.
      case _ => {
        // The logged line omits the offending ID, so a reader of the logs has to look at the
        // exception for it.
        logManager.error(s"CTR102: No valid process selected")
        // The exception message repeats the error code and adds the unmatched `objPicker` value.
        // An empty or misspelled method ID shows up here as it was given.
        throw new IllegalArgumentException(s"CTR102: No valid process selected: $objPicker")
      }
    }

  }
}
