package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.B2CInspiredFromBrowsingHistory.InspiredBrowsingHistoryINIT
import org.junit.Assert._
import org.junit.Test

/** Inspired-by-browsing-history chain of legos MainClass, from the DAG date to the final rankings (fixed /data inputs). */
class LegosABrowsingHistoryTest {

  @Test
  def checkoutsToFinalRankings(): Unit = {
    import spark.implicits._
    val Seq(d1, d2, d3) = Seq(3, 2, 1).map(DateTimeUtil.getOldDate(_))
    val groups = Map("p1" -> "b1", "p2" -> "b1", "p3" -> "b1", "p7" -> "b1", "p4" -> "b2", "p5" -> "b2", "p6" -> "b2")
    groups.keys.toSeq.flatMap(p => Seq(d1, d2, d3).map((p, _))).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    groups.toSeq.toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    Seq(("830", "b1"), ("830", "b2")).toDF("l1code", "similargrouplevel").write.mode("overwrite").parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
    // the exchange is no new purchase and counts nowhere
    Seq(("u1", "p1", d2, "New", 2L, 100.0), ("u1", "p4", d1, "New", 1L, 50.0), ("u2", "p2", d3, "New", 1L, 60.0),
      ("u3", "p5", d2, "Exchange", 1L, 999.0))
      .map { case (u, p, d, k, q, r) => (u, p, d, "Checkout", k, d, q, r) }
      .toDF("userid", "productid", "date", "event", "purchase", "DateTime", "quantity", "booked_rev")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // a view on u1's latest checkout day makes p2 a recent product of u1
    Seq(("p2", "u1", d2, 0L, 0L, 1L, 0L)).toDF("productid", "userid", "date", "PLPViewsPerDay", "PLPClicksPerDay",
      "PDPCountPerDay", "TotalAddToCartPerDay").write.mode("overwrite").parquet(Constants.GA_USER_CLICK_DATA)
    val out = tempDir("legosa-ibhc-out")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, out, out, ins, outs, margs)))

    // an explicitly passed date is kept
    run("InitiateDAGInspiredBrowsingHistory", Map.empty, Map.empty, Map("currdate" -> d2))
    assertEquals(d2, HdfsUtils.getObject[String](InspiredBrowsingHistoryINIT))
    // the newest inventory day, not today, is the DAG date
    run("InitiateDAGInspiredBrowsingHistory", Map.empty, Map.empty)
    assertEquals(d3, HdfsUtils.getObject[String](InspiredBrowsingHistoryINIT))

    run("GenerateUserEventDetails", Map.empty, Map("usereventdetails" -> "events", "userpossiblel1code" -> "l1",
      "userrecentproducts" -> "recent"), Map("isTopUsersFlag" -> "false"))
    assertEquals(Set(("u1", "p1"), ("u1", "p2"), ("u1", "p4"), ("u2", "p2")),
      parquet(out.resolve("recent")).as[(String, String)].collect().toSet)
    run("GenerateInteractionScore", Map("usereventdetails" -> "events"), Map("userproductinteractionscore" -> "score"))

    Seq(("p1", "p3", 0.5), ("p1", "p2", 0.9), ("p4", "p5", 0.4), ("p4", "p6", 0.2), ("p2", "p3", 0.3), ("p2", "p1", 0.9),
      ("p3", "p7", 0.5)).map { case (i, s, n) => (i, s, n, groups(i)) }
      .toDF("itemid", "similaritemid", "netscore", "similargrouplevel").write.parquet(out.resolve("ensemble").toString)
    val ens = "ensemble"
    run("GenerateCombinedScoreConsideringSimilarProducts", Map("userproductinteractionscore" -> "score",
      "similarItemsEnsemble" -> ens, "userrecentproducts" -> "recent"), Map("usersimilarproductscore" -> "level1"))
    // a checkout weighs 1.0 by default, so u1: p3 = 2 * 0.5, p5 = 1 * 0.4, p6 = 1 * 0.2; p2 was recent
    assertEquals(Seq(("u1", "p3", 1.0), ("u1", "p5", 0.4), ("u1", "p6", 0.2)), parquet(out.resolve("level1"))
      .filter($"userid" === "u1").orderBy("rank").select("userid", "similarproductid", "usersimilarproductscore")
      .as[(String, String, Double)].collect().toSeq)
    run("GenerateCombinedScoreConsideringSimilarProducts", Map("usersimilarproductscore" -> "level1",
      "similarItemsEnsemble" -> ens, "userrecentproducts" -> "recent"), Map("usersimilarproductscore" -> "level2"),
      Map("level" -> "2"))
    // one more hop: p3 leads to p7 for both users, what level 1 gave is not given again
    assertEquals(Set(("u1", "p7", 0.5), ("u2", "p7", 0.15)), parquet(out.resolve("level2"))
      .select("userid", "similarproductid", "usersimilarproductscore").as[(String, String, Double)].collect().toSet)

    // checkout revenue on live days weighs 1.5^-n for the n-th newest day: p1 44.4, p2 40, p4 14.8
    run("GenerateGlobalProductRanking", Map.empty, Map("globalproductranking" -> "global"))
    assertEquals(Seq("p1", "p2", "p4"), parquet(out.resolve("global")).orderBy("heuristicRank")
      .select("productid").as[String].collect().take(3).toSeq)

    run("CombineAllLevelResulstsAndGenrateFinalRankings", Map("usersimilarproductscore" -> "level1",
      "usersimilarproductscorelevel2" -> "level2", "globalproductranking" -> "global", "userrecentproducts" -> "recent",
      "userpossiblel1code" -> "l1", "usereventdetails" -> "events"), Map("usersimilarproductscorecombinedranking" -> "final"))
    val fin = parquet(out.resolve("final"))
    def ranked(u: String) = fin.filter($"userid" === u).orderBy("rank").select("similarproductid").as[String].collect().toSeq
    assertEquals(Seq("p3", "p5", "p6", "p7"), ranked("u1"))
    // u2 has no b2 products yet: the global ranking fills b2 as level 3
    assertEquals(Seq("p1", "p3", "p7", "p4"), ranked("u2").take(4))
    assertEquals(Set("p5", "p6"), ranked("u2").drop(4).toSet)

    run("GenerateHeuristicRecommendations", Map("globalproductranking" -> "global",
      "usersimilarproductscorecombinedranking" -> "final", "userrecentproducts" -> "recent"),
      Map("usersimilarproductsheuristic" -> "heuristic"))
    // as many of the group's best sellers as the user got products of that group
    assertEquals(Set("p1", "p2"), parquet(out.resolve("heuristic")).filter($"userid" === "u1" && $"similargrouplevel" === "b1")
      .select("similarproductid").as[String].collect().toSet)

    run("GenerateRandomRecommendations", Map("usersimilarproductscorecombinedranking" -> "final",
      "userrecentproducts" -> "recent"), Map("usersimilarproductsrandom" -> "random"), Map("currdate" -> d3))
    val random = parquet(out.resolve("random")).select("userid", "similargrouplevel", "similarproductid")
      .as[(String, String, String)].collect()
    assertEquals(fin.count(), random.length.toLong)
    assertTrue(random.forall { case (_, g, p) => groups(p) == g })
  }
}
