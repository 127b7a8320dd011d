/*
 * Exercises BaseBlocks helpers through a no-op subclass, and the argument checks of MainClass. The
 * filters are chained with transform. The test-case runner is expected to throw AssertionError,
 * and bad method arguments are expected to throw IllegalArgumentException while no input data
 * exists.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

/** Rules of the legos lifecycle that the similar-items tasks rest on. */
class LegosARulesTest {

  /**
   * Empty lifecycle methods, so only the inherited helpers run.
   */
  private object Blocks extends BaseBlocks {
    def load(): Unit = {}
    def doTransformations(): Unit = {}
    def save(): Unit = {}
  }

  @Test
  def optionAndStockFiltersKeepOtherLiveArticles(): Unit = {
    import spark.implicits._
    // The part before the underscore is the article: 123_7 shares article 123 with the item 123_4.
    val pairs = Seq(("123_4", "123_7"), ("123_4", "555_1"), ("123_4", "777_1")).toDF("itemid", "similaritemid")
    val attrs = Seq(("555_1", 1), ("777_1", 0)).toDF("itemid", "livestatus")
    // same article "123" is dropped; 777_1 is not live
    val kept = pairs.transform(Blocks.optionFilter).transform(Blocks.dropOutOfStockRecos(attrs))
    assertEquals(Seq("555_1"), kept.select("similaritemid").as[String].collect().toSeq)
  }

  @Test
  def failedTestCasesStopTheRun(): Unit = {
    // Pairs are (passed, description); the try yields null only if no error is thrown.
    val e = try { Blocks.runTestCases(Array((true, "a"), (false, "b"))); null } catch { case e: AssertionError => e }
    assertTrue(e.getMessage.contains("1 Testcases failed!") && e.getMessage.contains("Failure: b"))
  }

  @Test
  def badTaskArgumentsStopBeforeAnyData(): Unit = {
    val dir = tempDir("legosa-rules")
    def failure(id: String, margs: Map[String, String]): String =
      // Returns an empty string when the task runs without throwing, which makes the contains
      // checks below fail.
      try { MainClass.main(Array(argument(id, dir, dir, methodArgs = margs))); "" } catch { case e: IllegalArgumentException => e.getMessage }
    assertTrue(failure("FilterProductsByVariant", Map.empty).contains("`variantsToFilter` must not be empty"))
    assertTrue(failure("RerankSimilarsOutputBasedOnInteractionsData", Map("re_ranking_order" -> "DiscountRank,DiscountRank"))
      .contains("`reRankingOrder` must have distinct values"))
  }
}
