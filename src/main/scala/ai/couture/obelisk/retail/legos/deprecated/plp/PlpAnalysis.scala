/*
 * Records one analysis run's algorithm, features, training window and scaling choice.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

case class PlpAnalysis(algoName: String, features: Array[String], noOfTrainingDays: Int, dataPointBatchSize: Int, applyScaling: Boolean)
