package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.ml.regression.GeneralizedLinearRegression
import org.apache.spark.ml.util.Identifiable

/**
 * Adds nothing, so all parameters and fitting come from GeneralizedLinearRegression. The uid
 * constructor is the one Spark's copy (fit with a ParamMap, tuning) calls.
 */
class GeneralizedLinearRegressionCouture(override val uid: String) extends GeneralizedLinearRegression(uid) {

  def this() = this(Identifiable.randomUID("glm"))
}
