package ai.couture.obelisk.commons.ml.preprocessing

import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, LongType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.util.Random

/**
 * SMOTE oversampling: every row gets sizeMultiplier - 1 synthetic rows, each at a random point of
 * the segment between the row and one of its numNeighbours nearest rows (Euclidean distance over
 * the numeric columns, the scaleColumns min-max scaled to [0, 1] and the doNotScaleColumnList taken
 * as they are). A categorical column takes the value of the row or of the neighbour at random;
 * any other column keeps the row's value. The rows are collected to the driver to find the
 * neighbours, so the data must fit in memory.
 */
class Smote(data: DataFrame, categoricalFeatureColNames: Seq[String], doNotScaleColumnList: Seq[String],
            scaleColumns: Array[String], sizeMultiplier: Int)(implicit spark: SparkSession) {
  private val numNeighbours = 5
  private val seed = 42L

  /** The rows of the data followed by the synthetic ones. */
  def syntheticSample(): DataFrame = {
    val columns = data.columns
    val numeric = columns.indices.filter { i =>
      val c = columns(i)
      (scaleColumns.contains(c) || doNotScaleColumnList.contains(c)) && !categoricalFeatureColNames.contains(c)
    }.toArray
    val categorical = columns.indices.filter(i => categoricalFeatureColNames.contains(columns(i))).toArray
    val rows = data.collect()
    val values = rows.map(r => numeric.map(i => r.getAs[Number](i).doubleValue()))
    val scaled = numeric.indices.map { j =>
      val column = values.map(_(j))
      if (scaleColumns.contains(columns(numeric(j))) && column.nonEmpty) {
        val (lo, hi) = (column.min, column.max)
        column.map(v => if (hi == lo) 0.0 else (v - lo) / (hi - lo))
      } else column
    }.toArray
    val points = values.indices.map(i => scaled.map(_(i))).toArray

    val types = data.schema.fields.map(_.dataType)
    val (bRows, bValues, bPoints) = (spark.sparkContext.broadcast(rows), spark.sparkContext.broadcast(values),
      spark.sparkContext.broadcast(points))
    val (k, copies, baseSeed) = (numNeighbours, sizeMultiplier - 1, seed)

    val synthetic = spark.sparkContext.parallelize(rows.indices).flatMap { i =>
      val random = new Random(baseSeed + i)
      val neighbours = Smote.nearestNeighbours(bPoints.value, i, k)
      if (neighbours.isEmpty) Seq.empty[Row]
      else (1 to copies).map { _ =>
        val n = neighbours(random.nextInt(neighbours.length))
        val gap = random.nextDouble()
        val out = bRows.value(i).toSeq.toArray
        numeric.indices.foreach { j =>
          val v = Smote.interpolate(bValues.value(i)(j), bValues.value(n)(j), gap)
          out(numeric(j)) = types(numeric(j)) match {
            case DoubleType => v
            case FloatType => v.toFloat
            case IntegerType => math.round(v).toInt
            case LongType => math.round(v)
            case _ => v
          }
        }
        categorical.foreach(c => if (random.nextBoolean()) out(c) = bRows.value(n).get(c))
        Row.fromSeq(out)
      }
    }
    data.union(spark.createDataFrame(synthetic, data.schema))
  }
}

object Smote {
  /** The point at fraction gap of the way from a to b. */
  def interpolate(a: Double, b: Double, gap: Double): Double = a + gap * (b - a)

  /** Indexes of the k points nearest to point i (i itself left out), nearest first. */
  def nearestNeighbours(points: Array[Array[Double]], i: Int, k: Int): Array[Int] =
    points.indices.filter(_ != i)
      .map(j => (j, points(j).zip(points(i)).map { case (a, b) => (a - b) * (a - b) }.sum))
      .sortBy(_._2).take(k).map(_._1).toArray
}
