/*
 * Object whose load step only obtains a Spark session, while its transformation and save steps do
 * nothing.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, SparkConfig }
import ai.couture.obelisk.retail.legos.BaseBlocks
object ComputeRelatedSessionsTimeGap extends ArgumentsSetterUtils with BaseBlocks {
  def load(): Unit = {
    // This implicit session is local to load, so doTransformations and save cannot see it.
    implicit val sparkSession = SparkConfig.getSparkSession()
  }
  def doTransformations(): Unit = {}
  def save(): Unit = {}
}
