package ai.couture.obelisk.commons.maths.evaluationmetrics.classification

import org.apache.spark.rdd.RDD

/**
 * Spark's MulticlassMetrics over (prediction, label) pairs, with the overall precision and recall
 * that Spark 3 no longer holds: over all classes both equal the share of correct predictions.
 */
class MulticlassMetrics(predictionAndLabels: RDD[(Double, Double)])
  extends org.apache.spark.mllib.evaluation.MulticlassMetrics(predictionAndLabels) {

  def precision: Double = accuracy

  def recall: Double = accuracy
}
