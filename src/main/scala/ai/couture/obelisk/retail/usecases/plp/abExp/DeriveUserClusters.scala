/*
 * Builds a per-algorithm mapping from users to clusters for one A/B experiment run date and writes
 * it as parquet under the PLP history directory. setArguments must run first, then load,
 * doTransformations and save, which pass data through the object's shared fields. A user whose
 * cohort starts with "premium" gets cluster1 only for algorithms tied to that user's own
 * experiment group. Everyone else, and every user under a global algorithm, gets cluster0. A
 * failed transformation sets skipTask, so save writes nothing.
 */
package ai.couture.obelisk.retail.usecases.plp.abExp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.{STANDARD_COL_NAMES, UserClusterMapping}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Dataset, Row}

import scala.util.Try

object DeriveUserClusters extends ArgumentsSetterUtils with BaseBlocks {
  var baseDir: String = _
  var dateWhenABExpRun: String = _

  var testGrpKey: String = _
  var controlGrpKey: String = _
  var userclustersallalgos: Dataset[Row] = _
  var userClusters: Dataset[Row] = _
  var prospectsDB: Dataset[Row] = _
  var testGrpAlgos: Array[String] = _
  var ctrlGrpAlgos: Array[String] = _
  var coutureAlgorithms: Array[String] = _
  var globalAlgorithms: Array[String] = _
  /**
   * Set by doTransformations and read by save; it stays false unless the transformation throws.
   */
  var skipTask: Boolean = false
  /**
   * Cached in doTransformations and reused by every per-algorithm derivation, then released and
   * nulled in save.
   */
  private var allUsers: Dataset[Row] = _

  /**
   * Reads the task arguments, falling back to defaults where they are not given
   */
  override def setArguments(): Unit = {
    // The run date is used both as a path segment and for date arithmetic in save, which parses it
    // as yyyy-MM-dd.
    dateWhenABExpRun = setArgument("testDate", HdfsUtils.getObject(UC_ABEXP_RANKING_METRICS_INIT_).toString)
    baseDir = setArgument("baseDir", "/data/ecomm/retailer/processed").stripSuffix("/")

    testGrpKey = setArgument("testGrpKey", "couture_relevancy_test")
    controlGrpKey = setArgument("controlGrpKey", "couture_relevancy_control")

    testGrpAlgos = setArgument("coutureRelevancyTestAlgorithms", Array("boostingScore_rilfnl_couture_model"))
    ctrlGrpAlgos = setArgument("coutureRelevancyControlAlgorithms", Array("boostingScore_rilfnl_premiumcustexp"))
    globalAlgorithms = setArgument("globalAlgorithms", Array("boostingScore_rilfnl"))

    coutureAlgorithms = setArgument("couture_algorithms", Array("AjioPremiumClusteringlr", "AjioPremiumClusteringxgb"))
  }

  /**
   * Loads the user master data, one row per encrypted id
   */
  override def load(): Unit = {
    // dropDuplicates keeps one user id per encrypted id, so the later join adds at most one row
    // per cluster row.
    prospectsDB = ParquetToDF.getDF(Constants.USER_MASTER_PATH).select(Constants.STANDARD_COL_NAMES.ENCRYPTEDID, Constants.STANDARD_COL_NAMES.USERID)
      .distinct().dropDuplicates(Constants.STANDARD_COL_NAMES.ENCRYPTEDID)

  }

  /**
   * Assigns every user a cluster per algorithm; if any step fails, the task is marked to be skipped
   */
  override def doTransformations(): Unit = {
    val transformed = Try {
      userClusters = ParquetToDF.getDF(s"${setInputPath("plp_exp_grp", taskConfigs)}/date=$dateWhenABExpRun")
        .select(STANDARD_COL_NAMES.ENCRYPTEDID, Constants.GA_COL_NAMES.CUSTOMERCOHORT, "productExpGrp")

      // For example, a cohort of " Premium Gold" trims and lowercases to "premium gold" and
      // becomes cluster1. A null cohort fails the condition and becomes cluster0. dropDuplicates
      // then keeps one arbitrary row per user.
      userClusters = userClusters.withColumn(STANDARD_COL_NAMES.CLUSTERID, when(lower(trim(col(Constants.GA_COL_NAMES.CUSTOMERCOHORT))).like("premium%"), "cluster1").otherwise("cluster0"))
        .dropDuplicates(Seq(STANDARD_COL_NAMES.ENCRYPTEDID))

      allUsers = userClusters.select(STANDARD_COL_NAMES.ENCRYPTEDID).persist()
      // Generate clusters from EncryptedId, algo, ProductExpGrp

      val expGrpProspectClusters = (testGrpAlgos ++ coutureAlgorithms ++ ctrlGrpAlgos).map(algo => {
        userClusters.transform(derivePremNonPremProspects(allUsers, algo))
      }).par.reduce(UnionFunctions.union(_, _))

      val globalAlgoPropects = globalAlgorithms.map(algo => {
        allUsers.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
          .withColumn(STANDARD_COL_NAMES.ALGORITHM, lit(algo))
      }).par.reduce(UnionFunctions.union(_, _))

      // The inner join swaps the encrypted id for the user id and drops users who are missing from
      // the user master.
      userclustersallalgos = UnionFunctions.union(expGrpProspectClusters, globalAlgoPropects)
        .join(prospectsDB, Seq(Constants.STANDARD_COL_NAMES.ENCRYPTEDID)).drop(Constants.STANDARD_COL_NAMES.ENCRYPTEDID)
    }
    // The stack trace is only printed; the failure itself is kept in skipTask.
    transformed.failed.foreach(_.printStackTrace())
    skipTask = transformed.isFailure
  }

  /**
   * Writes the user cluster mapping unless the task is skipped, and deletes the mapping from five days earlier
   */
  override def save(): Unit = {
    if (!skipTask) {
      DFToParquet.putDF(s"$baseDir/PLPHistory/$dateWhenABExpRun/$UserClusterMapping", userclustersallalgos)
    }
    // The cache is released even when the task was skipped.
    if (allUsers != null) {
      allUsers.unpersist()
      allUsers = null
    }
    // Deletion of the mapping from five days before the run date happens whether or not this run
    // wrote output.
    val deleteDate = DateTimeUtil.getOldDateFromHere(5, dateWhenABExpRun, "yyyy-MM-dd", "yyyy-MM-dd")
    HdfsUtils.delete(s"$baseDir/PLPHistory/$deleteDate/$UserClusterMapping")
  }

  /**
   * Premium users of the algorithm's experiment group go to cluster1, all other users to cluster0
   */
  def derivePremNonPremProspects(allUsers: Dataset[Row], algorithm: String)(df: Dataset[Row]): Dataset[Row] = {
    // An algorithm listed in the test or couture arrays uses the test group key; any other
    // algorithm uses the control group key.
    val expGrp = if ((testGrpAlgos ++ coutureAlgorithms).contains(algorithm)) testGrpKey else controlGrpKey
    val premProspects = df.filter(col("productExpGrp") === expGrp).filter(col(STANDARD_COL_NAMES.CLUSTERID) === "cluster1")
      .select(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.ENCRYPTEDID)
    // The left anti join gives every remaining user cluster0, so each user appears once per
    // algorithm.
    val nonPremProspects = allUsers.join(premProspects.select(STANDARD_COL_NAMES.ENCRYPTEDID), Seq(STANDARD_COL_NAMES.ENCRYPTEDID), "leftanti")
      .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      .select(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.ENCRYPTEDID)
    UnionFunctions.union(premProspects, nonPremProspects)
      .withColumn(STANDARD_COL_NAMES.ALGORITHM, lit(algorithm))
  }
}
