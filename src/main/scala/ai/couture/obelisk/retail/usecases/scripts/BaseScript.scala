/*
 * Gives every script object that mixes this in a Spark session from SparkConfig.
 */
package ai.couture.obelisk.retail.usecases.scripts

import ai.couture.obelisk.commons.io.SparkConfig

trait BaseScript {
  val spark = SparkConfig.getSparkSession()
}
