/*
 * Builds the fixed inputs for one PLP ranking day, then runs GenerateRowRankBasedMetrics through
 * MainClassRevised and reads back the detailed metrics CSVs. The inputs are a store ranking for
 * two clusters, user-to-cluster mapping, checkouts, cohort visibility, product and brick
 * attributes, and a premium brand list. It then rebuilds the same inputs and runs the A/B
 * experiment route, GenerateRowRankBasedMetricsABExp, and checks its CSVs too. Several inputs go
 * to fixed paths from Constants rather than to the temp directory.
 */
package ai.couture.obelisk.retail.usecases.plp

import java.nio.file.Paths

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.retail.usecases.MainClassRevised
import org.junit.Assert.assertTrue
import org.junit.Test

/** The row rank based PLP metrics of a day's ranking, and the same through the A/B experiment route. */
class RowRankBasedMetricsTest {
  import spark.implicits._

  @Test def rowRankBasedMetricsDirectAndABExp(): Unit = {
    val dir = tempDir("uc-rowrank")
    def put(df: org.apache.spark.sql.DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
    // The ranking and cluster mapping for the shown day live under a folder named by that date,
    // the same value passed as dateWhenPLPRankingIsShown and testDate.
    val day = dir.resolve("PLPHistory/2024-03-10")
    // the shared fixed inputs are made right before each run
    def made(): Unit = {
      // cluster1 ranks p1 to p4 in order and cluster0 reverses them; prediction is 1 / rank, so
      // rank 4 gets 0.25. u1 (cluster1) bought p1 at rank 1 and p4 at rank 4, while u2 (cluster0)
      // bought p3 at rank 2.
      put(Seq(("p1", 1, "cluster1"), ("p2", 2, "cluster1"), ("p3", 3, "cluster1"), ("p4", 4, "cluster1"),
        ("p4", 1, "cluster0"), ("p3", 2, "cluster0"), ("p2", 3, "cluster0"), ("p1", 4, "cluster0"))
        .toDF("productid", "productrank", "clusterid").selectExpr("*", "1.0 / productrank as prediction", "'algoA' as algorithm",
          "'rilfnl' as store"), day.resolve("StoreLevelPLPRanking").toString)
      put(Seq(("u1", "cluster1"), ("u2", "cluster0")).toDF("userid", "clusterid").selectExpr("'algoA' as algorithm", "*"),
        day.resolve("UserClusterMapping").toString)
      put(Seq(("u1", "p1", "o1", 300.0), ("u1", "p4", "o2", 100.0), ("u2", "p3", "o3", 200.0)).toDF("userid", "productid", "interactionid",
        "booked_rev").selectExpr("*", "'2024-03-10' as date", "'2024-03-10T10:00:00.000' as DateTime", "'Checkout' as event",
        "'new' as purchase", "1 as quantity"), Constants.DB_PRODUCT_INTERACTIONS_PATH)
      put(Seq(("p1", "cluster1", 10), ("p2", "cluster1", 8), ("p4", "cluster0", 9)).toDF("productid", "clusterid", "PLPViewsPerDay")
        .selectExpr("*", "'2024-03-10' as date", "1 as PLPClicksPerDay"), Constants.GA_COHORT_VISIBILITY_LEGOS)
      put(Seq(("p1", "Nike"), ("p2", "Puma"), ("p3", "Nike"), ("p4", "Zara")).toDF("itemid", "brandname")
        .selectExpr("*", "'b1' as similargrouplevel"), Constants.PRODUCTS_LEGOS_PATH)
      put(Seq(("men", "foot", "shoes", "b1")).toDF("l1name", "l2name", "brickname", "similargrouplevel"), Constants.BRICK_DETAILS_LEGOS_PATH)
      // Written to a fixed absolute path outside the temp directory, with the single brand in
      // lower case.
      write(Paths.get("/data/ecomm/ajio/metadata/premiumbrands.csv"), "brandname\nnike\n")
    }

    // the optional metric families are left out to keep the run short; the brick level DCG, ranking comparison and
    // percentile precision/recall metrics always run
    val only = Seq("Inversion", "MeanReciprocalRank", "AbsoluteRankBasedPrecisionRecall", "Usability", "AUC", "ClusteringRelated",
      "MetricsRequiredByAjio", "GlobalLevel", "L1Level", "L2Level").map(m => s"calculate$m" -> "false").toMap
    made()
    // baseDir points the method at the temp directory that holds PLPHistory and receives
    // PLPResultsEvaluation.
    MainClassRevised.main(Array(argument("GenerateRowRankBasedMetrics", dir, dir,
      methodArgs = only ++ Map("baseDir" -> dir.toString, "dateWhenPLPRankingIsShown" -> "2024-03-10"))))
    val metrics = dir.resolve("PLPResultsEvaluation/2024-03-10/rowRankedMetrics/2ProductsPerRow")
    // Counts rows across every CSV file found recursively under DetailedMetrics/<suffix>, reading
    // the first line of each file as a header.
    def written(suffix: String): Long = spark.read.option("header", "true").option("recursiveFileLookup", "true")
      .csv(metrics.resolve(s"DetailedMetrics/$suffix").toString).count()
    // The direct route's rows are read from the T0 folder.
    assertTrue(written("T0") > 0)

    made()
    MainClassRevised.main(Array(argument("GenerateRowRankBasedMetricsABExp", dir, dir,
      methodArgs = only ++ Map("baseDir" -> dir.toString, "testDate" -> "2024-03-10", "timeStampSuffix" -> "ABExp"))))
    // The A/B route writes under the folder named by the timeStampSuffix it was given.
    assertTrue(written("ABExp") > 0)
  }
}
