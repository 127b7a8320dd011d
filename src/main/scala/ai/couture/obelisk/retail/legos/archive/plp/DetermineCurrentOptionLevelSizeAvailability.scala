/*
 * Computes, per product and similar-group level, what share of the product's size weight is
 * currently live. load fills the three input frames, doTransformations joins SKU rows to group
 * level and size share and aggregates them, and save writes the result as Parquet. The shared vars
 * stay unset until load runs, so the steps need that order.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ORCToDF, ParquetToDF}
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, sum, when}
object DetermineCurrentOptionLevelSizeAvailability extends ArgumentsSetterUtils with BaseBlocksRevised{
  var brickProductSizeShare:DataFrame = _
  var productAttributes:DataFrame = _
  var inventoryStatus:DataFrame = _
  var sizeAdjustmentFactorCurrent:DataFrame = _


  override def setArguments(): Unit = {
  }

  override def load(): Unit = {
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .filter(col(Constants.STANDARD_COL_NAMES.ITEM_ID).isNotNull)

    inventoryStatus = ORCToDF.getDF("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY")
      .selectExpr(s"variant as ${Constants.STANDARD_COL_NAMES.ITEM_SKU_ID}",
        s"derived_option as ${Constants.STANDARD_COL_NAMES.ITEM_ID}",
        "article_live_flag",
        s"size1 as ${Constants.STANDARD_COL_NAMES.SIZE}")

      .withColumn("availabilityflag", when(col("article_live_flag")==="Y",1).otherwise(0))

    brickProductSizeShare = ParquetToDF.getDF(Constants.BRICK_PRODUCT_PIVOTAL_SIZES_PATH)
      .dropDuplicates(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.SIZE)

  }

  override def doTransformations(): Unit = {
    sizeAdjustmentFactorCurrent = inventoryStatus.join(productAttributes,Seq(Constants.STANDARD_COL_NAMES.ITEM_ID),"left")
      .join(broadcast(brickProductSizeShare),Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIZE),"left")
      .withColumn("adjustmentfactor",col("availabilityflag")*col("productsizeshare"))
      .groupBy(Constants.STANDARD_COL_NAMES.ITEM_ID,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .agg((sum("adjustmentfactor")/sum("productsizeshare")).as("netadjustment"))
      .na.fill(PLPRecommendationConstants.ADJUSTMENT_FACTOR_FOR_NULLS,Seq("netadjustment"))
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/ProductWithSizeAdjustmentByProduct",sizeAdjustmentFactorCurrent)
  }
}
