package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import org.junit.Assert._
import org.junit.Test

/** The ajio PLP train/test data and its standardisation through the legos MainClass on made data. */
class LegosPlpTrainTestTest {

  @Test
  def trainTestDataThenStandardised(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    HdfsUtils.writeObject(1, DISTINCTDAYS_FEATURES_PATH, true)
    Seq(("p1", "2024-01-13"), ("p2", "2024-01-13"), ("p1", "2024-01-14"), ("p2", "2024-01-14"), ("p3", "2024-01-14"))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2")).toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    val in = tempDir("ttin")
    val out = tempDir("ttout")
    def put(name: String, col: String, rows: (String, Double)*): Unit =
      rows.map { case (p, v) => (p, "cluster0", v) }.toDF("productid", "clusterid", col).write.parquet(s"$in/$name")
    // p9 is not live on the train day
    put("XtrainRelevanceCol", "1f", ("p1", 2.0), ("p9", 7.0))
    put("XtrainGA", "1v", ("p2", 4.0))
    put("y_train", "yDataSalesPerView", ("p1", 3.0), ("p2", 5.0))
    put("XtestRelevanceCol", "1f", ("p1", 4.0), ("p3", 6.0))
    put("XtestGA", "1v", ("p2", 2.0))
    // brick b2 has no test sales share, so p3's features become 0
    for (set <- Seq("train", "test"))
      Seq(("cluster0", "b1", 0.5)).toDF("clusterid", "similargrouplevel", "salesshare").write.parquet(s"$in/bricklevelsalesshare/$set")

    MainClass.main(Array(argument("GenerateTrainTestDataajio", in, out, methodArgs = Map("featurestobeconsidered" -> "f,v", "istest" -> "true"))))
    def rows(path: String, cols: String*) = parquet(out.resolve(path)).collect()
      .map(r => r.getAs[String]("productid") -> cols.map(r.getAs[Double])).toMap
    // features and target scaled by the brick's sales share
    assertEquals(Map("p1" -> Seq(1.0, 0.0, 1.5), "p2" -> Seq(0.0, 2.0, 2.5)), rows("train/yDataSalesPerView", "1f", "1v", "yDataSalesPerView"))
    assertEquals(Map("p1" -> Seq(2.0, 0.0), "p2" -> Seq(0.0, 1.0), "p3" -> Seq(0.0, 0.0)), rows("test/yDataSalesPerView", "1f", "1v"))

    // the target min-max scaled per cluster, the features over their cluster's maximum
    HdfsUtils.writeObject("false", s"$out/skipTrainingAndDoOnlyInference", true)
    MainClass.main(Array(argument("StandardiseTrainTestDataajio", out, out)))
    assertEquals(Map("p1" -> Seq(1.0, 0.0, 0.0), "p2" -> Seq(0.0, 1.0, 1.0)), rows("standardizedTrain/yDataSalesPerView", "1f", "1v", "yDataSalesPerView"))
    assertEquals(Map("p1" -> Seq(1.0, 0.0), "p2" -> Seq(0.0, 1.0), "p3" -> Seq(0.0, 0.0)), rows("standardizedTest/yDataSalesPerView", "1f", "1v"))
    val stats = parquet(out.resolve("targetStats/yDataSalesPerView")).head()
    assertEquals((2.0, 1.5, 2.5), (stats.getAs[Double]("yDataSalesPerViewmean"), stats.getAs[Double]("yDataSalesPerViewmin"),
      stats.getAs[Double]("yDataSalesPerViewmax")))
  }
}
