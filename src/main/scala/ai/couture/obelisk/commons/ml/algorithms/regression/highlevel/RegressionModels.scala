package ai.couture.obelisk.commons.ml.algorithms.regression.highlevel

import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.GeneralizedLinearRegressionCouture

/**
 * Entry point to the regression models; each call gives a new estimator with its defaults.
 */
class RegressionModels {
  def generalizedLinearRegression(): GeneralizedLinearRegressionCouture = new GeneralizedLinearRegressionCouture()
}
