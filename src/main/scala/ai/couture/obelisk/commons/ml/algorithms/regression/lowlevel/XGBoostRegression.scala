/*
 * Subclass of the XGBoost regressor whose no-argument constructor creates a random "xgbr" uid.
 */
package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressor
import org.apache.spark.ml.util.Identifiable

class XGBoostRegression(uid: String) extends XGBoostRegressor(uid) {

  def this() = this(Identifiable.randomUID("xgbr"))
}
