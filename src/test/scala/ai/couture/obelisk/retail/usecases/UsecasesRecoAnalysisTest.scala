/*
 * Runs recommendation-analysis routes of MainClass end to end on small fixtures and checks the CSV
 * or parquet files they write. Inputs go into a temporary directory, which is passed twice to
 * argument, or to fixed Constants and stream locations, which the tests delete first. The first
 * test chains unrelated routes over one directory, giving each route its own output folder. Tests
 * of date-driven routes build their dates from LocalDate.now. The evaluation test shifts the JVM
 * default time zone around its routes and restores it in finally.
 */
package ai.couture.obelisk.retail.usecases

import java.nio.file.{Path, Paths}
import java.time.{LocalDate, ZoneOffset, ZonedDateTime}
import java.util.TimeZone

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.DataFrame
import org.junit.Assert.assertEquals
import org.junit.Test

/** The recommendation-analysis routes of MainClass that read the input and output paths it assembles. */
class UsecasesRecoAnalysisTest {
  import spark.implicits._

  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  /**
   * sep is a parameter because several routes write semicolon-separated files; all columns are
   * read as strings.
   */
  private def csv(path: Path, sep: String = ","): DataFrame = spark.read.option("header", "true").option("sep", sep).csv(path.toString)

  @Test def similarityDashboardsFashionGroupsFeatureScoresAndTrendiness(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-reco")
    // Products p1 to p5 fall in bricks b1 and b2, but only b1 has brick details, so only b1 rows
    // can carry a brick name.
    put(Seq(("p1", "img1"), ("p2", "img2"), ("p3", "img3")).toDF("pcode", "imgcode"), Constants.PRODUCTS_IMAGE_URLS_PATH)
    put(Seq(("p1", "b1", "Red Shoe", "red"), ("p2", "b1", "Blue Shoe", "blue"), ("p3", "b1", "Cap", "red"), ("p4", "b2", "Boot", "green"),
      ("p5", "b2", "Sandal", "green"))
      .toDF("productid", "brickid", "name", "color"), Constants.PRODUCTS_PATH)
    put(Seq(("l1", "men", "b1", "shoes")).toDF("l1code", "l1name", "brickid", "brickname"), Constants.BRICK_DETAILS_PATH)

    // attribute similarity: the mean of the categorical and ordinal scores, a null counted as 0
    put(Seq(("b1", "p1", "p2", Some(0.8), Some(0.4)), ("b1", "p1", "p3", Some(0.6), None))
      .toDF("brickid", "productid", "similarproductid", "scorecategorical", "scoreordinal"), dir.resolve("AttributeSimilarity").toString)
    // The outputs map sends this route's files into the attr folder under dir.
    MainClass.main(Array(argument("AnalysisAttributeSimilarity", dir, dir, outputs = Map("out" -> "attr"))))
    // p2 scores (0.8 + 0.4) / 2 = 0.6 and ranks first; p3 scores (0.6 + 0) / 2 = 0.3 because its
    // null ordinal counts as 0.
    assertEquals(Seq(("p1", "p2", "0.6, Blue Shoe", "0.3, Cap")), csv(dir.resolve("attr/AttributeSimilarityAnalysis_Dashboard"))
      .select("productid", "S1_P", "S1_ST", "S2_ST").as[(String, String, String, String)].collect().toSeq)
    // Both routes read the same layout and differ only in input folder, score column and output
    // name.
    for ((route, input, score, out) <- Seq(("AnalysisLatentSimilarity", "LatentSimilarItems", "scorecollab", "Latent"),
      ("AnalysisLexiconSimilarity", "LexiconSimilarItems", "scorelexicon", "Lexicon"))) {
      put(Seq(("b1", "p1", "p2", 0.2), ("b1", "p1", "p3", 0.9)).toDF("brickid", "productid", "similarproductid", score),
        dir.resolve(input).toString)
      MainClass.main(Array(argument(route, dir, dir, outputs = Map("out" -> out))))
      // p3, with 0.9, ranks first and shows its image img3; p2, with 0.2, comes second.
      assertEquals(Seq(("p1", "p3", "img3", "0.2, Blue Shoe")), csv(dir.resolve(s"$out/${out}SimilarityAnalysis_Dashboard"))
        .select("productid", "S1_P", "S1_U", "S2_ST").as[(String, String, String, String)].collect().toSeq)
    }

    // LDA topics of brick b1: five products, p1 leaning to the second topic
    put(Seq(("b1", 0, Seq(0.2, 0.5), Seq("sporty", "casual"))).toDF("brickid", "topic", "termWeights", "topicWords"),
      dir.resolve("LDA_Analysis/TopicWordWDistribution").toString)
    // Product i gets the topic vector (0.1 * i, 0.9 if i is 0 else 0.1). So p1 is (0, 0.9), and
    // p5, at (0.4, 0.1), has the largest first-topic weight.
    put(Seq("p1", "p2", "p3", "p4", "p5").zipWithIndex.map { case (p, i) => ("b1", p, Vectors.dense(0.1 * i, if (i == 0) 0.9 else 0.1)) }
      .toDF("brickid", "productid", "topicDistribution"), dir.resolve("LDA_Analysis/TopicDocumentDistribution").toString)
    // The coherence scores are written inside the route's own output folder lda before the route
    // runs.
    write(dir.resolve("lda/LDA_Analysis/CoherenceScores/scores.csv"), "brickid,coherence\nb1,0.4\n")
    MainClass.main(Array(argument("AnalyseTextualFashionGroups", dir, dir, outputs = Map("out" -> "lda"))))
    // The term weights 0.5 and 0.2 come back as 500 and 200, and the larger one takes word rank 1.
    assertEquals(Seq(("casual", "500.0", "1"), ("sporty", "200.0", "2")), csv(dir.resolve("lda/LDA_Analysis_Dashboards/TopicWords"))
      .orderBy("wordrank").select("words", "value", "wordrank").as[(String, String, String)].collect().toSeq)
    // Each topic's top product: p5 for topic1 and p1 for topic2, matching the vectors above.
    assertEquals(Seq(("topic1", "p5", "Sandal"), ("topic2", "p1", "Red Shoe")), csv(dir.resolve("lda/LDA_Analysis_Dashboards/TopicProducts"))
      .orderBy("topic").select("topic", "P1_ID", "P1_N").as[(String, String, String)].collect().toSeq)
    assertEquals(1L, csv(dir.resolve("lda/LDA_Analysis_Dashboards/CoherenceScores")).count())

    // feature scores: u1 viewed and bagged p1 (1 + 15), u2 viewed it; each divided by their population variance 56.25
    Seq(("u1", "p1", "PDPView"), ("u1", "p1", "AddToBag"), ("u2", "p1", "PDPView"), ("u2", "p1", "Return"), ("CT_9", "p1", "PDPView"))
      .toDF("userid", "productid", "interactiontype").selectExpr("*", "'2018-10-05' as date", "'b1' as brickid")
      .union(Seq(("u2", "p2", "PDPView")).toDF("userid", "productid", "interactiontype").selectExpr("*", "'2018-11-05' as date", "'b1' as brickid"))
      .write.parquet(dir.resolve("UserProductInteractionDaily").toString)
    // The expected scores are the raw weights 16 and 1 divided by 56.25. u2's Return, user CT_9
    // and the November view of blue p2 add nothing to red shoes.
    MainClass.main(Array(argument("GenerateUserFeatureScores", dir, dir, outputs = Map("out" -> "features"))))
    assertEquals(Map("u1" -> 16 / 56.25, "u2" -> 1 / 56.25), parquet(dir.resolve("features/userFeatureInteractions"))
      .filter($"attributename" === "color" && $"attributevalue" === "red" && $"brickname" === "shoes")
      .select("userid", "featureinscore").as[(String, Double)].collect().toMap)

    // trendiness of the last days, each day predicted by the day before; today's row carries the last known trendiness
    val days = Seq(2, 1).map(n => LocalDate.now().minusDays(n).toString) :+ LocalDate.now().minusDays(40).toString
    // A single row whose sales and trendiness arrays line up with days; the trendiness is 0.5, 0.7
    // and 0.1 in that order.
    val arrays = Seq((days, Seq(1.0, 2.0, 9.0), Seq(1.0, 2.0, 9.0), Seq(1.0, 2.0, 9.0), Seq(0.5, 0.7, 0.1)))
    arrays.toDF("daysList", "salesDayWise", "loesssmoothenedSales", "smoothenedSales", "trendinessArray")
      .selectExpr("'b1' as brickid", "'color' as attributename", "'red' as attributevalue", "*")
      .write.parquet(dir.resolve("attributeSalesTrendinessForAnalysis").toString)
    // The same arrays, keyed by product p1, feed the product-level output.
    arrays.toDF("daysList", "salesDayWise", "loesssmoothenedSales", "smoothenedSales", "trendinessArray")
      .selectExpr("'p1' as productid", "*").write.parquet(dir.resolve("productSalesTrendinessForAnalysis").toString)
    MainClass.main(Array(argument("ReformatDailyProductAndAttributeTrendiness", dir, dir, outputs = Map("out" -> "trend"))))
    // In date order the days are days(2), days(0), days(1). Each gets the previous day's value:
    // days(0) gets 0.1 and days(1) gets 0.5. Today gets days(1)'s 0.7, and the oldest day, having
    // no previous day, has no row.
    val expected = Map(days(0) -> "0.1", days(1) -> "0.5", LocalDate.now().toString -> "0.7")
    // Both dashboards must hold the same three dates and values and are read with a semicolon
    // separator.
    for (file <- Seq("AttributeDailyTrendinessForDashboard", "ProductDailyTrendinessForDashboard"))
      assertEquals(expected, csv(dir.resolve("trend/" + file), ";").filter($"brickname" === "shoes")
        .select("date", "predictedTrendiness").as[(String, String)].collect().toMap)
  }

  @Test def yesterdaysResultPLPAsVisualDashboards(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-reco-plp")
    val yesterday = LocalDate.now().minusDays(1)
    val history = "/data/ecomm/ajio/processed/history"
    val attributesHistory = "/data/ecomm/ajio/processed/productAttributesHistory"
    // Clears both fixed roots so only yesterday's files below exist there.
    Seq(history, attributesHistory).foreach(HdfsUtils.delete)
    // The history folder name is yesterday's date without dashes, followed by 06.
    write(Paths.get(history, yesterday.toString.replace("-", "") + "06", "ResultPLP", "part.csv"),
      "Algo;l1name;brickid;brickname;productid;GlobalRankOfProduct;productimgloc;AdjustedRankWithinBrick\n" +
        "A;men;b1;shoes;p1;1;img1;1\nA;men;b1;shoes;p2;7;img2;2\n")
    put(Seq(("p1", "b1", "Red Shoe", "nike"), ("p2", "b1", "Blue Shoe", "puma")).toDF("productid", "brickid", "name", "brandname"),
      s"$attributesHistory/$yesterday")
    // Only the row dated yesterday applies: its 19.6 shows as 20.0, and the older 50.0 row is
    // ignored.
    put(Seq(("p1", "b1", yesterday.toString, 19.6, 1000.0), ("p1", "b1", "2024-01-01", 50.0, 1000.0)).toDF("productid", "brickid", "date",
      "weightedDiscountPercent", "mrp"), Constants.PRODUCT_WEIGHTED_DISCOUNT_PATH)
    MainClass.main(Array(argument("ReformatResultPLPForVisualAnalysis", dir, dir, outputs = Map("out" -> "plp"))))
    // five products a row: brick ranks 1 and 2 share the first row, global rank 7 is the second row's second place
    assertEquals(Seq(("0", "p1", "Red Shoe", "20.0", "p2", "puma")), csv(dir.resolve("plp/BrickwiseVisualPLPDashboard"), ";")
      .select("rowNumber", "1_productid", "1_name", "1_discountpercent", "2_productid", "2_brandname").as[(String, String, String, String, String, String)]
      .collect().toSeq)
    // With five products a row, global rank 7 goes to row (7 - 1) / 5 = 1, place (7 - 1) % 5 + 1 =
    // 2; rank 1 is row 0, place 1.
    assertEquals(Map("0" -> ("p1", null), "1" -> (null, "p2")), csv(dir.resolve("plp/GlobalVisualPLPDashboard"), ";")
      .select("rowNumber", "1_productid", "2_productid").as[(String, String, String)].collect().map(r => r._1 -> (r._2, r._3)).toMap)
  }

  @Test def promotionImpactOfSimilarItemClicks(): Unit = {
    spark.catalog.clearCache()
    val stream = "/data/ecomm/shopmart/processed/raw/stream"
    HdfsUtils.delete(stream)
    val yesterday = LocalDate.now().minusDays(1)
    // Noon of yesterday in the system zone; the events follow one minute apart.
    val noon = yesterday.atStartOfDay(java.time.ZoneId.systemDefault()).plusHours(12).toInstant.toEpochMilli
    // u1 views p1 at 20% off, clicks the similar p2 (300 off 1000: 30%) of another brick and bags it
    val events = Seq(("PDPView", "p1", "Product", 0, "home", "20%"), ("PDPView", "p2", "Product", 1, "similar items", "300"),
      ("AddToBag", "p2", "Cart", 2, "", "")).toDF("event", "pageid", "pagetype", "minute", "widgetid", "discount")
      .selectExpr("event", "pageid", "pagetype", "'s1' as sessionid", "'u1' as userid", s"$noon + minute * 60000 as timestamp", "widgetid",
        "'' as widgetname", "discount", "1000.0 as price")
    events.write.parquet(stream + "/web/event/day1")
    // Stores the events' schema at the metadata path next to the stream data.
    HdfsUtils.writeObject(events.schema, "/data/ecomm/shopmart/metadata/schema/Event", overwrite = true)
    put(Seq(("p1", "b1"), ("p2", "b2")).toDF("productid", "brickid"), Constants.PRODUCTS_PATH)
    put(Seq(("men", "b1", "shoes"), ("men", "b2", "socks")).toDF("l1name", "brickid", "brickname"), Constants.BRICK_DETAILS_PATH)
    val dir = tempDir("uc-reco-promo")
    // No outputs map is given; the result is read from the fixed output path under yesterday's
    // date.
    MainClass.main(Array(argument("AnalysePromotionImpact", dir, dir)))
    // One row, for brick b2, where p2 was reached from similar items: 30% beats the viewed 20%,
    // the price is the same, and the brick differs; each case has one bag.
    assertEquals(Seq(("b2", "promotionhighclicks", "1", "samepriceclicks", "crossell", "1")),
      csv(Paths.get("/data/ecomm/shopmart/processed/output/promotionImpactInRecommendation/" + yesterday))
        .select("brickid", "discountpromotion", "promotionATB", "pricepromotion", "crossellpromotion", "crossellATB")
        .as[(String, String, String, String, String, String)].collect().toSeq)
  }

  @Test def productRecommendationEvaluationsV2V3V4(): Unit = {
    spark.catalog.clearCache()
    // Noon UTC three days ago; each session's events follow one minute apart.
    val noon = LocalDate.now(ZoneOffset.UTC).minusDays(3).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli
    // s1 (RRA): p1, p2 from similar items, bags p2, p1 from similar items; s2 (na, android): p3, p4 from similar items, bags p4
    val sessions = Seq("s1" -> Seq(("PLPExperiment", "RRA_plp", "Experiment", ""), ("PageView", "p1", "Product", "home"),
      ("PageView", "p2", "Product", "similar items"), ("AddToBag", "p2", "Product", ""), ("PageView", "p1", "Product", "similar items")),
      "s2" -> Seq(("ProductReco", "NA_reco", "Experiment", ""), ("PageView", "p3", "Product", "home"),
        ("PageView", "p4", "Product", "similar items"), ("AddToBag", "p4", "Product", "")))
    // s1 becomes the web stream and s2 the android stream. The user is "u" plus the session's last
    // character, so u1 and u2.
    val Seq(web, android) = sessions.map { case (s, rows) => rows.zipWithIndex.map { case ((e, p, t, w), i) =>
      (e, p, t, s, "u" + s.last, noon + i * 60000L, w, "") }.toDF("event", "pageid", "pagetype", "sessionid", "userid", "timestamp", "widgetid", "widgetname") }
    // The same events go to three roots; one nests the day under an hour folder h12. Each root's
    // streams and outputs are deleted first.
    for ((root, sub) <- Seq("ajio" -> "day1", "retailco" -> "day1/h12", "shopco" -> "day1")) {
      Seq("processed/raw/stream", "processed/output/AnalysisProductRecommendation").foreach(d => HdfsUtils.delete(s"/data/ecomm/$root/$d"))
      web.write.parquet(s"/data/ecomm/$root/processed/raw/stream/web/event/$sub")
      android.write.parquet(s"/data/ecomm/$root/processed/raw/stream/android/event/$sub")
      HdfsUtils.writeObject(web.schema, s"/data/ecomm/$root/metadata/schema/Event", overwrite = true)
    }
    put(Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2"), ("p4", "b2")).toDF("productid", "brickid"), Constants.PRODUCTS_PATH)
    put(Seq(("men", "b1", "shoes"), ("men", "b2", "socks")).toDF("l1name", "brickid", "brickname"), Constants.BRICK_DETAILS_PATH)
    // the routes act only before 18:00: run them in the zone where it is 06:00 now
    val previous = TimeZone.getDefault
    // The offset is floorMod(18 - UTC hour, 24) - 12, which makes local time 06:00. At 09 UTC: 9 -
    // 12 = -3, and 9 - 3 = 6.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(18 - ZonedDateTime.now(ZoneOffset.UTC).getHour, 24) - 12)))
    val dir = tempDir("uc-reco-eval")
    // V2, V3 and V4 run in order; finally restores the zone even if one of them throws.
    try for (v <- 2 to 4) MainClass.main(Array(argument(s"EvaluateProductRecommendationV$v", dir, dir)))
    finally TimeZone.setDefault(previous)
    // Reads one route output and keeps its distinct rows of the given columns as comma-joined
    // strings.
    def rows(root: String, file: String, cols: String*): Set[String] =
      csv(Paths.get(s"/data/ecomm/$root/processed/output/AnalysisProductRecommendation/$file")).select(cols.head, cols.tail: _*).distinct()
        .collect().map(_.toSeq.mkString(",")).toSet
    // The algo labels come from the experiment page ids: RRA_plp shows as RRA and NA_reco as na.
    assertEquals(Set("RRA,shoes,1,3,4", "na,socks,1,1,2"), rows("ajio", "PLPExperiment-ProductReco/DateWiseMetrics/AddToBagMetrics",
      "algo", "brickname", "AddToBag", "PageView", "prodsinteracted"))
    assertEquals(Set("RRA,shoes,3,1", "na,socks,2,1"), rows("retailco", "PLPExperiment-ProductReco/DateWiseMetrics/EventTrendForWeek",
      "algo", "brickname", "PageView", "AddToBag"))
    // summed over the parents p1 and p2: p2 bagged as a reco of p1; p1 viewed twice and p2 once as recos
    assertEquals(Set("RRA,shoes,1,1,3,1"), rows("shopco", "PLPExperiment/BrickPDPMetrics", "algo", "brickname", "AddToBag", "simatb", "simpv", "useratb"))
    // p4 bagged as a reco of p3, which was itself reached from home
    assertEquals(Set("na,socks,1,1,1,1"), rows("shopco", "ProductReco/BrickPDPMetrics", "algo", "brickname", "AddToBag", "simatb", "simpv", "useratb"))
  }
}
