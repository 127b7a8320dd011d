package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.DataFrame

object JsonToDF {

  /**
   * Reads JSON files (one object per line, or whole-file objects with multiLine) into a DataFrame,
   * repartitioned into numPartitions when repartition is set.
   */
  def getDF(path: String, repartition: Boolean = false, numPartitions: Int = Constants.NUM_PARTITIONS, multiLine: Boolean = false): DataFrame = {
    val df = SparkConfig.getSparkSession().read.option("multiLine", multiLine).json(path)
    if (repartition) df.repartition(numPartitions) else df
  }
}
