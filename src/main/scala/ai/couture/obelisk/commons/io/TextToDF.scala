package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object TextToDF {

  /** Reads text files into a DataFrame of one string column "value", one row per line. */
  def getDF(path: String): DataFrame = SparkConfig.getSparkSession().read.text(path)
}
