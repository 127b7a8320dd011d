package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Splits the values of inputColumn into buckets within each group: the span [min, max] of the
 * group is cut at the given fractions (numberOfBuckets equal parts when none are given), and a
 * value goes to the first bucket whose upper edge it does not pass. bucketify gives, per id and
 * group, the bucket index (from 0, as a double) and its range "lower-upper", and the edges of each
 * group.
 */
class Bucketizer extends Serializable {

  private var groupColumn, idColumn, inputColumn, outputBucketColumn, outputRangeColumn: String = _
  private var fractions: Seq[Double] = Seq.empty

  def setGroupColumn(column: String): Bucketizer = { groupColumn = column; this }

  def setIdColumn(column: String): Bucketizer = { idColumn = column; this }

  def setInputColumn(column: String): Bucketizer = { inputColumn = column; this }

  def setOutputBucketColumn(column: String): Bucketizer = { outputBucketColumn = column; this }

  def setOutputRangeColumn(column: String): Bucketizer = { outputRangeColumn = column; this }

  def setNumberOfBuckets(count: Int): Bucketizer = { fractions = (1 to count).map(_.toDouble / count); this }

  /** Upper edges as fractions of the group's span, the last being 1.0. */
  def setNumberOfBuckets(count: Int, edgeFractions: Seq[Double]): Bucketizer = { fractions = edgeFractions; this }

  def bucketify(df: DataFrame): (DataFrame, DataFrame) = {
    val group = Window.partitionBy(groupColumn)
    val withSpan = df.select(col(idColumn), col(groupColumn), col(inputColumn).cast("double").as("_value"))
      .withColumn("_min", min("_value").over(group))
      .withColumn("_max", max("_value").over(group))
    val edges = fractions.map(f => col("_min") + (col("_max") - col("_min")) * lit(f))
    val bucket = edges.zipWithIndex.reverse.foldLeft(lit(fractions.size - 1).cast("double")) {
      case (other, (edge, i)) => when(col("_value") <= edge, lit(i.toDouble)).otherwise(other)
    }
    def edgeOf(bounds: Seq[org.apache.spark.sql.Column]) = bounds.zipWithIndex.foldLeft(lit(null).cast("double")) {
      case (other, (edge, i)) => when(col(outputBucketColumn) === i, edge).otherwise(other)
    }
    val (lower, upper) = (edgeOf(col("_min") +: edges.dropRight(1)), edgeOf(edges))
    val bucketed = withSpan.withColumn(outputBucketColumn, bucket)
      .withColumn(outputRangeColumn, concat_ws("-", round(lower, 2).cast("string"), round(upper, 2).cast("string")))
    val groupEdges = withSpan.select(col(groupColumn), col("_min"), col("_max")).distinct()
      .select(col(groupColumn) +: edges.zipWithIndex.map { case (edge, i) => edge.as(s"edge$i") }: _*)
    (bucketed.select(idColumn, groupColumn, outputBucketColumn, outputRangeColumn), groupEdges)
  }
}
