package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

object JsonToDF {

  /**
   * Reads JSON files (one object per line, or whole-file objects with multiLine) into a DataFrame,
   * repartitioned into numPartitions when repartition is set.
   */
  def getDF(path: String, repartition: Boolean = false, numPartitions: Int = 200, multiLine: Boolean = false): DataFrame = {
    val df = SparkConfig.getSparkSession().read.option("multiLine", multiLine).json(path)
    if (repartition) df.repartition(numPartitions) else df
  }
}
