/*
 * Builds per-store, per-cluster product score files for PLP ranking. load reads cluster ranks for
 * the chosen algorithm, a product-to-catalog map and the rilfnl store catalog. doTransformations
 * joins these, re-numbers ranks within each store and cluster, and turns ranks into linearly
 * falling scores. It then tries to append solr-live products missing from a cluster at the bottom
 * with zero score. save writes one parquet per store and cluster; all steps share the object's
 * vars, so setArguments, load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Try

object GenerateSegmentFilesajio extends ArgumentsSetterUtils with BaseBlocksRevised {
  var productRankPerCluster: DataFrame = _
  var productAttributes: DataFrame = _
  var storeCatalog: DataFrame = _
  var globalPLP: DataFrame = _
  var storeClusterProductRank: DataFrame = _
  var purgeExtraSolrProductsDf: DataFrame = _

  var singletonClusteringAlgoName: String = _
  var clusteringAlgoName: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var solrDirPath: String = _
  var minscore: Double = _
  var maxscore: Double = _

  override def setArguments(): Unit = {
    // testDate becomes the snapshot subfolder that nullifyLiveProductsFromSolr reads under
    // solrDirPath.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    clusteringAlgoName = setArgument("clusteringAlgoName", "Ajio" + defaultClusteringAlgo)
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "AjioGlobalRanking")
    minscore = setArgument("minscore", 0.0)
    maxscore = setArgument("maxscore", 1.0)
    solrDirPath = setArgument("solr_snap", "/data/ecomm/ajio/processed/ajioplp/")
  }

  override def load(): Unit = {
    // Only rows for clusteringAlgoName are kept; cluster1 becomes premium and every other id
    // becomes nonpremium, so several source clusters can merge and their ranks can overlap until
    // doTransformations re-numbers them.
    productRankPerCluster = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/perclusterProductRank")
      .where(col("Algorithm") === lit(clusteringAlgoName))
      .withColumn(STANDARD_COL_NAMES.CLUSTERID, when(col(STANDARD_COL_NAMES.CLUSTERID) === "cluster1", lit("premium"))
        .otherwise("nonpremium"))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.CLUSTERID, "productrank")
      .distinct().persist()
    // The brick column is renamed but then dropped; only the productid-to-catalogid pairs are
    // used.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CATALOGID)
      .distinct()
    storeCatalog = ParquetToDF.getDF("/data/ecomm/ajio/processed/storeCatalog")
      .select("store", STANDARD_COL_NAMES.CATALOGID)
      .filter(col("store") === "rilfnl")
      .persist()
  }

  override def doTransformations(): Unit = {
    // The left join keeps every ranked product, but the inner join with storeCatalog then drops
    // products whose catalog is missing or not in the rilfnl store.
    val storeProductRank = productRankPerCluster.join(broadcast(productAttributes), Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .join(broadcast(storeCatalog), Seq(STANDARD_COL_NAMES.CATALOGID))
      .drop(STANDARD_COL_NAMES.CATALOGID)
      .distinct()

    // row_number replaces the source rank with 1..n per store and cluster; equal source ranks get
    // an arbitrary order.
    val storeClusterRank = storeProductRank
      .withColumn("productrank", row_number()
        .over(Window.partitionBy(col("store"), col(STANDARD_COL_NAMES.CLUSTERID)).orderBy(col("productrank")))).persist()

    // Example with minscore 0 and maxscore 1: five products in a group give rank 3 the score 1 -
    // 1*2/4 = 0.5; a one-product group would divide by zero, so it gets maxscore instead.
    val numPrductsPerStoreCluster = storeClusterRank.groupBy("store", STANDARD_COL_NAMES.CLUSTERID)
      .agg(countDistinct("productid").as("productCount"))
    // Score falls linearly from maxscore (first rank) to minscore (last rank) within each store and cluster
    storeClusterProductRank = storeClusterRank.join(numPrductsPerStoreCluster, Seq("store", STANDARD_COL_NAMES.CLUSTERID), "left")
      .withColumn("score", when((col("productCount") - lit(1)) > 0,
        (lit(maxscore) - (lit(maxscore - minscore) * (col("productrank") - lit(1)) / (col("productCount") - lit(1)))))
        .otherwise(lit(maxscore)))
      .drop("productCount")
      .persist()

    // Any failure inside the purge is swallowed by Try, and the scored frame from above is kept
    // unchanged.
    if (Try {
      purgeExtraSolrProductsDf = storeClusterProductRank.transform(nullifyLiveProductsFromSolr)
    }.isSuccess) {
      storeClusterProductRank = purgeExtraSolrProductsDf
    }

  }

  // Appends products live in solr but missing from a cluster at the lowest rank with zero score
  def nullifyLiveProductsFromSolr(df: DataFrame): DataFrame = {
    // Returned as-is if any step below throws, for example when the snapshot path is absent.
    var nullifiedDf = df
    if (Try {
      val solrLiveProducts = ParquetToDF.getDF(s"$solrDirPath/$oneDayBeforePLPRankingIsShownDate/retrievedItemIdDF")
        .select("itemid").distinct()
        .toDF(STANDARD_COL_NAMES.PRODUCTID)

      val prodBrickMap = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .select(
          col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID),
          col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as(STANDARD_COL_NAMES.BRICKID),
          col(STANDARD_COL_NAMES.CATALOGID)
        ).na.drop()
        .withColumn("rank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID).orderBy(STANDARD_COL_NAMES.BRICKID))) // Some products belong to multiple bricks and catalogIds, so only one of them is kept
        .filter(col("rank") === 1)
        .drop("rank")

      val clusters = df.select(STANDARD_COL_NAMES.CLUSTERID).distinct()
      // Pairs every live product with every cluster, and the leftanti join keeps only pairs not
      // already ranked; these get store from storeCatalog, rank Int.MaxValue and score 0.0.
      val productsTonullify = solrLiveProducts.crossJoin(broadcast(clusters))
        .join(df.select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).distinct(), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "leftanti")
        .join(prodBrickMap, Seq(STANDARD_COL_NAMES.PRODUCTID))
        .join(broadcast(storeCatalog), Seq(STANDARD_COL_NAMES.CATALOGID))
        .drop(STANDARD_COL_NAMES.CATALOGID)
        .distinct()
        .withColumn(STANDARD_COL_NAMES.PRODUCTRANK, lit(Int.MaxValue))
        .withColumn("score", lit(0.0))

      // Re-ranking after the union puts the appended rows after all existing ones; existing scores
      // are not recomputed.
      nullifiedDf = UnionFunctions.union(productsTonullify, df).withColumn(STANDARD_COL_NAMES.PRODUCTRANK, row_number().
        over(Window.partitionBy(col("store"), col(Constants.STANDARD_COL_NAMES.CLUSTERID)).orderBy(col("productrank"))))

    }.isSuccess)
      nullifiedDf
    else
      df
  }

  override def save(): Unit = {
    // Clearing experiments first stops store or cluster folders left by an earlier run from
    // surviving.
    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/experiments")
    val stores = storeCatalog.select("store").distinct.collect.map(_.getString(0))
    // Clusters come from productRankPerCluster, so they are the premium and nonpremium labels set
    // in load.
    val clusters = productRankPerCluster.select(STANDARD_COL_NAMES.CLUSTERID).distinct.collect.map(_.getString(0))
    for (store <- stores) {
      for (cluster <- clusters) {
        val storeProductScores = storeClusterProductRank.filter(col("store") === store && col(STANDARD_COL_NAMES.CLUSTERID) === cluster)
          .select(STANDARD_COL_NAMES.PRODUCTID, "score")
        // Each file holds only productid and score, one per store and cluster pair.
        DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/experiments/$store/$cluster", storeProductScores)
      }
    }
    storeClusterProductRank.unpersist()
    productRankPerCluster.unpersist()

  }
}
