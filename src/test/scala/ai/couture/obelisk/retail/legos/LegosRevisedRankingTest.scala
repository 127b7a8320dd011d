/*
 * Drives the ranking-stage tasks of MainClassRevised end to end on small made frames, one main
 * call per task, and checks each output against traced numbers. Tasks share state through the DAG
 * date object at LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_ and through fixed /data and Constants
 * paths, which each test overwrites before it calls a task. Within a test, later calls read what
 * earlier calls wrote under out: merged per-cluster ranks feed the combined history, which feeds
 * the store-level and segment outputs. So the order of calls inside a test cannot be changed.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.junit.Assert._
import org.junit.{Before, Test}

/** Merged rankings, segment files and relevance train/test data of MainClassRevised on made data. */
class LegosRevisedRankingTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  /**
   * Chains MergeRankings, CombineSegmentationOutput, GenerateSegmentFiles,
   * GenerateStoreLevelPLPForUC and GenerateDesiredJSONOutput, each reading earlier outputs, then
   * reruns CombineSegmentationOutput into a fresh directory.
   */
  @Test
  def mergedRankingsToSegmentFiles(): Unit = {
    import spark.implicits._
    // Sets the DAG date the tasks share; every history output checked below sits under
    // PLPHistory/2024-01-16, the day after it.
    HdfsUtils.writeObject("2024-01-15", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("rrin")
    val out = tempDir("rrout")
    // Writes one algorithm's ranks for one target metric and cluster to
    // in/<attr>/<algo>/perclusterProductRank, with every row in brick b1, the layout MergeRankings
    // reads.
    def ranks(algo: String, attr: String, cluster: String, rows: (String, Int)*): Unit =
      rows.map { case (p, r) => (p, "b1", cluster, r) }.toDF("productid", "brickid", "clusterid", "productrank")
        .write.parquet(s"$in/$attr/$algo/perclusterProductRank")
    for (attr <- Seq("Revenue", "NumberOfDistinctPurchasers", "NumberOfQuantitySold", "Consideration", "Conversion", "RevenueByPLPClicks")) {
      // Only for Revenue does GLRGlobalPLP rank p1 below p2, so the Revenue weight of 10 decides
      // which product wins the merge.
      if (attr == "Revenue") ranks("GLRGlobalPLP", attr, "cluster0", ("p1", 2), ("p2", 1)) else ranks("GLRGlobalPLP", attr, "cluster0", ("p1", 1), ("p2", 2))
      // PremiumClustering ranks p3 and p4 in cluster1, which no weight row covers.
      ranks("PremiumClustering", attr, "cluster1", ("p3", 1), ("p4", 2))
    }
    // UniqueScreenViews exists only for GLRGlobalPLP, giving it seven metrics against
    // PremiumClustering's six.
    ranks("GLRGlobalPLP", "UniqueScreenViews", "cluster0", ("p1", 1), ("p2", 2))
    // only revenue has a weight; the other metrics weigh 1
    Seq(("cluster0", "GLRGlobalPLP", "Revenue", 10.0)).toDF("clusterid", "Algorithm", "targetMetric", "weight")
      .write.option("header", true).csv(s"$in/weights")

    // Merging adds each metric's rank times its weight per product, and the lower sum ranks first:
    // p2 at 22 beats p1 at 26.
    MainClassRevised.main(Array(argument("MergeRankings", in, out, methodArgs = Map("testDate" -> "2024-01-15"))))
    def merged(algo: String) = parquet(out.resolve(s"$algo/perclusterProductRank")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[Int]("productrank"), r.getAs[Double]("prediction"))).toSet
    // p1: 2*10 + 6*1 = 26, p2: 1*10 + 6*2 = 22
    assertEquals(Set(("p2", 1, 22.0), ("p1", 2, 26.0)), merged("GLRGlobalPLP"))
    // With no weight for cluster1, each of p3's six rank-1 metrics adds 1 (total 6) and each of
    // p4's rank-2 metrics adds 2 (total 12).
    assertEquals(Set(("p3", 1, 6.0), ("p4", 2, 12.0)), merged("PremiumClustering"))
    // 26 rows = 7 metrics × 2 products for GLRGlobalPLP plus 6 × 2 for PremiumClustering, one row
    // per product, metric and algorithm.
    assertEquals(26L, parquet(out.resolve("PLPHistory/2024-01-16/TargetMetricLevelRanking")).count())

    // both rankings combined into the history; then the premium segment scores of the store's products
    MainClassRevised.main(Array(argument("CombineSegmentationOutput", out, out, methodArgs = Map("clusteringAlgoNames" -> "PremiumClustering",
      "testDate" -> "2024-01-15"))))
    // Input and output are both out, so the merged rankings of the previous call feed this one.
    assertEquals(Set("GLRGlobalPLP", "PremiumClustering"),
      parquet(out.resolve("PLPHistory/2024-01-16/PLPRanking")).collect().map(_.getAs[String]("Algorithm")).toSet)
    // Overwrites the shared products path so that only p3 and p4 have a catalogue; p1 and p2
    // therefore drop out of every later store-based output.
    Seq(("p3", "c1"), ("p4", "c1")).toDF("itemid", "catalogid").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // Both stores carry catalogue c1, but only the rilfnl premium file is read back.
    Seq(("rilfnl", "c1"), ("other", "c1")).toDF("store", "catalogid").write.mode("overwrite").parquet("/data/ecomm/examplestore/processed/storeCatalog")
    MainClassRevised.main(Array(argument("GenerateSegmentFiles", in, out)))
    val scores = spark.read.parquet("/data/ecomm/examplestore/processed/experiments/rilfnl/premium").collect()
      .map(r => (r.getString(0), r.getDouble(1))).toSet
    // Of the two ranked products, rank 1 scores 0.5 and rank 2 scores 0.0.
    assertEquals(Set(("p3", 0.5), ("p4", 0.0)), scores)

    // the combined history re-ranked per store; p1 and p2 are in no store
    Seq(("s1", "c1")).toDF("store", "catalogid").write.mode("overwrite").parquet("/data/ecomm/retailer/processed/storeCatalog")
    // Store s1 carries catalogue c1, so p3 and p4 are re-ranked for it with scores 1.0 and 0.0.
    MainClassRevised.main(Array(argument("GenerateStoreLevelPLPForUC", out, out, methodArgs = Map("testDate" -> "2024-01-15"))))
    assertEquals(Set(("p3", "s1", 1, 1.0), ("p4", "s1", 2, 0.0)), parquet(out.resolve("PLPHistory/2024-01-16/StoreLevelPLPRanking")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[String]("store"), r.getAs[Int]("productrank"), r.getAs[Double]("score"))).toSet)

    // each size variant of a scored option gets the option's scores per store and segment
    Seq(("p3", "p3", "p3-S"), ("p3", "p3", "p3-M"), ("p5", "p5", "p5-S")).toDF("baseitemid", "itemid", "itemskuid")
      .write.mode("overwrite").parquet(Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
    // Reads the option mapper written just above. p3's two SKUs each get its rilfnl premium score.
    // p5 has no score and p4 no SKU row, so neither appears in the JSON.
    MainClassRevised.main(Array(argument("GenerateDesiredJSONOutput", in, out)))
    val json = spark.read.json("/data/ecomm/shopco/processed/output/plp/RelevancyOutput.json").collect()
      .map(r => r.getAs[String]("sizeVariantID") -> r.getAs[Seq[org.apache.spark.sql.Row]]("relevancyScores").map(s => (s.getAs[String]("storeName"),
        s.getAs[Seq[org.apache.spark.sql.Row]]("storeScores").map(x => (x.getAs[String]("experimentName"), x.getAs[Double]("score"))))))
    assertEquals(Map("p3-S" -> Seq(("rilfnl", Seq(("premium", 0.5)))), "p3-M" -> Seq(("rilfnl", Seq(("premium", 0.5))))), json.toMap)
    // "None" leaves the singleton algorithm out
    val noSingleton = tempDir("rrnone")
    // Reads from out but writes to a fresh directory, so the PLPRanking checked below holds only
    // this call's output.
    MainClassRevised.main(Array(argument("CombineSegmentationOutput", out, noSingleton, methodArgs = Map("singletonClusteringAlgoName" -> "None",
      "clusteringAlgoNames" -> "PremiumClustering", "testDate" -> "2024-01-15"))))
    assertEquals(Set("PremiumClustering"),
      parquet(noSingleton.resolve("PLPHistory/2024-01-16/PLPRanking")).collect().map(_.getAs[String]("Algorithm")).toSet)
  }

  /**
   * The first call, with getTrainAndTest false, writes only current/test; the second, with no
   * flag, handles both train and test.
   */
  @Test
  def relevanceTrainTestColumns(): Unit = {
    import spark.implicits._
    val in = tempDir("rtcin")
    val out = tempDir("rtcout")
    // The train row carries yDataRevenue and an extra 1Other column, so the test can check which
    // columns survive.
    Seq(("p1", "c0", 1.0, 2.0, 3.0, 4.0, 0.5, 9.0)).toDF("productid", "clusterid", "1Revenue", "yDataRevenue", "1PDPCountPerDay",
      "1TotalAddToCartPerDay", "netadjustment", "1Other").write.parquet(s"$in/train")
    Seq(("p2", "c0", 5.0, 6.0, 7.0, 1.0, 9.0)).toDF("productid", "clusterid", "1Revenue", "1PDPCountPerDay",
      "1TotalAddToCartPerDay", "netadjustment", "1Other").write.parquet(s"$in/current/test")
    MainClassRevised.main(Array(argument("GenerateRelevanceTrainTestData", in, out, methodArgs = Map("getTrainAndTest" -> "false"))))
    // the revenue, PDP and add-to-cart columns are kept with the adjustment
    val test = parquet(out.resolve("current/test"))
    // 1Other is dropped, and the kept columns stay in their input order.
    assertEquals(Seq("productid", "clusterid", "1Revenue", "1PDPCountPerDay", "1TotalAddToCartPerDay", "netadjustment"), test.columns.toSeq)
    // Index 2 is 1Revenue, which passes through unchanged.
    assertEquals(5.0, test.head().getDouble(2), 0.0)

    Seq(("p2", "c0", 5.0, 6.0, 7.0, 1.0)).toDF("productid", "clusterid", "1Revenue", "1PDPCountPerDay", "1TotalAddToCartPerDay", "netadjustment")
      .write.parquet(s"$in/test")
    MainClassRevised.main(Array(argument("GenerateRelevanceTrainTestData", in, out)))
    // the train target moves to yData
    val train = parquet(out.resolve("train"))
    // yDataRevenue is renamed to yData and moved to the last column.
    assertEquals(Seq("productid", "clusterid", "1Revenue", "1PDPCountPerDay", "1TotalAddToCartPerDay", "netadjustment", "yData"), train.columns.toSeq)
    assertEquals(2.0, train.head().getAs[Double]("yData"), 0.0)
    assertEquals(1L, parquet(out.resolve("test")).count())
  }

  /**
   * Covers SegmentLevelPredictionToRanking, DetermineCurrentOptionLevelSizeAvailability and
   * GenerateCurrentTestData, which are linked only through frames under out.
   */
  @Test
  def segmentRankingAndSizeAvailability(): Unit = {
    import spark.implicits._
    val in = tempDir("sgrin")
    val out = tempDir("sgrout")
    // The singleton ranking is written under out because the segment task reads it from its own
    // output directory.
    Seq(("p1", 1, 5.0), ("p2", 2, 4.0), ("p3", 3, 3.0)).map { case (p, r, x) => (p, "b1", "GLRGlobalPLP", "cluster0", x, r) }
      .toDF("productid", "brickid", "Algorithm", "clusterid", "prediction", "productrank").write.parquet(s"$out/GLRGlobalPLP/perclusterProductRank")
    // p9 is not in the singleton ranking
    Seq(("p3", 1.0), ("p2", 0.5), ("p9", 9.0)).map { case (p, x) => (p, "b1", "cluster1", x) }.toDF("productid", "brickid", "clusterid", "prediction")
      .write.parquet(s"$in/predictions")
    // Denormalising prediction × 2 + 10 gives p3 12, p2 11 and p9 28, yet p9 still drops out
    // because it is not in the singleton ranking.
    Seq(("cluster1", 2.0, 10.0)).toDF("clusterid", "yDatastdDev", "yDatamean").write.parquet(s"$in/targetStats")
    MainClassRevised.main(Array(argument("SegmentLevelPredictionToRanking", in, out, methodArgs = Map("clusteringAlgoName" -> "PremiumClustering"))))
    // the segment's products first (12 and 11 denormalised), then the rest in singleton order
    val ranked = parquet(out.resolve("PremiumClustering/perclusterProductRank")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[String]("clusterid"), r.getAs[Int]("productrank"))).toSet
    // p1 has no segment prediction, so it follows at rank 3 in its singleton order and is
    // relabelled cluster1.
    assertEquals(Set(("p3", "cluster1", 1), ("p2", "cluster1", 2), ("p1", "cluster1", 3)), ranked)

    // the live share of a product's sizes; p2 has no size shares
    Seq(("v1", "p1", "Y", "S"), ("v2", "p1", "N", "M"), ("v3", "p1", "Y", "L"), ("v4", "p2", "Y", "S"))
      .toDF("variant", "derived_option", "article_live_flag", "size1").write.mode("overwrite").orc("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY")
    Seq(("p1", "b1"), ("p2", "b1")).toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // p1's size shares are S 0.2, M 0.5 and L 0.3; p2 has no share rows.
    Seq(("S", 0.2), ("M", 0.5), ("L", 0.3)).map { case (z, x) => ("b1", "p1", z, x) }.toDF("similargrouplevel", "itemid", "size", "productsizeshare")
      .write.mode("overwrite").parquet(Constants.BRICK_PRODUCT_PIVOTAL_SIZES_PATH)
    MainClassRevised.main(Array(argument("DetermineCurrentOptionLevelSizeAvailability", in, out)))
    val factors = parquet(out.resolve("current/ProductWithSizeAdjustmentByProduct")).collect()
      .map(r => r.getAs[String]("itemid") -> r.getAs[Double]("netadjustment")).toMap
    // p1's live variants are S and L (flag Y), so its factor is 0.2 + 0.3 = 0.5; M is not live.
    assertEquals(0.5, factors("p1"), 1e-9)
    // Without size shares, p2 falls back to 0.95.
    assertEquals(0.95, factors("p2"), 1e-9)

    // the day's purchases added to the test features; p7 is not live but was bought
    Seq(("u1", "p1", 20.0, 1), ("u2", "p1", 10.0, 2), ("u3", "p7", 5.0, 1)).toDF("userid", "productid", "booked_rev", "quantity")
      .write.parquet(s"$out/current/deltaRelevanceColXData")
    // Features of p1 and p2 from earlier days, to which the day's purchases are added.
    Seq(("p1", 100.0, 3.0, 4.0), ("p2", 50.0, 1.0, 1.0)).map { case (p, a, b, c) => (p, "cluster0", a, b, c) }
      .toDF("productid", "clusterid", "1Revenue", "1NumberOfDistinctPurchasers", "1NumberOfQuantitySold").write.parquet(s"$out/XtestRelevanceCol")
    Seq(("p2", "cluster0", 7.0)).toDF("productid", "clusterid", "1PDPCountPerDay").write.parquet(s"$out/XtestGA")
    // Both directories are out, so the task reads the delta, the features and the size factors
    // written above.
    MainClassRevised.main(Array(argument("GenerateCurrentTestData", out, out)))
    val cols = Seq("1Revenue", "1NumberOfDistinctPurchasers", "1NumberOfQuantitySold", "1PDPCountPerDay", "netadjustment")
    // For p1: revenue 100+20+10=130, purchasers 3+2=5, quantity 4+1+2=7, PDP 0 because it has no
    // GA row, factor 0.5. p7 gets only the day's purchase and the 0.95 default.
    assertEquals(Map("p1" -> Seq(130.0, 5.0, 7.0, 0.0, 0.5), "p2" -> Seq(50.0, 1.0, 1.0, 7.0, 0.95), "p7" -> Seq(5.0, 1.0, 1.0, 0.0, 0.95)),
      parquet(out.resolve("current/test")).collect().map(r => r.getAs[String]("productid") -> cols.map(c => r.getAs[Any](c).toString.toDouble)).toMap)
  }

  /**
   * Each algorithm's UserClusterMapping is read from the fixed segmentation path and tagged with
   * the algorithm's name in the combined history.
   */
  @Test
  def userSegmentsOfAllAlgorithms(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-15", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val out = tempDir("usout")
    for ((algo, cluster) <- Seq(("SegA", "cluster1"), ("SegB", "cluster0")))
      Seq(("u1", cluster, "x1")).toDF("userid", "clusterid", "uuid")
        .write.mode("overwrite").parquet(s"/data/ecomm/retailer/processed/segmentationFiles/$algo/UserClusterMapping")
    // A stale history folder from 2024-01-13, which the task is expected to delete.
    write(out.resolve("PLPHistory/2024-01-13/UserClusterMapping/old"), "x")
    MainClassRevised.main(Array(argument("CombineUserSegments", out, out, methodArgs = Map("clusteringAlgoNames" -> "SegA,SegB",
      "testDate" -> "2024-01-15"))))
    assertEquals(Set(("u1", "cluster1", "SegA"), ("u1", "cluster0", "SegB")), parquet(out.resolve("PLPHistory/2024-01-16/UserClusterMapping"))
      .collect().map(r => (r.getAs[String]("userid"), r.getAs[String]("clusterid"), r.getAs[String]("Algorithm"))).toSet)
    assertFalse(java.nio.file.Files.exists(out.resolve("PLPHistory/2024-01-13/UserClusterMapping")))
  }

  /**
   * Past predictorsCorrelations are read from PLPHistory under in, and the weights are written
   * both to in/weights and to the day's history folder.
   */
  @Test
  def rankingWeightsFromPastCorrelations(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-15", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("rwin")
    Seq(("u1", "cluster1")).toDF("userid", "clusterid").write.parquet(s"$in/segmentationFiles/PremiumClustering/UserClusterMapping")
    Seq(("u1", "p1", "Checkout", "New", "2024-01-14", 1, 10.0)).toDF("userid", "productid", "event", "purchase", "date", "quantity", "booked_rev")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "2024-01-14", 1, 1, 1)).toDF("productid", "date", "PLPClicksPerDay", "PDPCountPerDay", "TotalAddToCartPerDay")
      .write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    Seq(("u1", "p1", "2024-01-14", 1, 1, 1)).toDF("userid", "productid", "date", "PLPClicksPerDay", "PDPCountPerDay", "TotalAddToCartPerDay")
      .write.mode("overwrite").parquet(Constants.GA_USER_CLICK_DATA)
    // the median of the past days' correlations, half and half with the default weight (10 for revenue)
    for ((d, c) <- Seq(("2024-01-13", 0.6), ("2024-01-12", 0.2)))
      // Correlations from two earlier days for the same cluster, algorithm and metric.
      Seq(("cluster0", "GLRGlobalPLP", "Revenue", c, d)).toDF("clusterid", "Algorithm", "targetMetric", "correlation", "date")
        .write.option("header", true).csv(s"$in/PLPHistory/$d/predictorsCorrelations")
    // The method argument supplies the default weight for cluster0, GLRGlobalPLP and Revenue.
    MainClassRevised.main(Array(argument("GenerateRankingWeights", in, in, methodArgs = Map("testDate" -> "2024-01-15",
      "weightGLRGlobalPLPCluster0Revenue" -> "10"))))
    val weights = spark.read.option("header", true).csv(s"$in/weights").collect()
      .map(r => (r.getAs[String]("Algorithm"), r.getAs[String]("targetMetric"), r.getAs[String]("weight").toDouble)).toSeq
    // The expected median of the correlations 0.6 and 0.2 is the lower one, 0.2, so the weight is
    // 0.1 + 5 = 5.1.
    assertEquals(Seq(("GLRGlobalPLP", "Revenue", 0.2 * 0.5 + 10 * 0.5)), weights)
    assertTrue(java.nio.file.Files.exists(in.resolve("PLPHistory/2024-01-16/weights")))
  }

  /**
   * Without a clusteringAlgoName argument, the segment ranking task is expected to throw
   * IllegalArgumentException.
   */
  @Test(expected = classOf[IllegalArgumentException])
  def segmentRankingNeedsAnAlgorithmName(): Unit =
    MainClassRevised.main(Array(argument("SegmentLevelPredictionToRanking", tempDir("a"), tempDir("b"))))
}
