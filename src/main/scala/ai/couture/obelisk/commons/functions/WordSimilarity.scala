package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, count, row_number}

/**
 * Items that share words: from rows (item, word), e.g. the words of product titles given as
 * integer ids, each pair of items is scored by the number of distinct words they share.
 */
class WordSimilarity extends Serializable {
  private var itemColumn = "id"
  private var wordColumn = "word"

  def setItemColumn(name: String): this.type = { itemColumn = name; this }

  def setWordColumn(name: String): this.type = { wordColumn = name; this }

  /**
   * Columns itemColumn, "sim" + itemColumn and score (words shared): each item's maxSimilar other
   * items with the most shared words. numberOfItems is the count of items (their ids run up to it);
   * the pair counts are spread over as many partitions as there are thousands of items.
   */
  def getSimilarItems(df: DataFrame, numberOfItems: Int, maxSimilar: Int): DataFrame = {
    val words = df.select(col(itemColumn), col(wordColumn)).distinct()
    val others = words.select(col(itemColumn).as(s"sim$itemColumn"), col(wordColumn))
    words.join(others, wordColumn)
      .filter(col(itemColumn) =!= col(s"sim$itemColumn"))
      .repartition(math.max(1, numberOfItems / 1000), col(itemColumn))
      .groupBy(itemColumn, s"sim$itemColumn")
      .agg(count(wordColumn).as("score"))
      .withColumn("_rank", row_number().over(Window.partitionBy(itemColumn).orderBy(col("score").desc)))
      .filter(col("_rank") <= maxSimilar)
      .drop("_rank")
  }
}
