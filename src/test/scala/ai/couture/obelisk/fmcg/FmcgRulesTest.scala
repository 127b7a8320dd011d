/*
 * Checks, through MainClass.main and the shared fmcg helpers, the input rules the fmcg jobs rely
 * on. Method IDs must match exactly, and confidence_level is range-checked. Article ids lose their
 * prefix and leading zeros, brand spellings with and without a space collapse to one, and
 * date-range filters read "none" as an open end. Each test builds small DataFrames on the shared
 * Spark session and checks either the result or the exception type.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.Utils
import ai.couture.obelisk.fmcg.utils.Commons
import org.junit.Assert._
import org.junit.Test

/** The rules and error paths that the fmcg jobs rest on. */
class FmcgRulesTest {

  private val session = spark
  import session.implicits._

  @Test
  def mainClassRefusesAnUnknownMethodAndArgumentsOutOfRange(): Unit = {
    val dir = tempDir("fmcg-rules")
    // "transformstores1" differs from the TransformStores1 used elsewhere only in letter case, so
    // a MatchError shows that dispatch needs an exact match.
    try { MainClass.main(Array(argument("transformstores1", dir, dir))); fail("matched a wrong-case methodID") }
    catch { case _: MatchError => }
    // confidence_level must lie in [0, 1]; the check runs before anything is read.
    try {
      MainClass.main(Array(argument("GetChurnRateAtLevel", dir, dir, methodArgs = Map("confidence_level" -> "1.5"))))
      fail("accepted confidence_level 1.5")
    } catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("confidence_level")) }
  }

  @Test
  def articleIdsAreExtractedOrRefused(): Unit = {
    // "451/000123" gives "123" and "451/0077" gives "77": the group before the slash is dropped,
    // and the leading zeros go with it.
    val ids = Seq("451/000123", "451/0077").toDF("article_id").transform(Commons.extractArticleId())
    assertEquals(Seq("123", "77"), ids.as[String].collect().toSeq)
    val bad = Seq("451/000123", "999/1").toDF("article_id")
    // With default validation, an id whose prefix is outside the accepted groups, here "999/1",
    // raises AssertionError in the transform call itself, before anything is collected.
    try { bad.transform(Commons.extractArticleId()); fail("accepted an id outside the starting groups") }
    catch { case _: AssertionError => }
    // validate = false keeps the row but yields null for the bad id, which reads back as None.
    val kept = bad.transform(Commons.extractArticleId(validate = false)).as[Option[String]].collect().toSeq
    assertEquals(Seq(Some("123"), None), kept)
  }

  @Test
  def brandSpellingsAndDateRanges(): Unit = {
    val brands = Seq("surfexcel", "surf excel", "maggi").toDF("brand_name")
      .transform(Commons.removeSpaceVariants("brand_name")).as[String].collect().toSet
    // "surfexcel" is rewritten to the spaced spelling, so only two distinct values remain.
    assertEquals(Set("surf excel", "maggi"), brands)
    val months = Seq("2023-01-01", "2023-02-01", "2023-03-01").toDF("month")
    // The start bound is inclusive, so "2023-02-01" keeps February and March, and "none" leaves
    // the end open.
    assertEquals(Seq("2023-02-01", "2023-03-01"),
      months.transform(Utils.applyDateRangeFilter("2023-02-01", "none")).as[String].collect().toSeq.sorted)
    // With only an end bound of 2023-02-01, January and February remain, so the end bound is
    // inclusive too.
    assertEquals(2L, months.transform(Utils.applyDateRangeFilter("none", "2023-02-01")).count())
  }
}
