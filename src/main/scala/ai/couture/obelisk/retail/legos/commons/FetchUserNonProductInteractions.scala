/*
 * Implements the load, transform and save hooks of a block. Load only obtains a Spark session from
 * SparkConfig, while the transform and save steps do nothing.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks

object FetchUserNonProductInteractions extends ArgumentsSetterUtils with BaseBlocks {

  override def load(): Unit = {

    implicit val spark = SparkConfig.getSparkSession()
  }

  override def doTransformations(): Unit = {}

  override def save(): Unit = {}
}
