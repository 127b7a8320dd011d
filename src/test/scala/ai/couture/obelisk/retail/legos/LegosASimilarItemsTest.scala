/*
 * Runs the B2C similars tasks of legos MainClass against parquet written per test. Each test
 * overwrites the live inventory history at a fixed shared path and runs InitiateDAGB2CSimilars,
 * which stores the newest date there under SimilarsINIT. Later tasks read that date and name dated
 * outputs after it, such as filtered/2024-03-02 and SimilarsHistory/date=2024-03-02. Tasks chain
 * through the output names given to one run and the input names given to the next.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import org.junit.Assert._
import org.junit.Test

import java.nio.file.Files
import scala.collection.JavaConverters._

/** Similar items routes of legos MainClass (the DAG date is kept in a fixed /data path). */
class LegosASimilarItemsTest {

  @Test
  def dagDateThenInventoryBasedRank(): Unit = {
    import spark.implicits._
    // Two date partitions; 2024-03-02 is the newest and becomes the DAG date.
    Seq(("p1", "2024-03-01"), ("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val in = tempDir("legosa-si-in")
    val out = tempDir("legosa-si-out")

    // the newest live-inventory day is the DAG date
    MainClass.main(Array(argument("InitiateDAGB2CSimilars", in, out)))
    assertEquals("2024-03-02", HdfsUtils.getObject[String](SimilarsINIT))

    // On the DAG date p1's SKUs sum to 5 + 3 = 8 and p2 has 10; p3 only has stock on an older day.
    Seq(("2024-03-02", "p1", "s1", 5L), ("2024-03-02", "p1", "s2", 3L), ("2024-03-02", "p2", "s3", 10L),
      ("2024-03-01", "p3", "s4", 99L))
      .map { case (d, p, s, q) => (d, p, s, q, "Y") }
      .toDF("date", "itemid", "itemskuid", "availablequantity", "article_live_flag")
      .write.parquet(in.resolve("inv").toString)
    MainClass.main(Array(argument("DeriveInventoryBasedRank", in, out,
      Map("inventory_history_legos" -> "inv"), Map("inventory_based_rank" -> "rank"))))
    val ranks = parquet(out.resolve("rank")).select("itemid", "inventory", "inventoryBasedRank").as[(String, Long, Int)].collect().toSet
    // Ranked by inventory, largest first; p3 is absent because it has no row on the DAG date.
    assertEquals(Set(("p2", 10L, 1), ("p1", 8L, 2)), ranks)
  }

  @Test
  def catalogIdsMappedToStores(): Unit = {
    import spark.implicits._
    val in = tempDir("legosa-store-in")
    val out = tempDir("legosa-store-out")
    // c1 has two stores, both mapped to rilfnl; ajioStreet maps to street.
    Seq(("c1", "gap"), ("c1", "muji"), ("c2", "ajioStreet"), ("c3", "other")).toDF("catalogid", "store")
      .write.parquet(in.resolve("stores").toString)
    MainClass.main(Array(argument("CreateMappedStoreForCatalogIds", in, out,
      Map("store_catalog" -> "stores"), Map("catalogid_mapped_store_path" -> "mapped"))))
    // The third column lists each catalog's original stores; it is compared as a set because its
    // order isn't fixed.
    val mapped = parquet(out.resolve("mapped")).as[(String, String, Seq[String])].collect()
      .map { case (c, m, l) => (c, m, l.toSet) }.toSet
    // unknown stores map to themselves
    assertEquals(Set(("c1", "rilfnl", Set("gap", "muji")), ("c2", "street", Set("ajioStreet")), ("c3", "other", Set("other"))), mapped)
  }

  @Test
  def solrMetaCandidatesAndMergedInventory(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-solr")
    def run(id: String, ins: Map[String, String] = Map.empty, outs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs)))
    // Sets the DAG date that the run date and the filtered folder below are taken from.
    run("InitiateDAGB2CSimilars")

    run("CreateSOLRMeta", outs = Map("solr_meta_file" -> "meta.csv", "solr_run_date" -> "rundate"))
    // The meta file holds one name per line, the header first.
    assertEquals(Seq("feature_name", "id", "inStockFlag_boolean", "colorGroup_string", "inStockCount_double", "size_en_string"),
      Files.readAllLines(dir.resolve("meta.csv")).asScala)
    // The run date file holds the bare date with no line ending.
    assertEquals("2024-03-02", new String(Files.readAllBytes(dir.resolve("rundate")), "UTF-8"))

    Seq("p1", "p2", "p1").toDF("itemid").write.parquet(dir.resolve("candidates").toString)
    run("FilterProductListForSOLR", Map("candidate_data" -> "candidates"), Map("filtered_products" -> "filtered"))
    // The filtered candidates are written under a folder named after the DAG date.
    assertEquals(Set("p1", "p2"), parquet(dir.resolve("filtered/2024-03-02")).as[String].collect().toSet)

    // of the DAG day's candidates, Solr's stock stands over Hybris's; all are marked live
    Seq(("2024-03-02", "p1", "s1", 5L, "Y"), ("2024-03-02", "p1", "s2", 0L, "N"), ("2024-03-02", "p2", "s3", 3L, "Y"),
      ("2024-03-02", "p3", "s4", 9L, "Y"), ("2024-03-01", "p1", "s1", 1L, "Y"))
      .toDF("date", "itemid", "itemskuid", "availablequantity", "article_live_flag").write.parquet(dir.resolve("hybris").toString)
    // Solr keys by SKU in id and by article in colorGroup_string; its 4.0 for p1's s2 replaces
    // Hybris's 0 and flag N.
    Seq(("2024-03-02", "s2", "p1", 4.0)).toDF("date", "id", "colorGroup_string", "inStockCount_double")
      .write.parquet(dir.resolve("solr").toString)
    run("MergeMultiSourceInventory", Map("inventory_history_legos" -> "hybris", "solr_inventory_snapshot" -> "solr",
      "inventory_candidate_products" -> "filtered"), Map("merged_inventory" -> "merged"))
    // p3 is not a candidate and the 2024-03-01 row is not on the DAG date, so neither appears; the
    // Solr count comes back as a Long.
    assertEquals(Set(("p1", "s1", 5L, "Y"), ("p1", "s2", 4L, "Y"), ("p2", "s3", 3L, "Y")), parquet(dir.resolve("merged"))
      .select("itemid", "itemskuid", "availablequantity", "article_live_flag").as[(String, String, Long, String)].collect().toSet)
  }

  @Test
  def topNThenVariantsMergedIntoFinalSimilars(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-variant")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)

    // Each of p1, p2 and p3 gets three similars with rank r and netscore 1/r; p3 is in the street
    // store.
    Seq(("p1", "rilfnl"), ("p2", "rilfnl"), ("p3", "street")).flatMap { case (p, st) => (1 to 3).map(r => (p, s"$p-$r", r, st)) }
      .map { case (p, q, r, st) => ("b1", p, q, 1.0 / r, r, "Men", "830", "Top", "8301", "Shirts", st) }
      .toDF("similargrouplevel", "itemid", "similaritemid", "netscore", "rank", "l1name", "l1code", "l2name", "l2code",
        "brickname", "mapped_store").write.parquet(dir.resolve("similars").toString)
    run("FilterTopNSimilarProductsWithOutReranking", Map("similarsoutput" -> "similars"),
      Map("topnsimilarsoutput_reranked" -> "topn"), Map("number_of_recommended_products" -> "2"))
    // The top 2 of three similars for each of three items gives 6 rows. The same rows are also
    // written to a history partition for the DAG date.
    assertEquals(6L, parquet(dir.resolve("topn")).count())
    assertEquals(6L, parquet(dir.resolve("SimilarsHistory/date=2024-03-02")).count())

    // p1 stays on the default algorithm (top 2), p2 is in variantA (top 1); p3 has no variant
    write(dir.resolve("bricks/date=2024-03-02/v.csv"), "similargrouplevel,variantId,variantDescription\nb1,variantA,fewer\n")
    // p1 is mapped to the default variant and p2 to variantA of brick b1.
    Seq(("b1", "p1", "default", 1), ("b1", "p2", "variantA", 2)).toDF("similargrouplevel", "itemid", "variantId", "productRank")
      .write.parquet(dir.resolve("productvariants").toString)
    // Brand is looked up by itemid: p1 gets X, while p2 has no row, so its brand comes out null
    // even though its similar p2-1 has one.
    Seq(("p1", "X"), ("p2-1", "Y")).toDF("itemid", "brandname").write.parquet(dir.resolve("attrs").toString)
    run("FilterDefaultOutputToCustomNumberOfSimilarProducts", Map("similarsoutput" -> "topn", "brick_variant_path" -> "bricks",
      "product_variant_map_path" -> "productvariants", "prod_attributes_path" -> "attrs"), Map("variant_output_path" -> "variants"),
      Map("variantTopN" -> "1", "defaultTopN" -> "2"))
    // Both items land in the variantA folder of the DAG date. p1 keeps defaultTopN 2 rows with the
    // description default algo; p2 is cut to variantTopN 1 with the brick's description.
    assertEquals(Set(("p1", 1, "default algo", "X"), ("p1", 2, "default algo", "X"), ("p2", 1, "fewer", null)),
      parquet(dir.resolve("variants/date=2024-03-02/variantA")).select("itemid", "rank", "variantDescription", "itemBrandName")
        .as[(String, Int, String, String)].collect().toSet)

    run("CombineVariantsOutputWithFinalSimilarsOutput", Map("varaint_similars_output" -> "variants",
      "main_pipeline_similars_output" -> "topn"), Map("final_similars_output" -> "final"))
    // p2's variant output with one row stands in place of its two main rows; p1 and p3 keep their
    // top 2 from topn.
    assertEquals(Set(("p1", 1), ("p1", 2), ("p2", 1), ("p3", 1), ("p3", 2)),
      parquet(dir.resolve("final")).select("itemid", "rank").as[(String, Int)].collect().toSet)
  }

  @Test
  def ratingsBasedRankAndColorVariantsLast(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-ratings")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)

    // The expected ranks keep p4, whose flag is a lowercase y, and drop p5 with N.
    Seq(("p1", "Y"), ("p2", "Y"), ("p3", "Y"), ("p4", "y"), ("p5", "N")).map { case (p, f) => ("2024-03-02", p, f) }
      .toDF("date", "itemid", "article_live_flag").write.parquet(dir.resolve("inv").toString)
    // the newest rating of the week counts; too few raters (p3) or none (p4) give the default rating
    Seq(("2024-03-02", "p1", 4.5, 10), ("2024-03-01", "p1", 1.0, 3), ("2024-03-02", "p2", 4.5, 20), ("2024-03-02", "p3", 4.8, 1))
      .toDF("date", "colorGroup_string", "averageRating_double", "numUserRatings_int").write.parquet(dir.resolve("ratings").toString)
    // p1's newest rating, 4.5 from 10 users, counts over its older 1.0; p3's single rater is below
    // min_rated_by_users 2.
    run("DeriveRatingsBasedRank", Map("inventory_history_legos" -> "inv", "product_ratings" -> "ratings"),
      Map("rating_based_rank" -> "ratingrank"), Map("min_rated_by_users" -> "2"))
    // p2 and p1 both rate 4.5, and p2, with 20 raters, comes first; p3 and p4 take the default
    // rating and rank after them.
    assertEquals(Map("p2" -> 1, "p1" -> 2, "p3" -> 3, "p4" -> 4), parquet(dir.resolve("ratingrank"))
      .select("itemid", "ratingBasedRank").as[(String, Int)].collect().toMap)

    // share of an article's sizes in stock, at one decimal: pA all, pB half, pD none; pC is not live
    Seq(("pA", "s1", 3L, "Y"), ("pA", "s2", 1L, "Y"), ("pB", "s3", 2L, "Y"), ("pB", "s4", 0L, "Y"), ("pD", "s5", 0L, "Y"),
      ("pC", "s6", 5L, "N")).map { case (p, s, q, f) => ("2024-03-02", p, s, q, f) }
      .toDF("date", "itemid", "itemskuid", "availablequantity", "article_live_flag").write.parquet(dir.resolve("skuinv").toString)
    // In-stock share per article: pA 2 of 2 = 1.0, pB 1 of 2 = 0.5, pD 0 of 1 = 0.0, at
    // f2_stock_max_precision 1 decimal.
    run("DeriveStockBasedRank", Map("inventory_history_legos" -> "skuinv"), Map("stock_based_rank" -> "stockrank"),
      Map("f2_stock_max_precision" -> "1"))
    // pC is absent because it is not live; a higher share ranks first.
    assertEquals(Map("pA" -> 1, "pB" -> 2, "pD" -> 3), parquet(dir.resolve("stockrank"))
      .select("itemid", "stockPartitionRank").as[(String, Int)].collect().toMap)

    // a colour variant of the same article moves behind the other similars
    Seq(("100_2", 1), ("200_1", 2), ("300_1", 3)).map { case (s, r) => ("b1", "100_1", s, r, "rilfnl") }
      .toDF("similargrouplevel", "itemid", "similaritemid", "rank", "mapped_store").write.parquet(dir.resolve("ranked").toString)
    // 100_2 has the same article 100 as the item 100_1, so it drops from rank 1 to last.
    run("FilterOutColorVariants", Map("ranked_similars_output" -> "ranked"), Map("filtered_out_color_variants" -> "nocolor"))
    assertEquals(Seq("200_1", "300_1", "100_2"), parquet(dir.resolve("nocolor")).orderBy("rank")
      .select("similaritemid").as[String].collect().toSeq)

    // in place: similars rated below 3 by at least two users go last; unrated ones stay
    Seq(("2024-03-02", "200_1", 2.0, 10), ("2024-03-01", "100_2", 4.0, 5))
      .toDF("date", "colorGroup_string", "averageRating_double", "numUserRatings_int").write.parquet(dir.resolve("ratings2").toString)
    // No outputs are given, so the task rewrites nocolor, which is read again below.
    run("FilterAndConcatenateByRatings", Map("ranked_similars_output" -> "nocolor", "product_ratings" -> "ratings2"), Map.empty)
    // 200_1, rated 2.0 by 10 users, goes behind the rest; 100_2's 4.0 from an older day doesn't
    // push it back.
    assertEquals(Seq("300_1", "100_2", "200_1"), parquet(dir.resolve("nocolor")).orderBy("rank")
      .select("similaritemid").as[String].collect().toSeq)
  }
}
