/*
 * Builds per-user product recommendations from recent new-purchase checkouts. Quantities are
 * summed per pincode, attribute group and product, and only the best sellers in each pincode and
 * group are kept. Each user gets those items for their top-ranked groups and pincodes, ranked by
 * summed quantity. setArguments runs first because load filters on colname and the rank limits.
 * load fills the shared DataFrame fields that doTransformations reads, and save writes op.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateTrendingForYou extends ArgumentsSetterUtils with BaseBlocks {

  var usercols, userpincode, idb, prodAttrs, op: sql.DataFrame = _
  var pincount, colcount, itemspercol, noofdays: Int = _
  var colname, date: String = _

  override def setArguments(): Unit = {
    colname = setArgument("cn", "similargrouplevel")
    date = setArgument("date", "None")
    pincount = setArgument("pincount",2)
    colcount = setArgument("colcount",5)
    itemspercol = setArgument("itemspercol",5)
    noofdays = setArgument("noofdays",7)
    // The "None" default stands for no date given, so the run falls back to currDate as the
    // reference day.
    if (date == "None") date = currDate
  }

  override def load(): Unit = {
    idb = ParquetToDF.getDF(setInputPath("inputdatapath")).filter(col(STANDARD_COL_NAMES.USERID).isNotNull &&
      col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull &&
      lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" && lower(col("purchase")) === "new").where(col(STANDARD_COL_NAMES.QUANTITY) > 0 )
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE, "pincode", STANDARD_COL_NAMES.QUANTITY).distinct
    prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs")).filter(col(colname).isNotNull)
      .filter(col("livestatus")===1).select(STANDARD_COL_NAMES.ITEM_ID, colname)
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
    usercols = ParquetToDF.getDF(setInputPath("usercolumnrecoms")).filter(col("rank")<=colcount)
      .select(STANDARD_COL_NAMES.USERID,colname)
    userpincode = ParquetToDF.getDF(setInputPath("userpincoderecoms")).filter(col("rank")<=pincount)
      .select(STANDARD_COL_NAMES.USERID,"pincode")
  }

  override def doTransformations(): Unit = {
    val idbwithcol = idb.join(prodAttrs, STANDARD_COL_NAMES.PRODUCTID)
    // a non-positive noofdays keeps the whole history
    val releventidb = {
      if (noofdays > 0)
        // With noofdays 7, a purchase 3 days before the reference date has diff 3 and is kept, one
        // 8 days before is dropped, and rows dated after the reference date have a negative diff
        // and are dropped too.
        idbwithcol.withColumn("currdate",lit(date)).withColumn("diff", datediff(col("currdate"),col(STANDARD_COL_NAMES.DATE)))
          .filter(col("diff")>=0 && col("diff")<=noofdays)
      else
        idbwithcol.withColumn("currdate",lit(date)).withColumn("diff", datediff(col("currdate"),col(STANDARD_COL_NAMES.DATE)))
    }
    val prodsums = releventidb.groupBy("pincode", colname, STANDARD_COL_NAMES.PRODUCTID).agg(sum(STANDARD_COL_NAMES.QUANTITY).as("sum"))
    val w = Window.partitionBy("pincode", colname).orderBy(desc("sum"))
    val w2 = Window.partitionBy(STANDARD_COL_NAMES.USERID).orderBy(desc("sum"))
    // row_number gives distinct ranks even when sums tie, so each pincode and group keeps at most
    // itemspercol products.
    val topprods = prodsums.withColumn("rank",row_number().over(w)).filter(col("rank")<=itemspercol).select("pincode", colname, STANDARD_COL_NAMES.PRODUCTID, "sum")
    // With colcount 5 and pincount 2, a user has up to 10 pincode and group pairs, each bringing
    // up to itemspercol products.
    val usercolrecoms = usercols.join(userpincode, STANDARD_COL_NAMES.USERID).join(topprods, Seq("pincode", colname))
    // Ranks each user's combined rows by descending summed quantity.
    op = usercolrecoms.select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, "sum").withColumn("rank",row_number().over(w2))

    op = op.select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, "rank")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("op", "op"), op)
  }
}
