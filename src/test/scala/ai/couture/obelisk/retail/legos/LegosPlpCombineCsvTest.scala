/*
 * Builds a premium-cluster PLP ranking case for one target at one level, writes every input the
 * combine step reads, and checks the per-target CSV and the per-algorithm weights file it
 * produces. The init date and the distinct-days count are stored first because the task reads them
 * from fixed HyperParams paths.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.{DISTINCTDAYS_FEATURES_PATH, LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_}
import org.junit.Assert._
import org.junit.{Before, Test}

/** The PLP ranking CSV that joins test data, features, weights, predictions and ranks, through the legos MainClass. */
class LegosPlpCombineCsvTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  @Test
  def combinedCsvOfPremiumClusterModel(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    HdfsUtils.writeObject(2, DISTINCTDAYS_FEATURES_PATH, true)
    val in = tempDir("ccin")
    val out = tempDir("ccout")
    val seg = s"$in/segment"
    // The target name keys every input folder and the prediction column name.
    val t = "yDataRevenuePerView"
    Seq(("pa", "cluster1", 2.0), ("pb", "cluster1", 4.0)).toDF("productid", "clusterid", "f1").write.parquet(s"$seg/test/$t")
    Seq(("pa", "cluster1", -1.0), ("pb", "cluster1", 1.0)).toDF("productid", "clusterid", "f1").write.parquet(s"$seg/standardizedTest/$t")
    Seq(("pa", "cluster1", 0.6), ("pb", "cluster1", 0.4)).toDF("productid", "clusterid", s"prediction$t").write.parquet(s"$seg/predictions/lr/$t")
    Seq(("pa", "cluster1", 1), ("pb", "cluster1", 2)).toDF("productid", "clusterid", "productrank").write.parquet(s"$seg/rankings/lr/$t")
    Seq(("f1", 0.5, 0.1)).toDF("feature", "weights", "intercept").write.parquet(s"$seg/model/lr/$t/clusterid=cluster1")
    // pb has no sales on its second day
    for (kind <- Seq("individualfeatures", "standardisedindividualfeatures"))
      // pa has sales on days 1 and 2, but pb only on day 1, so pb's second raw-feature column is
      // null.
      Seq(("pa", "cluster1", 1, 3.0), ("pa", "cluster1", 2, 1.0), ("pb", "cluster1", 1, 5.0)).toDF("productid", "clusterid", "daysInHis", "sales")
        .write.parquet(s"$seg/$kind/2024-01-14/test/sales")

    MainClass.main(Array(argument("CombineAlloutputsAndGenerateCSVFile", in, out,
      methodArgs = Map("levels" -> "segment", "mlmodels" -> "lr", "individualRawFeatures" -> "sales", "testDate" -> "2024-01-14"))))
    val rows = spark.read.option("header", true).csv(s"$out/output/csvfilesforeachtarget/$t").collect()
    assertEquals(Seq("pa", "pb"), rows.map(_.getAs[String]("productid")).toSeq)
    val pa = rows.head
    // Raw features are prefixed with their daysInHis, so pa has 3.0 and 1.0. The weighted term is
    // -1.0 × 0.5 = -0.5, and the prediction 0.6 and rank 1 come straight from the written frames.
    assertEquals(Seq("AjioPremiumClusteringlr", "cluster1", t, "3.0", "1.0", "2.0", "-1.0", "0.5", "-0.5", "0.1", "0.6", "1"),
      Seq("Algorithm", "clusterid", "target", "1rawindividualfeaturesales", "2rawindividualfeaturesales", "f1", "standardizedf1", "weightf1",
        "standardizedf1*weightf1", "intercept", "predictedtargetvalue", "productrank").map(pa.getAs[String]))
    assertNull(rows(1).getAs[String]("2rawindividualfeaturesales"))
    // Each weights row holds algorithm, cluster, target, then the intercept 0.1 before the f1
    // weight 0.5.
    val weights = spark.read.option("header", true).csv(s"$out/output/modelweightsforeachalgo/2024-01-15/$t").collect().map(_.toSeq)
    assertEquals(Seq(Seq("AjioPremiumClusteringlr", "cluster1", t, "0.1", "0.5")), weights.toSeq)
  }
}
