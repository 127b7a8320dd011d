/*
 * Runs digital demand-forecast jobs end to end through MainClass. Each test writes small parquet
 * inputs into its own temp folder, builds the argument with TestSupport.argument (method id, input
 * folder, output folder, input names, method args), and reads the written output back. The last
 * test checks the error for an unknown method id.
 */
package ai.couture.obelisk.digital

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

class DigitalDemandForecastTest {

  import spark.implicits._

  @Test def aggregateSales(): Unit = {
    val dir = tempDir("digital-agg")
    Seq(("a1", "560001", "web", 2L, "2024-01-05"), ("a1", "560001", "web", 3L, "2024-01-06"), ("a1", "560001", "web", 7L, "2023-12-31"))
      .toDF("article_id", "pincode", "channel", "quantity", "date").write.parquet(dir.resolve("sales").toString)
    // Only sales dated within start_date to end_date are summed per article, pincode and channel.
    MainClass.main(Array(argument("demandforecast.data.AggregateSales", dir, dir.resolve("out"), Map("sales" -> "sales"),
      methodArgs = Map("start_date" -> "2024-01-01", "end_date" -> "2024-01-31"))))
    val rows = parquet(dir.resolve("out/AggregatedSales")).collect()
    assertEquals(1, rows.length)
    assertEquals(5L, rows.head.getAs[Long]("quantity")) // the 2023 sale is outside the range
  }

  @Test def generateForecastEvaluation(): Unit = {
    val dir = tempDir("digital-eval")
    Seq(("560001", "web", 1, "a1", 3L), ("560001", "web", 1, "a2", 4L))
      .toDF("pincode", "channel", "n_step", "article_id", "actual").write.parquet(dir.resolve("actual").toString)
    // Article a3 has a prediction but no actual, and it is not among the evaluation products.
    Seq(("560001", "web", 1, "a1", 5L), ("560001", "web", 1, "a2", 2L), ("560001", "web", 1, "a3", 9L))
      .toDF("pincode", "channel", "n_step", "article_id", "predicted").write.parquet(dir.resolve("predicted").toString)
    Seq("a1", "a2").toDF("article_id").write.parquet(dir.resolve("products").toString)
    MainClass.main(Array(argument("demandforecast.evaluation.GenerateForecastEvaluation", dir, dir.resolve("out"),
      Map("actual" -> "actual", "predicted" -> "predicted", "evaluation_products" -> "products"))))
    val summary = spark.read.option("header", "true").option("inferSchema", "true")
      .csv(dir.resolve("out/ForecastEvaluation/summary").toString).head()
    // Errors of 2 and 2 give an RMSE of √((4 + 4) / 2) = 2. MAPE is (|3-5|/3 + |4-2|/4) / 2 · 100.
    // Only a2 is predicted below its actual, so stock-out is 1 of 2. Actual and predicted totals
    // are both 7.
    assertEquals(2.0, summary.getAs[Double]("rmse"), 1e-9)
    assertEquals((2.0 / 3 + 0.5) / 2 * 100, summary.getAs[Double]("mape"), 1e-6)
    assertEquals(50.0, summary.getAs[Double]("stock_out%"), 1e-9)
    assertEquals(5.0 / 7, summary.getAs[Double]("turnover"), 1e-9)
    assertEquals(2, summary.getAs[Int]("total_products")) // a3 is not listed for evaluation
  }

  @Test def unknownMethodId(): Unit = {
    val dir = tempDir("digital-unknown")
    // A main call that does not throw leaves error null, and the next line then fails on
    // getMessage.
    val error = try { MainClass.main(Array(argument("demandforecast.data.Nope", dir, dir))); null } catch { case e: Exception => e }
    assertTrue(error.getMessage.contains("Method id: demandforecast.data.Nope not found"))
    // The message also lists the known method ids.
    assertTrue(error.getMessage.contains("demandforecast.evaluation.GenerateForecastEvaluation"))
  }
}
