/*
 * Subclass of the LightGBM regressor whose no-argument constructor creates a random
 * "LightGBMRegressor" uid.
 */
package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import com.microsoft.ml.spark.lightgbm.LightGBMRegressor
import org.apache.spark.ml.util.Identifiable

class LightGBMRegression(uid: String) extends LightGBMRegressor(uid){

  def this() = this(Identifiable.randomUID("LightGBMRegressor"))
}
