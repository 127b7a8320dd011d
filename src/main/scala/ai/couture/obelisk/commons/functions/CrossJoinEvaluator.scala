package ai.couture.obelisk.commons.functions

import ai.couture.obelisk.commons.maths.OrderingStyle
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, row_number, udf}
import org.apache.spark.sql.types.{ArrayType, DoubleType}

/**
 * Nearest neighbours by brute force: every item is paired with every other item of its brick
 * (group) and scored on their feature vectors (T, e.g. Array[Float]), by dot product ("dotproduct"),
 * cosine ("dotcosine", the default) or Euclidean distance ("euclidean"). topN keeps each item's n
 * best, highest score first unless the order is ASC.
 */
class CrossJoinEvaluator[T] extends Serializable {

  private var brickColumn = "brick"
  private var idColumn = "id"
  private var featuresColumn = "features"
  private var distanceFunction = "dotcosine"
  private var order = OrderingStyle.DESC

  def setBrickColumn(name: String): this.type = { brickColumn = name; this }

  def setIDColumn(name: String): this.type = { idColumn = name; this }

  def setFeaturesColumn(name: String): this.type = { featuresColumn = name; this }

  def setDistanceFunction(name: String): this.type = { distanceFunction = name; this }

  def setOrder(style: OrderingStyle.Value): this.type = { order = style; this }

  /** Columns idColumn, "sim" + idColumn and score: each item's n best other items of its brick. */
  def topN(n: Int, df: DataFrame): DataFrame = {
    val function = distanceFunction
    val score = udf((a: Seq[Double], b: Seq[Double]) => {
      val dot = a.zip(b).map { case (x, y) => x * y }.sum
      function match {
        case "dotproduct" => dot
        case "euclidean" => math.sqrt(a.zip(b).map { case (x, y) => (x - y) * (x - y) }.sum)
        case _ =>
          val norms = math.sqrt(a.map(x => x * x).sum) * math.sqrt(b.map(x => x * x).sum)
          if (norms == 0.0) 0.0 else dot / norms
      }
    })
    val items = df.select(col(brickColumn), col(idColumn), col(featuresColumn).cast(ArrayType(DoubleType)).as("_features"))
    val others = items.select(col(brickColumn), col(idColumn).as(s"sim$idColumn"), col("_features").as("_simfeatures"))
    val ranking = if (order == OrderingStyle.ASC) col("score").asc else col("score").desc
    items.join(others, brickColumn)
      .filter(col(idColumn) =!= col(s"sim$idColumn"))
      .withColumn("score", score(col("_features"), col("_simfeatures")))
      .withColumn("_rank", row_number().over(Window.partitionBy(idColumn).orderBy(ranking)))
      .filter(col("_rank") <= n)
      .select(idColumn, s"sim$idColumn", "score")
  }
}
