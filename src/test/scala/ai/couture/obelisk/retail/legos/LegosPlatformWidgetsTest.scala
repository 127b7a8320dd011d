package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.{Before, Test}

/** Platform-level widgets and the large user-widget JSON of the legos MainClass on made data. */
class LegosPlatformWidgetsTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  private def csv(path: String) = spark.read.option("header", true).csv(path)

  @Test
  def popularItemsForRecommendedBrand(): Unit = {
    import spark.implicits._
    val in = tempDir("popin")
    val out = tempDir("popout")
    Seq("2024-01-15").toDF("date").write.option("header", true).csv(s"$in/dateDf")
    // u1 and u2 are the selected users (cluster1); u3's purchase and the returned one do not count
    Seq(("u1", "p1", "2024-01-14", "Checkout", "New", 1), ("u2", "p1", "2024-01-13", "checkout", "new", 1),
      ("u1", "p2", "2024-01-14", "checkout", "new", 1), ("u3", "p2", "2024-01-14", "checkout", "new", 1),
      ("u2", "p2", "2024-01-14", "checkout", "return", 1), ("u1", "p4", "2024-01-14", "checkout", "new", 1),
      ("u1", "p5", "2024-01-14", "checkout", "new", 1), ("u1", "p6", "2024-01-14", "checkout", "new", 1))
      .toDF("userid", "productid", "date", "event", "purchase", "quantity").write.partitionBy("date").parquet(s"$in/idb")
    Seq(("u1", "cluster1"), ("u2", "cluster1"), ("u3", "cluster0")).toDF("userid", "clusterid").write.parquet(s"$in/clusters")
    Seq(("l2", "l1", "b1")).toDF("l2code", "l1code", "similargrouplevel").write.option("header", true).csv(s"$in/bricks")
    Seq("Nike Co").toDF("brandname").write.option("header", true).csv(s"$in/brands")
    Seq(("b1", "2")).toDF("similargrouplevel", "productsCount").write.option("header", true).csv(s"$in/distribution")
    Seq("p1", "p2", "p4", "p5", "p6").map(p => (p, "l2", "l1", "b1", "Nike_Co")).toDF("itemid", "l2code", "l1code", "similargrouplevel", "brandname")
      .write.parquet(s"$in/attrs")
    // p6 is rated below the threshold, p2 is not rated
    Seq(("p1", Some(4.0)), ("p2", None), ("p4", Some(4.0)), ("p5", Some(4.0)), ("p6", Some(2.0)))
      .toDF("colorGroup_string", "averageRating_double").write.parquet(s"$in/rating/date=2024-01-14")
    // p4 has too little stock
    Seq(("p1", 120, "2024-01-14"), ("p2", 80, "2024-01-14"), ("p4", 10, "2024-01-14"), ("p5", 100, "2024-01-14"), ("p6", 100, "2024-01-14"))
      .toDF("itemid", "availablequantity", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // p5 was shown in the last days; the output of 2024-01-11 is the backup
    val Seq(base, base2) = Seq("popbase", "popbase2").map(tempDir)
    for (b <- Seq(base, base2)) {
      Seq("p5").toDF("productid").write.option("header", true).csv(s"$b/output/date=2024-01-13")
      Seq("p9").toDF("productid").write.option("header", true).csv(s"$b/output/date=2024-01-11")
    }

    MainClass.main(Array(argument("GeneratePopularItems", in, out,
      inputs = Map("dateDf" -> "dateDf", "interactionsDBPath" -> "idb", "recommendedBrickPath" -> "bricks", "prodAttrs" -> "attrs",
        "solr_rating_path" -> "rating", "recommended_brand_path" -> "brands", "user_cluster_mapping_path" -> "clusters",
        "brick_distribution" -> "distribution"),
      methodArgs = Map("baseDir" -> base.toString, "no_of_dates" -> "7", "no_of_items" -> "2"))))
    assertEquals(Set("p1", "p2"), csv(s"$out/dateWise/date=2024-01-15").collect().map(_.getString(0)).toSet)
    assertEquals("new output", HdfsUtils.getObject[String](s"$base/outputFlag"))

    // without the interactions the backup is written
    MainClass.main(Array(argument("GeneratePopularItems", in, out, inputs = Map("dateDf" -> "dateDf"),
      methodArgs = Map("baseDir" -> base2.toString))))
    assertEquals(Seq("p9"), csv(s"$out/dateWise/date=2024-01-15").collect().map(_.getString(0)).toSeq)
    assertEquals("old output", HdfsUtils.getObject[String](s"$base2/outputFlag"))

    // asked for more past outputs than exist, the two that exist are left out
    MainClass.main(Array(argument("GeneratePopularItems", in, out,
      inputs = Map("dateDf" -> "dateDf", "interactionsDBPath" -> "idb", "recommendedBrickPath" -> "bricks", "prodAttrs" -> "attrs",
        "solr_rating_path" -> "rating", "recommended_brand_path" -> "brands", "user_cluster_mapping_path" -> "clusters",
        "brick_distribution" -> "distribution"),
      methodArgs = Map("baseDir" -> base.toString, "no_of_dates" -> "7", "no_of_items" -> "2", "k" -> "3"))))
    assertEquals(Set("p1", "p2"), csv(s"$out/dateWise/date=2024-01-15").collect().map(_.getString(0)).toSet)
    assertEquals("new output", HdfsUtils.getObject[String](s"$base/outputFlag"))

    // new arrivals: first live within the week before the shown date, newest first; p4 has too little
    // stock and p6 a low rating, p2 went live too long ago, p5 was shown in the last days
    Seq(("p1", "2024-01-13"), ("p1", "2024-01-14"), ("p2", "2024-01-01"), ("p4", "2024-01-12"), ("p5", "2024-01-14"), ("p6", "2024-01-13"))
      .toDF("itemid", "gld").write.parquet(s"$in/articles")
    val base3 = tempDir("newbase")
    Seq("p5").toDF("productid").write.option("header", true).csv(s"$base3/output/date=2024-01-13")
    Seq("p9").toDF("productid").write.option("header", true).csv(s"$base3/output/date=2024-01-11")
    MainClass.main(Array(argument("GenerateNewArrivals", in, out,
      inputs = Map("dateDf" -> "dateDf", "articleHierarchy" -> "articles", "recommendedBrickPath" -> "bricks", "prodAttrs" -> "attrs",
        "solr_rating_path" -> "rating", "brick_distribution" -> "distribution"),
      outputs = Map("dateWise" -> "newArrivals"), methodArgs = Map("baseDir" -> base3.toString, "type_of_widget" -> "all", "no_of_dates" -> "7",
        "no_of_items" -> "1"))))
    assertEquals(Seq("p1"), csv(s"$out/newArrivals/date=2024-01-15").collect().map(_.getString(0)).toSeq)
    assertEquals("new output", HdfsUtils.getObject[String](s"$base3/outputFlag"))
  }

  @Test
  def largeUserWidgetJson(): Unit = {
    import spark.implicits._
    val ajio = "/data/ecomm/ajio/processed"
    Seq("p1", "p2", "p3").toDF("itemid").write.mode("overwrite").parquet(s"$ajio/LiveProductsInventoryHistoryLegos/date=2023-12-06")
    Seq(("a", "C1"), ("b", "C2"), ("g", "C3")).toDF("userid", "customerid").write.mode("overwrite").parquet(s"$ajio/prospectsDB")
    // a bought in the month, b wishlisted in it, g was seen on GA; x's purchase is too old
    Seq(("a", "2023-12-01", "Checkout"), ("x", "2023-01-01", "Checkout")).toDF("userid", "date", "event")
      .write.mode("overwrite").parquet(s"$ajio/interactionsDB")
    Seq(("b", "2023-12-02")).toDF("userid", "date").write.mode("overwrite").parquet(s"$ajio/processedWishlist")
    Seq(("g", "2023-12-03")).toDF("fullVisitorId", "date").write.mode("overwrite").parquet(s"$ajio/ga/gaUserProductCohortVisibility")
    HdfsUtils.delete(s"$ajio/ULW/temp") // the counts of an earlier run are not overwritten
    def widgets(load: String) = spark.read.json(s"$ajio/ULW/output/testOutput/large/$load").collect()
      .map(r => r.getAs[String]("USER_ID") -> r.getAs[Seq[Row]]("Widgets").map(w => (w.getAs[String]("id"), w.getAs[String]("store"),
        w.getAs[Seq[String]]("optionsCode").toSet))).toMap

    // no store given: none samples products, so the full load is empty and the delta draws from all three
    MainClass.main(Array(argument("GenerateJSONLargeOutput", tempDir("jin"), tempDir("jout"), methodArgs = Map("users" -> "default",
      "numOfProducts" -> "2", "startThreeMonthDate" -> "2023-10-01", "endThreeMonthDate" -> "2023-12-31",
      "startOneMonthDate" -> "2023-12-01", "endOneMonthDate" -> "2023-12-31"))))
    assertTrue(widgets("fullLoad").isEmpty)
    assertEquals(Seq("ULW1", "ULW2", "ULW3", "ULW4"), widgets("deltaLoad")("default").map(_._1).sorted)
    assertTrue(widgets("deltaLoad")("default").forall(w => w._3.size == 2 && w._3.subsetOf(Set("p1", "p2", "p3"))))
    HdfsUtils.delete(s"$ajio/ULW/temp")

    // luxe alone: the delta gets the product not sampled for luxe
    MainClass.main(Array(argument("GenerateJSONLargeOutput", tempDir("jin"), tempDir("jout"), methodArgs = Map("users" -> "default",
      "store" -> "luxe", "numOfProducts" -> "2", "startThreeMonthDate" -> "2023-10-01", "endThreeMonthDate" -> "2023-12-31",
      "startOneMonthDate" -> "2023-12-01", "endOneMonthDate" -> "2023-12-31"))))
    val luxe = widgets("fullLoad")("C1").head._3
    assertEquals(Set(Set("p1", "p2", "p3") -- luxe), widgets("deltaLoad")("default").map(_._3).toSet)
    HdfsUtils.delete(s"$ajio/ULW/temp")

    MainClass.main(Array(argument("GenerateJSONLargeOutput", tempDir("jin"), tempDir("jout"), methodArgs = Map("users" -> "default",
      "store" -> "rilfnl,luxe", "numOfProducts" -> "2", "startThreeMonthDate" -> "2023-10-01", "endThreeMonthDate" -> "2023-12-31",
      "startOneMonthDate" -> "2023-12-01", "endOneMonthDate" -> "2023-12-31"))))
    // the full load gives each user its sources' widgets per store, with the same 2 sampled products
    val full = widgets("fullLoad")
    val sampled = full("C1").head._3
    assertEquals(2, sampled.size)
    val stores = Seq("rilfnl", "luxe")
    def expected(ids: String*) = (for (i <- ids; s <- stores) yield (i, s, sampled)).toSet
    assertEquals(Map("C1" -> expected("ULW1"), "C2" -> expected("ULW2"), "C3" -> expected("ULW3", "ULW4"),
      "default" -> expected("ULW1", "ULW2", "ULW3", "ULW4")), full.mapValues(_.toSet))
    // with 3 users no rank reaches a case, so only the default user gets the delta: the product not sampled
    val delta = widgets("deltaLoad")
    assertEquals(Set("default"), delta.keySet)
    assertEquals(Set(Set("p1", "p2", "p3") -- sampled), delta("default").map(_._3).toSet)
    assertEquals(8, delta("default").size)
    assertEquals(Set("C1", "C2", "C3", "default"), spark.read.json(s"$ajio/ULW/output/testOutput/large/purge").collect()
      .map(_.getAs[String]("USER_ID")).toSet)
  }

  @Test
  def brickDistributionOfPremiumPurchasers(): Unit = {
    import spark.implicits._
    val in = tempDir("bdin")
    val out = tempDir("bdout")
    // six premium users bought in b1, three in b2, one in b3; u10 is not premium
    val bought = (0 to 9).map(u => (s"u$u", if (u < 6) "p1" else if (u < 9) "p2" else "p3")) :+ (("u10", "p3"))
    bought.map { case (u, p) => (u, p, "2024-01-14", "Checkout", "New", 1, 50.0) }
      .toDF("userid", "productid", "date", "event", "purchase", "quantity", "booked_rev")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    bought.map { case (u, _) => (u, if (u == "u10") "cluster0" else "cluster1") }.toDF("userid", "clusterid").write.parquet(s"$in/ucm")
    Seq(("p1", "b1"), ("p2", "b2"), ("p3", "b3")).map { case (p, b) => (p, b, "l1", "l2", "nike") }
      .toDF("itemid", "similargrouplevel", "l1code", "l2code", "brandname").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    Seq("b1", "b2", "b3").map((_, "l1", "Men", "l2", "Shoes", "brick")).toDF("similargrouplevel", "l1code", "l1name", "l2code", "l2name", "brickname")
      .write.option("header", true).csv(s"$in/bricks")

    MainClass.main(Array(argument("GenerateBrickDistrbution", in, out, inputs = Map("user_cluster_mapping" -> "ucm", "recommended_brick_path" -> "bricks"),
      methodArgs = Map("total_products" -> "4"))))
    // shares of 4 products: 2.4, 1.2 and 0.4 round to 2, 1 and 0; the one left over goes to b3
    assertEquals(Map("b1" -> "2", "b2" -> "1", "b3" -> "1"),
      csv(s"$out/BrickDistribution").collect().map(r => r.getAs[String]("similargrouplevel") -> r.getAs[String]("productsCount")).toMap)
  }

  @Test
  def solrFullAndDeltaLoadAnalysis(): Unit = {
    import spark.implicits._
    val in = tempDir("sain")
    val out = tempDir("saout")
    def put(path: String, rows: (String, String, String)*): Unit =
      rows.toDF("productid", "popular", "viewed").write.option("header", true).csv(s"$in/$path")
    put("solr/date=2024-01-13", ("p9", "1", "1"))
    put("solr/date=2024-01-14", ("p1", "1", "0"), ("p2", "1", "1"))
    // p2 is in no widget of the full load
    put("full", ("p1", "1", "0"), ("p2", "0", "0"), ("p3", "1", "1"))
    put("delta", ("p2", "1", "1"), ("p4", "0", "1"))
    MainClass.main(Array(argument("GenerateSOLRFullLoadDeltaLoadAnalysis", in, out,
      inputs = Map("solr_path" -> "solr", "full_load_path" -> "full", "delta_load_path" -> "delta"))))
    val figures = csv(s"$out/SOLRFullDeltaAnalysis").collect().map(r => r.getString(0) -> r.getString(1)).toMap
    assertEquals(Seq("2", "2", "2", "1", "1", "1", "1", "1", "1"), Seq("Total Products in SOLR Backend", "Total Products in Full Load",
      "Total Products in Delta Load", "Number of Products common to both Full Load and SOLR", "Number of Products Present in Full Load But Not In SOLR",
      "Number of Products Present in SOLR But Not In Full Load", "Number of Products common to both Delta Load and SOLR",
      "Number of Products Present in Delta Load But Not In SOLR", "Number of Products Present in SOLR But Not In Delta Load").map(figures))
  }
}
