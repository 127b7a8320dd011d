package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** Sharded session routes of legos MainClass (data engineering): user brick sets and merged related sessions. */
class LegosASessionsTest {

  @Test
  def userBrickSetsThenMergedSessions(): Unit = {
    import spark.implicits._
    Seq(("b1", "i1", "casual"), ("b2", "i2", "formal"), ("b3", "i3", "party"), ("b2", "i5", "sport"), ("b4", "i6", "x")).toDF("similargrouplevel", "itemid", "styletype")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    val dir = tempDir("legosa-sessions")
    def shards(name: String, rows: Seq[(String, String, String, String)]): Unit = GlobalLegosShard.shardKeys.foreach(k =>
      rows.filter(_ => k == "8302").toDF("userid", "date", "similargrouplevel", "itemid").write.parquet(dir.resolve(s"${name}_$k").toString))
    def run(id: String, ins: Map[String, String], outs: Map[String, String]): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs)))

    // a user needs ten interactions with a brick on a day, and two such bricks
    val today = DateTimeUtil.getCurrentDate()
    def times(n: Int, u: String, b: String, i: String) = Seq.fill(n)((u, today, b, i))
    shards("coherent", times(10, "u1", "b1", "i1") ++ times(10, "u1", "b2", "i2") ++ times(10, "u2", "b1", "i1") ++
      times(9, "u3", "b1", "i1") ++ times(10, "u3", "b2", "i2") ++ times(10, "u4", "b1", "i1") ++ times(10, "u4", "b2", "i2") ++
      times(10, "u5", "b3", "i3") ++ times(10, "u5", "b2", "i5"))
    run("GetUserBrickInteractions", Map("upiCoherentSessionsDaily" -> "coherent"), Map("userBrickInteractions" -> "ubi"))
    assertEquals(Set(("u1", Set("b1_casual", "b2_formal")), ("u4", Set("b1_casual", "b2_formal")), ("u5", Set("b3_party", "b2_sport"))),
      parquet(dir.resolve("ubi_8302")).as[(String, Seq[String])].collect().map { case (u, s) => (u, s.toSet) }.toSet)
    assertEquals(0L, parquet(dir.resolve("ubi_8303")).count())

    // brick styles seen together more often than by chance (normalised PMI at least 0.1) are related, both ways
    run("IdentifyRelatedBricks", Map("userBrickInteractions" -> "ubi"), Map("associateRulesInteractedBricks" -> "rules"))
    assertEquals(Set(("b1_casual", "b2_formal"), ("b2_formal", "b1_casual"), ("b3_party", "b2_sport"), ("b2_sport", "b3_party")),
      parquet(dir.resolve("rules_8302")).select("brickstyletype1", "brickstyletype2").as[(String, String)].collect().toSet)

    // related brick sets on days at most four apart make one session; a brick style without rules (u2's b4_x) relates to none
    shards("daily", Seq(("u1", "2024-01-01", "b1", "i1"), ("u1", "2024-01-03", "b2", "i2"), ("u1", "2024-01-11", "b3", "i3"),
      ("u2", "2024-01-01", "b1", "i1"), ("u2", "2024-01-02", "b4", "i6"),
      ("u3", "2024-01-01", "b1", "i1"), ("u3", "2024-01-02", "b1", "i1"), ("u3", "2024-01-02", "b4", "i6")))
    run("MergeRelatedSessions", Map("upiCoherentSessionsDaily" -> "daily", "associateRulesInteractedBricks" -> "rules"),
      Map("mergedUPIRelatedSessions" -> "merged"))
    assertEquals(Set(("u1", "i1", "2024-01-01_2024-01-10"), ("u1", "i2", "2024-01-01_2024-01-10"), ("u1", "i3", "2024-01-11_2024-01-11"),
      ("u2", "i1", "2024-01-01_2024-01-01"), ("u2", "i6", "2024-01-02_2024-01-02"),
      // u3's days share b1_casual, so they merge although b4_x has no rules
      ("u3", "i1", "2024-01-01_2024-01-02"), ("u3", "i6", "2024-01-01_2024-01-02")),
      parquet(dir.resolve("merged_8302")).select("userid", "itemid", "mergedsessionid").as[(String, String, String)].collect().toSet)
  }

  @Test
  def attributeValueImportanceFromSessions(): Unit = {
    import spark.implicits._
    Seq(("Men", "Top", "b1", "Shirts")).toDF("l1name", "l2name", "similargrouplevel", "brickname")
      .write.mode("overwrite").parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
    val dir = tempDir("legosa-attrimp")
    val today = DateTimeUtil.getCurrentDate()
    // u1 and u2 each view five shirts in a session, four of them red; two of the six shirts seen are blue
    (Seq("i1", "i2", "i3", "i4", "i5").map(("u1", "s1", _)) ++ Seq("i1", "i2", "i3", "i4", "i6").map(("u2", "s2", _)))
      .map { case (u, s, i) => (u, s, "b1", i, "PDPView", today) }
      .toDF("userid", "mergedsessionid", "similargrouplevel", "itemid", "interactiontype", "date")
      .write.parquet(dir.resolve("merged_8302").toString)
    Seq("i1", "i2", "i3", "i4", "i5", "i6").flatMap(i => Seq((i, "color", if (i < "i5") "red" else "blue"), (i, "pricebucket", "pb1")))
      .toDF("itemid", "attributename", "attributevalue").write.parquet(dir.resolve("pivoted").toString)
    Seq(("i1", 100), ("i5", 300)).map { case (i, p) => (i, "b1", "pb1", p) }.toDF("itemid", "similargrouplevel", "pricebucket", "price")
      .write.parquet(dir.resolve("attrs").toString)
    MainClass.main(Array(argument("ComputeBrickWiseAttributeValueImportance", dir, dir, Map("mergedUPIRelatedSessions" -> "merged",
      "pivoted_prod_attributes_legos" -> "pivoted", "item_attributes_path" -> "attrs"), Map("attribute_value_importance" -> "importance"))))
    // red: 0.8 of the users' shirts against 0.667 of those seen; blue falls below 1; the price bucket shows its range
    assertEquals(Seq(("color", "red", 1.199, 1), ("pricebucket", "pb1_100.0-300.0", 1.0, 2)), spark.read.option("header", "true")
      .option("inferSchema", "true").csv(dir.resolve("importance").toString)
      .select("attributename", "attributevalue", "attributescore", "rank").as[(String, String, Double, Int)].collect().toSeq)
  }
}
