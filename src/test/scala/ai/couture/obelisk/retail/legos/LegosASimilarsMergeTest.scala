/*
 * Runs MergeSimilarProducts, FilterTopNSimilarProducts and AppendNoFilter of legos MainClass on
 * small inputs. The first test sets the DAG date and writes purchases, GA visibility and wishlists
 * to fixed shared paths. These tasks read those paths alongside the inputs named per run, and the
 * merged output of one run is the input of the topN step. The second test checks that filtered
 * similars are placed above unfiltered ones.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** Similar items routes of legos MainClass: algorithms merged into one ranking, then top N reranked by interactions. */
class LegosASimilarsMergeTest {

  @Test
  def mergedAlgorithmsThenTopNReranked(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-merge")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)
    // Interactions, GA rows and wishlists are all dated the day before the currdate given below.
    val yesterday = DateTimeUtil.getOldDate(1)
    // p2 was bought by two users, p5 by one
    Seq(("u1", "p2"), ("u2", "p2"), ("u1", "p5")).map { case (u, p) => (u, p, yesterday, "Checkout", 1L, 100.0) }
      .toDF("userid", "productid", "date", "event", "quantity", "booked_rev").write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)

    // algo0's best is 0.8, so its scaled scores are p2 1.0, p3 0.5, p4 1.0, p5 1.0.
    Seq(("p2", 0.8), ("p3", 0.4), ("p4", 0.8), ("p5", 0.8)).map { case (s, v) => ("b1", "p1", s, v) }
      .toDF("similargrouplevel", "itemid", "similaritemid", "similarityscore").write.parquet(dir.resolve("algo0").toString)
    // algo1's best is 1.0, giving p3 1.0 and p4 0.5. p2 and p5 are missing and count as 0, so with
    // equal weights p3 gets (0.5 + 1.0) / 2 = 0.75, and p2 and p5 get (1.0 + 0) / 2 = 0.5.
    Seq(("p3", 1.0), ("p4", 0.5)).map { case (s, v) => ("b1", "p1", s, v) }
      .toDF("similargrouplevel", "itemid", "similaritemid", "similarityscore").write.parquet(dir.resolve("algo1").toString)
    // Lists p4 as an eye sore for p1, so p4 is dropped from p1's similars although it would score
    // (1.0 + 0.5) / 2 = 0.75.
    write(dir.resolve("eyesore.csv"), "productid,similarproductid\np1,p4\n")
    Seq(("830", "Men", "Top", "8301", "Shirts", "b1")).toDF("l1code", "l1name", "l2name", "l2code", "brickname", "similargrouplevel")
      .write.parquet(dir.resolve("bricks").toString)
    Seq(("p1", 1)).toDF("itemid", "livestatus").write.parquet(dir.resolve("attrs").toString)
    run("MergeSimilarProducts", Map("algorithm_input_0" -> "algo0", "algorithm_input_1" -> "algo1", "eyesore_path" -> "eyesore.csv",
      "brick_details" -> "bricks", "product_attibutes" -> "attrs"), Map("similarsoutput" -> "similars"),
      Map("number_of_algos" -> "2", "algorithm_weight0" -> "1", "algorithm_weight1" -> "1"))
    // each algorithm's scores scaled to its best, then averaged: p3 0.75, p2 and p5 0.5 (p2 more popular); p4 is an eye sore
    assertEquals(Seq(("p3", 0.75), ("p2", 0.5), ("p5", 0.5)), parquet(dir.resolve("similars")).orderBy("rank")
      .select("similaritemid", "netscore").as[(String, Double)].collect().toSeq)
    // for live products only: p5 is not live
    Seq(("p1", 1), ("p2", 1), ("p3", 1), ("p5", 0)).toDF("itemid", "livestatus").write.parquet(dir.resolve("liveattrs").toString)
    // With for_live_products, p5 at livestatus 0 is dropped while p3 and p2 keep their order.
    run("MergeSimilarProducts", Map("algorithm_input_0" -> "algo0", "algorithm_input_1" -> "algo1", "eyesore_path" -> "eyesore.csv",
      "brick_details" -> "bricks", "product_attibutes" -> "liveattrs"), Map("similarsoutput" -> "livesimilars"),
      Map("number_of_algos" -> "2", "algorithm_weight0" -> "1", "algorithm_weight1" -> "1", "for_live_products" -> "true"))
    assertEquals(Seq("p3", "p2"), parquet(dir.resolve("livesimilars")).orderBy("rank").select("similaritemid").as[String].collect().toSeq)

    // p2, p3 and p5 each have one PDP view and no checkouts in the GA data; p3 alone has a
    // wishlist.
    Seq("p2", "p3", "p5").map(p => (yesterday, p, 0L, 0L, 1L, 10L))
      .toDF("date", "productid", "CheckoutsPerDay", "TotalAddToCartPerDay", "PDPCountPerDay", "PLPViewsPerDay")
      .write.mode("overwrite").parquet(Constants.GA_COHORT_VISIBILITY_LEGOS)
    Seq((yesterday, "p3", "w1")).toDF("date", "productid", "wishlistid").write.mode("overwrite").parquet(Constants.PROCESSED_WISHLIST_PATH)
    run("FilterTopNSimilarProducts", Map("similarsoutput" -> "similars"), Map("topnsimilarsoutput" -> "topn",
      "topnsimilarsoutput_reranked" -> "reranked"), Map("number_of_recommended_products" -> "2", "currdate" -> DateTimeUtil.getCurrentDate()))
    // topn keeps the best two merged similars, p3 then p2, by netscore.
    assertEquals("p3", parquet(dir.resolve("topn")).orderBy("rank").select("similaritemid").as[String].head)
    assertEquals(2L, parquet(dir.resolve("topn")).count())
    // buyers per view come first, content similarity last
    assertEquals(Seq("p2", "p5"), parquet(dir.resolve("reranked")).orderBy("rank").select("similaritemid").as[String].collect().toSeq)
    // The topN run also writes a history partition for today's date with the two rows.
    assertEquals(2L, parquet(dir.resolve("SimilarsHistory/date=" + DateTimeUtil.getCurrentDate())).count())
  }

  @Test
  def filteredSimilarsRankAheadOfUnfiltered(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-nofilter")
    Seq(("p2", 0.5), ("p3", 0.4)).map { case (s, v) => ("b1", "p1", s, v) }.toDF("similargrouplevel", "itemid", "similaritemid", "netscore")
      .write.parquet(dir.resolve("post").toString)
    // p2 appears in both inputs; only one p2 is expected, at the filtered score 0.5 + 0.55 = 1.05.
    Seq(("p4", 0.9), ("p2", 0.95)).map { case (s, v) => ("b1", "p1", s, v) }.toDF("similargrouplevel", "itemid", "similaritemid", "netscore")
      .write.parquet(dir.resolve("nofilter").toString)
    Seq("p1", "p2", "p3", "p4").map((_, "b1", 1)).toDF("itemid", "similargrouplevel", "livestatus").write.parquet(dir.resolve("attrs").toString)
    MainClass.main(Array(argument("AppendNoFilter", dir, dir, Map("postFilterOutput" -> "post", "noFilterOutput" -> "nofilter",
      "prodAttr" -> "attrs"), Map("final_similar_items" -> "ensemble"))))
    // filtered scores are lifted above the best unfiltered one (by 0.95 - 0.4), then all scaled to the best
    val ranked = parquet(dir.resolve("ensemble")).orderBy("rank").select("similaritemid", "netscore").as[(String, Double)].collect()
    assertEquals(Seq("p2", "p3", "p4"), ranked.map(_._1).toSeq)
    // After the lift p2 is 1.05, p3 0.95 and p4 0.9; dividing by the best, 1.05, gives the
    // expected scores.
    assertArrayEquals(Array(1.0, 0.95 / 1.05, 0.9 / 1.05), ranked.map(_._2), 1e-9)
  }
}
