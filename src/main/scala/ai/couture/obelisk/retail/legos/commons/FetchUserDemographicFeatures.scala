/*
 * Job object whose load step gets the Spark session; doTransformations and save have empty bodies.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks

object FetchUserDemographicFeatures extends ArgumentsSetterUtils with BaseBlocks {

  def load(): Unit = {
    // The session lives only inside load, so the other two steps cannot see it.
    implicit val spark = SparkConfig.getSparkSession()
  }

  def doTransformations(): Unit = {}

  def save(): Unit = {}
}
