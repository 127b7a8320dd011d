package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressor

/**
 * Adds nothing, so behaviour and parameters are those of XGBoostRegressor.
 */
class XGBoostRegression extends XGBoostRegressor {

}
