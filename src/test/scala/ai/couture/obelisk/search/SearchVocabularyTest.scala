/*
 * Runs the curated-vocabulary methods through MainClass, all on one curated table in which each
 * variant tag feeds a different extractor. Each result is read back as a header CSV or parquet. It
 * also checks brand acronyms against a brand list and existing phrase keys. A second test attaches
 * a log4j appender to the root logger to capture the message that an unknown method ID produces
 * before it throws.
 */
package ai.couture.obelisk.search

import java.nio.file.Path

import ai.couture.obelisk.TestSupport._
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.{LogEvent, LoggerContext}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

class SearchVocabularyTest {

  /**
   * The archive path is set before each run so archive writes stay in this test's directory; by
   * default every method reads the curated folder.
   */
  private def run(methodID: String, dir: Path, inputs: Map[String, String] = Map("curated_data" -> "curated")): Unit = {
    Constants.SEARCH_ARCHIVE_PATH = dir.resolve("archive").toString + "/"
    MainClass.main(Array(argument(methodID, dir, dir.resolve("out"), inputs)))
  }

  private def csv(path: Path): Set[Seq[String]] =
    // Values become strings with nulls kept as null, so rows compare as plain sequences.
    spark.read.option("header", "true").csv(path.toString).collect().map(_.toSeq.map(v => if (v == null) null else v.toString)).toSet

  @Test def externalVocabulary(): Unit = {
    import spark.implicits._
    val dir = tempDir("searchVocabulary")
    // Each variant tag is picked up by one extractor; the OTHER row appears in none of the
    // outputs.
    Seq(("UK TO US", "Trousers", "Pants"),
      ("HINGLISH", "Saree", "sari| Saadi |saree"),
      ("SYNONYMS", "Sofa", "couch|settee"),
      ("VOCABULARY", "Tee", "tshirt|t-shirt"),
      ("W 2 R", "tshrt", "tshirt"),
      ("R1 2 R2", "jeans", "denims"),
      ("OTHER", "a", "b"))
      .toDF("variant", "keyword", "synonyms").write.parquet(dir.resolve("curated").toString)

    run("ExtractUKAndUSTerminology", dir)
    assertEquals(Set(Seq("trousers", "pants")), csv(dir.resolve("out/Synonyms/uk-to-us-eng.csv")))
    run("ExtractHinglish", dir)
    // Synonyms are split on "|", trimmed and lower-cased, and the one equal to the keyword is
    // dropped, which leaves sari and saadi.
    assertEquals(Set(Seq("saree", "sari"), Seq("saree", "saadi")), csv(dir.resolve("out/HinglishVariants")))
    assertEquals(Set("sari", "saadi"), parquet(dir.resolve("out/HinglishSynonyms")).head().getAs[Seq[String]]("synonyms").toSet)
    run("ExtractSynonymsExternal", dir)
    val synonyms = csv(dir.resolve("out/Synonyms/external-synonyms.csv"))
    assertEquals(Set("sofa"), synonyms.map(_.head))
    // The synonyms stay in a single "|"-joined field.
    assertEquals(Set("couch", "settee"), synonyms.head(1).split("\\|").toSet)
    run("ExtractExternalVocabularyWords", dir)
    assertEquals(Set(("tee", "tshirt"), ("tee", "t-shirt")), parquet(dir.resolve("out/ExternalVocabularyWords")).collect()
      .map(r => (r.getAs[String]("externalword"), r.getAs[String]("rightword"))).toSet)
    run("ExtractExternalVariants", dir)
    // Only the W 2 R and R1 2 R2 rows are written, keyed by word, with an empty fourth column.
    assertEquals(Set(Seq("tshrt", "tshirt", "W 2 R", null), Seq("jeans", "denims", "R1 2 R2", null)), csv(dir.resolve("out/ManuallyTaggedWords")))

    Seq("marks and spencer", "nike", "tommy hilfiger", "l'oreal paris").toDF("brandname").write.parquet(dir.resolve("brands").toString)
    Seq(("th", "tommy hilfiger")).toDF("phrase_key", "phrase").write.parquet(dir.resolve("phrases").toString)
    // Single-word brands give no acronym.
    run("ExtractBrandAcronyms", dir, Map("brands" -> "brands", "phrases" -> "phrases"))
    // "th" is already a phrase key, and "l'oreal" is not a plain word, so that brand gives "p" alone.
    assertEquals(Set(Seq("m&s", "marks and spencer", "1"), Seq("mns", "marks and spencer", "1"), Seq("p", "l'oreal paris", "0")),
      csv(dir.resolve("out/BrandAcronyms")))
  }

  @Test(expected = classOf[IllegalArgumentException]) def unknownMethodIsLoggedAndFails(): Unit = {
    val messages = ArrayBuffer[String]()
    // It keeps each event's formatted message; there is no filter or layout, and exceptions are
    // ignored.
    val appender = new AbstractAppender("capture", null, null, true, Array.empty) {
      override def append(event: LogEvent): Unit = messages += event.getMessage.getFormattedMessage
    }
    appender.start()
    val root = LoggerContext.getContext(false).getRootLogger
    // Attached to the root logger, so a message from any logger is caught.
    root.addAppender(appender)
    try run("NoSuchTask", tempDir("searchUnknown"))
    finally {
      // Removed in finally so the appender stops capturing once this test ends, whether or not the
      // run throws.
      root.removeAppender(appender)
      // Checked in finally, so the logged code is asserted even while the expected
      // IllegalArgumentException passes out of the test.
      assertTrue(messages.contains("CTR102: No valid process selected"))
    }
  }
}
