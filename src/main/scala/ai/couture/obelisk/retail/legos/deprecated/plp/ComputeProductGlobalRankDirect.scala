/*
 * Fits the load, transform and save block stages, but all three bodies are empty, so running it
 * reads, computes and writes nothing.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.BaseBlocks

//TODO: un-used code.
object ComputeProductGlobalRankDirect extends ArgumentsSetterUtils with BaseBlocks {

  override def load(): Unit = {
  }

  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {
  }
}
