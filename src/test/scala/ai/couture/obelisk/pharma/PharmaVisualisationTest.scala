/*
 * Runs routes of pharma.MainClass end to end on small fixture masters and checks chosen rows of
 * each route's output. Each test makes fresh input and output temp dirs, supplies inputs through
 * put or a written file, and calls run with a route name, both dirs, an input map and an argument
 * map. It then reads the route's output as parquet or header CSV and keys the rows by store and
 * product. The first two tests call masters() before any route, and the second passes empty input
 * maps throughout; the third skips masters() and supplies every input itself.
 */
package ai.couture.obelisk.pharma

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.pharma.PharmaFixtures._
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/** The visualisation and market-comparison routes of pharma.MainClass on the shared small masters. */
class PharmaVisualisationTest {
  import spark.implicits._

  private def csv(path: java.nio.file.Path): DataFrame = spark.read.option("header", "true").csv(path.toString)

  /**
   * Runs four routes one after another into the same output dir, so each route's input map is
   * built here rather than read from an earlier route's output.
   */
  @Test def assortmentViews(): Unit = {
    val in = tempDir("pharma-vis-in"); val out = tempDir("pharma-vis-out")
    masters()
    // The shared inputs are reused by three routes; the value put returns becomes the path entry
    // under each input key.
    val common = Map("sales" -> put(in, "sales", sales), "bounce" -> put(in, "bounce", bounce),
      "store_details" -> put(in, "stores", stores), "product_details" -> put(in, "products", products))
    // The IQVIA file has 102 at 300 and 101 at 100, so 101 is expected to rank 2; the non-numeric
    // SAP row has only 5, below both, so it cannot push 101 lower.
    write(in.resolve("iqvia.csv"), "SAP Code,Total Cumulative Sale\n101,100\n102,300\nNo SAP Code,5\n")
    run("AssortmentComparison", in, out, common ++ Map(
      "model_output" -> put(in, "model", Seq(("101", "B1", 1, 3), ("102", "B1", 1, 2)).toDF("sap_id", "br_code", "min_qty", "max_qty")),
      "baseline_output" -> put(in, "baseline", Seq(("101", "B1"), ("103", "B1")).toDF("sap_id", "br_code")),
      "probability" -> put(in, "prob", Seq(("101", "B1", 0.9)).toDF("sap_id", "br_code", "probability")),
      "iqvia_data_path" -> "iqvia.csv", "aiocd_data_path" -> put(in, "aiocd", aiocd)),
      Map("eval_start_date" -> "2023-07-01", "eval_end_date" -> "2023-07-07", "test_start_date" -> "2023-06-01",
        "test_end_date" -> "2023-06-30"))
    // Rows are keyed by (br_code, sap_id); toMap keeps the last row if a pair repeats, so the
    // lookups assume one row per store and product.
    val comparison = parquet(out.resolve("AssortmentComparison")).collect()
      .map(r => (r.getAs[String]("br_code"), r.getAs[String]("sap_id")) -> r).toMap
    val crocin = comparison(("B1", "101"))
    assertEquals(1, crocin.getAs[Int]("is_sold"))
    assertEquals(5.0, crocin.getAs[Double]("num_qty_sold_train"), 1e-9)
    assertEquals(0, crocin.getAs[Int]("is_new_product"))
    assertEquals(2, crocin.getAs[Int]("IQVIA_Rank"))
    // AIOCD_Rank is read as a Long while IQVIA_Rank is read as an Int, matching the column types
    // the route writes.
    assertEquals(1L, crocin.getAs[Long]("AIOCD_Rank"))
    // 103 at B1 was only returned, so it counts as new; 102 at B2 only bounced
    assertEquals(1, comparison(("B1", "103")).getAs[Int]("is_new_product"))
    assertEquals(1, comparison(("B2", "102")).getAs[Int]("exist_in_bounce_data"))

    run("IdentifyIdleInventory", in, out, common + ("inventory_snapshot" -> put(in, "snapshot",
      Seq(("101", "B1", 5.0), ("102", "B1", 3.0), ("103", "B2", 1.0)).toDF("sap_id", "br_code", "total_stk_qty"))),
      Map("evaluation_start_date" -> "2023-07-01", "evaluation_end_date" -> "2023-07-07"))
    // The expected map has no entry for 103, so its stock at B2 must produce no idle row; 101
    // keeps 3.0 of its 5.0 and 102 keeps 2.0 of its 3.0.
    val idle = csv(out.resolve("IdleInventory")).collect().map(r => r.getAs[String]("sap_id") -> r.getAs[String]("idle_stock").toDouble).toMap
    assertEquals(Map("101" -> 3.0, "102" -> 2.0), idle)

    // The assortment lists only (B1, 101), so 101 is expected to be absent from the gap output,
    // which leaves 102 and 103.
    run("AssortmentMissingInThirdParty", in, out, Map("assortment_path" -> put(in, "assort", Seq(("B1", "101")).toDF("br_code", "sap_id"))),
      Map("target_start_date" -> "2023-07-01", "target_end_date" -> "2023-07-07", "past_start_date" -> "2023-06-01",
        "past_end_date" -> "2023-06-30"))
    val missing = parquet(out.resolve("DeltaThirdPartyData")).collect().map(r => r.getAs[String]("sap_id") -> r).toMap
    assertEquals(Set("102", "103"), missing.keySet)
    assertEquals("IQVIA", missing("102").getAs[String]("third_party"))
    assertEquals(1.0, missing("102").getAs[Double]("num_qty_sold_past"), 1e-9)
    assertEquals(1, missing("103").getAs[Int]("is_bounced_past"))

    // In 2023 the Zone row for north, July, 101 has curr 2 and prev 5.
    run("ConsecutiveYearsAnalysis", in, out, common, Map("current_year" -> "2023", "num_products" -> "5"))
    val years = csv(out.resolve("ConsecutiveYearsAnalysis"))
      .filter("level = 'Zone' and Zone = 'north' and month = '7' and sap_id = '101'").head
    assertEquals(2.0, years.getAs[String]("curr").toDouble, 1e-9)
    assertEquals(5.0, years.getAs[String]("prev").toDouble, 1e-9)
    // no 2024 sales yet: curr is 0, not a missing column
    run("ConsecutiveYearsAnalysis", in, out, common, Map("current_year" -> "2024", "num_products" -> "5"))
    val nextYear = csv(out.resolve("ConsecutiveYearsAnalysis"))
      .filter("level = 'Zone' and Zone = 'north' and month = '7' and sap_id = '101'").head
    assertEquals(0.0, nextYear.getAs[String]("curr").toDouble, 1e-9)
    // 2023's curr of 2 becomes 2024's prev.
    assertEquals(2.0, nextYear.getAs[String]("prev").toDouble, 1e-9)
  }

  @Test def salesTrendsAndThirdPartyGaps(): Unit = {
    val in = tempDir("pharma-vis-in"); val out = tempDir("pharma-vis-out")
    masters()
    // This route gets an empty input map, so it works only from the data masters() set up.
    run("GetTrendingSapId", in, out, Map.empty, Map("levels" -> "zone", "start_date" -> "2023-06-01", "end_date" -> "2023-07-31",
      "time_parameter_to_consider" -> "2", "num_of_months_on_dashboard" -> "2"))
    val trending = parquet(out.resolve("trending_sapid")).filter("zone = 'north'").collect()
    // June's purchasers stand out against May (none); July's 101 is below its June level
    assertEquals("101", trending.filter(r => r.getAs[Int]("month") == 6 && r.getAs[Int]("rank") == 1).head.getAs[String]("sap_id"))
    assertFalse(trending.exists(r => r.getAs[Int]("month") == 7 && r.getAs[String]("sap_id") == "101"))

    // Going back 40 days from 2023-07-05 reaches 2023-05-26, so June falls inside the window; with
    // k of 1 only one L3, fever, should remain.
    run("DeltaInSalesInTopL3Categories", in, out, Map.empty, Map("end_date" -> "2023-07-05", "num_of_days_to_consider" -> "40", "k" -> "1"))
    val topL3 = parquet(out.resolve("TopL3Sales"))
    assertEquals(Set("fever"), topL3.collect().map(_.getAs[String]("L3")).toSet)
    assertEquals(5.0, topL3.filter("br_code = 'B1' and L1 = 'otc' and yr_month = '2023-06'").head.getAs[Double]("totalUnitsSold"), 1e-9)

    run("DeltaInThirdPartyAndOfflineSales", in, out, Map.empty, Map("start_date" -> "2023-06-01", "end_date" -> "2023-07-31"))
    val gaps = parquet(out.resolve("AIOCDAnalysis"))
    // 103 is listed by AIOCD but neither stocked nor sold at B1 in July
    val vicks = gaps.filter("br_code = 'B1' and month = 7 and sap_id = '103'").head
    assertEquals(1, vicks.getAs[Int]("NotInInventory"))
    assertEquals(1, vicks.getAs[Int]("NotSold"))
    // 103 bounced at B1 in June; 101 did not
    assertEquals(1, gaps.filter("br_code = 'B1' and month = 6 and sap_id = '103'").head.getAs[Int]("Bounced"))
    assertEquals(0, gaps.filter("br_code = 'B1' and month = 6 and sap_id = '101' and Bounced = 1").count())
    // The check is on the count of rows, so no row at all may exist for 101 at B1 in July, not
    // just one with zero flags.
    assertEquals(0, gaps.filter("br_code = 'B1' and month = 7 and sap_id = '101'").count())
  }

  @Test def brandsAndMarketRanks(): Unit = {
    val in = tempDir("pharma-vis-in"); val out = tempDir("pharma-vis-out")
    // This is an inner join on sap_id, so a sales row whose product has no entry in products is
    // dropped before brand totals are made.
    val brandSales = sales.join(products.select("sap_id", "brand_name"), "sap_id")
    val inputs = Map("processed_sales" -> put(in, "sales", brandSales), "processed_store_master" -> put(in, "stores", stores),
      "active_stores" -> "stores", "product_details" -> put(in, "products", products), "state_list" -> "stores")
    val window = Map("start_date" -> "2023-06-01", "end_date" -> "2023-07-31")
    run("GetTopBrands", in, out, inputs, window ++ Map("analysis_levels" -> "zone,br_code", "analysis_levels_topn" -> "1,1"))
    val top = csv(out.resolve("TopBrandsAllLevels")).filter("level = 'zone' and zone = 'north' and month = '2023-06'").collect()
    assertEquals(Seq("Crocin"), top.map(_.getAs[String]("brand_name")).toSeq)
    // rank_criteria comes from CSV as a string, so it is converted before the comparison.
    assertEquals(50.0, top.head.getAs[String]("rank_criteria").toDouble, 1e-9)

    run("GetExclusiveBrands", in, out, inputs, window ++ Map("analysis_levels" -> "zone,br_code", "analysis_levels_topn" -> "5,5",
      "minimum_entropy_score_per_level" -> "0,0", "min_threshold_criteria" -> "1"))
    val exclusive = csv(out.resolve("ExclusiveBrandsAllLevels")).filter("level = 'zone'").collect()
      .map(r => r.getAs[String]("brand_name") -> r).toMap
    // Crocin sells 7 in the north and 4 in the south: 1 - H(7/11, 4/11)
    val p = 7.0 / 11
    // With p = 7/11 ≈ 0.636, the two log terms add up to about -0.946, so the expected score is
    // about 0.054. This is near 0 because Crocin sells in both zones, whereas Vicks scores 1.0.
    assertEquals(1 + p * math.log(p) / math.log(2) + (1 - p) * math.log(1 - p) / math.log(2),
      exclusive("Crocin").getAs[String]("entropy_score").toDouble, 1e-9)
    assertEquals("north", exclusive("Crocin").getAs[String]("zone"))
    assertEquals(1.0, exclusive("Vicks").getAs[String]("entropy_score").toDouble, 1e-9)

    val salesWindow = Map("sales_start_date" -> "2023-06-01", "sales_end_date" -> "2023-07-31")
    run("AIOCDGlobalRankComparison", in, out, inputs + ("processed_aiocd" -> put(in, "aiocd", aiocd)), salesWindow)
    val aiocdRanks = parquet(out.resolve("AIOCDRankComparisonDF")).filter("ranking_level = 'sap_id'").collect()
      .map(r => r.getAs[String]("sap_id") -> r).toMap
    assertEquals(110.0, aiocdRanks("101").getAs[Double]("revenue"), 1e-9)
    // 110 / 5.0e6 is 2.2e-5, which is why the tolerance here is tighter than elsewhere.
    assertEquals(110.0 / 5.0e6, aiocdRanks("101").getAs[Double]("fraction_revenue"), 1e-12)
    assertEquals(2, aiocdRanks("103").getAs[Int]("level_rank"))

    run("IQVIAGlobalRankComparison", in, out, inputs + ("processed_iqvia" -> put(in, "iqvia", iqvia)),
      salesWindow + ("revenue_column_iqvia" -> "total_cumulative_sales"))
    val iqviaRanks = parquet(out.resolve("IQVIARankComparisonDF")).filter("ranking_level = 'sap_id'").collect()
      .map(r => r.getAs[String]("sap_id") -> r).toMap
    assertEquals(1, iqviaRanks("102").getAs[Int]("iqvia_level_rank"))
    assertEquals(1, iqviaRanks("101").getAs[Int]("level_rank"))
    assertEquals("Dolo 650", iqviaRanks("102").getAs[String]("item_name"))

    // The state row has a null city; Scala infers String for that tuple position because the city
    // row supplies "kochi".
    val regional = Seq(("state", "kerala", null, "101", 50.0, "Crocin 10s"), ("city", "kerala", "kochi", "101", 20.0, "Crocin 10s"))
      .toDF("level", "state", "city", "sap_id", "iqvia_revenue", "pack_description")
    run("IQVIARegionalRankComparison", in, out, inputs + ("processed_iqvia" -> put(in, "iqvia_regional", regional)), salesWindow)
    // no zone rows: the zone level falls back to the state rows; B2 (kerala) sold 101 for 40
    val zone = parquet(out.resolve("IQVIAEastRankComparisonDF")).filter("ranking_level = 'zone-L0'").head
    assertEquals(50.0, zone.getAs[Double]("iqvia_revenue"), 1e-9)
    assertEquals(40.0, zone.getAs[Double]("revenue"), 1e-9)
  }
}
