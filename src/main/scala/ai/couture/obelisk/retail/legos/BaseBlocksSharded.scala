/*
 * Runs each load, transform and save phase once per shard index, so implementers write only the
 * per-shard methods; a phase finishes every shard before it returns.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils

trait BaseBlocksSharded extends ArgumentsSetterUtils with BaseBlocks {

  val sKeys = GlobalLegosShard.shardKeys
  val shardsCount = sKeys.length

  /**
   * Passes indices, not key strings: five keys give calls with 0 through 4.
   */
  final def load(): Unit = {
    (0 until shardsCount).foreach(i => load(i))
  }

  def load(shardKey: Int): Unit

  final def doTransformations(): Unit = {
    (0 until shardsCount).foreach(i => doTransformations(i))
  }

  def doTransformations(shardKey: Int): Unit

  final def save(): Unit = {
    (0 until shardsCount).foreach(i => save(i))
  }

  def save(shardKey: Int): Unit

}
