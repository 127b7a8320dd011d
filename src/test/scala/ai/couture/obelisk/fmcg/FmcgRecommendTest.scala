/*
 * Runs the fmcg assortment recommendation jobs, heuristic and learn-to-rank, through MainClass on
 * the FmcgData masters. The heuristic steps chain: size and hierarchy distribution feed product
 * assortment and rank constraints, and two assortments are then merged. The learn-to-rank steps
 * build store-category features, then product features, then standardise hand-written predictions.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.TestSupport._
import org.apache.spark.sql.functions.col
import org.junit.Assert._
import org.junit.Test

/** The assortment recommendation jobs (heuristic and learn-to-rank), on the made masters of FmcgData. */
class FmcgRecommendTest {

  private val dir = tempDir("fmcg-recommend")
  FmcgData.writeMasters(dir)
  private val session = spark
  import session.implicits._

  /**
   * 2023-02-01 is the last month of the made sales.
   */
  private val target = Map("target_month" -> "2023-02-01")

  private def run(methodID: String, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty,
                  outputs: Map[String, String] = Map.empty): Unit =
    // sales_master is always supplied, and outputs renames a job's output folders by key.
    MainClass.main(Array(argument(methodID, dir, dir, Map("sales_master" -> "SalesMaster") ++ inputs, outputs, methodArgs)))

  @Test
  def heuristicAssortment(): Unit = {
    run("CalculateAssortmentSize", Map.empty, target)
    val size = parquet(dir.resolve("AssortmentSize"))
    assertEquals(Set("S1", "S2", "S3"), size.select("store_id").as[String].collect().toSet)
    // Growth is grouped by region and store class, and the output goes to a separate folder so
    // AssortmentSize stays unchanged. Each of the three stores gets one row.
    run("CalculateAssortmentSize", Map.empty, target + ("growth_rate_level" -> "region,store_class"),
      Map("assortment_size" -> "AssortmentSizeByClass"))
    assertEquals(3, parquet(dir.resolve("AssortmentSizeByClass")).count())

    run("CalculateHierarchyDistribution", Map.empty, target + ("last_k_recent_months" -> "1"))
    val distribution = parquet(dir.resolve("CategoryHierarchyDistribution"))
    assertTrue(distribution.count() > 0)

    val sizeAndDistribution = Map("assortment_size" -> "AssortmentSize",
      "category_hierarchy_distribution" -> "CategoryHierarchyDistribution")
    run("GenerateProductAssortment", sizeAndDistribution, target + ("last_k_recent_months" -> "1"))
    val assorted = parquet(dir.resolve("AssortedProducts"))
    assertTrue(assorted.filter(col("in_assortment")).count() > 0)

    // The random assortment is written under a new name and must share the heuristic output's
    // columns.
    run("GenerateRandomAssortment", Map.empty, target, Map("assorted_products" -> "RandomAssortedProducts"))
    val random = parquet(dir.resolve("RandomAssortedProducts"))
    assertEquals(assorted.columns.toSet, random.columns.toSet)

    run("GenerateRankConstraintPerCategory", sizeAndDistribution)
    assertTrue(parquet(dir.resolve("RankConstraint")).count() > 0)

    run("MergeAssortment", Map("merge_assortment_rank_1" -> dir.resolve("AssortedProducts").toString,
      "merge_assortment_rank_2" -> dir.resolve("RandomAssortedProducts").toString, "rank_constraint" -> "RankConstraint"), target)
    val merged = parquet(dir.resolve("MergedAssortment"))
    assertEquals(assorted.columns.toSet, merged.columns.toSet)
    // The merge keeps the heuristic schema and at least as many rows as the heuristic assortment
    // alone.
    assertTrue(merged.count() >= assorted.count())
  }

  @Test
  def learnToRankFeaturesAndPredictions(): Unit = {
    // Trains on the single month 2023-01 and predicts 2023-02.
    val months = Map("train_start" -> "2023-01-01", "train_end" -> "2023-01-01", "target_month" -> "2023-02-01")
    run("StoreCategoryFeatures", Map.empty, months)
    val storeCategory = parquet(dir.resolve("AllFeatures"))
    assertTrue(storeCategory.count() > 0)

    run("ProductFeatures", Map("store_category_feats" -> "AllFeatures"), months)
    assertTrue(parquet(dir.resolve("TrainRowIdData")).count() > 0)
    assertTrue(parquet(dir.resolve("TestSlates")).count() > 0)

    // Two predictions in one S1 brick: b#1 in the assortment with 0.9, and b#3 outside it with
    // 0.2.
    Seq(("S1", "food grocery", "snacks", "noodles", "instant", "noodle", "b#1", 0.9, 2, 1, true, "2023-02-01"),
      ("S1", "food grocery", "snacks", "noodles", "instant", "noodle", "b#3", 0.2, 2, 3, false, "2023-02-01"))
      .toDF("store_id", "sbu", "segment", "family", "class", "brick", "base_article_id", "prediction", "max_rank",
        "predicted_rank", "in_assort", "month")
      .write.parquet(dir.resolve("Predictions").toString)
    run("StandardizeLTRAssortment", Map("predictions" -> "Predictions"))
    val standardized = parquet(dir.resolve("StandardizedPredictions")).collect()
    // Only b#1, the in-assortment row with the higher prediction, remains, and max_threshold
    // equals its max_rank of 2.
    assertEquals(1, standardized.length)
    assertEquals("b#1", standardized.head.getAs[String]("base_article_id"))
    assertEquals(2L, standardized.head.getAs[Long]("max_threshold"))
  }
}
