/*
 * Runs the search vocabulary and conform methods on small fixtures, each through MainClass with
 * the archive path redirected into the temp directory. The steps cover category associations,
 * brand extraction, word vectors, colour synonyms, static tokens and attribute synonyms. Each step
 * writes under out and is checked on its own there; categories turns the array-of-struct score
 * columns into plain maps for comparison.
 */
package ai.couture.obelisk.search

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class SearchConformTest {

  private def run(methodID: String, dir: Path, inputs: Map[String, String], methodArgs: Map[String, String] = Map.empty): Unit = {
    Constants.SEARCH_ARCHIVE_PATH = dir.resolve("archive").toString + "/"
    MainClass.main(Array(argument(methodID, dir, dir.resolve("out"), inputs, Map.empty, methodArgs)))
  }

  private def products(dir: Path): Unit = {
    import spark.implicits._
    // p1 and p2 carry one category each; p3 carries two, the only product whose categories
    // co-occur.
    Seq(("p1", "Nike", Seq("A: X - a"), Seq("A: X - m")),
      ("p2", "NIKE", Seq("A: X - a"), Seq("A: X - m")),
      ("p3", "H&M", Seq("A: X - a", "B: Y - b"), Seq("A: X - m", "B: Y - n")))
      .toDF("objectID", "brand", "l1l2l3_category", "l1l2l4_category").write.parquet(dir.resolve("products").toString)
  }

  private def categories(row: Row, column: String): Map[String, Float] =
    // Each struct holds the score as a float in field 0 and the label in field 1.
    row.getAs[Seq[Row]](column).map(r => r.getString(1) -> r.getFloat(0)).toMap

  @Test def conformCatalogueVocabulary(): Unit = {
    val dir = tempDir("searchConform")
    products(dir)
    run("DeriveCategoryAssociations", dir, Map("catalogue_attributes" -> "products"))
    val l3ToL2 = parquet(dir.resolve("out/CategoryMappingL1L3ToL1L2")).collect().map(r => r.getString(0) -> categories(r, "l1l2l3_category")).toMap
    // Only p1 and p2 have a single l1l2l3 category, so "A: X - a" is counted twice for "A: X - m".
    assertEquals(Map("A: X - a" -> 2f), l3ToL2("A: X - m"))
    // p3's second category has no single-category product behind it: it is resolved by its "B: Y" prefix.
    assertEquals(Map("B: Y - b" -> 1f), l3ToL2("B: Y - n"))
    assertEquals(Map("A: X - m" -> 2, "B: Y - n" -> 1),
      parquet(dir.resolve("out/CategoryCounts")).collect().map(r => r.getString(0) -> r.getInt(1)).toMap)
    val cooccurring = parquet(dir.resolve("out/cooccuringL1L3")).filter("category = 'A: X - m'").head()
    // "A: X - m" is on all three products, and only p3 pairs it with "B: Y - n".
    assertEquals(Map("A: X - m" -> 3f, "B: Y - n" -> 1f), categories(cooccurring, "cooccurring"))

    run("ExtractBrandsAndSpecialBrands", dir, Map("product_attributes" -> "products"))
    // Rows are keyed by the original spelling, so both case variants of one brand stay separate.
    val brands = parquet(dir.resolve("out/brands")).collect().map(r => r.getAs[String]("brand_original") -> r).toMap
    assertEquals(Set("Nike", "NIKE", "H&M"), brands.keySet)
    assertEquals("nike", brands("NIKE").getAs[String]("brandname"))
    // The count is 2 although only p1 has this spelling, because both spellings share the same
    // lower-case brandname.
    assertEquals(Map("A: X - m" -> 2f), categories(brands("Nike"), "l1l2l4_category"))
    // Only the brand containing "&" is listed as special.
    assertEquals(Seq("h&m"), parquet(dir.resolve("out/specialBrands")).collect().map(_.getAs[String]("brandname")).toSeq)

    write(dir.resolve("vectors.txt"), "red 0.5 1 2\nblue 3 4 5\n")
    // vector_size 2 keeps the first two numbers of each line, so "red 0.5 1 2" gives [0.5, 1].
    run("TransformWordVectors", dir, Map("word_vectors_text" -> "vectors.txt"), Map("vector_size" -> "2", "test" -> "true"))
    assertEquals(Map("red" -> Seq(0.5f, 1f), "blue" -> Seq(3f, 4f)),
      parquet(dir.resolve("out/wordVectorsDF")).collect().map(r => r.getString(0) -> r.getAs[Seq[Float]](1)).toMap)

    write(dir.resolve("colours.csv"), "base_color,color_shade,hex\nred,dark red,#8B0000\nred,red,#FF0000\nred,Red,#FF0000\nblue,navy,#000080\ngreen,Olive Green,#808000\n")
    run("GenerateColourSynonyms", dir, Map("colours_with_hex_code" -> "colours.csv"), Map("distance_threshold" -> "150"))
    val colours = parquet(dir.resolve("out/ColoursWithSynonyms")).collect().map(r => r.getString(0) -> categories(r, "color_synonyms")).toMap
    // Keys are shades in lower case with spaces removed, so "red" and "Red" share one key and
    // "Olive Green" becomes "olivegreen".
    assertEquals(Set("darkred", "red", "navy", "olivegreen"), colours.keySet)
    assertEquals(Map("dark red" -> 1f, "red" -> 0.227f, "Red" -> 0.227f), colours("darkred"))
    // At threshold 150, navy has only itself as a synonym.
    assertEquals(Map("navy" -> 1f), colours("navy"))

    write(dir.resolve("comparators.csv"), "rightword,symbol\nunder,<\nless than,<\n")
    write(dir.resolve("entities.csv"), "rightword\nbrand\n")
    write(dir.resolve("stopwords.csv"), "word,stopword\nthe,1\nof the,1\nan,0\n")
    run("TransformStaticTokens", dir, Map("comparators" -> "comparators.csv", "entity_words" -> "entities.csv", "stop_words" -> "stopwords.csv"))
    val words = parquet(dir.resolve("out/otherWordTokens")).collect().map(r => r.getString(0) -> r.getString(1)).toSet
    // "lakh" appears though no written file holds it, so the method adds it itself.
    assertTrue(Set("the" -> "stopword", "under" -> "comparator", "brand" -> "entity", "lakh" -> "numerical_words").subsetOf(words))
    // Stop words flagged 0 are dropped, and multi-word entries never land in the word tokens.
    assertFalse(words.exists(w => w._1 == "an" || w._1.contains(" ")))
    val phrases = parquet(dir.resolve("out/otherPhraseTokens")).collect().map(r => r.getAs[String]("phrase") -> r.getAs[String]("phrase_key")).toMap
    assertEquals("lessthan", phrases("less than"))
    // Multi-word entries go to the phrase tokens, keyed by the phrase with its spaces removed.
    assertEquals("ofthe", phrases("of the"))

    write(dir.resolve("synonyms.csv"), "normalized_attributevalue,synonyms\n\"slim fit jeans\",\"[('skinny fit', 0.9), ('narrow, Fit', 0.5)]\"\n")
    run("ProcessAttributeSynonyms", dir, Map("attribute_synonyms" -> "synonyms.csv"))
    val synonyms = parquet(dir.resolve("out/ProcessedAttributeSynonyms")).collect()
    // Synonyms are split from the quoted list with scores, lower-cased, and have commas removed,
    // so "narrow, Fit" becomes "narrow fit".
    assertEquals(Map("skinny fit" -> 0.9f, "narrow fit" -> 0.5f), synonyms.map(r => r.getAs[String]("synonym") -> r.getAs[Float]("score")).toMap)
    // The last token of the value becomes the attribute and the rest stays as the value;
    // num_tokens counts what is left, 2 here.
    assertEquals(Set(("slim fit", "jeans", 2)), synonyms.map(r =>
      (r.getAs[String]("normalized_attributevalue"), r.getAs[String]("attribute"), r.getAs[Int]("num_tokens"))).toSet)
  }
}
