package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import com.microsoft.ml.spark.lightgbm.LightGBMRegressor

/**
 * Adds nothing, so behaviour and parameters are those of LightGBMRegressor.
 */
class LightGBMRegression extends LightGBMRegressor{

}
