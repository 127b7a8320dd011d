/*
 * Runs MainClass's evaluation routes on one small store, with predictions that make the counts
 * easy to work by hand. It also checks the AreaUnderCurve and ClassificationMetrics objects
 * directly. commonInputs writes the shared sales, store, product, bounce and prediction frames and
 * returns the key-to-folder map that the routes take. Several routes write their results as CSV
 * with a header, so the tests read each metric back as a string and convert it. ComputeMetrics
 * reads sales and products from fixed Constants paths, so the test copies its inputs there before
 * calling it.
 */
package ai.couture.obelisk.pharma

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.pharma.evaluation.utils.{AreaUnderCurve, ClassificationMetrics}
import org.junit.Assert._
import org.junit.Test

/** The evaluation routes of pharma.MainClass and the metric rules they rest on. */
class PharmaEvaluationTest {

  private def run(method: String, in: Path, out: Path, inputs: Map[String, String], args: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(method, in, out, inputs, Map.empty, args)))

  private def commonInputs(in: Path): Map[String, String] = {
    import spark.implicits._
    // 101 and 102 have Sales rows, while 103 has only a Return and a bounce. This splits the
    // products into 2 sold and 1 unsold.
    Seq(("101", "B1", "Sales", "2023-07-02", 2.0, 20.0, 10.0), ("102", "B1", "Sales", "2023-07-03", 1.0, 10.0, 5.0),
      ("103", "B1", "Return", "2023-07-03", 1.0, 10.0, 5.0))
      .toDF("sap_id", "br_code", "tran_type", "tran_date", "tot_qty", "net_amount", "det_cogs_amt").write.parquet(in.resolve("sales").toString)
    Seq(("B1", "North", "Delhi", "Delhi", "110001")).toDF("br_code", "zone", "state", "city", "pincode").write.parquet(in.resolve("stores").toString)
    Seq(("101", "a", "b", "c", "d"), ("102", "a", "b", "c", "d"), ("103", "a", "b", "c", "e"))
      .toDF("sap_id", "L0", "L1", "L2", "L3").write.parquet(in.resolve("products").toString)
    Seq(("B1", "103", "2023-07-04", "10:00")).toDF("br_code", "sap_id", "date", "time").write.parquet(in.resolve("bounce").toString)
    // 101 and 102 sold, 103 only bounced
    Seq(("B1", "101", 0.9), ("B1", "102", 0.4), ("B1", "103", 0.6)).toDF("br_code", "sap_id", "prob").write.parquet(in.resolve("preds").toString)
    Map("sales" -> "sales", "store_details" -> "stores", "product_details" -> "products", "bounce" -> "bounce", "predictions" -> "preds")
  }

  @Test def aucAndClassificationMetricsRoutes(): Unit = {
    val in = tempDir("pharma-eval-in"); val out = tempDir("pharma-eval-out")
    val inputs = commonInputs(in)
    run("ComputeAreaUnderROC", in, out, inputs)
    val auc = spark.read.option("header", "true").csv(out.resolve("AUCUnderROC").toString).head
    // positives 101 (0.9), 102 (0.4); negative 103 (0.6): one of two pairs ranked right
    assertEquals(0.5, auc.getAs[String]("auc").toDouble, 1e-9)
    // positive 102 and negative 103 share 0.6: the tie counts as half a pair
    import spark.implicits._
    Seq(("B1", "101", 0.9), ("B1", "102", 0.6), ("B1", "103", 0.6)).toDF("br_code", "sap_id", "prob").write.parquet(in.resolve("tied").toString)
    run("ComputeAreaUnderROC", in, out, inputs + ("predictions" -> "tied"))
    assertEquals(0.75, spark.read.option("header", "true").csv(out.resolve("AUCUnderROC").toString).head.getAs[String]("auc").toDouble, 1e-9)

    run("ComputeAreaUnderROC", in, out, inputs, Map("target" -> "in_demand"))
    assertTrue(spark.read.option("header", "true").csv(out.resolve("AUCUnderROC").toString).head.getAs[String]("auc").toDouble.isNaN)

    // At threshold 0.5, 101 (0.9) and 103 (0.6) are predicted positive and 102 (0.4) is not. With
    // 101 and 102 actually sold, that gives tp 101, fp 103, fn 102, and a precision of 1 / (1 + 1)
    // = 0.5.
    run("ComputeClassificationMetrics", in, out, inputs, Map("probability_thresholds" -> "0.5"))
    val m = spark.read.option("header", "true").csv(out.resolve("ClassificationMetrics").toString).head
    assertEquals(1.0, m.getAs[String]("tp").toDouble, 1e-9)
    assertEquals(1.0, m.getAs[String]("fp").toDouble, 1e-9)
    assertEquals(1.0, m.getAs[String]("fn").toDouble, 1e-9)
    assertEquals(0.5, m.getAs[String]("precision").toDouble, 1e-9)
  }

  @Test def evaluateAssortmentAndComputeMetrics(): Unit = {
    val in = tempDir("pharma-eval-in"); val out = tempDir("pharma-eval-out")
    val inputs = commonInputs(in)
    import spark.implicits._
    // The assortment holds 101 and 103. One of the two sold products (101 of 101 and 102) is
    // covered, so coverage is 0.5. The only bounced product, 103, is in the assortment, so that
    // fraction is 1.0.
    Seq(("Ensemble", "B1", "101", 1, 3, 3.0), ("Ensemble", "B1", "103", 1, 2, 2.0))
      .toDF("Algorithm", "br_code", "sap_id", "min_qty", "max_qty", "prediction_final").write.parquet(in.resolve("assortment").toString)
    Seq(("101", "B1", 5.0)).toDF("sap_id", "br_code", "det_cogs_amt").write.parquet(in.resolve("cogs").toString)
    // metric_levels asks for one overall row and one per store, so the CSV has the 2 rows counted
    // below.
    run("EvaluateAssortment", in, out, inputs ++ Map("assortment" -> "assortment", "cogs" -> "cogs"),
      Map("metric_levels" -> "Algorithm,store"))
    val metrics = spark.read.option("header", "true").csv(out.resolve("Evaluation/metrics").toString)
    val overall = metrics.filter("level = 'Algorithm'").head
    assertEquals(0.5, overall.getAs[String]("assortment_coverage").toDouble, 1e-9)
    assertEquals(1.0, overall.getAs[String]("fraction_bounced_in_assortment").toDouble, 1e-9)
    assertEquals(2, metrics.count())

    val baseDir = tempDir("pharma-metrics").toString
    // ComputeMetrics reads sales and products from these fixed locations, not from its inputs map.
    parquet(in.resolve("sales")).write.mode("overwrite").parquet(Constants.SALES_DATA_PATH)
    parquet(in.resolve("products")).write.mode("overwrite").parquet(Constants.PRODUCT_DETAILS)
    // 103 is predicted at 2 but has only a Return. The asserted rmse covers only 101 and 102, so
    // the Return is not counted as a sale.
    run("ComputeMetrics", in, out, Map("assortment" -> "assortment", "store_details" -> "stores"),
      Map("base_dir" -> baseDir, "branch_level_flag" -> "true", "start_date" -> "2023-07-01"))
    val store = spark.read.option("header", "true").csv(out.resolve("Metrics").toString).filter("level = 'store'").head
    // sold 101 (2 of 3 predicted) and 102 (1, not predicted)
    assertEquals(math.sqrt((1.0 + 1.0) / 2), store.getAs[String]("rmse").toDouble, 1e-9)
  }

  @Test def metricRules(): Unit = {
    // The three cases match trapezoid areas. The step up to (0,1) and then across to (1,1)
    // encloses 1. The straight diagonal encloses 0.5. A single point has no width, so it gives 0.
    assertEquals(1.0, AreaUnderCurve.compute(Seq((0.0, 0.0), (0.0, 1.0), (1.0, 1.0))), 1e-9)
    assertEquals(0.5, AreaUnderCurve.compute(Seq((0.0, 0.0), (1.0, 1.0))), 1e-9)
    assertEquals(0.0, AreaUnderCurve.compute(Seq((0.0, 0.0))), 1e-9)

    import spark.implicits._
    // In g1, 101-style rows give a true positive, a false positive and a false negative, so only 1
    // of 3 rows is correct. Precision and recall are then both 1/2. g2 has a single true negative.
    val df = Seq(("g1", 1, true), ("g1", 0, true), ("g1", 1, false), ("g2", 0, false)).toDF("g", "actual", "pred")
    // ClassificationMetrics is an object whose setters return it and keep their values between
    // calls. The later reset of level and weights, and the finally that restores the predicted
    // column, stop these settings from leaking into other uses.
    val rows = ClassificationMetrics.setLevel(Seq("g")).setActualColumn("actual").setPredictedColumn("pred")
      .setF1ScoreWeights(1.0, 3.0).computeMetrics(df).collect().map(r => r.getAs[String]("g") -> r).toMap
    val g1 = rows("g1")
    assertEquals(1.0 / 3, g1.getAs[Double]("accuracy"), 1e-9)
    assertEquals(0.5, g1.getAs[Double]("f1score"), 1e-9)
    assertEquals(3L, g1.getAs[Long]("total_predictions"))
    // precision 0.5 and recall 0.5 give 0.5 whatever the weights
    assertEquals(0.5, g1.getAs[Double]("weighted_f1score"), 1e-9)
    // no positives at all: precision and recall are undefined
    assertNull(rows("g2").get(rows("g2").fieldIndex("precision")))
    ClassificationMetrics.setLevel(Seq.empty).setF1ScoreWeights()

    // The null check fires inside computeMetrics. If the call returns normally, fail() throws an
    // AssertionError, which the IllegalArgumentException case does not catch.
    try { ClassificationMetrics.setPredictedColumn(null).computeMetrics(df); fail() }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("Predicted column is null")) }
    finally ClassificationMetrics.setPredictedColumn("pred")
  }
}
