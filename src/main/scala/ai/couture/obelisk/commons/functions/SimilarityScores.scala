package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{abs, greatest, lit, udf}

object SimilarityScores {

  /** The cosine of the angle between two vectors of the same length; 0 when either is all zeros. */
  def scoreCosine(a: Array[Double], b: Array[Double]): Double = {
    val norms = math.sqrt(a.map(x => x * x).sum) * math.sqrt(b.map(x => x * x).sum)
    if (norms == 0) 0.0 else a.zip(b).map { case (x, y) => x * y }.sum / norms
  }

  /** Weighted mean of the per-attribute similarities; a null weight counts as 0, no weight at all gives 0. */
  private def weightedMean(similarities: Seq[Double], weights: Seq[Double]): Double = {
    val total = weights.sum
    if (total == 0) 0.0 else similarities.zip(weights).map { case (s, w) => s * w }.sum / total
  }

  private val categorical = udf((a: Seq[String], b: Seq[String], weights: Seq[Double]) =>
    if (a == null || b == null || weights == null) 0.0
    else weightedMean(a.zip(b).map { case (x, y) => if (x != null && x == y) 1.0 else 0.0 }, weights))

  private val ordinal = udf((a: Seq[Double], b: Seq[Double], weights: Seq[Double]) =>
    if (a == null || b == null || weights == null) 0.0
    else weightedMean(a.zip(b).map { case (x, y) => 1 - math.abs(x - y) }, weights))

  /**
   * Similarity of two items on categorical attributes (arrays of values in the same attribute
   * order): the weighted share of attributes whose values are equal.
   */
  def scoreCategoricalUDF(features1: Column, features2: Column, weights: Column): Column =
    categorical(features1.cast("array<string>"), features2.cast("array<string>"), weights.cast("array<double>"))

  /**
   * Similarity of two items on ordinal attributes scaled to [0, 1] (arrays in the same attribute
   * order): the weighted mean of 1 - |difference|.
   */
  def scoreOrdinalUDF(features1: Column, features2: Column, weights: Column): Column =
    ordinal(features1.cast("array<double>"), features2.cast("array<double>"), weights.cast("array<double>"))

  /** CIELAB colour difference (CIE76) between black and white, the scale of getScoreOrdinalColor. */
  private val colourScale = 100.0

  private val colourDistance = udf((a: Seq[Double], b: Seq[Double]) =>
    if (a == null || b == null) None else Some(math.sqrt(a.zip(b).map { case (x, y) => (x - y) * (x - y) }.sum)))

  /**
   * Adds outputColumn: the similarity of two colours given as CIELAB arrays (L, a, b), 1 minus
   * their CIE76 difference over that of black and white, not below 0; 0 when either is missing.
   */
  def getScoreOrdinalColor(colour1: Column, colour2: Column, outputColumn: String)(df: DataFrame): DataFrame =
    df.withColumn(outputColumn, greatest(lit(0.0),
      lit(1.0) - colourDistance(colour1.cast("array<double>"), colour2.cast("array<double>")) / colourScale))

  /**
   * Adds outputColumn: the similarity of two price buckets, 1 - |difference| / maxDifference, not
   * below 0; 0 when either is missing.
   */
  def getScoreOrdinalPrice(price1: Column, price2: Column, maxDifference: Double, outputColumn: String)
                          (df: DataFrame): DataFrame =
    df.withColumn(outputColumn, greatest(lit(0.0), lit(1.0) - abs(price1 - price2) / maxDifference))
}
