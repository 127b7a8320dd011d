/*
 * Chains four MainClass tasks that find what still needs encoding and append the new encodings.
 * Paragraphs are built from item attributes and compared against already encoded paragraphs; new
 * paragraph encodings are then appended and turned into per-item embeddings. The same is done for
 * image URLs and image vectors. Every task gets street in its exclusion list through the shared
 * run helper. Later steps read the live and metadata folders that earlier steps wrote.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

/** Similar items routes of legos MainClass: what still needs encoding (paragraphs, images), then new encodings appended. */
class LegosAEncodingsTest {

  @Test
  def deltasToEncodeThenAppendedEmbeddings(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-encode")
    // the mapped store of "ajioStreet" catalogs is "street"; catalog c3 has no mapped store
    def run(id: String, ins: Map[String, String], outs: Map[String, String]): Unit =
      // Every task in this test gets the same store exclusion setting.
      MainClass.main(Array(argument(id, dir, dir, ins, outs, Map("exclude_store_products_list" -> "street"))))
    Seq(("c1", "rilfnl"), ("c2", "street")).toDF("catalogid", "mapped_store").write.parquet(dir.resolve("stores").toString)
    // i3 is in a street catalog. i4 has no title, brand or style, so its paragraph is empty. i5
    // has livestatus 0. i6's catalog c3 is missing from the store map.
    Seq(("i1", "c1", 1, "Shirt", "X", "slim"), ("i2", "c1", 1, "Tee", "Y", null), ("i3", "c2", 1, "Cap", "Z", null),
      ("i4", "c1", 1, null, null, null), ("i5", "c1", 0, "Sock", "W", null), ("i6", "c3", 1, "Belt", "V", null))
      .map { case (i, c, l, t, b, s) => (i, "b1", c, l, t, b, s) }
      .toDF("itemid", "similargrouplevel", "catalogid", "livestatus", "title", "brandname", "style").write.parquet(dir.resolve("attrs").toString)

    // A paragraph joins "field : value ." style phrases in a fixed order. Null fields add nothing,
    // which is why only the shirt has a style phrase.
    val shirt = "title : Shirt . the brandname of the product is X . the style of the product is slim . "
    val tee = "title : Tee . the brandname of the product is Y . "
    val sock = "title : Sock . the brandname of the product is W . "
    val belt = "title : Belt . the brandname of the product is V . "
    // The already encoded metadata is keyed by group level and paragraph text. The shirt's
    // paragraph is the only one present.
    Seq(("b1", shirt, Seq(1.0))).toDF("similargrouplevel", "paragraph", "paragraph_embedding").write.parquet(dir.resolve("paragraphs").toString)
    // Writes the live item list and the paragraphs still to encode. temp_path gives the task a
    // scratch folder inside dir.
    run("GenerateDeltaRequiredParagraphs", Map("item_attributes_path" -> "attrs", "catalogid_mapped_store_path" -> "stores",
      "encoded_paragraphs" -> "paragraphs", "temp_path" -> "temp"), Map("live_data_path" -> "live", "non_encoded_paragraphs_path" -> "toencode"))
    // street products and empty paragraphs are left out, unmapped i6 is kept; the shirt's paragraph is encoded already
    assertEquals(Set("i1", "i2", "i5", "i6"), parquet(dir.resolve("live")).select("itemid").as[String].collect().toSet)
    assertEquals(Set(tee, sock, belt), parquet(dir.resolve("toencode")).select("paragraph").as[String].collect().toSet)

    // Only the tee gets a new encoding. Sock and belt remain unencoded.
    Seq(("b1", tee, Seq(2.0))).toDF("similargrouplevel", "paragraph", "paragraph_embedding").write.parquet(dir.resolve("newparagraphs").toString)
    // Appends the new encodings to the paragraph metadata in place, growing it from one row to
    // two. Items whose paragraph is still unencoded (i5, i6) get no embedding.
    run("AppendNewToMetaDataAndExtractItemIdEmbeddings", Map("live_data_path" -> "live", "new_encodings_path" -> "newparagraphs",
      "metadata_paragraph_path" -> "paragraphs"), Map("itemid_embeddings_path" -> "textembeddings"))
    assertEquals(2L, parquet(dir.resolve("paragraphs")).count())
    assertEquals(Map("i1" -> Seq(1.0), "i2" -> Seq(2.0)), parquet(dir.resolve("textembeddings"))
      .select("itemid", "paragraph_embedding").as[(String, Seq[Double])].collect().toMap)

    // live, not street, valid image, not yet encoded: i2 and i6
    write(dir.resolve("invalid.csv"), "itemid\ni4\n")
    // i1 already has an image vector, so it is not requested again.
    Seq("i1").map((_, Seq(1.0))).toDF("itemid", "inferred_vector").write.parquet(dir.resolve("images").toString)
    // The URL table is keyed by pcode, not itemid.
    Seq("i1", "i2", "i3", "i4", "i5", "i6").map(i => (i, s"img-$i")).toDF("pcode", "imgcode").write.parquet(dir.resolve("urls").toString)
    // i1 is already encoded, i3 is street, i4 is on the invalid list and i5 is not live, which
    // leaves i2 and i6.
    run("GenerateDeltaRequiredImagesURLS", Map("item_attributes_path" -> "attrs", "catalogid_mapped_store_path" -> "stores",
      "invalid_image_prods" -> "invalid.csv", "encoded_images" -> "images", "product_image_urls_path" -> "urls"), Map("new_prods_urls" -> "newurls"))
    assertEquals(Set(("i2", "img-i2"), ("i6", "img-i6")), parquet(dir.resolve("newurls")).as[(String, String)].collect().toSet)

    Seq(("i2", Seq(2.0)), ("i6", Seq(6.0))).toDF("itemid", "inferred_vector").write.parquet(dir.resolve("newimages").toString)
    // Appends the new image vectors to the image metadata and returns the vectors for all items
    // now held there.
    run("AppendNewImageEmbeddingsToMetaData", Map("new_encodings_path" -> "newimages", "metadata_path" -> "images",
      "prodAttr" -> "attrs", "catalogid_mapped_store_path" -> "stores"), Map("itemid_embeddings_path" -> "imageembeddings"))
    assertEquals(Map("i1" -> Seq(1.0), "i2" -> Seq(2.0), "i6" -> Seq(6.0)), parquet(dir.resolve("imageembeddings"))
      .select("itemid", "inferred_vector").as[(String, Seq[Double])].collect().toMap)
  }
}
