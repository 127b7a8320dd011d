package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.ml.regression.GeneralizedLinearRegression

/**
 * Adds nothing, so all parameters and fitting come from GeneralizedLinearRegression.
 */
class GeneralizedLinearRegressionCouture extends GeneralizedLinearRegression{

}
