package ai.couture.obelisk.jewels.etl.derive

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks

/**
  * Creates the ProcessedDataset from the ETLDataset by copying it.
  */
object DeriveProcessedDataset extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Object initialisation creates the session, so its state is logged once per JVM.
   */
  private val spark = SparkConfig.getSparkSession()

  logManager.info(spark.sessionState.toString)

  /**
   * Left empty because the whole dataset is produced by the file copy in save.
   */
  def load(): Unit = {}

  def doTransformations(): Unit = {}

  def save(): Unit = {
    //todo rebuild the processedDataSet only if the target file/table doesn't exist
    HdfsUtils.copy(
      setInputPath(s"etl_out_dataset", taskConfigs),
      setOutputPath(s"processed_dataset", "__ProcessedDataset", taskConfigs)
    )
  }

}
