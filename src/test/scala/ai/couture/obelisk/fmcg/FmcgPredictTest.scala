/*
 * Runs the fmcg jobs that choose brands and articles to add and that augment sales, through
 * MainClass on the FmcgData masters. Runs chain through one folder. The under-performing brands
 * and top-k articles feed the next jobs by full path or folder name, and AugmentSales is run twice
 * so that the second output replaces the first.
 */
package ai.couture.obelisk.fmcg

import java.sql.Date

import ai.couture.obelisk.TestSupport._
import org.apache.spark.sql.functions.col
import org.junit.Assert._
import org.junit.Test

/** The jobs that predict quantities and the products to add, on the made masters of FmcgData. */
class FmcgPredictTest {

  private val dir = tempDir("fmcg-predict")
  FmcgData.writeMasters(dir)
  private val session = spark
  import session.implicits._

  private val masters = Map("sales_master" -> "SalesMaster", "item_master" -> "ItemMaster",
    "store_master" -> "StoreMaster", "market_research_master" -> "MarketResearchMaster")

  private def run(methodID: String, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit =
    MainClass.main(Array(argument(methodID, dir, dir, masters ++ inputs, Map.empty, methodArgs)))

  @Test
  def brandsAndArticlesToAdd(): Unit = {
    run("GetTopMRsBrandsNotInSales", Map.empty, Map("top_percentile_threshold" -> "1"))
    val notInSales = parquet(dir.resolve("TopSellingBrandsNotInSales")).select("brand_name").as[String].collect().toSet
    // Of maggi, top ramen and tide in market research, only maggi has internal sales.
    assertEquals(Set("top ramen", "tide"), notInSales)

    // S3 stocks no article of brand maggi (articles 1, 2).
    FmcgData.inventory.filter(!(col("store_id") === "S3" && col("article_id").isin("1", "2")))
      .write.parquet(dir.resolve("Assortment").toString)
    run("GetTopMRsBrandsNotInAssortment", Map("assortment" -> "Assortment"),
      Map("top_percentile_threshold" -> "1", "assortment_is_inventory" -> "true"))
    val notInAssortment = parquet(dir.resolve("TopSellingBrandsNotInAssortment"))
    // Assortment comes from inventory minus S3's maggi articles, read as inventory via
    // assortment_is_inventory.
    assertTrue(notInAssortment.count() > 0)

    // yippee has an external fraction of 0.9 against 0.1 internally, and surf excel 0.2 against
    // 0.1. Only yippee is expected to qualify.
    Seq(("yippee", "Tamil Nadu", 0.9, 0.1, 1e6), ("surf excel", "Tamil Nadu", 0.2, 0.1, 1e6))
      .toDF("brand_name", "region", "ext_revenue_fraction", "revenue_fraction", "total_ext_revenue")
      .write.parquet(dir.resolve("Prospective").toString)
    run("GetPotentialUnderPerformingBrands", Map("prospective_brands" -> "Prospective"),
      Map("criterion_cum_sum_threshold" -> "1.0"))
    val underPerforming = parquet(dir.resolve("PotentialUnderPerformingBrands"))
    assertEquals(Seq("yippee"), underPerforming.select("brand_name").as[String].collect().toSeq)

    Seq(("ariel", "manual")).toDF("brand_name", "algorithm").write.parquet(dir.resolve("Manual").toString)
    // Candidates come from two folders given by full path: the under-performers written above and
    // a manual ariel entry.
    run("GetTopkArticlesPerBrand", Map("candidate_under" -> dir.resolve("PotentialUnderPerformingBrands").toString,
      "candidate_manual" -> dir.resolve("Manual").toString), Map("topk" -> "1"))
    val topk = parquet(dir.resolve("TopkArticlesPerBrand"))
    // With topk 1, yippee yields its only article 3 and ariel its only article 5.
    assertEquals(Set("3", "5"), topk.select("article_id").as[String].collect().toSet)

    run("FilterProductsNotInAssortment", Map("topk_articles_per_brand" -> "TopkArticlesPerBrand",
      "assortment" -> "Assortment"))
    // A count is never negative, so this only checks that the output exists and can be read.
    assertTrue(parquet(dir.resolve("ArticlesNotInAssortment")).count() >= 0)
  }

  @Test
  def augmentSalesAddsTargetMonthRows(): Unit = {
    // The sales with article_name attached, as input to augmentation.
    FmcgData.sales.select("month", "store_id", "article_id", "total_quantity", "net_amount")
      .join(FmcgData.items.select("article_id", "article_name"), "article_id")
      .write.parquet(dir.resolve("Sales").toString)
    run("AugmentSales", Map("sales_master" -> "Sales"),
      Map("augment_columns" -> "total_quantity,net_amount", "optional_columns_key" -> "article_id"))
    val augmented = parquet(dir.resolve("AugmentedSalesMaster"))
    val target = augmented.filter(col("month") === Date.valueOf("2024-01-01"))
    // Every original row is kept, and the added rows all fall in month 2024-01-01.
    assertEquals(FmcgData.sales.count(), augmented.count() - target.count())
    assertTrue(target.count() > 0)
    // With article_id as the key, article_name is filled on the added rows.
    assertTrue(target.filter(col("article_name").isNull).isEmpty)

    // Without a key, the extra column stays empty on the added rows.
    run("AugmentSales", Map("sales_master" -> "Sales"), Map("augment_columns" -> "total_quantity,net_amount"))
    val unkeyed = parquet(dir.resolve("AugmentedSalesMaster"))
    val added = unkeyed.filter(col("month") === Date.valueOf("2024-01-01"))
    assertEquals(FmcgData.sales.count(), unkeyed.count() - added.count())
    assertTrue(added.count() > 0 && added.filter(col("article_name").isNotNull).isEmpty)
  }
}
