/*
 * Deletes two HDFS intermediate output directories whose paths are resolved from taskConfigs; the
 * argument, load and save stages have empty bodies.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised

object DeletePLPAlgosIntermediateOutputsajio extends ArgumentsSetterUtils with BaseBlocksRevised {
  override def setArguments(): Unit = {

  }

  def load(): Unit = {

  }

  // Removes both intermediate processing directories
  def doTransformations(): Unit = {
    // Both paths come from setOutputPath with distinct first keys but the same
    // "intermediateProcessingDir" second argument.
    HdfsUtils.delete(setOutputPath("intermediateProcessingDir1", "intermediateProcessingDir", taskConfigs))
    HdfsUtils.delete(setOutputPath("intermediateProcessingDir2", "intermediateProcessingDir", taskConfigs))

  }

  def save(): Unit = {

  }
}
