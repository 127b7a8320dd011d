/*
 * Builds, per date, product and similar group, the total stock and a net size-availability
 * adjustment over a recent inventory window, and writes them to parquet partitioned by date.
 * setArguments sets the window start, load reads item attributes, daily inventory and per-size
 * shares into the object's fields, doTransformations joins them into
 * sizeAdjustmentFactorWithStocks, and save writes it. setArguments must run before load, whose
 * inventory filter reads the window start.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import ai.couture.obelisk.retail.legos.HyperParams.NetAdjustmentParams._
import org.apache.spark.sql.functions.{broadcast, col, sum, when}

object DetermineOptionLevelSizeAvailabilityByProduct extends ArgumentsSetterUtils with BaseBlocks {
  var brickProductSizeShare, productAttributes, inventoryStatusAppended, inventoryStatusAllDays,  sizeAdjustmentFactorWithStocks : org.apache.spark.sql.DataFrame = _
  var oneMonthOldDate: String = _

  override def setArguments(): Unit = {
    numMonthsInventoryHistory = setArgument("numMonthsInventoryHistory", numMonthsInventoryHistory, gt(0.0), taskConfigs)

    // The window start is numMonthsInventoryHistory months before currDate, and load keeps dates
    // from it to currDate inclusive, compared as yyyy-MM-dd strings.
    oneMonthOldDate = DateTimeUtil.getOldMonthDateFromHere(numMonthsInventoryHistory, currDate, "yyyy-MM-dd", "yyyy-MM-dd")

  }

  def load(): Unit = {

    productAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .filter(col(STANDARD_COL_NAMES.ITEM_ID).isNotNull)

    // Rows with a Y live flag score 1, and any other value or null scores 0; for each date and
    // SKU, whichever duplicate Spark keeps wins.
    inventoryStatusAllDays = ParquetToDF.getDF(setInputPath("InventoryhistoryLegos", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.DATE) >= oneMonthOldDate && col(STANDARD_COL_NAMES.DATE) <= currDate)
      .withColumn("availabilityflag",
        when(col("article_live_flag") === "Y", 1)
          .otherwise(0))
      .dropDuplicates(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ITEM_SKU_ID)

    brickProductSizeShare = ParquetToDF.getDF(setInputPath("brick_product_pivotal_sizes", taskConfigs))
      .dropDuplicates(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIZE)
  }

  def doTransformations(): Unit = {

    // netadjustment is the share-weighted fraction of live sizes: shares 0.5, 0.3 and 0.2 with the
    // first two live give 0.8 / 1.0 = 0.8. Items with no attribute or share match get null shares,
    // so netadjustment falls back to ADJUSTMENT_FACTOR_FOR_NULLS and missing stock becomes 0.
    sizeAdjustmentFactorWithStocks = inventoryStatusAllDays
      .join(productAttributes, Seq(STANDARD_COL_NAMES.ITEM_ID), "left")
      .join(broadcast(brickProductSizeShare),
        Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIZE), "left")
      .withColumn("adjustmentfactor", col("availabilityflag") * col("productsizeshare"))
      .groupBy(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .agg(sum("availablequantity").as("stock"),
        (sum("adjustmentfactor") / sum("productsizeshare")).as("netadjustment"))
      .na.fill(PLPRecommendationConstants.ADJUSTMENT_FACTOR_FOR_NULLS, Seq("netadjustment"))
      .na.fill(0L, Seq("stock"))

  }

  def save(): Unit = {

    DFToParquet.putDF(
      setOutputPath(
        "product_with_size_adjustment_with_stocks_by_product", "ProductWithSizeAdjustmentWithStocksByProduct", taskConfigs),
      sizeAdjustmentFactorWithStocks, partitionBy = STANDARD_COL_NAMES.DATE)
  }

}
