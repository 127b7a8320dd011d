/*
 * Splits users into random, roughly equal-sized clusters and describes each cluster. load reads
 * the users, doTransformations shuffles them and labels consecutive blocks of rows, and save
 * writes the labelled users and a per-cluster user count. The methods share state through the
 * object's mutable fields, so they must run in that order, after setArguments.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, _}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, desc, lit, row_number, when}
import org.apache.spark.sql.{DataFrame, functions}

object ClusterUsersRandom extends ArgumentsSetterUtils with BaseBlocks {

  var userClusters: DataFrame = _
  var userClusterDescription: DataFrame = _
  var traindata: DataFrame = _
  var users: DataFrame = _
  var repeatedusertreshold: Int = _
  var numClusters: Int = _

  override def setArguments(): Unit = {
    repeatedusertreshold = setArgument("repeatedusertreshold", 2)
    numClusters = setArgument("num_clusters", 60)
  }

  def load(): Unit = {
    users = ParquetToDF.getDF(setInputPath("userwightedfeatures",taskConfigs))
  }

  def doTransformations(): Unit = {

    users = users.orderBy(functions.rand())
    // Block size per cluster, at least 1. For example, 125 users and 60 clusters gives k = 2.
    val k:Int = math.max(1L, users.count() / numClusters).toInt
    // Ordering by a constant numbers every row 1..n in one window, following the shuffled order.
    val windowSpec = Window.orderBy(lit("1"))

    // Initial labels, which stay on any trailing rows that do not fill a whole block of k.
    userClusters=users.withColumn(STANDARD_COL_NAMES.PREDICTION,lit("cluster_1"))
    userClusters=userClusters.withColumn("clusterFeatures",lit("RandomCluster1Of"+numClusters))
    userClusters=userClusters.withColumn("row", row_number.over(windowSpec))

    val totalCount=userClusters.count()
    var lowLimit=0
    var highLimit=lowLimit+k
    var clusterNumber=0

    // With 125 rows and k = 2, the blocks end at 2, 4, ..., 124, giving clusters 0 to 61. Row 125
    // keeps the initial labels.
    while(highLimit<=totalCount){
      print("LL:",lowLimit," HL:",highLimit)

      userClusters=userClusters
        .withColumn(STANDARD_COL_NAMES.PREDICTION,
          when((col("row") <= highLimit) && (col("row") >  lowLimit), "cluster"+lit("_")+clusterNumber)
            .otherwise(col(STANDARD_COL_NAMES.PREDICTION)))

      userClusters=userClusters
        .withColumn("clusterFeatures",
          when((col("row") <= highLimit) && (col("row") >  lowLimit), "RandomCluster"+clusterNumber+"Of"+numClusters)
            .otherwise(col("clusterFeatures")))

      lowLimit=lowLimit+k
      highLimit=highLimit+k
      clusterNumber=clusterNumber+1
    }
    userClusters=userClusters.drop("row")

    // Counts distinct user ids per label pair, largest cluster first.
    userClusterDescription =  userClusters
      .groupBy(col(STANDARD_COL_NAMES.PREDICTION),col("clusterFeatures"))
      .agg(countDistinct("userid").as("userCount"))
      .sort(desc("userCount"))

    val myWindow = Window.orderBy(desc("userCount"))

    //not using cume_dist as to make sure we always have unique values
    userClusterDescription = userClusterDescription.withColumn("rn", row_number().over(myWindow))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("clustersoutput", "randomclustersoutput", taskConfigs), userClusters)
    DFToCSV.putDF(setOutputPath("clustersoutputdescription", "randomclustersoutputdescription", taskConfigs), userClusterDescription)
  }

}
