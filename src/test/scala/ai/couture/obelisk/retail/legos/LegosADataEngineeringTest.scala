/*
 * Drives the interaction pipeline of MainClass through three chained tasks: weekly interactions,
 * then daily pseudo-sessions, then coherent sessions split by l1code. Each task reads the previous
 * task's output folder from out. Two smaller tests check that an unknown task id is rejected and
 * that the DAG run counter persists across calls.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** Data engineering routes of legos MainClass: interactions to coherent daily sessions, and the DAG run count. */
class LegosADataEngineeringTest {

  @Test
  def interactionsToCoherentSessions(): Unit = {
    import spark.implicits._
    val in = tempDir("legosa-de-in")
    val out = tempDir("legosa-de-out")
    val today = DateTimeUtil.getCurrentDate()
    // One hour past the start of today, so the rows that have a timestamp differ from the fallback
    // used for i2.
    val ts = DateTimeUtil.dateTimeToMillis(today) + 3600000L
    // u1 has three interactions on brick b1 today (one without timestamp), u2 two, u3 one years ago
    Seq(("u1", "p1", today, Some(ts), "i1"), ("u1", "p2", today, None, "i2"), ("u1", "p3", today, Some(ts), "i3"),
      ("u2", "p1", today, Some(ts), "i4"), ("u2", "p2", today, Some(ts), "i5"), ("u3", "p1", "2000-01-01", Some(ts), "i6"))
      .map { case (u, p, d, t, i) => (u, p, "b1", d, t, "PDPView", 1L, 1L, "8302", "M", i, 0.0) }
      .toDF("userid", "productid", "brickid", "date", "timestamp", "interactiontype", "eventcount", "quantity",
        "l1code", "size", "interactionid", "booked_rev")
      .write.parquet(in.resolve("upi").toString)

    // u3's interaction is years old and drops out of the weekly output. brickid comes back as
    // similargrouplevel.
    MainClass.main(Array(argument("FetchUserProductInteractions", in, out,
      Map("userProductInteractions" -> "upi"), Map("userProductInteractionWeeks" -> "weeks"))))
    val weeks = parquet(out.resolve("weeks"))
    assertEquals(Set("i1", "i2", "i3", "i4", "i5"), weeks.select("interactionid").as[String].collect().toSet)
    assertEquals(Set("b1"), weeks.select("similargrouplevel").as[String].collect().toSet)
    // a missing timestamp is the start of the interaction's day
    assertEquals(DateTimeUtil.dateTimeToMillis(today), weeks.filter($"interactionid" === "i2").select("timestamp").as[Long].head)

    // Reads and writes in the same out directory, taking the weekly output as input.
    MainClass.main(Array(argument("AssignUserPseudoSessionsIDs", out, out,
      Map("userProductInteractionWeeks" -> "weeks"), Map("userProductInteractionDaily" -> "daily"))))
    assertEquals(Set(today), parquet(out.resolve("daily")).select("date").collect().map(_.get(0).toString).toSet)

    // only u1 interacted with the brick at least three times on the day
    MainClass.main(Array(argument("FilterCoherentSessions", out, out,
      Map("userProductInteractionDaily" -> "daily"), Map("upiCoherentSessionsDaily" -> "coherent"))))
    // The output folder name carries the l1code as a suffix. The 8303 folder exists but is empty,
    // since no row has that code; u2's two interactions fall short of three.
    assertEquals(Seq("u1", "u1", "u1"), parquet(out.resolve("coherent_8302")).select("userid").as[String].collect().toSeq)
    assertEquals(0L, parquet(out.resolve("coherent_8303")).count())
  }

  /**
   * An unrecognised task id makes main throw IllegalArgumentException.
   */
  @Test(expected = classOf[IllegalArgumentException])
  def unknownMethodFails(): Unit = MainClass.main(Array(argument("NoSuchTask", tempDir("legosa-a"), tempDir("legosa-b"))))

  @Test
  def dagRunCountingAddsOnePerRun(): Unit = {
    val dir = tempDir("legosa-dag")
    // A system property redirects the counter file into the temp directory. It is cleared in
    // finally so it does not leak into other tests.
    System.setProperty("DAG_RUNS_COUNT_PATH", dir.resolve("count").toString)
    try {
      MainClass.main(Array(argument("DagRunCounting", dir, dir)))
      MainClass.main(Array(argument("DagRunCounting", dir, dir)))
      // Two runs starting with no file give 2, so a missing count starts at zero.
      assertEquals(2, HdfsUtils.getObject[Int](dir.resolve("count").toString))
    } finally System.clearProperty("DAG_RUNS_COUNT_PATH")
  }
}
