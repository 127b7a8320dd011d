/*
 * Writes six small parquet inputs into a temp directory and runs GenerateLagFeatures through
 * MainClassRevised, which yields one row per SKU and target month. It checks monthly sales and the
 * one-month lag per row, then passes LaggedFeatures to GenerateTemporalFeatures and checks the
 * derived temporal, funnel and brick-window columns. The two runs must go in this order because
 * the second reads the first's output from the same directory.
 */
package ai.couture.obelisk.retail.usecases.demandforecast

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.retail.usecases.MainClassRevised
import org.apache.spark.sql.DataFrame
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/** GenerateLagFeatures, then GenerateTemporalFeatures on its output, as MainClassRevised runs them. */
class LagTemporalFeaturesTest {
  import spark.implicits._

  /**
   * Overwrite mode lets a rerun in the same temp directory replace an earlier write instead of
   * failing on an existing path.
   */
  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  /**
   * Input and output roots are both dir, so an output folder of one method, such as
   * LaggedFeatures, is found by the next method under the same root; no outputs are remapped.
   */
  private def run(methodID: String, dir: Path, inputs: Map[String, String] = Map.empty,
                  methodArgs: Map[String, String] = Map.empty): Unit =
    MainClassRevised.main(Array(argument(methodID, dir, dir, inputs, Map.empty, methodArgs)))

  @Test def lagThenTemporalFeatures(): Unit = {
    // The session comes from TestSupport, so cached tables left by earlier work in it are dropped
    // before these inputs are written.
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-lag")
    // s1 (item p1) sells 2 in January, 3 in February, 1 in March; s2 (item p2) 4 in February; s9 lies outside brick b1
    put(Seq(("2023-01-10", "u1", "s1", 2, "p1"), ("2023-02-15", "u2", "s1", 3, "p1"), ("2023-03-05", "u1", "s1", 1, "p1"),
      ("2023-03-06", "u1", "s1", 9, "p1"), ("2023-02-20", "u1", "s2", 4, "p2"), ("2023-02-20", "u1", "s9", 5, "p9"))
      .toDF("date", "userid", "productsku", "quantity", "productid")
      .selectExpr("*", "if(quantity = 9, 'PDPView', 'Checkout') as event", "'new' as purchase"), dir.resolve("interactions").toString)
    // s9 is in brick b9 while filter_bricks keeps only b1, so s9 gets no row in the lagged output.
    put(Seq(("s1", "p1", "b1", "2022-12-01"), ("s2", "p2", "b1", "2023-03-15"), ("s9", "p9", "b9", "2022-01-01"))
      .toDF("itemskuid", "itemid", "similargrouplevel", "gld"), dir.resolve("options").toString)
    // Inventory exists only for s1, on two March days.
    put(Seq(("2023-03-04", "s1", 5), ("2023-03-09", "s1", 3)).toDF("date", "itemskuid", "availablequantity")
      .selectExpr("*", "'Y' as article_live_flag"), dir.resolve("inventory").toString)
    put(Seq(("2023-03-02", "p1", 4)).toDF("date", "productid", "PDPCountPerDay").selectExpr("*", "10 as PLPViewsPerDay",
      "2 as PLPClicksPerDay", "1 as CheckoutsPerDay", "1 as TotalAddToCartPerDay"), dir.resolve("ga").toString)
    put(Seq(("p1", "b1"), ("p2", "b1")).toDF("itemid", "similargrouplevel").selectExpr("*", "100.0 as price", "'nike' as brandname",
      "'2022-12-01' as gld", "'l1' as l1code", "'l2' as l2code", "'shirts' as brickname", "'red' as colorfamily"), dir.resolve("attributes").toString)
    put(Seq(("2023-01-01", "BAU"), ("2023-02-15", "SALE"), ("2023-04-30", "BAU")).toDF("date", "eventType")
      .selectExpr("*", "lower(eventType) as title"), dir.resolve("saleDates").toString)
    // The target range of 2023-02-01 to 2023-04-01 gives three monthly rows per kept SKU: 2 SKUs
    // times 3 months is the 6 keys asserted below.
    run("GenerateLagFeatures", dir, inputs = Map("product_option_mapper" -> "options", "interactions_db" -> "interactions",
      "inventory_history_legos" -> "inventory", "processed_ga_data" -> "ga", "product_attributes" -> "attributes",
      "sale_dates" -> "saleDates"), methodArgs = Map("start_date" -> "2023-01-01", "end_date" -> "2023-04-30",
      "target_date_range" -> "2023-02-01,2023-04-01", "filter_bricks" -> "b1", "lag_by" -> "1,2", "lag_time_unit_by" -> "0,1"))
    // Set after GenerateLagFeatures, so it covers the reads below and the GenerateTemporalFeatures
    // run.
    spark.conf.set("spark.sql.shuffle.partitions", "2") // the task set 420 for the whole session
    val lagged = parquet(dir.resolve("LaggedFeatures"))
    // Trace for s1 in March: sales 1.0 counts only the Checkout row of 2023-03-05, because the
    // quantity-9 row is a PDPView; salesLag1 3.0 is February's sales. s2 has no sales after
    // February, so its April lag is 0.
    assertEquals(Map(("s1", "2023-02-01") -> (3.0, 2.0), ("s1", "2023-03-01") -> (1.0, 3.0), ("s1", "2023-04-01") -> (0.0, 1.0),
      ("s2", "2023-02-01") -> (4.0, 0.0), ("s2", "2023-03-01") -> (0.0, 4.0), ("s2", "2023-04-01") -> (0.0, 0.0)),
      lagged.selectExpr("productsku", "cast(date as string)", "sales", "salesLag1").as[(String, String, Double, Double)].collect()
        .map(r => (r._1, r._2) -> (r._3, r._4)).toMap)

    run("GenerateTemporalFeatures", dir, inputs = Map("lagged_features" -> "LaggedFeatures"), methodArgs = Map(
      "sales_lag_window" -> "2", "brick_window_sizes" -> "1,2"))
    // daysSinceLive, traced: s1 went live on 2022-12-01, which gives 62 days to 2023-02-01 (31 +
    // 31), then 90 and 121. s2 went live on 2023-03-15, which gives 17 days to 2023-04-01.
    val temporal = parquet(dir.resolve("ProcessedTemporalFeatures"))
    // daysSinceLastSold, traced: s1 last sold on 2023-01-10, which is 22 days before 2023-02-01.
    // s2 last sold on 2023-02-20, which is 40 days before 2023-04-01.
    assertTrue(Seq("monthSin", "daysSinceLastSold", "wNOSALE_ProbabilitySoldInEvent", "salesLagSumWindow1", "brickSalesLagSumWindow2")
      .forall(temporal.columns.contains))
    // s2 goes live on 2023-03-15: only its April row is kept. April: s1 last sold 2023-03-05, s2 2023-02-20; March sales per
    // PDP view 1 / 4; brick lags (1 + 0) + (3 + 4); s1 sold on 2 of its 3 NOSALE live days up to March, April has 29 NOSALE days
    assertEquals(Map(("s1", "2023-02-01") -> (62, 22, null, 2.0, 0.0), ("s1", "2023-03-01") -> (90, 14, null, 5.0, 31.0),
      ("s1", "2023-04-01") -> (121, 27, 0.25, 8.0, 2.0 / 3 * 29), ("s2", "2023-04-01") -> (17, 40, null, 8.0, 29.0)),
      temporal.selectExpr("productsku", "cast(date as string)", "daysSinceLive", "daysSinceLastSold", "salesPerPDPViewsLag1",
        "brickSalesLagSumWindow2", "wNOSALE_ProbabilitySoldInEvent").collect().map(r => (r.getString(0), r.getString(1)) ->
        (r.get(2), r.get(3), r.get(4), r.get(5), r.get(6))).toMap)
  }
}
