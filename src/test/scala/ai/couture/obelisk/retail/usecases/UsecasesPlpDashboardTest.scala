/*
 * Checks the two PLP dashboard routes of MainClassRevised against small fixtures, some in a
 * temporary directory and some at shared Constants paths. dashboardData writes one day's ranking,
 * cluster mapping, product and brick tables, checkout interactions, GA counts and one precision
 * row. It returns the detailed metrics folder so the first test can add more metric files there.
 * The first test runs PLPAlgoMetricsDashboard and then DashBoardAnalysis over the same directory.
 * The second runs InitializeDAG first and gives the dashboard no date.
 */
package ai.couture.obelisk.retail.usecases

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.DataFrame
import org.junit.Assert.assertEquals
import org.junit.Test

/** The PLP dashboards of MainClassRevised that read the row rank based metrics of a day: PLPAlgoMetricsDashboard, DashBoardAnalysis. */
class UsecasesPlpDashboardTest {
  import spark.implicits._

  /**
   * Overwrites, so each run replaces what an earlier test left at the shared Constants paths.
   */
  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  /**
   * No schema inference is set, so every column comes back as a string, which is why the
   * assertions compare "3.0" rather than 3.0.
   */
  private def csv(path: Path): DataFrame = spark.read.option("header", "true").csv(path.toString)
  /**
   * Every fixture date and every output folder name below uses this one day.
   */
  private val day = "2024-03-10"

  /** The ranking shown on day, its sales, GA data and precision of algoA, read by PLPAlgoMetricsDashboard; the detailed metrics folder. */
  private def dashboardData(dir: Path): Path = {
    // Drops cached data so the routes read the files written below, not data cached by an earlier
    // test.
    spark.catalog.clearCache()
    val history = dir.resolve(s"PLPHistory/$day")
    put(Seq(("p1", "b1"), ("p2", "b1")).toDF("productid", "brickid"), history.resolve("StoreLevelPLPRanking").toString)
    put(Seq(("algoA", "u1", "cluster1")).toDF("algorithm", "userid", "clusterid"), history.resolve("UserClusterMapping").toString)
    put(Seq(("p1", "b1"), ("p2", "b1")).toDF("itemid", "similargrouplevel"), Constants.PRODUCTS_LEGOS_PATH)
    put(Seq(("men", "foot", "shoes", "b1")).toDF("l1name", "l2name", "brickname", "similargrouplevel"), Constants.BRICK_DETAILS_LEGOS_PATH)
    // All three rows get user u1, the day and event Checkout; leaving out the Return row gives the
    // expected sales 2 + 1 = 3 and revenue 200 + 50 = 250.
    put(Seq(("p1", 2, 200.0, "New"), ("p2", 1, 50.0, "New"), ("p2", 5, 500.0, "Return")).toDF("productid", "quantity", "booked_rev", "purchase")
      .selectExpr("'u1' as userid", "*", s"'$day' as date", "'Checkout' as event"), Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // PDP counts 4 + 0 plus PLP clicks 6 + 1 give the expected 11 for Metric 3.
    put(Seq(("p1", 4.0, 2.0, 6.0), ("p2", 0.0, 0.0, 1.0)).toDF("productid", "PDPCountPerDay", "CheckoutsPerDay", "PLPClicksPerDay")
      .selectExpr("*", s"'$day' as date"), Constants.PROCESSED_GA_DATA)
    val detailed = dir.resolve(s"PLPResultsEvaluation/$day/rowRankedMetrics/2ProductsPerRow/DetailedMetrics/T0")
    // A single cluster-level row at row rank 1 for algoA; its four scores 0.5, 0.25, 0.1 and 0.33
    // come back as Metrics 5 to 8.
    write(detailed.resolve("PercentileRankBasedPrecisionRecallMetrics/ClusterLevel/part.csv"),
      "algorithm,clusterid,PLPLevel,MainCategory,SubCategory,ProductGroup,RowRank,ApproximatePercentileRowRank," +
        "PrecisionAtRowRank,RecallAtRowRank,FalloutAtRowRank,F_1.0_score\nalgoA,cluster1,Global,-,-,-,1,25,0.5,0.25,0.1,0.33\n")
    detailed
  }

  @Test def algoMetricsDashboardAndDashBoardAnalysis(): Unit = {
    val dir = tempDir("uc-plp-dash")
    val detailed = dashboardData(dir)
    MainClassRevised.main(Array(argument("PLPAlgoMetricsDashboard", dir, dir,
      methodArgs = Map("baseDir" -> dir.toString, "dateWhenPLPRankingIsShown" -> day))))
    // sales 3, booked revenue 250 (the return left out), PDP and PLP interactions 11, mean conversion 0.25; the algorithm's precision
    assertEquals(Set(("GLRGlobalPLP", "Metric 1", "3.0"), ("GLRGlobalPLP", "Metric 2", "250.0"), ("GLRGlobalPLP", "Metric 3", "11.0"),
      ("GLRGlobalPLP", "Metric 4", "0.25"), ("algoA", "Metric 5", "0.5"), ("algoA", "Metric 6", "0.25"), ("algoA", "Metric 7", "0.1"),
      ("algoA", "Metric 8", "0.33")), csv(dir.resolve(s"PLPDashBoard/$day/output/plp/PLPMetricsDashboard"))
      .filter($"PLPLevel" === "Global" && $"BusinessRank" === "1").select("algorithm", "Metric", "Value").as[(String, String, String)].collect().toSet)

    // cluster0 shows p1 then p2, cluster1 p2 then p1: no product in common in the first row, both by the second
    write(dir.resolve("output/plp/PLPProductAttributes/part.csv"), "ProductID,Attribute2,Attribute3\np1,1000,10\np2,500,20\n")
    // Historical stats per segment: cluster0 has p1 with 2 purchasers at ASP 900, cluster1 has p2
    // with 1 purchaser at ASP 400.
    put(Seq(("cluster0", "p1", 2L, 900.0), ("cluster1", "p2", 1L, 400.0)).toDF("UserSegment", "productid", "DistinctPurchasers", "ASP")
      .selectExpr("'algoA' as algorithm", "*"), dir.resolve("output/plp/productLevelHistoricalStats").toString)
    // Each cluster ranks the two products in the opposite order, all at Brick level under men,
    // foot, shoes.
    put(Seq(("cluster0", "p1", 1), ("cluster0", "p2", 2), ("cluster1", "p2", 1), ("cluster1", "p1", 2)).toDF("clusterid", "productid",
      "PLPLevelPredictedRowRank").selectExpr("'algoA' as algorithm", "*", "'men' as l1name", "'foot' as l2name", "'shoes' as brickname",
      "'Brick' as PLPLevel"), dir.resolve("output/plp/resultPLPWithBrickDetailsRerankedAtAllLevels").toString)
    // The header stops before the rank column; the loop below appends the column name that fits
    // each kind, then ImportanceWeight.
    val head = "PLPLevel,algorithm,clusterid,MainCategory,SubCategory,ProductGroup,RowRank,MaxRowRankInGroup,"
    // Four rows, one per cluster and row rank: rank 1 gets 50 and rank 2 gets 100 in the
    // kind-specific column, and each has weight 0.5.
    val rows = for (cluster <- Seq("cluster0", "cluster1"); rank <- Seq(1, 2)) yield s"Brick,algoA,$cluster,men,foot,shoes,$rank,2,${rank * 50},0.5"
    // The same rows go into all four files: Absolute and Percentile, each at AlgoLevel and
    // ClusterLevel.
    for (kind <- Seq("Absolute", "Percentile"); level <- Seq("AlgoLevel", "ClusterLevel"))
      write(detailed.resolve(s"${kind}RankBasedPrecisionRecallMetrics/$level/part.csv"), head +
        (if (kind == "Absolute") "ClosestToRowRank" else "ApproximatePercentileRowRank") + ",ImportanceWeight\n" + rows.mkString("\n") + "\n")
    MainClassRevised.main(Array(argument("DashBoardAnalysis", dir, dir, methodArgs = Map("baseDir" -> dir.toString,
      "dateWhenPLPRankingIsShown" -> day))))
    val analysis = dir.resolve(s"PLPResultsEvaluation/$day/DashBoardAnalysis")
    // For cluster0, the mean mrp till rank 1 is p1's 1000; till rank 2 it is (1000 + 500) / 2 =
    // 750. The shared fraction goes from 0 to 1.
    assertEquals(Map("1" -> ("1000.0", "0.0"), "2" -> ("750.0", "1.0")), csv(analysis.resolve("DetailedMetrics/AbsoluteMetrics/ClusterLevel"))
      .filter($"clusterid" === "cluster0").select("RowRank", "MeanTillRowRank_mrp", "fractionProductsTillRowRank")
      .as[(String, String, String)].collect().map(r => r._1 -> (r._2, r._3)).toMap)
    assertEquals(2L, csv(analysis.resolve("SummarizedMetrics/PercentileMetrics/AlgoLevel")).count())
  }

  @Test def algoMetricsDashboardOnTheDateOfInitializeDAG(): Unit = {
    val dir = tempDir("uc-plp-dash-init")
    dashboardData(dir)
    // as the DAG starts it: InitializeDAG stores two days before the latest PLPHistory day, the dashboard is given no date
    new java.io.File(dir.resolve("PLPHistory/2024-03-12").toString).mkdirs()
    MainClassRevised.main(Array(argument("InitializeDAG", dir, dir, methodArgs = Map("baseDir" -> dir.toString))))
    MainClassRevised.main(Array(argument("PLPAlgoMetricsDashboard", dir, dir, methodArgs = Map("baseDir" -> dir.toString))))
    // Finding the revenue 250 under day's folder shows that the dashboard took its date from
    // InitializeDAG.
    assertEquals(Seq("250.0"), csv(dir.resolve(s"PLPDashBoard/$day/output/plp/PLPMetricsDashboard"))
      .filter($"PLPLevel" === "Global" && $"BusinessRank" === "1" && $"Metric" === "Metric 2").select("Value").as[String].collect().toSeq)
  }
}
