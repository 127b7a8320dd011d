/*
 * Subclass of the random forest regressor whose no-argument constructor creates a random "rfr"
 * uid.
 */
package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.ml.regression.RandomForestRegressor
import org.apache.spark.ml.util.Identifiable

class RandomForestRegression(uid: String) extends RandomForestRegressor(uid) {

  def this() = this(Identifiable.randomUID("rfr"))
}
