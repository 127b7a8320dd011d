/*
 * Drives legos MainClass task by task over one temp directory, each run reading parquet written by
 * the test or by an earlier task, so the runs must keep this order. Five products in group b1 are
 * priced against p1. The test checks the price hard-filter split, the price bucket of each
 * similar, a rerank with interaction tables that match nothing, and two merges: one in condition
 * order, one in a custom bucket order. It overwrites the shared products path, which other tests
 * also write.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import org.junit.Assert._
import org.junit.Test

/** Similar items routes of legos MainClass: price buckets, interaction-based reranking, merge in the custom bucket order. */
class LegosAPriceBucketsTest {

  @Test
  def priceBucketsRerankedThenMergedInCustomOrder(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-buckets")
    // Inputs, outputs and method arguments map task keys to names that resolve inside dir, which
    // serves as both input and output root.
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    // against p1's price: p2 -50 %, p3 +10 %, p4 +30 %, p5 +200 %
    val prices = Seq(("p1", 100.0, 100.0), ("p2", 50.0, 50.0), ("p3", 110.0, 220.0), ("p4", 130.0, 130.0), ("p5", 300.0, 300.0))
    // Only the first price goes into the attributes; the third value is used as the MRP for the
    // rerank further down.
    prices.map { case (p, pr, _) => (p, "b1", pr, 1) }.toDF("itemid", "similargrouplevel", "price", "livestatus").write.parquet(dir.resolve("attrs").toString)
    // Content scores fall from p2 to p5, so content order alone would be p2, p3, p4, p5.
    Seq(("p2", 0.9), ("p3", 0.8), ("p4", 0.7), ("p5", 0.6)).map { case (s, v) => ("b1", "p1", s, v, "content", "rilfnl") }
      .toDF("similargrouplevel", "itemid", "similaritemid", "similarityscore", "scoretype", "mapped_store")
      .write.parquet(dir.resolve("similars").toString)
    // within 60 % of p1's price either way
    run("ExtractPriceHardFilterSimilarProducts", Map("item_attributes_path" -> "attrs", "similar_products_path" -> "similars"),
      Map("price_cond_passed_path" -> "passed", "price_cond_not_passed_path" -> "notpassed", "wrt_itemid_path" -> "peritem",
        "price_metrics_path" -> "metrics"))
    // p2 at -50 %, p3 at +10 % and p4 at +30 % lie within 60 %; p5 at +200 % does not. The check
    // uses a set because parquet row order isn't fixed.
    assertEquals(Set("p2", "p3", "p4"), parquet(dir.resolve("passed")).select("similaritemid").as[String].collect().toSet)
    assertEquals(Seq("p5"), parquet(dir.resolve("notpassed")).select("similaritemid").as[String].collect().toSeq)
    run("CreatePriceBucketsOfInterest", Map("item_attributes_path" -> "attrs", "similar_products_path" -> "similars"),
      Map("similars_with_buckets" -> "buckets"))
    // Ranges are half-open strings of percent change: p2's -50 falls below -45, p3's +10 in [-45,
    // 15), p4's +30 in [15, 45) and p5's +200 at 45 or more.
    assertEquals(Map("p2" -> "[-1.0E8, -45.0)", "p3" -> "[-45.0, 15.0)", "p4" -> "[15.0, 45.0)", "p5" -> "[45.0, 1.0E8)"),
      parquet(dir.resolve("buckets")).select("similaritemid", "priceBucketRange").as[(String, String)].collect().toMap)

    // no interaction data for these items: p3's discount puts it first, then content similarity
    prices.toDF("itemid", "price", "mrp").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // Writes one row keyed x, so the table has the columns the rerank reads but no row for p1.
    // User-level tables keep similaritemid as well, and each rank column is the literal 1.
    def none(name: String, cols: String*): Unit = Seq(("x", "y")).toDF("itemid", "similaritemid")
      .select(($"itemid" +: (if (name.startsWith("ul")) Seq($"similaritemid") else Nil) ++:
        cols.map(c => org.apache.spark.sql.functions.lit(1).as(c))): _*).write.parquet(dir.resolve(name).toString)
    none("ul1", "UL_NP_Per_NV_Rank"); none("ul2", "UL_NP_Per_NC_Rank"); none("ul3", "UL_NATC_Per_NC_Rank"); none("ul4", "UL_NC_Per_NV_Rank")
    none("np", "NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"); none("nw", "NW_Per_NV_Rank"); none("nga", "NATC_Per_NV_Rank", "NC_Per_NV_Rank")
    run("RerankSimilarsOutputBasedOnInteractionsData", Map("retrieved_similarsoutput" -> "buckets",
      "norm_purchase_interactions_per_norm_views_path" -> "np", "norm_wishlist_per_norm_views_path" -> "nw",
      "norm_ga_interactions_per_norm_views_path" -> "nga", "user_level_CTR_using_session_level_GA_data" -> "ul4",
      "user_level_purchasers_per_clickers_using_session_level_GA_data" -> "ul2",
      "user_level_purchasers_per_viewers_using_session_level_GA_data" -> "ul1",
      "user_level_carters_per_clickers_using_session_level_GA_data" -> "ul3"), Map("interactionbased_similars_output_path" -> "reranked"))
    // The rerank output is partitioned by condition; this reads the passedPriceHardFilter
    // partition only.
    val reranked = dir.resolve("reranked/condition=passedPriceHardFilter")
    assertEquals(Seq("p3", "p2", "p4", "p5"), parquet(reranked).orderBy("interactionbased_rank")
      .select("similaritemid").as[String].collect().toSeq)

    Seq(("b1", "Men", "830", "Top", "8301", "Shirts")).toDF("similargrouplevel", "l1name", "l1code", "l2name", "l2code", "brickname")
      .write.parquet(dir.resolve("bricks").toString)
    // conditions in the given order, then the interaction-based rank
    run("MergeRerankedSimilarsOutputInOrderOfInterest", Map("reranked_similars_output" -> "reranked", "brick_details" -> "bricks"),
      Map("merged_similars_path" -> "inorder"), Map("number_of_algos" -> "2"))
    assertEquals(Seq("p3", "p2", "p4", "p5"), parquet(dir.resolve("inorder")).orderBy("rank").select("similaritemid").as[String].collect().toSeq)

    // buckets in the custom order 3, 1, 2, 4: within 15 % above first, then up to 45 % above, then far cheaper, then far dearer
    run("MergeRerankedOutputBasedOnCustomOrderOfPriceBucketRanges", Map("reranked_similars_output" -> reranked.toString,
      "brick_details" -> "bricks"), Map("merged_similars_path" -> "merged"))
    // Expected ranks follow the bucket rank 1 to 4 rather than the interaction order p3, p2, p4,
    // p5.
    assertEquals(Seq(("p3", 1.0), ("p4", 2.0), ("p2", 3.0), ("p5", 4.0)), parquet(dir.resolve("merged")).orderBy("rank")
      .select("similaritemid", "priceBucketRank").as[(String, Double)].collect().toSeq)
  }
}
