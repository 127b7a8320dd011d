/*
 * Feeds a three-product catalogue, written as JSON then parquet, through the search catalogue
 * methods in order: L1 split, preprocessing, attribute transpose, numerical transpose, and summary
 * against the old catalogue. Each step reads the previous step's folder under out, so the order
 * matters. Every run first points the shared archive path into the temp directory.
 */
package ai.couture.obelisk.search

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import ai.couture.obelisk.search.etl.fetch.DeriveL1LevelCatalogueData.L1_LEVEL_CATALOGUE_COLUMNS
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test

class SearchCatalogueTest {

  private def run(methodID: String, dir: Path, inputs: Map[String, String], outputs: Map[String, String] = Map.empty): Unit = {
    // SEARCH_ARCHIVE_PATH is a mutable global, so it is set before every run to keep archive
    // writes inside this test's directory; the trailing slash is kept because the value ends in a
    // separator.
    Constants.SEARCH_ARCHIVE_PATH = dir.resolve("archive").toString + "/"
    MainClass.main(Array(argument(methodID, dir, dir.resolve("out"), inputs, outputs)))
  }

  /** Products as JSON lines; the listed catalogue columns that a product leaves out get "x". */
  private def catalogue(path: Path, products: String*): Unit = {
    import spark.implicits._
    val df = spark.read.json(products.toDS)
    // Fills any missing column with the literal x, so the parquet always has every listed column
    // whatever the JSON holds.
    L1_LEVEL_CATALOGUE_COLUMNS.foldLeft(df)((d, c) => if (d.columns.contains(c)) d else d.withColumn(c, lit("x")))
      .write.parquet(path.toString)
  }

  @Test def catalogueFetchAndSummary(): Unit = {
    val dir = tempDir("searchCatalogue")
    catalogue(dir.resolve("unified"),
      """{"objectID": "p1", "vertical_code": "FASHION", "brand": "Marks &amp; Spencer", "display_name": "Blue <b>Shirt</b>", "size": "42 cm", "stockPresent": true, "status": "approved", "seller_name": "s", "image_url": "u", "l1l2l3_category": ["Fashion: Men - Shirts"], "l1l2l4_category": ["Fashion: Men - Formal"]}""",
      """{"objectID": "p2", "vertical_code": "FASHION", "brand": "Nike", "display_name": "Shoe", "size": "big", "stockPresent": true, "status": "approved", "seller_name": "s", "image_url": "u", "l1l2l3_category": ["Fashion: Men - Shoes", "Sports: Run - Shoes"], "l1l2l4_category": ["Fashion: Men - Sports"]}""",
      """{"objectID": "p3", "vertical_code": "BOOKS", "brand": "Penguin", "display_name": "Book", "size": "10", "stockPresent": false, "status": "approved", "seller_name": "s", "image_url": "u", "l1l2l3_category": ["Books: Fiction - Novels"], "l1l2l4_category": ["Books: Fiction - Crime"]}""")
    run("DeriveL1LevelCatalogueData", dir, Map("unified_catalogue" -> "unified"), Map("split_l1_level_catalogue" -> "split"))
    val split = parquet(dir.resolve("out/split"))
    // p2's two l1l2l3 entries carry the L1 names Fashion and Sports, so it gives two rows; the
    // others give one row each, four in all.
    assertEquals(Set("p1:Fashion", "p2:Fashion", "p2:Sports", "p3:Books"),
      split.collect().map(r => r.getAs[String]("objectID") + ":" + r.getAs[String]("l1_name")).toSet)

    // The fetched catalogue keeps the stock flags that PreProcessCatalogueData filters on.
    val flags = spark.read.parquet(dir.resolve("unified").toString).select("objectID", "stockPresent", "status", "seller_name", "image_url")
    // The split still holds p3, so this folder doubles as the old catalogue for the summary step.
    split.join(flags, "objectID").write.parquet(dir.resolve("catalogue").toString)
    run("PreProcessCatalogueData", dir, Map("catalogue_data" -> "catalogue"))
    val processed = parquet(dir.resolve("out/ProcessedCatalogueData"))
    // p3 has stockPresent false and is dropped.
    assertEquals(Set("p1", "p2"), processed.collect().map(_.getAs[String]("objectID")).toSet)
    assertFalse(processed.columns.contains("seller_name") || processed.columns.contains("image_url"))
    val p1 = processed.filter("objectID = 'p1'").head()
    // The HTML entity in the brand is decoded to a plain ampersand.
    assertEquals("Marks & Spencer", p1.getAs[String]("brand"))
    // Each HTML tag is replaced by a space, which leaves the doubled and trailing spaces seen
    // here; the tags found are written to HTMLTags.
    assertEquals("Blue  Shirt ", p1.getAs[String]("display_name"))
    // With p3 gone the rows left carry Fashion and Sports, yet the expected set is Fashion and
    // OtherVerticals.
    assertEquals(Set("OtherVerticals", "Fashion"), processed.collect().map(_.getAs[String]("l1_name")).toSet)
    assertEquals(Set("<b>", "</b>"), spark.read.option("header", "true").csv(dir.resolve("out/HTMLTags").toString)
      .collect().map(_.getString(0)).toSet)

    run("TransposeCatalogueAttributes", dir, Map("catalogue_attributes" -> "out/ProcessedCatalogueData"))
    val transposed = parquet(dir.resolve("out/TransposedCatalogueAttributesWithHierarchy"))
    val pairs = transposed.collect().map(r => (r.getAs[String]("objectID"), r.getAs[String]("attributename"), r.getAs[String]("attributevalue"))).toSet
    assertTrue(pairs.contains(("p2", "l1l2l3_category", "Sports: Run - Shoes")))
    // l1l2_category takes the text between ": " and " - ", so "Sports: Run - Shoes" gives "Run".
    assertTrue(pairs.contains(("p2", "l1l2_category", "Run")))
    assertFalse(pairs.exists(_._2 == "size"))
    // The two products left get zero-padded four-digit codes.
    assertEquals(Set("0001", "0002"), parquet(dir.resolve("out/ProductCodes")).collect().map(_.getAs[String]("product_code")).toSet)
    val counts = parquet(dir.resolve("out/HardFilterValueCounts")).filter("attributename = 'l1l2l3_category'")
    // The two products hold three distinct l1l2l3 values; the first row's total equals that count.
    assertEquals(3L, counts.count())
    assertEquals(3, counts.head().getAs[Int]("total"))

    run("TransposeCatalogueNumericalAttributes", dir, Map("catalogue_attributes" -> "out/ProcessedCatalogueData"))
    val numbers = parquet(dir.resolve("out/TransposedCatalogueAttributesNumerical")).collect()
      .map(r => r.getAs[String]("objectID") -> r.getAs[Seq[Double]]("numbers")).toMap
    // The number is parsed from the leading digits of "42 cm"; "big" holds none, so p2 gets an
    // empty array.
    assertEquals(Seq(42.0), numbers("p1"))
    assertEquals(Seq.empty, numbers("p2"))

    // The summary compares the processed catalogue, p1 and p2, with the older split, p1 to p3, so
    // p3 counts as deleted and no product is new.
    run("GenerateCatalogueSummary", dir, Map("option_catalogue_path" -> "out/ProcessedCatalogueData", "option_catalogue_path_old" -> "catalogue"))
    val summary = spark.read.option("header", "true").csv(dir.resolve("out/Summary").toString).collect()
      .map(r => r.getString(0) -> r.getString(1)).toMap
    assertEquals("2", summary("Unique Product-count"))
    assertEquals("1", summary("Deleted product count"))
    assertEquals("0", summary("Newly added product count"))
    // The old catalogue still holds "&amp;" in a brand, so that spelling counts as dropped.
    assertEquals("2", summary("Old dropped brands"))
    // The decoded brand spelling appears only in the new catalogue, once and in lower case.
    assertEquals("[(1, marks & spencer)]", summary("Newly added brands (Top 5)"))
  }
}
