/*
 * Picks up to recomcount pincodes per user from that user's new-purchase checkout events in the
 * six months up to the latest event date. load filters and trims the input into the shared idb
 * frame. doTransformations ranks each user's most recent pincode first, then their most frequently
 * used other pincodes, and stores the result in op. save writes op out, so it must run after
 * doTransformations.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, desc, lower, max, row_number}
import org.apache.spark.sql.types.StringType

object GenerateUserPinRecoms extends ArgumentsSetterUtils with BaseBlocks {
  var idb: DataFrame = _
  var op: DataFrame = _
  var latestDate: String = _
  var sixMonthOldDate: String = _
  /**
   * Total pincodes kept per user, defaulting to 2.
   */
  var recomcount: Int = _

  override def setArguments(): Unit = {
    recomcount = setArgument("recomcount", 2, args= taskConfigs)
  }

  override def load(): Unit = {
    idb = ParquetToDF.getDF(setInputPath("inputdatapath",args= taskConfigs))
      .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull && lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new").where(col(QUANTITY) > 0).select(USERID, "DateTime", "pincode",DATE).distinct()
      .withColumn(DATE, col(DATE).cast(StringType))
    // Taking the max of string dates only works because yyyy-MM-dd sorts lexically in date order.
    latestDate = idb.select(max(DATE)).head().getString(0)
    sixMonthOldDate = DateTimeUtil.getOldMonthDateFromHere(6,latestDate,"yyyy-MM-dd", "yyyy-MM-dd")
    // Both ends of the window are inclusive.
    idb = idb.where(col(DATE) >= sixMonthOldDate && col(DATE) <= latestDate).select(USERID, "DateTime", "pincode")
  }

  override def doTransformations(): Unit = {
    val w = Window.partitionBy(USERID).orderBy(desc("DateTime"))
    val w2 = Window.partitionBy(USERID).orderBy(desc("sum"))
    // Rank 1 is the user's most recent pincode; the remaining ranks come from the most frequent other pincodes
    val Final_pincode = idb.withColumn("rank", row_number() over (w)).filter(col("rank") === 1).select(USERID, "pincode","rank")
    // "sum" counts the user's distinct checkout timestamps at each pincode. The leftanti join
    // removes the rank-1 pincode so it cannot be listed twice.
    val most_frequent = idb.groupBy(USERID,"pincode").agg(countDistinct("DateTime").as("sum")).join(Final_pincode.select(USERID, "pincode"), Seq(USERID, "pincode"), "leftanti")
          .withColumn("rank", row_number() over (w2)).filter(col("rank") < recomcount).withColumn("rank",col("rank")+1).select(USERID, "pincode","rank")
    // union matches columns by position, so both sides select user, pincode and rank in the same
    // order.
    op = Final_pincode.union(most_frequent)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("op","op",args= taskConfigs),op)
  }
}
