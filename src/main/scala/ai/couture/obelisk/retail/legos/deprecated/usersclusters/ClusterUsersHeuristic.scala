/*
 * Groups users into numClusters equal-width bands by the Euclidean norm of their weighted l, a, b
 * values, min-max scaled to [0, 1]. setArguments reads the band count, load reads the weighted
 * features, doTransformations labels each user and summarises cluster sizes, and save writes
 * labelled users as Parquet and the summary as CSV. The shared vars carry data between these
 * steps, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions.{col, countDistinct, desc, lit, max, min, row_number, sqrt, when}
import org.apache.spark.sql.DataFrame

object ClusterUsersHeuristic extends ArgumentsSetterUtils with BaseBlocks{

  var userClusters: DataFrame = _
  var userClusterDescription: DataFrame = _
  var userwightedfeatures: DataFrame=_
  var numClusters: Int = _
  var relevancyCol: String =_
  override def setArguments(): Unit = {
    // Defaults to 60 bands when num_clusters is not supplied.
    numClusters = setArgument("num_clusters", 60)
  }

  override def load(): Unit = {
    relevancyCol = "aggquantity_item_purchased_by_user"
    userwightedfeatures = ParquetToDF.getDF(setInputPath("userwightedfeatures"))
  }

  override def doTransformations(): Unit = {
    // Euclidean norm of the weighted l, a, b values
    userwightedfeatures=userwightedfeatures.withColumn("row",sqrt(col("weightedlvalue")*col("weightedlvalue") + col("weightedavalue")*col("weightedavalue") + col("weightedbvalue")*col("weightedbvalue")))
      .withColumn(Constants.STANDARD_COL_NAMES.PREDICTION,lit("cluster_1"))

    // The single min and max are collected to the driver and used as constants to scale every norm
    // into [0, 1].
    val minvalue = userwightedfeatures.agg(min("row")).collect()(0)(0).toString.toDouble
    val maxvalue = userwightedfeatures.agg(max("row")).collect()(0)(0).toString.toDouble

    // Min-max normalisation of the norm into [0, 1]
    userwightedfeatures = userwightedfeatures
      .withColumn("row", (col("row") - minvalue) / (maxvalue - minvalue))

    val totalCount = this.numClusters
    var lowLimit = 0
    var highLimit = 1
    var clusterNumber = 0

    // Assign each user to one of numClusters equal-width buckets of the normalised value
    while (highLimit <= totalCount){
      print("LL:",lowLimit," HL:",highLimit)
      // Band i covers (i/n, (i+1)/n] and is labelled cluster_i; for example with n=60 a value of
      // 0.5 falls in (29/60, 30/60] and gets cluster_29, while a value of exactly 0 matches no
      // band and keeps the default label.
      userwightedfeatures=userwightedfeatures.withColumn(Constants.STANDARD_COL_NAMES.PREDICTION,when(col("row") <= 1.0*(highLimit)/(this.numClusters) && col("row") > 1.0*(lowLimit)/(this.numClusters), (("cluster"+lit("_")+clusterNumber)))
      .otherwise(col(Constants.STANDARD_COL_NAMES.PREDICTION)))
      lowLimit = lowLimit+1
      highLimit = highLimit+1
      clusterNumber = clusterNumber + 1
    }

    userClusterDescription = userwightedfeatures
      .groupBy(col(Constants.STANDARD_COL_NAMES.PREDICTION))
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("userCount")).sort(desc("userCount"))
    import org.apache.spark.sql.expressions.Window
    // The window has no partitioning, so rn ranks all clusters globally, with 1 for the cluster
    // with the most users.
    val myWindow = Window.orderBy(desc("userCount"))
    userClusterDescription=userClusterDescription.withColumn("rn", row_number.over(myWindow))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("clustersoutput","heuristiclustersoutput"), userwightedfeatures)
    DFToCSV.putDF(setOutputPath("clustersoutputdescription","heuristicclustersoutputdescription"), userClusterDescription)
  }
}
