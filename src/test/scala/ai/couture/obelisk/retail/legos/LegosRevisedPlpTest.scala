package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.junit.Assert._
import org.junit.{Before, Test}

/** The PLP pipeline of MainClassRevised on made inventory and products (the tasks read fixed /data paths). */
class LegosRevisedPlpTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  @Test
  def liveDataChainThroughMainClassRevised(): Unit = {
    import spark.implicits._
    // p1 live on four days, p2 on one; p3 is in the catalogue without history
    Seq(("p1", "2024-01-01"), ("p1", "2024-01-08"), ("p1", "2024-01-14"), ("p1", "2024-01-15"), ("p2", "2024-01-15"))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2")).toDF("itemid", "similargrouplevel")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    val in = tempDir("revin")
    val out = tempDir("revout")
    HdfsUtils.createPath(s"$out/tmpwork")

    // an explicit testDate is kept
    MainClassRevised.main(Array(argument("InitiateDAG", in, out, methodArgs = Map("testDate" -> "2024-01-15"))))
    assertEquals("2024-01-15", HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_))

    MainClassRevised.main(Array(argument("DeletePLPAlgosIntermediateOutputs", in, out, outputs = Map("intermediateProcessingDir1" -> "tmpwork"))))
    assertFalse(HdfsUtils.existPath(s"$out/tmpwork"))

    // the date comes from the DAG's init file; the 2 latest live days per product
    MainClassRevised.main(Array(argument("GetProductsNDaysLiveData", in, out, methodArgs = Map("nDaysAlgo" -> "2"))))
    val days = parquet(out.resolve("livetest/productsNDaysLiveData")).collect().map(r => (r.getString(0), r.get(1).toString)).toSet
    assertEquals(Set(("p1", "2024-01-15"), ("p1", "2024-01-14"), ("p2", "2024-01-15")), days)

    // train: day before is the reference; weeks before 2024-01-14 counted back from it
    MainClassRevised.main(Array(argument("GetProductsNWeeksLiveData", in, out, methodArgs = Map("task" -> "train"))))
    val weeks = parquet(out.resolve("livetrain/productsNWeeksLiveData")).collect().map(r => (r.getString(0), r.getLong(1))).toSet
    assertEquals(Set(("p1", 0L), ("p1", 1L)), weeks)

    // standardised predictions of live products back to the target scale, then ranked; p2 has none
    // (0 standardised), p3 is not live
    Seq(("p1", "b1", "cluster0", 1.0), ("p3", "b2", "cluster0", 5.0)).toDF("productid", "brickid", "clusterid", "prediction")
      .write.parquet(s"$in/predictions")
    Seq(("cluster0", 2.0, 10.0)).toDF("clusterid", "yDatastdDev", "yDatamean").write.parquet(s"$in/targetStats")
    MainClassRevised.main(Array(argument("SingletonLevelPredictionToRanking", in, out)))
    val ranked = parquet(out.resolve("GLRGlobalPLP/perclusterProductRank")).collect()
      .map(r => (r.getAs[String]("productid"), r.getAs[Double]("prediction"), r.getAs[Int]("productrank"))).toSet
    assertEquals(Set(("p1", 12.0, 1), ("p2", 10.0, 2)), ranked)
  }

  @Test(expected = classOf[ClassNotFoundException])
  def unknownMethodFails(): Unit =
    MainClassRevised.main(Array(argument("NoSuchTask", tempDir("a"), tempDir("b"))))
}
