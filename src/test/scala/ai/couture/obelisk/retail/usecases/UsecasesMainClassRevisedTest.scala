/*
 * Tests the MainClassRevised routes as chains. Each test runs several routes in order and feeds
 * one route's output folder into the next through the inputs and outputs maps given to argument,
 * checking each stage's result. Inputs go to a temp directory, to global Constants paths or to
 * fixed data roots. Some routes store dates through HdfsUtils that later routes of the same DAG
 * depend on. The PLP tests share the init-date files in PLPRecommendationConstants, so the A/B
 * test deletes the other DAG's file before starting. Two routes write to local JDBC databases,
 * which must be reachable for those tests.
 */
package ai.couture.obelisk.retail.usecases

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.junit.Assert.assertEquals
import org.junit.Test

/** The routes of MainClassRevised, one test a job: user clusters, demand forecast, PLP dashboards, PLP A/B experiment. */
class UsecasesMainClassRevisedTest {
  import spark.implicits._

  /**
   * Helpers as in the other route tests: overwrite a parquet folder, or read a header CSV as
   * strings.
   */
  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  private def csv(path: Path): DataFrame = spark.read.option("header", "true").csv(path.toString)

  /**
   * Cluster chain: assign users per shard, aggregate all shards, count users per cluster, then
   * join the counts to the cluster features for the dashboard.
   */
  @Test def userClustersAssignAggregateCountAndDashboard(): Unit = {
    val dir = tempDir("uc-clusters")
    put(Seq(("b1", "shoes")).toDF("similargrouplevel", "brickname"), Constants.BRICK_DETAILS_LEGOS_PATH)
    // Every shard key gets identical inputs, so each shard's assignment holds the same two users.
    for (shard <- GlobalUseCasesShard.shardKeys) {
      put(Seq(("p1", "b1", "color", "red")).toDF("itemid", "similargrouplevel", "attributename", "attributevalue"),
        dir.resolve("attributes_" + shard).toString)
      // The feature name is spelled from the brick id, brick name, attribute name and value given
      // above.
      put(Seq(("b1_shoes_color_red", "c1", 2.0, "l1", "men")).toDF("feature", "clusterid", "clusterfeaturescore", "l1code", "l1name"),
        dir.resolve("dominant_" + shard).toString)
      put(Seq(("u1", "p1", 3, 1), ("u2", "p1", 1, 0)).toDF("userid", "itemid", "pdpviewcount", "checkoutcount"),
        dir.resolve("journey_" + shard).toString)
    }
    MainClassRevised.main(Array(argument("AssignUsersClusters", dir, dir, inputs = Map("transposedProductKeyAttributes" -> "attributes",
      "dominantClusterFeatures" -> "dominant", "mappedUPIJourney" -> "journey"), outputs = Map("assignedUsersClusters" -> "assigned"))))
    // u1 (3 views, a checkout) scores above u2 (one view) on the cluster's only feature
    val scores = parquet(dir.resolve("assigned_8302")).select("userid", "clusterid", "userclusterscore").as[(String, String, Double)]
      .collect().map(r => r._1 -> r).toMap
    // Only one shard's output is read, and both users must be assigned in it.
    assertEquals(Set("u1", "u2"), scores.keySet)
    // u2's cluster must also be c1, the only cluster offered.
    assertEquals(true, scores("u1")._3 > scores("u2")._3 && scores("u2")._2 == "c1")

    // The glob assigned_* reads every shard's output at once; ten rows are expected in the
    // aggregate.
    MainClassRevised.main(Array(argument("AggregateUsersClusters", dir, dir,
      inputs = Map("assignedUsersClusters" -> "assigned_*"), outputs = Map("aggregatedAssignedUsersClusters" -> "aggregated"))))
    assertEquals(10L, parquet(dir.resolve("aggregated")).count())

    MainClassRevised.main(Array(argument("AddCLIDToUsersClusters", dir, dir,
      inputs = Map("aggregatedAssignedUsersClusters" -> "aggregated"))))
    // Both users land in c1, and the count arrives as the string 2 because the CSV is read without
    // schema inference.
    assertEquals(Map("c1" -> "2"), csv(dir.resolve("notifClustersUsersCount"))
      .select("clusterid", "userscount").as[(String, String)].collect().toMap)

    // c9 has no user count, so only c1 is expected in the dashboard file.
    Seq(("c1", "b1_shoes_color_red"), ("c9", "b2_caps")).toDF("clusterid", "feature").write.option("header", "true")
      .csv(dir.resolve("features").toString)
    MainClassRevised.main(Array(argument("GenerateClusterDashboardFile", dir, dir,
      inputs = Map("aggregatedClustersFeatures" -> "features", "notifClustersUsersCount" -> "notifClustersUsersCount"))))
    assertEquals(Seq(("c1", "b1_shoes_color_red", "2")), csv(dir.resolve("ClustersFeaturesAndUsersCount"))
      .select("clusterid", "feature", "userscount").as[(String, String, String)].collect().toSeq)
  }

  /**
   * Demand-forecast chain: from the DAG's date file through monthly sales and heuristics to error
   * metrics and the catalogue table.
   */
  @Test def demandForecastExtractPredictMetricsAndCatalogue(): Unit = {
    val dir = tempDir("uc-revised")
    MainClassRevised.main(Array(argument("InitiateDAGInventoryPred", dir, dir,
      outputs = Map("dateFolder" -> "date"), methodArgs = Map("run_date" -> "2024-02-28"))))
    // The stored date is the day after run_date, which here crosses the leap day.
    assertEquals("2024-02-29", HdfsUtils.getObject[String](dir.resolve("date").toString))

    // One user buys p1 in each of two months; the earlier PDPView is not a sale.
    Seq(("2024-02-10", "Checkout"), ("2024-03-02", "Checkout"), ("2024-01-05", "PDPView"))
      .toDF("date", "event").selectExpr("*", "'u1' as userid", "'p1' as productid", "1 as quantity", "10.0 as booked_rev",
        "'s1' as productsku").write.parquet(dir.resolve("interactions").toString)
    MainClassRevised.main(Array(argument("GenerateDaysToMonthMap", dir, dir, inputs = Map("interactions_db" -> "interactions"),
      methodArgs = Map("prediction_month" -> "2024-04"))))
    // The month before prediction_month is expected at monthsInHis 0 and the one before that at 1;
    // the month holding only the PDPView is absent.
    assertEquals(Set(("2024-03", 0L), ("2024-02", 1L)),
      parquet(dir.resolve("daysToMonthMap")).select("month", "monthsInHis").as[(String, Long)].collect().toSet)

    // p1 maps to two SKUs, and p2 sits in b2, outside the brick_id_list of b1.
    Seq(("p1", "s1", "b1"), ("p1", "s1b", "b1"), ("p2", "s2", "b2")).toDF("itemid", "itemskuid", "similargrouplevel").write.parquet(dir.resolve("options").toString)
    MainClassRevised.main(Array(argument("GenerateHistoricalSales", dir, dir, inputs = Map("product_option_mapper" -> "options",
      "daysToMonthMap" -> "daysToMonthMap", "interactionsDB" -> "interactions"), methodArgs = Map("brick_id_list" -> "b1"))))
    // Each checkout has quantity 1, so each month's sales are 1.0 even though p1 has two SKU rows.
    assertEquals(Set(("2024-02", 1.0), ("2024-03", 1.0)), parquet(dir.resolve("monthlySales")).select("month", "sales")
      .as[(String, Double)].collect().toSet)
    Seq(("p1", "b1", "nike")).toDF("productid", "similargrouplevel", "brandname").write.parquet(dir.resolve("brands").toString)
    MainClassRevised.main(Array(argument("DeriveProductShareInBrand", dir, dir, inputs = Map("monthly_sales" -> "monthlySales",
      "product_attributes" -> "brands"))))
    // p1 is the brand's only product, so its share of the brand's sales is 1.0 in each month.
    assertEquals(Set(("2024-02", 1.0), ("2024-03", 1.0)), parquet(dir.resolve("ProductShareInBrand")).select("month", "salesShare")
      .as[(String, Double)].collect().toSet)

    Seq(("p1", 450.0), ("p2", 1200.0), ("p3", 9000.0), ("p4", 500.5)).toDF("productid", "price").write.parquet(dir.resolve("weighted").toString)
    MainClassRevised.main(Array(argument("DerivePriceBucket", dir, dir, inputs = Map("weighted_attribute_product" -> "weighted"))))
    // Expected buckets: 450 gives 1, 500.5 gives 2, 1200 gives 3 and 9000 gives 6.
    assertEquals(Map("p1" -> 1, "p2" -> 3, "p3" -> 6, "p4" -> 2), parquet(dir.resolve("priceBucket")).select("productid", "pricebucket")
      .as[(String, Int)].collect().toMap)

    // Sales of 3, 6 and 9 sit at monthsInHis 0, 1 and 2.
    Seq((0, 3.0), (1, 6.0), (2, 9.0)).toDF("monthsInHis", "sales").selectExpr("'s1' as productsku", "*")
      .write.parquet(dir.resolve("skuMonthlySales").toString)
    MainClassRevised.main(Array(argument("GenerateHeuristicPredictions", dir, dir, inputs = Map("monthlySales" -> "skuMonthlySales"))))
    // The last-month prediction takes monthsInHis 0 alone: 3.0.
    assertEquals(Seq(3.0), parquet(dir.resolve("lastMonthHeuristicPredictions")).select("predicted").as[Double].collect().toSeq)
    // The three-month prediction averages all three: (3 + 6 + 9) / 3 = 6.0.
    assertEquals(Seq(6.0), parquet(dir.resolve("last3MonthsHeuristicPredictions")).select("predicted").as[Double].collect().toSeq)

    Seq(("p1", 11.0), ("p2", 9.0)).toDF("productid", "predictionyQuantity").write.parquet(dir.resolve("pred").toString)
    Seq(("p1", 8.0), ("p2", 8.0)).toDF("productid", "yQuantity").write.parquet(dir.resolve("ytest").toString)
    Seq(("q1", "p1"), ("q1", "p2")).toDF("query", "productid").write.parquet(dir.resolve("queries").toString)
    MainClassRevised.main(Array(argument("GetAggregatedPrediction", dir, dir,
      inputs = Map("prediction_path" -> "pred", "y_test_path" -> "ytest", "query_product_path" -> "queries"))))
    // q1 predicts 11 + 9 = 20 against 8 + 8 = 16 actual, and |20 - 16| / 16 is 25 percent.
    assertEquals(Seq(("q1", "25.0")), csv(dir.resolve("error_path")).select("query", "error").as[(String, String)].collect().toSeq)
    // p1's 8 lies outside 11 +- 2, p2's inside 9 +- 2
    Seq(("p1", 1.0), ("p2", 1.0)).toDF("productid", "stddevSales").write.parquet(dir.resolve("salesStats").toString)
    MainClassRevised.main(Array(argument("GetProductLevelHitRate", dir, dir,
      inputs = Map("predictionPath" -> "pred", "actualPath" -> "ytest", "salesPath" -> "salesStats"))))
    // One hit out of two products gives the stored string 0.5.
    assertEquals("0.5", HdfsUtils.getObject[String](dir.resolve("hitRatePath").toString))

    // the catalogue details go to the PostgreSQL on this machine
    val postgres = "jdbc:postgresql://localhost:5432/assortmentdb?user=obelisk&password=obelisk"
    Seq(("p1", "830216013", 499.5, 999.4), ("p2", "b2", 10.2, 20.0)).toDF("productid", "similargrouplevel", "price", "mrp")
      .write.parquet(dir.resolve("attributes").toString)
    // attributeColumns names the parquet columns carried into the productdetails table of the
    // local database.
    MainClassRevised.main(Array(argument("GenerateProductCatalogDetails", dir, dir, inputs = Map("productAttributes" -> "attributes",
      "product_option_mapper" -> "options"), methodArgs = Map("attributeColumns" -> "productid,similargrouplevel,price,mrp",
      "productDetailsTable" -> "productdetails", "postgres_connection_url" -> postgres))))
    // Prices come back as integers, 499.5 as 500 and 10.2 as 10; p1's group is expected to yield
    // the category men-shirts and p2's b2 none.
    assertEquals(Set(("p1", 500, "men-shirts"), ("p2", 10, null)), spark.read.format("jdbc").option("url", postgres)
      .option("dbtable", "productdetails").load().select("productid", "price", "category").as[(String, Int, String)].collect().toSet)
  }

  /**
   * PLP chain: the DAG's init date, the metrics for that date, product attributes and the visual
   * dashboard for a shown ranking, then the A/B DAG's init date.
   */
  @Test def plpDagMetricsAttributesAndVisualDashboard(): Unit = {
    val dir = tempDir("uc-plp")
    new java.io.File(dir.resolve("PLPHistory/2024-03-10").toString).mkdirs()
    // With only the history folder made above present, the stored init date is expected two days
    // before it.
    MainClassRevised.main(Array(argument("InitializeDAG", dir, dir, methodArgs = Map("baseDir" -> dir.toString))))
    assertEquals("2024-03-08", HdfsUtils.getObject[String](PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_))
    ajioMetricsData(dir, "2024-03-08")
    // The cluster mapping for the metrics date puts u1 in cluster1 under the segment algorithm.
    put(Seq(("u1", "cluster1", "AjioPremiumClusteringlr")).toDF("userid", "clusterid", "algorithm"),
      dir.resolve("PLPHistory/2024-03-08/UserClusterMapping").toString)
    MainClassRevised.main(Array(argument("GenerateAjioMetrics", dir, dir, methodArgs = Map("baseDir" -> dir.toString,
      "segmentalgos" -> "AjioPremiumClusteringlr", "globalalgos" -> "boostingScore_rilfnl"))))
    // cluster1's ranking holds p1 and p2: booked revenue of 200 + 100 = 300 over 10 + 5 = 15 PLP
    // views gives 20.0.
    assertEquals(Seq(20.0), revenuePerImpression(dir.resolve("PLPResultsEvaluation/2024-03-08/AjioMetrics")))

    // the ranking shown on 2024-03-10: its products' attributes, then the visual dashboard pushed to the local MariaDB
    val shown = dir.resolve("PLPHistory/2024-03-10")
    put(Seq(("p1", 1), ("p3", 2)).toDF("productid", "productrank").selectExpr("*", "'cluster1' as clusterid",
      "'AjioPremiumClusteringlr' as algorithm", "'rilfnl' as store", "'b1' as brickid"), shown.resolve("StoreLevelPLPRanking").toString)
    put(Seq(("u1", "cluster1", "AjioPremiumClusteringlr")).toDF("userid", "clusterid", "algorithm"), shown.resolve("UserClusterMapping").toString)
    // p1's title runs past fifty characters to test truncation; p3 has no discount row.
    put(Seq(("p1", "b1", "red", "Nike", "A very long product title that runs well past fifty characters"), ("p3", "b1", "blue", "Puma", "Cap"))
      .toDF("itemid", "similargrouplevel", "color", "brandname", "title"), Constants.PRODUCTS_LEGOS_PATH)
    put(Seq(("men", "foot", "shoes", "b1")).toDF("l1name", "l2name", "brickname", "similargrouplevel"), Constants.BRICK_DETAILS_LEGOS_PATH)
    put(Seq(("p1", "img1"), ("p3", "img3")).toDF("pcode", "imgcode"), Constants.PRODUCTS_IMAGE_URLS_PATH)
    put(Seq(("p1", "2024-03-05", 1000.0, 0.2)).toDF("productid", "date", "mrp", "discount"), "/data/ecomm/ajio/processed/DiscountPerDay")
    val plpArgs = Map("baseDir" -> dir.toString, "dateWhenPLPRankingIsShown" -> "2024-03-10")
    MainClassRevised.main(Array(argument("ReformatProductAttributes", dir, dir, methodArgs = plpArgs)))
    // Titles keep 47 characters plus "...", and Attribute2 carries p1's mrp of 1000.0, while p3,
    // with no discount row, gets 0.0.
    assertEquals(Set(("p1", "A very long product title that runs well past f...", "1000.0"), ("p3", "Cap", "0.0")),
      csv(dir.resolve("output/plp/PLPProductAttributes")).select("ProductID", "ProductName", "Attribute2")
        .as[(String, String, String)].collect().toSet)

    val mysql = "jdbc:mysql://localhost:3306/dashboard?user=obelisk&password=obelisk&useSSL=false"
    // The dashboard goes through JDBC to the table named here; algoName selects the algorithm
    // whose ranking is laid out.
    MainClassRevised.main(Array(argument("VisualDashBoard", dir, dir, methodArgs = plpArgs ++ Map("mysql_connection_uri" -> mysql,
      "plp_dashboard_table" -> "plpVisualDashboard", "algoName" -> "AjioPremiumClusteringlr"))))
    // Row 1 of cluster1 lays the ranking across columns: rank 1 p1 in the first and rank 2 p3 in
    // the second.
    assertEquals(Seq(("p1", "p3")), spark.read.format("jdbc").option("url", mysql).option("dbtable", "plpVisualDashboard").load()
      .filter($"UserSegment" === "cluster1" && $"RowNumber" === 1).select("ProductIDColumn1", "ProductIDColumn2")
      .as[(String, String)].collect().toSeq)
    MainClassRevised.main(Array(argument("InitializeDAGABExp", dir, dir, methodArgs = Map("plpRankingPath" -> dir.toString))))
    // From the same history folder, the A/B DAG's init date is expected three days before it.
    assertEquals("2024-03-07", HdfsUtils.getObject[String](PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_))
  }

  /**
   * A/B chain: init date, user clusters from experiment groups, rankings from solr scores,
   * store-level rankings, then premium-share, revenue and correlation metrics.
   */
  @Test def plpABExpUserClustersRankingAndStoreLevel(): Unit = {
    val dir = tempDir("uc-abexp")
    // the A/B DAG alone: no date file of the other PLP DAG (InitializeDAG's, written by another test)
    HdfsUtils.delete(PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_)
    new java.io.File(dir.resolve("PLPHistory/2024-03-10").toString).mkdirs()
    // The expected init date, three days before the history folder, names the experiment-group and
    // mapping folders below.
    MainClassRevised.main(Array(argument("InitializeDAGABExp", dir, dir, methodArgs = Map("plpRankingPath" -> dir.toString))))

    put(Seq(("e1", "u1"), ("e2", "u2"), ("e3", "u3")).toDF("encryptedid", "userid"), Constants.USER_MASTER_PATH)
    // The experiment-group folder is partitioned by that same date; the cohort values differ in
    // case between rows.
    put(Seq(("e1", "Premium", "couture_relevancy_test"), ("e2", "regular", "couture_relevancy_control"),
      ("e3", "premium", "couture_relevancy_control")).toDF("encryptedid", "customercohort", "productExpGrp"),
      dir.resolve("expgrp/date=2024-03-07").toString)
    MainClassRevised.main(Array(argument("DeriveUserClusters", dir, dir, inputs = Map("plp_exp_grp" -> "expgrp"),
      methodArgs = Map("baseDir" -> dir.toString))))
    val mapping = parquet(dir.resolve("PLPHistory/2024-03-07/UserClusterMapping"))
    // Of the three users, only u3, premium in the control group, is expected in cluster1 of the
    // premium-experiment algorithm.
    assertEquals(Seq("u3"), mapping.filter($"algorithm" === "boostingScore_rilfnl_premiumcustexp" && $"clusterid" === "cluster1")
      .select("userid").as[String].collect().toSeq)

    put(Seq(("p1", "b1", "c1", "Nike"), ("p2", "b1", "c1", "Puma")).toDF("itemid", "similargrouplevel", "catalogid", "brandname"),
      Constants.PRODUCTS_LEGOS_PATH)
    // Store s1 sells catalog c1, which holds both products.
    put(Seq(("s1", "c1")).toDF("store", "catalogid"), "/data/ecomm/examplestore/processed/storeCatalog")
    // Solr scores are keyed by colorGroup_string, with one score column per algorithm.
    put(Seq(("p1", 0.9, 0.2, 0.3), ("p2", 0.1, 0.8, 0.6)).toDF("colorGroup_string", "boostingScore_rilfnl_premiumcustexp",
      "boostingScore_rilfnl_couture_model", "boostingScore_rilfnl"), dir.resolve("solr/date=2024-03-09").toString)
    put(Seq(("p1", 0.4, "cluster0"), ("p2", 0.6, "cluster0"), ("p1", 0.5, "cluster1"), ("p2", 0.5, "cluster1"))
      .toDF("productid", "prediction", "clusterid").selectExpr("*", "'AjioPremiumClusteringlr' as algorithm", "'b1' as brickid"),
      dir.resolve("ajio/PLPHistory/2024-03-09/PLPRanking").toString)
    // plpRankingPath points at the subfolder holding the segment ranking above, and solrDataPath
    // at the score folders.
    MainClassRevised.main(Array(argument("DerivePLPRankingABExp", dir, dir, methodArgs = Map("baseDir" -> dir.toString,
      "plpRankingPath" -> dir.resolve("ajio").toString, "solrDataPath" -> dir.resolve("solr").toString))))
    MainClassRevised.main(Array(argument("GenerateStoreLevelPLPABExp", dir, dir, methodArgs = Map("baseDir" -> dir.toString))))
    // the global algorithm ranks by 1 - solr score: p2 (0.6) first
    assertEquals(Map("p2" -> 1.0, "p1" -> 0.0), parquet(dir.resolve("PLPHistory/2024-03-09/StoreLevelPLPRanking"))
      .filter($"algorithm" === "boostingScore_rilfnl" && $"store" === "s1").select("productid", "score").as[(String, Double)].collect().toMap)

    put(Seq(("men", "foot", "shoes", "b1")).toDF("l1name", "l2name", "brickname", "similargrouplevel"), Constants.BRICK_DETAILS_LEGOS_PATH)
    // The premium brand list is in lower case, and p1's brand is expected to match it.
    write(java.nio.file.Paths.get("/data/ecomm/shopco/metadata/premiumbrands.csv"), "brandname\nnike\n")
    MainClassRevised.main(Array(argument("GenerateEvaluationMetricsABExp", dir, dir, methodArgs = Map("baseDir" -> dir.toString))))
    // One premium product within the first 100 ranks gives a fraction of 1 / 100 = 0.01.
    assertEquals(Seq((1L, 0.01)), spark.read.option("header", "true").option("inferSchema", "true")
      .csv(dir.resolve("PLPResultsEvaluation/2024-03-09/RankingComparisonMetrics/FractionPremiumProducts").toString)
      .filter($"algorithm" === "boostingScore_rilfnl" && $"rankLimit" === 100)
      .select($"PremiumProductCount".cast("long"), $"FractionPremiumProducts".cast("double")).as[(Long, Double)].collect().toSeq)

    // the metrics of the experiment day read its user clusters and the ranking shown that day
    ajioMetricsData(dir, "2024-03-07")
    MainClassRevised.main(Array(argument("GenerateAjioMetricsABExp", dir, dir, methodArgs = Map("baseDir" -> dir.toString,
      "segmentalgos" -> "AjioPremiumClusteringlr", "globalalgos" -> "boostingScore_rilfnl"))))
    // The same inputs as for GenerateAjioMetrics give the same 20.0 on the experiment day.
    assertEquals(Seq(20.0), revenuePerImpression(dir.resolve("PLPResultsEvaluation/2024-03-07/AjioMetrics")))
    MainClassRevised.main(Array(argument("GenerateCorrelationMetricsABExp", dir, dir, methodArgs = Map("baseDir" -> dir.toString,
      "segmentalgos" -> "AjioPremiumClusteringlr"))))
    // cluster1's correlations compare the predicted rank with both actual ranks, by revenue and by
    // sales per view.
    assertEquals(Set(("ActualRankByRevenuePerView", "PredictedRank"), ("ActualRankBySalesPerView", "PredictedRank")),
      csv(dir.resolve("PLPResultsEvaluation/2024-03-07/CorrelationMetrics/correlations")).filter($"clusterid" === "cluster1")
        .select("Column1", "Column2").as[(String, String)].collect().toSet)
  }

  /** The ranking shown on date, its checkouts and its PLP views and clicks, read by GenerateAjioMetrics. */
  private def ajioMetricsData(dir: Path, date: String): Unit = {
    // cluster1 ranks p1 then p2 under the segment algorithm, and cluster0 holds p2 under the
    // global one.
    put(Seq(("p1", "cluster1", "AjioPremiumClusteringlr", 1), ("p2", "cluster1", "AjioPremiumClusteringlr", 2),
      ("p2", "cluster0", "boostingScore_rilfnl", 1))
      .toDF("productid", "clusterid", "algorithm", "productrank"), dir.resolve(s"PLPHistory/$date/PLPRanking").toString)
    // Two checkouts by u1 on the given date, booking 200 and 100.
    put(Seq(("u1", "p1", date, 2, 200.0, "Checkout", "new", "o1", 0.0, 1000.0, date + "T10:00:00.000"),
      ("u1", "p2", date, 1, 100.0, "Checkout", "new", "o2", 0.0, 500.0, date + "T11:00:00.000")).toDF("userid", "productid",
      "date", "quantity", "booked_rev", "event", "purchase", "interactionid", "promotionaldiscount", "mrp", "DateTime"),
      Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // PLP views and clicks per cluster; the processed data below also gives p2 views without a
    // cluster.
    put(Seq(("p1", date, "cluster1", 10, 4), ("p2", date, "cluster1", 5, 1)).toDF("productid", "date", "clusterid", "PLPViewsPerDay", "PLPClicksPerDay"),
      Constants.GA_COHORT_VISIBILITY_LEGOS)
    put(Seq(("p2", date, 20, 5)).toDF("productid", "date", "PLPViewsPerDay", "PLPClicksPerDay"), Constants.PROCESSED_GA_DATA)
  }

  /**
   * Revenue per PLP impression of the segment algorithm's cluster1 rows, cast from the CSV's
   * strings.
   */
  private def revenuePerImpression(metrics: Path): Seq[Double] = csv(metrics)
    .filter($"algorithm" === "AjioPremiumClusteringlr" && $"clusterid" === "cluster1")
    .select($"Revenue_Per_PLP_Impression".cast("double")).as[Double].collect().toSeq
}
