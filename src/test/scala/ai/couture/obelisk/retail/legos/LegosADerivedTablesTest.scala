/*
 * Checks the MainClass tasks that derive tables, most of them at fixed Constants paths: brick
 * details, per-day discounts with gap filling, GA cohort visibility at product and
 * product-level-cohort grain, and date-window trims of processed data. The run helper defaults
 * every map to empty, because several tasks read and write only fixed paths. The dates helper
 * reduces any parquet folder to its set of distinct date strings, and most checks compare against
 * that.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

/** Data engineering routes of legos MainClass that derive tables: bricks, discounts, GA cohorts, trimmed history. */
class LegosADerivedTablesTest {

  @Test
  def bricksDiscountsCohortsAndTrims(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-derived")
    def run(id: String, ins: Map[String, String] = Map.empty, outs: Map[String, String] = Map.empty,
            margs: Map[String, String] = Map.empty): Unit = MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    // Casting through toString compares partition dates as strings, whatever type Spark infers for
    // the date column.
    def dates(path: String) = spark.read.parquet(path).select("date").distinct().collect().map(_.get(0).toString).toSet

    // P_CODE becomes similargrouplevel and P_NAME becomes brickname in the legos brick table.
    Seq(("830", "Men", "8301", "Top", "B1", "Shirts")).toDF("l1code", "l1name", "l2code", "l2name", "P_CODE", "P_NAME")
      .write.mode("overwrite").parquet(Constants.BRICK_DETAILS_PATH)
    run("FetchBrickDetails")
    assertEquals(Seq(("830", "B1", "Shirts")), spark.read.parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
      .select("l1code", "similargrouplevel", "brickname").as[(String, String, String)].collect().toSeq)

    // the last written day is copied to the days missing up to today, then today's discounts are appended
    val Seq(t3, t2, t1) = Seq(3, 2, 1).map(DateTimeUtil.getOldDate(_))
    val today = DateTimeUtil.getCurrentDate()
    // Seeds only t3. After the run, the folder must also hold t2, t1 and today.
    Seq(("p1", t3, 1.0, 1L, 1L)).toDF("productid", "date", "discount", "mrp", "price")
      .write.partitionBy("date").parquet(dir.resolve("discount").toString)
    // p1: (200 - 150) / 200 * 100 = 25. p2 has mrp 0 and gets discount 0.0 rather than failing on
    // the division.
    Seq(("p1", 200L, 150L), ("p2", 0L, 10L)).toDF("itemid", "mrp", "price").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    run("CalculatePerDayDiscount", outs = Map("discountPerDay" -> "discount"))
    assertEquals(Set(t3, t2, t1, today), dates(dir.resolve("discount").toString))
    assertEquals(Map("p1" -> 25.0, "p2" -> 0.0), parquet(dir.resolve("discount")).filter($"date" === today)
      .select("productid", "discount").as[(String, Double)].collect().toMap)
    // a first run, with no discount folder yet, writes only today's discounts
    run("CalculatePerDayDiscount", outs = Map("discountPerDay" -> "discountfirst"))
    assertEquals(Set(today), dates(dir.resolve("discountfirst").toString))

    // only days after the newest one already derived are added; premium cohorts are cluster1
    HdfsUtils.delete(Constants.GA_COHORT_VISIBILITY_LEGOS)
    Seq(("2024-05-01", "p0", "cluster0", 1L, 1L, 1L, 1L, 1L)).toDF("date", "productid", "clusterid", "PDPCountPerDay",
      "PLPViewsPerDay", "PLPClicksPerDay", "TotalAddToCartPerDay", "CheckoutsPerDay").write.partitionBy("date").parquet(Constants.GA_COHORT_VISIBILITY_LEGOS)
    // The first day's row (premium, 9 views) is skipped because that day is already derived. On
    // the second day, the premium rows sum 2 + 3 = 5 detail views into cluster1 and mass gives 4
    // into cluster0. Add-to-cart is adds minus removes per row, 3 - 1 = 2: premium sums to 4 over
    // its two rows, mass stays 2.
    Seq(("2024-05-01", "premium", 9L), ("2024-05-02", "premium", 2L), ("2024-05-02", "premium", 3L), ("2024-05-02", "mass", 4L))
      .map { case (d, c, v) => (d, "p1", c, 3L, 1L, v, 1L, 1L, 1L) }
      .toDF("date", "productid", "primarycohortvalue", "product_adds_to_cart", "product_removes_from_cart",
        "product_detail_views", "product_list_views_plp", "product_list_clicks_plp", "product_purchase")
      .write.mode("overwrite").parquet("/data/ecomm/acmeretail/processed/GaCohortVisibility")
    // Takes no arguments; both its source and its target are fixed paths.
    run("DeriveLegosGACohortData")
    val cohorts = spark.read.parquet(Constants.GA_COHORT_VISIBILITY_LEGOS).filter($"productid" === "p1")
      .select($"date".cast("string"), $"clusterid", $"PDPCountPerDay", $"TotalAddToCartPerDay")
      .as[(String, String, Long, Long)].collect().toSet
    assertEquals(Set(("2024-05-02", "cluster1", 5L, 4L), ("2024-05-02", "cluster0", 4L, 2L)), cohorts)

    // Both premium-prefixed cohorts sum into cluster1, 1 + 2 = 3 purchases. Mass goes to cluster0
    // with 4.
    Seq(("2024-05-02", "p1", "premium_a", 1L), ("2024-05-02", "p1", "premium_b", 2L), ("2024-05-02", "p1", "mass", 4L))
      .map { case (d, p, c, v) => (d, p, c, v, v, v, v) }
      .toDF("date", "productid", "customer_cohort", "plpviewprospects", "plpclickprospects", "atcprospects", "purchasprospects")
      .write.parquet(dir.resolve("gaproduct").toString)
    run("DeriveLegosProductGACohortData", Map("gaProductCohortVisibility" -> "gaproduct"))
    assertEquals(Map("cluster1" -> 3L, "cluster0" -> 4L), spark.read.parquet(Constants.GA_PRODUCT_COHORT_VISIBILITY_LEGOS)
      .select("clusterid", "CheckoutsPerDay").as[(String, Long)].collect().toMap)

    // windows counted back from the newest day of the processed data
    Seq("2024-03-01", "2024-04-20", "2024-04-28", "2024-04-30").map(("p1", _)).toDF("productid", "date")
      .write.partitionBy("date").parquet(dir.resolve("processed").toString)
    // The windows count back from the newest day. The day two days earlier falls within 2-day and
    // 1-week, the day ten days earlier only within 1-month, and the day sixty days earlier within
    // none. Each window is written under base_dir, in a folder named after the input folder with
    // _trim added, then a subfolder for the interval.
    run("TrimProcessedData", Map("processed_file_path" -> "processed"), Map("base_dir" -> "trim"),
      Map("time_interval" -> "2-day,1-week,1-month"))
    assertEquals(Set("2024-04-28", "2024-04-30"), dates(dir.resolve("trim/processed_trim/2-day").toString))
    assertEquals(Set("2024-04-28", "2024-04-30"), dates(dir.resolve("trim/processed_trim/1-week").toString))
    assertEquals(Set("2024-04-20", "2024-04-28", "2024-04-30"), dates(dir.resolve("trim/processed_trim/1-month").toString))
    // processed data of a single day
    Seq(("p1", "2024-04-30")).toDF("productid", "date").write.partitionBy("date").parquet(dir.resolve("oneday").toString)
    // With a single day, the newest day is the only one, so the 2-day window holds just that day.
    run("TrimProcessedData", Map("processed_file_path" -> "oneday"), Map("base_dir" -> "trim"), Map("time_interval" -> "2-day"))
    assertEquals(Set("2024-04-30"), dates(dir.resolve("trim/oneday_trim/2-day").toString))
  }
}
