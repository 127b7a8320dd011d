package ai.couture.obelisk.commons.ml.featurengineering

import org.apache.spark.ml.feature.StandardScaler
import org.apache.spark.sql.DataFrame

/**
 * Scales a vector column; the scaler is fitted on the training data only and applied to both.
 */
class FeatureScaling(inputCol: String, outputCol: String) {

  /** Every feature centred on its training mean and divided by its training standard deviation. */
  def standardScaler(trainingData: DataFrame, testData: DataFrame): (DataFrame, DataFrame) = {
    val scaler = new StandardScaler().setInputCol(inputCol).setOutputCol(outputCol)
      .setWithMean(true).setWithStd(true)
      .fit(trainingData)
    (scaler.transform(trainingData), scaler.transform(testData))
  }
}
