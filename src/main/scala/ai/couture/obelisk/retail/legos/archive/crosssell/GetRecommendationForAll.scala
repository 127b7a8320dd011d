/*
 * Builds a cross-sell list for every product by topping up an existing bought-together list with
 * products from related clusters. setArguments, load, doTransformations and save must run in that
 * order, because each reads the mutable fields the previous one fills. Recent new-purchase
 * checkouts rank products by popularity inside each cluster, and cluster-level recommendations
 * pick related clusters. The resulting product pairs that are not already in the existing list are
 * appended after it, reranked per source product, scored and saved.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, datediff, lit, row_number}

object GetRecommendationForAll extends ArgumentsSetterUtils with BaseBlocks {

  var boughtTogether: DataFrame = _
  var interactionsDB: DataFrame = _
  var outputDF: DataFrame = _
  var productClusters: DataFrame = _
  var clusterRecoms: DataFrame = _

  var lastmanydates: Int = _
  var numrecom: Int = _
  var date: String = _

  override def setArguments(): Unit = {

    lastmanydates = setArgument("past_many_dates", 30)
    numrecom = setArgument("number_of_products_to_recommend", 30)
    // The string "None" marks an unset date; it is replaced by currDate.
    date = setArgument("date", "None")

    if(date == "None")
      date = currDate

  }

  override def load(): Unit = {

    productClusters = ParquetToDF.getDF(setInputPath("product_clusters", taskConfigs))
      .select("productid","clusterid")

    boughtTogether = ParquetToDF.getDF(setInputPath("Final_RecommendationList", taskConfigs))

    // Keeps checkouts from `date` back to lastmanydates days before it, both ends included; with
    // the default of 30 that is 31 calendar days.
    interactionsDB = ParquetToDF.getDF(setInputPath("interactionsDB", taskConfigs))
      .filter(col("event") === "Checkout")
      .filter(col("purchase") === "New")
      .withColumn("datediff",datediff(lit(date),col("date")))
      .filter(col("datediff") >= 0 && col("datediff") <= lastmanydates)
      .drop("datediff")

    // The cluster-level file stores cluster ids in its product columns, so they are renamed to
    // join on clusterid and sp_clusterid.
    clusterRecoms = ParquetToDF.getDF(setInputPath("clusters_level_recommendation", taskConfigs))
      .withColumnRenamed("productid","clusterid")
      .withColumnRenamed("sp_productid","sp_clusterid")
  }

  override def doTransformations(): Unit = {

    val wcl = Window.partitionBy("brickid","sp_brickid","brickrank","clusterid").orderBy(col("netscore").desc)
    val wcltop = Window.partitionBy("clusterid").orderBy(col("ordercount").desc)
    val wallfinal = Window.partitionBy("brickid","sp_brickid","brickrank","productid").orderBy("inclrank","clrank")
    val wfile = Window.partitionBy("brickid","sp_brickid","brickrank","productid").orderBy("filerank","finalrank")

    // Counts distinct (userid, date) pairs, so one user buying a product twice on the same day
    // adds only 1.
    val gabought = interactionsDB
      .groupBy("productid")
      .agg(countDistinct("userid", "date").as("ordercount"))

    val topincluster = productClusters
      .join(gabought,"productid")
      .withColumn("inclrank",row_number().over(wcltop)).filter(col("inclrank") <= numrecom)

    // Keeps at most 16 related clusters per source cluster and brick combination, highest netscore
    // first.
    val topcl = clusterRecoms.withColumn("clrank",row_number().over(wcl)).filter(col("clrank") <= 16)
      .select("brickid","sp_brickid","brickrank","clusterid","sp_clusterid","clrank").distinct()

    val topForAll = topcl.join(productClusters,"clusterid")
      .join(topincluster.withColumnRenamed("productid","sp_productid").withColumnRenamed("clusterid","sp_clusterid"),"sp_clusterid")
      .withColumn("finalrank",row_number().over(wallfinal)).filter(col("finalrank") <= numrecom)

    // Left anti join drops candidate pairs already present in the existing list, so no pair
    // appears twice after the union.
    val onlynot = topForAll.join(boughtTogether.drop("netscore","finalrank")
      ,Seq("brickid","sp_brickid","brickrank","productid","sp_productid"),"leftanti")

    // Existing recommendations come first, cluster-based ones fill the remaining slots
    val notthereprods = boughtTogether.withColumn("filerank",lit(1))
      .select("brickid","sp_brickid","brickrank","productid","sp_productid","finalrank","filerank")
      .union(onlynot.withColumn("filerank",lit(2))
        .select("brickid","sp_brickid","brickrank","productid","sp_productid","finalrank","filerank"))

    // filerank 1 sorts existing recommendations ahead of cluster candidates. netscore is 1/rank,
    // so rank 1 gives 1.0 and rank 4 gives 0.25.
    outputDF = notthereprods.withColumn("rank",row_number().over(wfile))
      .filter(col("rank") <= numrecom)
      .withColumn("netscore",lit(1.0)/col("rank"))
      .select("brickid","sp_brickid","brickrank","productid","sp_productid","netscore").distinct()

  }

  override def save(): Unit = DFToParquet.putDF(setOutputPath("Final_RecommendationList_all_products",
    "Final_Recomm_list",taskConfigs), outputDF)
}
