/*
 * Checks two groups of legos MainClass tasks. The first finds pivotal sizes per product from past
 * checkouts and is read back from a fixed shared path. The second is a browsing-history chain in
 * which event counts become interaction scores and per-user rankings become JSON records.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** Product size availability and inspired-by-browsing-history routes of legos MainClass. */
class LegosASizeAndBrowsingTest {

  @Test
  def productPivotalSizesFromPastCheckouts(): Unit = {
    import spark.implicits._
    val in = tempDir("legosa-size-in")
    // Two days before now, in epoch millis, so these rows count as past.
    val past = DateTimeUtil.dateTimeToMillis(DateTimeUtil.getOldDate(2))
    Seq(("p1", "b1")).toDF("itemid", "similargrouplevel").write.parquet(in.resolve("attrs").toString)
    // views and checkouts from today on are not counted
    Seq(("p1", "M", "Checkout", 3L, past), ("p1", "L", "Checkout", 1L, past), ("p1", "L", "PDPView", 5L, past),
      ("p1", "S", "Checkout", 4L, System.currentTimeMillis() + 86400000L))
      .map { case (p, s, t, q, ts) => (p, "b1", s, t, q, ts) }
      .toDF("itemid", "similargrouplevel", "size", "interactiontype", "quantity", "timestamp")
      .write.parquet(in.resolve("upi").toString)
    // No outputs are named; the result is read from the fixed pivotal sizes path.
    MainClass.main(Array(argument("DetermineBrickProductPivotalSizes", in, in,
      Map("item_attributes_path" -> "attrs", "userProductInteractionWeeks" -> "upi"))))
    val shares = spark.read.parquet(Constants.BRICK_PRODUCT_PIVOTAL_SIZES_PATH)
      .select("size", "productsizeshare").as[(String, Double)].collect().toMap
    // Past checkouts give M 3 and L 1, so M is 3/4 = 0.75 and L is 1/4 = 0.25; L's views and S's
    // future checkout add nothing.
    assertEquals(Map("M" -> 0.75, "L" -> 0.25), shares)
  }

  @Test
  def interactionScoreThenJson(): Unit = {
    import spark.implicits._
    val in = tempDir("legosa-ibh-in")
    val out = tempDir("legosa-ibh-out")
    Seq(("u1", "p1", "Checkout", 2L), ("u1", "p1", "PDPView", 4L), ("u1", "p2", "ATC", 1L))
      .toDF("userid", "productid", "event", "eventcount").write.parquet(in.resolve("events").toString)
    // an event weighs its configured weight times its count; by default only a checkout weighs, 1.0
    MainClass.main(Array(argument("GenerateInteractionScore", in, out, Map("usereventdetails" -> "events"),
      Map("userproductinteractionscore" -> "score"))))
    val scores = parquet(out.resolve("score")).select("productid", "interactionscore").as[(String, Double)].collect().toMap
    // p1 scores 2 checkouts × 1.0 = 2.0, and its 4 views weigh 0; p2's single ATC weighs 0.
    assertEquals(Map("p1" -> 2.0, "p2" -> 0.0), scores)

    Seq(("u1", "p2", 1), ("u1", "p1", 2), ("u2", "p1", 1)).toDF("userid", "similarproductid", "rank")
      .write.parquet(in.resolve("ranked").toString)
    MainClass.main(Array(argument("GenerateJsonOutput", in, out,
      Map("usersimilarproductscorecombinedranking" -> "ranked"), Map("usersimilarproductscorejson" -> "json"))))
    val json = spark.read.json(out.resolve("json").toString)
    // One JSON record per user, and u1's record holds both its ranked products in
    // similarproductrankings.
    assertEquals(2L, json.count())
    assertEquals(2L, json.filter($"userid" === "u1").select(org.apache.spark.sql.functions.explode($"similarproductrankings")).count())
  }
}
