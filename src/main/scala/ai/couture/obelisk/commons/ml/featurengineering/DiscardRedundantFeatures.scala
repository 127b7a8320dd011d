package ai.couture.obelisk.commons.ml.featurengineering

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array, coalesce, col, collect_list, element_at, posexplode, sort_array, stddev_pop, transform}

/**
 * Per group, keeps only the features (positions of an array<double> feature column) whose
 * standard deviation over the group's training rows is at least stdDevThreshold; features that
 * barely vary carry no information for the group's model. The kept positions are added as
 * validColsName.
 */
class DiscardRedundantFeatures(stdDevThreshold: Double, validColsName: String, groupCol: String) {

  /**
   * Both frames with featureCol cut down to the valid positions of their group, in order. Rows of
   * groups absent from the training data are dropped; a group with no valid feature keeps its rows
   * with an empty array.
   */
  def getValidFeatureVectorPerGroup(trainingData: DataFrame, testData: DataFrame, featureCol: String): (DataFrame, DataFrame) = {
    val positions = trainingData
      .select(col(groupCol), posexplode(col(featureCol)).as(Seq("position", "value")))
      .groupBy(groupCol, "position")
      .agg(stddev_pop("value").as("stddev"))
    val groups = trainingData.select(groupCol).distinct()
    val validCols = groups.join(
      positions.filter(col("stddev") >= stdDevThreshold)
        .groupBy(groupCol).agg(sort_array(collect_list("position")).as(validColsName)),
      Seq(groupCol), "left")
      .withColumn(validColsName, coalesce(col(validColsName), array().cast("array<int>")))
      .persist()

    def keepValid(df: DataFrame): DataFrame = df
      .join(validCols, Seq(groupCol), "inner")
      .withColumn(featureCol, transform(col(validColsName), i => element_at(col(featureCol), i + 1)))

    (keepValid(trainingData), keepValid(testData))
  }
}
