// Stands in for com.microsoft.ml.spark.lightgbm.LightGBMRegressor (MMLSpark, not served on Maven Central): hands on to SynapseML's.
package com.microsoft.ml.spark.lightgbm

import com.microsoft.azure.synapse.ml.lightgbm.{LightGBMRegressor => SynapseLightGBMRegressor}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.Dataset

/** SynapseML's LightGBM regressor with the setters that the callers chain returning this regressor, and a fit that leaves no idle pool thread. */
class LightGBMRegressor(uid: String) extends SynapseLightGBMRegressor(uid) {

  def this() = this(Identifiable.randomUID("LightGBMRegressor"))

  /**
   * Unlike MMLSpark's fit, this also shuts down the pool behind each non-daemon thread that
   * appeared during the fit, and it returns SynapseML's model type through the package alias.
   */
  override def fit(dataset: Dataset[_]): LightGBMRegressionModel = shuttingDownLeftPools(super.fit(dataset))

  override def setLabelCol(value: String): this.type = { super.setLabelCol(value); this }
  override def setFeaturesCol(value: String): this.type = { super.setFeaturesCol(value); this }
  override def setPredictionCol(value: String): this.type = { super.setPredictionCol(value); this }
  override def setWeightCol(value: String): this.type = { super.setWeightCol(value); this }
  override def setObjective(value: String): this.type = { super.setObjective(value); this }
  override def setMinSumHessianInLeaf(value: Double): this.type = { super.setMinSumHessianInLeaf(value); this }
  override def setVerbosity(value: Int): this.type = { super.setVerbosity(value); this }
  override def setBaggingFraction(value: Double): this.type = { super.setBaggingFraction(value); this }
  override def setFeatureFraction(value: Double): this.type = { super.setFeatureFraction(value); this }
  override def setEarlyStoppingRound(value: Int): this.type = { super.setEarlyStoppingRound(value); this }
  override def setBaggingSeed(value: Int): this.type = { super.setBaggingSeed(value); this }
  override def setNumLeaves(value: Int): this.type = { super.setNumLeaves(value); this }
  override def setBoostingType(value: String): this.type = { super.setBoostingType(value); this }
}
