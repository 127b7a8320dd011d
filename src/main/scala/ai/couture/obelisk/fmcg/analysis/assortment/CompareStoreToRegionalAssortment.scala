/*
 * Compares how a chosen stock measure spreads over categories in each store against its spread in
 * that store's region, and keeps the largest gaps at each category level. setArguments must run
 * before load, because load uses the date range and zero-stock flag. doTransformations then reads
 * the loaded frames and joins them, and builds one ranked frame per level; the frames are unioned
 * into comparisonDF. save writes that result and then deletes tempDir, which holds every
 * intermediate persist.
 */
package ai.couture.obelisk.fmcg.analysis.assortment

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil._
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

/**
 * Keeps its arguments and intermediate frames in mutable fields, so the three phases communicate
 * only through this shared state and must be called in order.
 */
object CompareStoreToRegionalAssortment extends ArgumentsSetterUtils with BaseBlocks {
  private var startDate: String = _
  private var endDate: String = _
  private var criterion: String = _
  private var categoryLevels: Array[String] = _
  private var minAbsDeviationAtLevel: Array[Double] = _
  private var topkAtLevel: Array[Int] = _
  private var validStockedArticles: Int = _
  private var filterNonZeroInventory: Boolean = _
  /**
   * Derived once from the class, so every level's persisted intermediates share one root that save
   * removes.
   */
  private val tempDir: String = Commons.setTempDir(this.getClass)
  private var inventory: DataFrame = _
  private var stores: DataFrame = _
  private var items: DataFrame = _
  private var comparisonDF: DataFrame = _

  /**
   * Maps the value of arguments to variable
   */
  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "none").toLowerCase
    endDate = setArgument("end_date", "none").toLowerCase
    filterNonZeroInventory = setArgument("filter_non_zero_inventory", false)
    // Defaults to 500 and is rejected when negative; it is passed to Commons.getValidStores to
    // pick which stores take part.
    validStockedArticles = setArgument("valid_stocked_articles", 500, gtEq(0))
    criterion = setArgument("criterion", Constants.STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY)
    categoryLevels = setArgument("category_levels", Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS)
    // Both per-level defaults are sized from categoryLevels, so supplying only category_levels
    // still passes the length check below.
    topkAtLevel = setArgument("topk_at_level", Array.fill(categoryLevels.length)(20))
    minAbsDeviationAtLevel = setArgument("min_abs_deviation_at_level", Array.fill(categoryLevels.length)(0.01))
    // Dates are compared as strings, and "none" on either side skips the check.
    require(startDate == "none" || endDate == "none" || startDate <= endDate)
    require(categoryLevels.nonEmpty && categoryLevels.length == topkAtLevel.length && categoryLevels.length == minAbsDeviationAtLevel.length)
  }

  /**
   * Load and prepare for the transformation
   */
  def load(): Unit = {
    // Rows with negative stock quantity or value are dropped before the date filter; zero-quantity
    // rows go only when filter_non_zero_inventory is set.
    inventory = ParquetToDF.getDF(setInputPath("inventory_master"))
      .filter(col(Constants.STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY) >= 0 && col(Constants.STANDARD_COL_NAMES.TOTAL_STOCK_VALUE) >= 0)
      .transform(Utils.applyDateRangeFilter(startDate, endDate, Constants.STANDARD_COL_NAMES.DATE))
      .transform(df => if (filterNonZeroInventory) df.filter(col(Constants.STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY) > 0) else df)

    stores = ParquetToDF.getDF(setInputPath("store_master"))
      .select(Constants.STANDARD_COL_NAMES.STORE_ID, Constants.STANDARD_COL_NAMES.REGION)

    items = ParquetToDF.getDF(setInputPath("item_master"))
      .select(Constants.STANDARD_COL_NAMES.ARTICLE_ID, categoryLevels: _*)
  }

  /**
   * Do the necessary transformations
   */
  def doTransformations(): Unit = {
    val validStores = inventory.transform(Commons.getValidStores(validStockedArticles))

    // Inner joins drop rows whose store is not valid or has no region, and rows whose article is
    // missing from the item master. The result is persisted because every level reads it twice.
    inventory = inventory.join(broadcast(validStores), Seq(Constants.STANDARD_COL_NAMES.STORE_ID))
      .join(broadcast(stores), Seq(Constants.STANDARD_COL_NAMES.STORE_ID))
      .join(items, Seq(Constants.STANDARD_COL_NAMES.ARTICLE_ID))
      .transform(persistToHDFS(tempDir + "inventory"))

    val (levels, mergeColumns, mergeSchema) = Utils.createMergeData(categoryLevels)
    // Every category column is selected at every level, which relies on createEmptyColumns adding
    // the ones a level lacks, giving all per-level frames one schema for the union.
    val selectColumns = Array(Constants.STANDARD_COL_NAMES.REGION, Constants.STANDARD_COL_NAMES.STORE_ID) ++
                         categoryLevels ++ Array("store_fraction", "region_fraction", "abs_dev", "rank")

    //For each level of category
    comparisonDF = levels.zip(topkAtLevel.zip(minAbsDeviationAtLevel)).map { case (level, (topk, minAbsDeviation)) =>
      // Each level gets its own temp subfolder so persists do not overwrite each other. The outer
      // join fills a missing share with 0, so a category present only regionally still counts. For
      // example, store 0.30 against region 0.10 gives abs_dev 0.20. dense_rank over the single
      // lit("a") partition ranks across all stores and regions together, and tied deviations share
      // a rank, so more than topk rows can pass.
      val levelSuffix = s"$tempDir/${level.last}/"
      //compute store level percentage
      val storeVsRegionDistribution = inventory.groupBy(Constants.STANDARD_COL_NAMES.STORE_ID, Constants.STANDARD_COL_NAMES.REGION +: level: _*)
        .agg(sum(criterion).as(criterion))
        .select(Constants.STANDARD_COL_NAMES.STORE_ID, Constants.STANDARD_COL_NAMES.REGION +: level :+ criterion: _*)
        .transform(Utils.getDistribution(criterion, Array(Constants.STANDARD_COL_NAMES.STORE_ID, Constants.STANDARD_COL_NAMES.REGION), "store_fraction"))
        .drop(criterion)
        .transform(persistToHDFS(levelSuffix + "storeLevelInventory"))
        .join( //compute region level percentage
          inventory.groupBy(Constants.STANDARD_COL_NAMES.REGION, level: _*)
            .agg(sum(criterion).as(criterion))
            .select(Constants.STANDARD_COL_NAMES.REGION, level :+ criterion: _*)
            .transform(Utils.getDistribution(criterion, Array(Constants.STANDARD_COL_NAMES.REGION), "region_fraction"))
            .drop(criterion)
            .transform(persistToHDFS(levelSuffix + "regionLevelInventory")),
          Constants.STANDARD_COL_NAMES.REGION +: level, "outer"
        ) //merge the two
        .na.fill(0.0, Seq("store_fraction", "region_fraction"))
        .filter(col("store_fraction") > 0 || col("region_fraction") > 0)
        .transform(persistToHDFS(levelSuffix + "storeVsRegionDistribution"))

      //filter out the topk and minAbsDeviation, and save each level as separate DF
      storeVsRegionDistribution.withColumn("abs_dev", abs(col("store_fraction") - col("region_fraction")))
        .withColumn("rank", dense_rank() over Window.partitionBy(lit("a")).orderBy(desc("abs_dev")))
        .filter(col("rank") <= topk && col("abs_dev") >= minAbsDeviation)
        .transform(Utils.createEmptyColumns(_, mergeColumns, mergeSchema))
        .withColumn(Constants.STANDARD_COL_NAMES.LEVEL, lit(level.last))
        .select(Constants.STANDARD_COL_NAMES.LEVEL, selectColumns: _*)
        .transform(persistToHDFS(levelSuffix + "RankedDF"))
    }.reduce(_ union _)
  }

  /**
   * Save the result to external storage
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("store_vs_regional_assortment", "StoreVsRegionalAssortment"), comparisonDF)
    // Runs after the write because the result may still read from the persisted intermediates.
    HdfsUtils.delete(tempDir)
  }
}
