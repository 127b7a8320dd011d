/*
 * Measures how much of each user's test-period purchase quantity falls on items assigned to the
 * user's own cluster, then averages that share and its complement under one algorithm label. The
 * fields carry data between phases, so setArguments, load, doTransformations and save must run in
 * that order. load reads the user clusters, the test purchases and the item clusters.
 * doTransformations joins them, keeping per-user shares in testrelevancydatadetail and replacing
 * testrelevancydata with the averages. save appends both frames as CSV.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions._

object GenerateAccuracyMetric extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * testrelevancydata is reassigned twice in doTransformations, so its contents depend on which
   * phase has run.
   */
  var assignusercluster,testrelevancydata,assignproductcluster,withinmetric,testrelevancydatadetail: DataFrame = _
  var `repeatedusertreshold`,`numClusters`: Int = _
  var `algorithmname`, `relevancyCol`: String = _

  override def setArguments(): Unit = {
    `repeatedusertreshold` = setArgument("repeatedusertreshold", 2)
    `numClusters` = setArgument("num_clusters", 60)
    `algorithmname` = setArgument("algorithm_name","algoname") + "_"+`repeatedusertreshold` +"_"+ `numClusters`
  }

  override def load(): Unit = {
    relevancyCol = "aggquantity_item_purchased_by_user"
    // Clusters are rebuilt from user/prediction pairs, so a user listed under several clusters
    // keeps one row per cluster.
    assignusercluster = ParquetToDF.getDF(setInputPath("clustersoutput", taskConfigs))
                                   .select(USERID,PREDICTION)
                                   .distinct()
                                   .withColumnRenamed(PREDICTION,CLUSTERID)
    testrelevancydata = ParquetToDF.getDF(setInputPath("usertestrelevancydata", taskConfigs))
                                   .select(USERID,ITEM_ID,"aggquantity_item_purchased_by_user","totalquanitypurchasedbyuser")
    assignproductcluster = ParquetToDF.getDF(setInputPath("assignproductcluster", taskConfigs))
                                      .select(ITEM_ID,PREDICTION)
                                      .toDF("clusteritemid",CLUSTERID)
                                      .distinct()
  }

  override def doTransformations(): Unit = {
    // Inner joins keep only purchases of items in the buyer's own cluster; users without a cluster
    // and out-of-cluster items drop out.
    withinmetric = testrelevancydata
                         .join(assignusercluster,Seq(USERID))
                         .join(assignproductcluster,assignproductcluster(CLUSTERID) === assignusercluster(CLUSTERID) && assignproductcluster("clusteritemid") === testrelevancydata(ITEM_ID))
                         .select(testrelevancydata(USERID).as(USERID),
                              testrelevancydata(ITEM_ID).as(ITEM_ID),
                              assignproductcluster(CLUSTERID).as(CLUSTERID),
                              testrelevancydata("aggquantity_item_purchased_by_user").as("aggquantity_item_purchased_by_user"),
                              testrelevancydata("totalquanitypurchasedbyuser").as("totalquanitypurchasedbyuser"))

    // Users with no in-cluster purchase get no row here, so the later inner join leaves them out.
    val commonitems = withinmetric
                            .groupBy(USERID)
                            .agg(sum("aggquantity_item_purchased_by_user").as("totalcommonitemsquantity"))

    // share of each user's purchased quantity that falls inside the user's own cluster
    testrelevancydata = testrelevancydata.select(USERID,"totalquanitypurchasedbyuser")
                                         .distinct()
                                         .join(commonitems,Seq(USERID))
                                         .withColumn("intracluster",col("totalcommonitemsquantity")/col("totalquanitypurchasedbyuser"))
                                         .na
                                         .fill(0,Seq("intracluster"))
                                         .withColumn("intercluster",lit(1)-col("intracluster"))
                                         .withColumn(ALGORITHM,lit(`algorithmname`))

    // Per-user rows are kept before the aggregation below replaces testrelevancydata.
    testrelevancydatadetail = testrelevancydata

    // The algorithm column holds a single literal, so this yields one summary row.
    testrelevancydata = testrelevancydata
                         .groupBy(ALGORITHM)
                         .agg(avg("intercluster").as("avgintercluster"),
                                        avg("intracluster").as("avgintracluster"))
  }

  override def save(): Unit = {
    // The detail output goes to the configured path plus "detail". Append mode adds rows on each
    // run.
    DFToCSV.putDF(setOutputPath("accuracymetric","accuracymetricdetail",taskConfigs) +"detail", testrelevancydatadetail, saveMode = SaveMode.Append)
    // repartition(1) writes the summary as a single CSV part file.
    DFToCSV.putDF(setOutputPath("accuracymetric","accuracymetric",taskConfigs), testrelevancydata.repartition(1), saveMode = SaveMode.Append)
  }

}
