/*
 * Exercises the similars experiment routes of MainClass against live inventory history holding the
 * single date 2024-03-02. Each test first runs InitiateDAGB2CSimilars. The first test filters
 * candidates down to one variant's products. It then extracts the listed bricks' attributes and
 * the brick variant table, and merges default and variant similars into a folder keyed by that
 * date and variant. The second test assigns variants by revenue rank from order data. It repeats
 * the assignment under different flags, each run into its own subfolder.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.HdfsUtils
import org.junit.Assert._
import org.junit.Test

/** Similar items variant routes of legos MainClass: candidates of a variant, then variant and default outputs combined. */
class LegosAVariantsTest {

  @Test
  def variantCandidatesThenCombinedOutputs(): Unit = {
    import spark.implicits._
    // The only inventory date written, so the combined outputs below are read under
    // date=2024-03-02.
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-variants")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    // Run first with empty maps. The later CombineVariants outputs land under the date written
    // just above.
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)
    // p1 stays on the default algorithm, p2 is in variantA
    Seq(("p1", "default"), ("p2", "variantA")).map { case (p, v) => ("b1", p, v, 1) }
      .toDF("similargrouplevel", "itemid", "variantId", "productRank").write.parquet(dir.resolve("productvariants").toString)

    // p3 has no row in the variant map and p1 is mapped to default. Of the three candidates, only
    // p2 belongs to variantA and is expected to remain.
    Seq("p1", "p2", "p3").map(("b1", _, 1.0)).toDF("similargrouplevel", "itemid", "score").write.parquet(dir.resolve("candidates").toString)
    run("FilterProductsByVariant", Map("product_varint_map" -> "productvariants", "candidate_data" -> "candidates"),
      Map("filtered_candidates" -> "filtered"), Map("variants_to_filter" -> "variantA", "variant_base_path" -> dir.resolve("old").toString))
    assertEquals(Seq("p2"), parquet(dir.resolve("filtered")).select("itemid").as[String].collect().toSeq)

    // Writes a similars table under the given name, with fixed hierarchy columns, store "rilfnl",
    // netscore 1.0 and rank 1 on every row, and returns its full path.
    def similars(name: String, rows: Seq[(String, String)]): String = {
      rows.map { case (i, s) => ("b1", i, s, 1.0, 1, "Men", "830", "Top", "8301", "Shirts", "rilfnl") }
        .toDF("similargrouplevel", "itemid", "similaritemid", "netscore", "rank", "l1name", "l1code", "l2name", "l2code", "brickname", "store")
        .write.parquet(dir.resolve(name).toString)
      dir.resolve(name).toString
    }
    // Written under the relative name "default". The variantA path, by contrast, is passed in full
    // through the marker-prefixed input key below.
    similars("default", Seq(("p1", "d1"), ("p2", "d2")))
    val variantA = similars("variantA", Seq(("p1", "v1"), ("p2", "v2")))
    // the listed bricks' products (p5's catalog has no mapped store), and the brick variant table of the DAG day
    write(dir.resolve("brickvariants.csv"), "similargrouplevel,variantId,variantDescription\nb1,variantA,fewer\n")
    // p1 and v2 sit in listed brick b1 with mapped catalog c1. p9's brick b9 is not listed. p5 is
    // in b1 but its catalog c9 has no store row, and it is still expected in the subset.
    Seq(("p1", "b1", "X", "c1"), ("v2", "b1", "Y", "c1"), ("p9", "b9", "Z", "c1"), ("p5", "b1", "W", "c9"))
      .toDF("itemid", "similargrouplevel", "brandname", "catalogid").write.parquet(dir.resolve("attrs").toString)
    Seq(("c1", "rilfnl")).toDF("catalogid", "mapped_store").write.parquet(dir.resolve("stores").toString)
    run("ExtractRequiredBricksDataFromFNL", Map("item_attributes_path" -> "attrs", "brick_variant_path" -> "brickvariants.csv",
      "catalogid_mapped_store_path" -> "stores"), Map("subset_fnl_path" -> "fnl", "brickvariant_description_info" -> "bricks"),
      Map("bricks_list" -> "b1"))
    assertEquals(Set("p1", "v2", "p5"), parquet(dir.resolve("fnl")).select("itemid").as[String].collect().toSet)
    // p1 (default) takes d1 and the description "default algo"; only its own brand X is found,
    // since d1 has no attribute row. p2 (variantA) takes v2 and the brick table's description
    // "fewer"; only v2's brand Y is found, since p2 is not in the subset.
    run("CombineVariants", Map("default_similars_output" -> "default", "product_varint_map" -> "productvariants",
      "brick_variant_map" -> "bricks", "product_attributes" -> "fnl", "__variant__variantA" -> variantA),
      Map("combined_variants_output_path" -> "combined"))
    // each product gets the output of its own variant, with both brands
    assertEquals(Set(("p1", "d1", "default algo", "X", null), ("p2", "v2", "fewer", null, "Y")),
      parquet(dir.resolve("combined/date=2024-03-02/variantA"))
        .select("itemid", "similaritemid", "variantDescription", "itemBrandName", "similarItemBrandName")
        .as[(String, String, String, String, String)].collect().toSet)
    // the marker is matched in any case
    run("CombineVariants", Map("default_similars_output" -> "default", "product_varint_map" -> "productvariants",
      "brick_variant_map" -> "bricks", "product_attributes" -> "fnl", "__Variant__variantA" -> variantA),
      Map("combined_variants_output_path" -> "combinedAnyCase"))
    // Same inputs except the upper-case marker, with the same per-product similars expected: d1
    // for p1 and v2 for p2.
    assertEquals(Set("d1", "v2"), parquet(dir.resolve("combinedAnyCase/date=2024-03-02/variantA"))
      .select("similaritemid").as[String].collect().toSet)
  }

  @Test
  def oddEvenSplitsByRevenueRank(): Unit = {
    import spark.implicits._
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-oddeven")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)
    // This brick variant table also carries l1l3 and date columns, which the first test's table
    // lacks.
    write(dir.resolve("brickvariants.csv"), "similargrouplevel,variantId,variantDescription,l1l3,date\nb1,variantA,fewer,830_1,2024-03-02\n")
    Seq("p1", "p2", "p3", "p4").map((_, "b1")).toDF("itemid", "similargrouplevel").write.parquet(dir.resolve("options").toString)
    // Booked revenue 300, 200 and 100 ranks p1, p2 and p3 as 1, 2 and 3. p4 has no order and so no
    // revenue rank.
    Seq(("p1", 300.0), ("p2", 200.0), ("p3", 100.0)).map { case (p, r) => ("2024-03-01", "u1", p, "Checkout", 1L, r) }
      .toDF("date", "userid", "productid", "event", "quantity", "booked_rev").write.parquet(dir.resolve("orders").toString)
    run("GenerateOddEvenSplitsItemidsForExperimentation", Map("brick_variant_path" -> "brickvariants.csv",
      "option_mapper_path" -> "options", "interactions_db_path" -> "orders"), Map("products_rank_path" -> "ranks",
      "product_variant_mapping_path" -> "variantmap", "metrics_path" -> "metrics"),
      Map("consider_interactionsdb" -> "true", "compute_odd_even_split" -> "true"))
    // by revenue rank: odd ranks try the variant, even ranks keep the default; unranked p4 is left out
    assertEquals(Set(("p1", 1, "variantA"), ("p2", 2, "default"), ("p3", 3, "variantA")),
      parquet(dir.resolve("variantmap/rankCriteria=interactionsDB")).select("itemid", "productRank", "variantId")
        .as[(String, Int, String)].collect().toSet)
    // The first run leaves "already_computed" stored under the odd-even split key.
    assertEquals("already_computed", HdfsUtils.getObject[String](HyperParams.B2CSimilars.SimilarsOddEvenItemIdSplit))

    // Each call writes under its own prefix and passes only the given flags besides
    // compute_odd_even_split.
    def split(out: String, margs: (String, String)*): Unit =
      run("GenerateOddEvenSplitsItemidsForExperimentation", Map("brick_variant_path" -> "brickvariants.csv",
        "option_mapper_path" -> "options", "interactions_db_path" -> "orders"), Map("products_rank_path" -> s"$out/ranks",
        "product_variant_mapping_path" -> s"$out/variantmap", "metrics_path" -> s"$out/metrics"),
        Map("compute_odd_even_split" -> "true") ++ margs)
    // odd ranks on the default output: the even ranks try the variant
    split("odd", "consider_interactionsdb" -> "true", "odd_rank_products_with_default_outputs" -> "true")
    assertEquals(Set(("p1", 1, "default"), ("p2", 2, "variantA"), ("p3", 3, "default")),
      parquet(dir.resolve("odd/variantmap/rankCriteria=interactionsDB")).select("itemid", "productRank", "variantId")
        .as[(String, Int, String)].collect().toSet)
    // unranked p4 may take the rank after its group's last, 4, and so keeps the default
    split("fill", "consider_interactionsdb" -> "true", "include_rank_for_null_rank_products" -> "true")
    // p3 holds the group's last rank, 3, so p4 takes 3 + 1 = 4. Being even, rank 4 keeps the
    // default.
    assertEquals(Set(("p1", 1, "variantA"), ("p2", 2, "default"), ("p3", 3, "variantA"), ("p4", 4, "default")),
      parquet(dir.resolve("fill/variantmap/rankCriteria=interactionsDB")).select("itemid", "productRank", "variantId")
        .as[(String, Int, String)].collect().toSet)
    // no rank criterion: the default split ranks no product, so all four keep the default output
    split("none")
    assertEquals(4L, parquet(dir.resolve("none/ranks/rankCriteria=default")).filter("productRank is null").count())
    // With no product ranked, the variant mapping under the default criterion is expected to be
    // empty.
    assertEquals(0L, parquet(dir.resolve("none/variantmap/rankCriteria=default")).count())
  }
}
