/*
 * Merges per-cluster product rankings from an optional global ranking source and one or more
 * clustering algorithms into one DataFrame. It then writes that frame out, along with a
 * per-algorithm, per-cluster live product count and a dated history copy, and deletes an older
 * history copy. The methods share state through the object's vars, so they must run in order:
 * setArguments, load, doTransformations, save. Setting singletonClusteringAlgoName to "None" skips
 * the global source entirely.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, PRODUCTID}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getFutureDateFromHere, getOldDateFromHere}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

object CombineSegmentationOutputajio extends ArgumentsSetterUtils with BaseBlocksRevised {


  var perclusterProductRank: DataFrame = _
  var userClusterDescription: DataFrame = _
  var clusteringAlgoPerclusterProductRank: DataFrame = _
  var singletonClusteringAlgoperclusterProductRank: DataFrame = _
  var clusteringAlgoNames: Array[String] = Array()
  var singletonClusteringAlgoName: String = ""
  var oneDayBeforePLPRankingIsShownDate: String = ""

  def setArguments(): Unit = {

    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "AjioGlobalRanking")
    clusteringAlgoNames = setArgument("clusteringAlgoNames",Array("PremiumClustering"))
    // The testDate argument is the day before the ranking goes live and defaults to the string
    // form of the stored init object; save derives both history dates from it.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
  }

  def load(): Unit = {

    if(!singletonClusteringAlgoName.equals("None"))
    singletonClusteringAlgoperclusterProductRank = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/$singletonClusteringAlgoName/perclusterProductRank")

  }

  def doTransformations(): Unit = {

    // With "None" the frame starts as null, so the loop's first frame becomes the base; every
    // select lists the same six columns in the same order because union matches columns by
    // position.
    perclusterProductRank = if (singletonClusteringAlgoName.equals("None")) null else singletonClusteringAlgoperclusterProductRank
      .select(col("productid"),
        col("brickid"),
        col("prediction"),
        col("productrank"),
        col("clusterid"),
        col("Algorithm")
      )

    // Typed pattern skips null algorithm names
    for(clusteringAlgoName: String <- clusteringAlgoNames) {

      // The path prefixes "Ajio" to each name, so "PremiumClustering" reads from
      // AjioPremiumClustering/perclusterProductRank under the input base directory.
      clusteringAlgoPerclusterProductRank = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/Ajio$clusteringAlgoName/perclusterProductRank")
        .select(
          col("productid"),
          col("brickid"),
          col("prediction"),
          col("productrank"),
          col("clusterid"),
          col("Algorithm")
        )

      perclusterProductRank = if (perclusterProductRank == null) clusteringAlgoPerclusterProductRank else perclusterProductRank
                                  .union(
                                    clusteringAlgoPerclusterProductRank
                                  )

      }
    // Persisted because save reads it three times: two parquet writes and the distinct-count
    // aggregation.
    perclusterProductRank.persist(StorageLevel.MEMORY_AND_DISK)

  }

  def save(): Unit = {

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/perclusterProductRank", perclusterProductRank)
    val perclusterProductRankAnalysis = perclusterProductRank.groupBy(ALGORITHM,CLUSTERID).agg(
      countDistinct(PRODUCTID).as("liveProductsCount")
    )
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/perclusterProductRankAnalysis", perclusterProductRankAnalysis.coalesce(1))

    // The live date is one day after testDate and names the history folder.
    val dateWhenPLPRankingIsShown = getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking", perclusterProductRank)
    perclusterProductRank.unpersist()

    // Each run deletes only the single history folder dated ten days before the live date, so
    // daily runs keep a rolling window.
    val deleteDate = getOldDateFromHere(10, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")
    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$deleteDate/PLPRanking")

  }


}
