/*
 * Exercises the ajio PLP ranking tasks of the legos MainClass on small made inputs. The tasks
 * covered set the run date, clean intermediate output, bucket live days, turn predictions into
 * ranks, build raw targets and merge weighted target rankings. Inputs go to temp folders and to
 * the fixed /data paths the tasks read, and outputs are read back and compared with exact sets or
 * sequences. In liveDataAndRankingChain every task shares one out folder, and the ranking and
 * target steps run after the live-day steps that write into it.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import org.junit.Assert._
import org.junit.{Before, Test}

/** The ajio PLP ranking routes of the legos MainClass on made inventory (the tasks read fixed /data paths). */
class LegosPlpTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  /**
   * Here the init date comes from InitiateDAGajio rather than a direct write, so each later task
   * in this method rests on that first call.
   */
  @Test
  def liveDataAndRankingChain(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-01-10"), ("p1", "2024-01-12"), ("p1", "2024-01-13"), ("p2", "2024-01-12"), ("p2", "2024-01-14"),
      ("p1", "2024-01-14"), ("p3", "2024-01-10"))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // p1 is listed under two bricks; the ranking below pairs it only with b1.
    Seq(("p1", "b2"), ("p1", "b1"), ("p2", "b1"), ("p3", "b1")).toDF("itemid", "similargrouplevel")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    val in = tempDir("plpin")
    val out = tempDir("plpout")
    // Gives the cleanup task a folder to remove.
    HdfsUtils.createPath(s"$out/intermediateProcessingDir")

    MainClass.main(Array(argument("InitiateDAGajio", in, out, methodArgs = Map("testDate" -> "2024-01-14"))))
    assertEquals("2024-01-14", HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_))
    MainClass.main(Array(argument("DeletePLPAlgosIntermediateOutputsajio", in, out)))
    assertFalse(HdfsUtils.existPath(s"$out/intermediateProcessingDir"))

    // live on 2024-01-14 and on days up to 2024-01-13; day 1 is bucket 1, days 2-3 bucket 2, later bucket 3
    MainClass.main(Array(argument("GetProductsNDaysLiveDataajio", in, out, methodArgs = Map("aggregateDays" -> "1,2"))))
    val live = parquet(out.resolve("livetest/productsNDaysLiveData")).collect()
      .map(r => (r.getString(0), r.get(1).toString, r.getInt(2))).toSet
    // Buckets count a product's live days before 2024-01-14, not calendar days. p1's 2024-01-13,
    // 2024-01-12 and 2024-01-10 are its 1st, 2nd and 3rd live days, so 2024-01-10 lands in bucket
    // 2. Rows of the test date itself are left out.
    assertEquals(Set(("p1", "2024-01-13", 1), ("p1", "2024-01-12", 2), ("p1", "2024-01-10", 2), ("p2", "2024-01-12", 1)), live)
    // The stored count of day buckets is 3, matching the three buckets that the cut points 1 and 2
    // give.
    assertEquals(3, HdfsUtils.getObject[Int](DISTINCTDAYS_FEATURES_PATH))

    // predictions of live products become ranks per cluster; p3 is not live on the test date
    val target = "yDataRevenuePerView"
    // p3's 5.0 is the highest prediction, yet it must not be ranked.
    Seq(("p1", "c1", 0.2), ("p2", "c1", 0.9), ("p3", "c1", 5.0), ("p1", "c2", 0.7))
      .toDF("productid", "clusterid", "prediction" + target).write.parquet(s"$in/global/predictions/xgb/$target")
    MainClass.main(Array(argument("ConvertPredictionsToRankingajio", in, out)))
    val ranks = parquet(out.resolve(s"rankings/xgb/$target")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[String]("brickid"), r.getAs[String]("clusterid"), r.getAs[Int]("productrank"))).toSet
    // In c1, p2's 0.9 beats p1's 0.2. c2 holds p1 alone, so p1 ranks 1 there.
    assertEquals(Set(("p2", "b1", "c1", 1), ("p1", "b1", "c1", 2), ("p1", "b1", "c2", 1)), ranks)

    // train: live on 2024-01-13 and before 2024-01-11; the targets are the day before the test date,
    // booked revenue scaled down by its adjustment factor and rounded up
    MainClass.main(Array(argument("GetProductsNDaysLiveDataajio", in, out, methodArgs = Map("task" -> "train"))))
    // The 2024-01-12 order is not on the target day, and p2 is not live on 2024-01-13, so only
    // p1's order o1 counts.
    Seq(("u1", "p1", "o1", "2024-01-13", "Checkout", 95.0, 2), ("u1", "p1", "o2", "2024-01-12", "Checkout", 50.0, 1),
      ("u2", "p2", "o3", "2024-01-13", "Checkout", 70.0, 1)).toDF("userid", "productid", "interactionid", "date", "event", "booked_rev", "quantity")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "2024-01-13", 30, 4)).toDF("productid", "date", "PLPViewsPerDay", "PLPClicksPerDay")
      .write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    Seq(("booked_rev", "10")).toDF("feature", "targetscale").write.mode("overwrite").option("header", true).csv(ADJUST_INDIVIDUAL_FEATURES_PATH)
    MainClass.main(Array(argument("GenerateRelevanceColumnsYDataRawajio", out, out)))
    def y(attr: String) = parquet(out.resolve(s"individualfeatures/2024-01-14/yData/$attr")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[String]("clusterid"), r.getAs[Double](attr))).toSeq
    // Revenue is 95.0 / 10 = 9.5, rounded up to 10.0; sales counts the one order, and quantity
    // carries its 2 units.
    assertEquals(Seq(("p1", "cluster0", 10.0)), y("booked_rev"))
    assertEquals(Seq(("p1", "cluster0", 1.0)), y("sales"))
    assertEquals(Seq(("p1", "cluster0", 2.0)), y("quantity"))
    assertEquals(Seq(("p1", "cluster0", 30.0)), y("PLPViewsPerDay"))
  }

  @Test
  def mergeRankingsWeighsTargetRanks(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("mrin")
    val out = tempDir("mrout")
    def ranks(level: String, target: String, rows: (String, String, Int)*): Unit =
      rows.map { case (p, algo, r) => (p, "b1", algo, "c0", r) }.toDF("productid", "brickid", "algorithm", "clusterid", "productrank")
        .write.parquet(s"$in/$level/rankings/lr/$target")
    ranks("global", "yDataRevenuePerView", ("p1", "AjioGlobalRankinglr", 1), ("p2", "AjioGlobalRankinglr", 2))
    ranks("global", "yDataSalesPerView", ("p1", "AjioGlobalRankinglr", 2), ("p2", "AjioGlobalRankinglr", 1))
    ranks("segment", "yDataRevenuePerView", ("p3", "AjioPremiumClusteringlr", 1))
    ranks("segment", "yDataSalesPerView", ("p3", "AjioPremiumClusteringlr", 1))
    // Weights exist only for the global algorithm; the segment algorithm has none and still gets
    // its output below.
    Seq(("c0", "AjioGlobalRankinglr", "yDataRevenuePerView", "1"), ("c0", "AjioGlobalRankinglr", "yDataSalesPerView", "3"))
      .toDF("clusterid", "algorithm", "targetMetric", "weight").write.option("header", true).csv(s"$in/weights")

    MainClass.main(Array(argument("MergeRankingsajio", in, out,
      methodArgs = Map("relevanceColumns" -> "yDataRevenuePerView,yDataSalesPerView", "mlmodels" -> "lr"))))
    // p1: 1*1 + 2*3 = 7, p2: 2*1 + 1*3 = 5, so p2 ranks first
    val global = parquet(out.resolve("AjioGlobalRanking/perclusterProductRank")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[Int]("productrank"), r.getAs[Double]("prediction"))).toSet
    // Products rank in ascending order of their weighted rank sum, which is kept as the prediction
    // column. The output folders are named by algorithm without the model suffix lr.
    assertEquals(Set(("p2", 1, 5.0), ("p1", 2, 7.0)), global)
    assertEquals(Seq("p3"), parquet(out.resolve("AjioPremiumClustering/perclusterProductRank")).collect().map(_.getAs[String]("productid")).toSeq)
  }
}
