/*
 * Runs the legos MainClass end to end on small hand-made data sets, written to temporary folders
 * and to the fixed Constants paths, then reads back CSV, parquet and flag outputs and asserts
 * exact values. The first test feeds GetLatestAndPreviousDate's per-widget dates into
 * MergePlatformWidgetData, then reruns the date step after a new output. The second runs several
 * widget generators on one shared input folder and feeds top considered's output into the metrics
 * task. The third builds the dashboard from a merged full load. Each task is started with a main
 * argument built by argument from input, output and method-argument maps.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.junit.Assert._
import org.junit.{Before, Test}

/** Platform widgets writing under their own folders, and the merge of the widgets' outputs into SOLR full and delta
 * loads, through the legos MainClass on made data. */
class LegosPlatformMergeTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  /**
   * Every column comes back as a string, so the assertions compare values such as "1" and "2"
   * rather than numbers.
   */
  private def csv(path: String) = spark.read.option("header", true).csv(path)

  @Test
  def widgetDatesThenFullAndDeltaLoads(): Unit = {
    import spark.implicits._
    // Each widget gets a folder under this one base, which is passed to the tasks as base_dir.
    val base = tempDir("merge")
    // Writes one headered productid column under base/widget/output/date=..., the date-partitioned
    // layout the tasks scan for past outputs.
    def output(widget: String, date: String, products: String*): Unit =
      products.toDF("productid").write.option("header", true).csv(s"$base/$widget/output/date=$date")
    // Overwrites the widget's dateDF with a single date, so a second call replaces the shown date
    // instead of adding one.
    def shown(widget: String, date: String): Unit =
      Seq(date).toDF("date").write.mode("overwrite").option("header", true).csv(s"$base/$widget/dateDF")
    output("W1", "2024-01-15", "p1", "p2")
    output("W1", "2024-01-14", "p1", "p3")
    output("W2", "2024-01-15", "p2")
    output("W2", "2024-01-14", "p2")
    shown("W1", "2024-01-15")
    shown("W2", "2024-01-15")
    // num_of_widgets agrees with the two names in widgets_list.
    val widgets = Map("num_of_widgets" -> "2", "widgets_list" -> "W1,W2", "base_dir" -> base.toString)
    // Keys column 0 (widget) to column 1 (date); if a widget appeared twice, the map would keep
    // only its last row.
    def dates(kind: String) = csv(s"$base/MergeDates/$kind").collect().map(r => r.getString(0) -> r.getString(1)).toMap

    // the latest and the one before of the dates with enough products (2 for W1, 1 for W2)
    MainClass.main(Array(argument("GetLatestAndPreviousDate", base, base, methodArgs = widgets + ("total_products_list" -> "2,1"))))
    // Trace: each W1 output holds 2 products against a threshold of 2, and each W2 output holds 1
    // against 1, so both dates qualify for both widgets; 2024-01-15 is latest and 2024-01-14
    // previous.
    assertEquals(Map("W1" -> "2024-01-15", "W2" -> "2024-01-15"), dates("latestDate"))
    assertEquals(Map("W1" -> "2024-01-14", "W2" -> "2024-01-14"), dates("previousDate"))

    // full load: the latest flags, and p3 (only in the previous output) with none; delta load: what
    // changed against the previous output
    MainClass.main(Array(argument("MergePlatformWidgetData", base, base, inputs = Map("solr_full_load_path" -> "nosolr"), methodArgs = widgets)))
    // Maps productid to the pair of flag columns w1 and w2, one per listed widget.
    def load(kind: String) = csv(s"$base/MergedOutput/$kind").collect().map(r => r.getAs[String]("productid") -> (r.getAs[String]("w1"), r.getAs[String]("w2"))).toMap
    // p1 is only in W1's latest output, giving (1,0); p2 is in both latest outputs, giving (1,1);
    // p3 is only in W1's previous output, so it stays in the full load with both flags 0.
    assertEquals(Map("p1" -> ("1", "0"), "p2" -> ("1", "1"), "p3" -> ("0", "0")), load("fullLoad"))
    // p1 has the same flags in the latest and previous outputs, so it drops out of the delta. p2's
    // W1 flag goes from 0 to 1, and p3's W1 flag goes from 1 to 0.
    assertEquals(Map("p2" -> ("1", "1"), "p3" -> ("0", "0")), load("deltaLoad"))

    // a new W1 output with enough products moves its dates on; W2 is unchanged
    output("W1", "2024-01-16", "p4", "p5")
    // The new W1 date must also become the shown date before the date step is rerun.
    shown("W1", "2024-01-16")
    MainClass.main(Array(argument("GetLatestAndPreviousDate", base, base, methodArgs = widgets + ("total_products_list" -> "2,1"))))
    // W1's new output of 2 products meets its threshold, so its old latest date 2024-01-15 becomes
    // previous. W2 has no new output, so its dates stay.
    assertEquals(Map("W1" -> "2024-01-16", "W2" -> "2024-01-15"), dates("latestDate"))
    assertEquals(Map("W1" -> "2024-01-15", "W2" -> "2024-01-14"), dates("previousDate"))
  }

  @Test
  def topConsideredByClicksPerView(): Unit = {
    import spark.implicits._
    // Shared inputs for every task in this test go under in, and their paths are given relative to
    // it.
    val in = tempDir("tcin")
    // One base per generator, so each writes its own output and outputFlag. Each base starts with
    // shown date 2024-01-15, a recent output of p5 and an older one of p9.
    val Seq(base, base2, base3, base4) = Seq("tcbase", "tvbase", "tcvbase", "bsbase").map(tempDir)
    for (b <- Seq(base, base2, base3, base4)) {
      Seq("2024-01-15").toDF("date").write.option("header", true).csv(s"$b/dateDF")
      Seq("p5").toDF("productid").write.option("header", true).csv(s"$b/output/date=2024-01-13")
      Seq("p9").toDF("productid").write.option("header", true).csv(s"$b/output/date=2024-01-11")
    }
    // All four products sit in l2, l1 and b1, the only recommended brick, so no product is
    // filtered out by brick.
    val products = Seq("p1", "p2", "p3", "p5")
    products.map((_, "l2", "l1", "b1", "Nike")).toDF("itemid", "l2code", "l1code", "similargrouplevel", "brandname")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    products.map(p => (p, if (p == "p5") 110 else 100, "2024-01-14")).toDF("itemid", "availablequantity", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq(("l2", "l1", "b1")).toDF("l2code", "l1code", "similargrouplevel").write.option("header", true).csv(s"$in/bricks")
    products.map((_, 4.0)).toDF("colorGroup_string", "averageRating_double").write.parquet(s"$in/rating/date=2024-01-14")
    Seq("nike").toDF("brandname").write.option("header", true).csv(s"$in/premium")
    // The distribution gives b1 two slots, matching total_products of 2 below.
    Seq(("b1", "2")).toDF("similargrouplevel", "productsCount").write.option("header", true).csv(s"$in/distribution")
    Seq(("u1", "cluster1"), ("u2", "cluster1")).toDF("userid", "clusterid").write.parquet(s"$in/ucm")
    // u1 bought every product, u2 p2 and p3
    (products.map((_, "u1")) ++ Seq(("p2", "u2"), ("p3", "u2"))).map { case (p, u) => (p, u, "2024-01-14", "checkout", "new", 1, 10.0) }.toDF("productid", "userid", "date", "event", "purchase", "quantity", "booked_rev")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // clicks per PDP view of the premium cohort: p3 and p5 1.0, p2 0.9, p1 0.5; p5 was shown lately
    Seq(("p1", 10, 20), ("p2", 9, 10), ("p3", 1, 1), ("p5", 5, 5)).map { case (p, c, v) => (p, "cluster1", c, v, "2024-01-14") }
      .toDF("productid", "clusterid", "PLPClicksPerDay", "PDPCountPerDay", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.GA_COHORT_VISIBILITY_LEGOS)

    MainClass.main(Array(argument("GenerateTopConsidered", in, in,
      inputs = Map("recommendedBrickPath" -> "bricks", "solr_rating_path" -> "rating", "premium_brand_path" -> "premium",
        "user_cluster_mapping" -> "ucm", "brick_distribution" -> "distribution"),
      methodArgs = Map("baseDir" -> base.toString, "type_of_widget" -> "premium", "total_products" -> "2", "clicks_percentile" -> "0",
        "views_percentile" -> "0"))))
    // Ranked by clicks per view, p3 (1.0) and p2 (0.9) beat p1 (0.5). p5 ties p3 but is left out
    // because it appears in the 2024-01-13 output.
    assertEquals(Set("p3", "p2"), csv(s"$base/output/date=2024-01-15").collect().map(_.getString(0)).toSet)
    assertEquals("new output", HdfsUtils.getObject[String](s"$base/outputFlag"))

    // top viewed: most PDP views of the premium cohort, p5 left out
    def topViewed(): Unit = MainClass.main(Array(argument("GenerateTopViewed", in, in,
      inputs = Map("recommendedBrickPath" -> "bricks", "solr_rating_path" -> "rating", "premium_brand_path" -> "premium",
        "brick_distribution" -> "distribution"), methodArgs = Map("baseDir" -> base2.toString, "total_products" -> "2"))))
    // PDP views rank p1 (20), p2 (10), p5 (5), p3 (1); with p5 excluded, the top 2 are p1 and p2.
    topViewed()
    assertEquals(Set("p1", "p2"), csv(s"$base2/output/date=2024-01-15").collect().map(_.getString(0)).toSet)
    assertEquals("new output", HdfsUtils.getObject[String](s"$base2/outputFlag"))
    // the next day on the same baseDir: p1 and p2 (shown the day before) and p5 left out, the flag renewed
    Seq("2024-01-16").toDF("date").write.mode("overwrite").option("header", true).csv(s"$base2/dateDF")
    // The rerun sees 2024-01-15's output (p1, p2) as shown, so only p3 of the four remains; the
    // output holds one product although two are asked.
    topViewed()
    assertEquals(Set("p3"), csv(s"$base2/output/date=2024-01-16").collect().map(_.getString(0)).toSet)
    assertEquals("new output", HdfsUtils.getObject[String](s"$base2/outputFlag"))

    // top conversion: more purchasers than the least bought, per PDP view (p3 2.0, p2 0.2)
    MainClass.main(Array(argument("GenerateTopConversion", in, in,
      inputs = Map("recommendedBrickPath" -> "bricks", "solr_rating_path" -> "rating", "premium_brand_path" -> "premium",
        "user_cluster_mapping_path" -> "ucm", "brick_distribution" -> "distribution"),
      methodArgs = Map("baseDir" -> base3.toString, "total_products" -> "2", "purchasers_percentile" -> "0", "views_percentile" -> "0"))))
    // p1 and p5 each have one purchaser, the fewest, so only p3 (2 purchasers over 1 view) and p2
    // (2 over 10) are ranked.
    assertEquals(Set("p3", "p2"), csv(s"$base3/output/date=2024-01-15").collect().map(_.getString(0)).toSet)

    // brand-specific most viewed: the brand's share of 2 items
    Seq("Nike").toDF("brandname").write.option("header", true).csv(s"$in/brands")
    // The date comes from base4's dateDF rather than from the shared input folder.
    MainClass.main(Array(argument("GenerateBrandSpecificRecommendations", in, in,
      inputs = Map("date_df" -> s"$base4/dateDF", "recommended_brick_path" -> "bricks", "recommended_brand_path" -> "brands",
        "solr_rating_path" -> "rating", "user_cluster_mapping_path" -> "ucm"),
      methodArgs = Map("baseDir" -> base4.toString, "type_of_widget" -> "viewed", "no_of_items" -> "2"))))
    // p1 and p2 are the two most-viewed of the remaining products, at 20 and 10 PDP views.
    assertEquals(Set("p1", "p2"), csv(s"$base4/output/date=2024-01-15").collect().map(_.getString(0)).toSet)

    // metrics of top considered's latest output against the one before (p5)
    products.map((_, "b1", "Nike")).toDF("itemid", "similargrouplevel", "brandname").write.parquet(s"$in/attrs")
    Seq(("b1", "l1", "l2", "Shoes", "Men", "Footwear")).toDF("similargrouplevel", "l1code", "l2code", "brickname", "l1name", "l2name")
      .write.parquet(s"$in/brickDetails")
    val out = tempDir("metrics")
    // The metrics compare the latest output in allDateOutput (2024-01-15: p2, p3) with the one
    // before it (2024-01-13: p5).
    MainClass.main(Array(argument("CalculatePlatFormWidgetMetrics", in, out, inputs = Map("allDateOutput" -> s"$base/output",
      "dateDf" -> s"$base/dateDF", "prodAttrs" -> "attrs", "brickDetails" -> "brickDetails"))))
    val metrics = csv(s"$out/metrics").collect().map(r => r.getString(0) -> r.getString(1)).toMap
    // The labels must match the written ones exactly, including the double spaces. Trace: 2 unique
    // products, none common, p2 and p3 new, p5 deleted; all are Nike, so there is 1 brand and it
    // is common to both outputs.
    assertEquals(Seq("2", "0", "2", "1", "1", "1"), Seq("Unique product count", "Product count common in this and  previous output",
      "Newly added product count", "Deleted product count", "Total brands count", "Brand count common in this and  previous output").map(metrics))
    // Both products of the latest output fall under b1, which maps to Men and Footwear, so that
    // pair counts 2 distinct products.
    assertEquals(Seq(("Men", "Footwear", "2")), csv(s"$out/BrickDistribution").collect()
      .map(r => (r.getAs[String]("l1name"), r.getAs[String]("l2name"), r.getAs[String]("DistinctProductId"))).toSeq)
  }

  @Test
  def widgetsDashboard(): Unit = {
    import spark.implicits._
    val in = tempDir("wdin")
    val out = tempDir("wdout")
    // Flags for the merged load: w1 shows p1 and p2, w2 shows p2, and p3 is in no widget.
    Seq(("p1", "1", "0"), ("p2", "1", "1"), ("p3", "0", "0")).toDF("productid", "w1", "w2").write.option("header", true).csv(s"$in/full")
    // Widget ids are joined with their names, giving the widget values w1-Popular and w2-Viewed in
    // the dashboard.
    Seq(("w1", "Popular"), ("w2", "Viewed")).toDF("widget_id", "widget_name").write.option("header", true).csv(s"$in/widgets")
    Seq(("u1", "cluster1")).toDF("userid", "clusterid").write.parquet(s"$in/ucm")
    Seq(("u1", "p1", "checkout", "new", 1, 50.0, "2024-01-14")).toDF("userid", "productid", "event", "purchase", "quantity", "booked_rev", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "cluster1", 5, 1, "2024-01-14")).toDF("productid", "clusterid", "PDPCountPerDay", "TotalAddToCartPerDay", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.GA_COHORT_VISIBILITY_LEGOS)
    Seq(("u1", "p2", "wl1", "2024-01-14")).toDF("userid", "productid", "wishlistid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.PROCESSED_WISHLIST_PATH)
    Seq(("p1", 7, "2024-01-14"), ("p2", 3, "2024-01-14")).toDF("itemid", "availablequantity", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // Only p1 has an article-hierarchy row, so only p1 gets a real live date.
    Seq(("p1", "2024-01-01")).toDF("itemid", "gld").write.mode("overwrite").parquet(Constants.ARTICLE_HIERARCHY)
    Seq("p1", "p2").map((_, "l2", "l1", "b1", "Nike", 90.0, 100.0, "Shoe")).toDF("itemid", "l2code", "l1code", "similargrouplevel", "brandname",
      "price", "mrp", "title").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    Seq(("b1", "l1", "l2", "Shoes", "Men", "Footwear")).toDF("similargrouplevel", "l1code", "l2code", "brickname", "l1name", "l2name")
      .write.mode("overwrite").parquet(Constants.BRICK_DETAILS_LEGOS_PATH)
    Seq(("p1", "img1")).toDF("pcode", "imgcode").write.mode("overwrite").parquet(Constants.PRODUCTS_IMAGE_URLS_PATH)

    // the table push goes to a closed local port; it fails and is only printed
    MainClass.main(Array(argument("GenerateWidgetsDashboard", in, out,
      inputs = Map("full_load_path" -> "full", "widget_id_name_map" -> "widgets", "user_cluster_mapping_path" -> "ucm"),
      methodArgs = Map("no_of_days" -> "1,1", "num_of_widgets" -> "2", "base_dir" -> s"$in/", "mysql_connection_url" -> "jdbc:mysql://127.0.0.1:1/none"))))
    // each product of each widget with its premium users' purchases, views and wishlists over the widget's days, stock
    // and attributes
    val rows = parquet(out.resolve("Dashboard")).collect().map(r => (r.getAs[String]("productid"), r.getAs[String]("widget")) ->
      (r.getAs[Any]("purchaseUsersCount").toString, r.getAs[Any]("PDPViews").toString, r.getAs[Any]("WishlistCount").toString,
        r.getAs[Any]("AvailableQuantity").toString, r.getAs[String]("live_date"), r.getAs[String]("brickname"))).toMap
    // p3 has no widget row because all its flags are 0. p2 has no purchases or PDP views, but it
    // has u1's wishlist entry and 3 in stock; its missing article row yields live_date 0000-00-00.
    assertEquals(Map(("p1", "w1-Popular") -> ("1", "5", "0", "7", "2024-01-01", "Shoes"), ("p2", "w1-Popular") -> ("0", "0", "1", "3", "0000-00-00", "unknown"),
      ("p2", "w2-Viewed") -> ("0", "0", "1", "3", "0000-00-00", "unknown")), rows)
  }
}
