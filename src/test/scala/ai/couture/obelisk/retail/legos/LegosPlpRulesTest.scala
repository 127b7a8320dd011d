package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.retail.legos.plp.ajio.Utils._
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils.distributeItems
import org.junit.Assert._
import org.junit.Test

/** Rules that the PLP ranking and platform widget tasks rest on. */
class LegosPlpRulesTest {

  @Test
  def scalingCappingAndRankScores(): Unit = {
    import spark.implicits._
    val df = Seq(("p1", "g1", 2.0), ("p2", "g1", 4.0), ("p3", "g2", 0.0)).toDF("productid", "g", "x")
    // each value over its group's maximum; a group whose maximum is 0 gets 0
    val scaled = df.transform(maxScaler(Array("x"), Array("g"))).collect().map(r => (r.getString(0), r.getDouble(2))).toSet
    assertEquals(Set(("p1", 0.5), ("p2", 1.0), ("p3", 0.0)), scaled)

    // values above the feature's boundary for their group are cut to it
    val bounds = Seq(("x", "g1", 3.0), ("y", "g1", 1.0)).toDF("feature", "g", "outlierBoundary")
    val capped = df.transform(scaleOutliers("x", bounds)).collect().map(r => (r.getAs[String]("productid"), r.getAs[Double]("x"))).toSet
    assertEquals(Set(("p1", 2.0), ("p2", 3.0)), capped)

    // ranks (a descending, then b ascending) become scores from 1 down to 0 within the group
    val ranked = Seq(("p1", "g", 5.0, 1.0), ("p2", "g", 9.0, 1.0), ("p3", "g", 5.0, 0.0)).toDF("productid", "g", "a", "b")
      .transform(generateCombinedColumn("a", "b", "s", "rank", Seq("g"), tempDir("rank").toString))
      .collect().map(r => (r.getAs[String]("productid"), r.getAs[Double]("s"))).toSet
    assertEquals(Set(("p2", 1.0), ("p3", 0.5), ("p1", 0.0)), ranked)
  }

  @Test
  def itemsSpreadOverBuckets(): Unit = {
    // an even share each round; what a small bucket cannot take goes to the others
    assertEquals(Map("a" -> 1, "b" -> 5), distributeItems(Map("a" -> 1, "b" -> 5), 2, 6, Map(), 0, 2))
    // fewer items than buckets: one each to the smallest buckets first
    assertEquals(Map("a" -> 1, "b" -> 0), distributeItems(Map("a" -> 2, "b" -> 3), 2, 1, Map(), 0, 2))
  }
}
