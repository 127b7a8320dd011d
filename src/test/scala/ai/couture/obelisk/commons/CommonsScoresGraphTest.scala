/*
 * Covers attribute similarity scores, a confidence threshold from normal tails, cumulative DCG and
 * NDCG per rank, and cycle refusal with topological order on string-keyed graphs. One single-row
 * DataFrame is built and every score is added as a column, then checked against numbers worked by
 * hand. The graph test builds its map edge by edge, so the edges are added in order and the last
 * one is refused.
 */
package ai.couture.obelisk.commons

import ai.couture.obelisk.TestSupport.spark
import ai.couture.obelisk.commons.functions.SimilarityScores
import ai.couture.obelisk.commons.graphutils.{CyclicityCheck, Graph, TopologicalOrdering}
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.{DCG, NDCG}
import ai.couture.obelisk.commons.maths.statistics.inferential.probability.NormalDistributionTails.confidenceThreshold
import org.apache.spark.sql.functions.{array, col, lit}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class CommonsScoresGraphTest {

  import spark.implicits._

  @Test def similarityScoresAndTailThreshold(): Unit = {
    // All columns describe one product pair. p1 = 2 and p2 = 7 are the two prices.
    val pairs = Seq((Seq("red", "slim", "nike"), Seq("red", "loose", "nike"), Seq(0.5, 0.2, 0.3),
      Seq(1.0, 0.5), Seq(0.5, 0.5), Seq(3, 1), 2, 7))
      .toDF("c1", "c2", "w", "o1", "o2", "ow", "p1", "p2")
      .withColumn("categorical", SimilarityScores.scoreCategoricalUDF(col("c1"), col("c2"), col("w")))
      .withColumn("ordinal", SimilarityScores.scoreOrdinalUDF(col("o1"), col("o2"), col("ow")))
      .withColumn("l1", array(lit(50.0), lit(0.0), lit(0.0))).withColumn("l2", array(lit(50.0), lit(30.0), lit(40.0)))
      .transform(SimilarityScores.getScoreOrdinalColor(col("l1"), col("l2"), "colour"))
      .transform(SimilarityScores.getScoreOrdinalColor(col("l1"), lit(null), "nocolour"))
      .transform(SimilarityScores.getScoreOrdinalPrice(col("p1"), col("p2"), maxDifference = 9.0, "price"))
      .transform(SimilarityScores.getScoreOrdinalPrice(col("p1"), col("p2"), maxDifference = 4.0, "farprice"))
      .head()
    // c1 and c2 match at positions 0 and 2, whose weights 0.5 and 0.3 sum to 0.8.
    assertEquals(0.8, pairs.getAs[Double]("categorical"), 1e-9)
    // The first ordinal pair differs by 0.5 (similarity 0.5, weight 3) and the second by 0
    // (similarity 1, weight 1). The weighted mean is (1.5 + 1) / 4.
    assertEquals((3 * 0.5 + 1 * 1.0) / 4, pairs.getAs[Double]("ordinal"), 1e-9)
    // The triples (50,0,0) and (50,30,40) lie 50 apart, since √(30² + 40²) = 50, and score 0.5. A
    // null second colour scores 0.
    assertEquals(0.5, pairs.getAs[Double]("colour"), 1e-9)
    assertEquals(0.0, pairs.getAs[Double]("nocolour"), 1e-9)
    // The prices differ by 5, giving 1 - 5/9 under a maximum of 9. Under a maximum of 4 the gap
    // exceeds the limit and the score is 0.
    assertEquals(1 - 5 / 9.0, pairs.getAs[Double]("price"), 1e-9)
    assertEquals(0.0, pairs.getAs[Double]("farprice"), 1e-9)

    // The threshold is avg + z · std / √n = 0.6 - 1.75 · 0.2 / √16. The row without a std gets a
    // null threshold.
    val threshold = Seq((0.6, Option(0.2), 16L), (0.6, None, 1L)).toDF("avg", "std", "n")
      .transform(confidenceThreshold("threshold", col("avg"), col("std"), col("n"), -1.75))
      .select("threshold").as[Option[Double]].collect()
    assertEquals(0.6 - 1.75 * 0.2 / 4, threshold(0).get, 1e-9)
    assertEquals(None, threshold(1))
  }

  @Test def dcgAndNdcgDownToEachRank(): Unit = {
    // Group a has relevance 0, 3, 1 at ranks 1 to 3, and group b has a single zero.
    val ranked = Seq(("a", "p1", 1, 0.0), ("a", "p2", 2, 3.0), ("a", "p3", 3, 1.0), ("b", "q1", 1, 0.0))
      .toDF("algo", "product", "rank", "sales")
    val dcg = new DCG().setGroups("algo").setOutputDCGColumn("dcg").setPredictedRankColumn("rank")
      .setRelevanceColumn("sales").calculate(ranked)
      .filter(col("algo") === "a").orderBy("rank").select("rank", "dcg", "iDCG").as[(Int, Double, Double)].collect()
    // Log base 2 of 3, the discount at rank 2.
    val log3 = math.log(3) / math.log(2)
    assertEquals(3, dcg(2)._1)
    // DCG accumulates down the ranks with discount log2(rank + 1): 0/1 + 3/log2 3 + 1/log2 4 =
    // 3/log2 3 + 0.5. The ideal order 3, 1, 0 gives 3 + 1/log2 3.
    assertEquals(3 / log3 + 0.5, dcg(2)._2, 1e-9)
    assertEquals(3 + 1 / log3, dcg(2)._3, 1e-9)

    val ndcg = new NDCG().setGroups("algo").setOutputNDCGColumn("ndcg").setPredictedRankColumn("rank")
      .setRelevanceColumn("sales").calculate(ranked)
      .select("product", "ndcg").as[(String, Double)].collect().toMap
    // NDCG at each rank is DCG / iDCG at that rank. Rank 1 of group a has DCG 0, and group b,
    // whose ideal is also 0, comes out as 0 rather than NaN.
    assertEquals(0.0, ndcg("p1"), 1e-9)
    assertEquals((3 / log3) / (3 + 1 / log3), ndcg("p2"), 1e-9)
    assertEquals((3 / log3 + 0.5) / (3 + 1 / log3), ndcg("p3"), 1e-9)
    assertEquals(0.0, ndcg("q1"), 1e-9)
  }

  @Test def cyclesAreRefusedAndOrderFollowsEdges(): Unit = {
    val graph = mutable.Map[String, Graph]()
    // Nodes are created on first sight, and an edge is stored only when CyclicityCheck reports
    // that it would close no cycle.
    def edge(a: String, b: String): Unit = {
      if (!graph.contains(a)) graph(a) = new Graph(a)
      if (!graph.contains(b)) graph(b) = new Graph(b)
      if (!CyclicityCheck.execute(graph, a, b)) graph(a).nodeNext = b
    }
    edge("c", "b")
    edge("b", "a")
    // With c→b→a present, a→c would close a cycle. It is refused, so a keeps an empty nodeNext,
    // while c→a would not close one.
    edge("a", "c")
    assertTrue(CyclicityCheck.execute(graph, "a", "c"))
    assertFalse(CyclicityCheck.execute(graph, "c", "a"))
    assertEquals(Nil, graph("a").nodeNext)
    // The order follows the chain c, b, a, and d, which has no edges, follows in input order.
    assertEquals(Seq("c", "b", "a", "d"), TopologicalOrdering.topologicalOrderedSeq(Array("a", "b", "c", "d"), graph))
  }
}
