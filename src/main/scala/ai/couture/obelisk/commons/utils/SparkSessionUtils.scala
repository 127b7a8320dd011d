package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.SparkSession

object SparkSessionUtils {

  /** The run's Spark session; a stable value, so that callers may import getSparkSession.implicits._. */
  lazy val getSparkSession: SparkSession = SparkConfig.getSparkSession()
}
