/*
 * Checks that the ComputeBrickWiseAttributeImportance route of legos MainClass gives full
 * importance to colour in a brick where only colour separates buying sessions from the rest. The
 * test writes pivoted item attributes, brick details and merged sessions as parquet under one temp
 * dir, runs MainClass once, and reads back the importance, intent and per-brick confusion-matrix
 * outputs. A second brick with a single session checks the equal-split case.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** ComputeBrickWiseAttributeImportance of legos MainClass: which attribute tells buying sessions apart, per brick. */
class LegosAAttributeImportanceTest {

  @Test
  def colourDecidesInBrickWithEnoughSessions(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-attrimportance")
    val today = DateTimeUtil.getCurrentDate()
    val colours = Map("r" -> "red", "b" -> "blue", "g" -> "green", "y" -> "yellow")
    // This gives 4 colours × 4 numbers = 16 items in b1; fit alternates with the parity of n, so
    // every colour has two slim and two regular items.
    val items = for (c <- colours.keys.toSeq; n <- 1 to 4) yield (s"$c$n", colours(c), if (n % 2 == 0) "slim" else "regular")
    (items.map { case (i, c, f) => Seq((i, "b1", "color", c), (i, "b1", "fit", f)) }.flatten ++
      Seq(("x1", "b2", "color", "red"), ("x1", "b2", "fit", "slim")))
      .toDF("itemid", "similargrouplevel", "attributename", "attributevalue").write.parquet(dir.resolve("pivoted").toString)
    Seq(("Men", "b1", "Shirts"), ("Men", "b2", "Jeans")).toDF("l1name", "similargrouplevel", "brickname")
      .write.parquet(dir.resolve("bricks").toString)
    // sessions that buy look at four red shirts; the others at four colours; both at two fits
    val sessions = (0 until 120).flatMap { s =>
      // Odd sessions see r1 to r4 and even sessions see r1, b2, g3, y4. Both sets run regular,
      // slim, regular, slim, so the fits match and only colour differs.
      val seen = if (s % 2 == 1) Seq("r1", "r2", "r3", "r4") else Seq("r1", "b2", "g3", "y4")
      // Only the first item of each odd session gets a Checkout, so 60 of the 120 sessions buy.
      seen.zipWithIndex.map { case (i, k) => (s"u$s", s"s$s", "b1", i, if (s % 2 == 1 && k == 0) "Checkout" else "PDPView", today) }
    } ++ (1 to 4).map(_ => ("u0", "t0", "b2", "x1", "PDPView", today))
    sessions.toDF("userid", "mergedsessionid", "similargrouplevel", "itemid", "interactiontype", "date")
      .write.parquet(dir.resolve("merged_8302").toString)

    MainClass.main(Array(argument("ComputeBrickWiseAttributeImportance", dir, dir, Map("merged_upi_related_sessions" -> "merged",
      "pivoted_prod_attributes_legos" -> "pivoted", "brick_details_legos" -> "bricks"),
      Map("attributeImportance" -> "importance", "attributeIntent" -> "intent", "attributeImportanceDashboard" -> "dashboard"))))
    val importance = parquet(dir.resolve("importance")).select("similargrouplevel", "attributename", "importance")
      .as[(String, String, Double)].collect().map { case (b, a, v) => ((b, a), v) }.toMap
    assertEquals(1.0, importance(("b1", "color")), 1e-9)
    assertEquals(0.0, importance(("b1", "fit")), 1e-9)
    // too few sessions in b2 for the model: its attributes share the importance equally
    assertEquals(0.5, importance(("b2", "color")), 1e-9)
    assertEquals(0.5, importance(("b2", "fit")), 1e-9)
    // The confusion matrix exists only for b1, so b2's single session gets no model output.
    assertEquals(Set("b1"), parquet(dir.resolve("ConfusionMatrixPerBrick/b1")).select("similargrouplevel").as[String].collect().toSet)
    // a buying session's colour intent is whole, the others' none
    assertEquals(Set((1, 1.0), (0, 0.0)), parquet(dir.resolve("intent")).filter($"similargrouplevel" === "b1")
      .select("target", "color").as[(Int, Double)].collect().toSet)
  }
}
