/*
 * Picks one batch task by name and runs it. main turns its first command-line argument into a
 * task-arguments object using an ArgumentParserUtils instance. It then matches that object's
 * methodID against a long list of string literals and calls the entry point of the matching
 * object. Most branches pass the whole parsed taskArgs to execute, a few pass only the output base
 * directory in an array, and two call entry points with no arguments. One branch runs per process,
 * and a name that matches nothing is logged and then thrown as an error.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.obelisk.commons.metrics.DagsRunsInfo

/**
 * A singleton object holding main can be named as the main class when the job is launched. It
 * keeps no instance state, so each run depends only on its arguments.
 */
object MainClass {

  /**
   * Only args(0) is read, and any further arguments are ignored. With an empty array, args(0)
   * throws ArrayIndexOutOfBoundsException before a task is chosen, so the process fails without
   * reaching the fallback branch. Whatever the chosen entry point returns is discarded, because
   * main returns Unit.
   */
  def main(args: Array[String]): Unit = {
    // Root log4j logger, fetched before dispatch. In this method it is used only by the fallback
    // branch, to record a task name that matched nothing.
    val logger = org.apache.log4j.LogManager.getRootLogger
    // A new parser for each run. It is used once, to build the taskArgs value that every task
    // branch below draws on.
    val parser = new ArgumentParserUtils
    // The whole task description arrives as one argument string, and its format is decided by
    // getArgs. If getArgs throws, no branch of the match runs.
    val taskArgs = parser.getArgs(args(0))

    // Patterns are string literals, so matching is exact and case-sensitive. "MergeRankingsajio"
    // selects the MergeRankingsajio branch, while "mergeRankingsajio" or a name with a trailing
    // space falls to the fallback branch. Cases are tried top to bottom and the first match wins,
    // so a label added twice would leave the later copy unreachable. The label is the name callers
    // send and need not equal the object's name.
    taskArgs.methodID match {

      // This is one of two branches whose call takes no arguments; the other is
      // ComputePageWiseBrickContribution.compute. The parsed taskArgs are not passed, so options
      // set in the task string have no effect on this call.
      case "DagRunCounting" => DagsRunsInfo.countRunNumber()

      /** Data Engineering Module Starts Here * */
      case "FetchInventoryHistory" => ai.couture.obelisk.retail.legos.commons.FetchInventoryHistory.execute(taskArgs)

      // The engineering steps route to objects spread across the commons, conform and
      // deprecated.commons packages. The match treats them all alike and hands each one the same
      // parsed taskArgs through execute.
      case "DeriveInventoryLiveProducts" => ai.couture.obelisk.retail.legos.commons.DeriveInventoryLiveProducts.execute(taskArgs)

      case "FetchUserProductInteractions" => ai.couture.obelisk.retail.legos.commons.FetchUserProductInteractions.execute(taskArgs)

      case "FetchUserNonProductInteractions" => ai.couture.obelisk.retail.legos.commons.FetchUserNonProductInteractions.execute(taskArgs)

      case "FetchProductAttributes" => ai.couture.obelisk.retail.legos.commons.FetchProductAttributes.execute(taskArgs)

      case "FetchBrickDetails" => ai.couture.obelisk.retail.legos.commons.FetchBrickDetails.execute(taskArgs)

      case "FetchProductOptionMapper" => ai.couture.obelisk.retail.legos.commons.FetchProductOptionMapper.execute(taskArgs)

      case "FetchUserDemographicFeatures" => ai.couture.obelisk.retail.legos.commons.FetchUserDemographicFeatures.execute(taskArgs)

      case "CalculatePerDayDiscount" => ai.couture.obelisk.retail.legos.commons.CalculatePerDayDiscount.execute(taskArgs)

      case "DeriveLegosGACohortData" => ai.couture.obelisk.retail.legos.commons.DeriveLegosGACohortData.execute(taskArgs)

      case "DeriveLegosProductGACohortData" => ai.couture.obelisk.retail.legos.commons.DeriveLegosProductGACohortData.execute(taskArgs)

      // Each step runs as its own process launch, one methodID per run. main enforces no order
      // between this step and later ones such as FilterCoherentSessions, so any ordering must come
      // from whatever launches the runs.
      case "AssignUserPseudoSessionsIDs" => ai.couture.obelisk.retail.legos.conform.AssignUserPseudoSessionsIDs.execute(taskArgs)

      case "FilterCoherentSessions" => ai.couture.obelisk.retail.legos.conform.FilterCoherentSessions.execute(taskArgs)

      case "GetUserBrickInteractions" => ai.couture.obelisk.retail.legos.conform.GetUserBrickInteractions.execute(taskArgs)

      case "IdentifyRelatedBricks" => ai.couture.obelisk.retail.legos.commons.IdentifyRelatedBricks.execute(taskArgs)

      case "ComputeRelatedSessionsTimeGap" => ai.couture.obelisk.retail.legos.commons.ComputeRelatedSessionsTimeGap.execute(taskArgs)

      case "MergeRelatedSessions" => ai.couture.obelisk.retail.legos.conform.MergeRelatedSessions.execute(taskArgs)

      case "TrimProcessedData" => ai.couture.obelisk.retail.legos.commons.TrimProcessedData.execute(taskArgs)

      // Objects under a package named deprecated are still reachable by name. If one of those
      // objects is removed, its case here must go too, or this file no longer compiles. Once the
      // case is gone, its label reaches the fallback branch and throws.
      case "DetermineKeyBrickAttributes" => ai.couture.obelisk.retail.legos.deprecated.commons.DetermineKeyBrickAttributes.execute(taskArgs)

      case "TransposeProductKeyAttributes" => ai.couture.obelisk.retail.legos.conform.TransposeProductKeyAttributes.execute(taskArgs)

      case "ComputeBrickWiseAttributeImportance" => ai.couture.obelisk.retail.legos.commons.ComputeBrickWiseAttributeImportance.execute(taskArgs)

      case "ComputeBrickWiseAttributeValueImportance" => ai.couture.obelisk.retail.legos.commons.ComputeBrickWiseAttributeValueImportance.execute(taskArgs)

      case "ComputeTopTrendingItems" => ai.couture.obelisk.retail.legos.commons.ComputeTopTrendingItems.execute(taskArgs)

      case "ComputeSubstituteItems" => ai.couture.obelisk.retail.legos.commons.ComputeSubstituteItems.execute(taskArgs)

      case "FilterRelevantBrickAttributes" => ai.couture.obelisk.retail.legos.deprecated.commons.FilterRelevantBrickAttributes.execute(taskArgs)

      // GenerateProductPhrasedDescription lives under deprecated.similaritems but sits in the
      // engineering block. Where a case sits in the match changes nothing, because only the
      // qualified name decides which object runs.
      case "GenerateProductPhrasedDescription" => ai.couture.obelisk.retail.legos.deprecated.similaritems.GenerateProductPhrasedDescription.execute(taskArgs)

      case "EnrichProductAttributes" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "RetrieveAdditionalProductAttributes" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "RefineExistingProductAttributes" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "GenerateTopicWordDistribution" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "GenerateBrickWiseTopicClusters" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "FetchDerivedUserDemoFeatures" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "FetchDerivedUserDeviceFeatures" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "ClusterUsers" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "FetchStaticInteractionScores" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "ComputeInteractionTypeScores" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "FetchTransposedProductKeyAttributes" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "FetchRelatedSessions" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "DetermineSimilarAttributes" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      case "MergeSimilarAttributesScores" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      /** Data Engineering Module Ends Here * */

      /** Data Science Module: Family 1 - Similar Items Starts Here * */
      case "CreateMappedStoreForCatalogIds" => ai.couture.obelisk.retail.legos.similaritems.CreateMappedStoreForCatalogIds.execute(taskArgs)

      // Similar-items steps use the same execute(taskArgs) shape. Their objects live in
      // similaritems and in its variant and solr subpackages.
      case "ConcatenateTextAndImage" => ai.couture.obelisk.retail.legos.similaritems.ConcatenateTextAndImage.execute(taskArgs)

      case "MergeSimilarProducts" => ai.couture.obelisk.retail.legos.similaritems.MergeSimilarProducts.execute(taskArgs)

      case "FilterTopNSimilarProducts" => ai.couture.obelisk.retail.legos.similaritems.FilterTopNSimilarProducts.execute(taskArgs)

      // Here the label and the object name differ: the task name GenerateDeltaRequiredParagraphs
      // runs GenerateDeltaRequiredParagraphsAndEntireLiveData. Renaming the object leaves the
      // label untouched, while editing this literal changes the name callers must send.
      case "GenerateDeltaRequiredParagraphs" => ai.couture.obelisk.retail.legos.similaritems.GenerateDeltaRequiredParagraphsAndEntireLiveData.execute(taskArgs)

      case "AppendNewToMetaDataAndExtractItemIdEmbeddings" => ai.couture.obelisk.retail.legos.similaritems.AppendNewToMetaDataAndExtractItemIdEmbeddings.execute(taskArgs)

      case "ExtractPriceHardFilterSimilarProducts" => ai.couture.obelisk.retail.legos.similaritems.ExtractPriceHardFilterSimilarProducts.execute(taskArgs)

      case "AppendNoFilter" => ai.couture.obelisk.retail.legos.similaritems.AppendNoFilter.execute(taskArgs)

      case "ExtractProductColorInfo" => ai.couture.obelisk.retail.legos.similaritems.ExtractProductColorInfo.execute(taskArgs)

      case "MapItemsToColorCluster" => ai.couture.obelisk.retail.legos.similaritems.MapItemsToColorCluster.execute(taskArgs)

      // The label InitiateDAGB2CSimilars runs the object InitiateDAGSimilars. Sending
      // "InitiateDAGSimilars" as the task name matches no case and ends in the fallback branch.
      case "InitiateDAGB2CSimilars" => ai.couture.obelisk.retail.legos.similaritems.InitiateDAGSimilars.execute(taskArgs)

      case "GetNormalizedHistoryInteractionsAtProductLevel" => ai.couture.obelisk.retail.legos.similaritems.GetNormalizedHistoryInteractionsAtProductLevel.execute(taskArgs)

      case "RerankSimilarsOutputBasedOnInteractionsData" => ai.couture.obelisk.retail.legos.similaritems.RerankSimilarsOutputBasedOnInteractionsData.execute(taskArgs)

      case "MergeRerankedSimilarsOutputInOrderOfInterest" => ai.couture.obelisk.retail.legos.similaritems.MergeRerankedSimilarsOutputInOrderOfInterest.execute(taskArgs)

      case "FilterTopNSimilarProductsWithOutReranking" => ai.couture.obelisk.retail.legos.similaritems.FilterTopNSimilarProductsWithOutReranking.execute(taskArgs)

      case "CreatePriceBucketsOfInterest" => ai.couture.obelisk.retail.legos.similaritems.CreatePriceBucketsOfInterest.execute(taskArgs)

      case "MergeRerankedOutputBasedOnCustomOrderOfPriceBucketRanges" => ai.couture.obelisk.retail.legos.similaritems.MergeRerankedOutputBasedOnCustomOrderOfPriceBucketRanges.execute(taskArgs)

      case "GeneratePriceEmbeddings" => ai.couture.obelisk.retail.legos.similaritems.GeneratePriceEmbeddings.execute(taskArgs)

      // GenerateSizeEmbeddings is the label for GenerateSizeEmbeddingsConsideringQuantity. The
      // longer object name is not itself a label, so sending it would throw.
      case "GenerateSizeEmbeddings" => ai.couture.obelisk.retail.legos.similaritems.GenerateSizeEmbeddingsConsideringQuantity.execute(taskArgs)

      case "FilterAndConcatenateByRatings" => ai.couture.obelisk.retail.legos.similaritems.FilterAndConcatenateByRatings.execute(taskArgs)

      case "DeriveStockBasedRank" => ai.couture.obelisk.retail.legos.similaritems.DeriveStockBasedRank.execute(taskArgs)

      case "DeriveInventoryBasedRank" => ai.couture.obelisk.retail.legos.similaritems.DeriveInventoryBasedRank.execute(taskArgs)

      case "DeriveRatingsBasedRank" => ai.couture.obelisk.retail.legos.similaritems.DeriveRatingsBasedRank.execute(taskArgs)

      // FilterProductsByVariant and CombineVariants come from similaritems.variant, while
      // FilterOutColorVariants, between them, comes straight from similaritems. Check the
      // qualified names when tracing which object a label reaches.
      case "FilterProductsByVariant" => ai.couture.obelisk.retail.legos.similaritems.variant.FilterProductsByVariant.execute(taskArgs)

      case "FilterOutColorVariants" => ai.couture.obelisk.retail.legos.similaritems.FilterOutColorVariants.execute(taskArgs)

      case "CombineVariants" => ai.couture.obelisk.retail.legos.similaritems.variant.CombineVariants.execute(taskArgs)

      case "CreateSOLRMeta" => ai.couture.obelisk.retail.legos.similaritems.solr.CreateSOLRMeta.execute(taskArgs)

      case "FilterProductListForSOLR" => ai.couture.obelisk.retail.legos.similaritems.solr.FilterProductListForSOLR.execute(taskArgs)

      case "MergeMultiSourceInventory" => ai.couture.obelisk.retail.legos.similaritems.solr.MergeMultiSourceInventory.execute(taskArgs)

      case "GenerateDeltaRequiredImagesURLS" => ai.couture.obelisk.retail.legos.similaritems.GenerateDeltaRequiredImagesURLS.execute(taskArgs)

      case "AppendNewImageEmbeddingsToMetaData" => ai.couture.obelisk.retail.legos.similaritems.AppendNewImageEmbeddingsToMetaData.execute(taskArgs)

      case "ExtractRequiredBricksDataFromFNL" => ai.couture.obelisk.retail.legos.similaritems.variant.ExtractRequiredBricksDataFromFNL.execute(taskArgs)

      case "GenerateOddEvenSplitsItemidsForExperimentation" => ai.couture.obelisk.retail.legos.similaritems.variant.GenerateOddEvenSplitsItemidsForExperimentation.execute(taskArgs)

      case "FilterDefaultOutputToCustomNumberOfSimilarProducts" => ai.couture.obelisk.retail.legos.similaritems.variant.FilterDefaultOutputToCustomNumberOfSimilarProducts.execute(taskArgs)

      case "CombineVariantsOutputWithFinalSimilarsOutput" => ai.couture.obelisk.retail.legos.similaritems.variant.CombineVariantsOutputWithFinalSimilarsOutput.execute(taskArgs)

      /** Data Science Module: Family 1 - Similar Items Ends Here * */

      /** Data Science Module: Family 2 - Product Size Availability Starts Here * */
      case "FetchSKUInventoryStatus" => ai.couture.obelisk.retail.legos.commons.FetchSKUInventoryStatus.execute(taskArgs)

      case "FetchSKUPurchaseHistory" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      // This branch and the next two pass execute a one-element Array holding
      // taskArgs.outputBaseDirPath instead of taskArgs. These objects therefore see only the
      // output base directory. For example, if the task string also carries other options, none of
      // them reach these three steps.
      case "ComputeProductSalesTimeMeasures" => ai.couture.obelisk.retail.legos.deprecated.plp.ComputeProductSalesTimeMeasures.execute(Array(taskArgs.outputBaseDirPath))

      // This branch uses the same array shape as the one above. For this step, changes to the task
      // string matter only through outputBaseDirPath.
      case "DetermineBrickWiseOptimalClusterCount" => ai.couture.obelisk.retail.legos.deprecated.plp.DetermineBrickWiseOptimalClusterCount.execute(Array(taskArgs.outputBaseDirPath))

      case "AssignProductSalesProfileCluster" => ai.couture.obelisk.retail.legos.deprecated.plp.AssignProductSalesProfileCluster.execute(Array(taskArgs.outputBaseDirPath))

      // The call shape returns to execute(taskArgs). Unlike the three branches above, these
      // size-availability objects receive the complete parsed arguments.
      case "DetermineBrickBrandPivotalSizes" => ai.couture.obelisk.retail.legos.commons.DetermineBrickBrandPivotalSizes.execute(taskArgs)

      case "DetermineBrickProductPivotalSizes" => ai.couture.obelisk.retail.legos.commons.DetermineBrickProductPivotalSizes.execute(taskArgs)

      case "DetermineOptionLevelSizeAvailability" => ai.couture.obelisk.retail.legos.commons.DetermineOptionLevelSizeAvailability.execute(taskArgs)

      case "DetermineOptionLevelSizeAvailabilityByProduct" => ai.couture.obelisk.retail.legos.commons.DetermineOptionLevelSizeAvailabilityByProduct.execute(taskArgs)

      case "PredictBrickDailySales" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      /** Data Science Module: Family 2 - Product Size Availability Ends Here * */

      /** Data Science Module: Family 3 - Inspired by your Browsing History Starts Here * */
      case "ComputePageWiseBrickContribution" => ai.couture.obelisk.retail.legos.deprecated.plp.ComputePageWiseBrickContribution.compute()

      // This object lives in deprecated.plp, like the compute() call just above, yet it takes the
      // full taskArgs. The two deprecated.plp entry points in this block use different call
      // shapes.
      case "ComputeProductGlobalRankDiverse" => ai.couture.obelisk.retail.legos.deprecated.plp.ComputeProductGlobalRankDiverse.execute(taskArgs)

      case "ComputeProductGlobalRankDirect" => ai.couture.obelisk.commons.io.SparkConfig.getSparkSession() //TODO

      // Every named step in this block lives in widgets.userwidgets.inspiredbybrowsinghistory and
      // receives the full taskArgs.
      case "InitiateDAGInspiredBrowsingHistory" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.InitiateDAGInspiredBrowsingHistory.execute(taskArgs)

      case "GenerateUserEventDetails" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateUserEventDetails.execute(taskArgs)

      case "GenerateInteractionScore" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateInteractionScore.execute(taskArgs)

      case "GenerateCombinedScoreConsideringSimilarProducts" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateCombinedScoreConsideringSimilarProducts.execute(taskArgs)

      case "GenerateGlobalProductRanking" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateGlobalProductRanking.execute(taskArgs)

      case "CombineAllLevelResulstsAndGenrateFinalRankings" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.CombineAllLevelResulstsAndGenrateFinalRankings.execute(taskArgs)

      case "GenerateJsonOutput" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateJsonOutput.execute(taskArgs)

      case "GenerateRandomRecommendations" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateRandomRecommendations.execute(taskArgs)

      case "GenerateHeuristicRecommendations" => ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory.GenerateHeuristicRecommendations.execute(taskArgs)

      /** Data Science Module: Family 3 - Inspired by your Browsing History Ends Here * */

      /** PLP ranking Starts here * */
      case "InitiateDAGajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.InitiateDAGajio.execute(taskArgs)

      // PLP ranking objects are split across the plp.ajio generatetraintest, ranking, evaluation
      // and compareRankings packages. The label alone does not tell which package runs, so read
      // the qualified name when following a task.
      case "DeletePLPAlgosIntermediateOutputsajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.DeletePLPAlgosIntermediateOutputsajio.execute(taskArgs)

      case "CalculateBrickSalesShare" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.CalculateBrickSalesShare.execute(taskArgs)

      case "DeriveAttributeShare" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.DeriveAttributeShare.execute(taskArgs)

      case "GetProductsNDaysLiveDataajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GetProductsNDaysLiveDataajio.execute(taskArgs)

      case "GenerateGAXDataajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateGAXDataajio.execute(taskArgs)

      case "GenerateGAXDataRawajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateGAXDataRawajio.execute(taskArgs)

      case "GenerateRelevanceColumnsXDataajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateRelevanceColumnsXDataajio.execute(taskArgs)

      case "GenerateRelevanceColumnsYDataajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateRelevanceColumnsYDataajio.execute(taskArgs)

      case "GenerateRelevanceColumnsXDataRawajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateRelevanceColumnsXDataRawajio.execute(taskArgs)

      // The label ends in "Rawajio" with a capital R, but the object is
      // GenerateRelevanceColumnsYDatarawajio with a lower-case r. Since matching is
      // case-sensitive, sending the object's spelling as the task name would not match.
      case "GenerateRelevanceColumnsYDataRawajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateRelevanceColumnsYDatarawajio.execute(taskArgs)

      case "DetermineOutliers" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.DetermineOutliers.execute(taskArgs)

      case "GenerateTrainTestDataajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateTrainTestDataajio.execute(taskArgs)

      case "StandardiseTrainTestDataajio" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.StandardiseTrainTestDataajio.execute(taskArgs)

      // From this branch on, most objects come from plp.ajio.ranking, mixed with evaluation and
      // compareRankings ones. GenerateRatingFeatures at the end of the block goes back to
      // generatetraintest.
      case "ConvertPredictionsToRankingajio" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.ConvertPredictionsToRankingajio.execute(taskArgs)

      case "GenerateRankingWeightsajio" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.GenerateRankingWeightsajio.execute(taskArgs)

      case "MergeRankingsajio" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.MergeRankingsajio.execute(taskArgs)

      case "CombineSegmentationOutputajio" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.CombineSegmentationOutputajio.execute(taskArgs)

      case "ReRankNewProducts" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.ReRankNewProducts.execute(taskArgs)

      case "GenerateSegmentFilesajio" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.GenerateSegmentFilesajio.execute(taskArgs)

      case "GenerateDesiredJsonOutputajio" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.GenerateDesiredJsonOutputajio.execute(taskArgs)

      // Both evaluation objects in this stretch sit in plp.ajio.evaluation. The CSV-combining
      // branch between them still resolves to plp.ajio.ranking.
      case "GenerateStoreLevelPLPForUCajio" => ai.couture.obelisk.retail.legos.plp.ajio.evaluation.GenerateStoreLevelPLPForUCajio.execute(taskArgs)

      case "GenerateUserClustersForAllAlgosajio" => ai.couture.obelisk.retail.legos.plp.ajio.evaluation.GenerateUserClustersForAllAlgosajio.execute(taskArgs)

      case "CombineAlloutputsAndGenerateCSVFile" => ai.couture.obelisk.retail.legos.plp.ajio.ranking.CombineAlloutputsAndGenerateCSVFile.execute(taskArgs)

      case "GenerateEvaluationMetrics" => ai.couture.obelisk.retail.legos.plp.ajio.evaluation.GenerateEvaluationMetrics.execute(taskArgs)

      case "GenerateCorrelationMetrics" => ai.couture.obelisk.retail.legos.plp.ajio.evaluation.GenerateCorrelationMetrics.execute(taskArgs)

      // The three compareRankings branches follow. Like the rest, each receives the full taskArgs
      // and runs alone in its own launch.
      case "CombineRankingsBoostingFile" => ai.couture.obelisk.retail.legos.plp.ajio.compareRankings.CombineRankingsBoostingFile.execute(taskArgs)

      case "MergeUserClusters" => ai.couture.obelisk.retail.legos.plp.ajio.compareRankings.MergeUserClusters.execute(taskArgs)

      case "RenameOldFolders" => ai.couture.obelisk.retail.legos.plp.ajio.compareRankings.RenameOldFolders.execute(taskArgs)

      // GenerateRatingFeatures is listed after the compareRankings cases but resolves to
      // plp.ajio.generatetraintest. Its position in the match does not affect behaviour.
      case "GenerateRatingFeatures" => ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest.GenerateRatingFeatures.execute(taskArgs)

      /** PLP ranking Ends here * */

      /** User Widget for brick Starts here  * */

      case "GenerateJSONLargeOutput" => ai.couture.obelisk.retail.legos.widgets.userwidgets.outputs.GenerateJSONLargeOutput.execute(taskArgs)

      /** * User  Widget for brick Ends here * */

      /** User Widget for hand picked Starts here  * */

      case "FindTopTenUser" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.FindTopTenUser.execute(taskArgs)

      // Hand-picked labels mix endings: some end in "HandPicked" and others in lower-case
      // "handpicked". Each must be sent exactly as written here, or the name falls through to the
      // fallback branch.
      case "UserFeatures" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.UserFeatures.execute(taskArgs)

      case "HandPickedPToC" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.HandPickedPToC.execute(taskArgs)

      // InitiateDAGHandPicked and the steps around it come from widgets.userwidgets.handpicked.
      // main keeps no state between launches, so anything passed from one step to the next must
      // travel outside this method.
      case "InitiateDAGHandPicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.InitiateDAGHandPicked.execute(taskArgs)

      case "GenerateUserEventDetailsHandPicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.GenerateUserEventDetailsHandPicked.execute(taskArgs)

      case "GenerateInteractionScoreHandPicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.GenerateInteractionScoreHandPicked.execute(taskArgs)

      case "GenerateCombinedScoreConsideringSimilarProductshandpicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.GenerateCombinedScoreConsideringSimilarProductshandpicked.execute(taskArgs)

      case "GenerateGlobalProductRankinghandpicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.GenerateGlobalProductRankinghandpicked.execute(taskArgs)

      case "CombineAllLevelResulstsAndGenrateFinalRankingshandpicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.CombineAllLevelResulstsAndGenrateFinalRankingshandpicked.execute(taskArgs)

      case "GenerateHeuristicRecommendationshandpicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.GenerateHeuristicRecommendationshandpicked.execute(taskArgs)

      case "GenerateRandomRecommendationshandpicked" => ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked.GenerateRandomRecommendationshandpicked.execute(taskArgs)

      /** User Widget for hand picked Ends here  * */

      /** User Widget for trending near you Starts */
      case "GenerateuserEntityRecommendations" => ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou.GenerateuserEntityRecommendations.execute(taskArgs)

      // The first label in this block, "GenerateuserEntityRecommendations", uses a lower-case u,
      // matching its object. Callers must use that exact spelling.
      case "GenerateUserPinRecoms" => ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou.GenerateUserPinRecoms.execute(taskArgs)

      case "GenerateCityToProductMapping" => ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou.GenerateCityToProductMapping.execute(taskArgs)

      case "GenerateUserToProductMapping" => ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou.GenerateUserToProductMapping.execute(taskArgs)

      /** User widget for trending near you Ends */

      /** Top deals for you Starts */
      case "GenerateUserBrickPriceMapping" => ai.couture.obelisk.retail.legos.widgets.userwidgets.topdealsforyou.GenerateUserBrickPriceMapping.execute(taskArgs)

      // The top-deals branches resolve to widgets.userwidgets.topdealsforyou, and each call
      // receives the full parsed taskArgs.
      case "GetProductRecomm" => ai.couture.obelisk.retail.legos.widgets.userwidgets.topdealsforyou.GetProductRecomm.execute(taskArgs)

      case "GenerateJsonForTopDeals" => ai.couture.obelisk.retail.legos.widgets.userwidgets.topdealsforyou.GenerateJsonForTopDeals.execute(taskArgs)

      /** Top deals for you Ends */

      /** Platform level widgets include Starts */

      case "GeneratePopularItems" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GeneratePopularItems.execute(taskArgs)

      // Platform widget branches reach several subpackages: widgets, analysis, mergewidgets and
      // visualisations. The date-writing step sits directly in platformlevelwidgets.
      case "GenerateTopViewed" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateTopViewed.execute(taskArgs)

      case "GenerateTopWishListed" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateTopWishListed.execute(taskArgs)

      case "CalculatePlatFormWidgetMetrics" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.analysis.CalculatePlatFormWidgetMetrics.execute(taskArgs)

      // WriteCurrDate is the only platform branch whose object lives at the platformlevelwidgets
      // package root rather than in a subpackage.
      case "WriteCurrDate" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.WriteCurrDate.execute(taskArgs)

      case "GenerateNewArrivals" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateNewArrivals.execute(taskArgs)

      // GeneratePLWMergedJson, GetLatestAndPreviousDate, MergePlatformWidgetData and
      // GenerateRequiredPurgeData all come from mergewidgets, even though analysis branches are
      // listed among them.
      case "GeneratePLWMergedJson" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets.GeneratePLWMergedJson.execute(taskArgs)

      case "GetLatestAndPreviousDate" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets.GetLatestAndPreviousDate.execute(taskArgs)

      case "MergePlatformWidgetData" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets.MergePlatformWidgetData.execute(taskArgs)

      case "GenerateSOLRFullLoadDeltaLoadAnalysis" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.analysis.GenerateSOLRFullLoadDeltaLoadAnalysis.execute(taskArgs)

      case "GenerateRequiredPurgeData" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.mergewidgets.GenerateRequiredPurgeData.execute(taskArgs)

      case "GenerateWidgetsDashboard" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.visualisations.GenerateWidgetsDashboard.execute(taskArgs)

      case "GenerateTopConsidered" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateTopConsidered.execute(taskArgs)

      case "GenerateTopConversion" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateTopConversion.execute(taskArgs)

      case "GenerateBrandSpecificRecommendations" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateBrandSpecificRecommendations.execute(taskArgs)

      // This is the last named platform branch. Its label and object share the spelling
      // "Distrbution", so the task name must use it exactly.
      case "GenerateBrickDistrbution" => ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets.GenerateBrickDistrbution.execute(taskArgs)

      /** Platform level widgets include ends */

      /**
       * SOLR ETL
       * */
      case "InitiateDAGSolrETL" => ai.couture.obelisk.retail.legos.solretl.InitiateDAGSolrETL.execute(taskArgs)

      // Any unmatched methodID, including a null one, lands here. Literal patterns compare with
      // equals, so a null never matches a named case. This branch logs and then throws, so a
      // scheduler that watches for failures sees a mistyped task name as a failed run.
      case _ =>
        // The same CTR102 code opens both the log line and the exception message, so either can be
        // searched for. Only the exception text includes the methodID that failed to match.
        logger.error("CTR102: No valid process selected")
        // IllegalArgumentException is unchecked, so main declares nothing and the exception
        // propagates out uncaught. For example, methodID "FetchBrickDetail" ends here with the
        // message "CTR102: No valid process selected: FetchBrickDetail". A null methodID yields a
        // message ending in "null", because string concatenation renders null that way.
        throw new IllegalArgumentException("CTR102: No valid process selected: " + taskArgs.methodID)
    }
  }
}
