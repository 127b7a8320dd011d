package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, count, lit, rand, row_number}

/**
 * A train/test split that keeps each label's share: within every value of the label column the
 * rows are shuffled (with a fixed seed) and the first trainFraction of them go to the train set.
 */
class StratifiedTrainTestSplitter {

  /** Adds row_number (the row's place in its shuffled label group) and isTrainSet. */
  def split(df: DataFrame, labelColumn: String, trainFraction: Double = 0.8): DataFrame = {
    val label = Window.partitionBy(labelColumn)
    df.withColumn("row_number", row_number().over(label.orderBy(rand(42))))
      .withColumn("isTrainSet", col("row_number") <= count(lit(1)).over(label) * trainFraction)
  }
}
