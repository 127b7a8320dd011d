package ai.couture.obelisk.commons.io

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

/**
 * The one Spark session of a run. A run started without a master (no spark-submit) runs locally.
 */
object SparkConfig {

  def getSparkSession(): SparkSession = {
    val conf = new SparkConf()
    val builder = SparkSession.builder().appName("obelisk")
      .config("spark.sql.legacy.timeParserPolicy", "LEGACY") // the tasks' date format lists were written for Spark 2's parsing
    if (!conf.contains("spark.master")) builder.master("local[*]")
    builder.getOrCreate()
  }

  lazy val spark: SparkSession = getSparkSession()
}
