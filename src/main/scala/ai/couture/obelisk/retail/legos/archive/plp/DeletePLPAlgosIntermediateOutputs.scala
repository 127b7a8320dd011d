/*
 * Pipeline step that only deletes two intermediate processing directories on HDFS, so all of its
 * effect happens in doTransformations.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised

object DeletePLPAlgosIntermediateOutputs extends ArgumentsSetterUtils with BaseBlocksRevised {
  override def setArguments(): Unit = {}

  def load(): Unit = {}

  def doTransformations(): Unit = {
    // Both calls pass the same intermediateProcessingDir key, so only the first argument tells the
    // two deleted paths apart.
    HdfsUtils.delete(setOutputPath("intermediateProcessingDir1" ,"intermediateProcessingDir", taskConfigs))
    HdfsUtils.delete(setOutputPath("intermediateProcessingDir2" ,"intermediateProcessingDir", taskConfigs))
  }

    def save(): Unit = ()
}
