// Stands in for com.microsoft.ml.spark.lightgbm.LightGBMClassifier (MMLSpark, not served on Maven Central): hands on to SynapseML's.
package com.microsoft.ml.spark.lightgbm

import com.microsoft.azure.synapse.ml.lightgbm.{LightGBMClassifier => SynapseLightGBMClassifier}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.Dataset

/** SynapseML's LightGBM classifier with the setters that the callers chain returning this classifier, and a fit that leaves no idle pool thread. */
class LightGBMClassifier(uid: String) extends SynapseLightGBMClassifier(uid) {

  def this() = this(Identifiable.randomUID("LightGBMClassifier"))

  override def fit(dataset: Dataset[_]): LightGBMClassificationModel = shuttingDownLeftPools(super.fit(dataset))

  override def setLabelCol(value: String): this.type = { super.setLabelCol(value); this }
  override def setFeaturesCol(value: String): this.type = { super.setFeaturesCol(value); this }
}
