/*
 * Runs two MainClass routes end to end on small made-up data: ComputeTopTrendingItems ranks one
 * brick's items, and ComputeSubstituteItems then joins similars onto those ranked items. Shared
 * inputs go to the fixed Constants paths with overwrite mode. Task inputs go into a temp
 * directory, under names handed over through the input and output maps. The substitute route reads
 * the "trendingparquet" output of the first run, so the two runs must stay in this order.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import org.junit.Assert._
import org.junit.Test

/** Top trending items and their substitutes (data engineering routes of legos MainClass, fixed /data inputs). */
class LegosATrendingTest {

  @Test
  def topTrendingThenSubstitutes(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-trending")
    // Builds one argument from the route id and name maps, with the temp directory as both input
    // and output base, so every relative name below resolves inside it.
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    Seq(("Men", "Top", "B1", "Shirts")).toDF("l1name", "l2name", "similargrouplevel", "brickname")
      .write.mode("overwrite").parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
    Seq("p1", "p2", "p3").map(p => (p, s"img-$p")).toDF("productid", "imgcode").write.mode("overwrite").parquet(Constants.PRODUCTS_IMAGE_URLS_PATH)
    // All three items share price bucket pb1 at prices 100, 300 and 200, so the expected range
    // label of the ranked items is "pb1_100.0-300.0", from the lowest to the highest of the three.
    Seq(("p1", 100, "A"), ("p2", 300, "B"), ("p3", 200, "C")).map { case (p, pr, b) => (p, "B1", "pb1", pr, b, s"t-$p", "blue", "casual") }
      .toDF("itemid", "similargrouplevel", "pricebucket", "price", "brandname", "title", "colorfamily", "styletype")
      .write.parquet(dir.resolve("attrs").toString)
    // By trendiness alone the order would be p1 (0.9), p3 (0.8), p2 (0.5). The expected ranks 1
    // and 2 for p1 and p2 therefore hold only if p3 drops out on its sales.
    Seq(("p1", 0.9), ("p2", 0.5), ("p3", 0.8)).map { case (p, t) => ("2024-06-10", "B1", p, t) }
      .toDF("date", "brickid", "productid", "productTrendiness").write.parquet(dir.resolve("trendiness").toString)
    // sales of the seven days before: p3 sells below the brick's average; the snapshot day itself is not counted
    Seq(("2024-06-08", "p1", 10L), ("2024-06-08", "p2", 10L), ("2024-06-08", "p3", 2L), ("2024-06-10", "p3", 100L))
      .map { case (d, p, s) => (d, "B1", p, 3, s) }
      .toDF("date", "brickid", "productid", "ageinweeks", "TotalPurchasesPerDay")
      .write.mode("overwrite").parquet(Constants.BIASED_PRODUCT_INTERACTION_METRICS_PATH)

    // One run writes two outputs: the CSV under "trending" and the parquet under
    // "trendingparquet".
    run("ComputeTopTrendingItems", Map("product_sales_trendiness" -> "trendiness", "item_attributes_path" -> "attrs"),
      Map("top_trending_items" -> "trending", "top_trending_items_original" -> "trendingparquet"),
      Map("snapshot_date" -> "2024-06-10", "trending_period" -> "1"))
    assertEquals(Seq(("p1", 1, "pb1_100.0-300.0"), ("p2", 2, "pb1_100.0-300.0")), parquet(dir.resolve("trendingparquet"))
      .orderBy("rank").select("productid", "rank", "pricerange").as[(String, Int, String)].collect().toSeq)
    // The CSV written by the same run must hold the same two items as the parquet checked above.
    assertEquals(2L, spark.read.option("header", "true").csv(dir.resolve("trending").toString).count())

    // Of these rows, only p1's two default-store similars are expected back. p3 is not trending,
    // and the third p1 row belongs to store "other".
    Seq(("p1", "p2", 1, "default"), ("p1", "p3", 2, "default"), ("p3", "p1", 1, "default"), ("p1", "p3", 1, "other"))
      .map { case (i, s, r, st) => ("Men", "B1", "Shirts", i, s, r, st) }
      .toDF("l1name", "similargrouplevel", "brickname", "itemid", "similaritemid", "rank", "store")
      .write.parquet(dir.resolve("ensemble").toString)
    run("ComputeSubstituteItems", Map("similarItemsEnsemble" -> "ensemble", "top_trending_items_original" -> "trendingparquet",
      "item_attributes_path" -> "attrs"), Map("substitute_items" -> "substitutes"))
    // the default store's similars of trending items, with both sides' brand and image
    assertEquals(Set(("p1", "p2", "B", "img-p2"), ("p1", "p3", "C", "img-p3")), spark.read.option("header", "true")
      .csv(dir.resolve("substitutes").toString).select("productid", "similarproductid", "spbrandname", "spimgcode")
      .as[(String, String, String, String)].collect().toSet)
  }
}
