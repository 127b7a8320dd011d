/*
 * Builds one table that maps each user to a cluster under every ranking algorithm, and stores it
 * as a history snapshot for the day the ranking is shown. setArguments fixes the dates and
 * algorithm lists, load reads the premium-clustering user-to-cluster mapping, doTransformations
 * expands it per algorithm, and save writes the result. Each step reads fields set by the step
 * before it.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.evaluation

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import org.apache.spark.sql.functions._

object GenerateUserClustersForAllAlgosajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  var userClusterHistoryPath: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var dateWhenPLPRankingIsShown: String = _
  var userclustersallalgos: org.apache.spark.sql.DataFrame = _
  var userClusters:org.apache.spark.sql.DataFrame=_

  private var globalalgos : Array[String] = _
  private var segmentalgos : Array[String] = _
  private var istrimversion:Boolean=false

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // The display date is one day after the test date, and it names the snapshot folder that save
    // writes and deletes relative to.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    globalalgos=setArgument("globalalgos",Array[String]("AjioGlobalRankinglr","AjioGlobalRankingxgb"))
    segmentalgos=setArgument("segmentalgos",Array[String]("AjioPremiumClusteringlr","AjioPremiumClusteringlrxgb"))
    istrimversion=setArgument("istrimversion",false)

  }

  override def load(): Unit = {
    userClusterHistoryPath = s"/data/ecomm/ajio/processed/segmentationFiles/PremiumClustering/${Constants.UserClusterMapping}"
    userClusters = ParquetToDF.getDF(userClusterHistoryPath)
  }

  override def doTransformations(): Unit = {

    // Each segment algorithm keeps the real cluster ids, with its name added as Algorithm, and the
    // copies are unioned. The reduce needs at least one name in segmentalgos.
    val userclustersSegmentAlgos=segmentalgos.map(algo=> userClusters
      .select(Constants.STANDARD_COL_NAMES.USERID,"uuid",Constants.STANDARD_COL_NAMES.CLUSTERID).distinct()
      .withColumn("Algorithm",lit(algo))).par.reduce(UnionFunctions.union(_, _))

    // The trim version leaves out the global rows.
    if(istrimversion)
      userclustersallalgos=userclustersSegmentAlgos
    else {
      // Global algorithms put every user into the single cluster "cluster0". For example, two
      // global names over N distinct user/uuid pairs give 2N rows.
      val userclustersGlobalAlgos=globalalgos.map(algo=>userClusters
        .select(Constants.STANDARD_COL_NAMES.USERID,"uuid").distinct()
        .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
        .withColumn("Algorithm",lit(algo))).par.reduce(UnionFunctions.union(_, _))
      userclustersallalgos=UnionFunctions.union(userclustersGlobalAlgos, userclustersSegmentAlgos)
    }
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/${dateWhenPLPRankingIsShown}/${Constants.UserClusterMapping}", userclustersallalgos)
    // drop the history snapshot written three days earlier
    val deleteDate=DateTimeUtil.getOldDateFromHere(3, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")
    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/${deleteDate}/${Constants.UserClusterMapping}")
  }
}
