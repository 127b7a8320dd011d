package ai.couture.obelisk.retail.legos

import java.nio.file.{Path, Paths}

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.row_number
import org.junit.Assert._
import org.junit.{Before, Test}

/** Routes of legos MainClass that run the conform and deprecated classes of their name, on made data. */
class LegosJoinedRoutesTest {

  // tasks cache frames read from the fixed /data paths that the tests rewrite
  @Before
  def freshCache(): Unit = spark.catalog.clearCache()

  private def run(id: String, dir: Path, ins: Map[String, String] = Map.empty, outs: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(id, dir, dir, ins, outs)))

  private def save(df: DataFrame, path: String): Unit = df.write.mode("overwrite").parquet(path)

  /** Per brick, items 1-4 rise and items 5-8 fall; h2's items all share one profile when flat. */
  private def measures(flatH2: Boolean): DataFrame = {
    import spark.implicits._
    (for (h <- Seq("h1", "h2"); i <- 1 to 8) yield (s"$h-$i", h,
      if (flatH2 && h == "h2") Seq(0.5, 0.5) else if (i <= 4) Seq(i * 0.01, 1.0) else Seq(1.0 - i * 0.01, 0.0)))
      .toDF("itemid", "itemhierarchy", "timeSeriesFeatureValues")
  }

  @Test
  def keyBrickAttributes(): Unit = {
    import spark.implicits._
    val dir = tempDir("joined-key")
    write(Paths.get(Constants.KEY_ATTRIBUTES_PATH), "brickid,brickname,attributes\nb1,Shirts,color:fabric\nb2,Jeans,fit\n")
    run("DetermineKeyBrickAttributes", dir, outs = Map("keyBrickAttributes" -> "kba"))
    assertEquals(Set(("b1", "color"), ("b1", "fabric"), ("b2", "fit")),
      parquet(dir.resolve("kba")).select("similargrouplevel", "attributename").as[(String, String)].collect().toSet)
  }

  @Test
  def transposedKeyAttributesPerShard(): Unit = {
    import spark.implicits._
    val dir = tempDir("joined-transpose")
    save(Seq(("b1", "color"), ("b1", "brandname"), ("b2", "fit")).toDF("similargrouplevel", "attributename"), s"$dir/kba")
    save(Seq(("p1", "b1", "8302", "red", "slim", "x"), ("p2", "b1", "8302", "blue", "slim", "ajio"), ("p3", "b2", "8302", "red", "slim", "y"),
      ("p4", "b1", "8303", "red", "slim", "z")).toDF("itemid", "similargrouplevel", "l1code", "color", "fit", "brandname"), Constants.PRODUCTS_LEGOS_PATH)
    run("TransposeProductKeyAttributes", dir, Map("keyBrickAttributes" -> "kba"), Map("transposedProductKeyAttributes" -> "tka"))
    // only the key attributes of an item's brick are kept, and never the brand "ajio"
    def shard(k: String) = parquet(dir.resolve(s"tka_$k")).select("itemid", "attributename", "attributevalue").as[(String, String, String)].collect().toSet
    assertEquals(Set(("p1", "color", "red"), ("p1", "brandname", "x"), ("p2", "color", "blue"), ("p3", "fit", "slim")), shard("8302"))
    assertEquals(Set(("p4", "color", "red"), ("p4", "brandname", "z")), shard("8303"))
  }

  @Test
  def relevantBrickAttributes(): Unit = {
    import spark.implicits._
    val dir = tempDir("joined-relevant")
    save(Seq(("p1", "cotton", "solid", "10"), ("p2", "cotton", "solid", "12"), ("p3", "silk", "solid", "10"), ("p4", "wool", "solid", "14"),
      ("p5", "linen", "solid", "12")).toDF("itemid", "fabric", "pattern", "size")
      .selectExpr("named_struct('brickid', 'b1') as itemhierarchy", "*"), s"$dir/attrs")
    run("FilterRelevantBrickAttributes", dir, Map("productAttributes" -> "attrs"),
      Map("brickWiseRelevantAttributes" -> "relevant", "brickWiseAttributesMetadata" -> "meta"))
    // pattern has a single value and size is numeric, so only fabric is relevant
    assertEquals(Seq(Seq("fabric")), parquet(dir.resolve("relevant")).select("relevantattributes").as[Seq[String]].collect().toSeq)
    assertEquals(3L, parquet(dir.resolve("meta")).count())
  }

  @Test
  def phrasedDescriptions(): Unit = {
    import spark.implicits._
    val hier = "named_struct('brickid', h) as itemhierarchy"
    save(Seq("b1", "b2").toDF("h").selectExpr(hier), "/home/ubuntu/SelectedAttributes.snappy.parquet")
    save(Seq(("b1", "red", "dress"), ("b2", "slim", "fit")).toDF("h", "word1", "word2").selectExpr(hier, "word1", "word2"), "/home/ubuntu/OutputData/Phrases")
    save(Seq(("b1", "p1", "a red dress"), ("b1", "p2", "red dress slim fit"), ("b2", "p3", "red dress slim fit")).toDF("h", "itemid", "clean-text")
      .selectExpr(hier, "itemid", "`clean-text` as text", "`clean-text` as processedtext", "`clean-text`"), "/home/ubuntu/OutputData/CleanedData")
    HdfsUtils.delete("/home/ubuntu/OutputData/FinalPhrasedData") // outputs at fixed paths: none left from a run before
    run("GenerateProductPhrasedDescription", tempDir("joined-phrased"))
    // a brick's word pairs are hyphenated in that brick's texts only
    assertEquals(Set(("p1", "a red-dress"), ("p2", "red-dress slim fit"), ("p3", "red dress slim-fit")),
      spark.read.parquet("/home/ubuntu/OutputData/FinalPhrasedData/*").select("itemid", "phrasedText").as[(String, String)].collect().toSet)
  }

  /** Measures, cluster counts and clusters, run in order into one output folder with nothing copied between them. */
  @Test
  def salesTimeMeasuresChain(): Unit = {
    import spark.implicits._
    val dir = Paths.get("/data/ecomm/storefront/processed")
    // h1 has the 2000 live products that a brick needs to be measured, h2 has one
    save(((1 to 2000).map(i => (s"p$i", "h1", 1)) :+ (("q1", "h2", 1))).toDF("itemid", "itemhierarchy", "livestatus"), Constants.PRODUCTS_PATH)
    save(Seq(("p1", "h1", 3, 2.0), ("p1", "h1", 1, 4.0), ("p2", "h1", 5, 1.0), ("p2", "h1", 1, 1.0), ("q1", "h2", 2, 9.0))
      .map { case (i, h, d, n) => (i, h, DateTimeUtil.getOldDate(d), n) }
      .toDF("itemid", "itemhierarchy", "date", "TotalPurchasesPerDay"), Constants.PRODUCT_INTERACTION_METRICS_PATH)
    run("ComputeProductSalesTimeMeasures", dir)
    // the series starts at an item's first sale, days without a row count 0; the first measure is the mean
    val got = parquet(dir.resolve("TimeSeriesMeasures")).select("itemid", "purchaseArray", "timeSeriesFeatureValues")
      .as[(String, Seq[Double], Seq[Double])].collect().map(r => r._1 -> (r._2, r._3.head)).toMap
    assertEquals(Map("p1" -> (Seq(2.0, 0.0, 4.0), 2.0), "p2" -> (Seq(1.0, 0.0, 0.0, 0.0, 1.0), 0.4)), got)
    run("DetermineBrickWiseOptimalClusterCount", dir)
    spark.conf.set("spark.sql.shuffle.partitions", "2") // the task raises it for the whole session
    run("AssignProductSalesProfileCluster", dir)
    // the two measured items lie in two regions, so each gets a cluster of its own
    assertEquals(Set(Set("p1"), Set("p2")), parquet(dir.resolve("ProductSalesProfileClusters")).select("clusterid", "itemid").as[(Int, String)]
      .collect().groupBy(_._1).values.map(_.map(_._2).toSet).toSet)
  }

  @Test
  def brickClusterCounts(): Unit = {
    import spark.implicits._
    val dir = tempDir("joined-count")
    save(measures(flatH2 = true), "/data/ecomm/storefront/processed/TimeSeriesMeasures")
    run("DetermineBrickWiseOptimalClusterCount", dir)
    spark.conf.set("spark.sql.shuffle.partitions", "2") // the task raises it for the whole session
    assertEquals(Set(("h1", 2), ("h2", 1)), parquet(dir.resolve("BrickWiseOptimalClusterCount2")).as[(String, Int)].collect().toSet)
  }

  @Test
  def productSalesProfileClusters(): Unit = {
    import spark.implicits._
    val dir = tempDir("joined-clusters")
    save(measures(flatH2 = false), "/data/ecomm/storefront/processed/TimeSeriesMeasures")
    save(Seq(("h1", 2), ("h2", 2)).toDF("itemhierarchy", "numclusters2"), s"$dir/BrickWiseOptimalClusterCount2")
    run("AssignProductSalesProfileCluster", dir)
    val groups = parquet(dir.resolve("ProductSalesProfileClusters")).select("itemhierarchy", "clusterid", "itemid").as[(String, Int, String)]
      .collect().groupBy(r => (r._1, r._2)).values.map(_.map(_._3).toSet).toSet
    assertEquals(for (h <- Set("h1", "h2"); r <- Set(1 to 4, 5 to 8)) yield r.map(i => s"$h-$i").toSet, groups)
    // a rerun without h2 in the count table leaves none of h2's earlier clusters in the output
    save(Seq(("h1", 2)).toDF("itemhierarchy", "numclusters2"), s"$dir/BrickWiseOptimalClusterCount2")
    run("AssignProductSalesProfileCluster", dir)
    assertEquals(Seq("h1"), parquet(dir.resolve("ProductSalesProfileClusters")).select("itemhierarchy").distinct().as[String].collect().toSeq)
  }

  @Test
  def pageWiseBrickContributionAndGlobalRank(): Unit = {
    import spark.implicits._
    val (acme, sf) = ("/data/ecomm/acme", "/data/ecomm/storefront/processed")
    val products = (Seq.tabulate(30)(i => ("h1", s"a$i")) ++ Seq(("h2", "b1"), ("h2", "b2"), ("h2", "b3"), ("h3", "c1"), ("h3", "c2")) ++
      Seq.tabulate(7)(i => ("h4", s"d$i"))).toDF("itemhierarchy", "itemid")
    save(products, s"$acme/processed/productBrickPLPRelevanceScore")
    save(Seq(("h1", 100.0), ("h2", 1.0), ("h4", 2.0)).toDF("itemhierarchy", "predictedsales"), s"$acme/etl/legos/stage5/BrickSalePrediction")
    // new brick h3 sold 4 over its 4 live days, so 30 in a 30-day slot
    write(Paths.get(s"$acme/metadata/GeorgianToBikramSambatDateMapper.csv"),
      s"startDate,endDate\n${DateTimeUtil.getOldDate(10)},${DateTimeUtil.getOldDate(-19)}\n")
    save(Seq(4, 2).map(d => ("h3", 2.0, DateTimeUtil.getOldDate(d))).toDF("itemhierarchy", "TotalPurchasesPerDay", "date"),
      s"$acme/processed/productInteractionsMetricsPerDay")
    Seq("brickAffinity", "PageWiseBrickContribution", "ProdWithGlobalPLPScore").foreach(f => HdfsUtils.delete(s"$sf/$f"))
    run("ComputePageWiseBrickContribution", tempDir("joined-pages"))
    // of 24 a page, h1 takes 18 and h3 5 (its last page holds its 2); the shares of h4 and h2 round to 0,
    // so they take 2 a page on alternate pages: h4 on 1, 3, 5 and 6, h2 on 2 and 4
    assertEquals(Set(("h1", 1, 18.0), ("h1", 2, 12.0), ("h3", 1, 2.0), ("h4", 1, 2.0), ("h4", 3, 2.0), ("h4", 5, 2.0), ("h4", 6, 1.0),
      ("h2", 2, 2.0), ("h2", 4, 1.0)),
      spark.read.parquet(s"$sf/PageWiseBrickContribution").select($"itemhierarchy", $"pageNumber".cast("int"),
        $"productsToBeSelectedPerPage").as[(String, Int, Double)].collect().toSet)
    assertEquals(30.0 / 133, spark.read.parquet(s"$sf/brickAffinity").filter($"itemhierarchy" === "h3")
      .select("brickAffinity").as[Double].head(), 1e-9)
    val w = Window.partitionBy("itemhierarchy").orderBy("itemid")
    save(products.withColumn("AdjustedRankWithinBrick", row_number().over(w)).selectExpr("*", "1.0 / AdjustedRankWithinBrick as AdjustedRelevanceScoreAtBrick",
      "AdjustedRankWithinBrick as RankWithinBrick", "0.0 as netadjustment", "AdjustedRankWithinBrick as sizeAdjustedRankWithinBrick", "0.0 as newAdjustment"),
      s"$sf/productBrickPLPAdjustedRelevanceScore")
    run("ComputeProductGlobalRankDiverse", tempDir("joined-pages-rank"))
    // every one of the 42 products gets a page and so a global rank
    assertEquals((1 to 42).map(_.toDouble), spark.read.parquet(s"$sf/ProdWithGlobalPLPScore").select("GlobalRankOfProduct").as[Option[Double]]
      .collect().map(_.getOrElse(0.0)).sorted.toSeq)
  }

  @Test
  def pageWiseBrickContributionWithoutZeroShareBricks(): Unit = {
    import spark.implicits._
    val acme = "/data/ecomm/acme"
    save((Seq.tabulate(30)(i => ("h1", s"a$i")) ++ Seq.tabulate(5)(i => ("h2", s"b$i"))).toDF("itemhierarchy", "itemid"),
      s"$acme/processed/productBrickPLPRelevanceScore")
    save(Seq(("h1", 50.0), ("h2", 50.0)).toDF("itemhierarchy", "predictedsales"), s"$acme/etl/legos/stage5/BrickSalePrediction")
    run("ComputePageWiseBrickContribution", tempDir("joined-pages-nonzero"))
    // both bricks take 12 a page, so no brick is left for the 2-a-page rotation
    assertEquals(Set(("h1", 1, 12.0), ("h1", 2, 12.0), ("h1", 3, 6.0), ("h2", 1, 5.0)),
      spark.read.parquet("/data/ecomm/storefront/processed/PageWiseBrickContribution").select($"itemhierarchy", $"pageNumber".cast("int"),
        $"productsToBeSelectedPerPage").as[(String, Int, Double)].collect().toSet)
  }

  @Test
  def globalRankDiverse(): Unit = {
    import spark.implicits._
    val sf = "/data/ecomm/storefront/processed"
    save(Seq(("a1", "h1", 1, 0.9), ("a2", "h1", 2, 0.8), ("a3", "h1", 3, 0.7), ("b1", "h2", 1, 0.9), ("b2", "h2", 2, 0.5), ("c1", "h3", 1, 0.4))
      .toDF("itemid", "itemhierarchy", "AdjustedRankWithinBrick", "AdjustedRelevanceScoreAtBrick")
      .selectExpr("*", "AdjustedRankWithinBrick as RankWithinBrick", "0.0 as netadjustment",
        "AdjustedRankWithinBrick as sizeAdjustedRankWithinBrick", "0.0 as newAdjustment"), s"$sf/productBrickPLPAdjustedRelevanceScore")
    save(Seq(("h1", 1, 2.0, 0.0), ("h2", 1, 1.0, 0.0), ("h1", 2, 1.0, 3.0), ("h2", 2, 1.0, 3.0), ("h3", 2, 1.0, 3.0))
      .toDF("itemhierarchy", "pageNumber", "productsToBeSelectedPerPage", "numOfSortedProductsBeforePage"), s"$sf/PageWiseBrickContribution")
    save(Seq(("h1", 0.6), ("h2", 0.3), ("h3", 0.1)).toDF("itemhierarchy", "brickAffinity"), s"$sf/brickAffinity")
    HdfsUtils.delete(s"$sf/ProdWithGlobalPLPScore")
    run("ComputeProductGlobalRankDiverse", tempDir("joined-rank"))
    // page by page, products are ordered by relevance times scaled brick affinity
    assertEquals(Seq("a1", "a2", "b1", "a3", "b2", "c1"), spark.read.parquet(s"$sf/ProdWithGlobalPLPScore")
      .orderBy("GlobalRankOfProduct").select("itemid").as[String].collect().toSeq)
  }
}
