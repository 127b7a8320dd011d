package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.junit.Assert._
import org.junit.{Before, Test}

/** The ajio PLP segment files, their JSON output and the SOLR boosting-score rankings through the legos MainClass on made data. */
class LegosPlpSegmentsTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  @Test
  def segmentFilesAndBoostingRankings(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("sgin")
    val out = java.nio.file.Paths.get("/data/ecomm/ajio/processed/ajioplp")
    Seq(("p1", "b1", "c1"), ("p2", "b1", "c1"), ("p3", "b1", "c9"), ("p4", "b2", "c1"), ("p9", "b1", "c1"))
      .toDF("itemid", "similargrouplevel", "catalogid").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    Seq(("rilfnl", "c1"), ("luxe", "c1")).toDF("store", "catalogid").write.mode("overwrite").parquet("/data/ecomm/ajio/processed/storeCatalog")
    def ranks(algo: String, rows: (String, String, Int)*): Unit = rows.map { case (p, c, r) => (p, "b1", 1.0 / r, r, c, algo) }
      .toDF("productid", "brickid", "prediction", "productrank", "clusterid", "Algorithm").write.parquet(s"$in/$algo/perclusterProductRank")
    ranks("AjioGlobalRanking", ("p2", "cluster0", 1))
    ranks("AjioPremiumClustering", ("p1", "cluster1", 1), ("p2", "cluster1", 2), ("p3", "cluster1", 3), ("p1", "cluster0", 1))
    // the global and the segment rankings combined into one table and the day's history
    MainClass.main(Array(argument("CombineSegmentationOutputajio", in, in)))
    assertEquals(5L, parquet(in.resolve("perclusterProductRank")).count())
    assertEquals(5L, parquet(in.resolve("PLPHistory/2024-01-15/PLPRanking")).count())
    // the literal None leaves the global ranking out
    val segOnly = tempDir("sgonly")
    MainClass.main(Array(argument("CombineSegmentationOutputajio", in, segOnly, methodArgs = Map("singletonClusteringAlgoName" -> "None"))))
    assertEquals(4L, parquet(segOnly.resolve("perclusterProductRank")).count())
    // p9 is live in SOLR but ranked nowhere
    Seq("p9", "p1").toDF("itemid").write.parquet(s"$in/solr/2024-01-14/retrievedItemIdDF")

    MainClass.main(Array(argument("GenerateSegmentFilesajio", in, out, methodArgs = Map("solr_snap" -> s"$in/solr"))))
    def scores(cluster: String) = parquet(out.resolve(s"experiments/rilfnl/$cluster")).collect().map(r => (r.getString(0), r.getDouble(1))).toSet
    // p3's catalog is not in the store; p9 is added last with score 0
    assertEquals(Set(("p1", 1.0), ("p2", 0.0), ("p9", 0.0)), scores("premium"))
    assertEquals(Set(("p1", 1.0), ("p9", 0.0)), scores("nonpremium"))
    assertFalse(HdfsUtils.existPath(s"$out/experiments/luxe"))

    // each size variant of a scored option gets its scores per store and segment
    Seq(("p1", "p1", "p1-S"), ("p2", "p2", "p2-S"), ("p7", "p7", "p7-S")).toDF("baseitemid", "itemid", "itemskuid")
      .write.mode("overwrite").parquet(Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
    MainClass.main(Array(argument("GenerateDesiredJsonOutputajio", in, in)))
    val json = spark.read.json("/data/ecomm/ajio/processed/output/ajioplp/RelevancyOutput.json").collect()
      .map(r => r.getAs[String]("sizeVariantID") -> r.getAs[Seq[org.apache.spark.sql.Row]]("relevancyScores").flatMap(s =>
        s.getAs[Seq[org.apache.spark.sql.Row]]("storeScores").map(x => (s.getAs[String]("storeName"), x.getAs[String]("experimentName"), x.getAs[Double]("score")))).toSet).toMap
    assertEquals(Map("p1-S" -> Set(("rilfnl", "premium", 1.0), ("rilfnl", "nonpremium", 1.0)), "p2-S" -> Set(("rilfnl", "premium", 0.0))), json)
    assertEquals(Set(("rilfnl", "premium", "2"), ("rilfnl", "nonpremium", "1")),
      spark.read.option("header", true).csv("/data/ecomm/ajio/processed/output/ajioplp/finalRankingProductsAnalysis").collect()
        .map(r => (r.getString(0), r.getString(1), r.getString(2))).toSet)

    // SOLR boosting scores rank highest first, per cluster; p2 lacks the experiment's cluster1
    // ranking and p5 has no brick in the catalogue
    val base = tempDir("boost")
    Seq(("p1", Some(0.9), Some(0.2)), ("p4", Some(0.1), Some(0.3)), ("p2", Some(0.5), None), ("p5", Some(0.5), Some(0.5)))
      .toDF("colorGroup_string", "boostingScore_rilfnl_premium_product_ranking", "boostingScore_rilfnl_premiumcustexp")
      .write.parquet(s"$base/SOLRInventorySnapshot")
    Seq(("p1", "cluster0", 0.3), ("p1", "cluster1", 0.3), ("p4", "cluster0", 0.6), ("p4", "cluster1", 0.6), ("p2", "cluster0", 0.1))
      .map { case (p, c, x) => (p, "b1", c, "X", x) }.toDF("productid", "brickid", "clusterid", "Algorithm", "prediction")
      .write.parquet(s"$base/PLPRankingDiffExperiments/2024-01-15/e1/PLPRanking")
    Seq(("p1", "b1"), ("p2", "b1"), ("p4", "b2")).toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    spark.catalog.clearCache()
    val bout = tempDir("bout")
    MainClass.main(Array(argument("CombineRankingsBoostingFile", in, bout, methodArgs = Map("baseDir" -> base.toString, "experiments" -> "e1"))))
    val ranked = parquet(bout.resolve("PLPHistory/2024-01-15/PLPRanking")).collect()
      .map(r => (r.getAs[String]("Algorithm"), r.getAs[String]("clusterid"), r.getAs[String]("productid"), r.getAs[Int]("productrank")))
      .groupBy(x => (x._1, x._2)).mapValues(_.sortBy(_._4).map(_._3).toSeq)
    val order = Map("RankingByAjioboostingScore_rilfnl_premium_product_ranking" -> Seq("p1", "p4"),
      "RankingByAjioboostingScore_rilfnl_premiumcustexp" -> Seq("p4", "p1"), "e1X" -> Seq("p1", "p4"))
    assertEquals(for ((a, ps) <- order; c <- Seq("cluster0", "cluster1")) yield (a, c) -> ps, ranked.toMap)
  }

  @Test
  def newProductsSpreadOverTheTopRanks(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("rrnin")
    val out = tempDir("rrnout")
    // p4 and p5 went live in the last week; p3 goes live later, p2 has no live date
    Seq(("p1", "2023-12-01"), ("p2", ""), ("p3", "2024-01-20"), ("p4", "2024-01-12"), ("p5", "2024-01-14")).toDF("itemid", "gld")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    (1 to 5).map(i => (s"p$i", "A", "cluster0", i)).toDF("productid", "Algorithm", "clusterid", "productrank").write.parquet(s"$in/perclusterProductRank")
    MainClass.main(Array(argument("ReRankNewProducts", in, out, methodArgs = Map("endRank" -> "4"))))
    // the new products take ranks 1 and 3 of the first 4, the others keep their order
    assertEquals(Seq("p4", "p1", "p2", "p5", "p3"), parquet(out.resolve("PLPHistory/2024-01-15/PLPRanking")).collect()
      .sortBy(_.getAs[Int]("productrank")).map(_.getAs[String]("productid")).toSeq)
    assertFalse(HdfsUtils.existPath(s"$out/ProductsReRanked"))
  }
}
