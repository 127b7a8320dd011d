/*
 * Reads the ORC files at a path into one DataFrame.
 */
package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object ORCToDF {

  def getDF(path: String): DataFrame = SparkConfig.getSparkSession().read.orc(path)
}
