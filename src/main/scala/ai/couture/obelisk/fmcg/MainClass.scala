/*
 * Runs exactly one pipeline step per invocation. The first command-line argument is parsed into a
 * task-argument object, and that object's methodID string picks which task object's execute method
 * is called with the same object. Nothing is shared between branches here, so any ordering between
 * steps has to be arranged by whatever launches this program. To add a step, import its object and
 * add a case whose string matches the name.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.commons.io.ArgumentParserUtils
import ai.couture.obelisk.fmcg.analysis.assortment.{CompareSalesToInventory, CompareStoreToRegionalAssortment}
import ai.couture.obelisk.fmcg.evaluation.ComputeMetricsAtSellingLevel
import ai.couture.obelisk.fmcg.analysis.brand.{ClassifyRegionalNationalBrands, GetBrandTypeShares}
import ai.couture.obelisk.fmcg.analysis.sales.GetChurnRateAtLevel
import ai.couture.obelisk.fmcg.analysis.visualisation.marketresearch.{GetCombinedSalesAtLevel, RecommendProspectiveBrands}
import ai.couture.obelisk.fmcg.etl.combine._
import ai.couture.obelisk.fmcg.etl.conform.ConformCategoryHierarchies
import ai.couture.obelisk.fmcg.etl.derive.base_article.{ExtractItemAttributes, FilterScoredVariants, GenerateCandidateVariants}
import ai.couture.obelisk.fmcg.etl.derive.{FixInternalBrandMapping, GenerateCogsMaster, GenerateExtToIntBrandMap}
import ai.couture.obelisk.fmcg.etl.transform.bays.TransformBayAllocation
import ai.couture.obelisk.fmcg.etl.transform.external.TransformMarketResearch
import ai.couture.obelisk.fmcg.etl.transform.inventory.{TransformInventory, TransformSupplySchedule}
import ai.couture.obelisk.fmcg.etl.transform.items.{TransformItems1, TransformItems2}
import ai.couture.obelisk.fmcg.etl.transform.sales._
import ai.couture.obelisk.fmcg.etl.transform.stores.{TransformStores1, TransformStores2}
import ai.couture.obelisk.fmcg.predict.assortment.add._
import ai.couture.obelisk.fmcg.predict.assortment.recommend.model.heuristic._
import ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.constraint.GenerateRankConstraintPerCategory
import ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.feature._
import ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.predict.StandardizeLTRAssortment
import ai.couture.obelisk.fmcg.predict.quantity._

/**
  * Main class to route the task as per the arguments.
  */
object MainClass {

  /**
    *
    * @param args the first element is parsed into the task arguments, including the method id.
    */
  def main(args: Array[String]): Unit = {
    val parser = new ArgumentParserUtils
    // Only args(0) is read and any further elements are ignored. An empty array throws
    // ArrayIndexOutOfBoundsException before any task runs, so the whole task configuration,
    // methodID included, has to be packed into that one string in the format
    // ArgumentParserUtils.getArgs expects.
    val taskArgs = parser.getArgs(args(0)) // get the args along with task name.

    // Matching is exact and case-sensitive. There is no wildcard case, so an unknown or misspelled
    // methodID such as "transformstores1" raises scala.MatchError at run time instead of being
    // skipped. The Unit result of execute is discarded.
    taskArgs.methodID match {
      //ETL - transformation
      case "TransformStores1" => TransformStores1.execute(taskArgs)
      // Every branch passes the same parsed taskArgs unchanged. In every case the matched string
      // equals the object's name, so searching for a task name finds both its dispatch entry and
      // its implementation.
      case "TransformStores2" => TransformStores2.execute(taskArgs)
      case "CombineStoresData" => CombineStoresData.execute(taskArgs)
      case "TransformItems1" => TransformItems1.execute(taskArgs)
      case "TransformItems2" => TransformItems2.execute(taskArgs)
      case "CombineItemsData" => CombineItemsData.execute(taskArgs)
      case "ExtractItemAttributes" => ExtractItemAttributes.execute(taskArgs)
      case "GenerateCandidateVariants" => GenerateCandidateVariants.execute(taskArgs)
      case "FilterScoredVariants" => FilterScoredVariants.execute(taskArgs)
      case "TransformSales" => TransformSales.execute(taskArgs)
      case "TransformYTDSales" => TransformYTDSales.execute(taskArgs)
      // This is a separate key from TransformYTDSales. The trailing digit is part of the name, so
      // callers must spell it exactly.
      case "TransformYTDSales2" => TransformYTDSales2.execute(taskArgs)
      case "CombineSalesYTDData" => CombineSalesYTDData.execute(taskArgs)
      case "TransformInventory" => TransformInventory.execute(taskArgs)
      case "TransformSupplySchedule" => TransformSupplySchedule.execute(taskArgs)
      case "TransformBayAllocation" => TransformBayAllocation.execute(taskArgs)
      case "TransformMarketResearch" => TransformMarketResearch.execute(taskArgs)
      case "GenerateCogsMaster" => GenerateCogsMaster.execute(taskArgs)
      case "GenerateExtToIntBrandMap" => GenerateExtToIntBrandMap.execute(taskArgs)
      case "FixInternalBrandMapping" => FixInternalBrandMapping.execute(taskArgs)
      case "ConformCategoryHierarchies" => ConformCategoryHierarchies.execute(taskArgs)
      // This resolves through the wildcard import of etl.combine, as do the other Combine objects
      // above.
      case "MergeMarketAndSalesData" => MergeMarketAndSalesData.execute(taskArgs)

      // predict sales quantity
      case "AugmentSales" => AugmentSales.execute(taskArgs)
      // This and AugmentSales resolve through the wildcard import of predict.quantity.
      case "GetPotentialUnderPerformingBrands" => GetPotentialUnderPerformingBrands.execute(taskArgs)

      // predict which product to add
      case "GetTopkArticlesPerBrand" => GetTopkArticlesPerBrand.execute(taskArgs)
      // The objects in this group resolve through the wildcard import of predict.assortment.add.
      case "GetTopMRsBrandsNotInAssortment" => GetTopMRsBrandsNotInAssortment.execute(taskArgs)
      case "GetTopMRsBrandsNotInSales" => GetTopMRsBrandsNotInSales.execute(taskArgs)
      case "FilterProductsNotInAssortment" => FilterProductsNotInAssortment.execute(taskArgs)

      //predict which product to recommend heuristically
      case "CalculateAssortmentSize" => CalculateAssortmentSize.execute(taskArgs)
      // The objects in this group resolve through the wildcard import of the heuristic model
      // package.
      case "CalculateHierarchyDistribution" => CalculateHierarchyDistribution.execute(taskArgs)
      case "GenerateProductAssortment" => GenerateProductAssortment.execute(taskArgs)
      case "GenerateRandomAssortment" => GenerateRandomAssortment.execute(taskArgs)
      case "MergeAssortment" => MergeAssortment.execute(taskArgs)

      //predict which product to recommend using Learn-to-Rank (LTR)
      case "StoreCategoryFeatures" => StoreCategoryFeatures.execute(taskArgs)
      // StoreCategoryFeatures and ProductFeatures come from the ltr.feature wildcard import.
      case "ProductFeatures" => ProductFeatures.execute(taskArgs)
      // This object and GenerateRankConstraintPerCategory are imported explicitly from the
      // ltr.predict and ltr.constraint packages.
      case "StandardizeLTRAssortment" => StandardizeLTRAssortment.execute(taskArgs)
      case "GenerateRankConstraintPerCategory" => GenerateRankConstraintPerCategory.execute(taskArgs)

      //analysis
      case "CompareStoreToRegionalAssortment" => CompareStoreToRegionalAssortment.execute(taskArgs)
      case "CompareSalesToInventory" => CompareSalesToInventory.execute(taskArgs)
      case "ClassifyRegionalNationalBrands" => ClassifyRegionalNationalBrands.execute(taskArgs)
      case "GetBrandTypeShares" => GetBrandTypeShares.execute(taskArgs)
      // This object comes from analysis.sales.
      case "GetChurnRateAtLevel" => GetChurnRateAtLevel.execute(taskArgs)
      // This object and RecommendProspectiveBrands are imported from visualisation.marketresearch,
      // not from the analysis sub-packages used for the cases above.
      case "GetCombinedSalesAtLevel" => GetCombinedSalesAtLevel.execute(taskArgs)
      case "RecommendProspectiveBrands" => RecommendProspectiveBrands.execute(taskArgs)

      //evaluation
      case "ComputeMetricsAtSellingLevel" => ComputeMetricsAtSellingLevel.execute(taskArgs)
    }
  }
}
