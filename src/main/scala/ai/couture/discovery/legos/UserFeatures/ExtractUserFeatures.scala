/*
 * Defines a pipeline step whose argument setup, load, transformation and save methods each only
 * print a status line to standard output; no data is read, transformed or written here.
 */
package ai.couture.discovery.legos.UserFeatures

import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils

object ExtractUserFeatures extends ArgumentsSetterUtils with BaseBlocks {

  override def setArguments(): Unit = {
    println("Setting arguments for ExtractUserFeatures")
  }

  def load(): Unit = {
    println("Loading user features from the data source")
  }

  def doTransformations(): Unit = {
    println("Performing transformations on user features")
  }

  def save(): Unit = {
    println("Saving transformed user features to the output location")
  }

}
