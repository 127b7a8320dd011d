/*
 * Turns product-level checkout interactions into cluster-level ones and builds a matching
 * cluster-to-similar-group mapping. load reads new checkouts from a recent date window,
 * product-to-cluster assignments and live product mappings. doTransformations joins both sources
 * to the clusters and writes each cluster id into the column name the product data used. save
 * writes both results as Parquet. Each step reads fields set by the step before it, so
 * setArguments must run before load.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object ReplaceProductWithCluster extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDB: DataFrame = _
  var itemClusters: DataFrame = _
  var productOptionMapper : DataFrame =_

  var clusteredinteractionDB: DataFrame = _
  var clusteredProductOptionMapper : DataFrame = _
  /**
   * Window size in days, counted back from date.
   */
  var lastmanydates : Int = _
  var date: String = _

  //Read the job arguments; the reference date falls back to the current date
  override def setArguments(): Unit = {
    lastmanydates = setArgument("past_many_dates", 30)
    date =setArgument("date", "None")
    if (date=="None") date = currDate
  }

  override def load(): Unit = {
    // Keeps rows 0 to lastmanydates days before date; with 30, a row 31 days old or dated after
    // date is dropped.
    interactionsDB = ParquetToDF.getDF(setInputPath("interactionsDB"))
      .filter(col("event") === "Checkout")
      .filter(col("purchase") === "New")
      .withColumn("datediff",datediff(lit(date), col("date")))
      .filter(col("datediff")>= 0 && col("datediff") <= lastmanydates)
      .drop("datediff")

    itemClusters = ParquetToDF.getDF(setInputPath("item_clusters")).select("productid","clusterid")
    // itemid is renamed to productid so the later join with itemClusters matches on it.
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper"))
      .filter(col("livestatus") === 1)
      .withColumnRenamed("itemid","productid")
      .select("productid", "similargrouplevel").distinct()
  }

  override def doTransformations(): Unit = {
    // Every column except productid and quantity becomes a grouping key, so rows that differ only
    // by product within one cluster collapse into one row.
    val cols=interactionsDB.columns.filter(x=> x!= "productid" && x!="quantity")
   // The inner join drops interactions whose product has no cluster.
   clusteredinteractionDB = interactionsDB.join(itemClusters,"productid")
     .groupBy("clusterid",cols:_*).agg(sum(STANDARD_COL_NAMES.QUANTITY).as(STANDARD_COL_NAMES.QUANTITY))
      .withColumnRenamed("clusterid","productid")

    //Map each cluster to the similar group levels of its products, marked as live
    clusteredProductOptionMapper =itemClusters
      .join(productOptionMapper.select(PRODUCTID,SIMILAR_GROUP_LEVEL).distinct,PRODUCTID)
      .select("clusterid",SIMILAR_GROUP_LEVEL).distinct.withColumnRenamed("clusterid","itemid")
      .withColumn("livestatus",lit(1))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("clustered_interactionDB","clustered_interactionDB"),clusteredinteractionDB)
    // The cluster mapping is written under the cluster_bricks output name.
    DFToParquet.putDF(setOutputPath("cluster_bricks","cluster_bricks"),clusteredProductOptionMapper)
  }

}
