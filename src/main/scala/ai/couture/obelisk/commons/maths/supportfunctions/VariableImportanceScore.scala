package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try

/**
 * Performs variable importance analysis and provides a importance score for each variable
 * Final score is a normalized score
 */
class VariableImportanceScore {
  val spark = SparkSession.builder().getOrCreate()

  import spark.implicits._

  // This list contains redundant values in lower, upper and camel cases
  val REDUNDANT_VALUES = Array("null", "nan", "Nan", "Nan", "na", "Na", "NA", "", " ", "NAN", "NULL", "Null")
  val FRACTION_POWER = 0.35

  /**
   * Performs variable importance for non-numeric features and provides a normalized score
   * Used formula : (f^g) * Ent_norm where f is feature density, g is power to which f is raised and ent_norm is normalized entropy
   *
   * @param data    Input dataset
   * @param feature A specific non-numeric feature
   * @param n       Size of the data
   * @return Normalized score for the non-numeric feature
   */
  def nonNumericVariableScore(data: DataFrame, feature: String, n: Double) = {
    var df = data.select(feature).na.fill("na")
    // Nulls become "na" so the next filter drops them, since a null never matches isin.
    df = df.withColumn(feature, when(col(feature).isNull, "na").otherwise(col(feature)))
    df = df.filter(!col(feature).isin(REDUNDANT_VALUES: _*))
    // Density factor, e.g. 640 usable values out of 1000 rows gives 0.64^0.35 ≈ 0.855.
    val f = Math.pow(df.count() / n, FRACTION_POWER)
    val freqDist = df.groupBy(feature).count().select("count").rdd.map(_ (0).toString.toInt)
    // Group counts are at least 1, so delta is 1e-7 here; min() throws if every value was filtered
    // out.
    val delta = Math.min(freqDist.min(), 0.0000001)
    val S = freqDist.sum + delta
    // Each category adds -p * log10((x+delta)/S) / log10(x+delta), with p = x/S, and the sum is
    // scaled by the density factor f.
    f * freqDist.map(_.toDouble).map(x => -1 * (x / S) * (Math.log10((x + delta) / S) / Math.log10(x + delta))).sum
  }

  /**
   * Helper function that creates a flag for numerical variables
   *
   * @param x DataType of a column
   * @return 1 for Numerical 0 for Non-Numerical feature
   */
  def createNumFlag(x: String): Int = {
    // Only "Int" and "Float" count as numeric; any other type label is scored as non-numeric.
    x match {
      case "Int" => 1
      case "Float" => 1
      case _ => 0
    }
  }

  /**
   * Helper function that renders variable importance score for all variables in the datset
   *
   * @param data        Input Dataset
   * @param dataSummary Data Summary
   * @return DataFrame with a Feature and a Score column
   */
  def getFeaturesScore(data: DataFrame, dataSummary: DataFrame): DataFrame = {
    val dataSize = data.count()
    val counts = dataSummary.filter(col("Summary") === "Count").drop("Summary").rdd.map(_.toSeq).collect()(0).map(_.toString)
    val distinctCounts = dataSummary.filter(col("Summary") === "DistinctCount").drop("Summary").rdd.map(_.toSeq).collect()(0).map(_.toString)
    val colTypes = dataSummary.filter(col("Summary") === "Type").drop("Summary").rdd.map(_.toSeq).collect()(0).map(_.toString)
    val flagNumerical = colTypes.map(createNumFlag)
    val features = dataSummary.columns.tail
    val featuresWithFlag = features.zip(flagNumerical)
    val numericalFeatures = featuresWithFlag.filter(x => x._2 == 1).map(_._1)
    val nonNumericFeatures = featuresWithFlag.filter(x => x._2 == 0).map(_._1)

    var nonNumericScores = Array[(String, Double)]()
    // Features are scored in parallel, so the appends are synchronized and end up in completion
    // order.
    nonNumericFeatures.par.foreach { feature =>
      val score = nonNumericVariableScore(data, feature, dataSize)
      this.synchronized {
        nonNumericScores = nonNumericScores ++ Array((feature, score))
      }
    }

    val cols = Array("Summary") ++ numericalFeatures
    val numDS = dataSummary.select(cols.head, cols.tail: _*)
    val stds = numDS.filter(col("Summary") === "StandardDeviation").drop("Summary").rdd.map(_.toSeq).collect()(0).map(x => Try(x.toString.toDouble).getOrElse(0.0)).toArray
    val means = numDS.filter(col("Summary") === "Average").drop("Summary").rdd.map(_.toSeq).collect()(0).map(x => Try(x.toString.toDouble).getOrElse(0.0)).toArray
    // Coefficient of variation, e.g. std 2 and mean 8 give 0.25.
    val numericScores = stds.zip(means).map(x => Try(if (x._2 == 0.0) 0.0 else x._1 / x._2).getOrElse(0.0))
    // min and max throw when there are no numeric features.
    val delta = Math.min(numericScores.min, 0.0000001)
    val maxNumericScore = numericScores.max + delta
    // Normalizing all the scores of numeric variables
    val normCOV = numericScores.map(_ / maxNumericScore)

    val allFeaturesScores = numericalFeatures.zip(normCOV) ++ nonNumericScores

    allFeaturesScores.toSeq.toDF("Feature", "Score")
  }
}
