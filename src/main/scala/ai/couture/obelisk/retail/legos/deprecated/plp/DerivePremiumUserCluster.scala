/*
 * Splits the users in a userInfo parquet into two clusters. Rows picked by a configured SQL query
 * get cluster1/premiumcluster, and all remaining user and uuid pairs get
 * cluster0/nonpremiumcluster. Every row is also tagged with the algorithm name. setArguments must
 * run before doTransformations, load fills userInfo, and save writes the result, then copies it to
 * a common location.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, USERID}
import ai.couture.obelisk.commons.Constants.UserClusterMapping
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.{DataFrame, SparkSession}

object DerivePremiumUserCluster extends ArgumentsSetterUtils with BaseBlocksRevised {
  val spark: SparkSession = SparkConfig.getSparkSession()
  val clusteringAlgoName = "PremiumClustering"

  var userInfo: DataFrame = _

  var userClusters:DataFrame = _

  var premiumcluster:DataFrame = _
  var sqlQueryForPremiumUsers:String = _

  def setArguments(): Unit = {
    sqlQueryForPremiumUsers = setArgument("sqlQueryForPremiumUsers", "")
    if(sqlQueryForPremiumUsers.isEmpty) throw new IllegalArgumentException(
      "sqlQueryForPremiumUsers cannot be empty, is empty")
  }

  def load(): Unit = {
    userInfo = ParquetToDF.getDF(setInputPath("userInfo"))
  }

  def doTransformations(): Unit = {
    import spark.implicits._ //For implicit conversions like converting RDDs to DataFrames
    // The view name is the first space-separated word after the first lowercase "from" plus one
    // character, e.g. "select userId, uuid from users where x" gives "users", so the query runs
    // against userInfo.
    val tableName=sqlQueryForPremiumUsers.substring(sqlQueryForPremiumUsers.indexOf("from")+5).split(" ")(0).trim
    userInfo.createOrReplaceTempView(tableName)
    // The query's result must contain USERID and uuid columns.
    premiumcluster=spark.sql(sqlQueryForPremiumUsers).select(USERID, "uuid")
    // The left anti join keeps only pairs absent from the premium set, so the two clusters never
    // overlap.
    val nonpremiumcluster=userInfo.select(USERID, "uuid").join(premiumcluster,Seq(USERID, "uuid"),"left_anti")
    userClusters=UnionFunctions.union(premiumcluster.select(USERID, "uuid").withColumn(CLUSTERID, lit("cluster1")).withColumn("clusterFeatures",lit("premiumcluster")),
      nonpremiumcluster.select(USERID, "uuid").withColumn(CLUSTERID, lit("cluster0")).withColumn("clusterFeatures",lit("nonpremiumcluster")))
    userClusters=userClusters.withColumn("Algorithm",lit(clusteringAlgoName))
  }

  def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/$UserClusterMapping", userClusters)
    //overwrite in common location too
    if(taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/storefront/processed"){
      HdfsUtils.copy(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/$UserClusterMapping",
        s"/data/ecomm/storefront/processed/segmentationFiles/$clusteringAlgoName/$UserClusterMapping")
    }
  }
}
