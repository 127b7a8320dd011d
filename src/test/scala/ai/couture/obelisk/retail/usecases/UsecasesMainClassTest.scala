/*
 * Tests the MainClass routes one job at a time. Each test writes small inputs to a temp directory
 * and the shared Constants paths, runs MainClass.main with a route built by argument, then
 * compares the written parquet, CSV, JSON, text or JDBC table with expected rows. Some tests chain
 * routes, passing one route's output folder name into the next route's inputs map. Constants paths
 * are overwritten, so a later put changes what a rerun of the same route reads, and the coverage
 * test uses this to check a day without checkouts.
 */
package ai.couture.obelisk.retail.usecases

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.apache.spark.sql.DataFrame
import org.junit.Assert.assertEquals
import org.junit.Test

/** The routes of MainClass, one test a job: DAG runs, similar items, recommendation analysis (the variant metrics: VariantMetricsTest). */
class UsecasesMainClassTest {
  import spark.implicits._

  /**
   * Helpers as in the other route tests: overwrite a parquet folder, or read a header CSV as
   * strings.
   */
  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  private def csv(path: Path): DataFrame = spark.read.option("header", "true").csv(path.toString)

  @Test def dagRunCountingAndVariantMetricsInit(): Unit = {
    val dir = tempDir("uc-main")
    // The count path comes from a system property, so both main classes share one counter file.
    System.setProperty("DAG_RUNS_COUNT_PATH", dir.resolve("count").toString)
    MainClass.main(Array(argument("DagRunCounting", dir, dir)))
    MainClassRevised.main(Array(argument("DagRunCounting", dir, dir)))
    // Each DagRunCounting run adds one, so two runs from a fresh dir give 2.
    assertEquals(2, HdfsUtils.getObject[Int](dir.resolve("count").toString))

    val init = dir.resolve("variantInit").toString
    MainClass.main(Array(argument("InitiateDAGVariantMetrics", dir, dir,
      methodArgs = Map("init_variant_metrics_path" -> init, "run_date" -> "2024-03-05"))))
    // The init route stores run_date as given.
    assertEquals("2024-03-05", HdfsUtils.getObject[String](init))
  }

  @Test def similarItemsTransposeCoverageAndResult(): Unit = {
    val dir = tempDir("uc-similars")
    put(Seq(("p1", "img1"), ("p2", "img2"), ("p3", "img3")).toDF("pcode", "imgcode"), Constants.PRODUCTS_IMAGE_URLS_PATH)
    put(Seq(("p1", "Checkout", 100.0), ("p2", "Checkout", 50.0)).toDF("productid", "event", "booked_rev"),
      Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // All three products are live in b1, and p3's price lies far from the others.
    put(Seq(("p1", 100.0, "Nike", "Red Shoe", 1, "b1"), ("p2", 110.0, "Nike", "Blue Shoe", 1, "b1"), ("p3", 500.0, "Puma", "Cap", 1, "b1"))
      .toDF("itemid", "price", "brandname", "title", "livestatus", "similargrouplevel"), dir.resolve("attrs").toString)
    // p1 has two ranked similars and p2 one.
    put(Seq(("p1", "p2", 1, 0.9), ("p1", "p3", 2, 0.5), ("p2", "p1", 1, 0.8))
      .toDF("itemid", "similaritemid", "rank", "netscore")
      .selectExpr("'b1' as similargrouplevel", "*", "'shoes' as brickname", "'l1' as l1code", "'men' as l1name",
        "'l2' as l2code", "'foot' as l2name", "'default' as store"), dir.resolve("ensemble").toString)

    MainClass.main(Array(argument("TransposeSimilarItems", dir, dir,
      inputs = Map("similar_items_ensemble_live" -> "ensemble", "item_attributes_path" -> "attrs"))))
    val transposed = csv(dir.resolve("SimilarItemsWithImgLocDashboard"))
    // Each pair carries the similar's image and its brand in lower case.
    assertEquals(Set(("p1", "p2", "img2", "nike"), ("p1", "p3", "img3", "puma"), ("p2", "p1", "img1", "nike")),
      transposed.select("productid", "similarproductid", "similarproductimgloc", "sp_brandname").as[(String, String, String, String)].collect().toSet)

    // the dashboard of one algorithm's similars, pushed to the local MariaDB
    transposed.selectExpr("'lexicon' as Algorithm", "*").write.option("header", "true").csv(dir.resolve("dashboardInput").toString)
    // The transposed rows, labelled with the algorithm lexicon, feed the dashboard route, which
    // writes to the JDBC table named below.
    val mysql = "jdbc:mysql://localhost:3306/dashboard?user=obelisk&password=obelisk&useSSL=false"
    MainClass.main(Array(argument("GenerateSimilarItemsDashboard", dir, dir, inputs = Map("similar_items_dashboard" -> "dashboardInput",
      "item_attributes_path" -> "attrs"), methodArgs = Map("is_update_mysql_table" -> "1", "mysql_connection_uri" -> mysql,
      "mysql_table_name" -> "similarsDashboard"))))
    // Every row is expected under the algorithm label Algo2, not the lexicon label written in.
    assertEquals(Set(("Algo2", "p1", "p2"), ("Algo2", "p1", "p3"), ("Algo2", "p2", "p1")), spark.read.format("jdbc").option("url", mysql)
      .option("dbtable", "similarsDashboard").load().select("algorithm", "productid", "similarproductid")
      .as[(String, String, String)].collect().toSet)

    // Coverage reads the ensemble, the transposed image folder and the attributes; p1 and p2 have
    // checkouts here.
    MainClass.main(Array(argument("B2CSimilarItemsCoverageMetrics", dir, dir, inputs = Map("final_similar_items" -> "ensemble",
      "similar_items_img_loc" -> "SimilarItemsWithImgLocDashboard", "item_attributes_path" -> "attrs"))))
    // p1 has one of two similars in its price band, p2 its one: means of 50 and 100 percent
    assertEquals(Seq("75"), csv(dir.resolve("brickIdItemIdMetrics")).filter($"metric".startsWith("Mean of the Price condition percentage of all"))
      .select("respective_count").as[String].collect().toSeq)
    // a day without checkouts ranks no brick, so the top-N means are 0
    put(Seq(("p1", "PDPView", 0.0)).toDF("productid", "event", "booked_rev"), Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // The rerun overwrites brickIdItemIdMetrics, so the assertion below reads only the run without
    // checkouts.
    MainClass.main(Array(argument("B2CSimilarItemsCoverageMetrics", dir, dir, inputs = Map("final_similar_items" -> "ensemble",
      "similar_items_img_loc" -> "SimilarItemsWithImgLocDashboard", "item_attributes_path" -> "attrs"))))
    assertEquals(Seq("0"), csv(dir.resolve("brickIdItemIdMetrics")).filter($"metric".startsWith("Mean of the Price condition percentage of top"))
      .select("respective_count").as[String].collect().toSeq)

    HdfsUtils.writeObject("2024-03-05", dir.resolve("init").toString, overwrite = true)
    // The route reads the date stored at init_path, written just above.
    MainClass.main(Array(argument("ResultSimilarItems", dir, dir, inputs = Map("similar_items_ensemble" -> "ensemble"),
      methodArgs = Map("init_path" -> dir.resolve("init").toString))))
    // Each product's similars arrive as one comma-joined string, split here into a set.
    assertEquals(Map("p1" -> Set("p2", "p3"), "p2" -> Set("p1")), spark.read.json(dir.resolve("shopcoProductRecommendations").toString)
      .select("productid", "similarproducts").as[(String, String)].collect().map(r => r._1 -> r._2.split(",").toSet).toMap)
  }

  @Test def resultSimilarItemsInRankOrder(): Unit = {
    val dir = tempDir("uc-similars-order")
    // hundreds of products, so that each grouping task holds many of them
    put((1 to 300).flatMap(p => (1 to 4).map(r => ("b1", f"p$p%03d", s"s$r", "default", r)))
      .toDF("similargrouplevel", "itemid", "similaritemid", "store", "rank"), dir.resolve("ensemble").toString)
    HdfsUtils.writeObject("2024-03-05", dir.resolve("init").toString, overwrite = true)
    MainClass.main(Array(argument("ResultSimilarItems", dir, dir, inputs = Map("similar_items_ensemble" -> "ensemble"),
      methodArgs = Map("init_path" -> dir.resolve("init").toString))))
    // A single distinct string means every product's similars came out joined in rank order.
    assertEquals(Set("s1,s2,s3,s4"), spark.read.json(dir.resolve("shopcoProductRecommendations").toString)
      .select("similarproducts").as[String].collect().toSet)
  }

  @Test def recommendationAnalysisDashboards(): Unit = {
    val dir = tempDir("uc-analysis")
    put(Seq(("p1", "img1"), ("p2", "img2")).toDF("pcode", "imgcode"), Constants.PRODUCTS_IMAGE_URLS_PATH)
    put(Seq(("p1", "Red Shoe"), ("p2", "Blue Shoe")).toDF("productid", "name"), Constants.PRODUCTS_PATH)
    put(Seq(("l1", "men", "b1", "shoes")).toDF("l1code", "l1name", "brickid", "brickname"), Constants.BRICK_DETAILS_PATH)
    // The net score of 0.91234 is expected shortened to 0.912.
    put(Seq(("b1", "p1", "p2", 0.91234, 1, "shoes", "l1", "men", "default")).toDF("brickid", "productid", "similarproductid",
      "netscore", "rank", "brickname", "l1code", "l1name", "store"), Constants.SIMILAR_ITEMS_ENSEMBLE_PATH)
    put(Seq(("b1", "p1", "p2", 0.25)).toDF("brickid", "productid", "similarproductid", "distance"),
      dir.resolve("ProductsTextualDistance").toString)

    MainClass.main(Array(argument("AnalysisNetSimilarity", dir, dir, outputs = Map("out" -> "net"))))
    // S1_ST pairs the top similar's score with its name.
    assertEquals(Seq(("p1", "p2", "0.912, Blue Shoe")), csv(dir.resolve("net/NetSimilarityAnalysis_Dashboard"))
      .select("productid", "S1_P", "S1_ST").as[(String, String, String)].collect().toSeq)

    MainClass.main(Array(argument("AnalyseTextualSimilarity", dir, dir, outputs = Map("out" -> "text"))))
    // The textual route shows the distance 0.25 unrounded beside the product's own image.
    assertEquals(Seq(("p1", "img1", "0.25, Blue Shoe")), csv(dir.resolve("text/TextualSimilarityAnalysis_Dashboard"))
      .select("productid", "productimgloc", "S1_ST").as[(String, String, String)].collect().toSeq)

    put(Seq(("b1", "p1", "p2", 0.876)).toDF("brickid", "productid", "similarproductid", "scoretitle"),
      dir.resolve("TitleSimilarItems").toString)
    MainClass.main(Array(argument("AnalysisTitleSimilarity", dir, dir, outputs = Map("out" -> "title"))))
    // The title score of 0.876 shows as 0.88, and S1_U is the similar's image, img2.
    assertEquals(Seq(("p1", "img2", "0.88, Blue Shoe")), csv(dir.resolve("title/TitleSimilarityAnalysis_Dashboard"))
      .select("productid", "S1_U", "S1_ST").as[(String, String, String)].collect().toSeq)

    // hit rates: u1 bought the recommended p1, u2 bought nothing recommended
    Seq(("u1", "p1"), ("u2", "p2")).toDF("userid", "productid").write.parquet(dir.resolve("eventstest").toString)
    // u1 was shown p1 in b1 and p3 in b2.
    Seq(("u1", "p1", "b1"), ("u1", "p3", "b2")).toDF("userid", "similarproductid", "similargrouplevel")
      .write.parquet(dir.resolve("recos").toString)
    // The legos product table gives p1 and p3 their bricks.
    put(Seq(("p1", "b1"), ("p3", "b2")).toDF("itemid", "similargrouplevel"), Constants.PRODUCTS_LEGOS_PATH)
    // Two test users and one hit, since u1 bought p1; two products and two bricks shown, one of
    // each bought.
    val expected = Seq("number of users in test set :2", "hit rate _number of users who bought from our recommended products :1",
      "distinct products shown to users:2", "number of distinct products which are bought from our recommended products  :1",
      "distinct bricks shown to users:2", "number of distinct bricks which are bought from our bricks of recommended products  :1")
    for ((route, recos) <- Seq("GenerateHitRateMetrics" -> "recos", "GenerateHitRateMetricshandpicked" -> "handpickedRecos")) {
      // The handpicked route's input is the same recommendations without the brick column.
      if (recos == "handpickedRecos") parquet(dir.resolve("recos")).drop("similargrouplevel").write.parquet(dir.resolve(recos).toString)
      MainClass.main(Array(argument(route, dir, dir, inputs = Map("usereventdetails" -> "events",
        "usersimilarproductscorecombinedranking" -> recos), outputs = Map("userhitrateAnalysis" -> route))))
      // Each route writes its metrics as text lines, expected in exactly this order.
      assertEquals(expected, spark.read.text(dir.resolve(route).toString).as[String].collect().toSeq)
    }
  }
}
