package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, row_number, udf}

/**
 * Nearest neighbours by shared words: every item is paired with every other item of its brick
 * (group), and scored on their feature arrays (attribute values in the same order for every item)
 * by the share of attributes, among those that either item has a value for, where both have the
 * same value.
 */
class LexiconSimilarity extends Serializable {
  private var itemColumn = "id"
  private var brickColumn = "brick"
  private var featuresColumn = "features"

  def setItemColumn(name: String): this.type = { itemColumn = name; this }

  def setBrickColumn(name: String): this.type = { brickColumn = name; this }

  def setFeaturesColumn(name: String): this.type = { featuresColumn = name; this }

  /** Columns brickColumn, itemColumn, "sim" + itemColumn and score: each item's n best other items of its brick. */
  def fetchNSimilar(n: Int, df: DataFrame): DataFrame = {
    val score = udf((a: Seq[String], b: Seq[String]) => {
      val filled = a.zip(b).filter { case (x, y) => x != null || y != null }
      if (filled.isEmpty) 0.0 else filled.count { case (x, y) => x == y }.toDouble / filled.size
    })
    val items = df.select(col(brickColumn), col(itemColumn), col(featuresColumn).cast("array<string>").as("_features"))
    val others = items.select(col(brickColumn), col(itemColumn).as(s"sim$itemColumn"), col("_features").as("_simfeatures"))
    items.join(others, brickColumn)
      .filter(col(itemColumn) =!= col(s"sim$itemColumn"))
      .withColumn("score", score(col("_features"), col("_simfeatures")))
      .withColumn("_rank", row_number().over(Window.partitionBy(brickColumn, itemColumn).orderBy(col("score").desc)))
      .filter(col("_rank") <= n)
      .select(brickColumn, itemColumn, s"sim$itemColumn", "score")
  }
}
