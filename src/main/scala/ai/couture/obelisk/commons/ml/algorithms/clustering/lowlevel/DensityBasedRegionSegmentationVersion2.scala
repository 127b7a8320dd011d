package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.ml.feature.MinMaxScaler
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, udf}

/**
 * Counts the dense sub-regions of a set of points: the space is cut into a grid of gridCells cells
 * per dimension, a cell is dense when it holds at least the mean number of points of the occupied
 * cells, and dense cells that touch (differ by at most one cell in every dimension) form one
 * region. With normalization every dimension is first scaled to [0, 1]; without it the values are
 * taken as already in [0, 1].
 */
class DensityBasedRegionSegmentationVersion2 extends Serializable {
  private var normalization: Boolean = false
  private var inputCol: String = "features"
  private val gridCells: Int = 10

  def setNormalization(normalization: Boolean): this.type = { this.normalization = normalization; this }

  def setInputCol(inputCol: String): this.type = { this.inputCol = inputCol; this }

  /** One row with the number of dense sub-regions in the column "count" (a long). */
  def subRegionCount(data: DataFrame): DataFrame = {
    val points = if (normalization) {
      new MinMaxScaler().setInputCol(inputCol).setOutputCol("normalisedvector").fit(data).transform(data)
        .select(col("normalisedvector").as("vector"))
    } else data.select(col(inputCol).as("vector"))

    val cells = gridCells
    val toCell = udf((v: Vector) => v.toArray.map(x => math.min(math.max((x * cells).toInt, 0), cells - 1)).toSeq)
    val occupied = points.groupBy(toCell(col("vector")).as("cell")).count()
      .collect().map(r => (r.getSeq[Int](0).toArray, r.getLong(1)))

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    Seq(DensityBasedRegionSegmentationVersion2.countRegions(occupied)).toDF("count")
  }
}

object DensityBasedRegionSegmentationVersion2 {
  /** Number of connected groups of dense cells among the occupied cells with their point counts. */
  def countRegions(occupied: Array[(Array[Int], Long)]): Long = {
    if (occupied.isEmpty) return 0L
    val meanCount = occupied.map(_._2).sum.toDouble / occupied.length
    val dense = occupied.filter(_._2 >= meanCount).map(_._1)
    val parent = dense.indices.toArray
    def find(i: Int): Int = if (parent(i) == i) i else { parent(i) = find(parent(i)); parent(i) }
    for (i <- dense.indices; j <- i + 1 until dense.length
         if dense(i).zip(dense(j)).forall { case (a, b) => math.abs(a - b) <= 1 }) {
      parent(find(i)) = find(j)
    }
    dense.indices.map(find).distinct.size.toLong
  }
}
