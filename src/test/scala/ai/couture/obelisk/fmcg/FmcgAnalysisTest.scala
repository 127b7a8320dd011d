/*
 * Runs the fmcg analysis and evaluation jobs on the masters from FmcgData through MainClass.
 * Constructing the class writes the masters, and each test runs a job, reads its parquet or CSV
 * output from the same folder, and checks counts or a worked value. Inputs and outputs share one
 * folder, so a later run of the same job overwrites the earlier output.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.TestSupport._
import org.apache.spark.sql.functions.col
import org.junit.Assert._
import org.junit.Test

/** The analysis and evaluation jobs, on the made masters of FmcgData. */
class FmcgAnalysisTest {

  private val dir = tempDir("fmcg-analysis")
  // Runs in the constructor, so the masters are written for each test instance before the test
  // body.
  FmcgData.writeMasters(dir)
  private val session = spark
  import session.implicits._

  /**
   * Input names are mapped to master folders under dir, and sales_master and sales_data both read
   * SalesMaster.
   */
  private val masters = Map("sales_master" -> "SalesMaster", "sales_data" -> "SalesMaster", "item_master" -> "ItemMaster",
    "store_master" -> "StoreMaster", "inventory_master" -> "InventoryMaster")

  private def run(methodID: String, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit =
    // dir is both the input and the output root. Keys in inputs replace same-named master keys,
    // since the right side of ++ wins.
    MainClass.main(Array(argument(methodID, dir, dir, masters ++ inputs, Map.empty, methodArgs)))

  @Test
  def assortmentComparisons(): Unit = {
    run("CompareStoreToRegionalAssortment", Map.empty, Map("valid_stocked_articles" -> "1"))
    val regional = parquet(dir.resolve("StoreVsRegionalAssortment"))
    assertTrue(regional.count() > 0)

    run("CompareSalesToInventory", Map.empty, Map("valid_stocked_articles" -> "1"))
    val comparison = parquet(dir.resolve("SalesToInventoryComparison"))
    assertEquals(Set("S1", "S2", "S3"), comparison.select("store_id").as[String].collect().toSet)
    // Every store-level row must get a divergence value.
    assertTrue(comparison.filter(col("js_divergence").isNull).isEmpty)

    // Sales from 2023-01 on only: S1 sells food grocery articles 1 to 3 at a total cost of 8 + 36 + 84 a month.
    run("CompareSalesToInventory", Map.empty, Map("valid_stocked_articles" -> "1", "sales_start_date" -> "2023-01-01"))
    // S1 costs 10a² - 2a per month for article a. Two months, 2023-01 and 2023-02, give 2 · 128 =
    // 256.
    val food = parquet(dir.resolve("SalesToInventoryComparison"))
      .filter(col("level") === "sbu" && col("store_id") === "S1" && col("sbu") === "food grocery").head()
    assertEquals(256.0, food.getAs[Double]("sales_det_cogs_amount"), 1e-9)
  }

  @Test
  def brandAndSalesAnalyses(): Unit = {
    run("ClassifyRegionalNationalBrands", Map.empty)
    val status = parquet(dir.resolve("BrandRegionalStatus"))
    // Article 5 (ariel) sells only in Tamil Nadu.
    assertTrue(status.filter(col("brand_name") === "ariel").head().getAs[Boolean]("is_regional"))

    // brand_name is dropped from items before the join, so the sales rows carry the item hierarchy
    // without a brand column.
    FmcgData.sales.join(FmcgData.items.drop("brand_name"), "article_id").write.parquet(dir.resolve("SalesItems").toString)
    run("GetBrandTypeShares", Map("sales_data" -> "SalesItems", "brand_regional_status" -> "BrandRegionalStatus"),
      Map("min_criterion" -> "0"))
    assertTrue(parquet(dir.resolve("BrandTypeStoreShare")).count() > 0)

    run("GetChurnRateAtLevel", Map.empty)
    assertTrue(parquet(dir.resolve("ChurnRatePerCategory")).count() > 0)
  }

  @Test
  def metricsAtSellingLevel(): Unit = {
    // Min and max quantities for two S1 articles under one algorithm.
    Seq(("heuristic", "S1", "1", 0.0, 5.0), ("heuristic", "S1", "2", 0.0, 1.0))
      .toDF("Algorithm", "store_id", "article_id", "min_qty", "max_qty").write.parquet(dir.resolve("Predictions").toString)
    run("ComputeMetricsAtSellingLevel", Map("prediction_data" -> "Predictions"), Map("start_month" -> "2022-01-01",
      "end_month" -> "2023-01-01", "target_month" -> "2023-02-01", "temp_dir" -> dir.resolve("tmp").toString))
    // Metrics are written as CSV with a header, not as parquet.
    val metrics = spark.read.option("header", "true").csv(dir.resolve("Metrics").toString)
    assertTrue(metrics.count() > 0)
  }
}
