/*
 * Runs MainClass's prediction routes in the order the pipeline chains them. Where a route writes a
 * result, a later route reads it back from the same out folder. Most tests first call masters() so
 * that routes reading fixed Constants paths find the fixtures. Store and prediction frames are
 * passed with put, and the asserted ranks, counts and quantities are worked out by hand from the
 * fixture sales, bounces and online units.
 */
package ai.couture.obelisk.pharma

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.pharma.PharmaFixtures._
import org.junit.Assert._
import org.junit.Test

/** The prediction routes of pharma.MainClass, chained as the pipeline runs them. */
class PharmaPredictTest {
  import spark.implicits._

  /**
   * Turns a frame into a set of (store, product) pairs, so the checks ignore row order and
   * duplicates.
   */
  private def pairs(df: org.apache.spark.sql.DataFrame): Set[(String, String)] =
    df.collect().map(r => (r.getAs[String]("br_code"), r.getAs[String]("sap_id"))).toSet

  @Test def baselineAndAggregation(): Unit = {
    val in = tempDir("pharma-pred-in"); val out = tempDir("pharma-pred-out")
    masters()
    val train = Map("train_start_date" -> "2023-06-01", "train_end_date" -> "2023-06-30")
    val storesIn = Map("stores_path" -> put(in, "stores", stores))
    // Two runs at different levels write to different output names, so the second run does not
    // overwrite the first.
    run("BaselineAssortment", in, out, storesIn, train + ("level_array" -> "br_code"), Map("individual_level_op" -> "branch_level"))
    run("BaselineAssortment", in, out, storesIn, train + ("level_array" -> "city"), Map("individual_level_op" -> "city_level"))
    // B1: 101 has 2 purchasers and 3 online units, 103 one bounce (later date than 102's sale)
    val branch = parquet(out.resolve("branch_level")).filter("br_code = 'B1'").collect()
      .map(r => r.getAs[String]("sap_id") -> r.getAs[Int]("rank")).toMap
    assertEquals(Map("101" -> 1, "103" -> 2, "102" -> 3), branch)

    // With 3-digit pins, 110 (B1) has 101 and 102 sold and 103 bounced in June. 682 (B2) has only
    // 101, because B2's bounce is in July. That makes 3 + 1 = 4 rows.
    run("BaselinePincode", in, out, storesIn, train + ("pincode_length_array" -> "3"))
    val pin = parquet(out.resolve("IndividualOp"))
    assertEquals(4, pin.count())
    assertEquals(1, pin.filter("`3digitPin` = '110' and sap_id = '101'").head.getAs[Int]("rank"))

    val dist = put(in, "dist", Seq(("B1", 2L), ("B2", 1L)).toDF("br_code", "num_meds"))
    run("MergeAllLevelsForBaseline", in, out, storesIn + ("store_wise_sap_distribution" -> dist),
      Map("base_dir" -> out.toString, "levels" -> "city", "br_threshold" -> "2"))
    // the cap of 2 products at B1 drops 102, ranked third
    assertEquals(Set(("B1", "101"), ("B1", "103"), ("B2", "101")), pairs(parquet(out.resolve("final_predictions"))))

    // The pastSales of 7 for B1/101 is 2 + 3 + 2 from the 2023 sales up to 2023-07-05. The 5 units
    // sold on 2022-07-06 do not count.
    run("AggregationModelPredictions", in, out, storesIn, Map("train_end_date" -> "2023-07-05", "agg_level" -> "zone,city",
      "base_dir" -> tempDir("pharma-agg").toString))
    val agg = parquet(out.resolve("AggregationPredictions"))
    // B2 sold one product in the latest week, so its rank correlations and level weights are 0
    assertEquals(Set(("B1", "101"), ("B1", "102")), pairs(agg))
    val top = agg.filter("rank = 1").head
    assertEquals("101", top.getAs[String]("sap_id"))
    assertEquals(7.0, top.getAs[Double]("pastSales"), 1e-9)
    assertTrue(agg.collect().forall(r => r.getAs[Int]("min_qty") == 2 && r.getAs[Int]("max_qty") == 40))

    // The past sales of 7, 3 and 1 order B1's three products. 102, with the lowest, is the one
    // cut.
    val preds = put(in, "preds", Seq(("StatsModel", "B1", "101", 1, 2, 40, 7.0), ("StatsModel", "B1", "102", 2, 2, 40, 1.0),
      ("StatsModel", "B1", "103", 3, 2, 40, 3.0)).toDF("Algorithm", "br_code", "sap_id", "rank", "min_qty", "max_qty", "pastSales"))
    val inv = put(in, "inv", Seq(("B1", "101"), ("B1", "103")).toDF("br_code", "sap_id"))
    run("GetPredictionsInInventoryFraction", in, out, storesIn + ("inventory_path" -> inv) + ("predictions_file_path" -> preds),
      Map("l3_distribution_flag" -> "branch", "br_threshold" -> "1"))
    // two products in B1's inventory: the two best by past sales stay
    assertEquals(Set(("B1", "101"), ("B1", "103")), pairs(parquet(out.resolve("inventory_based_predictions"))))
  }

  @Test def baselineDefaultTrainDates(): Unit = {
    val in = tempDir("pharma-pred-in"); val out = tempDir("pharma-pred-out")
    masters()
    val storesIn = Map("stores_path" -> put(in, "stores", stores))
    // the default window (a year to 2023-07-31) holds the June/July 2023 sales
    run("BaselineAssortment", in, out, storesIn, Map("level_array" -> "br_code"), Map("individual_level_op" -> "branch_level"))
    assertEquals(Set(("B1", "101"), ("B1", "102"), ("B1", "103"), ("B2", "101"), ("B2", "102"), ("B2", "103")),
      pairs(parquet(out.resolve("branch_level"))))
    run("BaselinePincode", in, out, storesIn, Map("pincode_length_array" -> "3"))
    assertEquals(6, parquet(out.resolve("IndividualOp")).count())
    // B1 from 2023-06-20: 102 sold on 07-01 and 103 bounced on 06-20, one each; the later date ranks first
    val late = Map("train_start_date" -> "2023-06-20", "train_end_date" -> "2023-07-02")
    def ranks(path: String, key: String) = parquet(out.resolve(path)).filter(key).collect().map(r => r.getAs[String]("sap_id") -> r.getAs[Int]("rank")).toMap
    run("BaselineAssortment", in, out, storesIn, late + ("level_array" -> "br_code"), Map("individual_level_op" -> "late_level"))
    // 101 ranks first because of the 3 online units at B1's pincode, since its store sale on 07-03
    // falls after the window.
    assertEquals(Map("101" -> 1, "102" -> 2, "103" -> 3), ranks("late_level", "br_code = 'B1'"))
    run("BaselinePincode", in, out, storesIn, late + ("pincode_length_array" -> "3"))
    assertEquals(Map("101" -> 1, "102" -> 2, "103" -> 3), ranks("IndividualOp", "`3digitPin` = '110'"))
    // Without online units 101 has no activity in the window, so only 102 and 103 remain.
    run("BaselinePincode", in, out, storesIn, late + ("pincode_length_array" -> "3") + ("consider_online_sales" -> "false"))
    assertEquals(Map("102" -> 1, "103" -> 2), ranks("IndividualOp", "`3digitPin` = '110'"))
  }

  @Test def quantitiesAndEnsembles(): Unit = {
    val in = tempDir("pharma-pred-in"); val out = tempDir("pharma-pred-out")
    // 1.2 × 2 = 2.4, which rounds up to a max of 3. 1.2 × 3 = 3.6, which rounds up to 4. The 2x_3x
    // variant takes the rounded double, 3, as its min.
    run("CreateQuantityPredictionVariants", in, out,
      Map("quantity_prediction" -> put(in, "q", Seq(("B1", "101", 1.2)).toDF("br_code", "sap_id", "prediction_final"))))
    assertEquals(3L, parquet(out.resolve("predictions_times_2")).head.getAs[Long]("max_qty"))
    assertEquals(4L, parquet(out.resolve("predictions_times_3")).head.getAs[Long]("max_qty"))
    assertEquals(3L, parquet(out.resolve("predictions_2x_3x")).head.getAs[Long]("min_qty"))

    val cols = Seq("Algorithm", "br_code", "sap_id", "min_qty", "max_qty", "prediction_final")
    put(in, "models/LR/predictions", Seq(("LR", "B1", "101", 1, 4, 4.0)).toDF(cols: _*))
    put(in, "models/XGB/predictions", Seq(("XGB", "B1", "101", 1, 5, 5.0), ("XGB", "B1", "102", 1, 2, 2.0)).toDF(cols: _*))
    // For 101 the weighted sum is 0.5 × 4 + 0.5 × 5 = 4.5, whose max_qty rounds up to 5. 102
    // appears only under XGB, so it gets 0.5 × 2 = 1.
    run("EnsembleMaxQtyPredictions", in, out, Map.empty,
      Map("models" -> "LR,XGB", "weights" -> "0.5,0.5", "base_dir" -> in.resolve("models").toString))
    val ensemble = parquet(out.resolve("predictions")).collect().map(r => r.getAs[String]("sap_id") -> r).toMap
    assertEquals(4.5, ensemble("101").getAs[Double]("prediction_final"), 1e-9)
    assertEquals(5L, ensemble("101").getAs[Long]("max_qty"))
    assertEquals(1L, ensemble("102").getAs[Long]("max_qty"))

    val assortment = put(in, "assortment", Seq(("B1", "101", 1), ("B1", "102", 2), ("B1", "103", 3)).toDF("br_code", "sap_id", "rank"))
    run("GetMaxQtyPredsForDashboardAssortment", in, out,
      Map("assortment_path" -> assortment, "predictions_path" -> out.resolve("predictions").toString))
    val dashboard = parquet(out.resolve("DashboardPredictions")).collect().map(r => r.getAs[String]("sap_id") -> r).toMap
    // a max of 1 is raised to 2; a product without a prediction gets 1 to 2 under the same algorithm
    assertEquals(2L, dashboard("102").getAs[Long]("max_qty"))
    assertEquals("Ensemble", dashboard("103").getAs[String]("Algorithm"))
    assertEquals(1, dashboard("103").getAs[Int]("min_qty"))

    // The NaN score leaves 102 out. Score 0.9 ranks 103 above 101 at 0.4.
    write(in.resolve("graph.json"), """{"s": {"storeid": "B1"}, "medicines": [{"itemId": "101", "score": "0.4"}, """ +
      """{"itemId": "103", "score": "0.9"}, {"itemId": "102", "score": "NaN"}]}""" + "\n")
    run("StandardizeGraphOutput", in, out, Map("raw_graph_output" -> "graph.json"))
    val graph = parquet(out.resolve("processedGraphOutput")).collect().map(r => r.getAs[String]("sap_id") -> r.getAs[Int]("rank")).toMap
    assertEquals(Map("103" -> 1, "101" -> 2), graph)

    val heuristic = put(in, "heuristic", Seq(("B1", "101", 1), ("B1", "102", 2)).toDF("br_code", "sap_id", "rank"))
    // The heuristic ranks 101 and 102 first. The graph adds 103, which is placed after them as
    // rank 3.
    run("EnsembleHeuristicAndGraphAssortments", in, out,
      Map("heuristic_assortment" -> heuristic, "graph_assortment" -> out.resolve("processedGraphOutput").toString))
    val merged = parquet(out.resolve("MergedAssortment")).collect().map(r => r.getAs[String]("sap_id") -> r.getAs[Int]("rank")).toMap
    assertEquals(Map("101" -> 1, "102" -> 2, "103" -> 3), merged)

    write(in.resolve("cost_stats.csv"), "br_code,avg_stock_value\nB1,15\n")
    val cogs = put(in, "cogs", Seq(("B1", "101", 2.0), ("B1", "102", 4.0)).toDF("br_code", "sap_id", "det_cogs_amt"))
    run("GenerateFinalAssortment", in, out, Map("assortment" -> out.resolve("MergedAssortment").toString,
      "store_wise_cost_stats" -> "cost_stats.csv", "quantity_prediction" -> out.resolve("DashboardPredictions").toString,
      "det_cogs_master" -> cogs), outputs = Map("final_assortment_path" -> "FinalAssortment"))
    // running cost: 101 costs 2 x 5 = 10, 102 adds 4 x 2 = 8, over the budget of 15
    assertEquals(Set(("B1", "101")), pairs(parquet(out.resolve("FinalAssortment"))))
    write(in.resolve("num_stats.csv"), "br_code,avg_num_meds\nB1,2\n")
    run("GenerateFinalAssortment", in, out, Map("assortment" -> out.resolve("MergedAssortment").toString,
      "store_wise_num_prod_stats" -> "num_stats.csv", "quantity_prediction" -> out.resolve("DashboardPredictions").toString,
      "det_cogs_master" -> cogs), Map("constraint" -> "num_products"), Map("final_assortment_path" -> "FinalAssortmentByCount"))
    // a limit of 2 products keeps ranks 1 and 2
    assertEquals(Set(("B1", "101"), ("B1", "102")), pairs(parquet(out.resolve("FinalAssortmentByCount"))))

    // Each of the five sources brings in products (101 to 103 from the merged and graph outputs,
    // 104 from AIOCD, 105 from IQVIA), and the merge keeps all of them.
    run("MergeMultipleAssortments", in, out, Map("heuristic_output" -> out.resolve("MergedAssortment").toString,
      "graph_output" -> out.resolve("processedGraphOutput").toString,
      "aiocd_data" -> put(in, "aiocd", Seq(("104", 1)).toDF("sap_id", "rank")),
      "iqvia_data" -> put(in, "iqvia", Seq(("105", 1)).toDF("sap_id", "rank")),
      "store_wise_num_meds" -> put(in, "num_meds", Seq(("B1", 2L)).toDF("br_code", "num_meds"))))
    assertEquals(Set("101", "102", "103", "104", "105"),
      parquet(out.resolve("MergedPredictions")).collect().map(_.getAs[String]("sap_id")).toSet)
  }

  @Test def dataGenerationAndForecasts(): Unit = {
    val in = tempDir("pharma-pred-in"); val out = tempDir("pharma-pred-out")
    masters()
    val storesIn = Map("stores_path" -> put(in, "stores", stores))
    // B2/101's 4 units on 06-26 fall within the 7 days up to 06-30. The target is B1/101's 2 units
    // on 07-03. Its last sale before 06-30 was on 06-12, 18 days earlier.
    run("GenerateHistoricalData", in, out, Map("store_path" -> "stores"), Map("x_end_date" -> "2023-06-30",
      "num_of_months_old_to_consider" -> "1", "y_start_date" -> "2023-07-01", "y_end_date" -> "2023-07-07", "days_array" -> "1,7",
      "column_array" -> "lastDay,lastWeek", "base_dir" -> tempDir("pharma-hist").toString))
    val hist = parquet(out.resolve("agg_sales")).collect().map(r => (r.getAs[String]("br_code"), r.getAs[String]("sap_id")) -> r).toMap
    assertEquals(4.0, hist(("B2", "101")).getAs[Double]("lastWeek_Sales"), 1e-9)
    assertEquals(2.0, hist(("B1", "101")).getAs[Double]("targetSales"), 1e-9)
    assertEquals(18L, hist(("B1", "101")).getAs[Long]("num_of_days_since_last_sold"))
    // 102 has no AIOCD row, yet its rank column holds 4.0 rather than null.
    assertEquals(4.0, hist(("B1", "102")).getAs[Double]("AIOCD_overall_rank"), 1e-9)

    run("GenerateWeeklyData", in, out, Map("store_path" -> "stores"), Map("x_end_date" -> "2023-06-30", "num_of_weeks_to_consider" -> "2",
      "y_start_date" -> "2023-07-01", "y_end_date" -> "2023-07-07", "base_dir" -> tempDir("pharma-weekly").toString),
      Map("agg_sales_path" -> "weekly", "actual_sales_path" -> "weekly_actual"))
    // weeks count back from 2023-07-03: B1/101 sold 2 in week 0, 3 in week 3 and 2 in week 4
    val weekly = parquet(out.resolve("weekly")).filter("br_code = 'B1' and sap_id = '101'").collect()
      .map(r => r.getAs[String]("trainLastDate") -> r).toMap
    assertEquals(2.0, weekly("2023-06-30").getAs[Double]("targetSales"), 1e-9)
    assertEquals(2L, weekly("2023-06-30").getAs[Long]("num_weeks_since_last_sold_date"))
    assertEquals(3.0, weekly("2023-06-09").getAs[Double]("targetSales"), 1e-9)
    // the shifted frames are unioned by position: the first feature column holds the week before the target
    assertEquals(2.0, weekly("2023-06-09").getAs[Double]("1_weekSales"), 1e-9)

    // The days run from 06-01 to 06-27, 27 in all, for each of the 3 products at B1. zone_sales
    // for B1/101 on 06-05 equals its own 2 units, since B1 is the only store in its zone.
    run("GenerateTimeSeriesData", in, out, storesIn, Map("train_x_start_date" -> "2023-06-01", "train_x_end_date" -> "2023-06-20",
      "test_x_start_date" -> "2023-06-08", "test_x_end_date" -> "2023-06-27", "train_y_start_date" -> "2023-06-21",
      "train_y_end_date" -> "2023-06-27", "test_y_start_date" -> "2023-06-28", "branches" -> "B1",
      "base_dir" -> tempDir("pharma-ts").toString))
    val series = parquet(out.resolve("TimeSeriesData"))
    assertEquals(3 * 27, series.count())
    val day = series.filter("sap_id = '101' and tran_date = '2023-06-05'").head
    assertEquals(2.0, day.getAs[Double]("sales"), 1e-9)
    assertEquals(2.0, day.getAs[Double]("zone_sales"), 1e-9)
    assertEquals(1, series.filter("sap_id = '103' and tran_date = '2023-06-20'").head.getAs[Int]("isBounced"))

    run("GenerateDataForArima", in, out, storesIn, Map("start_date" -> "2023-06-01", "end_date" -> "2023-07-05",
      "filter_saps_date" -> "2023-06-01", "temp_dir" -> tempDir("pharma-arima").toString))
    // more than 3 units in the 4 weeks since 2023-06-01: B1/101 (7) and B2/101 (4), one row a week
    val arima = parquet(out.resolve("weekly_data"))
    // The two kept series cover five weeks from 2023-06-01 to 2023-07-05, which gives 10 rows. The
    // week of 06-12 holds B1/101's 3 units.
    assertEquals(10, arima.count())
    assertEquals(3.0, arima.filter("item_id = 'B1_101' and tran_date = '2023-06-12'").head.getAs[Double]("sales"), 1e-9)

    val algos = Seq("ADIDA", "CrostonClassic", "CrostonSBA", "CrostonOptimized", "IMAPA", "TSB", "Theta", "OptimizedTheta",
      "DynamicTheta", "DynamicOptimizedTheta", "AutoARIMA", "CES", "AutoTheta", "HistoricAverage", "Naive", "RWD",
      "SeasonalNaive", "SeasonalES")
    // Every forecast column is 2.5 for B1/101, and its max_qty rounds up to 3. The output covers
    // both stores and all three products (6 rows), and a pair with no forecast, such as B2/101,
    // gets 1.
    val arimaOp = algos.foldLeft(Seq(("B1", "101")).toDF("br_code", "sap_id"))((df, a) => df.withColumn(a, org.apache.spark.sql.functions.lit(2.5)))
    run("PostProcessArima", in, out, Map("arima_predictions" -> put(in, "arima_op", arimaOp), "store_details" -> "stores"))
    val post = parquet(out.resolve("final_prediction"))
    assertEquals(6, post.count())
    assertEquals(3L, post.filter("br_code = 'B1' and sap_id = '101'").head.getAs[Long]("max_qty"))
    assertEquals(1L, post.filter("br_code = 'B2' and sap_id = '101'").head.getAs[Long]("max_qty"))

    val inventory = put(in, "inventory", Seq(("2023-06-28", 10.0), ("2023-06-29", 10.0), ("2023-06-30", 10.0), ("2023-07-01", 6.0))
      .map { case (d, q) => (d, "B1", "101", q, q * 10) }.toDF("date", "br_code", "sap_id", "total_stk_qty", "total_stk_value"))
    val daily = put(in, "daily_sales", Seq(("2023-06-29", 2.0), ("2023-06-30", 4.0), ("2023-07-02", 3.0), ("2023-07-03", 4.0))
      .map { case (d, q) => (d, "B1", "101", "Sales", q) }.toDF("tran_date", "br_code", "sap_id", "tran_type", "tot_qty"))
    run("ForecastInventoryExhaustion", in, out, Map("processed_inventory_master" -> inventory, "processed_sales_master" -> daily),
      Map("start_date_sales" -> "2023-06-01", "curr_date" -> "2023-07-01", "invent_depletion_horizon" -> "5",
        "moving_avg_window" -> "0", "weighting_scheme" -> "none"))
    // 2 a day over the three stocked days; stock 6 lasts 3 days and is sold out on 2023-07-03
    val exhaustion = parquet(out.resolve("InventoryExhaustion")).head
    assertEquals(2.0, exhaustion.getAs[Double]("rate_of_sales"), 1e-9)
    assertEquals(3L, exhaustion.getAs[Long]("expected_days_to_deplete"))
    assertEquals(3, exhaustion.getAs[Int]("actual_days_to_deplete"))
  }

  @Test def argumentChecks(): Unit = {
    val in = tempDir("pharma-pred-in"); val out = tempDir("pharma-pred-out")
    // Any other exception type propagates. The AssertionError from fail() is not caught either, so
    // a route that accepts bad input fails the test.
    def failsWith(message: String)(body: => Unit): Unit =
      try { body; fail() } catch { case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains(message)) }
    val assortment = put(in, "assortment", Seq(("B1", "101", 1)).toDF("br_code", "sap_id", "rank"))
    failsWith("Unsupported constraint type: stock")(run("GenerateFinalAssortment", in, out, Map("assortment" -> assortment),
      Map("constraint" -> "stock")))
    failsWith("weightingScheme")(run("ForecastInventoryExhaustion", in, out, Map.empty, Map("weighting_scheme" -> "cubic")))
    // A target other than is_sold is rejected before any input is read, which is why the inputs
    // map is empty.
    failsWith("is_sold")(run("Classification.GenerateProbabilityHistogram", in, out, Map.empty, Map("target" -> "orders")))
    failsWith("sap_id cannot be a part of level")(run("Classification.GenerateDataset", in, out, Map("product_catalog" -> "catalog"),
      Map("level" -> "br_code,sap_id")))
  }
}
