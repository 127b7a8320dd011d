/*
 * Builds, for the day a PLP ranking is shown, a table assigning each user a cluster under every
 * ranking algorithm, and stores it in a dated history folder. setArguments fixes the dates and
 * algorithm lists, and load reads the cluster mapping and that day's purchasers. doTransformations
 * labels the cluster rows once per segment algorithm, and once per global algorithm with the
 * cluster forced to "cluster0". save writes the result. The methods share state through the
 * object's vars, so they must run in this order.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.compareRankings

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, lit}

/**
 * Merges user clusters for the segment and global ranking algorithms
 * into one table per algorithm.
 */
object MergeUserClusters extends ArgumentsSetterUtils with BaseBlocksRevised {

  var userClusterHistoryPath: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var dateWhenPLPRankingIsShown: String = _
  var userclustersallalgos: DataFrame = _
  var userClusters: DataFrame = _
  var interactionsDB: DataFrame = _
  private var globalalgos: Array[String] = _
  private var segmentalgos: Array[String] = _
  /** if set to true, users who purchased on the day the PLP ranking is shown are joined in, with "cluster0" for those without a cluster */
  var consierOnlyPurchasedUsers:Boolean = true
  /** @inheritdoc **/
  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // The shown date is one day after the test date, with both in yyyy-MM-dd.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd","yyyy-MM-dd")
    globalalgos = setArgument("globalalgos", Array("AjioGlobalRankinglr", "AjioGlobalRankingxgb"))
    segmentalgos =
      setArgument("segmentalgos", Array("AjioPremiumClusteringlr", "AjioPremiumClusteringlrxgb"))
    // The default given here is false, which replaces the field's initial true unless the argument
    // is passed.
    consierOnlyPurchasedUsers = setArgument("consierOnlyPurchasedUsers",false)
  }

  override def load(): Unit = {
    userClusterHistoryPath = s"/data/ecomm/ajio/processed/segmentationFiles/PremiumClustering/${Constants.UserClusterMapping}"
    userClusters = ParquetToDF
      .getDF(userClusterHistoryPath)
      .select(Constants.STANDARD_COL_NAMES.USERID, "uuid", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .distinct

    // Keeps the distinct users with a Checkout event on the shown date whose quantity is positive
    // and whose product and user ids are non-null.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col("event")==="Checkout" &&
        col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
        col(Constants.STANDARD_COL_NAMES.USERID).isNotNull &&
        col(Constants.STANDARD_COL_NAMES.QUANTITY)>0 &&
        col(Constants.STANDARD_COL_NAMES.DATE)===dateWhenPLPRankingIsShown)
      .select(Constants.STANDARD_COL_NAMES.USERID)
      .distinct()
  }

  def doTransformations() = {
    // A left-anti join finds the purchasers who have no row in the cluster mapping.
    val usersNotInUCM = interactionsDB.join(userClusters.select(Constants.STANDARD_COL_NAMES.USERID).distinct(),
      Seq(Constants.STANDARD_COL_NAMES.USERID),"left_anti")
    if(consierOnlyPurchasedUsers) {
      // The inner join keeps only the mapping rows of users who purchased on the shown date.
      userClusters = userClusters.join(broadcast(interactionsDB),
        Seq(Constants.STANDARD_COL_NAMES.USERID))
      // Purchasers without a mapping join under "cluster0". The result is persisted because both
      // algorithm branches below reuse it.
      userClusters = UnionFunctions.unifyDifferentColumnTables(userClusters,
        usersNotInUCM.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster0"))
      ).persist()
    }
    // Each segment algorithm gets a full copy of the rows tagged with its name, and the copies are
    // unioned.
    val userClusterSegmentAlgos = segmentalgos.par
      .map(algo => userClusters.withColumn("Algorithm", lit(algo)))
      .reduce((left, right) => UnionFunctions.union(left, right))

    userclustersallalgos = userClusterSegmentAlgos

    // Global algorithms do not rank per cluster, so every user is placed in "cluster0". With an
    // empty list, only the segment rows are kept.
    if (globalalgos.length > 0) {
      val userclusterGlobalalgos = globalalgos.par
        .map(algo => userClusters.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0")).withColumn("Algorithm", lit(algo)))
        .reduce((left, right) => UnionFunctions.union(left, right))
      userclustersallalgos = UnionFunctions.union(userclusterGlobalalgos, userClusterSegmentAlgos)
    }
  }

  def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs
      .outputBaseDirPath.stripSuffix("/")}/PLPHistory/${dateWhenPLPRankingIsShown}/${Constants.UserClusterMapping}",userclustersallalgos)
    // Deletes the output from three days before the shown date, so the history stays a short
    // rolling window.
    val deleteDate = DateTimeUtil.getOldDateFromHere(3,dateWhenPLPRankingIsShown,"yyyy-MM-dd","yyyy-MM-dd")
    HdfsUtils.delete(s"${taskConfigs
      .outputBaseDirPath.stripSuffix("/")}/PLPHistory/${deleteDate}/${Constants.UserClusterMapping}")
  }
}
