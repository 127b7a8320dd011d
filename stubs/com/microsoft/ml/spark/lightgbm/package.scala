// Stands in for com.microsoft.ml.spark.lightgbm.{LightGBMRegressionModel, LightGBMClassificationModel, LightGBMUtils} (MMLSpark, not served on Maven Central): hands on to SynapseML's.
package com.microsoft.ml.spark

import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.DataFrame

package object lightgbm {

  /** The model that LightGBMRegressor fits. */
  type LightGBMRegressionModel = com.microsoft.azure.synapse.ml.lightgbm.LightGBMRegressionModel

  /** The model that LightGBMClassifier fits. */
  type LightGBMClassificationModel = com.microsoft.azure.synapse.ml.lightgbm.LightGBMClassificationModel

  object LightGBMUtils {

    /** A pipeline that assembles every column but the label into the features vector column. */
    def featurizeData(dataset: DataFrame, labelColumn: String, featuresColumn: String): PipelineModel =
      com.microsoft.azure.synapse.ml.lightgbm.LightGBMUtils.getFeaturizer(dataset, labelColumn, featuresColumn)
  }
}
