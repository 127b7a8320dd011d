package ai.couture.obelisk.commons.utils

import java.text.Normalizer

import org.apache.spark.sql.Column
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{levenshtein, udf}

object StringUtil {

  /** The Levenshtein distance of two string columns. */
  def getEditDistance(first: Column, second: Column): Column = levenshtein(first, second)

  /** The string column with accents and other combining marks removed ("café" gives "cafe"). */
  def removeAccents(column: Column): Column = udf((text: String) =>
    if (text == null) null else Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")).apply(column)

  /**
   * The optimal string alignment distance: insertions, deletions, substitutions and swaps of two
   * adjacent characters each cost one, and no substring is edited twice.
   */
  def getOptimalDistance(first: String, second: String): Int = damerauLevenshteinDistance(first, second, 1, 1, 1, 1)

  /**
   * The Damerau-Levenshtein (optimal string alignment) distance with the given costs of deleting,
   * inserting, substituting and swapping two adjacent characters.
   */
  def damerauLevenshteinDistance(first: String, second: String, deleteCost: Int, insertCost: Int,
                                 substituteCost: Int, swapCost: Int): Int = {
    val (a, b) = (Option(first).getOrElse(""), Option(second).getOrElse(""))
    val d = Array.ofDim[Int](a.length + 1, b.length + 1)
    for (i <- 0 to a.length) d(i)(0) = i * deleteCost
    for (j <- 0 to b.length) d(0)(j) = j * insertCost
    for (i <- 1 to a.length; j <- 1 to b.length) {
      val substitution = if (a(i - 1) == b(j - 1)) 0 else substituteCost
      d(i)(j) = math.min(math.min(d(i - 1)(j) + deleteCost, d(i)(j - 1) + insertCost), d(i - 1)(j - 1) + substitution)
      if (i > 1 && j > 1 && a(i - 1) == b(j - 2) && a(i - 2) == b(j - 1)) {
        d(i)(j) = math.min(d(i)(j), d(i - 2)(j - 2) + swapCost)
      }
    }
    d(a.length)(b.length)
  }

  /** 1 minus the unit-cost Damerau-Levenshtein distance over the longer length; 1.0 for two empty strings. */
  def damerauLevenshteinSimilarity(first: String, second: String): Double = {
    val longest = math.max(Option(first).map(_.length).getOrElse(0), Option(second).map(_.length).getOrElse(0))
    if (longest == 0) 1.0 else 1.0 - getOptimalDistance(first, second).toDouble / longest
  }

  def damerauLevenshteinSimilarityUDF(): UserDefinedFunction =
    udf((first: String, second: String) => damerauLevenshteinSimilarity(first, second))
}
