package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.ml.regression.RandomForestRegressor

/**
 * Adds nothing, so behaviour and parameters are those of RandomForestRegressor.
 */
class RandomForestRegression extends RandomForestRegressor {

}
