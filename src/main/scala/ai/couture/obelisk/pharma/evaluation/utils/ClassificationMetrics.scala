/*
 * Computes binary classification metrics over a Spark DataFrame, either for the whole frame or for
 * each group of the level columns. The setters store the actual and predicted column names, the
 * grouping columns and the F1 weights in mutable fields of one shared object. Each setter returns
 * that object so calls can be chained, and the settings stay in place for later calls.
 * computeMetrics first sums confusion-matrix indicators for each row, then derives accuracy,
 * precision, recall, F1 and weighted F1 from those sums.
 */
package ai.couture.obelisk.pharma.evaluation.utils

import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{col, count, lit, sum}
import org.apache.spark.sql.types.{BooleanType, DoubleType}

object ClassificationMetrics {

  private var actual: String = _
  private var predicted: String = _
  private var level: Array[String] = Array.empty[String]
  /**
   * These weights are passed to weightedHarmonicMean; with equal weights, weighted_f1score equals
   * f1score.
   */
  private var f1scoreWeights: Map[String, Double] = Map("precision" -> 0.5, "recall" -> 0.5)

  def setActualColumn(columnName: String): this.type ={
    actual = columnName
    this
  }

  def setPredictedColumn(columnName: String): this.type = {
    predicted = columnName
    this
  }

  def setLevel(columns: Iterable[String]): this.type ={
    level = columns.toArray
    this
  }

  def setF1ScoreWeights(precisionWeight: Double = 0.5, recallWeight: Double = 0.5): this.type = {
    f1scoreWeights = Map("precision" -> precisionWeight, "recall" -> recallWeight)
    this
  }

  private def confusionMatrix(df: DataFrame): DataFrame = {
    // Both column names must be set before this runs; level may stay empty.
    require(predicted != null, "Predicted column is null, please set predicted using setPredictedColumn method")
    require(actual != null, "Actual column is null, please set actual using setActualColumn method")

    // Casting to boolean makes each row with non-null values set exactly one of tp, fp, tn or fn
    // to 1.0. Recasting to double afterwards lets them be summed.
    val confusionMatrixDF: DataFrame = df
      .withColumn(actual, col(actual).cast(BooleanType))
      .withColumn(predicted, col(predicted).cast(BooleanType))
      .withColumn("tp", (col(predicted) && col(actual)).cast(DoubleType))
      .withColumn("fp", (col(predicted) && !col(actual)).cast(DoubleType))
      .withColumn("tn", (!col(predicted) && !col(actual)).cast(DoubleType))
      .withColumn("fn", (!col(predicted) && col(actual)).cast(DoubleType))
      .withColumn(actual, col(actual).cast(DoubleType))
      .withColumn(predicted, col(predicted).cast(DoubleType))

    val aggExpressions: Array[Column] = Array("tp", "fp", "tn", "fn").map(c => sum(c).as(c)) ++
      Array(
        sum(actual).as("actual_positives"),
        sum(predicted).as("predicted_positives"),
        count("tp").as("total_predictions")
      )

    // An empty level aggregates the whole frame into one row; otherwise there is one row per
    // group.
    if(level.length!=0)
      confusionMatrixDF.groupBy(level.map(col): _*).agg(aggExpressions.head, aggExpressions.tail: _*)
    else
      confusionMatrixDF.agg(aggExpressions.head, aggExpressions.tail: _*)
  }

  // (w1 + w2) / (w1 / c1 + w2 / c2), written without the inner divisions
  private def weightedHarmonicMean(column1: Column, column2: Column, weight1: Double, weight2: Double): Column ={
    (lit(weight1) + lit(weight2)) * column1 * column2 / (column1 * lit(weight2) + column2 * lit(weight1))
  }

  /**
   * Example: tp 2, fp 2 and fn 0 give precision 0.5, recall 1.0 and f1score 2·0.5·1/1.5 ≈ 0.667.
   */
  private def metrics(df: DataFrame): DataFrame = {
    df
      .withColumn("accuracy", (col("tp") + col("tn")) / (col("tp") + col("tn") + col("fp") + col("fn")))
      .withColumn("precision", col("tp") / (col("tp") + col("fp")))
      .withColumn("recall", col("tp") / (col("tp") + col("fn")))
      .withColumn("f1score", lit(2) * col("precision") * col("recall") / (col("precision") + col("recall")))
      .withColumn("weighted_f1score", weightedHarmonicMean(col("precision"), col("recall"), f1scoreWeights("precision"), f1scoreWeights("recall")))
  }

  def computeMetrics(df: DataFrame): DataFrame =df.transform(confusionMatrix).transform(metrics)

}
