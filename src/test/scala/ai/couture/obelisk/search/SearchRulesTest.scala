/*
 * Checks two paths of the search MainClass. PreProcessCatalogueData reads a JSON catalogue,
 * formats its categories and enforces minimum counts; a missing override makes the count check
 * fail with a coded message. Array-valued brand and size columns are read by brand extraction and
 * by numerical transpose. Each run points the archive path into the temp directory first.
 */
package ai.couture.obelisk.search

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

class SearchRulesTest {

  private def run(methodID: String, dir: Path, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit = {
    Constants.SEARCH_ARCHIVE_PATH = dir.resolve("archive").toString + "/"
    MainClass.main(Array(argument(methodID, dir, dir.resolve("out"), inputs, Map.empty, methodArgs)))
  }

  @Test def preProcessReadsJsonFormatsCategoriesAndChecksCounts(): Unit = {
    val dir = tempDir("searchPreProcess")
    // The null in an array column is passed over when HTML tags are gathered.
    write(dir.resolve("catalogue.json"),
      """[{"objectID": "p1", "vertical_code": "FASHION", "display_name": "Shirt", "brand": "Zara", "color": "blue", "material": ["cotton", null],
        | "size": "42", "l1_name": "Fashion", "stockPresent": true, "status": "approved",
        | "l1l2l3_category": ["Men", "Shirts", "12", "Formal"], "l1l2l4_category": ["Formal"]}]""".stripMargin)
    // Every minimum count is lowered to 1 so the one-product catalogue can pass.
    val counts = Map("min_catalogue_attributes_count" -> "1", "min_brands_count" -> "1", "min_l1l2_categories_count" -> "1",
      "min_l1l3_categories_count" -> "1", "format_categories_flag" -> "true", "test" -> "true")
    // min_product_count is added only here; the later run leaves it at its default.
    run("PreProcessCatalogueData", dir, Map("catalogue_data" -> "catalogue.json"), counts + ("min_product_count" -> "1"))
    // A numeric entry is no category, and the L1 token ("Men") heads every other one.
    val row = parquet(dir.resolve("out/ProcessedCatalogueData")).head()
    assertEquals(Seq("Men - Shirts"), row.getAs[Seq[String]]("l1l2l3_category"))
    assertEquals(Seq("Men - Formal"), row.getAs[Seq[String]]("l1l2l4_category"))
    // Formatted categories hold no ": ", so they give no l1l2_category value, not a null one.
    run("TransposeCatalogueAttributes", dir, Map("catalogue_attributes" -> "out/ProcessedCatalogueData"))
    // The transpose reads the formatted categories written just above.
    assertEquals(0L, parquet(dir.resolve("out/TransposedCatalogueAttributesWithHierarchy")).filter("attributevalue is null").count())

    val failure = try { run("PreProcessCatalogueData", dir, Map("catalogue_data" -> "catalogue.json"), counts); null }
    catch { case e: AssertionError => e }
    // Without the override the default product minimum is above 1, so the check fails with code T2
    // and the actual count of 1.
    assertTrue(failure.getMessage.contains("Failure: #T2: Catalogue has lesser products (1)"))
  }

  @Test def arrayColumnsAndStores(): Unit = {
    import spark.implicits._
    val dir = tempDir("searchArrays")
    // Brand is an array here, and p1 sells two brands from store s1.
    Seq(("p1", Seq("Puma", "Adidas"), "s1", Seq("A: X - a"), Seq("A: X - m"), Seq("42 cm", "44")),
      ("p2", Seq("Puma"), "s2", Seq("A: X - a"), Seq("A: X - m"), Seq("M")))
      .toDF("objectID", "brand", "store_code", "l1l2l3_category", "l1l2l4_category", "size")
      .write.parquet(dir.resolve("products").toString)
    run("ExtractBrandsAndSpecialBrands", dir, Map("product_attributes" -> "products"))
    // Brands are lower-cased and paired with each product's store: p1 gives two pairs and p2 one.
    assertEquals(Set(("puma", "s1"), ("puma", "s2"), ("adidas", "s1")), parquet(dir.resolve("out/brands")).collect()
      .map(r => (r.getAs[String]("brandname"), r.getAs[String]("store_code"))).toSet)

    // Size is an array; p1's first entry is "42 cm", and p2's "M" holds no number.
    run("TransposeCatalogueNumericalAttributes", dir, Map("catalogue_attributes" -> "products"))
    // Only the first value of an array column is read.
    assertEquals(Map("p1" -> Seq(42.0), "p2" -> Seq()), parquet(dir.resolve("out/TransposedCatalogueAttributesNumerical")).collect()
      .map(r => r.getAs[String]("objectID") -> r.getAs[Seq[Double]]("numbers")).toMap)
  }
}
