package ai.couture.obelisk.fmcg.analysis.assortment

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.Constants.STANDARD_PATHS._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * -----------------------------------------------------------------------------------------------------------------
 *  Script Name   : CompareSalesToInventory.
 *
 *  Description   : This script will calculate the Jensen-Shannon Divergence comparing sales distribution to
 *                  inventory distribution among various articles in different stores.
 *
 *                  The result will be calculated according to the criterion around category-level and store-level
 *                  and stored in HDFS.
 *
 *  Tables Used   :
 *                  inventory_master, sales_master, store_master, item_master
 *
 *  Parameters    :
 *                  1) sales_start_date (optional)    : sales data start date, defaults to data range
 *                  2) sales_end_date (optional)      : sales data end date, defaults to data range
 *                  3) inv_start_date (optional)      : inventory data start date, defaults to data range
 *                  4) inv_end_date (optional)        : inventory data end date, defaults to data range
 *                  5) criterion (optional)           : to control whether calculation inputs are stock value or quantity
 *                                                      defaults to stock value
 *
 *  Output        :
 *                  The comparison result is stored in HDFS.
 * -----------------------------------------------------------------------------------------------------------------
 */

object CompareSalesToInventory extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * Set the temporary directory.
   */
  private val tempDir = Commons.setTempDir(this.getClass)
  private var inventory,
  sales,
  stores,
  items,
  comparisonDF: DataFrame = _
  private var salesStartDate,
  salesEndDate,
  invStartDate,
  invEndDate,
  criterion: String = _

  private var categoryLevels: Array[String] = _
  private var validStockedArticles: Int = _
  private var filterNonZeroInventory: Boolean = _

  override def setArguments(): Unit = {
    salesStartDate = setArgument("sales_start_date", "none",args = taskConfigs).toLowerCase
    salesEndDate = setArgument("sales_end_date", "none",args = taskConfigs).toLowerCase
    invStartDate = setArgument("inv_start_date", "none", args = taskConfigs).toLowerCase
    invEndDate = setArgument("inv_end_date", "none", args = taskConfigs).toLowerCase
    filterNonZeroInventory = setArgument("filter_non_zero_inventory", true, args = taskConfigs)
    validStockedArticles = setArgument("valid_stocked_articles", 500, gtEq(0), args = taskConfigs)
    criterion = setArgument("criterion", DET_COGS_AMOUNT, args = taskConfigs)
    categoryLevels = setArgument("category_levels", INT_CATEGORY_COLUMNS, args = taskConfigs)
    // Dates are compared as lowercased strings, so this ordering check only holds for formats that
    // sort lexically. It runs only when a sales start date is given and an end date is set.
    require(
      if (salesStartDate != "none") salesEndDate == "none" || salesStartDate <= salesEndDate else true
    )
    // Both aggregations sum this column by name, so it must exist in inventory and in sales.
    require(
      Array(DET_COGS_AMOUNT, TOTAL_QUANTITY).contains(criterion)
    )
  }

  /**
   * This method is for extracting the data from different sources
   */
  def load(): Unit = {
    stores = ParquetToDF
      .getDF(STORE_MASTER)
      .select(STORE_ID, REGION)
    items = ParquetToDF
      .getDF(ITEM_MASTER)
      .select(ARTICLE_ID, categoryLevels: _*)
    inventory = ParquetToDF
      .getDF(setInputPath("inventory_master",args = taskConfigs))
      .filter(col(TOTAL_STOCK_QUANTITY) >= 0 && col(TOTAL_STOCK_VALUE) >= 0)
      .transform(Utils.applyDateRangeFilter(invStartDate, invEndDate, DATE))
      .transform(df => if (filterNonZeroInventory) df.filter(col(TOTAL_STOCK_QUANTITY) > 0) else df)
      .withColumnRenamed(TOTAL_STOCK_VALUE, DET_COGS_AMOUNT)
      .withColumnRenamed(TOTAL_STOCK_QUANTITY, TOTAL_QUANTITY)

    sales = ParquetToDF
      .getDF(setInputPath("sales_master",args = taskConfigs))
      .filter(Commons.nonZeroSalesFilter)
      .transform(Utils.applyDateRangeFilter(salesStartDate, salesEndDate, MONTH))
  }

  /**
   * This method will do all kinds of transformation, cleaning, preprocessing
   */
  def doTransformations(): Unit = {

    val validStores = inventory
      .transform(Commons.getValidStores(validStockedArticles))

    val aggInventoryData = inventory
      .join(broadcast(validStores), Seq(STORE_ID))
      .join(broadcast(stores), Seq(STORE_ID))
      .join(broadcast(items), Seq(ARTICLE_ID))
      .groupBy(STORE_ID, categoryLevels: _*)
      .agg(sum(criterion) as criterion)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "AggInventoryData"))

    val aggSalesData = sales
      .join(broadcast(stores), Seq(STORE_ID))
      .join(broadcast(items), Seq(ARTICLE_ID))
      .withColumn(DET_COGS_AMOUNT, col(NET_AMOUNT) - col(MARGIN))
      .filter(col(DET_COGS_AMOUNT) >= 0)
      .groupBy(STORE_ID, categoryLevels: _*)
      .agg(sum(criterion) as criterion)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "AggSalesData"))

    val (levels, mergeColumns, mergeSchema) = Utils.createMergeData(categoryLevels)

    val selectColumns = STORE_ID +: categoryLevels ++: Array(
      s"inventory_$criterion",
      s"sales_$criterion",
      "sales_fraction",
      "inventory_fraction",
      ABS_DEVIATION,
      JS_DIVERGENCE
    )

    // Builds one frame per category level and unions them. Union matches columns by position, so
    // the final select fixes the column order. The reduce throws if there are no levels.
    comparisonDF = levels
      .map { level =>

        // Each level's intermediate output goes under its own directory, keyed by the level's last
        // column.
        val levelSuffix = tempDir + "/" + level.last + "/"
        val inventoryCriterion = s"inventory_$criterion"
        val salesCriterion = s"sales_$criterion"
        val storeIds = Array(STORE_ID)
        val fracInventory = aggInventoryData
          .groupBy(STORE_ID, level: _*)
          .agg(sum(criterion) as inventoryCriterion)
          .transform(Utils.getDistribution(inventoryCriterion, storeIds, "inventory_fraction"))

        val fracSales = aggSalesData
          .groupBy(STORE_ID, level: _*)
          .agg(sum(criterion) as salesCriterion)
          .transform(Utils.getDistribution(salesCriterion, storeIds, "sales_fraction"))

        // The outer join keeps categories stocked but not sold, and sold but not stocked. Their
        // missing fraction becomes 0, and rows that are zero on both sides are removed.
        val salesVsInventoryDF = fracInventory
          .join(fracSales, STORE_ID +: level, "outer")
          .na.fill(0.0)
          .filter(col("sales_fraction") > 0 || col("inventory_fraction") > 0)
          .withColumn(ABS_DEVIATION, abs(col("sales_fraction") - col("inventory_fraction")))
          .transform(DataFrameUtil.persistToHDFS(levelSuffix + "salesVsInventoryDF"))

        val jsDivergence = salesVsInventoryDF
          .transform(Utils.calculateJSDivergence(storeIds, "sales_fraction", "inventory_fraction", 2.0, JS_DIVERGENCE))

        // The divergence is one value per store and is repeated on each of that store's category
        // rows.
        salesVsInventoryDF
          .join(jsDivergence, Seq(STORE_ID), "left")
          .transform(Utils.createEmptyColumns(_, mergeColumns, mergeSchema))
          .withColumn(LEVEL, lit(level.last))
          .select(LEVEL, selectColumns: _*)
          .transform(DataFrameUtil.persistToHDFS(levelSuffix + "salesVsInventoryDF1"))
      }
      .reduce(_ union _)
  }


  /**
   * This method is for saving the data into persistence storage
   */
  def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("sales_to_inventory_comparison", "SalesToInventoryComparison",args = taskConfigs), comparisonDF)
    // The temporary directory is deleted only after the output is written, because the results are
    // read back from persisted intermediates there.
    HdfsUtils.delete(tempDir)
  }
}
