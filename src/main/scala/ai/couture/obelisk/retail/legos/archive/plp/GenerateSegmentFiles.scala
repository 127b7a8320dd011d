/*
 * Writes product score files for each store and segment. load reads cluster product ranks for one
 * clustering algorithm, product-to-catalog ids and one store's catalog. doTransformations joins
 * these, renumbers ranks within each store and segment, and turns ranks into scores between 0 and
 * 1. save writes one Parquet output per store and segment pair. The steps share the object's
 * DataFrame fields, so setArguments, load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, lit, row_number, when}

object GenerateSegmentFiles extends ArgumentsSetterUtils with BaseBlocksRevised {

  var productRankPerCluster, productAttributes, storeCatalog, globalPLP, storeClusterProductRank: DataFrame = _
  var singletonClusteringAlgoName, clusteringAlgoName: String = _

  def setArguments(): Unit = {
     clusteringAlgoName = setArgument("clusteringAlgoName", HyperParams.PLPRecommendationConstants.defaultClusteringAlgo)
     singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
  }

  override def load(): Unit = {
        // Only rows for the configured algorithm are kept. cluster1 becomes premium and every
        // other cluster id becomes nonpremium, so later steps see at most these two segments.
        productRankPerCluster = ParquetToDF.getDF("/data/ecomm/acme/processed/perclusterProductRank")
                                .where(col("Algorithm") === lit(clusteringAlgoName))
                                .withColumn(STANDARD_COL_NAMES.CLUSTERID, when(col(STANDARD_COL_NAMES.CLUSTERID) === "cluster1", lit("premium")).otherwise("nonpremium"))
                                .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.CLUSTERID, "productrank").distinct().persist
        productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).withColumnRenamed("itemid", "productid").withColumnRenamed("similargrouplevel", "brickid")
                            .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CATALOGID).distinct
        storeCatalog = ParquetToDF.getDF("/data/ecomm/examplestore/processed/storeCatalog").select("store", STANDARD_COL_NAMES.CATALOGID).filter(col("store") === "rilfnl").persist()
  }

  override def doTransformations(): Unit = {
    // The left join keeps products without attributes, but the inner join on catalog id then drops
    // any product whose catalog is not in the filtered store catalog.
    val storeProductRank = productRankPerCluster.join(broadcast(productAttributes), Seq(STANDARD_COL_NAMES.PRODUCTID), "left").join(broadcast(storeCatalog), Seq(STANDARD_COL_NAMES.CATALOGID))
    val w = Window.partitionBy(col("store"), col(STANDARD_COL_NAMES.CLUSTERID)).orderBy(col("productrank"))
    // row_number replaces the loaded ranks with positions 1..n within each store and segment; tied
    // productrank values get an arbitrary order.
    val storeClusterRank = storeProductRank.withColumn("productrank", row_number.over(w)).persist
    val numPrductsPerStoreCluster = storeClusterRank.groupBy("store",STANDARD_COL_NAMES.CLUSTERID).agg(org.apache.spark.sql.functions.countDistinct("productid").as("productCount"))
    storeClusterProductRank = storeClusterRank.join(numPrductsPerStoreCluster, Seq("store", STANDARD_COL_NAMES.CLUSTERID), "left")
                              .withColumn("score", (col("productCount") - col("productrank")) / col("productCount"))
                              .drop("productCount").persist
  }

  def save(): Unit = {
    // Earlier outputs are cleared first, so a store or segment that is no longer produced leaves
    // no stale directory.
    HdfsUtils.delete("/data/ecomm/examplestore/processed/experiments");
    // Stores and segments are collected to the driver, and each pair runs its own filter and write
    // to experiments/store/cluster.
    val stores = storeCatalog.select("store").distinct.collect.map(_.getString(0))
    val clusters = productRankPerCluster.select(STANDARD_COL_NAMES.CLUSTERID).distinct.collect.map(_.getString(0))
    for(store <- stores){
      for(cluster <-clusters){
        val storeProductScores = storeClusterProductRank.filter(col("store") === store && col(STANDARD_COL_NAMES.CLUSTERID) === cluster ).select(STANDARD_COL_NAMES.PRODUCTID, "score")
        DFToParquet.putDF("/data/ecomm/examplestore/processed/experiments" + "/" + store + "/" + cluster, storeProductScores)
      }
    }
    storeClusterProductRank.unpersist(); productRankPerCluster.unpersist()
  }
}
