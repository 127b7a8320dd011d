/*
 * Runs three legos MainClass widget routes on small hand-built datasets and checks the results
 * against values traced by hand: brick recommendations per user with city trending products, user
 * price bands with deal products, and top wishlisted products. Each test writes parquet or CSV
 * inputs into temp folders or onto the shared Constants paths. It then calls MainClass.main with
 * an argument array naming the route, its input and output folders, name maps and method
 * arguments, and reads the written results back. Later calls read what earlier ones wrote, so the
 * order inside each test matters.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.junit.Assert._
import org.junit.{Before, Test}

/** Trending near you, top deals for you and top wishlisted widgets of the legos MainClass on made data. */
class LegosUserWidgetsTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  /**
   * Reads a CSV with a header row and no schema inference, so every column comes back as a string;
   * the outputs are compared with getString and string values for that reason.
   */
  private def csv(path: String) = spark.read.option("header", true).csv(path)

  /**
   * Feeds GenerateuserEntityRecommendations two purchase histories and
   * GenerateCityToProductMapping one city history; the first run writes to the default name op,
   * the second is redirected to op2 so both stay readable.
   */
  @Test
  def trendingNearYouBricksAndCityProducts(): Unit = {
    import spark.implicits._
    val in = tempDir("tnbin")
    val out = tempDir("tnbout")
    // pD shares brick b1 with pA but is never bought, so it adds nothing; the input names passed
    // below are folders under in.
    Seq(("pA", "b1"), ("pB", "b2"), ("pC", "b3"), ("pD", "b1")).toDF("itemid", "similargrouplevel").write.parquet(s"$in/attrs")
    // b1 and b3 are bought together on two user-days, b1 and b2 on one; u3's return does not count
    Seq(("u1", "pA", "2024-01-01"), ("u1", "pB", "2024-01-01"), ("u2", "pA", "2024-01-01"), ("u2", "pC", "2024-01-01"),
      ("u2", "pA", "2024-01-02"), ("u2", "pC", "2024-01-02"), ("u3", "pB", "2024-01-01"), ("u3", "pB", "2024-01-02"))
      .map { case (u, p, d) => (u, p, d, "Checkout", "New", 1, "A") }
      .:+(("u3", "pC", "2024-01-03", "checkout", "return", 1, "A"))
      .toDF("userid", "productid", "date", "event", "purchase", "quantity", "pincode").write.parquet(s"$in/idb")
    // recomcount 2 caps each user's list at two bricks, which is why u1 and u2 get exactly their
    // own two bricks and no co-bought extras.
    MainClass.main(Array(argument("GenerateuserEntityRecommendations", in, out, inputs = Map("prodAttrs" -> "attrs", "inputdatapath" -> "idb"),
      methodArgs = Map("recomcount" -> "2"))))
    // Groups the collected rows per user and orders each user's bricks by the rank column, giving
    // ranked brick lists to compare.
    val recoms = parquet(out.resolve("op")).collect().groupBy(_.getAs[String]("userid"))
      .mapValues(_.sortBy(_.getAs[Int]("rank")).map(_.getAs[String]("similargrouplevel")).toSeq)
    // a user's own bricks come first, then the bricks bought with them
    assertEquals(Seq("b2", "b1"), recoms("u3"))
    // u1 bought pA (b1) and pB (b2) on one day; the order of these two is not checked.
    assertEquals(Set("b1", "b2"), recoms("u1").toSet)
    // u2 bought pA (b1) and pC (b3) together, on two days.
    assertEquals(Set("b1", "b3"), recoms("u2").toSet)
    // w1's top brick b1 gives b3 and b4 before its second brick b2 gives b5
    Seq(("w1", "q1", "2024-01-01"), ("w1", "q1", "2024-01-02"), ("w1", "q2", "2024-01-03"), ("w2", "q1", "2024-01-01"), ("w2", "q3", "2024-01-01"),
      ("w2", "q1", "2024-01-02"), ("w2", "q3", "2024-01-02"), ("w3", "q1", "2024-01-01"), ("w3", "q4", "2024-01-01"), ("w4", "q2", "2024-01-01"),
      ("w4", "q5", "2024-01-01")).map { case (u, p, d) => (u, p, d, "Checkout", "New", 1, "A") }
      .toDF("userid", "productid", "date", "event", "purchase", "quantity", "pincode").write.parquet(s"$in/idb2")
    (1 to 5).map(i => (s"q$i", s"b$i")).toDF("itemid", "similargrouplevel").write.parquet(s"$in/attrs2")
    // With five slots w1's list runs past its own bricks, b1 (two days) and b2 (one day), into
    // co-bought ones: b3 is bought with q1 by w2 on two days, b4 with q1 by w3 once, and b5 with
    // q2 by w4.
    MainClass.main(Array(argument("GenerateuserEntityRecommendations", in, out, inputs = Map("prodAttrs" -> "attrs2", "inputdatapath" -> "idb2"),
      outputs = Map("outputDF" -> "op2"), methodArgs = Map("recomcount" -> "5"))))
    assertEquals(Seq("b1", "b2", "b3", "b4", "b5"), parquet(out.resolve("op2")).filter($"userid" === "w1").orderBy("rank")
      .select("similargrouplevel").as[String].collect().toSeq)

    // p1 sells three times in the last week and never before; p2 sells every week alike and is not trending
    Seq("2024-01-03", "2024-01-10", "2024-01-17", "2024-01-24", "2024-01-31").map(d => ("v1", "p2", d, "A"))
      .++(Seq(("v1", "p1", "2024-01-30", "A"), ("v2", "p1", "2024-01-30", "A"), ("v3", "p1", "2024-01-31", "A"), ("v1", "p3", "2024-01-29", "A"),
        ("v4", "p1", "2024-01-31", "Z")))
      .map { case (u, p, d, pin) => (u, p, d, pin, "checkout", "new", 1) }
      .toDF("userid", "productid", "date", "pincode", "event", "purchase", "quantity").write.parquet(s"$in/cityidb")
    // p1 and p2 compete within brick b1; p3 is alone in b2.
    Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2")).toDF("itemid", "similargrouplevel").write.parquet(s"$in/cityattrs")
    // Only pincode A maps to a city, so v4's sale at pincode Z has no city to count under.
    Seq(("A", "Mumbai")).toDF("pincode", "City").write.option("header", true).csv(s"$in/cities")
    // Scratch base folder; the last check expects the route to have removed its
    // TrendingNearYou/tmp subfolder by the end of the run.
    val base = tempDir("tnbbase")
    MainClass.main(Array(argument("GenerateCityToProductMapping", in, out, inputs = Map("interactionsDbPath" -> "cityidb",
      "productAttributeFnlPath" -> "cityattrs", "cityPinCodeMapPath" -> "cities"), methodArgs = Map("baseDir" -> base.toString, "monthOld" -> "1"))))
    val ranked = parquet(out.resolve("outputPath")).collect()
    // Mumbai keeps the trending p1 for b1 over the flat-selling p2, and p3 for b2; brickRank puts
    // b1 first.
    assertEquals(Set(("Mumbai", "b1", "p1", 1), ("Mumbai", "b2", "p3", 2)),
      ranked.map(r => (r.getAs[String]("City"), r.getAs[String]("brickid"), r.getAs[String]("productid"), r.getAs[Int]("brickRank"))).toSet)
    // five weeks with 3 sales in the last one: z = (3 - 0.6) / sqrt(1.8)
    assertEquals(2.4 / math.sqrt(1.8), ranked.find(_.getAs[String]("productid") == "p1").get.getAs[Double]("absScore"), 1e-9)
    assertFalse(new java.io.File(s"$base/TrendingNearYou/tmp").exists())
  }

  /**
   * Runs GenerateUserBrickPriceMapping and then GetProductRecomm against the shared Constants
   * paths, using base as input, output and baseDir.
   */
  @Test
  def topDealsPriceRangesToProducts(): Unit = {
    import spark.implicits._
    val base = tempDir("tdbase")
    // mode overwrite is needed because other tests write the same fixed products path; brickname
    // just copies the brick id.
    Seq(("p1", "b1", 200.0), ("p2", "b1", 200.0), ("p3", "b2", 1000.0), ("p4", "b1", 150.0), ("p5", "b1", 100.0))
      .toDF("itemid", "similargrouplevel", "mrp").withColumn("brickname", $"similargrouplevel")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // u1 pays 150 on average in b1, u2 1010 in b2; the return does not count
    Seq(("u1", "p1", 120.0, "checkout"), ("u1", "p2", 180.0, "Checkout"), ("u2", "p3", 1010.0, "checkout"), ("u2", "p1", 10.0, "return"))
      .map { case (u, p, price, e) => (u, p, price, if (e == "return") "checkout" else e, if (e == "return") "return" else "new", 1, "i", "2024-01-10") }
      .toDF("userid", "productid", "price", "event", "purchase", "quantity", "interactionid", "date").withColumn("DateTime", $"date")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // The route takes products and interactions from the fixed Constants paths written above, not
    // from the base folder.
    MainClass.main(Array(argument("GenerateUserBrickPriceMapping", base, base, methodArgs = Map("baseDir" -> base.toString))))
    // u1's 120 and 180 average 150, kept as 150 when rounded; u2's single 1010 rounds to 1000;
    // u2's return in b1 leaves no b1 row for u2.
    assertEquals(Set(("u1", "b1", 150.0, 150), ("u2", "b2", 1010.0, 1000)), parquet(base.resolve("ProspectBrickPriceMapping")).collect()
      .map(r => (r.getAs[String]("userid"), r.getAs[String]("brickid"), r.getAs[Double]("avgPrice"), r.getAs[Int]("roundedPrice"))).toSet)

    // p5 is not live; discounted prices: p1 180, p2 100, p3 950, p4 120
    Seq(("p1", "2024-01-14"), ("p2", "2024-01-14"), ("p3", "2024-01-14"), ("p4", "2024-01-14"), ("p5", "2024-01-13"))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq(("p1", 10.0), ("p2", 50.0), ("p3", 5.0), ("p4", 20.0), ("p5", 60.0)).toDF("productid", "discount").selectExpr("productid", "discount", "'2024-01-14' as date").write.mode("overwrite").parquet("/data/ecomm/storefront/processed/DiscountPerDay")
    // u3 has no price row at all and u1 has none in b2, so those pairs fall back to the brick's
    // top discounts.
    Seq(("u1", "b1", 1), ("u1", "b2", 2), ("u2", "b2", 1), ("u3", "b2", 1)).toDF("userid", "similargrouplevel", "rank").write.parquet(s"$base/brickmap")
    // Band trace: u1 in b1 at 150 allows 105 to 195, taking p1 (180) and p4 (120) but not p2
    // (100); u2 in b2 at 1010 allows 707 to 1313, taking p3 (950); u1 and u3 in b2 get p3, the
    // only live b2 product.
    MainClass.main(Array(argument("GetProductRecomm", base, base, methodArgs = Map("baseDir" -> base.toString, "userBrickMappingPath" -> s"$base/brickmap"))))
    // recommDate holds the latest live inventory date; p5's older partition does not set it.
    assertEquals("2024-01-14", HdfsUtils.getObject[String](s"$base/recommDate"))
    // within 30% of the user's price in the brick, else the brick's top discounts
    assertEquals(Set(("u1", "b1", 1, "p1"), ("u1", "b1", 1, "p4"), ("u1", "b2", 2, "p3"), ("u2", "b2", 1, "p3"), ("u3", "b2", 1, "p3")),
      parquet(base.resolve("ProductRecomm")).collect().map(r => (r.getString(0), r.getString(1), r.getInt(2), r.getString(3))).toSet)
  }

  /**
   * Runs GenerateTopWishListed twice on the same base folder; the second run reads the output
   * folder the first one wrote.
   */
  @Test
  def topWishListedForRecommendedBrand(): Unit = {
    import spark.implicits._
    val in = tempDir("twin")
    val base = tempDir("twbase")
    // dateDF carries the run day; the route gets it from this file rather than from a date
    // argument.
    Seq("2024-01-15").toDF("date").write.option("header", true).csv(s"$base/dateDF")
    // Earlier outputs, one folder per day, so p5 and p9 count as already shown.
    Seq("p5").toDF("productid").write.option("header", true).csv(s"$base/output/date=2024-01-13")
    Seq("p9").toDF("productid").write.option("header", true).csv(s"$base/output/date=2024-01-11")
    // u3 is not in cluster1; the wishlist of the day before is not read
    Seq(("u1", "p1", "w1", "2024-01-14"), ("u2", "p1", "w2", "2024-01-14"), ("u1", "p2", "w3", "2024-01-14"), ("u3", "p4", "w4", "2024-01-14"),
      ("u3", "p4", "w5", "2024-01-14"), ("u1", "p5", "w6", "2024-01-14"), ("u1", "p6", "w7", "2024-01-14"), ("u1", "p4", "w8", "2024-01-13"),
      ("u2", "p4", "w9", "2024-01-13")).toDF("userid", "productid", "wishlistid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.PROCESSED_WISHLIST_PATH)
    // Every product sits in brick b1 under one brand, so wishlists, clusters, stock and recent
    // outputs decide the result.
    Seq("p1", "p2", "p4", "p5", "p6").map(p => (p, "l2", "l1", "b1", "Nike_Co")).toDF("itemid", "l2code", "l1code", "similargrouplevel", "brandname")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // p6 has too little stock
    Seq(("p1", 120), ("p2", 80), ("p4", 100), ("p5", 100), ("p6", 10)).map { case (p, q) => (p, q, "2024-01-14") }
      .toDF("itemid", "availablequantity", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq(("l2", "l1", "b1")).toDF("l2code", "l1code", "similargrouplevel").write.option("header", true).csv(s"$in/bricks")
    Seq("nike co").toDF("brandname").write.option("header", true).csv(s"$in/brands")
    Seq(("b1", "2")).toDF("similargrouplevel", "productsCount").write.option("header", true).csv(s"$in/distribution")
    // Only u1 and u2 are in cluster1; u3's two p4 wishlists do not count.
    Seq(("u1", "cluster1"), ("u2", "cluster1"), ("u3", "cluster0")).toDF("userid", "clusterid").write.parquet(s"$in/clusters")
    Seq("p1", "p2", "p4", "p5", "p6").map(p => (p, 4.0)).toDF("colorGroup_string", "averageRating_double").write.parquet(s"$in/rating/date=2024-01-14")

    // Trace: on the day before the run u1 and u2 wishlist p1 twice and p2, p5 and p6 once each; p5
    // was shown, p6 lacks stock, so the top two are p1 and p2.
    MainClass.main(Array(argument("GenerateTopWishListed", in, in, inputs = Map("recommendedBrickPath" -> "bricks", "solr_rating_path" -> "rating",
      "recommended_brand_path" -> "brands", "user_cluster_mapping_path" -> "clusters", "brick_distribution" -> "distribution"),
      methodArgs = Map("baseDir" -> base.toString, "total_products" -> "2"))))
    // most wishlisted by the selected users, leaving out what was shown in the last outputs
    assertEquals(Set("p1", "p2"), csv(s"$base/output/date=2024-01-15").collect().map(_.getString(0)).toSet)
    // outputFlag records whether a fresh list was written.
    assertEquals("new output", HdfsUtils.getObject[String](s"$base/outputFlag"))

    // a day later every candidate was shown in the last two outputs: the output of two days before is reused
    spark.catalog.clearCache()
    // Rewrites dateDF so the second run's day is two days later.
    Seq("2024-01-17").toDF("date").write.mode("overwrite").option("header", true).csv(s"$base/dateDF")
    MainClass.main(Array(argument("GenerateTopWishListed", in, in, inputs = Map("recommendedBrickPath" -> "bricks", "solr_rating_path" -> "rating",
      "recommended_brand_path" -> "brands", "user_cluster_mapping_path" -> "clusters", "brick_distribution" -> "distribution"),
      methodArgs = Map("baseDir" -> base.toString, "total_products" -> "2"))))
    // The candidates p1, p2 and p5 all appear in the two latest prior outputs, and the result
    // equals the second-latest of them.
    assertEquals(Set("p5"), csv(s"$base/output/date=2024-01-17").collect().map(_.getString(0)).toSet)
    assertEquals("old output", HdfsUtils.getObject[String](s"$base/outputFlag"))
  }
}
