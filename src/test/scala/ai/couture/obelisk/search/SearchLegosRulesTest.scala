/*
 * Checks the commons helpers that the search steps rely on, one after another in a single test:
 * all non-empty subsets of an array column, a weighted average that reads a null as 0, cosine
 * similarity, including a zero vector, and a copy that removes its source.
 */
package ai.couture.obelisk.search

import ai.couture.obelisk.TestSupport.{spark, tempDir, write}
import ai.couture.obelisk.commons.functions.SimilarityScores
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.maths.linearalgebra.VectorUtils
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import org.apache.spark.sql.functions.{array, col, lit}
import org.junit.Assert._
import org.junit.Test

/** Rules of the commons helpers that the search legos (011, 012) call. */
class SearchLegosRulesTest {

  import spark.implicits._

  @Test def subsetsScoresAndCopy(): Unit = {
    val subsets = Seq(Seq("a", "b", "c")).toDF("w").select(Array1D.findAllSubsets[String].apply(col("w"))).head().getSeq[Seq[String]](0)
    assertEquals(Set(Seq("a"), Seq("b"), Seq("c"), Seq("a", "b"), Seq("a", "c"), Seq("b", "c"), Seq("a", "b", "c")), subsets.toSet)
    // Three words give 2^3 - 1 = 7 non-empty subsets, with no duplicates.
    assertEquals(7, subsets.size)

    // A null score counts as 0; the weights 0.25, 0.25, 0.5 give 0.25 * 0.4 + 0.5 * 1.0.
    val average = Seq((0.4f, Option.empty[Float], 1.0f)).toDF("a", "b", "c")
      .select(VectorUtils.calculateWeightedAverage(Array(0.25f, 0.25f, 0.5f))(array(col("a"), col("b"), col("c"))))
      .head().getDouble(0)
    assertEquals(0.6, average, 1e-6)

    // The dot product is 1 and the norms are 1 and √2, so the score is 1/√2.
    assertEquals(1 / math.sqrt(2), SimilarityScores.scoreCosine(Array(1.0, 0.0), Array(1.0, 1.0)), 1e-9)
    // A zero vector gives a score of exactly 0.
    assertEquals(0.0, SimilarityScores.scoreCosine(Array(0.0, 0.0), Array(1.0, 1.0)), 0.0)

    val dir = tempDir("copy")
    write(dir.resolve("src/part.txt"), "x")
    // With the flag true the copy returns true and the source folder no longer exists afterwards.
    assertTrue(HdfsUtils.copy(s"$dir/src", s"$dir/dst", true))
    assertTrue(HdfsUtils.existPath(s"$dir/dst/part.txt"))
    assertFalse(HdfsUtils.existPath(s"$dir/src"))
  }
}
