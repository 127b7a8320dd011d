/*
 * Reads each named clustering algorithm's user-to-cluster mapping from parquet, tags its rows with
 * the algorithm name and unions them into one persisted DataFrame. The shared var fields carry
 * state from setArguments through doTransformations to save, so they must run in that order. save
 * writes the combined data three times: a main copy, a single-partition copy and a dated copy
 * under PLPHistory. It then deletes the dated copy from three days earlier.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.storage.StorageLevel

/*
Combines the user cluster mappings of all clustering algorithms into one dataset.
 */
object CombineUserSegments extends ArgumentsSetterUtils with BaseBlocksRevised {
  var userClusters: DataFrame = _
  var userClusterDescription: DataFrame = _
  var clusteringAlgoUserClusters: DataFrame = _
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var clusteringAlgoNames: Array[String] = Array()
  var dailyMetrics: DataFrame = _

  override def setArguments(): Unit = {
    // At least one name is needed, because userClusters is only assigned inside the loop below and
    // is persisted afterwards.
    clusteringAlgoNames = setArgument("clusteringAlgoNames", Array[String]())

    // This day - 1 date
    val oneDayBeforeCurrentDate = HdfsUtils.getObject(
      HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    // A testDate argument overrides the stored base date, which is the day before the ranking is
    // shown.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", oneDayBeforeCurrentDate)

  }

  override def load(): Unit = {

  }

  override def doTransformations(): Unit = {
    clusteringAlgoNames.foreach(clusteringAlgoName => {
      // Selecting the same four columns for every algorithm keeps the union's schema aligned.
      clusteringAlgoUserClusters =
          ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/" +
            s"$clusteringAlgoName/${Constants.UserClusterMapping}")
            .withColumn("Algorithm", lit(clusteringAlgoName))
            .select(col("userid"),
              col("clusterid"),
              col("uuid"),
              col("Algorithm"))
      // The first algorithm starts the union, as userClusters is still null then
      try {
        userClusters = UnionFunctions.union(userClusters, clusteringAlgoUserClusters)
      }
      catch {
        case _: NullPointerException =>
          userClusters = clusteringAlgoUserClusters
      }
    })
    // Persisted because save reads it for three writes.
    userClusters.persist(StorageLevel.MEMORY_AND_DISK)

  }

  override def save(): Unit = {
    DFToParquet.putDF(s"/data/ecomm/retailer/processed/prospectClusters", userClusters)

    /**
     * Single partition copy of the same data.
     */
    DFToParquet.putDF(s"/data/ecomm/retailer/processed/prospectClustersAnalysis", userClusters.coalesce(1))

    /**
     * Dated copy under PLPHistory for the day the PLP ranking is shown.
     */
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1,
      oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd",
      "yyyy-MM-dd")

    // stripSuffix avoids a double slash when the configured base path ends in "/".
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}" +
      s"/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}", userClusters)

    // Released only after the last write that uses it.
    userClusters.unpersist()

    /**
     * Delete data from 3 days before.
     */
    val deleteDate = DateTimeUtil.getOldDateFromHere(3, dateWhenPLPRankingIsShown,
      "yyyy-MM-dd", "yyyy-MM-dd")
    // For a base date D, the history folder is D+1 and this removes D-2.
    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}" +
      s"/PLPHistory/$deleteDate/${Constants.UserClusterMapping}")
  }
}
