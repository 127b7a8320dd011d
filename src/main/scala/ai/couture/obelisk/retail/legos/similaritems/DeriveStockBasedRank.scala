/*
 * Gives each live item the fraction of its sizes that are in stock and flagged live on the run
 * date, then a dense rank that groups items by that fraction, highest first. setArguments fills
 * the parameters, load reads the run-date inventory snapshot, and doTransformations may first keep
 * only the most ordered sizes of well-purchased items. It then builds f2StockInfo and ranks it
 * either by fixed split bands or by the rounded fraction. save writes the ranks and deletes the
 * temp directory. The steps pass data through the private vars below, so they must run in that
 * order.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, EVENT, INTERACTIONID, ITEM_ID, ITEM_SKU_ID, PRODUCTID, PRODUCTSKU, QUANTITY, USERID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import ai.couture.obelisk.retail.legos.similaritems.Utils.setTempDir
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, count, countDistinct, desc, desc_nulls_last, dense_rank, lower, round, sum, when}
import org.apache.spark.sql.types.DoubleType

/**
  * We provide three parameters to tinker with:
  * 1. minQuantitySold, minPurchasers: To threshold out pairs that do not meet these minimum criteria.
  * Set them to zero to do no thresholding
  * 2. cumThreshFractOfPurchasers: Keeps, per item, the most ordered sizes until their cumulative
  * fraction of orders ("cumFractionOfOrders") exceeds this value.
  * Set it to 1 to do no thresholding.
  */
object DeriveStockBasedRank extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Every intermediate frame is persisted under this directory, and save removes it once the
   * output is written.
   */
  private val tempDir: String = setTempDir(getClass)

  override def setArguments(): Unit = {
    doPurchaseBasedThresholding = setArgument("do_purchase_based_thresholding", default = false)
    minQuantitySold = setArgument("min_quantity_sold", default = 10, check = gtEq(0))
    minPurchasers = setArgument("min_purchasers", default = 10, check = gtEq(0))
    cumThreshFractOfPurchasers = setArgument("cum_thresh_frac_purchasers", default = 0.8, check = inRange(0, 1))

    useSplitsForPartitionRank = setArgument("use_splits_for_partition_rank", default = false)
    f2StockSplits = setArgument("f2_stock_splits", default = Array(0.5))
    // Pads the user splits so the bands cover all of [0, 1], including an f2Stock of exactly 1.0,
    // because a band's upper bound is exclusive; the default Array(0.5) becomes [0.0, 0.5, 1.1].
    f2StockSplits = (0.0 +: f2StockSplits) :+ 1.1

    useDecimalPrecisionForPartitionRank = setArgument("use_decimal_precision_for_partition_rank", default = true)
    f2StockMaxPrecision = setArgument("f2_stock_max_precision", default = 0, check = gtEq(0))

    currDagRunDate = setArgument("dag_run_date", HdfsUtils.getObject(SimilarsINIT).toString)
    // The date is computed from num_days_purchase_data minus one because the between filter in
    // thresholdPairsByPurchases includes both ends, so the run date itself is one of the days.
    minDatePurchaseData = DateTimeUtil.getOldDateFromHere(
      setArgument("num_days_purchase_data", default = 122) - 1,
      currDagRunDate, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")

    // These checks run on the padded array, so user splits must be sorted, distinct, and strictly
    // between 0.0 and 1.1.
    require(f2StockSplits.length == f2StockSplits.distinct.length, "Parameter `f2StockSplits` must have distinct values.")
    require(f2StockSplits sameElements f2StockSplits.sorted, "Parameter `f2StockSplits` must be sorted.")
    // Precision mode defaults to true, so enabling split mode also requires setting
    // use_decimal_precision_for_partition_rank to false.
    require(
      Array(useSplitsForPartitionRank, useDecimalPrecisionForPartitionRank).count(_ == true) == 1,
      "One and only one of parameters `useSplitsForPartitionRank`, `useDecimalPrecisionForPartitionRank` must be true")
  }

  override def load(): Unit = {
    // toDF renames by position, so the select order must match the new names; distinct drops
    // duplicate snapshot rows.
    sizeLevelInventory = ParquetToDF.getDF(setInputPath("inventory_history_legos"))
      .withColumnRenamed(ITEM_SKU_ID, PRODUCTSKU)
      .select(DATE, ITEM_ID, PRODUCTSKU, "availablequantity", "article_live_flag")
      .toDF(DATE, ITEM_ID, PRODUCTSKU, "inventory", "liveFlag")
      .filter(col(DATE) === currDagRunDate)
      .drop(DATE)
      .distinct
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "sizeLevelInventory", df))
  }

  override def doTransformations(): Unit = {
    if (doPurchaseBasedThresholding) {
      val validItemSKUPairs: DataFrame = thresholdPairsByPurchases
      // Items with no surviving purchase pair keep all their sizes; this includes items whose top
      // size alone already exceeds the cumulative threshold.
      val nonPurchaseItemInventory: DataFrame = sizeLevelInventory.join(validItemSKUPairs.select(ITEM_ID).distinct(), Seq(ITEM_ID), "left_anti")

      // The inner join keeps only the selected sizes of purchased items, and the union adds the
      // untouched items back.
      sizeLevelInventory = sizeLevelInventory
        .join(validItemSKUPairs, Seq(ITEM_ID, PRODUCTSKU))
        .transform{df => UnionFunctions.union(df, nonPurchaseItemInventory)}
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + "filteredSizeLevelInventoryByPurchases", df))
    }

    // An item counts as live if any of its sizes has liveFlag "y", in any case.
    val liveProducts: DataFrame = sizeLevelInventory.filter(lower(col("liveFlag")) === "y").select(ITEM_ID).distinct()

    // totalSizes counts every size row of the item, while count(when(...)) counts only sizes with
    // positive inventory that are live, since unmatched rows yield null. For example, 3 such sizes
    // out of 4 give an f2Stock of 0.75.
    f2StockInfo = sizeLevelInventory
      .withColumn("totalSizes", count("*").over(Window.partitionBy(ITEM_ID)))
      .groupBy(ITEM_ID, "totalSizes")
      .agg(
        count(when(col("inventory") > 0 && lower(col("liveFlag")) === "y", col("productsku")))
          .cast(DoubleType).as("totalSizesAvailable")
      )
      .withColumn(F2Stock, col("totalSizesAvailable") / col("totalSizes"))
      .na.fill(0.0, Seq(F2Stock))
      .transform { df =>
        DataFrameUtil.persistToHDFS(tempDir + "f2StockInfo", df)
      }
      .join(liveProducts, Seq(ITEM_ID)) // we filter out articles which are not live
      .transform { df =>
        DataFrameUtil.persistToHDFS(tempDir + "f2StockInfoFiltered", df)
      }
    stockPartitionRankDF = if (useSplitsForPartitionRank) {
      deriveStockPartitionRankBySplits
    } else if (useDecimalPrecisionForPartitionRank) {
      deriveStockPartitionRankByPrecision
    } else {
      throw new IllegalArgumentException()
    }
  }

  /**
   * Writes the ranks before deleting tempDir, because stockPartitionRankDF may still read from
   * persisted intermediates.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("stock_based_rank", "StockPartitionRank"), stockPartitionRankDF)
    HdfsUtils.delete(tempDir)
  }

  /**
    * Threshold product-size pairs based on minPurchasers, minQuantitySold and cumThreshFractOfPurchasers
    * over the purchase data between minDatePurchaseData and currDagRunDate
    */
  private def thresholdPairsByPurchases: DataFrame = {
    // Keeps only checkouts with a positive quantity inside the date window. It then drops items
    // with fewer than minPurchasers distinct users or less than minQuantitySold total quantity.
    productSales = ParquetToDF.getDF(setInputPath("interactions_db"))
      .select(DATE, USERID, ITEM_ID, PRODUCTSKU, QUANTITY, EVENT, INTERACTIONID)
      .filter(col(DATE).between(minDatePurchaseData, currDagRunDate)
        && col(USERID).isNotNull
        && col(PRODUCTID).isNotNull
        && col(EVENT) === "Checkout"
        && col(QUANTITY) > 0)
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "productSales", df))
      .filter(
        countDistinct(USERID).over(Window.partitionBy(ITEM_ID)) >= minPurchasers &&
          sum(QUANTITY).over(Window.partitionBy(ITEM_ID)) >= minQuantitySold)
      .drop(EVENT)
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "productSalesFiltered", df))

    // ITEM_ID, PRODUCTSKU pairs that will be used for generating recommendations
    val cumSumOrderWindow = Window.partitionBy(ITEM_ID).orderBy(desc("fractionOfOrders"))
      .rowsBetween(Window.unboundedPreceding, Window.currentRow)
    // Each size's distinct orders are divided by the item's distinct orders, and a running sum is
    // taken in descending order of that fraction. With fractions 0.5, 0.3 and 0.2 and a threshold
    // of 0.8, the sums are 0.5, 0.8 and 1.0, so the first two sizes are kept. Ties are summed in
    // no fixed order.
    val validItemSKUPairs: DataFrame = productSales
      .withColumn(s"${PRODUCTSKU}Orders", countDistinct(INTERACTIONID).over(Window.partitionBy(ITEM_ID, PRODUCTSKU)))
      .withColumn(s"${ITEM_ID}Orders", countDistinct(INTERACTIONID).over(Window.partitionBy(ITEM_ID)))
      .select(ITEM_ID, PRODUCTSKU, s"${PRODUCTSKU}Orders", s"${ITEM_ID}Orders").distinct()
      .withColumn("fractionOfOrders", col(s"${PRODUCTSKU}Orders") / col(s"${ITEM_ID}Orders"))
      .withColumn("cumFractionOfOrders", sum("fractionOfOrders").over(cumSumOrderWindow))
      .filter(col("cumFractionOfOrders") <= cumThreshFractOfPurchasers)
      .select(ITEM_ID, PRODUCTSKU).distinct()
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "validItemSKUPairs", df))

    validItemSKUPairs
  }

  /**
    * Assigning stock partition ranks by splits in f2StockCol distribution as specified
    * by the parameter `f2StockSplits`
    */
  private def deriveStockPartitionRankBySplits: DataFrame = {
    import spark.implicits._

    // Consecutive split pairs become bands indexed from the bottom; ranking by descending index
    // gives the highest band rank 1. The default gives [0.0, 0.5) rank 2 and [0.5, 1.1) rank 1.
    val splitDF = f2StockSplits
      .sliding(2)
      .zipWithIndex
      .map({case (Array(start, end), index) => (start, end, index)})
      .toSeq
      .toDF("lowerBound", "upperBound", "priority")
      .withColumn(StockPartitionRank, dense_rank().over(Window.orderBy(desc("priority"))))
      .select("lowerBound", "upperBound", StockPartitionRank)

    // Lower bound inclusive, upper bound exclusive, so each f2Stock value falls in at most one
    // band.
    val joinConditionSplits = f2StockInfo(F2Stock) >= splitDF("lowerBound") &&
      f2StockInfo(F2Stock) < splitDF("upperBound")

    // Items that match no band keep a null rank, which is then filled with 1e10 so they sort after
    // every real rank.
    f2StockInfo
      .select(ITEM_ID, F2Stock)
      .join(broadcast(splitDF), joinConditionSplits, "left")
      .na.fill(1e10, Seq(StockPartitionRank))
      .select(ITEM_ID, F2Stock, StockPartitionRank, "lowerBound", "upperBound")
  }

  /**
    * Assigning stock partition ranks at decimal precision as specified
    * by the parameter `f2StockMaxPrecision`
    */
  private def deriveStockPartitionRankByPrecision: DataFrame = {
    // Rounds f2Stock to f2StockMaxPrecision decimals; 0.75 becomes 1.0 at precision 0 and 0.8 at
    // precision 1.
    val decimalPrecisionF2Stock: DataFrame = f2StockInfo
      .select(ITEM_ID, F2Stock)
      .withColumn(s"${F2Stock}AtDecimalPrecision", round(col(F2Stock), f2StockMaxPrecision.toInt))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "decimal_precision/decimalPrecisionF2Stock", df))

    // Dense ranks the distinct rounded values from highest to lowest, so the ranks are
    // consecutive; the values 1.0, 0.8 and 0.5 get ranks 1, 2 and 3.
    val partitionRank = decimalPrecisionF2Stock
      .select(s"${F2Stock}AtDecimalPrecision").distinct()
      .withColumn(StockPartitionRank,
        dense_rank.over(Window.orderBy(desc_nulls_last(s"${F2Stock}AtDecimalPrecision"))))

    // Joins each item back to the rank of its rounded value, filling any unmatched rank with 1e10.
    decimalPrecisionF2Stock
      .join(partitionRank, Seq(s"${F2Stock}AtDecimalPrecision"), "left")
      .na.fill(1e10, Seq(StockPartitionRank))
      .select(ITEM_ID, F2Stock, StockPartitionRank, s"${F2Stock}AtDecimalPrecision")
  }

  /**
   * Assigned only when purchase-based thresholding is enabled.
   */
  private var productSales: DataFrame = _
  private var sizeLevelInventory: DataFrame = _
  private var f2StockInfo: DataFrame = _
  private var stockPartitionRankDF: DataFrame = _

  /**
   * The parameters from here on are filled by setArguments before any other step reads them.
   */
  private var doPurchaseBasedThresholding: Boolean = _
  private var useSplitsForPartitionRank: Boolean = _
  private var useDecimalPrecisionForPartitionRank: Boolean = _
  private var minQuantitySold: Long = _
  private var minPurchasers: Long = _
  private var f2StockMaxPrecision: Long = _
  private var cumThreshFractOfPurchasers: Double = _
  private var currDagRunDate: String = _
  private var minDatePurchaseData: String = _

  private var f2StockSplits: Array[Double] = _

  private val F2Stock = "f2Stock"
  private val StockPartitionRank = "stockPartitionRank"

  /**
   * Also supplies the implicits that deriveStockPartitionRankBySplits needs to turn a local Seq
   * into a DataFrame.
   */
  private val spark: SparkSession = SparkConfig.getSparkSession()
}
