package ai.couture.obelisk.commons.maths.linearalgebra

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.{coalesce, lit}

object VectorUtils {

  /**
   * The weighted average of the elements of an array column, the i-th element weighted by
   * weights(i); a null element counts as 0.
   */
  def calculateWeightedAverage(weights: Array[Float])(values: Column): Column =
    weights.zipWithIndex
      .map { case (weight, i) => coalesce(values.getItem(i).cast("double"), lit(0.0)) * weight.toDouble }
      .reduce(_ + _) / weights.map(_.toDouble).sum
}
