package ai.couture.obelisk.commons.ml.customtemplates

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{ceil, col, count, lit, row_number}

object FilterInteractions {

  /**
   * Keeps the interactions of the most interacted products of every group: the top fraction of
   * each group's products by interaction count (rounded up, so at least one product per group).
   * Every group keeps the same share of its products, whatever its size.
   */
  def FilterFairProductsPerBrick(fraction: Double, groupCol: String, productCol: String)(interactions: DataFrame): DataFrame = {
    val groupWindow = Window.partitionBy(groupCol)
    val topProducts = interactions
      .groupBy(groupCol, productCol)
      .agg(count(lit(1)).as("productinteractions"))
      .withColumn("productrank", row_number().over(groupWindow.orderBy(col("productinteractions").desc, col(productCol))))
      .withColumn("productsingroup", count(lit(1)).over(groupWindow))
      .filter(col("productrank") <= ceil(col("productsingroup") * fraction))
      .select(groupCol, productCol)
    interactions.join(topProducts, Seq(groupCol, productCol), "inner")
  }
}
