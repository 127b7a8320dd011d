/*
 * Filters one shard of daily user-product interactions, keyed by L1CODE, down to coherent
 * sessions. load reads the input, doTransformations drops rare user-date-group rows and then
 * user-days spanning too many distinct groups, and save writes the shard. All three share the
 * array slot for index i, so load must run first.
 */
package ai.couture.obelisk.retail.legos.conform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocksSharded, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, count, countDistinct}

object FilterCoherentSessions extends ArgumentsSetterUtils with BaseBlocksSharded {
  /*
      Keeps only coherent daily sessions:
      drops bricks a user interacted with too rarely on a day, and
      if a particular user is interacting with too many distinct bricks on a
      single day, filters out such sessions
   */

  private val COUNT_INPERBRICK_DAILY = "countinteractionsperbrickdaily"
  private val UNIBRICKSDAILY = "uniquebricksinteracteddaily"

  private val ITEMS_PER_BRICK_DAILY = "productsInteractedPerBrickDaily"

  /**
   * Holds one DataFrame per shard index from 0 until shardsCount.
   */
  val userProdInteractionsDaily: Array[DataFrame] = Array.ofDim[DataFrame](shardsCount)

  def load(i: Int): Unit = {
    userProdInteractionsDaily(i) = ParquetToDF.getDF(setInputPath("userProductInteractionDaily", this.taskConfigs))
      .filter(col(L1CODE) === sKeys(i))
      .cache
  }

  def doTransformations(i: Int): Unit = {
    val userSessionBrickWindow = Window.partitionBy(USERID, DATE, SIMILAR_GROUP_LEVEL)
    // The window count tags every row with its user-date-group total without collapsing rows; with
    // a cutoff of 2, a group seen once that day is dropped.
    userProdInteractionsDaily(i) = userProdInteractionsDaily(i)
      .withColumn(COUNT_INPERBRICK_DAILY, count(col(DATE)).over(userSessionBrickWindow))
      .filter(col(COUNT_INPERBRICK_DAILY) >= HyperParams.CoherentSessions.cutOffBrickInteractionsDaily).drop(COUNT_INPERBRICK_DAILY)

    // Distinct groups are counted after the rare-group filter, so dropped groups don't count
    // toward cutOffBricks.
    val userNumBricksInteractedDaily = userProdInteractionsDaily(i).groupBy(USERID, DATE)
      .agg(countDistinct(SIMILAR_GROUP_LEVEL).as(UNIBRICKSDAILY))
      .filter(col(UNIBRICKSDAILY) <= HyperParams.CoherentSessions.cutOffBricks).drop(UNIBRICKSDAILY)

    // The inner join keeps only user-date pairs within the limit.
    userProdInteractionsDaily(i) = userProdInteractionsDaily(i).join(broadcast(userNumBricksInteractedDaily), Seq(USERID, DATE), "inner")
  }
  def save(i: Int): Unit = {
    // The shard key suffix keeps each shard's output path separate.
    DFToParquet.putDF(s"${setOutputPath("upiCoherentSessionsDaily", "UPICoherentSessionsDaily", this.taskConfigs)}_${sKeys(i)}", userProdInteractionsDaily(i))
  }
}
