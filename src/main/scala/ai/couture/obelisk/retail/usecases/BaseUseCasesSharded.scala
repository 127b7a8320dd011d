/*
 * Runs load, transform and save one phase at a time, each phase looping over every shard index
 * before the next phase starts.
 */
package ai.couture.obelisk.retail.usecases

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.BaseBlocks

trait BaseUseCasesSharded extends ArgumentsSetterUtils with BaseBlocks {
  val sKeys = GlobalUseCasesShard.shardKeys
  val shardsCount = sKeys.length

  final def load(): Unit = {
    for (i <- 0 until shardsCount) {
      this.load(i)
    }
  }

  final def doTransformations(): Unit = {
    for (i <- 0 until shardsCount) {
      this.doTransformations(i)
    }
  }

  final def save(): Unit = {
    for (i <- 0 until shardsCount) {
      this.save(i)
    }
  }

  /**
   * The argument is an index into sKeys, such as 0 to 4 for five keys, not the key string itself.
   */
  def load(shardKey: Int): Unit

  def doTransformations(shardKey: Int): Unit

  def save(shardKey: Int): Unit
}
