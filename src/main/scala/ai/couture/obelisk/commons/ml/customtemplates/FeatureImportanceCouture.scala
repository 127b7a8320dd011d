package ai.couture.obelisk.commons.ml.customtemplates

import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
 * Feature importance from a random forest classifier trained on a split of the data.
 */
object FeatureImportanceCouture {

  /**
   * trainFraction of the rows train the forest; the rest give the confusion matrix.
   */
  case class FeatureImportanceHyperParams(numClasses: Int, numTrees: Int, featureSubsetStrategy: String,
                                          impurity: String, maxDepth: Int, maxBins: Int,
                                          trainFraction: Double, seed: Long)

  /**
   * Trains on the "features" vector column against labelCol and returns the importance of every
   * feature, named by featureCols in vector order, with the confusion matrix (label, prediction,
   * count) of the held-out rows when asked for (else null). Both are null when the training rows
   * hold fewer than numClasses distinct labels.
   */
  def getFeatureImportance(data: DataFrame, labelCol: String, hyperParams: FeatureImportanceHyperParams,
                           featureCols: Array[String], computeConfusionMatrix: Boolean): (Map[String, Double], DataFrame) = {
    val Array(train, test) = data.withColumn(labelCol, col(labelCol).cast("double"))
      .randomSplit(Array(hyperParams.trainFraction, 1 - hyperParams.trainFraction), hyperParams.seed)
    if (train.select(labelCol).distinct().count() < hyperParams.numClasses) return (null, null)

    val model = new RandomForestClassifier()
      .setLabelCol(labelCol)
      .setFeaturesCol("features")
      .setNumTrees(hyperParams.numTrees)
      .setFeatureSubsetStrategy(hyperParams.featureSubsetStrategy)
      .setImpurity(hyperParams.impurity)
      .setMaxDepth(hyperParams.maxDepth)
      .setMaxBins(hyperParams.maxBins)
      .setSeed(hyperParams.seed)
      .fit(train)

    val importance = featureCols.zip(model.featureImportances.toArray).toMap
    val confusionMatrix = if (computeConfusionMatrix) {
      model.transform(test).groupBy(col(labelCol).as("label"), col("prediction")).count()
    } else null
    (importance, confusionMatrix)
  }
}
