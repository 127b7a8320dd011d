/*
 * Selects significant features from a summary DataFrame whose first column, "summary", labels rows
 * of per-feature statistics. getSignificantFeatures runs a discrete selection and a continuous
 * selection independently and returns each result as a one-column DataFrame. The discrete path
 * keeps categorical features whose expected value frequency clears a derived threshold and whose
 * score is at least 0.7. The continuous path keeps numerical features that are at least 30 percent
 * available and whose std/mean ratio reaches the coefficient of variability, which defaults to
 * 0.4.
 */
package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

import scala.math.pow
import scala.util.Try

class SignificantVariables(private var coefficientOfVariability: Double) {

  /**
   * Taken when the object is built; getSignificantFeatures needs its implicits for toDF.
   */
  val spark = SparkSession.builder().getOrCreate()
  def this() = {
    this(0.4);
  }

  def setCoefficientOfVariability(coefficientOfVariability: Double): this.type = {
    this.coefficientOfVariability =  coefficientOfVariability
    this
  }

  def getCoefficientOfVariability: Double = {
    this.coefficientOfVariability
  }

  def getSignificantFeatures(dataSummary: DataFrame):(DataFrame,DataFrame) = {

    import spark.implicits._
    val significantDiscreteVariables = significantDiscreteVariable(dataSummary)
    val significantDiscreteVariablesDf = significantDiscreteVariables.toSeq.toDF("significantDiscreteVariable")
    val significantContinuousVariables = significantContinuousVariable(dataSummary)
    val significantContinuousVariablesDf = significantContinuousVariables.toSeq.toDF("significantContinuousVariable")
    (significantDiscreteVariablesDf , significantContinuousVariablesDf)
  }

  private[this] def significantDiscreteVariable(dataSummary: DataFrame): Array[String] = {
    val cols = dataSummary.columns
    // This assumes "summary" is column 0, so each row left after drop("summary") lines up with
    // these names.
    val features = cols.slice(1, cols.length)

    val expectedFreq = dataSummary.filter(col("summary") === "ExpectedFeatureValFreq").drop("summary").rdd.map(_.toSeq).collect()(0).map(_.toString)
    val typeTag = dataSummary.filter(col("summary") === "IsCategorical").drop("summary").rdd.map(_.toSeq).collect()(0).map(_.toString)
    val variableScores = discreteVarScore(dataSummary)
    val zippedFeatureAndTagWithEF = features.zip(typeTag).zip(expectedFreq).zip(variableScores)

    // Keeps expected frequencies of categorical features that parse and are at least 2; unparsable
    // values become 0.0 and are dropped.
    var filteredFreq = zippedFeatureAndTagWithEF.filter(_._1._1._2!="0.0").map(_._1._2).map(s => Try(s.toDouble).getOrElse(0.0)).filter(_>=2)
    filteredFreq = filteredFreq.map(replaceNaN).filter(_>1e-6)
    // Example: frequencies 4 and 8 give a threshold of 6. With no frequencies left, 0/0 is NaN, so
    // the threshold becomes 2.0.
    val epThreshold =  Try(filteredFreq.sum/filteredFreq.length).filter(!_.isNaN).getOrElse(2.0)

    val onlyCatZip = zippedFeatureAndTagWithEF
      .filter(_._1._1._2!="0.0")
      .filter(_._1._2!="-")
      .filter(_._1._2.toDouble > epThreshold/10)
      .filter(_._2 >= 0.7)
    onlyCatZip.map(_._1._1._1)
  }

  def replaceNaN(x:Double): Double = {
    if(x.toString == "NaN") {
      1.0E-6
    }
    else {
      x
    }
  }

  private[this] def discreteVarScore(dataSummary: DataFrame): Array[Double] = {
    val expectedFreq = dataSummary.filter(col("summary") === "ExpectedFeatureValFreq").drop("summary").rdd.map(_.toSeq).collect()(0).map(_.toString)
    val numRowsDigits = dataSummary.filter(col("summary") === "Count").drop("summary")
      .rdd.map(_.toSeq).collect()(0).map(_.toString.length.toLong)
    // y is the number of characters in the Count cell, so 1000 gives 4. zip stops at the shorter
    // array.
    expectedFreq.zip(numRowsDigits).map{ case(x, y) => score(x,y)}.toArray
  }

  // (1 - 1/x) raised to the power 1.5^y; both parts fall back to 0.0 when x is not a number
  private[this] def score(x: String, y: Long): Double = {
    var u: Double = 0.0
    var v: Double = 0.0
    try {
      u = 1 - (1 / x.toDouble)
      v = pow(1.5, y)
    }
    catch {
      case _: NumberFormatException => {
        u = 0.0
        v = 0.0
      }
    }

    // For x "20" and y 2, 0.95^2.25 ≈ 0.89, which passes the 0.7 cut. A non-numeric x gives
    // pow(0.0, 0.0), which is 1.0.
    pow(u, v)
  }

  private[this] def significantContinuousVariable(dataSummary: DataFrame) : Array[String] = {
    val cols = dataSummary.columns
    val features = cols.slice(1, cols.length)

    val std = dataSummary.filter(col("summary") === "StandardDeviation").drop("summary").rdd.map(_.toSeq).collect()(0)
    val mean = dataSummary.filter(col("summary") === "Average").drop("summary").rdd.map(_.toSeq).collect()(0)
    val numFeatureTag = dataSummary.filter(col("summary") === "IsNumerical").drop("summary").rdd.map(_.toSeq).collect()(0)
    val featureNotNullPct = dataSummary.filter(col("summary") === "AvailableValuePct").drop("summary").rdd.map(_.toSeq).collect()(0)
    val stdMeanZipped = std.zip(mean)
    val featureStdMeanZipped = features.zip(stdMeanZipped)
    val featureStdMeanFlagZipped = numFeatureTag.zip(featureStdMeanZipped)
    val featureStdMeanFlagCountPctZipped = featureStdMeanFlagZipped.zip(featureNotNullPct)

    val numFeatureStdMeanFlagCountPctZipped = featureStdMeanFlagCountPctZipped
      .filter(_._1._1!="0.0")
    // Keeps rows with availability of at least 30 and takes std/(mean+1e-7). For std 5 and mean 10
    // the ratio is 0.5, so the feature is kept at 0.4. An unparsable pair equals the coefficient
    // and passes.
    numFeatureStdMeanFlagCountPctZipped
      .map{case (x,y) => (x._2,y)}
      .filter(_._2.toString.toDouble >= 30).map{case (x, _) => x}
      .map{case (x, y) => (x,Try( y._1.toString.toDouble/ (y._2.toString.toDouble + 1E-7) ).getOrElse(coefficientOfVariability))}
      .filter(_._2 >= coefficientOfVariability).map(_._1).toArray
  }
}
