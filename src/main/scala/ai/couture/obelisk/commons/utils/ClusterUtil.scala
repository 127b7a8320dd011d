package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.SparkConfig

/**
 * The resources of the running Spark session and the partition count of its shuffles.
 */
object ClusterUtil {

  /** The cores that the session's executors hold together (the cores of this machine when local). */
  def getMaxNumberOfExecutorCores(): Int = SparkConfig.getSparkSession().sparkContext.defaultParallelism

  def setShufflePartitions(numPartitions: Int): Unit =
    SparkConfig.getSparkSession().conf.set("spark.sql.shuffle.partitions", numPartitions.toString)

  def getShufflePartitions: String = SparkConfig.getSparkSession().conf.get("spark.sql.shuffle.partitions")

  /** The number of executors the run has (the driver alone counts as one, in local mode). */
  def getMaxNumberOfExecutors: Int =
    math.max(1, SparkConfig.getSparkSession().sparkContext.getExecutorMemoryStatus.size - 1)
}
