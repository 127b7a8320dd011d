package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** Inventory routes of legos MainClass (data engineering), then the size availability they feed (fixed /data paths). */
class LegosAInventoryTest {

  @Test
  def inventoryHistoryToSizeAvailability(): Unit = {
    import spark.implicits._
    val today = DateTimeUtil.getCurrentDate()
    val Seq(old, gap1, gap2) = Seq(3, 2, 1).map(DateTimeUtil.getOldDate(_))
    val cols = Seq("itemskuid", "size", "article_live_flag", "live_flag", "availablequantity")
    def rows(day: String, l: String) = Seq(("p1", "p1_M", "M", "Y", 4L), ("p1", "p1_L", "L", l, 2L), ("p2", "p2_M", "M", "N", 7L))
      .map { case (p, s, z, f, q) => (p, s, z, f, f, q, day) }
    def source(days: Seq[(String, String)]): Unit = days.flatMap { case (d, l) => rows(d, l) }.toDF("productid" +: cols :+ "date": _*)
      .withColumnRenamed("itemskuid", "productskuid").write.mode("overwrite").partitionBy("date").parquet(Constants.INVENTORY_HISTORY_PATH)
    Seq(Constants.INVENTORY_HISTORY_LEGOS_PATH, Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).foreach(HdfsUtils.delete)
    val dir = tempDir("legosa-inv")
    def run(id: String, ins: Map[String, String] = Map.empty, outs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs)))

    // the first run takes the source as it is
    source(Seq((old, "Y")))
    run("FetchInventoryHistory")
    assertEquals(3L, spark.read.parquet(Constants.INVENTORY_HISTORY_LEGOS_PATH).count())
    // the next one appends today and fills the days between with a copy of the last day written
    source(Seq((old, "Y"), (today, "N")))
    run("FetchInventoryHistory")
    val history = spark.read.parquet(Constants.INVENTORY_HISTORY_LEGOS_PATH)
    assertEquals(Set(old, gap1, gap2, today), history.select("date").distinct().collect().map(_.get(0).toString).toSet)
    assertEquals(2L, history.filter($"date" === gap2 && $"article_live_flag" === "Y").count())

    // live stock per product and day, from the first inventory day on
    run("DeriveInventoryLiveProducts")
    val live = spark.read.parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .select($"date".cast("string"), $"itemid", $"availablequantity").as[(String, String, Long)].collect().toSet
    assertEquals(Set(old, gap1, gap2).map((_, "p1", 6L)) + ((today, "p1", 4L)), live)

    // p1 sold three M for one L before today
    Seq(("p1", "b1", "X"), ("p2", "b1", "X")).toDF("itemid", "similargrouplevel", "brandname").write.parquet(dir.resolve("attrs").toString)
    val past = DateTimeUtil.dateTimeToMillis(old)
    Seq(("M", 3L), ("L", 1L)).map { case (s, q) => ("p1", "b1", s, "Checkout", q, past) }
      .toDF("itemid", "similargrouplevel", "size", "interactiontype", "quantity", "timestamp").write.parquet(dir.resolve("upi").toString)
    val sizeIns = Map("item_attributes_path" -> "attrs", "userProductInteractionWeeks" -> "upi",
      "InventoryhistoryLegos" -> Constants.INVENTORY_HISTORY_LEGOS_PATH,
      "brick_brand_pivotal_sizes" -> Constants.BRICK_BRAND_PIVOTAL_SIZES_PATH,
      "brick_product_pivotal_sizes" -> Constants.BRICK_PRODUCT_PIVOTAL_SIZES_PATH)
    run("DetermineBrickBrandPivotalSizes", sizeIns)
    assertEquals(Map("M" -> 0.75, "L" -> 0.25), spark.read.parquet(Constants.BRICK_BRAND_PIVOTAL_SIZES_PATH)
      .select("size", "brandsizeshare").as[(String, Double)].collect().toMap)
    run("DetermineBrickProductPivotalSizes", sizeIns)

    // today only M is live: p1 keeps M's share of its brand (and product) sales; p2 has none live
    run("DetermineOptionLevelSizeAvailability", sizeIns, Map("product_with_size_adjustment" -> "adj",
      "product_with_size_adjustment_with_stocks" -> "adjstock"))
    assertEquals(Map("p1" -> 0.75, "p2" -> 0.0), parquet(dir.resolve("adj")).select("itemid", "netadjustment")
      .as[(String, Double)].collect().toMap)
    run("DetermineOptionLevelSizeAvailabilityByProduct", sizeIns,
      Map("product_with_size_adjustment_with_stocks_by_product" -> "byproduct"))
    val byProduct = parquet(dir.resolve("byproduct")).filter($"date" === today)
      .select("itemid", "stock", "netadjustment").as[(String, Long, Double)].collect().toSet
    // p2 sold nothing: its share stays the default for unknown sizes
    assertEquals(Set(("p1", 6L, 0.75), ("p2", 7L, 0.95)), byProduct)
  }
}
