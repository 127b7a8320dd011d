/*
 * Runs the train/test preparation tasks of MainClassRevised one main call at a time on small made
 * frames and checks the outputs with traced numbers. Before each test, Spark's cache is cleared
 * and the DAG date 2024-01-15 is written, because the tasks read shared fixed paths that each test
 * overwrites. Within a test, later calls read what earlier ones wrote under out; for example,
 * StandardizeTrainTestData reads the train and test frames of GenerateTrainTestData. The weekly GA
 * and daily relevance features are expected to shrink by a factor of 1.1 for each week or day
 * further back.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.junit.Assert._
import org.junit.{Before, Test}

/** Train/test data and its standardisation through MainClassRevised on made data. */
class LegosRevisedTrainTestTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite; the DAG date is set as InitiateDAG sets it
  @Before
  def freshCache(): Unit = {
    spark.catalog.clearCache()
    HdfsUtils.writeObject("2024-01-15", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
  }

  /**
   * GenerateTrainTestData joins features, targets and size adjustments per live product, and
   * StandardizeTrainTestData then reads its output from out.
   */
  @Test
  def trainTestDataThenStandardised(): Unit = {
    import spark.implicits._
    val in = tempDir("rttin")
    val out = tempDir("rttout")
    // p3 is live on the test day only
    Seq(("p1", "2024-01-14"), ("p2", "2024-01-14"), ("p4", "2024-01-14"), ("p1", "2024-01-15"), ("p3", "2024-01-15"))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // p1's size adjustment is dated 2024-01-14, the train day, so it reaches train but not test.
    Seq(("p1", 0.5, "2024-01-14")).toDF("itemid", "netadjustment", "date")
      .write.mode("overwrite").parquet("/data/ecomm/examplestore/processed/ProductWithSizeAdjustmentWithStocksByProduct")
    // Writes one feature or target column per product, all in cluster c0.
    def put(name: String, col: String, rows: (String, Double)*): Unit =
      rows.map { case (p, v) => (p, "c0", v) }.toDF("productid", "clusterid", col).write.parquet(s"$in/$name")
    put("XtrainRelevanceCol", "1Revenue", ("p1", 2.0), ("p2", 4.0), ("p4", 1.0))
    put("XtrainGA", "1PDPCountPerDay", ("p1", 3.0))
    put("y_train", "yData", ("p1", 10.0), ("p2", 20.0), ("p4", 5.0))
    put("XtestRelevanceCol", "1Revenue", ("p1", 1.0), ("p3", 3.0))
    put("XtestGA", "1PDPCountPerDay", ("p3", 2.0))

    // Train keeps the products live on 2024-01-14 and test those live on 2024-01-15, so p2 and p4
    // appear only in train and p3 only in test.
    MainClassRevised.main(Array(argument("GenerateTrainTestData", in, out, methodArgs = Map("testDate" -> "2024-01-15"))))
    def rows(path: String, cols: String*) = parquet(out.resolve(path)).collect()
      .map(r => r.getAs[String]("productid") -> cols.map(c => r.getAs[Any](c).toString.toDouble)).toMap
    // missing features are 0, a missing size adjustment is 0.95
    assertEquals(Map("p1" -> Seq(2.0, 3.0, 10.0, 0.5), "p2" -> Seq(4.0, 0.0, 20.0, 0.95), "p4" -> Seq(1.0, 0.0, 5.0, 0.95)),
      rows("train", "1Revenue", "1PDPCountPerDay", "yData", "netadjustment"))
    // p1's 0.5 adjustment is dated before the test day, so its test row gets the 0.95 default.
    assertEquals(Map("p1" -> Seq(1.0, 0.0, 0.95), "p3" -> Seq(3.0, 2.0, 0.95)), rows("test", "1Revenue", "1PDPCountPerDay", "netadjustment"))

    // targets paired by rank (20 and 10, then 5) weigh 2 and 1
    Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b1"), ("p4", "b1")).toDF("itemid", "similargrouplevel")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    MainClassRevised.main(Array(argument("StandardizeTrainTestData", out, out)))
    // yData stays unchanged in standardizedTrain.
    assertEquals(Map("p1" -> Seq(10.0, 2.0), "p2" -> Seq(20.0, 2.0), "p4" -> Seq(5.0, 1.0)), rows("standardizedTrain", "yData", "weight"))
    assertEquals(Set("p1", "p3"), parquet(out.resolve("standardizedTest")).collect().map(_.getAs[String]("productid")).toSet)
    val stats = parquet(out.resolve("targetStats")).head()
    // A mean of 0 and a deviation of 1, read as Int columns, agree with the unchanged yData.
    assertEquals(("c0", 0, 1), (stats.getAs[String]("clusterid"), stats.getAs[Int]("yDatamean"), stats.getAs[Int]("yDatastdDev")))
  }

  @Test
  def rankingByWeightedUniqueScreenViews(): Unit = {
    import spark.implicits._
    // week 3 of 2024: this week's views weigh 1/1.1, last week's 1/1.1^2; week 9 is still to come
    write(java.nio.file.Paths.get("/data/ecomm/ajio/raw/ga/GaSearchTerm/SEARCH_TERM_DATA_2024011.csv"),
      "OPTION_CODE,WEEK_IN_YEAR,screenviews,UniqueScreenViews,PLP_VIEWS,PLP_CLICKS,PDP_VIEWS,ATC\n" +
        "123AB,3,1,110,1,1,1,1\n123AB,2,1,121,1,1,1,1\n456CD,3,1,11,1,1,1,1\n456CD,9,1,9999,1,1,1,1\n")
    // The file's option codes 123AB and 456CD are expected to match itemids 123_ab and 456_cd;
    // 999_zz has no screen views.
    Seq("123_ab", "456_cd", "999_zz").map((_, "2024-01-17")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq("123_ab", "456_cd", "999_zz").map((_, "b1")).toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    val out = tempDir("usvout")
    MainClassRevised.main(Array(argument("RankingUniqueScreenViews", out, out, methodArgs = Map("testDate" -> "2024-01-17"))))
    // Rounding to six decimals absorbs floating-point error from the powers of 1.1.
    val ranked = parquet(out.resolve("GLRGlobalPLP/perclusterProductRank")).collect()
      .map(r => (r.getAs[String]("productid"), math.rint(r.getAs[Double]("prediction") * 1e6) / 1e6, r.getAs[Int]("productrank"))).toSet
    // 123_ab scores 110/1.1 + 121/1.21 = 100 + 100 = 200; 456_cd scores 11/1.1 = 10 with week 9
    // left out; 999_zz has no rows, so it scores 0.
    assertEquals(Set(("123_ab", 200.0, 1), ("456_cd", 10.0, 2), ("999_zz", 0.0, 3)), ranked)
  }

  /**
   * Builds the six yData targets for every product listed in livetrain.
   */
  @Test
  def relevanceTargetsOfTheTrainDay(): Unit = {
    import spark.implicits._
    val in = tempDir("ryin")
    Seq("p1", "p2", "p3").toDF("productid").write.parquet(s"$in/livetrain/productsNDaysLiveData")
    // purchases count on the day before the test date, GA-based targets two days before
    Seq(("u1", "p1", "2024-01-14", 2, 100.0), ("u2", "p1", "2024-01-14", 1, 50.0), ("u1", "p1", "2024-01-13", 1, 40.0), ("u2", "p1", "2024-01-13", 1, 20.0),
      ("u1", "p2", "2024-01-13", 1, 30.0)).map { case (u, p, d, q, r) => (u, p, d, "Checkout", "New", q, r) }
      .toDF("userid", "productid", "date", "event", "purchase", "quantity", "booked_rev")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "2024-01-13", 10, 4, 1), ("p2", "2024-01-13", 0, 3, 0))
      .toDF("productid", "date", "PLPClicksPerDay", "PDPCountPerDay", "TotalAddToCartPerDay").write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    MainClassRevised.main(Array(argument("GenerateRelevanceColumnsYData", in, in, methodArgs = Map("testDate" -> "2024-01-15"))))
    val cols = Seq("Revenue", "NumberOfDistinctPurchasers", "NumberOfQuantitySold", "Consideration", "Conversion", "RevenueByPLPClicks")
    // p1 on 2024-01-14 has revenue 100+50=150, 2 purchasers and quantity 3. From 2024-01-13,
    // Consideration is 4/10=0.4, Conversion 1/4=0.25 and RevenueByPLPClicks (40+20)/10=6. p2's
    // zero PLP clicks give all zeros, and p3 has no data.
    assertEquals(Map("p1" -> Seq(150.0, 2.0, 3.0, 0.4, 0.25, 6.0), "p2" -> Seq.fill(6)(0.0), "p3" -> Seq.fill(6)(0.0)),
      parquet(in.resolve("y_train")).collect().map(r => r.getAs[String]("productid") -> cols.map(c => r.getAs[Double]("yData" + c))).toMap)
  }

  /**
   * Here 1PDPCountPerDay takes the nearest week and 2PDPCountPerDay the week before it, for both
   * the train and test sets.
   */
  @Test
  def gaFeaturesByWeekLive(): Unit = {
    import spark.implicits._
    val in = tempDir("gaxin")
    for (set <- Seq("livetrain", "livetest"))
      Seq(("p1", 0L), ("p1", 1L)).toDF("productid", "weeksInHis").write.parquet(s"$in/$set/productsNWeeksLiveData")
    // train counts up to 2024-01-13 in weeks before 2024-01-15, test up to 2024-01-15 in weeks before 2024-01-17;
    // a week further back weighs 1/1.1
    Seq(("2024-01-13", 11.0, 2.0), ("2024-01-07", 12.1, 0.0), ("2024-01-15", 5.0, 0.0)).map { case (d, v, a) => ("p1", d, 1.0, v, a) }
      .toDF("productid", "date", "PLPClicksPerDay", "PDPCountPerDay", "TotalAddToCartPerDay").write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    MainClassRevised.main(Array(argument("GenerateGAXData", in, in, methodArgs = Map("testDate" -> "2024-01-16"))))
    def features(set: String) = parquet(in.resolve(set)).collect().map(r => Seq("1PDPCountPerDay", "2PDPCountPerDay", "1TotalAddToCartPerDay")
      .map(c => math.rint(r.getAs[Double](c) * 1e6) / 1e6)).toSeq
    // For train, 1PDP = 11 from 2024-01-13 and 2PDP = 12.1/1.1 = 11 from 2024-01-07; 2024-01-15
    // lies past the train cut-off.
    assertEquals(Seq(Seq(11.0, 11.0, 2.0)), features("XtrainGA"))
    // Test adds 2024-01-15's 5 to the nearest week, giving 11 + 5 = 16.
    assertEquals(Seq(Seq(16.0, 11.0, 2.0)), features("XtestGA"))
  }

  @Test
  def relevanceFeaturesByLiveDay(): Unit = {
    import spark.implicits._
    val in = tempDir("rxin")
    // Train and test share one live day, so only the reference date differs between them.
    for (set <- Seq("livetrain", "livetest")) Seq(("p1", "2024-01-14")).toDF("productid", "date").write.parquet(s"$in/$set/productsNDaysLiveData")
    Seq(("u1", "p1", "2024-01-14", "Checkout", "New", 2, 100.0)).toDF("userid", "productid", "date", "event", "purchase", "quantity", "booked_rev")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "2024-01-08", 10, 5, 1)).toDF("productid", "date", "PLPClicksPerDay", "PDPCountPerDay", "TotalAddToCartPerDay")
      .write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    MainClassRevised.main(Array(argument("GenerateRelevanceColumnsXData", in, in, methodArgs = Map("testDate" -> "2024-01-16"))))
    // the live day's purchase weighs 1.1 to the minus its days before 2024-01-15 (train) or 2024-01-17 (test)
    def features(set: String) = parquet(in.resolve(set)).collect().map(r => Seq("1Revenue", "1NumberOfDistinctPurchasers", "1NumberOfQuantitySold")
      .map(c => math.rint(r.getAs[Double](c) * 1e6) / 1e6)).toSeq
    // Rounds the expected values the same way features does, so the doubles compare exactly.
    def weighed(days: Int) = Seq(100.0, 1.0, 2.0).map(x => math.rint(x / math.pow(1.1, days) * 1e6) / 1e6)
    assertEquals(Seq(weighed(1)), features("XtrainRelevanceCol"))
    // 2024-01-14 is 3 days before the test reference date 2024-01-17, but only 1 day before the
    // train reference date 2024-01-15.
    assertEquals(Seq(weighed(3)), features("XtestRelevanceCol"))
  }
}
