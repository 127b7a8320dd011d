/*
 * Builds rank tables from widget session data and sales, wishlist and visibility tables, then uses
 * them to reorder content-based similars. GetNormalizedHistoryInteractionsAtProductLevel writes
 * several subfolders under history. RerankSimilarsOutputBasedOnInteractionsData reads those
 * subfolders together with the retrieved similars and product prices. A DAG start runs first,
 * because the history task reads data relative to the run's day.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import org.junit.Assert._
import org.junit.Test

/** Similar items routes of legos MainClass: widget session history normalised per product pair, then similars reranked by it. */
class LegosAHistoryRerankTest {

  @Test
  def sessionHistoryRerankSimilars(): Unit = {
    import spark.implicits._
    // Gives the DAG start task a day to take.
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-history")
    def run(id: String, ins: Map[String, String], outs: Map[String, String]): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs)))
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)
    val day = "2024-03-01"
    // on p1's widget: p2 seen by three visitors, clicked and bought by two; p3 seen by four, clicked by three; p4 seen by two
    def visits(similar: String, viewers: Int, clickers: Int, buyers: Int) = (1 to viewers).map { v =>
      (day, s"v$v", "p1", similar, 1L, if (v <= clickers) 1L else 0L, false, false, v <= buyers, false) }
    (visits("p2", 3, 2, 2) ++ visits("p3", 4, 3, 0) ++ visits("p4", 2, 0, 0))
      .toDF("date", "fullVisitorId", "productId", "similarProductId", "views", "clicks", "isClickedToATC", "isImpressionToATC",
        "isClickedToPurchase", "isImpressionToPurchase")
      .write.mode("overwrite").parquet("/data/ecomm/retailco/processed/ga/b2cSimilarsWidgetClicksViewsRespectiveATCsPurchasesInteractionsAndroid")
    // Each similar product has one visibility row with all counts 1, so the visibility side does
    // not tell them apart.
    Seq("p2", "p3", "p4").map(p => (day, p, 1L, 1L, 1L, 1L)).toDF("date", "productid", "CheckoutsPerDay", "TotalAddToCartPerDay",
      "PDPCountPerDay", "PLPViewsPerDay").write.mode("overwrite").parquet(Constants.GA_COHORT_VISIBILITY_LEGOS)
    // The one database checkout is for p3.
    Seq((day, "u1", "p3", "Checkout", 1L, 10.0)).toDF("date", "userid", "productid", "event", "quantity", "booked_rev")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // p4's only extra signal is this wishlist entry.
    Seq((day, "p4", "w1")).toDF("date", "productid", "wishlistid").write.mode("overwrite").parquet(Constants.PROCESSED_WISHLIST_PATH)

    // Reads only fixed paths and writes one subfolder per metric under history.
    run("GetNormalizedHistoryInteractionsAtProductLevel", Map.empty, Map("history_interactions_path" -> "history"))
    // Only p2 had buyers (2 of 3 viewers), so it is alone at rank 1.
    assertEquals(Seq(("p2", 1)), parquet(dir.resolve("history/purchasersPerViewersUsingSessionLevelGAData"))
      .select("similaritemid", "UL_NP_Per_NV_Rank").as[(String, Int)].collect().toSeq)
    // clickers first (p3 three, p2 two); p4 had none
    assertEquals(Map("p3" -> 1, "p2" -> 2), parquet(dir.resolve("history/userLevelCTRUsingSessionLevelGAData"))
      .select("similaritemid", "UL_NC_Per_NV_Rank").as[(String, Int)].collect().toMap)
    // p2 and p4 share rank 2 behind p3, so equal values get the same rank.
    assertEquals(Map("p3" -> 1, "p2" -> 2, "p4" -> 2), parquet(dir.resolve("history/normPurchaseInteractionsPerNormViews"))
      .select("itemid", "NDP_Per_NV_Rank").as[(String, Int)].collect().toMap)

    // content similarity alone would give p4, p3, p2
    Seq(("p4", 0.9), ("p3", 0.8), ("p2", 0.7)).map { case (s, v) => ("b1", "p1", s, v, "content", "rilfnl", 1.0, "[-45.0, 15.0)") }
      .toDF("similargrouplevel", "itemid", "similaritemid", "similarityscore", "scoretype", "mapped_store", "priceBucketIndex",
        "priceBucketRange").write.parquet(dir.resolve("retrieved").toString)
    // The anchor product p1 has price equal to mrp, at 100. The retrieved rows carry the price
    // bucket that the hard filter checks.
    Seq(("p1", 100.0, 100.0)).toDF("itemid", "price", "mrp").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // Builds the path of a history subfolder.
    def h(name: String) = s"history/$name"
    // Some of these subfolders (wishlist, GA, carters and purchasers per clickers) are not
    // asserted above, but the history run must have written them.
    run("RerankSimilarsOutputBasedOnInteractionsData", Map("retrieved_similarsoutput" -> "retrieved",
      "norm_purchase_interactions_per_norm_views_path" -> h("normPurchaseInteractionsPerNormViews"),
      "norm_wishlist_per_norm_views_path" -> h("normWishlistPerNormViews"),
      "norm_ga_interactions_per_norm_views_path" -> h("normGAInteractionsPerNormViews"),
      "user_level_CTR_using_session_level_GA_data" -> h("userLevelCTRUsingSessionLevelGAData"),
      "user_level_purchasers_per_clickers_using_session_level_GA_data" -> h("purchasersPerClickersUsingSessionLevelGAData"),
      "user_level_purchasers_per_viewers_using_session_level_GA_data" -> h("purchasersPerViewersUsingSessionLevelGAData"),
      "user_level_carters_per_clickers_using_session_level_GA_data" -> h("cartersPerClickersUsingSessionLevelGAData")),
      Map("interactionbased_similars_output_path" -> "reranked"))
    // The interaction ranks reverse the content order of p4, p3, p2. Rows passing the price filter
    // are written under a condition=passedPriceHardFilter partition.
    assertEquals(Seq("p2", "p3", "p4"), parquet(dir.resolve("reranked/condition=passedPriceHardFilter"))
      .orderBy("interactionbased_rank").select("similaritemid").as[String].collect().toSeq)
  }
}
