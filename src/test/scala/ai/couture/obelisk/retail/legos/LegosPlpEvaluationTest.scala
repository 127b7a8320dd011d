/*
 * Runs ajio PLP tasks of the legos MainClass end to end on tiny frames and checks their outputs
 * against exact expected values. Each test first stores "2024-01-14" as the ranking init date. It
 * writes its inputs to temp folders and to the fixed /data paths the tasks read, then runs each
 * task through MainClass.main with argument(...). It reads back the parquet or CSV the task wrote,
 * mostly under PLPHistory or PLPResultsEvaluation for 2024-01-15, the day after that date. Tasks
 * within one test run in sequence, and each rewrites the /data inputs it needs just before it
 * runs.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.junit.Assert._
import org.junit.{Before, Test}

/** Store-level PLP, user clusters, rating features and folder renames of the ajio PLP on made data. */
class LegosPlpEvaluationTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  /**
   * Four tasks run one after another here: store-level ranking, user clusters per algorithm, the
   * merge limited to buyers, and the folder rename. The first three share the same in and out
   * folders.
   */
  @Test
  def storeLevelPlpAndUserClusters(): Unit = {
    import spark.implicits._
    // The ranking input and the outputs below sit under 2024-01-15, one day after this stored
    // date.
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("slin")
    val out = tempDir("slout")
    // p1 and p2 sit in catalog c1, p3 in c2, and p4 in c9, which no store lists.
    Seq(("p1", "c1"), ("p2", "c1"), ("p3", "c2"), ("p4", "c9")).toDF("itemid", "catalogid")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // Store s1 carries p1, p2 and p3 through c1 and c2, while s2 carries only p3.
    Seq(("s1", "c1"), ("s1", "c2"), ("s2", "c2")).toDF("store", "catalogid").write.mode("overwrite").parquet("/data/ecomm/ajio/processed/storeCatalog")
    Seq(("p1", "A", "cluster0", 3), ("p2", "A", "cluster0", 1), ("p3", "A", "cluster0", 2), ("p4", "A", "cluster0", 4))
      .toDF("productid", "Algorithm", "clusterid", "productrank").write.parquet(s"$in/PLPHistory/2024-01-15/PLPRanking")

    MainClass.main(Array(argument("GenerateStoreLevelPLPForUCajio", in, out, methodArgs = Map("testDate" -> "2024-01-14"))))
    // ranks restart per store, scores fall from 1 to 0 over each store's ranks; p4, in no store, drops out
    val ranks = parquet(out.resolve("PLPHistory/2024-01-15/StoreLevelPLPRanking")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[String]("store"), r.getAs[Int]("productrank"), r.getAs[Double]("score"))).toSet
    // In s1 the ranks 1, 2 and 3 map to scores 1.0, 0.5 and 0.0, which is (3 - rank) / (3 - 1). s2
    // holds a single product, and that product still scores 1.0.
    assertEquals(Set(("p2", "s1", 1, 1.0), ("p3", "s1", 2, 0.5), ("p1", "s1", 3, 0.0), ("p3", "s2", 1, 1.0)), ranks)

    // These cluster labels reappear in the S rows below; the uuid column is not part of the
    // checked output.
    Seq(("u1", "x1", "cluster2"), ("u2", "x2", "cluster1"), ("u2", "x2", "cluster1")).toDF("userid", "uuid", "clusterid")
      .write.mode("overwrite").parquet("/data/ecomm/ajio/processed/segmentationFiles/PremiumClustering/UserClusterMapping")
    // A stray file in an older day's UserClusterMapping folder; the assertion after the task
    // expects that whole folder to be gone.
    write(out.resolve("PLPHistory/2024-01-12/UserClusterMapping/old"), "x")
    // Each name given in globalalgos and segmentalgos becomes an Algorithm value in the output.
    MainClass.main(Array(argument("GenerateUserClustersForAllAlgosajio", in, out,
      methodArgs = Map("testDate" -> "2024-01-14", "globalalgos" -> "G", "segmentalgos" -> "S"))))
    // global algorithms put every user in cluster0, segment algorithms keep the users' clusters
    val clusters = parquet(out.resolve("PLPHistory/2024-01-15/UserClusterMapping")).collect()
      .map(r => (r.getAs[String]("userid"), r.getAs[String]("clusterid"), r.getAs[String]("Algorithm"))).toSet
    // Two users times two algorithms gives four rows, read from the 2024-01-15 folder although
    // testDate is 2024-01-14.
    assertEquals(Set(("u1", "cluster0", "G"), ("u2", "cluster0", "G"), ("u1", "cluster2", "S"), ("u2", "cluster1", "S")), clusters)
    assertFalse(HdfsUtils.existPath(s"$out/PLPHistory/2024-01-12/UserClusterMapping"))

    // only the users who bought on the shown day; u5 has no cluster and gets cluster0
    Seq(("u2", "p1", "Checkout", 1, "2024-01-15"), ("u5", "p1", "Checkout", 1, "2024-01-15"), ("u1", "p1", "Checkout", 1, "2024-01-10"),
      ("u1", "p1", "Checkout", 0, "2024-01-15")).toDF("userid", "productid", "event", "quantity", "date")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // The task reads from and writes to the same in folder; the buyers-only switch goes in under
    // the key consierOnlyPurchasedUsers.
    MainClass.main(Array(argument("MergeUserClusters", in, in, methodArgs = Map("testDate" -> "2024-01-14", "globalalgos" -> "G",
      "segmentalgos" -> "S", "consierOnlyPurchasedUsers" -> "true"))))
    val merged = parquet(in.resolve("PLPHistory/2024-01-15/UserClusterMapping")).collect()
      .map(r => (r.getAs[String]("userid"), r.getAs[String]("clusterid"), r.getAs[String]("Algorithm"))).toSet
    // u1 drops out: its 2024-01-10 purchase is off the day, and its purchase on the day has
    // quantity 0. u2 keeps cluster1 under S from the segmentation file, and each buyer gets
    // cluster0 under G.
    assertEquals(Set(("u2", "cluster0", "G"), ("u5", "cluster0", "G"), ("u2", "cluster1", "S"), ("u5", "cluster0", "S")), merged)

    // the folder of the day is renamed to the next free suffix
    val base = tempDir("ren")
    // The day folder and its _1 copy both exist, so the next free suffix is _2.
    HdfsUtils.createPath(s"$base/2024-01-15")
    HdfsUtils.createPath(s"$base/2024-01-15_1")
    HdfsUtils.createPath("/data/Archive/ajioplp/solrDashBoard")
    MainClass.main(Array(argument("RenameOldFolders", in, out, methodArgs = Map("baseDir" -> s"$base/2024-01-15"))))
    // No unsuffixed 2024-01-15 folder is left; it became 2024-01-15_2 beside the existing _1. The
    // comparison is an ordered Seq, so it depends on the listing order.
    assertEquals(Seq("2024-01-15_1", "2024-01-15_2"), HdfsUtils.getListOfFiles(base.toString).map(_.getName).toSeq)
  }

  @Test
  def ratingFeaturesTrainAndTest(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("rtin")
    val out = tempDir("rtout")
    // s1 and s2 are options of p1; the train cut-off is two days before the test date
    Seq(("2024-01-10", "s1", 4.0, 10), ("2024-01-14", "s1", 5.0, 12), ("2024-01-11", "s2", 3.0, 4), ("2024-01-11", "s3", 2.0, 1))
      .toDF("date", "id", "averageRating_double", "numUserRatings_int").write.parquet(s"$in/ratings")
    // s1 and s2 belong to p1 and s3 to p2, so rating rows are rolled up from options to products.
    Seq(("p1", "s1"), ("p1", "s2"), ("p2", "s3")).toDF("itemid", "itemsku").write.parquet(s"$in/mapper")
    // The inputs map ties the task's input names ratings and product_option_mapper to the folders
    // written under in.
    MainClass.main(Array(argument("GenerateRatingFeatures", in, out, inputs = Map("ratings" -> "ratings", "product_option_mapper" -> "mapper"),
      methodArgs = Map("testDate" -> "2024-01-14"))))
    def features(set: String) = parquet(out.resolve(s"RatingFeatures/$set")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[Double]("rating"), r.getAs[Double]("num_user_ratings"))).toSet
    // Train keeps rows up to 2024-01-12. For p1, s1's 2024-01-10 row (4.0, 10) and s2's row (3.0,
    // 4) average to 3.5 and 7.0; p2 takes s3's only row.
    assertEquals(Set(("p1", 3.5, 7.0), ("p2", 2.0, 1.0)), features("train"))
    // For test, s1's later 2024-01-14 row (5.0, 12) replaces its earlier one, giving (5.0 + 3.0) /
    // 2 = 4.0 and (12 + 4) / 2 = 8.0. This fits each option's latest row averaged over the
    // product's options; averaging all three p1 rows would give about 8.67 ratings.
    assertEquals(Set(("p1", 4.0, 8.0), ("p2", 2.0, 1.0)), features("test"))
  }

  @Test
  def premiumShareOfRankings(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("evin")
    Seq(("men", "foot", "shoes", "b1")).toDF("l1name", "l2name", "brickname", "similargrouplevel")
      .write.mode("overwrite").parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
    // p1's "H & M" and p3's "h_m" must both match the single premium entry below for the count of
    // 2 to hold.
    Seq(("p1", "H & M"), ("p2", "Zara"), ("p3", "h_m")).toDF("itemid", "brandname").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // A one-column CSV with the header brandname listing the premium brands.
    write(java.nio.file.Paths.get("/data/ecomm/ajio/metadata/premiumbrands.csv"), "brandname\nH&M\n")
    // The combined ranking holds all three products in brick b1; the SalesPerView target ranking
    // holds only p2.
    Seq(("p1", "cluster0", "b1", "A", 1), ("p2", "cluster0", "b1", "A", 2), ("p3", "cluster0", "b1", "A", 3))
      .toDF("productid", "clusterid", "brickid", "Algorithm", "productrank").write.parquet(s"$in/PLPHistory/2024-01-15/PLPRanking")
    Seq(("p2", "cluster0", "b1", "A", 1, "yDataSalesPerView")).toDF("productid", "clusterid", "brickid", "Algorithm", "productrank", "targetMetric")
      .write.parquet(s"$in/PLPHistory/2024-01-15/TargetMetricLevelRanking")

    // The task gets no method arguments and reads from and writes to in.
    MainClass.main(Array(argument("GenerateEvaluationMetrics", in, in)))
    // two premium products in each rank limit of the combined ranking, none in the target ranking
    val metrics = spark.read.option("header", true).csv(s"$in/PLPResultsEvaluation/2024-01-15/RankingComparisonMetrics/FractionPremiumProducts")
      .collect().map(r => (r.getAs[String]("ranking"), r.getAs[String]("rankLimit"), r.getAs[String]("PremiumProductCount").toDouble,
        r.getAs[String]("FractionPremiumProducts").toDouble)).toSet
    // The fraction divides the premium count by the rank limit, not by the number of ranked
    // products, so 2 / 100 = 0.02 at limit 100. The target ranking has no premium product and has
    // no row at all rather than a zero row.
    assertEquals(Seq(100, 1000, 5000, 10000).map(l => ("Combined", l.toString, 2.0, 2.0 / l)).toSet, metrics)
    // The ranking label SalesPerView is the targetMetric yDataSalesPerView without its yData
    // prefix, and b1 shows as the brick name shoes from the brick details.
    val bricks = spark.read.option("header", true).csv(s"$in/PLPResultsEvaluation/2024-01-15/RankingComparisonMetrics/RankwiseProductDistributionDF/brickname")
      .filter("rankLimit = 100").collect().map(r => (r.getAs[String]("ranking"), r.getAs[String]("brickname"), r.getAs[String]("ProductCount"))).toSet
    assertEquals(Set(("Combined", "shoes", "3"), ("SalesPerView", "shoes", "1")), bricks)
    // The task's temp workspace must be left empty after the run.
    assertTrue(HdfsUtils.getListOfFiles(s"$in/PLPResultsEvaluation/temp").isEmpty)
  }
}
