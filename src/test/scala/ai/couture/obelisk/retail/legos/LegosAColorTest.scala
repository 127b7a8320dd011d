/*
 * Runs three MainClass colour tasks one after another on parquet and CSV fixtures in one temp
 * directory. ExtractProductColorInfo splits items into mapped and unmapped colours and writes
 * their CIELAB values. InitiateDAGB2CSimilars takes the run's day from the live inventory history.
 * MapItemsToColorCluster then joins embeddings with colour clusters, a catalog-to-store mapping
 * and that day's stock. Later tasks read earlier outputs by their relative folder names, so the
 * run calls must keep this order.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.junit.Assert._
import org.junit.Test

import java.nio.file.Paths

/** Similar items routes of legos MainClass: product colours to CIELAB, then embeddings tagged by cluster and store. */
class LegosAColorTest {

  @Test
  def colorInfoThenEmbeddingsWithClusters(): Unit = {
    import spark.implicits._
    val dir = tempDir("legosa-color")
    // Passes dir as both the input and the output base, so every relative name in the maps
    // resolves inside the temp directory.
    def run(id: String, ins: Map[String, String], outs: Map[String, String]): Unit =
      MainClass.main(Array(argument(id, dir, dir, ins, outs)))
    (Seq(("i1", "red"), ("i2", "navy blue"), ("i3", "dark-red"), ("i4", "multi"), ("i5", null), ("i6", "zzz"))
      .map { case (i, c) => (i, "b1", c, 1) } :+ (("i1", "b2", "red", 1))).toDF("itemid", "similargrouplevel", "primarycolor", "livestatus")
      .write.parquet(dir.resolve("attrs").toString)
    // The interactions input holds one checkout, dated today, for a product that is not among the
    // attribute items.
    Seq(("p1", "Checkout", DateTimeUtil.getCurrentDate(), 10.0)).toDF("productid", "event", "date", "booked_rev")
      .write.parquet(dir.resolve("orders").toString)
    // The table has no rows for dark-red, multi or zzz. So i3 can be mapped only through its red
    // part, and i4 and i6 find no match. The space in "navy blue" turns up as a hyphen in the
    // mapped output.
    write(dir.resolve("cielab.csv"), "stdcolor,lvalue,avalue,bvalue\nred,50,70,60\nnavy blue,20,10,-40\nblue,30,20,-60\n")
    run("ExtractProductColorInfo", Map("prodAttr" -> "attrs", "interactionsDB" -> "orders", "colorCielabMetadata" -> "cielab.csv"),
      Map("unmapped_color_prods" -> "unmapped", "mapped_color_prods" -> "mapped", "prod_color_cielab" -> "cielab"))
    // a compound colour takes its first known part; multi, missing and unknown colours stay unmapped
    assertEquals(Set("i4", "i5", "i6"), parquet(dir.resolve("unmapped")).select("itemid").as[String].collect().toSet)
    assertEquals(Map("i1" -> "red", "i2" -> "navy-blue", "i3" -> "dark-red"), parquet(dir.resolve("mapped"))
      .select("itemid", "primarycolor").as[(String, String)].collect().toMap)
    // an item under two group levels is mapped under both
    assertEquals(2L, parquet(dir.resolve("mapped")).filter("itemid = 'i1'").count())
    // The table lvalues for red, navy-blue and dark-red would be 50, 20 and 50, which sum to 120.
    // The zero-sum check below shows that the stored values are not the raw ones.
    val lab = parquet(dir.resolve("cielab")).select("primarycolor", "lvalue").as[(String, Double)].collect().toMap
    assertEquals(Set("red", "navy-blue", "dark-red"), lab.keySet)
    assertEquals(lab("red"), lab("dark-red"), 1e-9)
    assertEquals(0.0, lab.values.sum, 1e-9)

    // Seeds the live inventory history with one day so the DAG start task has a day to pick up.
    Seq(("p1", "2024-03-02")).toDF("itemid", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    run("InitiateDAGB2CSimilars", Map.empty, Map.empty)
    // Overwrites the history for the same day, now with i1 in stock. This is the stock that the
    // cluster mapping joins; items with no row end with quantity 0.
    Seq(("i1", 5L, "2024-03-02")).toDF("itemid", "availablequantity", "date")
      .write.mode("overwrite").partitionBy("date").parquet(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
    // The two store names map to rilfnl and street in the last assertion. Catalog c9 has no row,
    // which is why i3 is missing there.
    Seq(("c1", "gap"), ("c2", "ajioStreet")).toDF("catalogid", "store").write.parquet(dir.resolve("stores").toString)
    run("CreateMappedStoreForCatalogIds", Map("store_catalog" -> "stores"), Map("catalogid_mapped_store_path" -> "storemap"))
    // i4's brand differs from the premium list entry only in case and separator, yet it also lands
    // in cluster 2.
    Seq(("i1", "Louis Vuitton", "c1"), ("i2", "basic", "c1"), ("i3", "basic", "c9"), ("i4", "louis_vuitton", "c2"))
      .toDF("itemid", "brandname", "catalogid").write.mode("overwrite").parquet(Constants.PRODUCTS_LEGOS_PATH)
    // The premium brand list goes to a fixed absolute path, not to the temp directory.
    write(Paths.get("/data/ecomm/examplestore/metadata/premiumbrands.csv"), "brandname\nLouis Vuitton\n")
    Seq(("red", 3), ("navy-blue", 4), ("dark-red", 5)).toDF("primarycolor", "clusterid").write.parquet(dir.resolve("clusters").toString)
    // Every item gets the same vector, so only the joined columns tell the items apart.
    Seq("i1", "i2", "i3", "i4").map((_, "b1", Seq(1.0, 0.5))).toDF("itemid", "similargrouplevel", "embedding_vector")
      .write.parquet(dir.resolve("embeddings").toString)
    // Reads the mapped and unmapped outputs of the first task together with the store map from the
    // second. The result is written under the smallerBricks subfolder.
    run("MapItemsToColorCluster", Map("unmapped_color_prods" -> "unmapped", "mapped_color_prods" -> "mapped",
      "colorcielab_cluster_map" -> "clusters", "prod_embeddings" -> "embeddings", "catalogid_mapped_store_path" -> "storemap"),
      Map("prod_embeddings_withcolorcluster" -> "withcluster"))
    // premium brands form cluster 2; items whose catalog maps to no store are left out; stock of the DAG day joins
    assertEquals(Set(("i1", 2, 5L, "rilfnl"), ("i2", 0, 0L, "rilfnl"), ("i4", 2, 0L, "street")),
      parquet(dir.resolve("withcluster/smallerBricks")).select("itemid", "clusterid", "availablequantity", "mapped_store")
        .as[(String, Int, Long, String)].collect().toSet)
  }
}
