/*
 * Splits users into segments by the value of one bucketed feature column and writes a
 * user-to-cluster mapping and a cluster description table. The shared fields carry data between
 * the steps, so load and setArguments must run before doTransformations, and that before save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, USERID}
import ai.couture.obelisk.commons.Constants.UserClusterMapping
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, concat, count, lit, row_number}
import org.apache.spark.sql.types.StringType

/**
 *
 "inputTables": {
 "userInfoBucketised": "userInfoBucketised"
 },
 */

object GenerateDemographicSegments extends ArgumentsSetterUtils with BaseBlocksRevised {

  var userInfo: DataFrame = _
  var userClusters: DataFrame = _
  var userClusterDescription: DataFrame = _
  var featureName: String = _

  override def load(): Unit = {
    userInfo = ParquetToDF.getDF(setInputPath("userInfoBucketised", taskConfigs))
  }

  override def setArguments(): Unit = {
    // Without a "feature" argument, users are segmented by the price point bucket column.
    featureName = setArgument("feature", "userPreferredPricePointBucket")
  }

  override def doTransformations(): Unit = {
    userInfo = userInfo.select(USERID, "uuid", featureName)

    //create clusterDescription
    val userClusterDescriptionIdb = userInfo.groupBy(featureName)
      .agg(count(USERID).as("userCount"))
      .withColumnRenamed(featureName, "clusterFeatures")

    // Every feature value that starts or ends with "unknown" gets the id cluster0, so several
    // unknown buckets share one cluster.
    val userClusterDescriptionForUnknown =  userClusterDescriptionIdb
      .filter(col("clusterFeatures").startsWith("unknown") || col("clusterFeatures")
        .endsWith("unknown"))
      .withColumn(CLUSTERID, lit("cluster0"))

    // Known values are numbered from 1 in sorted order. For example, "high", "low" and "mid"
    // become cluster1, cluster2 and cluster3, so ids can shift when a new value appears.
    val userClusterDescriptionForKnown = userClusterDescriptionIdb.filter(!(col("clusterFeatures")
      .startsWith("unknown") || col("clusterFeatures").endsWith("unknown")))
      .withColumn("rn", row_number.over(Window.orderBy("clusterFeatures")))
      .withColumn("clusterid", concat(lit("cluster"), col("rn").cast(StringType)))
      .drop("rn")

    // this is cluster to feature mapping
    userClusterDescription = UnionFunctions.union(userClusterDescriptionForUnknown , userClusterDescriptionForKnown )

    // This is an inner join, so users whose feature value is null are left out. Each remaining row
    // keeps its user ids, clusterFeatures and cluster id.
    userClusters = userInfo.join(userClusterDescription, userInfo(featureName) === userClusterDescription("clusterFeatures"))
      .drop(featureName, "userCount")
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$featureName/$UserClusterMapping", userClusters)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$featureName/userClustersDescription", userClusterDescription)

    // Only the user mapping is copied to the fixed processed path, and only when the output base
    // directory is not already that path.
    if(taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/shopco/processed") {
      HdfsUtils.copy(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$featureName/$UserClusterMapping", s"/data/ecomm/shopco/processed/segmentationFiles/$featureName/$UserClusterMapping")
    }
  }
}
