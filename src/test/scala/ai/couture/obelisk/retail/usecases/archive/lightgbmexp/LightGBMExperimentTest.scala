package ai.couture.obelisk.retail.usecases.archive.lightgbmexp

import ai.couture.obelisk.TestSupport._
import org.junit.Test

class LightGBMExperimentTest {
  import spark.implicits._

  /** LightGBMPrediction reads its three files from fixed paths: made there, it trains, cross-validates and scores. */
  @Test def lightGBMPredictionRunsOnMadeData(): Unit = {
    val base = "/Users/sampleuser/Downloads/lightGBMInputFiles"
    val rows = (1 to 60).map(i => (s"p$i", Seq(i.toDouble, (i % 5).toDouble, (i * 7 % 11).toDouble), (i % 6).toDouble))
    rows.toDF("productid", "allfeatures", "label").select("allfeatures", "label")
      .write.mode("overwrite").parquet(s"$base/WomenDressesTrainingData.snappy.parquet")
    rows.toDF("productid", "allfeatures", "label").select("productid", "allfeatures")
      .write.mode("overwrite").parquet(s"$base/WomenDressesTestingData.snappy.parquet")
    rows.map(r => (r._1, r._3 + 1)).toDF("productid", "TotalPurchasesPerDay")
      .write.mode("overwrite").parquet(s"$base/InteractionMetrics20190714.snappy.parquet")
    LightGBMPrediction.main(Array())
  }
}
