/*
 * Tests MainClass routes end to end. Each test writes small parquet or CSV inputs to the shared
 * Constants paths, a temp directory or fixed data roots. It then calls MainClass.main with one
 * route built by argument, reads the route's output back and compares it with rows derived by
 * hand. The three PLP output routes share one helper that varies only the score folder, score
 * column and file suffix. Every test overwrites the same global paths, so each first clears
 * Spark's cache, and running tests concurrently would let one test's inputs replace another's.
 */
package ai.couture.obelisk.retail.usecases

import java.nio.file.{Path, Paths}
import java.time.LocalDate

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.usecases.archive.recoanalysis.EvaluateAlgoWisePerformance
import org.apache.spark.sql.DataFrame
import org.junit.Assert.assertEquals
import org.junit.Test

/** The MainClass routes that run the deprecated PLP and archived analysis classes of their name. */
class UsecasesJoinedRoutesTest {
  import spark.implicits._

  /**
   * Overwrite mode lets each test replace whatever an earlier test left at the same shared path.
   */
  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  /**
   * Reads a header CSV into string columns, since no schema is inferred; sep defaults to a comma
   * and is ";" for the brick sales dashboard.
   */
  private def csv(path: Path, sep: String = ","): DataFrame = spark.read.option("header", "true").option("sep", sep).csv(path.toString)

  // p3's only SKU is out of stock; store st1 sells catalogs c1 and c2, st2 c2 and c3
  private def plpFinalOutputs(route: String, scores: String, score: String, suffix: String): Unit = {
    // Drops cached data, so a plan over a path rewritten below is not answered from an earlier
    // test's cache.
    spark.catalog.clearCache()
    val dir = tempDir("uc-joined-plp")
    put(Seq(("p1", "c1"), ("p2", "c2"), ("p3", "c3")).toDF("productid", "catalogid"), Constants.PRODUCTS_PATH)
    put(Seq(("p1", "s1"), ("p2", "s2"), ("p3", "s3")).toDF("productid", "productskucode"), Constants.PRODUCT_OPTION_MAPPER_PATH)
    // Inventory is keyed by productskuid, while the mapper above calls the same codes
    // productskucode; s3's zero quantity keeps p3 out of every store file.
    put(Seq(("s1", 5), ("s2", 1), ("s3", 0)).toDF("productskuid", "availablequantity"), Constants.PRODUCTS_INVENTORY_STATUS_PATH)
    // The store-to-catalog table is read from dir; c2 sits in both stores, so p2's line appears in
    // each.
    put(Seq(("c1", "st1"), ("c2", "st1"), ("c2", "st2"), ("c3", "st2")).toDF("catalogid", "store"), dir.resolve("storeCatalog").toString)
    // The score folder and column vary per route; p3's top score of 0.75 must still be dropped for
    // lack of stock.
    put(Seq(("p1", 0.5), ("p2", 0.25), ("p3", 0.75)).toDF("productid", score), dir.resolve(scores).toString)
    MainClass.main(Array(argument(route, dir, dir)))
    // Each store gets its own text folder named by store and suffix; a line reads
    // catalog/Online/sku=score, compared as a set because order is not checked.
    def lines(store: String) = spark.read.text(dir.resolve(s"external_popularProducts_${store}_$suffix").toString).as[String].collect().toSet
    assertEquals(Set("c1/Online/s1=0.5", "c2/Online/s2=0.25"), lines("st1"))
    assertEquals(Set("c2/Online/s2=0.25"), lines("st2"))
  }

  /**
   * The three routes share the same inputs and expectations, differing only in where the score
   * comes from and in the output suffix.
   */
  @Test def plpFinalOutputs(): Unit = plpFinalOutputs("GeneratePLPFinalOutputs", "ProdWithGlobalPLPScore", "productGlobalRelevanceScore", "couture")
  @Test def plpFinalOutputsA1(): Unit = plpFinalOutputs("GeneratePLPFinalOutputsA1", "AdjustedRelevanceScoreA1", "productGlobalRelevanceScoreA1", "couturea1")
  @Test def plpFinalOutputsA2(): Unit = plpFinalOutputs("GeneratePLPFinalOutputsA2", "AdjustedRelevanceScoreA2", "productGlobalRelevanceScoreA2", "couturea2")

  @Test def perceptualSimilarityDashboard(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-joined-perceptual")
    put(Seq(("p1", "Red Shoe"), ("p2", "Blue Shoe"), ("p3", "Cap")).toDF("productid", "name"), Constants.PRODUCTS_PATH)
    put(Seq(("l1", "men", "b1", "shoes")).toDF("l1code", "l1name", "brickid", "brickname"), Constants.BRICK_DETAILS_PATH)
    put(Seq(("p1", "img1"), ("p2", "img2"), ("p3", "img3")).toDF("pcode", "imgcode"), Constants.PRODUCTS_IMAGE_URLS_PATH)
    // p1 has two similars, p2 one and p3 none; scores go in unrounded.
    put(Seq(("b1", "p1", "p2", 0.8734), ("b1", "p1", "p3", 0.5), ("b1", "p2", "p1", 0.6)).toDF("brickid", "productid", "similarproductid",
      "scoreperceptual"), dir.resolve("PerceptualSimilarity").toString)
    MainClass.main(Array(argument("AnalysisPerceptualSimilarity", dir, dir, outputs = Map("out" -> "perceptual"))))
    // S1 is the top similar: p1's 0.8734 for p2 shows as 0.87 beside p2's name, and S2_U is the
    // second similar's image, img3 for p3; p2 has no second similar, so S2_U is null, and p3, with
    // no similars, gives no row.
    assertEquals(Set(("p1", "p2", "0.87, Blue Shoe", "img3"), ("p2", "p1", "0.6, Red Shoe", null)),
      csv(dir.resolve("perceptual/PerceptualSimilarityAnalysis_Dashboard")).select("productid", "S1_P", "S1_ST", "S2_U")
        .as[(String, String, String, String)].collect().toSet)
  }

  @Test def algoWisePerformanceOfSimilarItemClicks(): Unit = {
    spark.catalog.clearCache()
    val ajio = "/data/ecomm/ajio/"
    // The stream and output folders under the fixed data root are removed first, so the route sees
    // only this test's events and writes a fresh result.
    Seq("processed/raw/stream", "processed/output/AnalysisProductRecommendationSet2").foreach(d => HdfsUtils.delete(ajio + d))
    // u1 on p1 clicks the similar p2, then p1 from p2, then p3 from p1: the clicked pairs (p2, p1) and (p1, p3)
    val noon = LocalDate.now().minusDays(2).atStartOfDay(java.time.ZoneId.systemDefault()).plusHours(12).toInstant.toEpochMilli
    // Each PageView comes one minute after the previous, starting at noon two days back; widgetid
    // records the widget the view came from.
    val events = Seq(("p1", "home"), ("p2", "similar items"), ("p1", "similar items"), ("p3", "similar items")).zipWithIndex
      .map { case ((p, w), i) => ("PageView", p, "Product", "s1", "u1", noon + i * 60000L, w, "") }
      .toDF("event", "pageid", "pagetype", "sessionid", "userid", "timestamp", "widgetid", "widgetname")
    events.write.parquet(ajio + "processed/raw/stream/web/event/day1")
    // The events' schema is saved under metadata/schema/Event, overwriting any earlier one.
    HdfsUtils.writeObject(events.schema, ajio + "metadata/schema/Event", overwrite = true)
    put(Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b1")).toDF("productid", "brickid"), Constants.PRODUCTS_PATH)
    put(Seq(("men", "b1", "shoes")).toDF("l1name", "brickid", "brickname"), Constants.BRICK_DETAILS_PATH)
    // Writes one algorithm's similars with its own score column, all in brick b1.
    def similars(rows: Seq[(String, String, Double)], score: String, path: String): Unit =
      put(rows.toDF("productid", "similarproductid", score).selectExpr("'b1' as brickid", "*"), ajio + path)
    // Title similarity covers both clicked pairs: p1's similars rank p2 (0.9) then p3 (0.4), so
    // (p1, p3) is expected at rank 2 and (p2, p1) at rank 1.
    similars(Seq(("p1", "p2", 0.9), ("p2", "p1", 0.7), ("p1", "p3", 0.4)), "scoretitle", "processed/ProductTitleSimilarity")
    similars(Seq(("p2", "p1", 0.6)), "scorelexicon", "etl/legos/stage1/lexiconSimilarProducts")
    // Collaborative scores appear in the output under the algo name simLatent.
    similars(Seq(("p1", "p3", 0.8)), "scorecollab", "etl/legos/stage1/CollabSimilarProducts")
    // Attribute similarity carries two score columns; its one pair (p2, p1) is expected as
    // simAttribute at rank 1.
    put(Seq(("b1", "p2", "p1", 0.2, 0.2)).toDF("brickid", "productid", "similarproductid", "scorecategorical", "scoreordinal"),
      ajio + "etl/legos/stage1/AttributeSimilarity")
    val dir = tempDir("uc-joined-algo")
    MainClass.main(Array(argument("EvaluateAlgoWisePerformance", dir, dir)))
    // Only the two clicked pairs are expected, once per algorithm that lists them; rows with a
    // null algo are filtered out, and the result sits in a folder named by
    // EvaluateAlgoWisePerformance.endDateOfWeek.
    assertEquals(Set("p2,p1,simTitle,1", "p1,p3,simTitle,2", "p2,p1,simLexicon,1", "p1,p3,simLatent,1", "p2,p1,simAttribute,1"),
      csv(Paths.get(s"${ajio}processed/output/AnalysisProductRecommendationSet2/${EvaluateAlgoWisePerformance.endDateOfWeek}/AlgoPerformanceMetrics"))
        .filter($"algo".isNotNull).select("productid", "similarproductid", "algo", "rank").collect().map(_.mkString(",")).toSet)
  }

  @Test def brickPredictedSalesBySlotYear(): Unit = {
    spark.catalog.clearCache()
    val store = "/data/ecomm/examplestore/"
    HdfsUtils.delete(store + "processed/output/plp/BrickPredictedSalesForDashBoard")
    // Each brick gives its slots and sales as parallel arrays; b1 lacks the third slot and b2 the
    // second.
    put(Seq(("b1", Seq("2074M1", "2075M1"), Seq(10.0, 30.0)), ("b2", Seq("2074M1", "2076M1"), Seq(1.0, 2.0))).toDF("brickid", "slotArray", "sales"),
      store + "processed/salesPerSlotForAnalysis")
    put(Seq(("b1", Seq(11.0, 29.0)), ("b2", Seq(1.5, 2.5))).toDF("brickid", "sales"), store + "etl/legos/stage5/seasonalSales")
    put(Seq(("b1", 40.0, "model"), ("b2", 3.0, "model")).toDF("brickid", "predictedsales", "predictiontype"), store + "etl/legos/stage5/BrickSalePrediction")
    put(Seq(("b1", "shoes", "men"), ("b2", "socks", "men")).toDF("P_CODE", "P_NAME", "L1_NAME"), store + "metadata/BrickDetails")
    // today falls in the slot 2081M1, whose predicted sales each brick's rows carry
    val today = LocalDate.now()
    // The mapper is rewritten on each run, so the range of its last slot spans today.
    write(Paths.get(store + "metadata/GeorgianToBikramSambatDateMapper.csv"), "startDate,endDate,Slot\n2017-04-14,2017-05-14,2074M1\n" +
      s"2018-04-14,2018-05-14,2075M1\n2019-04-14,2019-05-14,2076M1\n${today.minusDays(3)},${today.plusDays(3)},2081M1\n")
    val dir = tempDir("uc-joined-bricksales")
    MainClass.main(Array(argument("ReformatBrickPredictedSales", dir, dir)))
    // A missing slot shows as 0 (b1's slot2076) and a missing sale as null (b2's sale2075);
    // dummyDate is expected to be the start of the mapper's first slot, and the file is read with
    // ";" as separator.
    assertEquals(Set("b1,2074M1,10.0,30.0,0,40.0,2017-04-14", "b2,2074M1,1.0,null,2076M1,3.0,2017-04-14"),
      csv(Paths.get(store + "processed/output/plp/BrickPredictedSalesForDashBoard"), ";")
        .select("brickid", "slot2074", "sale2074", "sale2075", "slot2076", "predictedsales", "dummyDate").collect().map(_.mkString(",")).toSet)
  }
}
