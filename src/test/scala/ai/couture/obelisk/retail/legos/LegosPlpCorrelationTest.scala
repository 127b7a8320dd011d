package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.junit.Assert._
import org.junit.{Before, Test}

/** The ajio PLP correlation of shown rankings with the day's sales through the legos MainClass on made data. */
class LegosPlpCorrelationTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  @Test
  def rankingsCorrelatedWithSalesPerView(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("corin")
    val history = s"$in/PLPHistory/2024-01-13"
    Seq("u1", "u2", "u3").map((_, "cluster0", "A")).toDF("userid", "clusterid", "Algorithm").write.parquet(s"$history/UserClusterMapping")
    // the combined ranking agrees with the sales, the target ranking reverses them
    Seq(("p1", 1), ("p2", 2), ("p3", 3)).map { case (p, r) => (p, "cluster0", "A", r) }.toDF("productid", "clusterid", "Algorithm", "productrank")
      .write.parquet(s"$history/PLPRanking")
    Seq(("p1", 3), ("p2", 2), ("p3", 1)).map { case (p, r) => (p, "cluster0", "A", r, "yDataSalesPerView") }
      .toDF("productid", "clusterid", "Algorithm", "productrank", "targetMetric").write.parquet(s"$history/TargetMetricLevelRanking")
    // p1 sells 3 times, p2 twice, p3 once on the day; the purchase of the day before does not count
    Seq(("u1", "p1", "i1"), ("u2", "p1", "i2"), ("u3", "p1", "i3"), ("u1", "p2", "i4"), ("u2", "p2", "i5"), ("u1", "p3", "i6"))
      .map { case (u, p, i) => (u, p, i, "2024-01-13", "2024-01-13T10:00:00.000", "Checkout", 1, 100.0) }
      .:+(("u1", "p3", "i7", "2024-01-12", "2024-01-12T10:00:00.000", "Checkout", 5, 100.0))
      .toDF("userid", "productid", "interactionid", "date", "DateTime", "event", "quantity", "booked_rev")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq("p1", "p2", "p3").map((_, "cluster0", "2024-01-13", 10, 1)).toDF("productid", "clusterid", "date", "PLPViewsPerDay", "PLPClicksPerDay")
      .write.mode("overwrite").parquet(Constants.GA_COHORT_VISIBILITY_LEGOS)

    MainClass.main(Array(argument("GenerateCorrelationMetrics", in, tempDir("corout"),
      methodArgs = Map("individualTargetsToConsider" -> "SalesPerView", "segmentalgos" -> "A"))))
    val correlations = spark.read.option("header", true).csv(s"$in/PLPResultsEvaluation/2024-01-13/CorrelationMetrics/correlations")
      .collect().map(r => (r.getAs[String]("Column2"), math.rint(r.getAs[String]("Correlation").toDouble * 1e6) / 1e6)).toMap
    assertEquals(Map("PredictedRank" -> 1.0, "PredictedRankBySalesPerView" -> -1.0), correlations)
    assertTrue(HdfsUtils.getListOfFiles(s"$in/PLPResultsEvaluation/temp").isEmpty)
  }
}
