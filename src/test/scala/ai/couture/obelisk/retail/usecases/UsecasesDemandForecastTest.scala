/*
 * Chains demand-forecast routes of MainClassRevised on small hand-built frames and checks each
 * result against numbers traced by hand, from sales statistics and error metrics through
 * bucketing, ARIMA, top-down splits and feature windows to a dashboard. Inputs are written with
 * put into a per-test temp folder or onto shared Constants paths. run then calls a route with that
 * folder as both input and output root, so a name one route writes can be passed as an input name
 * to the next. Every test clears the Spark cache first, since routes may hold frames read from
 * fixed paths that other tests overwrite.
 */
package ai.couture.obelisk.retail.usecases

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.apache.spark.sql.DataFrame
import org.junit.Assert.assertEquals
import org.junit.Test

/** The demand-forecast routes of MainClassRevised not run by UsecasesMainClassRevisedTest, chained as a run would. */
class UsecasesDemandForecastTest {
  import spark.implicits._

  /**
   * Writes with mode overwrite, so the same folder or shared Constants path can be rewritten by a
   * later test or a second run without failing.
   */
  private def put(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)
  /**
   * Header CSV with no schema inference: every column is a string, hence the casts and string
   * tuples in the CSV assertions.
   */
  private def csv(path: Path): DataFrame = spark.read.option("header", "true").csv(path.toString)
  /**
   * Passes dir as both input and output root; the map values given here are folder names under
   * dir, except EnsemblePredictions' absolute paths.
   */
  private def run(methodID: String, dir: Path, inputs: Map[String, String] = Map.empty, outputs: Map[String, String] = Map.empty,
                  methodArgs: Map[String, String] = Map.empty): Unit =
    MainClassRevised.main(Array(argument(methodID, dir, dir, inputs, outputs, methodArgs)))

  /**
   * Runs statistics, standardised predictions, actual targets and product and query metrics in
   * turn, each reading what the one before wrote into dir.
   */
  @Test def statisticsStandardisedPredictionsActualsAndMetrics(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-metrics")
    // s1 sells 2 in January and 4 in February: mean 3, sample deviation sqrt(2)
    val interactions = Seq(("2023-01-05", "p1", "s1", 2), ("2023-02-07", "p1", "s1", 4), ("2023-02-08", "p2", "s2", 0))
      .toDF("date", "productid", "productsku", "quantity").selectExpr("*", "'u1' as userid", "'Checkout' as event", "'new' as purchase")
    put(interactions, dir.resolve("interactions").toString)
    run("GenerateDataStatistics", dir, inputs = Map("interactions_db" -> "interactions"))
    // s2 is absent from the statistics because its only row sells 0.
    assertEquals(Seq(("s1", 3.0, math.sqrt(2))), parquet(dir.resolve("StatisticsDF")).select("productsku", "avgSales", "stdDevSales")
      .as[(String, Double, Double)].collect().toSeq)

    // s9 has no statistics row and predicts -1, to show clipping and a missing bound.
    put(Seq(("2023-03-01", "ets", "s1", 5.0), ("2023-03-01", "ets", "s9", -1.0)).toDF("date", "algorithm", "productsku", "predicted"),
      dir.resolve("predicted").toString)
    put(Seq(("s1", "b1")).toDF("productsku", "similargrouplevel"), dir.resolve("brickMap").toString)
    // n_month_prediction is copied into the month column of every output row.
    run("StandardizePredictions", dir, inputs = Map("predicted_df" -> "predicted", "product_brick_map" -> "brickMap",
      "statistics_df" -> "StatisticsDF"), methodArgs = Map("n_month_prediction" -> "m1"))
    // s1's upper bound is its prediction plus two standard deviations, 5 + 2 × sqrt(2); s9's
    // negative prediction is raised to 0 and, lacking statistics, gets a null bound.
    assertEquals(Map("s1" -> (5.0, 5 + 2 * math.sqrt(2), "m1"), "s9" -> (0.0, null, "m1")), parquet(dir.resolve("StandardPredictedDF"))
      .select("productsku", "predicted", "upperBound", "month").collect().map(r => r.getString(0) -> (r.get(1), r.get(2), r.get(3))).toMap)

    // actual March sales: p1 8, p2 1 (the zero-quantity and PDPView rows do not count)
    put(Seq(("2023-03-02", "p1", "s1", 8, "Checkout"), ("2023-03-03", "p2", "s2", 1, "Checkout"), ("2023-03-03", "p2", "s2", 5, "PDPView"),
      ("2023-04-03", "p2", "s2", 5, "Checkout")).toDF("date", "productid", "productsku", "quantity", "event")
      .selectExpr("*", "'u1' as userid"), Constants.DB_PRODUCT_INTERACTIONS_PATH)
    // ComputeActualTarget and both metric routes use this same window.
    val march = Map("predictions_start_date" -> "2023-03-01", "predictions_end_date" -> "2023-03-31")
    // No input map: the route reads the interactions just written to the shared Constants path,
    // and the April sale falls outside the window.
    run("ComputeActualTarget", dir, methodArgs = march)
    // actual comes back as a long, the summed quantity.
    assertEquals(Map("p1" -> 8L, "p2" -> 1L), parquet(dir.resolve("actualProductSales")).select("productid", "actual")
      .as[(String, Long)].collect().toMap)

    // p1's 8 lies inside 4..10, p2's 1 outside 2..6: rmse sqrt((4 + 9) / 2), hit rate 0.5
    put(Seq(("p1", 6.0, 4.0, 10.0), ("p2", 4.0, 2.0, 6.0)).toDF("productid", "predicted", "lowerBound", "upperBound")
      .selectExpr("'2023-03-01' as date", "*", "'b1' as similargrouplevel", "'ets' as algorithm"), dir.resolve("productPredictions").toString)
    // Brick, option and attribute tables let the metrics route attach brick, sku and brand to each
    // product.
    put(Seq(("l1", "l2", "b1")).toDF("l1code", "l2code", "similargrouplevel"), dir.resolve("bricks").toString)
    put(Seq(("p1", "s1"), ("p2", "s2")).toDF("itemid", "itemskuid"), dir.resolve("options").toString)
    put(Seq(("p1", "nike"), ("p2", "puma")).toDF("itemid", "brandname"), dir.resolve("attributes").toString)
    run("ComputeMetricsProduct", dir, inputs = Map("product_predictions_path" -> "productPredictions", "actual_target_path" -> "actualProductSales",
      "brick_details" -> "bricks", "product_option_mapper" -> "options", "product_attributes_path" -> "attributes"), methodArgs = march)
    // Column names with spaces need backticks; the values are cast because the CSV holds strings.
    val global = csv(dir.resolve("product/percentileMetrics")).filter($"metricsLevel" === "Global")
      .select($"`rmse 100.0 percentile`".cast("double"), $"`hitRate 100.0 percentile`".cast("double")).as[(Double, Double)].collect().toSeq
    assertEquals(Seq((math.sqrt(6.5), 0.5)), global)

    // query q1 (p1 and p2) predicted 10 against actual 9
    put(Seq(("2023-03-01", "q1", "b1", 10.0, 8.0, 12.0, "ets")).toDF("date", "query", "similargrouplevel", "predicted", "lowerBound",
      "upperBound", "algorithm"), dir.resolve("queryPredictions").toString)
    // q1's actual is the sum of its products' actuals, 8 + 1 = 9.
    put(Seq(("q1", "b1", "p1"), ("q1", "b1", "p2")).toDF("query", "similargrouplevel", "productid"), dir.resolve("queryProducts").toString)
    run("ComputeMetricsQuery", dir, inputs = Map("query_predictions_path" -> "queryPredictions", "query_product_map_path" -> "queryProducts",
      "product_actual_path" -> "actualProductSales", "brick_details" -> "bricks"), methodArgs = march)
    // At brick level q1 alone gives rmse |10 - 9| = 1 and a hit rate of 1, as 9 lies inside 8..12.
    assertEquals(Seq((1.0, 1.0)), csv(dir.resolve("query/percentileMetrics")).filter($"metricsLevel" === "Brick")
      .select($"`rmse 100.0 percentile`".cast("double"), $"`hitRate 100.0 percentile`".cast("double")).as[(Double, Double)].collect().toSeq)
  }

  /**
   * Runs time-series splitting, bucket mapping, ARIMA train data and output handling, prediction
   * analysis and query-product maps.
   */
  @Test def bucketsArimaRmseAndQueryProducts(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-arima")
    // target buckets [1e-30, 20) -> 1, [20, 68) -> 2 ...; the zero-sales day is sampled away; price is log10(1 + price)
    put(Seq(("2023-03-01", "s1", 2.0), ("2023-04-01", "s1", 4.0), ("2023-04-01", "s2", 30.0), ("2023-04-02", "s3", 0.0), ("2023-05-15", "s1", 70.0),
      ("2023-07-01", "s1", 130.0)).toDF("date", "productsku", "sales").selectExpr("*", "'b1' as similargrouplevel", "99.0 as price"),
      dir.resolve("temporal").toString)
    // sample_size_zero_sales 0.0 keeps none of the zero-sales rows, and log_10 is applied to price
    // only: log10(1 + 99) = 2.
    run("NormalizeAndSplitTimeSeries", dir, inputs = Map("processed_temporal_features" -> "temporal"), methodArgs = Map(
      "sample_size_zero_sales" -> "0.0", "apply_func_keys_non_lagged" -> "log_10", "apply_func_values_non_lagged" -> "price"))
    // Train holds the three earliest non-zero rows: 2 and 4 in bucket 1, 30 in bucket 2.
    assertEquals(Seq((2.0, 1, 2.0), (4.0, 1, 2.0), (30.0, 2, 2.0)), parquet(dir.resolve("Train")).orderBy("sales")
      .select("sales", "targetBucket", "price").as[(Double, Int, Double)].collect().toSeq)
    // Val holds the 70-sales row, bucket 3 since 70 is at least 68.
    assertEquals(Seq(3), parquet(dir.resolve("Val")).select("targetBucket").as[Int].collect().toSeq)
    // Test holds the last row, 130, in bucket 4.
    assertEquals(Seq(4), parquet(dir.resolve("Test")).select("targetBucket").as[Int].collect().toSeq)

    // s3's bucket 7 has no training rows.
    put(Seq(("s1", 2), ("s2", 1), ("s3", 7)).toDF("productsku", "predictedBucket"), dir.resolve("buckets").toString)
    run("MapBucketsToRegressionTargets", dir, inputs = Map("train_ds" -> "Train", "predicted_buckets" -> "buckets"))
    // s2's 3.0 is the mean of bucket 1's training targets 2 and 4, s1 gets bucket 2's only target
    // 30, and s3 drops out.
    assertEquals(Map("s1" -> 30.0, "s2" -> 3.0), parquet(dir.resolve("Predictions")).select("productsku", "predicted")
      .as[(String, Double)].collect().toMap)

    // p2 sold nothing in 2023-02: ARIMA trains on a 0 there
    put(Seq(("p1", "2023-02", 0, 3.0), ("p1", "2023-01", 1, 1.0), ("p2", "2023-01", 1, 2.0), ("p1", "2022-01", 13, 5.0))
      .toDF("productid", "month", "monthsInHis", "sales"), dir.resolve("monthlySales").toString)
    // numMonths 2 keeps monthsInHis 0 and 1: p1's row 13 months back is dropped and p2's missing
    // latest month is filled with 0.
    run("GenerateTrainDataArima", dir, inputs = Map("monthly_historical_sales_path" -> "monthlySales"), methodArgs = Map("numMonths" -> "2"))
    assertEquals(Set(("p1", "2023-02", 3.0), ("p1", "2023-01", 1.0), ("p2", "2023-02", 0.0), ("p2", "2023-01", 2.0)),
      parquet(dir.resolve("Arima/train")).select("productid", "month", "sales").as[(String, String, Double)].collect().toSet)

    // AutoARIMA forecasts 4 with a 95% band of 1..9; AutoETS forecasts -2 and has no band columns.
    put(Seq(("p1", "2023-03-01 00:00:00", 4.0, -2.0, 1.0, 9.0)).toDF("productid", "ds", "AutoARIMA", "AutoETS", "AutoARIMA-lo-95", "AutoARIMA-hi-95")
      .selectExpr("productid", "cast(ds as timestamp) as ds", "AutoARIMA", "AutoETS", "`AutoARIMA-lo-95`", "`AutoARIMA-hi-95`"),
      dir.resolve("arimaOut").toString)
    put(Seq(("b1", "p1")).toDF("similargrouplevel", "productid"), dir.resolve("attributes").toString)
    put(Seq(("p1", 1.5)).toDF("productid", "stdDevSales"), dir.resolve("avgStd").toString)
    // The expected rows carry month m1 for the single forecast timestamp and AutoARIMA's
    // lowerBound 1.0 from its lo-95 column; AutoETS and the ensemble end with lowerBound 0.
    run("TransformArimaOutput", dir, inputs = Map("predictions" -> "arimaOut", "product_attributes" -> "attributes", "avg_std_df" -> "avgStd"))
    // AutoETS's negative forecast counts as 0; the ensemble is the mean of both
    assertEquals(Map("AutoARIMA" -> (4.0, 1.0), "AutoETS" -> (0.0, 0.0), "Arima Ensemble [Avg]" -> (2.0, 0.0)),
      parquet(dir.resolve("predictions")).filter($"month" === "m1" && $"similargrouplevel" === "b1")
        .select($"algorithm", $"predicted".cast("double"), $"lowerBound".cast("double")).as[(String, Double, Double)].collect()
        .map(r => r._1 -> (r._2, r._3)).toMap)

    // test rmse over brick and title: (5 + 1 predicted, 4 + 4 actual) -> 2; train: 4 predicted, 2 actual -> 2
    put(Seq(("p1", 5.0), ("p2", 1.0)).toDF("productid", "predictionyQuantity"), dir.resolve("pred").toString)
    put(Seq(("p1", 4.0), ("p2", 4.0)).toDF("productid", "yQuantity"), dir.resolve("ytest").toString)
    put(Seq(("p1", 1.0), ("p2", 3.0)).toDF("productid", "predictionyQuantity"), dir.resolve("trainPred").toString)
    put(Seq(("p1", 2.0), ("p2", 0.0)).toDF("productid", "yQuantity"), dir.resolve("ytrain").toString)
    put(Seq(("p1", "b1", "shirt"), ("p2", "b1", "shirt")).toDF("itemid", "similargrouplevel", "title"), dir.resolve("titles").toString)
    run("GetPredictionAnalysis", dir, inputs = Map("prediction_path" -> "pred", "y_test_path" -> "ytest", "y_train_path" -> "ytrain",
      "y_train_prediction_path" -> "trainPred", "product_attributes_path" -> "titles"))
    // Scores are stored as string objects, so they compare as "2.0"; per-product errors of 1 and 3
    // would give sqrt(5) instead, so the 2.0 shows the brick-and-title grouping.
    assertEquals("2.0", HdfsUtils.getObject[String](dir.resolve("rmse_score_path").toString))
    assertEquals("2.0", HdfsUtils.getObject[String](dir.resolve("rmse_train_score_path").toString))

    // l1name decides which query file a brick's queries go to.
    put(Seq(("Men", "Shirts", "b1"), ("Women", "Kurtas", "b2")).toDF("l1name", "brickname", "similargrouplevel"), Constants.BRICK_DETAILS_LEGOS_PATH)
    put(Seq(("p1", "b1"), ("p2", "b2"), ("p3", "b2")).toDF("itemid", "similargrouplevel"), Constants.PRODUCTS_LEGOS_PATH)
    // p9 is not among the products, and p2 belongs to b2 though listed under b1's query.
    put(Seq(("b1", "blue shirt", Seq("p1", "p2")), ("b2", "red kurta", Seq("p3", "p9"))).toDF("similargrouplevel", "query", "products"),
      dir.resolve("rawQueries").toString)
    run("GenerateQueryProductMap", dir, inputs = Map("raw_query_product_map_path" -> "rawQueries"))
    // The men file keeps only p1: p2 is dropped from b1's query because the products table puts it
    // in b2.
    assertEquals(Seq(("blue shirt", "p1")), parquet(dir.resolve("men_queries_product_map_path")).select("query", "productid")
      .as[(String, String)].collect().toSeq)
    // The women file keeps p3; p9, unknown to the products table, is dropped.
    assertEquals(Seq(("red kurta", "p3")), parquet(dir.resolve("women_queries_product_map_path")).select("query", "productid")
      .as[(String, String)].collect().toSeq)
  }

  /**
   * Runs brick-level datasets, brick filtering, bucket-scaled prediction files and hit rates.
   */
  @Test def brickDatasetBrickFilterPredictionFileAndHitRates(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-brick")
    // The December row lies before the train window and does not count.
    put(Seq(("p1", "2023-01", 2.0), ("p2", "2023-01", 3.0), ("p1", "2022-12", 7.0)).toDF("productid", "month", "sales"), dir.resolve("monthlySales").toString)
    put(Seq(("p1", "b1"), ("p2", "b1"), ("p3", "b2")).toDF("itemid", "similargrouplevel").selectExpr("itemid as productid", "*"),
      dir.resolve("attributes").toString)
    put(Seq(("2023-01-05", "EOSS")).toDF("date", "eventType").selectExpr("to_date(date) as date", "eventType"), dir.resolve("saleDates").toString)
    // Train is January and test February, so each monthly sum uses only rows inside its window.
    run("GenerateBrickLevelDataset", dir, inputs = Map("monthly_sales" -> "monthlySales", "product_attributes" -> "attributes",
      "sale_dates" -> "saleDates"), methodArgs = Map("train_start_date" -> "2023-01-01", "train_end_date" -> "2023-01-31",
      "test_start_date" -> "2023-02-01", "test_end_date" -> "2023-02-28"))
    // January: one EOSS day, the other 30 filled as SALE
    assertEquals(Seq(("b1", "2023-01", 5.0, 1L, 30L)), parquet(dir.resolve("train")).select("similargrouplevel", "month", "sales", "EOSS", "SALE")
      .as[(String, String, Double, Long, Long)].collect().toSeq)
    // February has 28 days, none of them in saleDates, so all 28 are SALE.
    assertEquals(Seq(("2023-02", 0L, 28L)), parquet(dir.resolve("test")).select("month", "EOSS", "SALE").as[(String, Long, Long)].collect().toSeq)

    val rows = Seq(("p1", 1.0), ("p3", 2.0)).toDF("productid", "yQuantity")
    // The same two rows serve as every input, so the brick filter alone decides what remains.
    for (name <- Seq("trainX", "testX", "testY", "normTrain", "normTest")) put(rows, dir.resolve(name).toString)
    put(Seq(("Men", "Shirts", "b1"), ("Women", "Kurtas", "b2")).toDF("l1name", "brickname", "similargrouplevel"), dir.resolve("bricks").toString)
    run("GetBrickWiseData", dir, inputs = Map("train_path" -> "trainX", "test_path" -> "testX", "test_y_data_path" -> "testY",
      "normalise_train_path" -> "normTrain", "normalise_test_path" -> "normTest", "product_attributes_path" -> "attributes",
      "brick_details_path" -> "bricks"))
    // Only p1 remains in each filtered output: p3's brick b2 is dropped.
    for (name <- Seq("filtered_train_path", "filtered_test_y_path", "normalised_filtered_test_path"))
      assertEquals(Seq("p1"), parquet(dir.resolve(name)).select("productid").as[String].collect().toSeq)

    // a bucket's prediction scales between its smallest and largest training target
    write(dir.resolve("menOut/part.csv"), "productsku,predictions,bucket\ns1,0.5,1\n")
    // s2 predicts 0.0 in bucket 2, whose training targets run from 1 to 3, giving 1.0.
    write(dir.resolve("womenOut/part.csv"), "productsku,predictions,bucket\ns2,0.0,2\n")
    // m1 maps to the date written on each prediction row.
    write(dir.resolve("monthDate/part.csv"), "month,date\nm1,2023-03-01\n")
    // Bucket 1's training targets span 2 to 10, so s1's 0.5 becomes 2 + 0.5 × (10 - 2) = 6.
    put(Seq((1, 2.0), (1, 10.0)).toDF("productBucket", "yQuantity"), dir.resolve("menTrain").toString)
    put(Seq((2, 1.0), (2, 3.0)).toDF("productBucket", "yQuantity"), dir.resolve("womenTrain").toString)
    run("CreatePredictionsFile", dir, inputs = Map("model_output_men" -> "menOut", "model_output_women" -> "womenOut",
      "bucketized_train_men" -> "menTrain", "bucketized_train_women" -> "womenTrain", "month_date_map" -> "monthDate"))
    assertEquals(Set(("2023-03-01", "s1", 6.0), ("2023-03-01", "s2", 1.0)), parquet(dir.resolve("predictionFile"))
      .select("date", "productsku", "predicted").as[(String, String, Double)].collect().toSet)

    // q1's history 1,3,1,3,1,3 deviates by 1: a hit lies within the prediction +- 2
    for ((name, prediction) <- Seq("pred1" -> 4, "pred2" -> 2, "pred3" -> 7))
      // The three files predict 4, 2 and 7 for q1 against an actual of 5.
      write(dir.resolve(name + "/part.csv"), s"query,predictionyQuantity,yQuantity,error\nq1,$prediction,5,0\n")
    put(Seq(("q1", "p1", 1.0, 3.0, 1.0, 3.0, 1.0, 3.0)).toDF("query", "productid", "0monthSalesPerLiveDays", "1monthSalesPerLiveDays",
      "2monthSalesPerLiveDays", "3monthSalesPerLiveDays", "4monthSalesPerLiveDays", "5monthSalesPerLiveDays"), dir.resolve("queryHistory").toString)
    run("GetErrorAndHitRate", dir, inputs = Map("prediction1_path" -> "pred1", "prediction2_path" -> "pred2", "prediction3_path" -> "pred3",
      "test_data_path" -> "queryHistory"))
    // Against 5: 4 is off by 1 (hit), 2 by 3 (miss), 7 by 2 (hit, the edge counts); the rates come
    // back from CSV as strings.
    assertEquals(Seq(("1.0", "0.0", "1.0")), csv(dir.resolve("hit_rate_path")).select("Hit Rate 1", "Hit Rate 2", "Hit Rate 3")
      .as[(String, String, String)].collect().toSeq)
  }

  /**
   * Runs the top-down split, the live window dates and two kinds of prediction file.
   */
  @Test def topDownSplitLiveWindowAndPredictionFiles(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-topdown")
    // the latest month's shares split brick b1's 100: nike 75 (all p1), puma 25 (p2 3 : p3 1)
    put(Seq(("b1", "m1", 100.0)).toDF("similargrouplevel", "month", "predicted"), dir.resolve("brickPred").toString)
    // With n_months_avg 1 only the latest month counts: brand shares 3 and 1 give 0.75 and 0.25,
    // and the older month's 9 is ignored.
    put(Seq(("nike", "2023-02", 3.0), ("puma", "2023-02", 1.0), ("puma", "2023-01", 9.0)).toDF("brandname", "month", "salesShare")
      .selectExpr("'b1' as similargrouplevel", "*"), dir.resolve("brandShares").toString)
    // Products split their brand's part by share: p1 is its brand's only product, p2 and p3 split
    // 3 to 1.
    put(Seq(("p1", "nike", 2.0), ("p2", "puma", 3.0), ("p3", "puma", 1.0)).toDF("productid", "brandname", "salesShare")
      .selectExpr("productid", "'b1' as similargrouplevel", "brandname", "'2023-02' as month", "salesShare"), dir.resolve("productShares").toString)
    // monthsInHis 0 marks the latest month.
    put(Seq(("2023-02", 0), ("2023-01", 1)).toDF("month", "monthsInHis"), dir.resolve("daysToMonthMap").toString)
    run("MakeTopDownPrediction", dir, inputs = Map("brick_predictions" -> "brickPred", "brand_shares" -> "brandShares",
      "product_shares" -> "productShares", "days_to_month_map" -> "daysToMonthMap"), methodArgs = Map("n_months_avg" -> "1"))
    // p1 = 75 × 1, p2 = 25 × 3/4 = 18.75, p3 = 25 × 1/4 = 6.25.
    assertEquals(Map("p1" -> 75.0, "p2" -> 18.75, "p3" -> 6.25), parquet(dir.resolve("output/predictions")).filter($"month" === "m1")
      .select("productid", "predicted").as[(String, Double)].collect().toMap)
    assertEquals(Map("nike" -> 75.0, "puma" -> 25.0), parquet(dir.resolve("output/brandPredictions")).select("brandname", "predicted")
      .as[(String, Double)].collect().toMap)

    HdfsUtils.writeObject("2024-03-01", dir.resolve("date").toString, overwrite = true)
    // Without a task argument the dates land under livetest.
    run("GetProductsNDaysLive", dir, inputs = Map("date_folder" -> "date"))
    // x covers a year back from the prediction date and ends two days before it; y starts on the
    // date and ends a month later, less a day.
    assertEquals(Map("dateForWhichPredictionsAreMade" -> "2024-03-01", "xDateStart" -> "2023-03-01", "xDateEnd" -> "2024-02-28",
      "yDateStart" -> "2024-03-01", "yDateEnd" -> "2024-03-31"), parquet(dir.resolve("livetest/dateDf")).as[(String, String)].collect().toMap)

    // p1 sold 1,3,1,3,1,3 in its last six months; p2 nothing
    put(Seq(("p1", 2.0, 1.0, 3.0, 1.0, 3.0, 1.0, 3.0)).toDF("productid", "stddevSales", "0monthSalesPerLiveDays", "1monthSalesPerLiveDays",
      "2monthSalesPerLiveDays", "3monthSalesPerLiveDays", "4monthSalesPerLiveDays", "5monthSalesPerLiveDays"), dir.resolve("sales").toString)
    // p2 has no row in the sales history.
    put(Seq(("p1", 10.0), ("p2", 4.0)).toDF("productid", "predictionyQuantity"), dir.resolve("nnPred").toString)
    // Product level: p1's band is 10 ± 2 × stddevSales = 10 ± 4; p2, missing from sales, is left
    // out.
    run("GeneratePredictionFile", dir, inputs = Map("prediction_path" -> "nnPred", "sales_path" -> "sales"))
    assertEquals(Seq(("p1", 10.0, 6.0, 14.0)), parquet(dir.resolve("final_prediction_path"))
      .select("productid", "predicted", "lowerBound", "upperBound").as[(String, Double, Double, Double)].collect().toSeq)
    put(Seq(("q1", "p1")).toDF("query", "productid"), dir.resolve("queries1").toString)
    put(Seq(("q2", "p2")).toDF("query", "productid"), dir.resolve("queries2").toString)
    // level query writes to the same output folder as the product run.
    run("GeneratePredictionFile", dir, inputs = Map("prediction_path" -> "nnPred", "sales_path" -> "sales",
      "query_product_map_path1" -> "queries1", "query_product_map_path2" -> "queries2"), methodArgs = Map("level" -> "query"))
    // q1's bound uses the sample deviation of p1's six monthly values: mean 2, squared deviations
    // sum to 6, variance 6 / 5; q2's product has no history, so its lower bound equals its
    // prediction 4.
    assertEquals(Map("q1" -> (10.0, 10 - 2 * math.sqrt(6 / 5.0)), "q2" -> (4.0, 4.0)), parquet(dir.resolve("final_prediction_path"))
      .select("query", "predicted", "lowerBound").as[(String, Double, Double)].collect().map(r => r._1 -> (r._2, r._3)).toMap)
  }

  /**
   * Runs monthly GA aggregation, categorical sales shares with price buckets, and train and test
   * targets.
   */
  @Test def monthlyGASalesSharesAndTargets(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-shares")
    put(Seq(("2024-01-05", "2024-01", 0), ("2024-01-20", "2024-01", 0)).toDF("date", "month", "monthsInHis"), dir.resolve("daysToMonthMap").toString)
    // p1's views 10 + 5 = 15 and PDP counts 2 + 2 = 4 sum into its month.
    put(Seq(("p1", "2024-01-05", 10), ("p1", "2024-01-20", 5), ("p2", "2024-01-05", 7)).toDF("productid", "date", "PLPViewsPerDay")
      .selectExpr("*", "1 as PLPClicksPerDay", "2 as PDPCountPerDay", "0 as TotalAddToCartPerDay"), dir.resolve("ga").toString)
    put(Seq(("p1", "s1", "b1"), ("p2", "s2", "b2")).toDF("itemid", "itemskuid", "similargrouplevel"), dir.resolve("options").toString)
    // brick_id_list b1 drops p2, whose option maps to b2.
    run("GenerateHistoricalGAData", dir, inputs = Map("daysToMonthMap" -> "daysToMonthMap", "ProcessedGAData" -> "ga",
      "product_option_mapper" -> "options"), methodArgs = Map("brick_id_list" -> "b1"))
    assertEquals(Seq(("p1", "2024-01", 15.0, 4.0)), parquet(dir.resolve("monthlyGA")).select("productid", "month", "PLPViewsPerDay", "PDPCountPerDay")
      .as[(String, String, Double, Double)].collect().toSeq)

    // b1 sells p1 (nike) 3 and p2 (puma) 1 in January; the checkouts split half and half between price buckets 1 and 3
    put(Seq(("p1", 3.0), ("p2", 1.0)).toDF("productid", "sales").selectExpr("*", "'b1' as similargrouplevel", "'2024-01' as month"),
      dir.resolve("dailySales").toString)
    // The second p2 checkout has booked_rev 0.
    put(Seq(("p1", 400.0, 800.0), ("p2", 1200.0, 2400.0), ("p2", 1200.0, 0.0)).toDF("productid", "price", "booked_rev")
      .selectExpr("*", "2 as quantity", "'Checkout' as event", "'u1' as userid", "'2024-01-05' as date"), dir.resolve("interactions").toString)
    put(Seq(("p1", "nike"), ("p2", "puma")).toDF("productid", "brandname").selectExpr("*", "'b1' as similargrouplevel", "'red' as colorfamily",
      "'full' as sleeve", "'slim' as styletype", "'solid' as pattern", "'cotton' as fabrictype"), dir.resolve("attributes").toString)
    run("GenerateCategoricalSalesShare", dir, inputs = Map("daily_sales" -> "dailySales", "interactions_db" -> "interactions",
      "product_attributes" -> "attributes"))
    // Each brand's share is its sales over the brick's: 3 / 4 and 1 / 4.
    assertEquals(Map("nike" -> 0.75, "puma" -> 0.25), parquet(dir.resolve("shares/brandname")).select("brandname", "salesShare")
      .as[(String, Double)].collect().toMap)
    assertEquals(Map(1 -> 0.5, 3 -> 0.5), parquet(dir.resolve("shares/pricebucket")).select("pricebucket", "salesShare")
      .as[(Int, Double)].collect().toMap)
    // p1 at 400 falls in price bucket 1, p2 at 1200 in bucket 3.
    assertEquals(Map("p1" -> 1, "p2" -> 3), parquet(dir.resolve("MonthlyPriceBuckets")).select("productid", "pricebucket")
      .as[(String, Int)].collect().toMap)

    // s1 of brick 830216013 sells 2 in the April train month and 3 in the May test month
    put(Seq(("s1", "2023-04-10", 2), ("s1", "2023-05-10", 3), ("s1", "2023-06-10", 9), ("s2", "2023-04-10", 4)).toDF("productsku", "date", "quantity")
      .selectExpr("*", "'p1' as productid", "'u1' as userid", "'Checkout' as event", "'new' as purchase"), dir.resolve("skuInteractions").toString)
    // s2 sells in the same month as s1 but maps to b9, and is absent from both targets.
    put(Seq(("s1", "830216013"), ("s2", "b9")).toDF("itemsku", "similargrouplevel"), dir.resolve("skuOptions").toString)
    run("GenerateTrainTestTarget", dir, inputs = Map("interactions_db" -> "skuInteractions", "product_option_mapper" -> "skuOptions"))
    assertEquals(Seq(("s1", 2L)), parquet(dir.resolve("trainTargetData")).select("productsku", "yQuantity").as[(String, Long)].collect().toSeq)
    // s1's third sale, 9, lies in neither target month.
    assertEquals(Seq(("s1", 3L)), parquet(dir.resolve("testTargetData")).select("productsku", "yQuantity").as[(String, Long)].collect().toSeq)
  }

  /**
   * Runs weighted discounts and then a weighted ensemble.
   */
  @Test def weightedDiscountAndEnsemble(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-ensemble")
    // p1 sold at 20% and 40% off on a day each; p2 never sold, its listed discount 10 counts
    put(Seq(("p1", "s1", "b1"), ("p2", "s2", "b1"), ("p3", "s3", "b2")).toDF("itemid", "itemskuid", "similargrouplevel"), dir.resolve("options").toString)
    // With mrp 1000, p1 sells at 800 (20% off) and 600 (40% off); p3 is in b2.
    put(Seq(("p1", "2024-01-05", 800.0), ("p1", "2024-01-06", 600.0), ("p3", "2024-01-06", 500.0)).toDF("productid", "date", "price")
      .selectExpr("*", "1000.0 as mrp", "1000.0 as baseprice", "100.0 as booked_rev", "1 as quantity", "'Checkout' as event", "'u1' as userid",
        "concat(productid, '-sku') as productsku"), dir.resolve("interactions").toString)
    // p1's listed 5 is on a day it sold; p2's listed 10 covers both days.
    put(Seq(("p1", "2024-01-05", 5.0), ("p2", "2024-01-05", 10.0), ("p2", "2024-01-06", 10.0)).toDF("productid", "date", "discount"),
      dir.resolve("discounts").toString)
    put(Seq(("2024-01-05", 0), ("2024-01-06", 0)).toDF("date", "monthsInHis"), dir.resolve("dateMonth").toString)
    run("DeriveWeightedAttribute", dir, inputs = Map("product_option_mapper_path" -> "options", "interactionsDB" -> "interactions",
      "discount_per_day" -> "discounts", "date_month_map" -> "dateMonth"), methodArgs = Map("brick_id_list" -> "b1"))
    // p1 gets (20 + 40) / 2 = 30 from its selling prices, one unit each day, rather than the
    // listed 5; p3 drops out with brick b2.
    assertEquals(Map("p1" -> 30.0, "p2" -> 10.0), parquet(dir.resolve("weighteddiscount/productid")).select("productid", "discount")
      .as[(String, Double)].collect().toMap)

    // Two single-row predictions for s1 under the algorithm names ets and arima.
    for ((algorithm, predicted) <- Seq("ets" -> 10.0, "arima" -> 20.0))
      put(Seq(("m1", "2023-03-01", "s1", "b1", algorithm, predicted, 3.0)).toDF("month", "date", "productsku", "similargrouplevel", "algorithm",
        "predicted", "avgSales"), dir.resolve(algorithm).toString)
    // Inputs are keyed __predictions__ plus each name in algo_names and given as absolute paths;
    // weights pair with names by position.
    run("EnsemblePredictions", dir, inputs = Map("__predictions__ets" -> dir.resolve("ets").toString,
      "__predictions__arima" -> dir.resolve("arima").toString), methodArgs = Map("algo_names" -> "ets,arima", "algo_weights" -> "0.25,0.75"))
    // 0.25 × 10 + 0.75 × 20 = 17.5; avgSales passes through as 3.
    assertEquals(Seq(("Ensemble [Weighted-Avg]", 17.5, 3.0)), parquet(dir.resolve("WeightedPredictions"))
      .select("algorithm", "predicted", "avgSales").as[(String, Double, Double)].collect().toSeq)
  }

  /**
   * Runs attribute normalisation under both route names, query train and test splitting and
   * neural-network bucketing.
   */
  @Test def normalisedAttributesQueryDataAndSalesBuckets(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-normalise")
    // p2's brick b9 is outside brick_id_list, so only p1 appears.
    put(Seq(("p1", "b1", "printed", "slim", "full sleeve"), ("p2", "b9", "printed", "slim", "full sleeve"))
      .toDF("itemid", "similargrouplevel", "pattern", "styletype", "sleeve").selectExpr("*", "'nike' as brandname", "'red' as colorfamily",
        "400.0 as price", "'cotton' as fabrictype", "1000.0 as mrp", "'Shirt' as title"), dir.resolve("attributes").toString)
    put(Seq(("p1", "img1")).toDF("pcode", "imgcode"), dir.resolve("images").toString)
    // Each synonym file maps a raw attribute value to its replacement.
    write(dir.resolve("sleeve/part.csv"), "attribute,synonym\nfull sleeve,full\n")
    write(dir.resolve("style/part.csv"), "attribute,synonym\nslim,slim fit\n")
    write(dir.resolve("pattern/part.csv"), "attribute,synonym\nprinted,print\n")
    put(Seq(("p1", "s1", "b1")).toDF("itemid", "itemskuid", "similargrouplevel"), dir.resolve("options").toString)
    put(Seq(("s1", "b1", 1200.0)).toDF("productsku", "similargrouplevel", "price"), dir.resolve("skuPrice").toString)
    put(Seq(("p1", "b1", 700.0)).toDF("productid", "similargrouplevel", "price"), dir.resolve("productPrice").toString)
    val inputs = Map("product_attributes_path" -> "attributes", "product_image_url_path" -> "images", "sleeve_path" -> "sleeve",
      "style_type_path" -> "style", "pattern_path" -> "pattern", "product_option_mapper_path" -> "options", "weighted_price_sku" -> "skuPrice",
      "weighted_price_product" -> "productPrice")
    // Both route names run with identical arguments and must produce the same tables.
    for (route <- Seq("NormaliseProductAttributes", "AttributeNormalisation")) {
      run(route, dir, inputs = inputs, outputs = Map("normalised_product_attr_path" -> s"$route/product", "normalised_sku_attr_path" -> s"$route/sku"),
        methodArgs = Map("brick_id_list" -> "b1", "level" -> "productsku"))
      // the synonyms replace the raw values; the weighted prices replace the listed one
      assertEquals(Seq(("p1", "full", "slim fit", "print", "img1", 700.0, 2)), parquet(dir.resolve(s"$route/product"))
        .select("productid", "sleeve", "styletype", "pattern", "imgcode", "price", "pricebucket")
        .as[(String, String, String, String, String, Double, Int)].collect().toSeq)
      // s1's weighted price 1200 falls in bucket 3, while p1's 700 falls in bucket 2.
      assertEquals(Seq(("s1", 1200.0, 3)), parquet(dir.resolve(s"$route/sku")).select("productsku", "price", "pricebucket")
        .as[(String, Double, Int)].collect().toSeq)
    }
    // at the default level (productid) only the product table is written
    run("AttributeNormalisation", dir, inputs = inputs, outputs = Map("normalised_product_attr_path" -> "byProduct/product",
      "normalised_sku_attr_path" -> "byProduct/sku"), methodArgs = Map("brick_id_list" -> "b1"))
    assertEquals(Seq("p1"), parquet(dir.resolve("byProduct/product")).select("productid").as[String].collect().toSeq)
    // No sku folder is created at the product level.
    assertEquals(false, dir.resolve("byProduct/sku").toFile.exists)

    // q2's product p2 has no test rows: q2 is left out of every output
    val rows = Seq(("p1", 1.0), ("p2", 2.0), ("p3", 3.0)).toDF("productid", "yQuantity")
    for (name <- Seq("train", "normTrain", "ytest")) put(rows, dir.resolve(name).toString)
    // test and normTest lack p2.
    for (name <- Seq("test", "normTest")) put(rows.filter($"productid" =!= "p2"), dir.resolve(name).toString)
    put(Seq(("q1", "p1"), ("q1", "p3"), ("q2", "p2")).toDF("query", "productid"), dir.resolve("queries").toString)
    run("GetTrainTestForEachQuery", dir, inputs = Map("train_path" -> "train", "test_path" -> "test", "normalised_train_path" -> "normTrain",
      "normalised_test_path" -> "normTest", "y_test_path" -> "ytest", "query_product_path" -> "queries"))
    for (name <- Seq("final_train_path", "final_y_test_path", "normalised_final_test_path", "normalised_final_y_test_path"))
      // q1 keeps both of its products in each output.
      assertEquals(Set(("q1", "p1"), ("q1", "p3")), parquet(dir.resolve(name)).select("query", "productid").as[(String, String)].collect().toSet)

    // training rows need sales in the past and the target month; the best seller ranks first
    for (name <- Seq("men", "women"))
      // s3 lacks past sales and s4 lacks a target, so only s1 and s2 train; s2 with target 9
      // outranks s1 with 5.
      put(Seq(("s1", 2.0, 5.0), ("s2", 1.0, 9.0), ("s3", 0.0, 4.0), ("s4", 1.0, 0.0)).toDF("productsku", "avg_sales", "yQuantity")
        .selectExpr("*", "3d as `0_sales`", "6d as `1_sales`", "0d as `2_sales`", "'nike' as brandname"), dir.resolve(name).toString)
    run("GenerateBucketizedDataForNeuralNetwork", dir, inputs = Map("input_data_men_shirts" -> "men", "input_data_women_kurtas" -> "women"))
    // last_qtr_avg is (3 + 6 + 0) / 3 = 3 from the three lagged sales columns.
    assertEquals(Seq(("s2", 1, 3.0, 1), ("s1", 2, 3.0, 1)), parquet(dir.resolve("bucketizedTrainWomenKurtas")).orderBy("rank")
      .select("productsku", "rank", "last_qtr_avg", "productBucket").as[(String, Int, Double, Int)].collect().toSeq)
    // brandname is dropped from the bucketized output.
    assertEquals(false, parquet(dir.resolve("bucketizedTrainMenShirts")).columns.contains("brandname"))
  }

  /**
   * Runs live windows for both tasks, feature and target generation and the joined, scaled train
   * and test data.
   */
  @Test def liveWindowsFeaturesTargetsAndTrainTestData(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-xy")
    HdfsUtils.writeObject("2024-03-01", dir.resolve("date").toString, overwrite = true)
    // The train and test tasks write livetrain/dateDf and livetest/dateDf, which the next routes
    // read.
    for (task <- Seq("train", "test")) run("GetProductsNDaysLive", dir, inputs = Map("date_folder" -> "date"), methodArgs = Map("task" -> task))
    // train features end 2024-01-29, test features 2024-02-28; targets: February for train, March for test
    val sales = Seq(("p1", 3, "2024-01-20"), ("p2", 1, "2024-01-20"), ("p1", 4, "2024-02-20"), ("p2", 1, "2024-02-20"), ("p1", 5, "2024-03-05"))
      .toDF("productid", "quantity", "date").selectExpr("*", "'u1' as userid", "'Checkout' as event", "'new' as purchase")
    put(sales, dir.resolve("interactions").toString)
    // The same sales also go to the shared interactions path, which GenerateYData reads since it
    // gets no interactions input.
    put(sales, Constants.DB_PRODUCT_INTERACTIONS_PATH)
    put(Seq(("p1", "2024-01-20"), ("p2", "2024-01-20"), ("p1", "2024-02-20"), ("p1", "2024-02-21"), ("p2", "2024-02-20")).toDF("itemid", "date"),
      Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    put(Seq("p1", "p2").toDF("productid"), dir.resolve("live").toString)
    put(Seq(("p1", "2024-02-10", 10, 2, 3, 1), ("p2", "2024-02-10", 20, 1, 1, 0)).toDF("productid", "date", "PLPViewsPerDay", "PLPClicksPerDay",
      "PDPCountPerDay", "TotalAddToCartPerDay"), dir.resolve("ga").toString)
    put(Seq(("p1", "2024-02-11", "w1"), ("p1", "2024-02-12", "w2")).toDF("productid", "date", "wishlistid"), dir.resolve("wishlist").toString)
    put(Seq(("p1", "b1"), ("p2", "b1")).toDF("productid", "similargrouplevel"), dir.resolve("attributes").toString)
    run("GenerateXData", dir, inputs = Map("train_data_path" -> "livetrain/dateDf", "test_date_path" -> "livetest/dateDf",
      "live_train_path" -> "live", "live_test_path" -> "live", "interactionsDb_path" -> "interactions", "ga_data_path" -> "ga",
      "wishlist_path" -> "wishlist", "product_attributes_path" -> "attributes"), methodArgs = Map("brick_id_list" -> "b1"))
    // sales per live day in the last month: p1 4 over 2 days, p2 1 over 1
    assertEquals(Map("p1" -> 2.0, "p2" -> 1.0), parquet(dir.resolve("sales_test_path")).select("productid", "0monthSalesPerLiveDays")
      .as[(String, Double)].collect().toMap)
    // p1 has PDP count 3, two wishlists and 4 sales over 2 live days = 2; p2 has PDP 1, no
    // wishlist and 1 sale over 1 day.
    assertEquals(Map("p1" -> (3.0, 2.0, 2.0), "p2" -> (1.0, 0.0, 1.0)), parquet(dir.resolve("x_test_data_path"))
      .select("productid", "totalPDPCount", "totalWishList", "0monthSalesPerLiveDays").as[(String, Double, Double, Double)].collect()
      .map(r => r._1 -> (r._2, r._3, r._4)).toMap)
    // Train features end a month earlier, so their last month holds January's sales over one live
    // day each: p1 3, p2 1.
    assertEquals(Map("p1" -> 3.0, "p2" -> 1.0), parquet(dir.resolve("x_train_data_path")).select("productid", "0monthSalesPerLiveDays")
      .as[(String, Double)].collect().toMap)

    run("GenerateYData", dir, inputs = Map("train_date_path" -> "livetrain/dateDf", "test_date_path" -> "livetest/dateDf",
      "product_attributes_path" -> "attributes"), methodArgs = Map("level" -> "product", "brick_id_list" -> "b1"))
    // Train targets are February's sales: p1 4, p2 1.
    assertEquals(Map("p1" -> 4L, "p2" -> 1L), parquet(dir.resolve("y_train_data_path")).select("productid", "yQuantity").as[(String, Long)].collect().toMap)
    // Test targets are March's: only p1's 5.
    assertEquals(Map("p1" -> 5L), parquet(dir.resolve("y_test_data_path")).select("productid", "yQuantity").as[(String, Long)].collect().toMap)

    // GenerateXData's features of the brick's products joined to their targets, each column scaled by its largest value
    run("GenerateTrainTestDataIP", dir, inputs = Map("x_train_data_path" -> "x_train_data_path", "y_train_data_path" -> "y_train_data_path",
      "x_test_data_path" -> "x_test_data_path"), outputs = Map("train_data_path" -> "ipTrain", "test_data_path" -> "ipTest"), methodArgs = Map("level" -> "product"))
    // ipTrain joins each product's train features to its train target.
    assertEquals(Map("p1" -> ("b1", 3.0, 4.0), "p2" -> ("b1", 1.0, 1.0)), parquet(dir.resolve("ipTrain"))
      .select("productid", "similargrouplevel", "0monthSalesPerLiveDays", "yQuantity").as[(String, String, Double, Double)].collect()
      .map(r => r._1 -> (r._2, r._3, r._4)).toMap)
    // Each column is divided by its largest value: p1's 3 and 4 become 1, p2 gets 1/3 and 1/4.
    assertEquals(Map("p1" -> (1.0, 1.0), "p2" -> (1 / 3.0, 0.25)), parquet(dir.resolve("normalised_train_path"))
      .select("productid", "0monthSalesPerLiveDays", "yQuantity").as[(String, Double, Double)].collect().map(r => r._1 -> (r._2, r._3)).toMap)
  }

  /**
   * Runs frequent-attribute mining and the forecast dashboard.
   */
  @Test def frequentAttributesAndForecastDashboard(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-dashboard")
    put(Seq(("p1", "s1", "b1", "M"), ("p2", "s2", "b1", "L")).toDF("itemid", "itemskuid", "similargrouplevel", "size"), dir.resolve("options").toString)
    put(Seq(("s1", "nike", "red"), ("s2", "nike", "blue")).toDF("productsku", "brandname", "colorfamily").selectExpr("*", "'b1' as similargrouplevel"),
      dir.resolve("skuAttributes").toString)
    put(Seq(("s1", 2.0), ("s2", 1.0)).toDF("productsku", "sales").selectExpr("*", "'2024-01' as month"), dir.resolve("skuSales").toString)
    // support 0.5 over two sku baskets needs an itemset in at least one of them.
    run("ExtractFrequentAttributes", dir, inputs = Map("sku_attributes" -> "skuAttributes", "sku_monthly_sales" -> "skuSales",
      "product_option_mapper" -> "options"), methodArgs = Map("attributes" -> "brandname,colorfamily", "support" -> "0.5"))
    // both baskets hold nike, one each red and blue
    assertEquals(Map("brandname_nike" -> "2", "colorfamily_red" -> "1", "colorfamily_blue" -> "1", "brandname_nike,colorfamily_red" -> "1",
      "brandname_nike,colorfamily_blue" -> "1"), csv(dir.resolve("FrequentAttributesReformatted")).select("items", "freq")
      .as[(String, String)].collect().map(r => r._1.split(",").sorted.mkString(",") -> r._2).toMap)
    // Two skus with sales 2 + 1 = 3, read back as strings.
    assertEquals(Seq(("2", "3.0")), csv(dir.resolve("BasketStats")).select("count_productsku", "total_sales").as[(String, String)].collect().toSeq)

    // The arima row of 99 for m1 is ignored, as algorithm is ets.
    put(Seq(("m1", 10.0), ("m2", 12.0), ("m1", 99.0)).toDF("month", "predicted").selectExpr("'p1' as productid", "month", "predicted")
      .withColumn("algorithm", org.apache.spark.sql.functions.when($"predicted" === 99.0, "arima").otherwise("ets")), dir.resolve("predictions").toString)
    put(Seq("p1").toDF("productid"), dir.resolve("details").toString)
    put(Seq(("p1", "s1")).toDF("productid", "productsku"), dir.resolve("skuMap").toString)
    // monthsInHis 0 and 1 fill sales_1 = 4 and sales_2 = 2; the -1 row fills actual = 5.
    put(Seq((0, 4.0), (1, 2.0), (-1, 5.0)).toDF("monthsInHis", "sales").selectExpr("'p1' as productid", "*"), dir.resolve("monthlySales").toString)
    put(Seq((0, 30.0)).toDF("monthsInHis", "PLPViewsPerDay").selectExpr("'p1' as productid", "*"), dir.resolve("monthlyGA").toString)
    // A discount of 20.4 reads back as the integer 20.
    put(Seq(("p1", "b1", 20.4)).toDF("productid", "similargrouplevel", "discount"), dir.resolve("discount").toString)
    // Of the two inventory rows the later one's 7 is expected.
    put(Seq(("p1", "s1", 7, "2023-04-30"), ("p1", "s1", 9, "2023-04-29")).toDF("itemid", "itemskuid", "availablequantity", "date"),
      dir.resolve("inventory").toString)
    // The dashboard is also written through JDBC to this database, which must be reachable for the
    // test to pass.
    val postgres = "jdbc:postgresql://localhost:5432/assortmentdb?user=obelisk&password=obelisk"
    run("GenerateDashboard", dir, inputs = Map("predictions" -> "predictions", "product_details" -> "details", "product_sku_map" -> "skuMap",
      "monthly_sales" -> "monthlySales", "monthly_ga" -> "monthlyGA", "discount" -> "discount", "inventory" -> "inventory",
      "product_option_mapper" -> "options"), methodArgs = Map("numMonthsPrediction" -> "2", "numMonthsHistoricalSales" -> "2",
      "algorithm" -> "ets", "brick_id_list" -> "b1", "dashboardTable" -> "forecastdashboard", "postgres_connection_url" -> postgres))
    // expected impressions: m1 10 at 30 impressions per 6 sales
    val expected = Seq(("p1", 10, 12, 4, 2, 5, 20, 50, 7, "M"))
    assertEquals(expected, parquet(dir.resolve("dashboard")).select("productid", "m1", "m2", "sales_1", "sales_2", "actual", "discount",
      "expected_impressions", "availablequantity", "size").as[(String, Int, Int, Int, Int, Int, Int, Int, Int, String)].collect().toSeq)
    // The same row is read back from the database table.
    assertEquals(expected, spark.read.format("jdbc").option("url", postgres).option("dbtable", "forecastdashboard").load()
      .select("productid", "m1", "m2", "sales_1", "sales_2", "actual", "discount", "expected_impressions", "availablequantity", "size")
      .as[(String, Int, Int, Int, Int, Int, Int, Int, Int, String)].collect().toSeq)
  }

  /**
   * Builds a DeepAR daily table for brick b1 and checks one row per day.
   */
  @Test def dailySalesDeepAR(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-deepar")
    put(Seq(("s1", "b1", 2.0), ("s2", "b1", 0.0)).toDF("productsku", "similargrouplevel", "avgSales"), dir.resolve("test").toString)
    put(Seq("s1", "s2").toDF("productsku"), dir.resolve("trueTest").toString)
    // s1's second sale falls after endTestDate and is not counted.
    put(Seq(("2024-01-02", "s1", 5.0), ("2024-01-09", "s1", 9.0)).toDF("date", "productsku", "sales").selectExpr("'b1' as similargrouplevel", "*"),
      dir.resolve("dailySales").toString)
    put(Seq(("b1", "s1", "p1")).toDF("similargrouplevel", "itemskuid", "itemid"), dir.resolve("mapper").toString)
    put(Seq(("p1", "2024-01-02", 40.0), ("p1", "2024-01-01", 20.0)).toDF("productid", "date", "PLPViewsPerDay"), dir.resolve("ga").toString)
    // On the second day u1's checkout gives one purchaser and u2's return one return.
    put(Seq(("u1", "Checkout", 2, 300.0), ("u2", "Return", 1, 0.0)).toDF("userid", "event", "quantity", "booked_rev")
      .selectExpr("'2024-01-02T10:00:00.000+05:30' as DateTime", "'s1' as productsku", "*"), dir.resolve("interactions").toString)
    // Discount is (mrp - price) / mrp × 100: 25 on the second day, 10 on the first.
    put(Seq(("2024-01-02", "p1", 1000.0, 750.0), ("2024-01-01", "p1", 1000.0, 900.0)).toDF("date", "productid", "mrp", "price"),
      dir.resolve("discount").toString)
    put(Seq(("b1", "p1", "Nike_Sports", 2, "casual")).toDF("similargrouplevel", "itemid", "brandname", "pricebucket", "occasion"),
      dir.resolve("attributes").toString)
    // The premium list writes the brand in lowercase with a space, while the product's has an
    // underscore and capitals.
    write(dir.resolve("premium/part.csv"), "brandname\nnike sports\n")
    put(Seq(("2024-01-02", "p1", "s1", 8)).toDF("date", "itemid", "itemsku", "availablequantity"), dir.resolve("inventory").toString)
    run("GenerateDailySalesDeepAR", dir, inputs = Map("testDataPath" -> "test", "trueTestDataPath" -> "trueTest", "dailySalesDataPath" -> "dailySales",
      "mapperPath" -> "mapper", "gaPath" -> "ga", "interactionDBPath" -> "interactions", "discountPath" -> "discount", "attributePath" -> "attributes",
      "premiumBrandPath" -> "premium", "inventoryHistoryPath" -> "inventory"), outputs = Map("resultPath" -> "deepar"), methodArgs = Map(
      "startDate" -> "2024-01-01", "endTrainDate" -> "2024-01-02", "endTestDate" -> "2024-01-03", "similarGroupLevel" -> "b1",
      "avgSalesFeatureName" -> "avgSales"))
    // one row a day for s1 (s2 never sold); the premium brand matched after normalising its name
    val days = parquet(dir.resolve("deepar")).selectExpr("cast(date as string) as date", "sales", "PLPViewsPerDay", "purchasers", "totalReturn",
      "brandname", "isPremiumBrand", "discount", "availablequantity").as[(String, Double, Double, Long, Long, String, Int, Double, Int)].collect()
    // startDate to endTestDate gives three days.
    assertEquals(Seq("2024-01-01", "2024-01-02", "2024-01-03"), days.map(_._1).sorted.toSeq)
    // The second day combines s1's sale of 5, 40 views, the purchaser, the return, discount 25 and
    // stock 8.
    assertEquals(("2024-01-02", 5.0, 40.0, 1L, 1L, "nike-sports", 1, 25.0, 8), days.find(_._1 == "2024-01-02").get)
    // The third day has no data, so every numeric field is 0.
    assertEquals(("2024-01-03", 0.0, 0.0, 0L, 0L, "nike-sports", 1, 0.0, 0), days.find(_._1 == "2024-01-03").get)
    // views and discount of every day are kept, not of one day per SKU
    assertEquals(("2024-01-01", 0.0, 20.0, 0L, 0L, "nike-sports", 1, 10.0, 0), days.find(_._1 == "2024-01-01").get)
  }

  /**
   * Builds neural-network train and test data over two and then three months.
   */
  @Test def neuralNetworkTrainTestData(): Unit = {
    spark.catalog.clearCache()
    val dir = tempDir("uc-df-nn")
    // p1's brick id; rows of this brick go to the men output and none to women.
    val men = "830216013"
    // p1 is listed twice and p9 lies in another brick; the output holds one p1 row.
    put(Seq(("p1", men), ("p1", men), ("p9", "b9")).toDF("productid", "similargrouplevel").selectExpr("*", "'red' as colorfamily", "'nike' as brandname",
      "'slim' as styletype", "'solid' as pattern", "'full' as sleeve", "'cotton' as fabrictype"), dir.resolve("attributes").toString)
    // p1 sells 2 in January and 4 in February
    put(Seq(("2023-01-10", 2), ("2023-02-10", 4)).toDF("date", "quantity").selectExpr("'p1' as productid", "'s1' as productsku", "*",
      "'u1' as userid", "'Checkout' as event", "100.0 as booked_rev"), dir.resolve("interactions").toString)
    // Written to the shared option mapper path the route reads; p1 has two skus.
    put(Seq(("s1", "p1", men), ("s2", "p1", men)).toDF("itemskuid", "itemid", "similargrouplevel"), Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
    put(Seq(("p1", "2023-02-05", 30, 3, 2, 1)).toDF("productid", "date", "PLPViewsPerDay", "PLPClicksPerDay", "PDPCountPerDay",
      "TotalAddToCartPerDay"), dir.resolve("ga").toString)
    put(Seq(("p1", "2023-02-06", "w1")).toDF("productid", "date", "wishlistid"), dir.resolve("wishlist").toString)
    // The expected totalAvailableQuantity is 5, the later row's.
    put(Seq(("p1", "2023-03-01", 5), ("p1", "2023-02-27", 9)).toDF("itemid", "date", "availablequantity"), dir.resolve("inventory").toString)
    put(Seq(("p1", men, 2)).toDF("productid", "similargrouplevel", "pricebucket"), dir.resolve("priceBucket").toString)
    val inputs = Map("productAttributes" -> "attributes", "interactionsDB" -> "interactions",
      "ga_product" -> "ga", "wishlist" -> "wishlist", "inventory" -> "inventory", "price_bucket" -> "priceBucket")
    // Features run over January and February, with February as month 0.
    val dates = Map("startDate" -> "2023-01-01", "endDate" -> "2023-02-28", "firstMonthStartDate" -> "2023-02-01", "datasetType" -> "test")
    run("GenerateTrainTestDataForNeuralNetwork", dir, inputs,
      outputs = Map("menShirts" -> "nn/men", "womenKurtas" -> "nn/women", "combined" -> "nn/combined"), methodArgs = dates ++ Map(
        "months" -> "2", "baseDir" -> dir.resolve("tmp").toString))
    // 0_sales 4 and 1_sales 2 average 3 with sample deviation sqrt(2); one user, 30 views, one
    // wishlist and price bucket 2.
    assertEquals(Seq(("p1", 4.0, 2.0, 3.0, math.sqrt(2), 30.0, 1.0, 5.0, 1.0, 2)), parquet(dir.resolve("nn/men"))
      .select("productid", "0_sales", "1_sales", "avgSales", "stddevSales", "totalPLPViewsProductLevel", "totalUsers", "totalAvailableQuantity",
        "totalWishlist", "pricebucket").as[(String, Double, Double, Double, Double, Double, Double, Double, Double, Int)].collect().toSeq)
    assertEquals(0L, parquet(dir.resolve("nn/women")).count())

    // three months asked, sales in two: the month without sales counts as 0
    run("GenerateTrainTestDataForNeuralNetwork", dir, inputs,
      outputs = Map("menShirts" -> "nn3/men", "womenKurtas" -> "nn3/women", "combined" -> "nn3/combined"), methodArgs = dates ++ Map(
        "months" -> "3", "baseDir" -> dir.resolve("tmp3").toString))
    // Over three months 4, 2 and 0: mean 2, sample deviation sqrt(8 / 2) = 2.
    assertEquals(Seq((4.0, 2.0, 0.0, 2.0, 2.0)), parquet(dir.resolve("nn3/men")).select("0_sales", "1_sales", "2_sales", "avgSales", "stddevSales")
      .as[(Double, Double, Double, Double, Double)].collect().toSeq)
  }
}
