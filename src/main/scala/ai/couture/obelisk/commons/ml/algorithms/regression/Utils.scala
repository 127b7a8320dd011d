package ai.couture.obelisk.commons.ml.algorithms.regression

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

/** Feature generators for the regressions that smooth a time series over its row position t. */
object Utils {

  /** A UDF from t to [sin(2πf·t), cos(2πf·t)] for each frequency f, in order. */
  def generateHarmonicFeatures(frequencies: Array[Double]): UserDefinedFunction =
    udf((t: Int) => frequencies.toSeq.flatMap(f => Seq(math.sin(2 * math.Pi * f * t), math.cos(2 * math.Pi * f * t))))

  /** The frequencies of the first numHarmonics harmonics of the period: 1/T, 2/T, ... */
  def generateFrequencyFromHarmonics(principalPeriod: Int, numHarmonics: Int): Array[Double] =
    (1 to numHarmonics).map(_.toDouble / principalPeriod).toArray

  /** A UDF from t to [t, t², ..., t^degree]. */
  def generatePolynomialFeatures(degree: Int): UserDefinedFunction =
    udf((t: Int) => (1 to degree).map(d => math.pow(t, d)))
}
