/*
 * Computes the mean of a DataFrame's Score column and returns it as a one-row DataFrame.
 */
package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.{DataFrame, SparkSession}

class GenerateDataImportanceScore() {

  val spark = SparkSession.builder().getOrCreate()
  def calculateDataScore(data: DataFrame): DataFrame = {
    import spark.implicits._
    // Empty input divides 0.0 by zero rows, giving NaN.
    val score = data.select("Score").rdd.map { x => x(0).toString.toDouble }.sum()/data.count

    Seq(score).toDF("DataScore")
  }

}
