/*
 * Scores a user clustering by how purchasing users spread across its clusters, using base-2
 * Shannon entropy. setArguments must run before load, because load tags every row with
 * algorithmname, which setArguments builds. doTransformations joins the cluster assignments to the
 * test purchase data and derives two scores: a product-level score, where higher means each item's
 * buyers sit in fewer clusters, and a cluster-level score, where higher means clusters are more
 * even in size. Each score and several intermediate tables are appended as CSV, then the two
 * scores are read back and multiplied into a combined score.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode}

object GenerateEvaluationMetric extends ArgumentsSetterUtils with BaseBlocks {

  // input
  var assignusercluster: DataFrame = _
  var testrelevancydata: DataFrame = _

  var relevancyCol: String = ""
  var algorithmname: String = ""
  /**
   * Used only as part of algorithmname, so runs with different thresholds are written as different
   * algorithms.
   */
  var repeatedusertreshold:Int = 2
  var numClusters: Int = _

  override def setArguments(): Unit = {
    repeatedusertreshold=setArgument("repeatedusertreshold", 2, args=taskConfigs)
    numClusters = setArgument("num_clusters", 60, args = taskConfigs)
    // With the defaults this gives "algoname_2_60", which becomes the ALGORITHM value that every
    // later groupBy and join keys on.
    algorithmname =  setArgument("algorithm_name", "algoname", args = taskConfigs) +"_" + repeatedusertreshold+ "_" + numClusters
  }

  def load(): Unit = {
    relevancyCol = "aggquantity_item_purchased_by_user"
    // distinct keeps one row per user and cluster pair, so the later countDistinct calls count
    // each user once per cluster.
    assignusercluster = ParquetToDF.getDF(setInputPath("clustersoutput", taskConfigs))
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PREDICTION)
      .distinct
      .withColumnRenamed(STANDARD_COL_NAMES.PREDICTION, STANDARD_COL_NAMES.CLUSTERID)
      .withColumn(STANDARD_COL_NAMES.ALGORITHM, lit(algorithmname))

    testrelevancydata = ParquetToDF.getDF(setInputPath("usertestrelevancydata", taskConfigs))
  }

  def doTransformations(): Unit ={
    // The inner join drops clustered users with no test relevancy rows, so every later count
    // covers only users who appear in both inputs.
    assignusercluster=assignusercluster.join(testrelevancydata,Seq(STANDARD_COL_NAMES.USERID))
    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs) + "/intermediate1", assignusercluster.repartition(1), saveMode = SaveMode.Append)

    val purchasingUsersPerProductPerCluster=assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM,STANDARD_COL_NAMES.ITEM_ID,
      STANDARD_COL_NAMES.CLUSTERID).agg(countDistinct(STANDARD_COL_NAMES.USERID).alias("numUsersPerCluster"))

    val purchasingUsersPerProductAcrossAllClusters=assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM,STANDARD_COL_NAMES.ITEM_ID)
      .agg(countDistinct(STANDARD_COL_NAMES.USERID).alias("numUsersAcrossAllClusters"))

    // Each row's fraction is that cluster's share of the item's buyers, and its term is
    // -p·log2(p). For example, with 3 buyers in cluster A and 1 in cluster B, p is 0.75 and 0.25,
    // the terms are about 0.311 and 0.5, and their sum is about 0.811. A zero fraction gives a
    // term of 0 rather than a log of zero.
    val purchasingUsersPerProduct=purchasingUsersPerProductPerCluster
      .join(purchasingUsersPerProductAcrossAllClusters,Seq(STANDARD_COL_NAMES.ALGORITHM,STANDARD_COL_NAMES.ITEM_ID),"left")
      .na.fill(0L,Seq("numUsersPerCluster","numUsersAcrossAllClusters"))
      .withColumn("purchasingUserFraction",when(col("numUsersAcrossAllClusters") >0,
        col("numUsersPerCluster")/col("numUsersAcrossAllClusters")).otherwise(lit(0)))
      .withColumn("ShanonEntropyTerm",when(col("purchasingUserFraction") >0,
        lit(-1.0)* col("purchasingUserFraction")* log(2.0,"purchasingUserFraction")).otherwise(lit(0)))

    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs) + "/intermediate2", purchasingUsersPerProduct.repartition(1), saveMode = SaveMode.Append)

    // The maximum entropy is -log2(1/K), which is log2(K) for K distinct clusters. For example, K
    // = 4 gives 2 and K = 1 gives 0.
    val numClustersPerAlgo=assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM).agg(countDistinct(STANDARD_COL_NAMES.CLUSTERID)
      .alias("totalNumClusters")).withColumn("maxEntropyPerProduct",lit(-1.0)*log(2.0,lit(1.0)/col("totalNumClusters")))

    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs) + "/intermediate3", numClustersPerAlgo.repartition(1), saveMode = SaveMode.Append)

    // weights for products
    val productAlgoLevelBookedRevenueDF = assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.ITEM_ID)
      .agg(sum(col(relevancyCol))
        .as("productAlgoLevel"+relevancyCol))

    val algoLevelBookedRevenueDF = assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM)
      .agg(sum(col(relevancyCol)).as("algoLevel"+relevancyCol))

    // Each item's weight is its summed purchase quantity divided by the algorithm's total, so the
    // weights within one algorithm add up to 1.
    val  productLeveWeightDF= productAlgoLevelBookedRevenueDF.join(broadcast(algoLevelBookedRevenueDF),Seq(STANDARD_COL_NAMES.ALGORITHM),"left")
      .withColumn("ProductWeight",col("productAlgoLevel"+relevancyCol)/col("algoLevel"+relevancyCol))

    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs) + "/intermediate4", productLeveWeightDF.repartition(1), saveMode = SaveMode.Append)

    // Computes the weighted mean of per-item entropies, divided by the maximum and subtracted from
    // 1. Taking 0.811 as the mean with K = 4 gives 1 - 0.811/2 ≈ 0.59. When the maximum is not
    // positive (a single cluster), the score is 1. Items with no weight are filled with 0 and so
    // add nothing.
    val productLevelEntropyDF=purchasingUsersPerProduct.groupBy(STANDARD_COL_NAMES.ALGORITHM,STANDARD_COL_NAMES.ITEM_ID)
      .agg(sum("ShanonEntropyTerm").alias("ShanonEntropyPerProduct"))
      .join(productLeveWeightDF.select(STANDARD_COL_NAMES.ALGORITHM,STANDARD_COL_NAMES.ITEM_ID,"ProductWeight"),
        Seq(STANDARD_COL_NAMES.ALGORITHM,STANDARD_COL_NAMES.ITEM_ID),"left")
      .na.fill(0L,Seq("ProductWeight"))
      .withColumn("WeightedShanonEntropyPerProduct",col("ShanonEntropyPerProduct")*col("ProductWeight"))
      .groupBy(STANDARD_COL_NAMES.ALGORITHM)
      .agg(sum("WeightedShanonEntropyPerProduct").alias("AvgShanonEntropyPerProduct"),sum("ProductWeight").alias("SumProductWeight"))
      .join(numClustersPerAlgo,Seq(STANDARD_COL_NAMES.ALGORITHM),"left")
      .withColumn("NormalizedEntropyScore", when(col("maxEntropyPerProduct") >0 ,
        lit(1) - col("AvgShanonEntropyPerProduct") / col("maxEntropyPerProduct")).otherwise(lit(1)))
      .withColumnRenamed("AvgShanonEntropyPerProduct","ProductLevelAvgShanonEntropy")
      .withColumnRenamed("maxEntropyPerProduct","ProductLevelMaxEntropy")
      .withColumnRenamed("NormalizedEntropyScore","ProductLevelNormalizedEntropyScore")

    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs)+"/productLevelEntropyDF/",productLevelEntropyDF.repartition(1), saveMode = SaveMode.Append)

    val purchasingUsersPerCluster = assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM,
      STANDARD_COL_NAMES.CLUSTERID).agg(countDistinct(STANDARD_COL_NAMES.USERID).alias("numUsersPerCluster"))

    val purchasingUsersAcrossAllClusters = assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM)
      .agg(countDistinct(STANDARD_COL_NAMES.USERID).alias("numUsersAcrossAllClusters"))

    // Computes the same fraction and entropy terms as above, but over cluster sizes: each
    // cluster's share of all joined users for the algorithm.
    val purchasingUsersDistribution = purchasingUsersPerCluster
      .join(purchasingUsersAcrossAllClusters,Seq(STANDARD_COL_NAMES.ALGORITHM),"left")
      .na.fill(0L,Seq("numUsersPerCluster","numUsersAcrossAllClusters"))
      .withColumn("purchasingUserFraction",when(col("numUsersAcrossAllClusters") >0,
        col("numUsersPerCluster")/col("numUsersAcrossAllClusters")).otherwise(lit(0)))
      .withColumn("ShanonEntropyTerm",when(col("purchasingUserFraction")>0,
        lit(-1.0)* col("purchasingUserFraction")* log(2.0,"purchasingUserFraction")).otherwise(lit(0)))

    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs) + "/intermediate5", purchasingUsersDistribution.repartition(1), saveMode = SaveMode.Append)

    val numClustersPerAlgorithm = assignusercluster.groupBy(STANDARD_COL_NAMES.ALGORITHM).agg(countDistinct("clusterid")
      .alias("totalNumClusters")).withColumn("maxEntropy",lit(-1.0) * log(2.0, lit(1.0) / col("totalNumClusters")))

    // This score is entropy divided by the maximum, not one minus it. For example, four equal
    // clusters give 2/2 = 1. When the maximum is not positive, the score is 0.
    val clusterLevelEntropyDF=purchasingUsersDistribution.groupBy(STANDARD_COL_NAMES.ALGORITHM)
      .agg(sum("ShanonEntropyTerm").alias("ShanonEntropyPerCluster"))
      .join(numClustersPerAlgorithm,Seq(STANDARD_COL_NAMES.ALGORITHM),"left")
      .withColumn("NormalizedEntropyScore", when (col("maxEntropy") > 0, col("ShanonEntropyPerCluster") / col("maxEntropy")).otherwise(lit(0)))
      .withColumnRenamed("ShanonEntropyPerCluster","ClusterLevelShanonEntropy")
      .withColumnRenamed("maxEntropy","ClusterLevelMaxEntropy")
      .withColumnRenamed("NormalizedEntropyScore","ClusterLevelNormalizedEntropyScore")

    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs)+ "/clusterLevelEntropyDF/",clusterLevelEntropyDF.repartition(1), saveMode = SaveMode.Append)

    val clusterLevelEntropyDFpath=setOutputPath("clusteringRelatedMetrics", "",taskConfigs)+"/clusterLevelEntropyDF/"
    val productLevelEntropyDFpath=setOutputPath("clusteringRelatedMetrics", "",taskConfigs)+"/productLevelEntropyDF/"

    // Both directories were written with SaveMode.Append, so reading them back returns rows from
    // every earlier run as well as this one.
    val productLevelEntropyDF1= CSVToDF.getDF(productLevelEntropyDFpath)
    val clusterLevelEntropyDF1= CSVToDF.getDF(clusterLevelEntropyDFpath)

    // The join pairs rows on algorithm and cluster count. Because the combined score multiplies
    // the two normalized scores, a zero in either one makes it zero.
    val entropyDF= productLevelEntropyDF1.join(clusterLevelEntropyDF1, Seq(STANDARD_COL_NAMES.ALGORITHM,"totalNumClusters"))
      .withColumn("CombinedEntropyScore",col("ProductLevelNormalizedEntropyScore") * col("ClusterLevelNormalizedEntropyScore"))

    // Unlike the other writes, this one passes no save mode.
    DFToCSV.putDF(setOutputPath("clusteringRelatedMetrics", "",taskConfigs)+"/entropyDF/",entropyDF.repartition(1))
  }

  /**
   * Left empty; all output is written inside doTransformations.
   */
  def save(): Unit ={}

}
