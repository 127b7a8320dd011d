/*
 * Parses the task arguments from one string, builds optional input and output paths from them, and
 * dispatches on the method ID to one job's execute call. Newer jobs receive the parsed task
 * arguments directly. Older jobs receive a paths array of at most two entries, the input path
 * before the output path. A few IDs only create a Spark session, and an unrecognised ID fails the
 * run.
 */
package ai.couture.obelisk.retail.usecases

import ai.couture.obelisk.commons.io.{ArgumentParserUtils, SparkConfig}
import ai.couture.obelisk.commons.metrics.DagsRunsInfo
import ai.couture.obelisk.retail.usecases.archive.recoanalysis._
import ai.couture.obelisk.retail.usecases.archive.recommendations.GenerateUserFeatureScores
import ai.couture.obelisk.retail.usecases.deprecated.plp._
import ai.couture.obelisk.retail.usecases.handpicked.GenerateHitRateMetricshandpicked
import ai.couture.obelisk.retail.usecases.inspiredbybrowsinghistory.GenerateHitRateMetrics
import ai.couture.obelisk.retail.usecases.similaritems._
import org.apache.log4j.LogManager

object MainClass {

  /**
   * Only args(0) is read, so an empty args array throws ArrayIndexOutOfBoundsException before any
   * job runs.
   */
  def main(args: Array[String]): Unit = {
    val logManager = LogManager.getRootLogger()
    var inputFilePath = ""
    var outputFilePath = ""
    var paths = Array[String]()

    // Everything below, including the method ID, the base directories and the file-name
    // dictionaries, comes from this one parsed argument.
    val taskArgs = new ArgumentParserUtils().getArgs(args(0))
    val methodId = taskArgs.methodID

    // assemble the input file path from the separate arguments inputBaseDirPath and inputFileNamesDict
    if (taskArgs.inputBaseDirPath != null)
      // stripSuffix removes a single trailing slash so the join below does not double it;
      // "/data/in/" becomes "/data/in".
      inputFilePath = taskArgs.inputBaseDirPath.stripSuffix("/")

    if (taskArgs.inputFileNamesDict != null)
      // Only the first value the dictionary iterates over is used, with one slash trimmed from
      // each end; an empty dictionary makes head throw. With base "/data/in/" and value "/daily/"
      // the result is "/data/in/daily". With a null base it becomes "/daily".
      inputFilePath = inputFilePath + "/" + taskArgs.inputFileNamesDict.values.toSeq.head.stripPrefix("/").stripSuffix("/")

    // assemble the output file path from the separate arguments outputBaseDirPath and outputFileNamesDict
    if (taskArgs.outputBaseDirPath != null)
      outputFilePath = taskArgs.outputBaseDirPath.stripSuffix("/")

    if (taskArgs.outputFileNamesDict != null)
      // Built the same way as the input path; with a null outputBaseDirPath the result keeps the
      // leading "/" added here.
      outputFilePath = outputFilePath + "/" + taskArgs.outputFileNamesDict.values.toSeq.head.stripPrefix("/").stripSuffix("/")

    //Getting all the paths to a paths array
    if (!inputFilePath.equalsIgnoreCase(""))
      paths = paths :+ inputFilePath
    if (!outputFilePath.equalsIgnoreCase(""))
      paths = paths :+ outputFilePath

    // Running method
    methodId match {
      // Uses neither the parsed arguments nor the built paths.
      case "DagRunCounting" => DagsRunsInfo.countRunNumber()

      // This entry and the two CB entries below only create the Spark session and run nothing else.
      case "FetchNSimilarProductsOutput" => SparkConfig.getSparkSession()

      // These jobs take the whole parsed argument object and never see the assembled paths array.
      case "TransposeSimilarItems" => TransposeSimilarItems.execute(taskArgs)
      case "ResultSimilarItems" => ResultSimilarItems.execute(taskArgs)
      case "GenerateSimilarItemsDashboard" => GenerateSimilarItemsDashboard.execute(taskArgs)
      case "B2CSimilarItemsCoverageMetrics" => B2CSimilarItemsCoverageMetrics.execute(taskArgs)

      // archived
      case "GenerateUserFeatureScores" => GenerateUserFeatureScores.execute(paths)
      case "GeneratePLPFinalOutputs" => GeneratePLPFinalOutputs.execute(paths)
      case "GeneratePLPFinalOutputsA1" => GeneratePLPFinalOutputsA1.execute(paths)
      case "GeneratePLPFinalOutputsA2" => GeneratePLPFinalOutputsA2.execute(paths)

      // deprecated
      case "ReformatDailyProductAndAttributeTrendiness" => ReformatDailyProductAndAttributeTrendiness.execute(paths)
      case "ReformatBrickPredictedSales" => ReformatBrickPredictedSales.execute(paths)
      case "ReformatResultPLPForVisualAnalysis" => ReformatResultPLPForVisualAnalysis.execute(paths)

      // archived
      case "AnalysePromotionImpact" => AnalysePromotionImpact.execute(paths)
      case "EvaluateProductRecommendationV2" => EvaluateProductRecommendationV2.execute(paths)
      case "EvaluateProductRecommendationV3" => EvaluateProductRecommendationV3.execute(paths)
      case "EvaluateProductRecommendationV4" => EvaluateProductRecommendationV4.execute(paths)
      case ("EvaluateAlgoWisePerformance") => EvaluateAlgoWisePerformance.execute(paths)

      // archived
      case "AnalysisNetSimilarity" => AnalysisNetSimilarity.execute(paths)
      case "AnalysisAttributeSimilarity" => AnalysisAttributeSimilarity.execute(paths)
      case "AnalysisLatentSimilarity" => AnalysisLatentSimilarity.execute(paths)
      case "AnalysisLexiconSimilarity" => AnalysisLexiconSimilarity.execute(paths)
      case "AnalysisTitleSimilarity" => AnalysisTitleSimilarity.execute(paths)
      case "AnalysisPerceptualSimilarity" => AnalysisPerceptualSimilarity.execute(paths)

      // deprecated
      case "AnalysisLexiconSimilarityCB" => SparkConfig.getSparkSession()
      case "AnalysisLatentSimilarityCB" => SparkConfig.getSparkSession()

      // archived
      case "AnalyseTextualFashionGroups" => AnalyseTextualFashionGroups.execute(paths)
      case "AnalyseTextualSimilarity" => AnalyseTextualSimilarity.execute(paths)

      // IBBH
      case "GenerateHitRateMetrics" => GenerateHitRateMetrics.execute(taskArgs)

      // handpicked
      case "GenerateHitRateMetricshandpicked" => GenerateHitRateMetricshandpicked.execute(taskArgs)

      // Variant mertics generation
      case "InitiateDAGVariantMetrics" => InitiateDAGVariantMetrics.execute(taskArgs)

      // Load variants and respective interaction
      case "LoadVariantsAndRespectiveInteractionsData" => LoadVariantsAndRespectiveInteractionsData.execute(taskArgs)

      //Calculating CTR for variants
      case "ComputeCTRMetricsForVariants" => ComputeCTRMetricsForVariants.execute(taskArgs)

      //Calculating Funnel for variants
      case "ComputeFunnelMetricsForVariants" => ComputeFunnelMetricsForVariants.execute(taskArgs)

      // create funnel input
      case "GetFunnelRelevantColumnsFromRawGaData" => GetFunnelRelevantColumnsFromRawGaData.execute(taskArgs)

      case "VariantProbabilityCalculator" => VariantProbabilityCalculator.execute(taskArgs)

      // An unknown methodID is logged and then thrown, so the caller sees the run fail.
      case _ =>
        // The session is created before the error is logged and thrown. The exception message adds
        // the unknown method ID, which the log line leaves out.
        SparkConfig.getSparkSession()
        logManager.error("CTR102: No valid process selected")
        throw new IllegalArgumentException("CTR102: No valid process selected: " + methodId)
    }
  }
}
