/*
 * Covers the jewels forecasting jobs. MapDatesToIds maps days to week starts.
 * GenerateForecastingDataset builds weekly per-series rows with date and festival features.
 * EnsembleForecasts combines the predictions of several algorithms, and GenerateForecastingMetrics
 * scores predictions against actual invoice counts. Most tests write small Parquet inputs into a
 * temporary folder, run one job by method ID and read Parquet or header CSV from out. The metric
 * functions PRECISION, RECALL and their weighted forms are also checked directly on a five-row
 * DataFrame.
 */
package ai.couture.obelisk.jewels

import java.nio.file.Path
import java.sql.Date

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.jewels.forecasting.demand.metrics.{PRECISION, PRECISIONW, RECALL, RECALLW}
import org.junit.Assert._
import org.junit.Test

class JewelsForecastingTest {

  import spark.implicits._

  /**
   * Date.valueOf takes only yyyy-mm-dd and throws on any other layout.
   */
  private def d(s: String) = Date.valueOf(s)

  private def run(methodID: String, dir: Path, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(methodID, dir, dir.resolve("out"), inputs, Map.empty, methodArgs)))

  /**
   * Returns the path string so that the written folder can be passed straight to a job as an
   * input.
   */
  private def save(df: org.apache.spark.sql.DataFrame, path: Path): String = {
    df.write.parquet(path.toString); path.toString
  }

  /** Weekly predictions of two algorithms for two series, made on 2024-01-01 for step 1 (2024-01-08). */
  private def predictions(dir: Path): String = Seq("A" -> Seq(2.0, 0.0), "B" -> Seq(1.0, 3.0)).map { case (algo, p) =>
    // Each algorithm gets its own folder, predA or predB. The two paths are joined with a comma
    // and passed as the single predictions input.
    save(Seq(("2024-01-01", "S1", "R1", 1, p(0), algo), ("2024-01-01", "S2", "R2", 1, p(1), algo))
      .toDF("date", "store_id", "rrl_code", "step", "prediction", "algorithm"), dir.resolve("pred" + algo))
  }.mkString(",")

  @Test def mapDatesAndGenerateForecastingDataset(): Unit = {
    val dir = tempDir("fdata")
    // Fourteen days give fourteen rows. 2024-01-01 is a Monday, and each day's date holds its week
    // start, so only two distinct dates remain.
    run("MapDatesToIds", dir, Map.empty, Map("start_date" -> "2024-01-01", "end_date" -> "2024-01-14"))
    val dateIds = parquet(dir.resolve("out/DateIds"))
    assertEquals(14, dateIds.count())
    assertEquals(Set("2024-01-01", "2024-01-08"), dateIds.select("date").as[Date].collect().map(_.toString).toSet)

    // The Sales table takes its first six columns from the tuples; the remaining numeric columns
    // are filled with 2.0 and the categorical ones with "x".
    val cols = Seq("invoice_id", "customer_account", "store_id", "rrl_code", "invoice_date", "total_sales_amount",
      "diamond_value", "metal_cost", "non_metal_cost", "mk_value", "set_of", "gross_weight", "diamond_pcs", "stone_pcs",
      "stone_quantity", "stone_value", "discount")
    val cat = Seq("product_category", "category", "metal_type", "config_id", "product_cluster", "sub_cluster", "article",
      "sub_article", "channel", "cluster", "region")
    // S1 sells in both weeks, on 2024-01-02 and 2024-01-09, but S2 only in the first, which leaves
    // S2's second week empty.
    Seq(("i1", "c1", "S1", "R1", d("2024-01-02"), 100.0), ("i2", "c2", "S1", "R1", d("2024-01-09"), 50.0),
      ("i3", "c1", "S2", "R2", d("2024-01-03"), 70.0))
      .toDF(cols.take(6): _*)
      .select(cols.take(6).map(org.apache.spark.sql.functions.col) ++ cols.drop(6).map(c => org.apache.spark.sql.functions.lit(2.0).as(c)) ++
        cat.map(c => org.apache.spark.sql.functions.lit("x").as(c)) :+
        org.apache.spark.sql.functions.lit(d("2023-12-01")).as("store_in_date") :+
        org.apache.spark.sql.functions.lit(d("2023-11-01")).as("stock_in_date"): _*)
      .write.parquet(dir.resolve("out/Sales").toString)
    // Date embeddings and festival flags are keyed by week start, the same dates DateIds yields.
    Seq((d("2024-01-01"), 1.0f), (d("2024-01-08"), 2.0f)).toDF("date", "week_sin").write.parquet(dir.resolve("out/DateEmb").toString)
    Seq(("2024-01-01", 1), ("2024-01-08", 0)).toDF("date", "festival").write.parquet(dir.resolve("out/Fest").toString)

    // out serves as both input and output, because MapDatesToIds already wrote DateIds there.
    MainClass.main(Array(argument("GenerateForecastingDataset", dir.resolve("out"), dir.resolve("out"),
      Map("sales_master" -> "Sales", "date_ids" -> "DateIds", "date_embeddings" -> "DateEmb", "festival_embeddings" -> "Fest"))))
    val ds = parquet(dir.resolve("out/ForecastingDataset"))
    assertEquals(4, ds.count()) // 2 weeks x 2 series, the missing weeks filled in
    val s1w1 = ds.filter($"store_id" === "S1" && $"date" === d("2024-01-01")).head()
    // S1's first week has one invoice of 100.0, and the festival flag 1 on 2024-01-01 is carried
    // over as a float.
    assertEquals(1.0f, s1w1.getAs[Float]("total_invoices"), 1e-6f)
    assertEquals(100.0f, s1w1.getAs[Float]("total_sales_amount"), 1e-6f)
    assertEquals(1.0f, s1w1.getAs[Float]("festival"), 1e-6f)
    val s2w2 = ds.filter($"store_id" === "S2" && $"date" === d("2024-01-08")).head()
    // The filled-in week counts zero invoices.
    assertEquals(0.0f, s2w2.getAs[Float]("total_invoices"), 1e-6f)
    assertEquals(2.0f, s2w2.getAs[Float]("gross_weight"), 1e-6f) // imputed from the product's average

    // 2021-01-01 falls in ISO week 53 of 2020
    run("MapDatesToIds", dir, Map.empty, Map("start_date" -> "2021-01-01", "end_date" -> "2021-01-07"))
    // Year and week follow ISO numbering rather than the calendar year of the date.
    assertEquals((2020, 53), parquet(dir.resolve("out/DateIds")).select("year", "week_of_year").as[(Int, Int)].head())
  }

  @Test def ensembleForecasts(): Unit = {
    val dir = tempDir("ensemble")
    val paths = predictions(dir)
    run("EnsembleForecasts", dir, Map("predictions" -> paths))
    val avg = parquet(dir.resolve("out/AggPredictions")).collect().map(r => r.getAs[String]("store_id") -> r).toMap
    // Without names or weights, the ensemble is the plain mean: S1 gets (2.0 + 1.0) / 2 = 1.5.
    assertEquals(1.5, avg("S1").getAs[Double]("prediction"), 1e-6)
    assertEquals("Ensemble [Avg]", avg("S1").getAs[String]("algorithm"))
    // Weights pair with algo_names by position, so S2 gets 0.75 × 0.0 + 0.25 × 3.0 = 0.75.
    run("EnsembleForecasts", dir, Map("predictions" -> paths), Map("algo_names" -> "A,B", "algo_weights" -> "0.75,0.25"))
    val weighted = parquet(dir.resolve("out/AggPredictions")).filter($"store_id" === "S2").head()
    assertEquals(0.75, weighted.getAs[Double]("prediction"), 1e-6)
  }

  @Test def generateForecastingMetrics(): Unit = {
    val dir = tempDir("metrics")
    val paths = predictions(dir)
    // Store master and dates are inputs here. The dates table maps invoice days 1 to 7 to
    // 2024-01-01 and later days to 2024-01-08.
    Seq(("S1", "north", "c1"), ("S2", "south", "c2")).toDF("store_id", "region", "cluster").write.parquet(dir.resolve("stores").toString)
    (0 until 14).map(i => (d("2024-01-01").toLocalDate.plusDays(i))).map(x => (Date.valueOf(x), d(if (x.getDayOfMonth < 8) "2024-01-01" else "2024-01-08")))
      .toDF("invoice_date", "date").write.parquet(dir.resolve("dates").toString)
    // Both invoices fall in the week of 2024-01-08, which is step 1 of predictions made on
    // 2024-01-01; S2 has no invoices.
    Seq(("i1", "c1", "S1", "R1", d("2024-01-09"), 10.0), ("i2", "c2", "S1", "R1", d("2024-01-10"), 5.0))
      .toDF("invoice_id", "customer_account", "store_id", "rrl_code", "invoice_date", "total_sales_amount").write.parquet(dir.resolve("sales").toString)
    run("GenerateForecastingMetrics", dir, Map("sales_master" -> "sales", "store_master" -> "stores", "date_ids" -> "dates", "predictions" -> paths),
      Map("start_date" -> "2024-01-01", "end_date" -> "2024-01-14", "total_steps_per_unit" -> "1", "filter_series" -> "false",
        "calculate" -> "rmse,mae,mape,precision,recall,precision-w,recall-w"))
    // Metrics is written as header CSV, so values come back as strings and are parsed. Only the
    // global level is checked.
    val metrics = spark.read.option("header", "true").csv(dir.resolve("out/Metrics").toString).filter($"level" === "global")
      .collect().map(r => (r.getAs[String]("algorithm"), r.getAs[String]("metric_name")) -> r.getAs[String]("metric_value").toDouble).toMap
    // actual invoices: S1 2, S2 0; A predicts 2 and 0, B predicts 1 and 3
    assertEquals(0.0, metrics(("A", "mae")), 1e-6)
    // B's rmse and mape equal its S1 error alone, |1 − 2| = 1 and 1 / 2 = 50%; S2's 3 against 0
    // would have made rmse √5.
    assertEquals(1.0, metrics(("B", "rmse")), 1e-6)
    assertEquals(50.0, metrics(("B", "mape")), 1e-4)
    // Precision is the share of positive predictions that sold. A predicts only S1, which sold,
    // giving 1.0; B predicts both but only S1 sold, giving 0.5.
    assertEquals(1.0, metrics(("A", "precision")), 1e-6)
    assertEquals(0.5, metrics(("B", "precision")), 1e-6)
    // Recall is the share of sold series that were predicted positive: only S1 sold, and B
    // predicted it.
    assertEquals(1.0, metrics(("B", "recall")), 1e-6)
    // Weighted precision for B averages S1's min(2, 1) / 1 = 1 and S2's 0 / 3 = 0, giving 0.5;
    // weighted recall uses only S1, with min(2, 1) / 2 = 0.5.
    assertEquals(0.5, metrics(("B", "precision-w")), 1e-6)
    assertEquals(0.5, metrics(("B", "recall-w")), 1e-6)
    val pivoted = spark.read.option("header", "true").csv(dir.resolve("out/PivotedMetrics").toString)
      .filter($"metric_name" === "mae").head()
    // Pivoted rows label each metric with its step ("MAE W-1") and hold one column per algorithm,
    // so B's column holds its mae.
    assertEquals("MAE W-1", pivoted.getAs[String]("metric"))
    assertEquals(1.0, pivoted.getAs[String]("B").toDouble, 1e-6)
  }

  @Test def precisionAndRecallRules(): Unit = {
    val df = Seq((4.0, 3.0), (2.0, 6.0), (0.0, 5.0), (3.0, 0.0), (0.0, 0.0)).toDF("predicted", "actual")
    def value(f: org.apache.spark.sql.DataFrame => org.apache.spark.sql.DataFrame) = df.transform(f).head().getDouble(0)
    // Rows with predicted > 0 are (4,3), (2,6) and (3,0), of which two sold, giving 2/3; rows with
    // actual > 0 are (4,3), (2,6) and (0,5), of which two were predicted, also 2/3. The (0,0) row
    // counts in neither.
    assertEquals(2.0 / 3, value(PRECISION("actual", "predicted")), 1e-9) // positive predictions that sold
    assertEquals(2.0 / 3, value(RECALL("actual", "predicted")), 1e-9) // sales that were predicted
    // Each positive prediction scores min(actual, predicted) / predicted: 3/4, then 2/2 with the 6
    // capped at 2, then 0/3.
    assertEquals((0.75 + 1.0 + 0.0) / 3, value(PRECISIONW("actual", "predicted")), 1e-9)
    // Each sale scores min(actual, predicted) / actual: 3/3, then 2/6, then 0/5.
    assertEquals((1.0 + 2.0 / 6 + 0.0) / 3, value(RECALLW("actual", "predicted")), 1e-9)
  }

  @Test def metricsRejectUnknownMetricAndEnsembleMismatchedNames(): Unit = {
    val dir = tempDir("errors")
    val paths = predictions(dir)
    // "accuracy" is not an accepted metric name, so the run throws IllegalArgumentException.
    val bad = intercept(run("GenerateForecastingMetrics", dir, Map("predictions" -> paths), Map("calculate" -> "rmse,accuracy")))
    assertTrue(bad.isInstanceOf[IllegalArgumentException])
    // "C" matches neither prediction algorithm, A or B, and the error message names algoNames.
    val names = intercept(run("EnsembleForecasts", dir, Map("predictions" -> paths), Map("algo_names" -> "A,C", "algo_weights" -> "0.5,0.5")))
    assertTrue(names.getMessage.contains("algoNames"))
  }

  /**
   * Returns whatever body threw, or null when it finished normally.
   */
  private def intercept(body: => Unit): Throwable = try { body; null } catch { case e: Throwable => e }

  @Test def salesAnalysisDashboard(): Unit = {
    val dir = tempDir("dashboard")
    Seq(("S1", "Pune", "MH")).toDF("store_id", "city", "state").write.parquet(dir.resolve("stores").toString)
    val text = Seq("channel" -> "retail", "region" -> "w.West", "cluster" -> "c1", "store_id" -> "S1", "article" -> "ring",
      "metal_type" -> "gold", "metal_color" -> "y", "config_id" -> "k", "category" -> "c", "customer_id" -> "cu1",
      "customer_account" -> "a1", "buying_complexity" -> "b", "selling_complexity" -> "s", "invoice_id" -> "i1", "rrl_code" -> "r1")
    val nums = Seq("metal_cost", "non_metal_cost", "total_sales_amount", "diamond_pcs", "stone_pcs", "gross_sale", "discount",
      "min_labour_value", "setting_value", "plating_value", "hm_value", "dca_value", "handling_value", "mk_amount", "total_cost")
    import org.apache.spark.sql.functions.lit
    // Month 4 of 2024 gives year_month "2024-04"; stock-in 2024-01-01 and store-in 2024-01-11 are
    // 10 days apart.
    Seq((4, 2024, d("2024-01-01"), d("2024-01-11"))).toDF("month", "year", "stock_in_date", "store_in_date")
      .select(Seq($"month", $"year", $"stock_in_date", $"store_in_date") ++ text.map { case (c, v) => lit(v).as(c) } ++
        nums.map(c => lit(if (c == "discount") -3.0 else 2.0).as(c)): _*)
      .write.parquet(dir.resolve("sales").toString)
    run("SalesAnalysisDashboard", dir, Map("store_master" -> "stores", "sales_master" -> "sales"),
      Map("temp_dir" -> (dir.resolve("tmp").toString + "/")))
    val sales = parquet(dir.resolve("out/SalesAnalysis")).head()
    assertEquals("2024-04", sales.getAs[String]("year_month"))
    assertEquals("west", sales.getAs[String]("region"))
    assertEquals(3.0, sales.getAs[Double]("discount"), 1e-9)
    assertEquals(10L, sales.getAs[Long]("days_between_stock_store"))
    // The single sale yields seven LabourCharges rows.
    assertEquals(7, parquet(dir.resolve("out/LabourCharges")).count())
    // The one customer's total_gross_sales equals that sale's gross_sale of 2.0.
    assertEquals(2.0, parquet(dir.resolve("out/CustomerData")).head().getAs[Double]("total_gross_sales"), 1e-9)
  }
}
