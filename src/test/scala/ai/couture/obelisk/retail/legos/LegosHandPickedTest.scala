package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked.HandPickedINIT
import org.junit.Assert._
import org.junit.{Before, Test}

/** The hand-picked user widget chain of the legos MainClass, from user features to the final rankings. */
class LegosHandPickedTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  @Test
  def handPickedRecommendationChain(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", HandPickedINIT, true)
    // p1 to p5 are live on every day, p6 only on 2024-01-12
    (Seq("2024-01-10", "2024-01-12", "2024-01-14").flatMap(d => (1 to 5).map(i => (s"p$i", d))) :+ (("p6", "2024-01-12")))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // u1 bought 13 and 4 days before the run date, u2 12 days before; u1 viewed p4 on its checkout day
    Seq(("u1", "p1", "2024-01-01", 1, 0), ("u1", "p4", "2024-01-10", 1, 3), ("u2", "p2", "2024-01-02", 1, 0), ("u3", "p5", "2024-01-01", 1, 0))
      .toDF("userid", "productid", "date", "CheckoutsPerDay", "PLPViewsPerDay")
      .withColumn("PLPClicksPerDay", $"CheckoutsPerDay" * 0).withColumn("PDPCountPerDay", $"CheckoutsPerDay" * 0)
      .withColumn("TotalAddToCartPerDay", $"CheckoutsPerDay" * 0).write.mode("overwrite").parquet(Constants.GA_USER_CLICK_DATA)
    for (shop <- Seq("acmeshop", "acmeretail"))
      Seq(("PremiumClustering", "u1", "cluster1"), ("PremiumClustering", "u2", "cluster1"), ("PremiumClustering", "u3", "cluster0"))
        .toDF("Algorithm", "userid", "clusterid").write.mode("overwrite").parquet(s"/data/ecomm/$shop/processed/segmentationFiles/PremiumClustering/UserClusterMapping")
    // u3 is not premium, p6 is not live on the run date, the return does not count
    Seq(("u1", "p1", "2024-01-10", "Checkout", "New", 2, 100.0), ("u2", "p2", "2024-01-12", "checkout", "New", 1, 50.0),
      ("u2", "p6", "2024-01-12", "checkout", "New", 1, 50.0), ("u3", "p5", "2024-01-12", "checkout", "New", 1, 1000.0),
      ("u1", "p3", "2024-01-10", "checkout", "Return", 1, 100.0))
      .toDF("userid", "productid", "date", "event", "purchase", "quantity", "booked_rev").withColumn("DateTime", $"date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "b1"), ("p2", "b2"), ("p3", "b1"), ("p4", "b1"), ("p5", "b2"), ("p6", "b2")).toDF("itemid", "similargrouplevel")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    Seq(("L1a", "b1"), ("L1b", "b2")).toDF("l1code", "similargrouplevel").write.mode("overwrite").parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
    val dir = tempDir("hpchain")
    Seq(("p1", "p3", 0.5), ("p1", "p4", 0.9), ("p1", "p6", 0.8), ("p2", "p5", 0.4), ("p2", "p1", 0.2), ("p3", "p5", 0.5), ("p3", "p1", 0.7))
      .toDF("itemid", "similaritemid", "netscore").write.parquet(s"$dir/similarItemsEnsemble")
    // every input is named after the output that holds it
    val names = Seq("usereventdetails", "userrecentproducts", "userproductinteractionscore", "similarItemsEnsemble", "usersimilarproductscore",
      "usersimilarproductscorelevel2", "globalproductranking").map(n => n -> n).toMap
    def run(methodID: String, inputs: Map[String, String] = names, outputs: Map[String, String] = Map.empty,
            methodArgs: Map[String, String] = Map("topproductscutoff" -> "2")): Unit =
      MainClass.main(Array(argument(methodID, dir, dir, inputs, outputs, methodArgs)))
    def rows(path: String, cols: String*) = parquet(dir.resolve(path)).select(cols.head, cols.tail: _*).collect().map(_.toSeq.map(String.valueOf)).toSet

    // features are (oldest, newest, number of) checkout days; train days end 10 days before the run date
    run("UserFeatures", methodArgs = Map.empty)
    val train = parquet(dir.resolve("labelledtraininput")).collect()
      .map(r => r.getAs[String]("userid") -> (r.getAs[Seq[Number]]("features").map(_.longValue), r.getAs[Number]("label").intValue)).toMap
    assertEquals(Map("u1" -> (Seq(13L, 13L, 1L), 1), "u2" -> (Seq(12L, 12L, 1L), 0)), train)
    assertEquals(Map("u1" -> Seq(13L, 4L, 2L), "u2" -> Seq(12L, 12L, 1L)), parquet(dir.resolve("labelledtestinput")).collect()
      .map(r => r.getAs[String]("userid") -> r.getAs[Seq[Number]]("features").map(_.longValue)).toMap)

    run("GenerateUserEventDetailsHandPicked", methodArgs = Map("numMonths" -> "1200", "isTopUsersFlag" -> "false"))
    assertEquals(Set(Seq("u1", "p1", "2"), Seq("u2", "p2", "1"), Seq("u3", "p5", "1")), rows("usereventdetails", "userid", "productid", "eventcount"))
    assertEquals(Set(Seq("u1", "p1"), Seq("u1", "p4"), Seq("u2", "p2"), Seq("u3", "p5")), rows("userrecentproducts", "userid", "productid"))
    assertEquals(Set(Seq("u1", "L1a"), Seq("u2", "L1b"), Seq("u3", "L1b")), rows("userpossiblel1code", "userid", "possiblel1code"))

    // a checkout scores its configured weight, 1.0 by default, per piece
    run("GenerateInteractionScoreHandPicked", methodArgs = Map.empty)
    assertEquals(Set(Seq("u1", "p1", "2.0"), Seq("u2", "p2", "1.0"), Seq("u3", "p5", "1.0")),
      rows("userproductinteractionscore", "userid", "productid", "interactionscore"))

    // live similar products not bought or viewed lately; level 2 extends only users short of the cutoff
    run("GenerateCombinedScoreConsideringSimilarProductshandpicked")
    assertEquals(Set(Seq("u1", "p3", "1.0", "1"), Seq("u2", "p5", "0.4", "1"), Seq("u2", "p1", "0.2", "2")),
      rows("usersimilarproductscore", "userid", "similarproductid", "usersimilarproductscore", "rank"))
    run("GenerateCombinedScoreConsideringSimilarProductshandpicked", outputs = Map("usersimilarproductscore" -> "usersimilarproductscorelevel2"),
      methodArgs = Map("topproductscutoff" -> "2", "level" -> "2"))
    assertEquals(Set(Seq("u1", "p5", "0.5", "1", "2")), rows("usersimilarproductscorelevel2", "userid", "similarproductid", "usersimilarproductscore", "rank", "level"))

    // premium revenue of the live days, weighted by recency: p1's sale is on its third latest live day
    run("GenerateGlobalProductRankinghandpicked", methodArgs = Map.empty)
    val global = parquet(dir.resolve("globalproductranking")).collect().map(r => r.getAs[String]("productid") -> (r.getAs[Int]("heuristicRank"),
      r.getAs[Double]("aggregatedBookedRevenue"))).toMap
    assertEquals(1, global("p1")._1)
    assertEquals(100 / 3.375, global("p1")._2, 1e-9)
    assertEquals(2, global("p2")._1)
    assertEquals(0.0, global("p5")._2, 0.0)

    // u3 has no similar products and gets the global top products
    run("CombineAllLevelResulstsAndGenrateFinalRankingshandpicked")
    assertEquals(Set(Seq("u1", "p3", "1"), Seq("u1", "p5", "2"), Seq("u2", "p5", "1"), Seq("u2", "p1", "2"), Seq("u3", "p1", "1"), Seq("u3", "p2", "2")),
      rows("usersimilarproductscorecombinedranking", "userid", "similarproductid", "rank"))

    run("GenerateHeuristicRecommendationshandpicked")
    assertEquals((for (u <- Seq("u1", "u2", "u3"); p <- Seq("p1", "p2")) yield Seq(u, p)).toSet,
      rows("usersimilarproductsheuristic", "userid", "similarproductid"))

    // two distinct live products drawn for each user
    run("GenerateRandomRecommendationshandpicked", methodArgs = Map("topproductscutoff" -> "2", "currdate" -> "2024-01-14"))
    val random = parquet(dir.resolve("usersimilarproductsrandom")).collect().groupBy(_.getString(0)).mapValues(_.map(_.getString(1)).toSet)
    assertEquals(Set("u1", "u2", "u3"), random.keySet)
    random.values.foreach { ps => assertEquals(2, ps.size); assertTrue(ps.subsetOf((1 to 5).map(i => s"p$i").toSet)) }
    assertFalse(new java.io.File(s"$dir/usersimilarproductsrandomintermediate").exists())

    // a currdate of "None" stands for today, whose inventory lists p1 to p5
    (1 to 5).map(i => (s"p$i", DateTimeUtil.getCurrentDate())).toDF("itemid", "date")
      .write.mode("append").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    run("GenerateCombinedScoreConsideringSimilarProductshandpicked", outputs = Map("usersimilarproductscore" -> "usersimilarproductscoretoday"),
      methodArgs = Map("topproductscutoff" -> "2", "currdate" -> "None"))
    assertEquals(Set(Seq("u1", "p3", "1.0", "1"), Seq("u2", "p5", "0.4", "1"), Seq("u2", "p1", "0.2", "2")),
      rows("usersimilarproductscoretoday", "userid", "similarproductid", "usersimilarproductscore", "rank"))
    run("GenerateUserEventDetailsHandPicked", outputs = Map("usereventdetails" -> "usereventdetailstoday"),
      methodArgs = Map("numMonths" -> "1200", "isTopUsersFlag" -> "false", "currdate" -> "None"))
    assertEquals(Set(Seq("u1", "p1", "2"), Seq("u2", "p2", "1"), Seq("u3", "p5", "1")), rows("usereventdetailstoday", "userid", "productid", "eventcount"))
    // no sale falls in the 30 days before today
    run("GenerateGlobalProductRankinghandpicked", outputs = Map("globalproductranking" -> "globalproductrankingtoday"), methodArgs = Map("currdate" -> "None"))
    assertEquals((1 to 5).map(i => Seq(s"p$i", "0.0")).toSet, rows("globalproductrankingtoday", "productid", "aggregatedBookedRevenue"))
  }
}
