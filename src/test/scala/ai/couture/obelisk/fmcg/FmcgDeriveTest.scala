/*
 * Runs the fmcg derive, conform and combine jobs through MainClass on the FmcgData masters. The
 * tests write extra parquet or CSV inputs into one folder and chain the jobs. Later runs read
 * folders that earlier runs in the same test wrote, e.g. InternalCategories and the Agg* tables,
 * so the steps within a test must keep their order.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.TestSupport._
import org.apache.spark.sql.functions.{col, lit}
import org.junit.Assert._
import org.junit.Test

/** The derive, conform and combine jobs, on the made masters of FmcgData. */
class FmcgDeriveTest {

  private val dir = tempDir("fmcg-derive")
  FmcgData.writeMasters(dir)
  private val session = spark
  import session.implicits._

  private def run(methodID: String, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit =
    // Unlike the other fmcg tests, no master inputs are added here, so each run names all of its
    // inputs.
    MainClass.main(Array(argument(methodID, dir, dir, inputs, Map.empty, methodArgs)))

  /**
   * Builds January 2023 sales for the chosen stores, joined with the item and store-name columns.
   * It gives 5 rows for S1 or S2 and 4 for S3.
   */
  private def ytd(stores: Seq[String]) = FmcgData.sales.filter(col("month") === "2023-01-01" && col("store_id").isin(stores: _*))
    .drop("month").join(FmcgData.items, "article_id").join(FmcgData.stores.select("store_id", "store_name"), "store_id")

  @Test
  def combineAndConformMasters(): Unit = {
    // Items2 holds articles 1 to 4 with a changed name and no article 5.
    FmcgData.items.filter(col("article_id") =!= "5").withColumn("article_name", lit("new name"))
      .write.parquet(dir.resolve("Items2").toString)
    // Every row gets article 9, which neither item master holds.
    val ytdSales = ytd(Seq("S1", "S3")).withColumn("article_id", lit("9"))
    ytdSales.write.parquet(dir.resolve("Ytd").toString)
    run("CombineItemsData", Map("item_master_1" -> "ItemMaster", "item_master_2" -> "Items2", "sales_master" -> "Ytd"))
    val merged = parquet(dir.resolve("ItemMasterMerged"))
    assertEquals(10, merged.count())
    // Article 1 keeps the name from item_master_1, so on a clash the first master's row is kept.
    assertEquals("maggi noodles 70g", merged.filter(col("article_id") === "1").head().getAs[String]("article_name"))

    ytd(Seq("S1", "S2")).write.parquet(dir.resolve("Ytd1").toString)
    ytd(Seq("S2", "S3")).write.parquet(dir.resolve("Ytd2").toString)
    run("CombineSalesYTDData", Map("sales_ytd_master_1" -> "Ytd1", "sales_ytd_master_2" -> "Ytd2"))
    // Ytd1 has 10 rows and Ytd2 has 9. The 14 distinct store-article pairs (5 + 5 + 4) mean the S2
    // rows in both inputs are counted once.
    assertEquals(14, parquet(dir.resolve("SalesYTDMasterMerged")).count())

    run("ConformCategoryHierarchies", Map("item_master" -> "ItemMaster", "sales_master" -> "SalesMaster",
      "market_research_master" -> "MarketResearchMaster"))
    // The item master has two hierarchies, food/noodle and care/detergent. Ordered by id,
    // detergent comes first.
    val internal = parquet(dir.resolve("InternalCategories")).orderBy("int_category_id").collect()
    assertEquals(2, internal.length)
    assertEquals("detergent", internal(0).getAs[String]("brick"))
    assertEquals(2, parquet(dir.resolve("ExternalCategories")).count())

    // Maps internal category 1 to external 2 and internal 2 to external 1.
    write(dir.resolve("mapped.csv"), "int_id,ext_id\n1,2\n2,1\n")
    run("MergeMarketAndSalesData", Map("item_master" -> "ItemMaster", "store_master" -> "StoreMaster",
      "sales_master" -> "SalesMaster", "market_research_master" -> "MarketResearchMaster",
      "mapped_categories" -> "mapped.csv", "external_categories" -> "ExternalCategories",
      "internal_categories" -> "InternalCategories"))
    val combined = parquet(dir.resolve("CombinedInternalExternalSales"))
    assertTrue(combined.count() > 0)
    // Every market research row is in Tamil Nadu, so Kerala's S3 does not appear.
    assertEquals(Set("Tamil Nadu"), combined.select("region").as[String].collect().toSet)
    assertTrue(parquet(dir.resolve("AggInternalSales")).count() > 0)

    // These four aggregate tables, written by the merge above, feed both of the next jobs.
    val aggregates = Map("agg_internal_sales" -> "AggInternalSales", "agg_external_sales" -> "AggExternalSales",
      "agg_external_mapped_sales" -> "AggExternalMappedSales", "combined_sales" -> "CombinedInternalExternalSales")
    run("GetCombinedSalesAtLevel", aggregates)
    assertTrue(parquet(dir.resolve("AllLevelsAggCombinedSales")).count() > 0)
    run("RecommendProspectiveBrands", aggregates)
    assertTrue(parquet(dir.resolve("ProspectiveBrandFractions")).columns.contains("ext_revenue_fraction"))
  }

  @Test
  def deriveCogsAndBrandMaps(): Unit = {
    // Yields one COGS row per store-article pair (3 × 5), even for the pair that never sold.
    run("GenerateCogsMaster", Map("processed_sales_master" -> "SalesMaster"),
      Map("sales_load_start_date" -> "2023-01-01", "sales_load_end_date" -> "2023-02-01"))
    val cogs = parquet(dir.resolve("CogsMaster"))
    assertEquals(15, cogs.count())
    // S1 sells article 2 at (40 - 4) / 2 = 18 a unit; S3 never sells article 5 and takes its global median.
    assertEquals(18.0, cogs.filter(col("store_id") === "S1" && col("article_id") === "2").head().getAs[Double]("det_cogs_amount"), 1e-9)
    // For article 5 every store has unit cost (50(si + 5) - 2(si + 5)) / (si + 5) = 48, so the
    // median is 48.
    assertEquals(48.0, cogs.filter(col("store_id") === "S3" && col("article_id") === "5").head().getAs[Double]("det_cogs_amount"), 1e-9)

    write(dir.resolve("top.csv"), "int_brand_name,ext_brand_name\nyippee,top ramen\n")
    write(dir.resolve("variants.csv"), "int_brand_name,ext_brand_name\nariel,tide\n")
    Seq("maggi noodles", "top ramen", "tide", "surf").toDF("brand_name").write.parquet(dir.resolve("ExtBrands").toString)
    run("GenerateExtToIntBrandMap", Map("manually_mapped_top_brands" -> "top.csv",
      "manually_mapped_variant_brands" -> "variants.csv", "int_brand_meta" -> "ItemMaster", "ext_brand_meta" -> "ExtBrands"))
    // Each pair is read as (internal brand, external brand).
    val brandMap = parquet(dir.resolve("ExtToIntBrandMapping")).as[(String, String)].collect().toSet
    assertTrue(brandMap.contains(("yippee", "top ramen")))
    assertTrue(brandMap.contains(("ariel", "tide")))

    // Internal brands with one external name that several internal brands share take that name.
    Seq(("surf excel matic", 1.0), ("ariel", 2.0)).toDF("brand_name", "revenue").write.parquet(dir.resolve("ToFix").toString)
    // The input is given as a full path, and the job writes its result back to that same ToFix
    // folder. "surf excel matic" shares "surf" with "surf excel" in BrandMap and takes it, while
    // ariel is left as it was.
    run("FixInternalBrandMapping", Map("fix_internal" -> dir.resolve("ToFix").toString))
    // Sorted by descending revenue: ariel (2.0) and then the renamed brand (1.0).
    assertEquals(Seq("ariel", "surf"), parquet(dir.resolve("ToFix")).orderBy("revenue").as[(String, Double)].collect().map(_._1).reverse.toSeq)
  }

  @Test
  def baseArticlesFromVariants(): Unit = {
    // Article 6 is a fashion item whose comma-separated name carries a colour and a size.
    FmcgData.items.union(Seq(("6", "tshirt, blue, m", "livesmart fashion", "men", "tops", "tshirt", "tee", "dnmx"))
      .toDF(FmcgData.items.columns: _*)).write.parquet(dir.resolve("Items").toString)
    run("ExtractItemAttributes", Map("items_data" -> "Items"))
    val attributes = parquet(dir.resolve("ItemAttributes"))
    assertEquals(6, attributes.count())
    // The size is taken from the name "tshirt, blue, m". The weight "70g" becomes "70 g".
    assertEquals("m", attributes.filter(col("article_id") === "6").head().getAs[String]("size"))
    assertEquals("70 g", attributes.filter(col("article_id") === "1").head().getAs[String]("weight"))

    // ItemAttributesRaw is not written by this test itself, so it must come from the
    // ExtractItemAttributes run above. Candidates keep the unspaced "70g".
    run("GenerateCandidateVariants", Map("item_attributes_raw" -> "ItemAttributesRaw", "items_data" -> "ItemMaster"))
    val candidates = parquet(dir.resolve("CandidateVariants"))
    assertTrue(candidates.count() > 0)
    assertEquals("70g", candidates.filter(col("a_article_id") === "1").head().getAs[String]("a_weight"))

    // Scored pairs come from the candidate cross join, which pairs each article with itself too.
    Seq(("1", "1"), ("1", "2"), ("2", "1"), ("2", "2")).map { case (a, b) => (a, b, "maggi noodles", "maggi noodles", 1.0, 1.0, 0, 1.0, true, false) }
      .toDF("a_article_id", "b_article_id", "a_article_name", "b_article_name", "score_jaro_winkler",
        "score_reverse_jaro_winkler", "score_levenshtein", "score_lcs", "is_same_tokens", "is_only_one_empty")
      .write.parquet(dir.resolve("Scored").toString)
    run("FilterScoredVariants", Map("scored_variants" -> "Scored", "items_data" -> "ItemMaster"))
    val base = parquet(dir.resolve("BaseItemMaster"))
    // One row per article in ItemMaster, with the pair 1 and 2 matched as one base article.
    assertEquals(5, base.count())
    assertEquals(Set("b#1"), base.filter(col("article_id").isin("1", "2")).select("base_article_id").as[String].collect().toSet)
  }
}
