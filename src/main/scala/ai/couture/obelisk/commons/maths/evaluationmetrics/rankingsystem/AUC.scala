package ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_list, struct, udf}

/**
 * Area under the curve that the true and false positive rate columns trace per group (trapezoid
 * rule over the points sorted by false positive rate, starting at (0, 0)), in column "AUC".
 */
class AUC extends RankingMetric[AUC] {
  private var truePositivityRateColumn: String = "tpr"
  private var falsePositivityRateColumn: String = "fpr"

  def setTruePositivityRateColumn(column: String): AUC = { truePositivityRateColumn = column; this }

  def setFalsePositivityRateColumn(column: String): AUC = { falsePositivityRateColumn = column; this }

  private val area = udf { points: Seq[org.apache.spark.sql.Row] =>
    val sorted = ((0.0, 0.0) +: points.map(p => (p.getDouble(0), p.getDouble(1)))).sorted
    sorted.zip(sorted.tail).map { case ((x1, y1), (x2, y2)) => (x2 - x1) * (y1 + y2) / 2 }.sum
  }

  def calculate(df: DataFrame): DataFrame =
    df.na.drop(Seq(falsePositivityRateColumn, truePositivityRateColumn))
      .groupBy(groups.map(col): _*)
      .agg(collect_list(struct(col(falsePositivityRateColumn).cast("double"), col(truePositivityRateColumn).cast("double"))).as("points"))
      .withColumn("AUC", area(col("points")))
      .drop("points")
}
