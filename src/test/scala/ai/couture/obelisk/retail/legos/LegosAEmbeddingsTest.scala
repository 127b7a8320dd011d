/*
 * Runs the MainClass tasks that build item vectors. ConcatenateTextAndImage scales the text and
 * image vectors to unit length and joins them, text first. GeneratePriceEmbeddings maps each price
 * to a 2-D point at an angle within its brick's price range and can leave out chosen mapped
 * stores. GenerateSizeEmbeddings ranks sizes per brick by how many products stock them and scales
 * each item's stock per rank to length 0.1. The size test first starts a DAG run, because it reads
 * inventory at the run's day.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import org.junit.Assert._
import org.junit.Test

/** Similar items routes of legos MainClass that build embeddings: text with image, and price. */
class LegosAEmbeddingsTest {

  @Test
  def textImageAndPriceEmbeddings(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-embed")
    // Every task shares dir for its inputs and outputs. margs carries task settings such as flags
    // and exclusion lists.
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))

    // each side scaled to length one; a missing side is zeros
    Seq(("i1", Seq(3.0, 4.0))).map { case (i, v) => (i, "b1", 1, v) }.toDF("itemid", "similargrouplevel", "livestatus", "inferred_vector")
      .write.parquet(dir.resolve("image").toString)
    // i2 has text but no image, so its image half must come out as zeros.
    Seq(("i1", Seq(2.0, 0.0)), ("i2", Seq(0.0, 2.0))).map { case (i, v) => (i, "b1", 1, v) }
      .toDF("itemid", "similargrouplevel", "livestatus", "paragraph_embedding").write.parquet(dir.resolve("text").toString)
    // The output column is embedding_vector, holding text then image.
    run("ConcatenateTextAndImage", Map("image_embed_path" -> "image", "textual_embed_path" -> "text"), Map("concatenated_embeds" -> "concat"))
    // i1: text (2, 0) scales to (1, 0), and image (3, 4) of length 5 scales to (0.6, 0.8).
    // Rounding to six places absorbs floating-point error before the exact comparison.
    assertEquals(Map("i1" -> Seq(1.0, 0.0, 0.6, 0.8), "i2" -> Seq(0.0, 1.0, 0.0, 0.0)), parquet(dir.resolve("concat"))
      .select("itemid", "embedding_vector").as[(String, Seq[Double])].collect().toMap.mapValues(_.map(x => math.round(x * 1e6) / 1e6)))

    // a price is an angle between the brick's cheapest and dearest live product; street products are left out
    Seq(("c1", "rilfnl"), ("c2", "street")).toDF("catalogid", "mapped_store").write.parquet(dir.resolve("stores").toString)
    // i3 is not live and cheaper than any live product. i4 is the only street product, at price
    // 10.
    Seq(("i1", 100.0, 1, "c1"), ("i2", 300.0, 1, "c1"), ("i3", 50.0, 0, "c1"), ("i4", 10.0, 1, "c2"))
      .map { case (i, p, l, c) => (i, "b1", p, l, c) }.toDF("itemid", "similargrouplevel", "price", "livestatus", "catalogid")
      .write.parquet(dir.resolve("attrs").toString)
    // The skip flag must be false for the embeddings to be computed at all.
    run("GeneratePriceEmbeddings", Map("item_attributes_path" -> "attrs", "catalogid_mapped_store_path" -> "stores"),
      Map("price_emb_path" -> "price", "price_emb_full_info_path" -> "priceinfo"),
      Map("skip_price_embeddings_task" -> "false", "exclude_store_products_list" -> "street"))
    val vectors = parquet(dir.resolve("price")).select("itemid", "price_embedding_vector").as[(String, Seq[Float])].collect().toMap
    assertEquals(Set("i1", "i2", "i3"), vectors.keySet)
    // i3 gets (1, 0), angle zero, even though it is not live and is priced below the live minimum
    // of 100.
    assertEquals(Seq(1f, 0f), vectors("i3"))
    // i2 is the dearest live non-street product. Its point (0.5, √3/2) is the cosine and sine of
    // 60 degrees.
    assertEquals(0.5, vectors("i2").head, 1e-6)
    assertEquals(math.sqrt(3) / 2, vectors("i2")(1), 1e-6)
    // with no store excluded, street products get their own range
    run("GeneratePriceEmbeddings", Map("item_attributes_path" -> "attrs", "catalogid_mapped_store_path" -> "stores"),
      Map("price_emb_path" -> "allprice", "price_emb_full_info_path" -> "allpriceinfo"),
      Map("skip_price_embeddings_task" -> "false", "exclude_store_products_list" -> ""))
    // An empty exclusion list keeps i4, which is then priced within its own street range.
    assertEquals(Set("i1", "i2", "i3", "i4"), parquet(dir.resolve("allprice")).select("itemid").as[String].collect().toSet)
  }

  @Test
  def sizeEmbeddingsFromStockPerSize(): Unit = {
    import spark.implicits._
    // Gives the DAG start task a day to take, matching the inventory day written below.
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    val dir = tempDir("legosa-size-embed")
    def run(id: String, ins: Map[String, String], outs: Map[String, String], margs: Map[String, String] = Map.empty): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs, margs)))
    // Must run before GenerateSizeEmbeddings, which reads inventory at this day.
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)
    // in brick b1, M is stocked by most SKUs (rank 1), S and L by fewer (rank 2)
    Seq(("i1", "S", 2L), ("i1", "M", 4L), ("i1", "L", 0L), ("i2", "M", 3L))
      .map { case (i, z, q) => ("2024-03-02", i, z, s"$i-$z", "Y", q) }
      .toDF("date", "itemid", "size", "itemsku", "article_live_flag", "availablequantity")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.INVENTORY_HISTORY_LEGOS_PATH)
    // Both items are live, in brick b1, and in a catalog that maps to rilfnl, so neither is
    // excluded.
    Seq("i1", "i2").map((_, "b1", 100.0, 1, "c1")).toDF("itemid", "similargrouplevel", "price", "livestatus", "catalogid")
      .write.parquet(dir.resolve("attrs").toString)
    Seq(("c1", "rilfnl")).toDF("catalogid", "mapped_store").write.parquet(dir.resolve("stores").toString)
    // Asks for two size dimensions, rank 1 and rank 2.
    run("GenerateSizeEmbeddings", Map("item_attributes_path" -> "attrs", "catalogid_mapped_store_path" -> "stores"),
      Map("size_embedding_vectors" -> "sizes", "size_embedding_vectors_inventory_history" -> "sizesinv"),
      Map("num_top_sizes_as_dimensions" -> "2", "exclude_store_products_list" -> "street"))
    // stock per size rank, scaled to length 0.1: i1 (4, 2), i2 (3, 0)
    val vectors = parquet(dir.resolve("sizes")).select("itemid", "scaledNormalizedSizeVector").as[(String, Seq[Float])].collect().toMap
    // i1 has M = 4 at rank 1 and S + L = 2 + 0 at rank 2. Its length is √(16 + 4) = √20, so
    // scaling to 0.1 gives 0.4/√20 and 0.2/√20.
    assertEquals(0.4 / math.sqrt(20), vectors("i1").head, 1e-6)
    assertEquals(0.2 / math.sqrt(20), vectors("i1")(1), 1e-6)
    // i2 has only M = 3, so (3, 0) scales to (0.1, 0).
    assertEquals(Seq(0.1f, 0f), vectors("i2"))
    // more dimensions asked for than size ranks: zeros are appended
    run("GenerateSizeEmbeddings", Map("item_attributes_path" -> "attrs", "catalogid_mapped_store_path" -> "stores"),
      Map("size_embedding_vectors" -> "sizes3", "size_embedding_vectors_inventory_history" -> "sizesinv3"),
      Map("num_top_sizes_as_dimensions" -> "3", "exclude_store_products_list" -> "street"))
    // There are two size ranks but three dimensions, so the third value is a padded zero.
    assertEquals(Seq(0.1f, 0f, 0f), parquet(dir.resolve("sizes3")).filter("itemid = 'i2'")
      .select("scaledNormalizedSizeVector").as[Seq[Float]].head)
  }
}
