/*
 * Copies a Parquet dataset of assigned user clusters unchanged to a new output path: load reads
 * it, save writes it.
 */
package ai.couture.obelisk.retail.usecases.archive.notifications

import ai.couture.obelisk.commons.io.{SparkConfig, ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame

object AggregateUsersClusters extends ArgumentsSetterUtils with BaseBlocks {

  private val sparkSession = SparkConfig.getSparkSession()
  import sparkSession.implicits._

  /**
   * Filled by load and read by save, so load must run before save.
   */
  var aggrAssignUsersClusters: DataFrame = _

  override def load(): Unit = {
    aggrAssignUsersClusters = ParquetToDF.getDF(setInputPath("assignedUsersClusters", taskConfigs))
  }

  /**
   * Leaves the loaded frame untouched, so the output rows match the input.
   */
  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("aggregatedAssignedUsersClusters", "aggregatedAssignedUsersClusters", taskConfigs), aggrAssignUsersClusters)
  }
}
