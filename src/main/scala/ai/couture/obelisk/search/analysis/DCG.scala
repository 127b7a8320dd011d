package ai.couture.obelisk.search.analysis

import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}

/**
 * Configured through chained setters on one mutable instance. setGroups, setRelevanceColumn and
 * setPredictedScoreColumn must all be called before calculate, because groupColumns starts as null
 * and calculate reads it without a check.
 */
class DCG extends Serializable {

  private val scaleRelevanceColumn = "scaledrelevance"
  private var groupColumns: Array[String] = _
  private var predictedScoreColumn: String = _
  private var relevanceColumn: String = _
  private var outputColumn: String = "DCG"

  def setGroups(group: String, groups: String*): this.type = {
    groupColumns = (group +: groups).toArray
    this
  }
  def setRelevanceColumn(relevanceColumn: String): this.type = {
    this.relevanceColumn = relevanceColumn
    this
  }
  def setPredictedScoreColumn(predictedScoreColumn: String): this.type = {
    this.predictedScoreColumn = predictedScoreColumn
    this
  }

  /**
    * Set the output column name of DCG, again this is an optional value, the default will be set to "DCG"
    *
    * @param outputColumn name of the output column of this transformation
    * @return this object
    */
  def setOutputDCGColumn(outputColumn: String): this.type = {
    this.outputColumn = outputColumn
    this
  }

  def calculate(data: DataFrame): DataFrame = {
    require(relevanceColumn != null, "relevance column is not set")
    require(predictedScoreColumn != null, "predicted score column is not set")

    val dataType = data.schema(predictedScoreColumn).dataType
    require(dataType == IntegerType || dataType == DoubleType, predictedScoreColumn + " can be Integer/Double type")

    val relevanceType = data.schema(relevanceColumn).dataType
    require(relevanceType == DoubleType, relevanceColumn + " has to be Double type")

    // Gains use the relevance values unchanged, copied into scaledrelevance. That column is
    // dropped before the result is returned.
    val scaledRelevance = data.withColumn(scaleRelevanceColumn, col(relevanceColumn))

    // row_number ranks from 1 and never shares a rank, so tied scores or tied relevances get an
    // arbitrary order within the group.
    val discountedGain = scaledRelevance
      .withColumn(
        "predicted_rank",
        row_number().over(Window.partitionBy(groupColumns.head, groupColumns.tail: _*).orderBy(desc(predictedScoreColumn)))
      )
      .withColumn(
        "ideal_rank",
        row_number().over(Window.partitionBy(groupColumns.head, groupColumns.tail: _*).orderBy(desc(relevanceColumn)))
      )
      .withColumn(
        "discountedcumgain",
        getDiscountedCumulativeGain("predicted_rank", scaleRelevanceColumn)
      )
      .withColumn(
        outputColumn, col("discountedcumgain")
      )
      .withColumn(
        "iDCG", getDiscountedCumulativeGain("ideal_rank", scaleRelevanceColumn)
      )
      .drop("discountedcumgain", scaleRelevanceColumn, "ideal_rank", "predicted_rank")
    // One row per group remains. nDCG divides DCG by the best possible DCG, so it lies in [0,1]
    // for non-negative relevance. It is null when every relevance in the group is 0, which makes
    // iDCG 0 under Spark's default division.
    discountedGain
      .groupBy(groupColumns.map(colName => col(colName)): _*)
      .agg(sum(outputColumn).as(outputColumn),sum("iDCG").as("iDCG"))
      .withColumn("nDCG", col(outputColumn) / col("iDCG"))
  }

  /**
   * Per-row gain is relevance / log2(rank + 1). Rank 1 divides by 1 and rank 3 by 2, so relevance
   * 0.6 at rank 3 contributes 0.3.
   */
  private def getDiscountedCumulativeGain(rankColumn: String, scoreColumn: String): Column = {
    col(scoreColumn) / log(2.0, col(rankColumn) + lit(1.0))
  }

  /**
    * Scales the relevance between the min and max value per group indicated by groupColumns
    * sets the min value to 0 and the max to 1, with linear transformation in between
    *
    * @param data input data
    * @return return Dataframe with scaled relevance
    */
  private def scaleRelevance(data: DataFrame): DataFrame = {

    val minValue:Double = 0
    val maxValue:Double = 1

    val groupWindow = Window.partitionBy(groupColumns.head, groupColumns.tail: _*)

    // Relevances 2, 4 and 6 in one group become 0, 0.5 and 1. A group whose values are all equal
    // gets 1.0 everywhere, which avoids dividing by zero.
    data
      // find the maximum relevance per group of column
      .withColumn(
        "maxrelevance",
        max(col(relevanceColumn)).over(groupWindow)
      )
      // find the minimum relevance per group of column
      .withColumn(
        "minrelevance",
        min(col(relevanceColumn)).over(groupWindow)
      )
      // scale relevance per group
      .withColumn(
        scaleRelevanceColumn,
        when(col("maxrelevance") === col("minrelevance"), lit(1.0))
          .otherwise(
            (lit(maxValue) - lit(minValue)) *
              ((col(relevanceColumn) - col("minrelevance")) /
              (col("maxrelevance") - col("minrelevance"))) +
              lit(minValue)
        )
      )
      .drop("maxrelevance", "minrelevance")
  }
}
