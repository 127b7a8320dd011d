/*
 * Runs three pharma classification jobs in turn with the PharmaFixtures helpers. GenerateDataset
 * builds one row per branch and product, with features from a June window and labels from the
 * first week of July. GenerateAssortmentFromPrediction keeps, per branch, its threshold count of
 * the most probable products. GenerateProbabilityHistogram bins probabilities by lower bound and
 * L3 against sales in the evaluation week. put writes each fixture, and its result is passed as
 * the job input.
 */
package ai.couture.obelisk.pharma

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.pharma.PharmaFixtures._
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test

/** The classification routes of pharma.MainClass: dataset, assortment from probabilities, histogram. */
class PharmaClassificationTest {
  import spark.implicits._

  @Test def datasetAssortmentAndHistogram(): Unit = {
    val in = tempDir("pharma-cls-in"); val out = tempDir("pharma-cls-out")
    // product_catalog names a folder that the dataset job itself writes under in.
    val inputs = Map("sales" -> put(in, "sales", sales), "bounce" -> put(in, "bounce", bounce),
      "product_details" -> put(in, "products", products.withColumn("status", lit("A"))), "aiocd" -> put(in, "aiocd", aiocd),
      "store_details" -> put(in, "stores", stores), "product_catalog" -> "catalog")
    run("Classification.GenerateDataset", in, out, inputs, Map("x_start_date" -> "2023-06-01", "x_end_date" -> "2023-06-30",
      "y_start_date" -> "2023-07-01", "y_end_date" -> "2023-07-07", "level" -> "br_code", "sales_features_levels" -> "city"),
      Map("dataset" -> "Dataset"))
    // The dataset job writes the catalog as a side output with six rows.
    assertEquals(6, parquet(in.resolve("catalog")).count())
    val dataset = parquet(out.resolve("Dataset")).collect().map(r => (r.getAs[String]("br_code"), r.getAs[String]("sap_id")) -> r).toMap
    // Six branch-product pairs come out, one row each.
    assertEquals(6, dataset.size)
    assertEquals(1, dataset(("B1", "101")).getAs[Int]("is_sold"))
    // 101 at B1 sold in the target week, and orders_1 holds 2.
    assertEquals(2L, dataset(("B1", "101")).getAs[Long]("orders_1"))
    // 103 at B1 has no sale in the target week, so it is labelled 0.
    assertEquals(0, dataset(("B1", "103")).getAs[Int]("is_sold"))
    // 102 only bounced at B2 in the target week: in demand, not sold
    assertEquals(1, dataset(("B2", "102")).getAs[Int]("in_demand"))
    assertEquals(0, dataset(("B2", "102")).getAs[Int]("is_sold"))

    val preds = put(in, "preds", Seq(("101", "B1", 0.9), ("102", "B1", 0.5), ("103", "B1", 0.7)).toDF("sap_id", "br_code", "probability"))
    // B1's threshold of 2 keeps the two highest probabilities, 101 at 0.9 and 103 at 0.7, and
    // leaves out 102 at 0.5.
    run("Classification.GenerateAssortmentFromPrediction", in, out,
      Map("predictions" -> preds, "thresholds" -> put(in, "thresholds", Seq(("B1", 2)).toDF("br_code", "threshold"))),
      outputs = Map("assortment" -> "Assortment"))
    assertEquals(Set("101", "103"), parquet(out.resolve("Assortment")).collect().map(_.getAs[String]("sap_id")).toSet)

    // One lower bound of 0.6 splits probabilities into two bins, each further split by L3.
    run("Classification.GenerateProbabilityHistogram", in, out, inputs + ("predictions" -> preds),
      Map("lower_bounds" -> "0.6", "evaluation_start_date" -> "2023-07-01", "evaluation_end_date" -> "2023-07-07"))
    // The histogram is header CSV, so counts and bounds come back as strings.
    val bins = spark.read.option("header", "true").csv(out.resolve("Histogram").toString)
      .collect().map(r => (r.getAs[String]("lower_bound").toDouble, r.getAs[String]("L3")) -> r).toMap
    // 101 (0.9) sold and 103 (0.7) did not, both in [0.6, 1.0); 102 (0.5) in [0, 0.6) sold
    assertEquals("1", bins((0.6, "fever")).getAs[String]("num_sold"))
    assertEquals("1", bins((0.6, "cough")).getAs[String]("num_not_sold"))
    assertEquals("1", bins((0.0, "fever")).getAs[String]("num_sold"))
    // A bin's upper bound is the next lower bound, so the bottom bin ends at 0.6.
    assertEquals("0.6", bins((0.0, "fever")).getAs[String]("upper_bound"))
  }
}
