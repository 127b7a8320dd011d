/*
 * Trims each user's scored cluster assignments to the top few, then summarises the clusters and
 * writes both results as CSV. load fills aggrAssignUsersClusters, doTransformations reduces it and
 * builds usersPerCluster from it, and save writes both shared DataFrames, so the three must run in
 * that order. Each cluster row ends with its distinct user count, an L1 code and name, and the
 * running percentage of users by major cluster.
 */
package ai.couture.obelisk.retail.usecases.archive.notifications

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.NotificationsUCParams.numClustersPerUser
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
  * Keeps the top scored clusters of each user and counts the users per cluster
  */
object AddCLIDToUsersClusters extends ArgumentsSetterUtils with BaseBlocks {

  override def load(): Unit = {
    aggrAssignUsersClusters = ParquetToDF.getDF(
      setInputPath("aggregatedAssignedUsersClusters", taskConfigs)
    )
  }

  override def doTransformations(): Unit = {

    // row_number numbers each user's rows 1..n by descending score, and equal scores still get
    // distinct numbers, so a tie at the cutoff keeps an arbitrary row.
    val userClusterWindow =
      Window.partitionBy(STANDARD_COL_NAMES.USERID)
        .orderBy(desc(STANDARD_COL_NAMES.USER_CLUSTER_SCORE))

    // Persisted because three later computations and the save all read this result.
    aggrAssignUsersClusters =
      aggrAssignUsersClusters
        .withColumn("rn", row_number().over(userClusterWindow))
        .filter(col("rn") <= numClustersPerUser)
        .drop("rn")
        .persist()

    // first takes L1 code and name from an arbitrary row of each cluster.
    usersPerCluster =
      aggrAssignUsersClusters
        .groupBy(STANDARD_COL_NAMES.CLUSTERID)
        .agg(
          countDistinct(STANDARD_COL_NAMES.USERID)
            .as(STANDARD_COL_NAMES.USERSCOUNT),
          first(STANDARD_COL_NAMES.L1CODE).as(STANDARD_COL_NAMES.L1CODE),
          first(STANDARD_COL_NAMES.L1NAME).as(STANDARD_COL_NAMES.L1NAME)
        )

    val userWindow = Window.partitionBy(STANDARD_COL_NAMES.USERID)

    // Each user counts only toward their kept cluster(s) with the most users. For example, a user
    // in A (50 users) and B (30 users) counts for A; equal maxima count the user in both.
    val usersPerMajorCluster =
      aggrAssignUsersClusters.join(
        broadcast(
          usersPerCluster.select(STANDARD_COL_NAMES.CLUSTERID,
                                 STANDARD_COL_NAMES.USERSCOUNT)
        ),
        Seq(STANDARD_COL_NAMES.CLUSTERID),
        "left"
      ).withColumn("maxuserscount",
                   max(STANDARD_COL_NAMES.USERSCOUNT).over(userWindow))
        .filter(
          col(STANDARD_COL_NAMES.USERSCOUNT) === col("maxuserscount")
        ).groupBy(STANDARD_COL_NAMES.CLUSTERID)
        .agg(
          countDistinct(STANDARD_COL_NAMES.USERID)
            .as("userscountmajorcluster")
        )

    val totalUniqueUsers =
      aggrAssignUsersClusters.select(STANDARD_COL_NAMES.USERID)
        .dropDuplicates().count()

    // constant "temp" column puts all rows in one window for the running sum
    val aggSumWindow =
      Window.partitionBy("temp").orderBy(desc("userscountmajorcluster"))

    usersPerCluster =
      usersPerCluster.join(
        usersPerMajorCluster,
        Seq(STANDARD_COL_NAMES.CLUSTERID)
        , "left"
      ).withColumn("temp", lit(0))
    // Clusters without major users have null counts and sort last. With 250 cumulative users out
    // of 1000, the percentage is 25.0.
    usersPerCluster =
      usersPerCluster
        .withColumn("cumuserscountmajorcluster",
                    sum("userscountmajorcluster").over(aggSumWindow))
        .withColumn(
          "cumuserscountpercentage",
          round((col("cumuserscountmajorcluster") * 100) / totalUniqueUsers, 2)
        ).drop("cumuserscountmajorcluster", "userscountmajorcluster", "temp")

  }

  override def save(): Unit = {

    // coalesce(1) writes each CSV as a single part file.
    DFToCSV.putDF(
      setOutputPath("notifClustersUsersCount",
                    "notifClustersUsersCount",
                    taskConfigs),
      usersPerCluster.coalesce(1)
    )

    DFToCSV.putDF(
      setOutputPath("clusterUsers", "clusterusers", taskConfigs),
      aggrAssignUsersClusters.coalesce(1)
    )

  }

  var usersPerCluster: DataFrame         = _
  var clidMapper: DataFrame              = _
  var clidClustersNew: DataFrame         = _
  var clidClustersPast: DataFrame        = _
  var clidClusters: DataFrame            = _
  var clidClustersComplete: DataFrame    = _
  var aggrAssignUsersClusters: DataFrame = _

}
