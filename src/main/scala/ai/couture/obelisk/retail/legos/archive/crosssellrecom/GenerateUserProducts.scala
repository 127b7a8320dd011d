/*
 * Builds three Parquet outputs for cross-sell recommendations: distinct user counts per group and
 * sp_brickid, recommended products joined to the users who interacted with them, and each
 * user-product interaction tagged with the product's group and price. setArguments must run before
 * load, because the mode it sets picks the interaction filter. load fills the inputs that
 * doTransformations reads, and save writes its three results.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateUserProducts extends ArgumentsSetterUtils with BaseBlocks {

  import Constants.STANDARD_COL_NAMES._

  var recomprods : DataFrame = _
  var brickusers : DataFrame = _
  var prodAttrs: DataFrame = _
  var inputdata: DataFrame = _
  var allusercount : DataFrame = _
  var itemusers : DataFrame = _
  var itemusercount : DataFrame = _
  var allsimilarusers : DataFrame = _
  var similarusercount : DataFrame = _
  var checkorpdp:String = _

  override def setArguments(): Unit = {
    // Defaults to "check". Any value other than "pdp" takes the checkout branch in load.
    checkorpdp = setArgument("checkorpdp","check")
  }

  override def load(): Unit = {
    // Keeps only products with livestatus 1. ITEM_ID is renamed to PRODUCTID so the result joins
    // with inputdata.
    prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs",taskConfigs)).filter(col("livestatus") === 1).select(ITEM_ID, SIMILAR_GROUP_LEVEL, "price").withColumnRenamed(ITEM_ID, PRODUCTID).distinct()
    if(checkorpdp == "pdp")
      {
        inputdata = ParquetToDF.getDF(setInputPath("inputdatapath",taskConfigs))
          .filter(col("PDPCountPerDay")>0).select(USERID, PRODUCTID).distinct()
      }
    else {
      // Keeps distinct user-product pairs from checkout events whose purchase is "new", both
      // compared case-insensitively, with quantity above zero and no null user, product or date.
      inputdata = ParquetToDF.getDF(setInputPath("inputdatapath", taskConfigs)).filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull && lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new").where(col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0).select(USERID, PRODUCTID).distinct()
    }
    recomprods = ParquetToDF.getDF(setInputPath("recom_products",taskConfigs))
    brickusers = ParquetToDF.getDF(setInputPath("valid_users_brick",taskConfigs))
  }

  override def doTransformations(): Unit = {
    allusercount = brickusers.groupBy(SIMILAR_GROUP_LEVEL, "sp_brickid").agg(countDistinct(USERID).as("brickallusers"))
    // Both joins are inner. A recommended product survives only if it has interactions and the
    // user matches a brickusers row on group, sp_brickid and user.
    itemusers = recomprods.join(inputdata, PRODUCTID).join(brickusers, Seq(SIMILAR_GROUP_LEVEL, "sp_brickid", USERID))
    // The renames give the interaction data brickusers-style sp_ column names, with the group
    // column becoming sp_brickid.
    allsimilarusers = inputdata.join(prodAttrs, PRODUCTID).withColumnRenamed(SIMILAR_GROUP_LEVEL, "sp_brickid").withColumnRenamed(PRODUCTID, "sp_productid").withColumnRenamed("price", "sp_price")
  }

  override def save(): Unit = {
        DFToParquet.putDF(setOutputPath("all_user_count","all_user_count",taskConfigs), allusercount)
        DFToParquet.putDF(setOutputPath("all_item_users","all_item_users",taskConfigs), itemusers)
        DFToParquet.putDF(setOutputPath("complete_similar_users","complete_similar_users",taskConfigs), allsimilarusers)
  }
}
