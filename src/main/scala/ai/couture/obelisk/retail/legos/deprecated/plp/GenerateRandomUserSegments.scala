/*
 * Randomly splits users read from parquet into numberOfClusters equal-sized groups, then writes a
 * user-to-cluster mapping and a per-cluster size summary. setArguments and load must run before
 * doTransformations, which fills the shared DataFrame fields that save then writes under
 * segmentationFiles/<clusteringAlgoName>.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

object GenerateRandomUserSegments extends ArgumentsSetterUtils with BaseBlocksRevised {

  var userClusters:DataFrame = _
  var userClusterDescription:DataFrame = _
  var uuidMap: DataFrame = _
  var users: DataFrame = _
  var clusteringAlgoName: String = ""
  var numberOfClusters: Int = _

  def load(): Unit = {
    users = ParquetToDF.getDF(setInputPath("userInfo",taskConfigs)).select(Constants.STANDARD_COL_NAMES.USERID, "uuid")
  }

  def setArguments(): Unit = {
    clusteringAlgoName = setArgument("clusteringAlgoName", "None")
    numberOfClusters = setArgument("numberOfClusters", 1, gtEq(1))
  }

  def doTransformations(): Unit = {

    if(clusteringAlgoName.equals("None")){
      // With no name given and 3 clusters, the name becomes "Random3Clustering", which is also the
      // output folder.
      clusteringAlgoName = "Random" + numberOfClusters + "Clustering"
    }

    users = users.orderBy(rand())

    // k is the floor of users per cluster. With 10 users and 3 clusters, k=3: rows 1–9 fill
    // clusters 1–3, and row 10 keeps the default cluster1. With fewer users than clusters, k=0,
    // the loop is skipped and every user stays in cluster1.
    val k = (users.count() / numberOfClusters).toInt

    // The constant key puts all rows in one window, so row numbers run 1..n over every user.
    val windowSpec = Window.orderBy(lit("1"))

    // cluster1 is the default for users left over after the last full block.
    userClusters = users.withColumn("clusterid",lit("cluster1"))

    userClusters = userClusters.withColumn("clusterFeatures",lit("RandomCluster1Of" + numberOfClusters))

    userClusters = userClusters.withColumn("row", row_number().over(windowSpec))

    val totalCount = userClusters.count()
    var lowLimit = 0;
    var highLimit = lowLimit + k;
    var clusterNumber = 1
    // Assign consecutive blocks of k shuffled users to successive clusters
    while(k > 0 && highLimit <= totalCount && clusterNumber <= numberOfClusters){
      print("LL:",lowLimit," HL:",highLimit)
      userClusters = userClusters.withColumn("clusterid",when((col("row") <= highLimit && col("row") > lowLimit), "cluster" + clusterNumber)
        .otherwise(col("clusterid")))
      userClusters = userClusters.withColumn("clusterFeatures",when((col("row") <= highLimit && col("row") > lowLimit), "RandomCluster" + clusterNumber + "Of" + numberOfClusters)
        .otherwise(col("clusterFeatures")))
      lowLimit = lowLimit + k
      highLimit = highLimit + k
      clusterNumber = clusterNumber + 1
    }

    userClusters = userClusters.drop("row")

    // Counts distinct userids per cluster, largest cluster first.
    userClusterDescription = userClusters.groupBy(col("clusterid"), col("clusterFeatures")).agg(countDistinct("userid").as("userCount")).sort(desc("userCount"))
    val myWindow = Window.orderBy(desc("userCount"))
    // rn ranks clusters by size, with 1 for the largest.
    userClusterDescription = userClusterDescription.withColumn("rn", row_number().over(myWindow))

  }

  def save(): Unit = {

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}", userClusters)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/userClustersDescription", userClusterDescription)

    // When output goes elsewhere, the mapping is also copied to the fixed processed path.
    if(taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/retailer/processed"){
      HdfsUtils.copy(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}",
        s"/data/ecomm/retailer/processed/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
    }
  }
}
