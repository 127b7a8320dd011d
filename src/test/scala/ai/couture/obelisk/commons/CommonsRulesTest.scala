/*
 * Checks the commons helpers against small hand-worked inputs. These cover date arithmetic,
 * DataFrame unions and unpivot, string edit distances, array-column scores, mutual-information
 * metrics and a pairwise-preference quicksort. Every test builds its own DataFrames on the shared
 * Spark session from TestSupport, so the tests share no data and need no order.
 */
package ai.couture.obelisk.commons

import ai.couture.obelisk.TestSupport.spark
import ai.couture.obelisk.commons.maths.evaluationmetrics.informationretrieval.MutualInformationMetrics
import ai.couture.obelisk.commons.sql.{DataFrameFunctions, UnionFunctions}
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D, Array2D}
import ai.couture.obelisk.commons.utils.{DateTimeUtil, QuickSort, StringUtil}
import org.apache.spark.sql.functions.{array, col, lit, struct}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class CommonsRulesTest {

  import spark.implicits._

  @Test def dateArithmetic(): Unit = {
    // The range from 28 Feb to 1 Mar yields only 28 and 29 Feb, so the end date is left out. The
    // leap day 2024-02-29 is counted in every date step here, e.g. five days before 2 Mar is 26
    // Feb.
    assertArrayEquals(Array[AnyRef]("2024-02-28", "2024-02-29"),
      DateTimeUtil.getDatesBetweenTwoDates("2024-02-28", "2024-03-01").toArray[AnyRef])
    assertEquals("2024-02-26", DateTimeUtil.getOldDateFromHere(5, "2024-03-02"))
    assertEquals("20240301", DateTimeUtil.getFutureDateFromHere(1, "2024-02-29", outputFormat = "yyyyMMdd"))
    // 2024-03-06 is a Wednesday, yet the expected pair is Monday 26 Feb to Sunday 3 Mar, the
    // Monday-to-Sunday week before the one holding the date.
    assertEquals(("2024-02-26", "2024-03-03"), DateTimeUtil.getStartAndEndDateUsingWeekDate("2024-03-06"))
    // The later date is passed first, so the day count comes out negative.
    assertEquals(-3L, DateTimeUtil.getNumberOfDaysBetweenTwoDates("2024-03-04", "2024-03-01"))
  }

  @Test def unionsAndUnpivot(): Unit = {
    val newer = Seq(("a", "x1", 1), ("b", "y1", 2)).toDF("key", "value", "n")
    val older = Seq(("b", "y0", 9), ("c", "z0", 3)).toDF("key", "value", "n")
    // Key "b" is in both frames and only newer's row ("y1", 2) survives; older's "b" row is
    // dropped, while "c", found only in older, is kept.
    val custom = UnionFunctions.customUnion(newer, older, "key", "value").as[(String, String, Int)].collect().toSet
    assertEquals(Set(("a", "x1", 1), ("b", "y1", 2), ("c", "z0", 3)), custom)

    // Older loses n and gains extra, so only key and value are shared, in newer's order. The 2 + 2
    // rows are kept without removing duplicates.
    val common = UnionFunctions.unionOnCommonColumns(newer, older.drop("n").withColumn("extra", lit(0)))
    assertArrayEquals(Array[AnyRef]("key", "value"), common.columns.toArray[AnyRef])
    assertEquals(4, common.count())

    // The left side has key and n, the right side key and value. Each side's missing column is
    // filled with null, so older's two rows carry a null n.
    val unified = UnionFunctions.unifyDifferentColumnTables(newer.drop("value"), older.drop("n"))
    assertEquals(2L, unified.filter(col("n").isNull).count())

    // Only n is melted. Each row becomes (key, "n", value of n) under the metric and amount
    // columns, and key is kept as it is.
    val long = DataFrameFunctions.unpivot("metric", "amount", Seq("n"))(newer.drop("value"))
    assertEquals(Set(("a", "n", 1), ("b", "n", 2)), long.as[(String, String, Int)].collect().toSet)
  }

  @Test def similarityScores(): Unit = {
    // Swapping the adjacent "ir" in "shirt" to "ri" counts as a single edit.
    assertEquals(1, StringUtil.getOptimalDistance("shirt", "shrit"))
    // The words differ in one letter, and the result is 2 under the weights 1, 1, 2, 1.
    assertEquals(2, StringUtil.damerauLevenshteinDistance("kurta", "kurti", 1, 1, 2, 1))
    // One edit over five letters gives 1 - 1/5 = 0.8.
    assertEquals(0.8, StringUtil.damerauLevenshteinSimilarity("jeans", "jeens"), 1e-9)

    val row = Seq((Seq("a", "b", "c"), Seq("b", "c", "d"))).toDF("x", "y")
      .select(Array1D.calculateIoU(col("x"), col("y")).as("iou"),
        Array1D.intersectArrayCols[String].apply(col("x"), col("y")).as("both"),
        Array1D.scoreCosine[Int].apply(array(lit(1), lit(0)), array(lit(1), lit(1))).as("cosine"))
      .head()
    // The shared elements are {b, c} and the union is {a, b, c, d}, so IoU is 2/4. The cosine of
    // (1,0) and (1,1) is 1 / (1 · √2).
    assertEquals(0.5, row.getDouble(0), 1e-9)
    assertEquals(Seq("b", "c"), row.getSeq[String](1))
    assertEquals(1 / math.sqrt(2), row.getDouble(2), 1e-9)

    // Scores are summed per name across the inner arrays: red 0.5 + 0.4 = 0.9 and blue 0.2. Red
    // comes first in the result.
    val scores = Seq(1).toDF("i").select(Array2D.aggregateValuesByName[Float]().apply(array(
      array(struct(lit(0.5f), lit("red")), struct(lit(0.2f), lit("blue"))),
      array(struct(lit(0.4f), lit("red"))))).as("s"))
      .head().getSeq[org.apache.spark.sql.Row](0).map(r => (r.getString(1), r.getFloat(0)))
    assertEquals(Seq(("red", 0.9f), ("blue", 0.2f)), scores)

    // With p(x) = p(y) = p(xy) = 0.1, PMI is ln(0.1 / 0.01) = ln 10. Dividing by -ln 0.1
    // normalises it to exactly 1.
    val (pmi, npmi) = MutualInformationMetrics.PMIMetric(0.1, 0.1, 0.1)
    assertEquals(math.log(10), pmi, 1e-9)
    assertEquals(1.0, npmi, 1e-9)
    // With counts 10 and 10 out of 100, the expected co-occurrence is 1. Observing 1 gives a ratio
    // of 0, and observing 10 gives a large one.
    assertEquals(0.0, MutualInformationMetrics.likelihoodRatio(10, 10, 1, 100), 1e-9)
    assertTrue(MutualInformationMetrics.likelihoodRatio(10, 10, 10, 100) > 50)
  }

  @Test def pairwisePreferenceSort(): Unit = {
    // Each "x_y" entry ranks x ahead of y, so c beats b and a, and b beats a.
    val sorter = new QuickSort(mutable.HashSet("c_a", "c_b", "b_a"))
    sorter.toSort = Array("a", "b", "c")
    assertArrayEquals(Array[AnyRef]("c", "b", "a"), sorter.sort().toArray[AnyRef])
  }
}
