/*
 * Ranks product groups, taken from the column named by colname, for each user from new-purchase
 * checkout events. Group pairs bought by the same user on the same date give each group its top
 * co-purchased groups. Each user's own groups are ranked by distinct purchase dates, then merged
 * with their co-purchased groups through a fractional position score. setArguments must run before
 * load, and load before doTransformations and save, because they share the object's vars.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateuserEntityRecommendations extends ArgumentsSetterUtils with BaseBlocks{

  var prodAttrs: DataFrame = _
  var idb: DataFrame = _
  var op: DataFrame = _
  var colname: String = _
  var recomcount: Int = _

  override def setArguments(): Unit = {

    colname = setArgument("cn", "similargrouplevel", args = taskConfigs)
    recomcount = setArgument("recomcount", 10, args = taskConfigs)

  }

  override def load(): Unit = {

    prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs", taskConfigs))
    // Rows with a null group are dropped, and ITEM_ID is renamed to PRODUCTID so it can join the
    // purchase rows.
    prodAttrs = prodAttrs.filter(col(colname).isNotNull).select(ITEM_ID,colname).distinct()
                          .withColumnRenamed(ITEM_ID,PRODUCTID)

    // Only checkout events whose purchase is "new" (case-insensitive) with quantity above zero are
    // kept.
    idb = ParquetToDF.getDF(setInputPath("inputdatapath", taskConfigs)).filter(
                           col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull &&
                           lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new" )
                           .where(col(QUANTITY) > 0).select(USERID,PRODUCTID,DATE,"pincode").distinct()

  }

  override def doTransformations(): Unit ={

    val df = idb.join(prodAttrs,PRODUCTID)
             .select(USERID,DATE,colname).distinct()

    val udrc = df.withColumnRenamed(colname, "recom_" + colname)

    val jointab = df.join(udrc, Seq(USERID, DATE))

    // Same-user, same-date group pairs are counted once per distinct user and date; a group paired
    // with itself is excluded.
    val frec = jointab.filter(col(colname) =!= col("recom_" + colname)).groupBy(colname, "recom_" + colname)
               .agg(countDistinct(USERID, DATE).as("count"))

    val w = Window.partitionBy(colname).orderBy(desc("count"))

    val recom = frec.withColumn("recom_rank", row_number().over(w)).filter(col("recom_rank") <= recomcount)
                 .select(colname, "recom_" + colname, "recom_rank")

    val recentgroup = df.groupBy(USERID, colname).agg(countDistinct(DATE).as("date_count"))

    val w2 = Window.partitionBy(USERID).orderBy(desc("date_count"))
    // p is the smallest power of ten above recomcount, so rank/p stays below 1: recomcount 10
    // gives p 100, and rank 3 becomes 0.03.
    val p = math.pow(10, math.ceil(math.log10(recomcount+1)))

    val recenttop = recentgroup.withColumn("col_rank", row_number().over(w2)).filter(col("col_rank") <= recomcount)
                    .withColumn("position", lit(1) + (col("col_rank").cast("float") / p)) //floor value =1
                    .select(USERID, colname, "position","col_rank")

    //recommended groups of recent groups- floor value=2 + recent group rank + recommended group rank
    val complete = recenttop.select(USERID, colname, "col_rank").join(recom, colname)
                   .drop(colname).withColumnRenamed("recom_" + colname, colname)
                   .withColumn("position",lit(2) + (col("col_rank").cast("float") / p) + (col("recom_rank").cast("float") / (p*p)))
                   .select(USERID, colname, "position")

    val allrecoms = recenttop.select(USERID, colname, "position").union(complete)

    val w3 = Window.partitionBy(USERID).orderBy("position")

    // A group that is both owned and suggested keeps the smaller position, so its own-group entry
    // wins.
    op = allrecoms.groupBy(USERID, colname).agg(min("position").as("position"))
             .withColumn("rank", row_number().over(w3)).filter(col("rank") <= recomcount)
             .select(USERID, colname, "rank").distinct()
  }

  override def save(): Unit = {

    DFToParquet.putDF(setOutputPath("outputDF","op", taskConfigs), op)

  }

}
