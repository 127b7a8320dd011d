/*
 * Joins cluster-feature rows with per-cluster user counts from two CSV inputs on the cluster id,
 * then writes one CSV. load, doTransformations and save share the two frames and must run in that
 * order.
 */
package ai.couture.obelisk.retail.usecases.archive.notifications

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, L1CODE, L1NAME}
import ai.couture.obelisk.commons.io.{SparkConfig, ArgumentsSetterUtils, CSVToDF, DFToCSV}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame

object GenerateClusterDashboardFile extends ArgumentsSetterUtils with BaseBlocks {

  private val sparkSession = SparkConfig.getSparkSession()
  import sparkSession.implicits._

  var clusterSpread            :   DataFrame     =   _
  var clusterFeatureAffinity   :   DataFrame     =   _

  override def load(): Unit = {
    clusterFeatureAffinity = CSVToDF.getDF(setInputPath("aggregatedClustersFeatures", taskConfigs))
    clusterSpread = CSVToDF.getDF(setInputPath("notifClustersUsersCount", taskConfigs)).drop(L1CODE,L1NAME)
  }

  override def doTransformations(): Unit = {
    println(s"Number of total cluster-features are: ${clusterFeatureAffinity.count()}")
    println(s"Number of total clusters are: ${clusterSpread.count()}")

    // This is an inner join, so a feature row whose cluster has no count row is dropped, and a
    // cluster with two count rows doubles its feature rows.
    clusterFeatureAffinity = clusterFeatureAffinity.join(clusterSpread, Seq(CLUSTERID))
  }

  override def save(): Unit = {
    // coalesce(1) puts every row in one partition, so one CSV part file is written.
    DFToCSV.putDF(setOutputPath("ClustersFeaturesAndUsersCount", "ClustersFeaturesAndUsersCount", taskConfigs), clusterFeatureAffinity.coalesce(1))
  }

}
