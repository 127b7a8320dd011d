/*
 * Checks how the ajio PLP tasks of the legos MainClass build model inputs from small made frames.
 * The inputs covered are brick sales shares, train and test features scaled by those shares and
 * their standardisation, outlier boundaries, per-view targets and default ranking weights. GA,
 * relevance and brand features per live day are covered as well. Each test writes its inputs to
 * temp folders and to the fixed /data paths the tasks read, and sets the init date and the
 * distinct-days count held in stored objects. It then runs tasks through MainClass.main in order
 * and compares outputs with values worked out by hand. Feature columns are named by live-day index
 * and then the feature, such as 1f or 2discount, with one column per day up to the stored
 * distinct-days count.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import org.junit.Assert._
import org.junit.{Before, Test}

/** The ajio PLP train/test data and its standardisation through the legos MainClass on made data. */
class LegosPlpTrainTestTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  /**
   * One chain of four task runs: brick shares twice, train/test data, then standardisation, which
   * reads what the earlier runs wrote to out.
   */
  @Test
  def trainTestDataThenStandardised(): Unit = {
    import spark.implicits._
    // Removed so that CalculateBrickSalesShare has only its testDate argument to go by.
    HdfsUtils.delete(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_)
    // One live-day column per feature, hence only 1f and 1v below.
    HdfsUtils.writeObject(1, DISTINCTDAYS_FEATURES_PATH, true)
    // p1 and p2 are live on the train day 2024-01-13; p3 is live only on the test day.
    Seq(("p1", "2024-01-13"), ("p2", "2024-01-13"), ("p1", "2024-01-14"), ("p2", "2024-01-14"), ("p3", "2024-01-14"))
      .toDF("itemid", "date").write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // p5's brick b3 holds the only test-day sale below.
    Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2"), ("p5", "b3")).toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    val in = tempDir("ttin")
    val out = tempDir("ttout")
    // Each helper frame puts every row in cluster0, with the value under the given column name.
    def put(name: String, col: String, rows: (String, Double)*): Unit =
      rows.map { case (p, v) => (p, "cluster0", v) }.toDF("productid", "clusterid", col).write.parquet(s"$in/$name")
    // p9 is not live on the train day
    put("XtrainRelevanceCol", "1f", ("p1", 2.0), ("p9", 7.0))
    // p2 has a GA value but no relevance value; absent values come out as 0 after the merge.
    put("XtrainGA", "1v", ("p2", 4.0))
    put("y_train", "yDataSalesPerView", ("p1", 3.0), ("p2", 5.0))
    put("XtestRelevanceCol", "1f", ("p1", 4.0), ("p3", 6.0))
    put("XtestGA", "1v", ("p2", 2.0))
    // sales shares of the bricks over the 30 days before the train day (b1, b2) and the test day (b1, b3);
    // brick b2 has no test sales share, so p3's test features become 0; the test day is given, no init file is read
    Seq(("p1", "i1", "2024-01-10"), ("p3", "i2", "2023-12-14"), ("p5", "i3", "2024-01-14")).map { case (p, i, d) => ("u1", p, i, d, "Checkout", 1, 9.0) }
      .toDF("userid", "productid", "interactionid", "date", "event", "quantity", "booked_rev").write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // With the default window the train shares are b1 0.5 and b2 0.5, from one sale each in the 30
    // days before 2024-01-13. The test shares are b1 0.5 and b3 0.5, because p3's 2023-12-14 sale
    // falls outside the test window.
    MainClass.main(Array(argument("CalculateBrickSalesShare", in, in, methodArgs = Map("testDate" -> "2024-01-14"))))
    // a 10-day window leaves out p3's sale of 2023-12-14, so b1 holds the whole train share
    val short = tempDir("ttshort")
    // historicalNdays narrows the look-back window of both shares.
    MainClass.main(Array(argument("CalculateBrickSalesShare", in, short, methodArgs = Map("testDate" -> "2024-01-14", "historicalNdays" -> "10"))))
    assertEquals(Set(("b1", 1.0)), parquet(short.resolve("bricklevelsalesshare/train")).collect()
      .map(r => (r.getAs[String]("similargrouplevel"), r.getAs[Double]("salesshare"))).toSet)
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)

    // The names in featurestobeconsidered, f and v, are the suffixes of the feature columns
    // written by put above.
    MainClass.main(Array(argument("GenerateTrainTestDataajio", in, out, methodArgs = Map("featurestobeconsidered" -> "f,v", "istest" -> "true",
      "testDate" -> "2024-01-14"))))
    def rows(path: String, cols: String*) = parquet(out.resolve(path)).collect()
      .map(r => r.getAs[String]("productid") -> cols.map(r.getAs[Double])).toMap
    // features and target scaled by the brick's sales share
    assertEquals(Map("p1" -> Seq(1.0, 0.0, 1.5), "p2" -> Seq(0.0, 2.0, 2.5)), rows("train/yDataSalesPerView", "1f", "1v", "yDataSalesPerView"))
    // Test uses b1's test share of 0.5, so p1's 4.0 becomes 2.0 and p2's 2.0 becomes 1.0. p3's 6.0
    // becomes 0 because b2 has no test share, but p3 keeps its row since it is live on the test
    // day.
    assertEquals(Map("p1" -> Seq(2.0, 0.0), "p2" -> Seq(0.0, 1.0), "p3" -> Seq(0.0, 0.0)), rows("test/yDataSalesPerView", "1f", "1v"))

    // the target min-max scaled per cluster, the features over their cluster's maximum
    HdfsUtils.writeObject("false", s"$out/skipTrainingAndDoOnlyInference", true)
    MainClass.main(Array(argument("StandardiseTrainTestDataajio", out, out)))
    // The target becomes (y - 1.5) / (2.5 - 1.5), so 1.5 maps to 0 and 2.5 to 1. The features are
    // divided by their train maxima: 1f is 1.0 / 1.0 and 1v is 2.0 / 2.0.
    assertEquals(Map("p1" -> Seq(1.0, 0.0, 0.0), "p2" -> Seq(0.0, 1.0, 1.0)), rows("standardizedTrain/yDataSalesPerView", "1f", "1v", "yDataSalesPerView"))
    // Test features are divided by the test frame's own maxima, 2.0 for 1f and 1.0 for 1v, and
    // p3's zeros stay 0.
    assertEquals(Map("p1" -> Seq(1.0, 0.0), "p2" -> Seq(0.0, 1.0), "p3" -> Seq(0.0, 0.0)), rows("standardizedTest/yDataSalesPerView", "1f", "1v"))
    val stats = parquet(out.resolve("targetStats/yDataSalesPerView")).head()
    // These stats are taken over the unscaled train target: mean (1.5 + 2.5) / 2 = 2.0, min 1.5
    // and max 2.5. They sit in columns named after the target followed by mean, min or max.
    assertEquals((2.0, 1.5, 2.5), (stats.getAs[Double]("yDataSalesPerViewmean"), stats.getAs[Double]("yDataSalesPerViewmin"),
      stats.getAs[Double]("yDataSalesPerViewmax")))
  }

  @Test
  def targetsPerViewAndDefaultWeights(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2"), ("p5", "b3")).toDF("itemid", "similargrouplevel").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // p1 and p2 are live on the train day 2024-01-13; p3 is live only on 2024-01-14.
    Seq(("p1", "2024-01-13"), ("p2", "2024-01-13"), ("p3", "2024-01-14")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val in = tempDir("ytin")
    def put(feature: String, rows: (String, Double)*): Unit =
      rows.map { case (p, v) => (p, "cluster0", v) }.toDF("productid", "clusterid", feature).write.parquet(s"$in/individualfeatures/2024-01-14/yData/$feature")
    put("sales", ("p1", 2.0), ("p2", 1.0), ("p3", 4.0))
    put("booked_rev", ("p1", 100.0), ("p2", 30.0), ("p3", 9.0))
    put("PLPViewsPerDay", ("p1", 1.0), ("p2", 0.5), ("p3", 1.0))
    for (set <- Seq("train", "test"))
      // Day 1 has two click values in each set, and day 2 has one.
      Seq(("p1", "cluster0", 1, 5.0), ("p2", "cluster0", 1, 7.0), ("p1", "cluster0", 2, 3.0)).toDF("productid", "clusterid", "daysInHis", "PLPClicksPerDay")
        .write.parquet(s"$in/individualfeatures/2024-01-14/$set/PLPClicksPerDay")
    // the boundary is the k-th largest value of the feature in the cluster (per day for X data)
    MainClass.main(Array(argument("DetermineOutliers", in, in, methodArgs = Map("defaultOutliersFeatureColumnY" -> "sales,PLPViewsPerDay",
      "defaultOutliersKColumnY" -> "2,2", "defaultOutliersClusterColumnY" -> "cluster0,cluster0", "defaultOutliersFeatureColumnX" -> "PLPClicksPerDay",
      "defaultOutliersKColumnX" -> "1", "defaultOutliersClusterColumnX" -> "cluster0"))))
    // With k = 2, the boundary is the second largest value with ties counted: sales 4, 2, 1 gives
    // 2.0, and views 1.0, 1.0, 0.5 gives 1.0.
    assertEquals(Set(("sales", 2.0), ("PLPViewsPerDay", 1.0)), parquet(in.resolve("outlierBoundaries/yData")).collect()
      .map(r => (r.getAs[String]("feature"), r.getAs[Double]("outlierBoundary"))).toSet)
    // With k = 1 per daysInHis, day 1 takes the larger of 5 and 7, and day 2 has only 3.
    assertEquals(Set((1, 7.0), (2, 3.0)), parquet(in.resolve("outlierBoundaries/train")).collect()
      .map(r => (r.getAs[Int]("daysInHis"), r.getAs[Double]("outlierBoundary"))).toSet)
    // sales and revenue over (2 - views) of the products live on the train day
    MainClass.main(Array(argument("GenerateRelevanceColumnsYDataajio", in, in)))
    // p1 gets 2.0 / (2 - 1.0) = 2.0 and 100 / 1 = 100. p2 gets 1.0 / (2 - 0.5) ≈ 0.667 and 30 /
    // 1.5 = 20. p3 is live only on the test day and has no train row.
    assertEquals(Map("p1" -> Seq(2.0, 100.0), "p2" -> Seq(1 / 1.5, 20.0)), parquet(in.resolve("y_train")).collect()
      .map(r => r.getAs[String]("productid") -> Seq(r.getAs[Double]("yDataSalesPerView"), r.getAs[Double]("yDataRevenuePerView"))).toMap)
    // The task also leaves this flag in its output folder, where the standardise step of the first
    // test finds it set by hand.
    assertEquals("false", HdfsUtils.getObject[String](s"$in/skipTrainingAndDoOnlyInference"))

    // one weight per model's algorithm, cluster and target, 1 unless set
    MainClass.main(Array(argument("GenerateRankingWeightsajio", in, in, methodArgs = Map("mlmodels" -> "lr",
      "weightAjioGlobalRankinglrcluster0yDataRevenuePerView" -> "3"))))
    val weights = spark.read.option("header", true).csv(s"$in/weights").collect()
      .map(r => (r.getAs[String]("Algorithm"), r.getAs[String]("clusterid"), r.getAs[String]("targetMetric")) -> r.getAs[String]("weight").toDouble).toMap
    // Six algorithm, cluster and target combinations are written for the single model lr.
    assertEquals(6, weights.size)
    // The key that was set gives 3, and the other two looked up fall back to 1.
    assertEquals(Seq(3.0, 1.0, 1.0), Seq(("AjioGlobalRankinglr", "cluster0", "yDataRevenuePerView"),
      ("AjioPremiumClusteringlr", "cluster1", "yDataRevenuePerView"), ("AjioGlobalRankinglr", "cluster0", "yDataSalesPerView")).map(weights))
  }

  @Test
  def gaFeaturesPerLiveDay(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("gain")
    // Train live days count back from 2024-01-11 and test live days from 2024-01-13, each labelled
    // with its daysInHis bucket.
    Seq(("p1", "2024-01-10", 1), ("p1", "2024-01-11", 2)).toDF("productid", "date", "daysInHis").write.parquet(s"$in/livetrain/productsNDaysLiveData")
    Seq(("p1", "2024-01-13", 1), ("p1", "2024-01-12", 2)).toDF("productid", "date", "daysInHis").write.parquet(s"$in/livetest/productsNDaysLiveData")
    Seq(("p1", "2024-01-10", 3, 30), ("p1", "2024-01-11", 2, 20), ("p1", "2024-01-13", 7, 70), ("p1", "2024-01-12", 0, 10))
      .toDF("productid", "date", "PLPClicksPerDay", "PLPViewsPerDay").write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    // The featurescale of 10 is what divides views by 10 in the features below.
    Seq(("PLPViewsPerDay", "1", "10")).toDF("feature", "targetscale", "featurescale").write.mode("overwrite").option("header", true)
      .csv(ADJUST_INDIVIDUAL_FEATURES_PATH)
    MainClass.main(Array(argument("GenerateGAXDataRawajio", in, in)))
    // per live day up to the train day (2024-01-11) or two days before the ranking (2024-01-13); views scaled down by 10
    def feature(set: String, f: String) = parquet(in.resolve(s"individualfeatures/2024-01-14/$set/$f")).collect()
      .map(r => r.getAs[Int]("daysInHis") -> r.getAs[Double](f)).toMap
    // Clicks carry over unchanged per live day: 3 on 2024-01-10 and 2 on 2024-01-11.
    assertEquals(Map(1 -> 3.0, 2 -> 2.0), feature("train", "PLPClicksPerDay"))
    // Views of 30 and 20 become 3 and 2.
    assertEquals(Map(1 -> 3.0, 2 -> 2.0), feature("train", "PLPViewsPerDay"))
    // Day 2 of the test has 0 clicks and leaves no row, so zero values are not written.
    assertEquals(Map(1 -> 7.0), feature("test", "PLPClicksPerDay"))
    // Test views of 70 and 10 become 7 and 1.
    assertEquals(Map(1 -> 7.0, 2 -> 1.0), feature("test", "PLPViewsPerDay"))

    // consideration = clicks x views per live day, weighted 1.1^-day and spread over the 2 day columns
    HdfsUtils.writeObject(2, DISTINCTDAYS_FEATURES_PATH, true)
    for (set <- Seq("train", "test"))
      // The day-1 clicks boundary of 9 is above the test's 7, so nothing is cut here.
      Seq(("cluster0", 1, "PLPClicksPerDay", 9.0)).toDF("clusterid", "daysInHis", "feature", "outlierBoundary").write.parquet(s"$in/outlierBoundaries/$set")
    MainClass.main(Array(argument("GenerateGAXDataajio", in, in, methodArgs = Map("testDate" -> "2024-01-14"))))
    def consideration(set: String) = parquet(in.resolve(set)).collect().map(r => Seq("1consideration", "2consideration")
      .map(c => math.rint(r.getAs[Double](c) * 1e6) / 1e6)).toSeq
    // Divides entry i by 1.1 to the power of i + 1, so day 1 by 1.1 and day 2 by 1.21, then rounds
    // as consideration does.
    def weighed(xs: Double*) = xs.zipWithIndex.map { case (x, i) => math.rint(x / math.pow(1.1, i + 1) * 1e6) / 1e6 }
    // Train gives 3 x 3 = 9 on day 1 and 2 x 2 = 4 on day 2.
    assertEquals(Seq(weighed(9, 4)), consideration("XtrainGA"))
    // Test gives 7 x 7 = 49 on day 1; day 2 has no clicks row, so its product is 0.
    assertEquals(Seq(weighed(49, 0)), consideration("XtestGA"))
  }

  @Test
  def relevanceFeaturesPerLiveDay(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("rxrin")
    Seq(("p1", "2024-01-11", 1), ("p1", "2024-01-10", 2)).toDF("productid", "date", "daysInHis").write.parquet(s"$in/livetrain/productsNDaysLiveData")
    Seq(("p1", "2024-01-13", 1), ("p1", "2024-01-12", 2)).toDF("productid", "date", "daysInHis").write.parquet(s"$in/livetest/productsNDaysLiveData")
    // The Return row on 2024-01-12 counts toward returnquantity, not toward quantity or sales.
    Seq(("u1", "2024-01-11", "Checkout", 2, 100.0, "i1"), ("u2", "2024-01-13", "Checkout", 1, 50.0, "i2"), ("u1", "2024-01-12", "Return", 1, 0.0, "i3"))
      .map { case (u, d, e, q, r, i) => (u, "p1", d, e, q, r, i) }.toDF("userid", "productid", "date", "event", "quantity", "booked_rev", "interactionid")
      .write.mode("overwrite").parquet(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    Seq(("p1", "2024-01-11", 10), ("p1", "2024-01-13", 20)).toDF("productid", "date", "PLPViewsPerDay").write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    Seq(("p1", "2024-01-11", 40.0), ("p1", "2024-01-13", 20.0)).toDF("productid", "date", "discount")
      .write.mode("overwrite").parquet("/data/ecomm/ajio/processed/DiscountPerDay")
    // Two users wishlisting p1 on 2024-01-12, which is test day 2.
    Seq(("u1", "p1", "2024-01-12"), ("u2", "p1", "2024-01-12")).toDF("userid", "productid", "date").write.mode("overwrite").parquet(Constants.PROCESSED_WISHLIST_PATH)
    Seq(("booked_rev", "1", "10")).toDF("feature", "targetscale", "featurescale").write.mode("overwrite").option("header", true)
      .csv(ADJUST_INDIVIDUAL_FEATURES_PATH)
    MainClass.main(Array(argument("GenerateRelevanceColumnsXDataRawajio", in, in)))
    spark.conf.set("spark.sql.shuffle.partitions", "2") // the task raises it for its own run
    // per live day up to 2024-01-11 (train) or 2024-01-13 (test); revenue scaled down by 10, everything rounded up
    def feature(set: String, f: String) = parquet(in.resolve(s"individualfeatures/2024-01-14/$set/$f")).collect()
      .map(r => r.getAs[Int]("daysInHis") -> r.get(r.fieldIndex(f)).toString.toDouble).toMap
    // Only 2024-01-11 (train day 1) has a checkout and views; 2024-01-10 has none.
    assertEquals(Map(1 -> 2.0), feature("train", "quantity"))
    assertEquals(Map(1 -> 10.0), feature("train", "PLPViewsPerDay"))
    assertEquals(Map(1 -> 1.0), feature("test", "quantity"))
    assertEquals(Map(2 -> 1.0), feature("test", "returnquantity"))
    // Booked revenue of 50 / 10 gives 5.0.
    assertEquals(Map(1 -> 5.0), feature("test", "booked_rev"))
    assertEquals(Map(2 -> 2.0), feature("test", "wishlistcount"))
    assertEquals(Map(1 -> 1.0), feature("test", "sales"))
    assertEquals(Map(1 -> 1.0), feature("test", "discount"))

    // combined X features per live-day column, weighted 1.1^day; sales per view is sales / (2 - views)
    HdfsUtils.writeObject(2, DISTINCTDAYS_FEATURES_PATH, true)
    for (set <- Seq("train", "test"))
      // The discount boundary of 9 on day 1 is above the raw day-1 value of 1.0, so it does not
      // bite.
      Seq(("cluster0", 1, "discount", 9.0)).toDF("clusterid", "daysInHis", "feature", "outlierBoundary").write.parquet(s"$in/outlierBoundaries/$set")
    // Each combined feature gets one column per live day, multiplied by 1.1 per day, whereas the
    // GA consideration divides by it.
    MainClass.main(Array(argument("GenerateRelevanceColumnsXDataajio", in, in, methodArgs = Map("combinedFeatures" -> "discount,SalesPerView", "testDate" -> "2024-01-14"))))
    def x(set: String) = parquet(in.resolve(set)).collect().map(r => Seq("1discount", "2discount", "1SalesPerView")
      .map(c => math.rint(r.getAs[Double](c) * 1e6) / 1e6)).toSeq
    def round(v: Double) = math.rint(v * 1e6) / 1e6
    // Day 1 discount is 1.0 x 1.1 = 1.1, and day 2 has no value, so 0. Sales per view is 1 / (2 -
    // 10) = -0.125, and -0.125 x 1.1 = -0.1375.
    assertEquals(Seq(Seq(1.1, 0.0, round(1.0 / (2 - 10) * 1.1))), x("XtrainRelevanceCol"))
    // The test uses the 20 views of 2024-01-13, giving 1 / (2 - 20) x 1.1.
    assertEquals(Seq(Seq(1.1, 0.0, round(1.0 / (2 - 20) * 1.1))), x("XtestRelevanceCol"))
  }

  @Test
  def brandAffinityAndPriceFeatures(): Unit = {
    import spark.implicits._
    HdfsUtils.writeObject("2024-01-14", LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, true)
    val in = tempDir("asin")
    // p1 and p2 are Puma in b1, p4 is Nike in b1, and p3 is Puma in b2.
    Seq(("p1", "b1", "Puma"), ("p2", "b1", "Puma"), ("p3", "b2", "Puma"), ("p4", "b1", "Nike")).toDF("itemid", "similargrouplevel", "brandname")
      .write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // p1 and p2 are live on the train day 2024-01-11; p2 and p3 are live on 2024-01-14.
    Seq(("p1", "2024-01-11"), ("p2", "2024-01-11"), ("p2", "2024-01-14"), ("p3", "2024-01-14")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    Seq(("p1", "2024-01-10", 3), ("p2", "2024-01-11", 1), ("p3", "2024-01-12", 2), ("p4", "2024-01-10", 12)).toDF("productid", "date", "PLPClicksPerDay")
      .write.mode("overwrite").parquet(Constants.PROCESSED_GA_DATA)
    Seq(("p1", "2024-01-11", 30.0, 100.0), ("p2", "2024-01-11", 10.0, 200.0), ("p2", "2024-01-14", 15.0, 200.0), ("p3", "2024-01-14", 5.0, 50.0))
      .toDF("productid", "date", "discount", "price").write.mode("overwrite").parquet("/data/ecomm/ajio/processed/DiscountPerDay")
    MainClass.main(Array(argument("DeriveAttributeShare", in, in)))
    // the brand's share of the brick's PLP clicks in the 3 days to the train day (2024-01-11) or to 2024-01-13,
    // with the live products' discount and price decile of that day; p4 (not live) takes 3/4 of b1's train clicks for Nike
    def features(set: String) = parquet(in.resolve(set)).collect()
      .map(r => r.getAs[String]("productid") -> (r.getAs[Double]("affinityBybrandname"), r.getAs[Int]("discount"), r.getAs[Int]("price"))).toMap
    // b1's clicks in the train window are 3 + 1 + 12 = 16, and Puma's 4 of them gives 0.25. p1 and
    // p2 share b1 and take price deciles 1 and 2 in price order, 100 then 200, with their
    // 2024-01-11 discounts.
    assertEquals(Map("p1" -> (0.25, 30, 1), "p2" -> (0.25, 10, 2)), features("attributeFeatureTrain"))
    // The test window to 2024-01-13 holds only p2's click in b1 and p3's click in b2, so Puma
    // holds all of each brick. Each product is alone in its brick's prices and takes decile 1,
    // with the discounts of 2024-01-14.
    assertEquals(Map("p2" -> (1.0, 15, 1), "p3" -> (1.0, 5, 1)), features("attributeFeatureTest"))
  }
}
