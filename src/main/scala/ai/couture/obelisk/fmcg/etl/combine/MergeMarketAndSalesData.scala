/*
 * Builds a monthly, regional, per-brand revenue table that sets external market-research revenue
 * beside internal sales revenue on the internal category hierarchy. load reads the masters and
 * category tables into the private fields. doTransformations aggregates each source and maps
 * external categories onto internal ones through the mapped-category table, storing each stage in
 * the fields. save writes five of those stages and then clears the temp directory. The three
 * methods share state only through these fields, so they must run in the order load,
 * doTransformations, save.
 */
package ai.couture.obelisk.fmcg.etl.combine

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.IntegerType

/**
  * Combines Internal and External Sales data into one frame
  */
object MergeMarketAndSalesData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * The working directory for intermediate persisted frames; save deletes it as its last step.
   */
  private val tempDir = Commons.setTempDir(getClass)

  import Utils.spark.implicits._

  //IO Variables
  private var itemMaster: DataFrame = _
  private var salesMaster: DataFrame = _
  private var marketRsMaster: DataFrame = _
  private var storeMaster: DataFrame = _
  private var extCategoryDF: DataFrame = _
  private var intCategoryDF: DataFrame = _
  private var mappedCategories: DataFrame = _
  private var aggIntSales: DataFrame = _
  private var aggExtSales: DataFrame = _
  private var mappedCategoryHierarchy: DataFrame = _
  private var aggExtMappedSales: DataFrame = _
  private var combinedSales: DataFrame = _

  override def load(): Unit = {
    itemMaster = ParquetToDF.getDF(setInputPath("item_master", taskConfigs))
    storeMaster = ParquetToDF.getDF(setInputPath("store_master", taskConfigs))
    salesMaster = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs))
    marketRsMaster = ParquetToDF.getDF(setInputPath("market_research_master", taskConfigs))

    // The ids are cast to IntegerType here and in the two category tables so that the id joins in
    // doTransformations compare matching types.
    mappedCategories = CSVToDF.getDF(setInputPath("mapped_categories", taskConfigs))
      .transform(Utils.applyFunction(_.cast(IntegerType), Array("int_id", "ext_id")))
      .withColumnRenamed("int_id", Constants.STANDARD_COL_NAMES.INT_CATEGORY_ID)
      .withColumnRenamed("ext_id", Constants.STANDARD_COL_NAMES.EXT_CATEGORY_ID)
    extCategoryDF = ParquetToDF.getDF(setInputPath("external_categories", taskConfigs))
      .withColumn(Constants.STANDARD_COL_NAMES.EXT_CATEGORY_ID, col(Constants.STANDARD_COL_NAMES.EXT_CATEGORY_ID)
        .cast(IntegerType))
    intCategoryDF = ParquetToDF.getDF(setInputPath("internal_categories", taskConfigs))
      .withColumn(Constants.STANDARD_COL_NAMES.INT_CATEGORY_ID, col(Constants.STANDARD_COL_NAMES.INT_CATEGORY_ID)
        .cast(IntegerType))
  }

  override def doTransformations(): Unit = {
    val additionColumns = Array(Constants.STANDARD_COL_NAMES.BRAND_NAME,
      Constants.STANDARD_COL_NAMES.MONTH,
      Constants.STANDARD_COL_NAMES.REGION)
    // If a store appears with two regions, each of its sales rows joins twice and its revenue is
    // counted in both regions.
    val storeRegionMap = storeMaster.select(Constants.STANDARD_COL_NAMES.STORE_ID,
      Constants.STANDARD_COL_NAMES.REGION).distinct
    val itemBrandCatMap = itemMaster.select(Constants.STANDARD_COL_NAMES.ARTICLE_ID, Constants.STANDARD_COL_NAMES
      .BRAND_NAME +:
      Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS: _*)
      .distinct

    // Both joins are inner joins, so a sales row whose store or article is missing from the
    // masters drops out before the sum.
    aggIntSales = salesMaster.join(storeRegionMap, Seq(Constants.STANDARD_COL_NAMES.STORE_ID))
      .join(itemBrandCatMap, Seq(Constants.STANDARD_COL_NAMES.ARTICLE_ID))
      .filter(Commons.nonZeroSalesFilter)
      .groupBy((Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS ++ additionColumns).map(col): _*)
      .agg(sum(Constants.STANDARD_COL_NAMES.NET_AMOUNT).as(Constants.STANDARD_COL_NAMES.REVENUE))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}aggIntSales"))

    // The first sum is persisted before Commons.mapManuallyMappedBrands runs. The second groupBy
    // merges rows whose keys coincide after that transform, so each key again has one row.
    aggExtSales = marketRsMaster
      .groupBy((Constants.STANDARD_COL_NAMES.EXT_CATEGORY_COLUMNS ++ additionColumns).map(col): _*)
      .agg(sum(Constants.STANDARD_COL_NAMES.NET_AMOUNT).as(Constants.STANDARD_COL_NAMES.EXT_REVENUE))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}aggExtSales_1"))
      .transform(Commons.mapManuallyMappedBrands())
      .groupBy((Constants.STANDARD_COL_NAMES.EXT_CATEGORY_COLUMNS ++ additionColumns).map(col): _*)
      .agg(sum(Constants.STANDARD_COL_NAMES.EXT_REVENUE).as(Constants.STANDARD_COL_NAMES.EXT_REVENUE))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}aggExtSales_2"))

    // Each pair of internal and external ids is expanded to both full hierarchies. distinct
    // removes repeats that come from duplicate mappings or duplicate category rows.
    mappedCategoryHierarchy = mappedCategories
      .select(Constants.STANDARD_COL_NAMES.INT_CATEGORY_ID, Constants.STANDARD_COL_NAMES.EXT_CATEGORY_ID)
      .join(extCategoryDF, Seq(Constants.STANDARD_COL_NAMES.EXT_CATEGORY_ID))
      .join(intCategoryDF, Seq(Constants.STANDARD_COL_NAMES.INT_CATEGORY_ID))
      .select(((Constants.STANDARD_COL_NAMES.INT_CATEGORY_ID +: Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS) ++
        (Constants.STANDARD_COL_NAMES.EXT_CATEGORY_ID +: Constants.STANDARD_COL_NAMES.EXT_CATEGORY_COLUMNS)).map(col): _*)
      .distinct
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}mappedCategoryHierarchy"))

    // The join is on the external category columns, not the id. An external group matching two
    // internal categories therefore adds its full revenue to each of them.
    aggExtMappedSales = aggExtSales.join(mappedCategoryHierarchy, Constants.STANDARD_COL_NAMES.EXT_CATEGORY_COLUMNS)
      .groupBy((Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS ++ additionColumns).map(col): _*)
      .agg(sum(Constants.STANDARD_COL_NAMES.EXT_REVENUE).as(Constants.STANDARD_COL_NAMES.EXT_REVENUE))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}aggExtMappedSales"))

    // The left join keeps every mapped external group and drops internal groups with no external
    // match. For example, an external group with no internal sales gets REVENUE 0.0 from na.fill
    // instead of null.
    combinedSales = aggExtMappedSales.join(aggIntSales,
      Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS ++ additionColumns, "left")
      .na.fill(0.0D, Seq(Constants.STANDARD_COL_NAMES.EXT_REVENUE, Constants.STANDARD_COL_NAMES.REVENUE))

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("agg_internal_sales",
      "AggInternalSales", taskConfigs), aggIntSales)
    DFToParquet.putDF(setOutputPath("agg_external_sales",
      "AggExternalSales", taskConfigs), aggExtSales)
    DFToParquet.putDF(setOutputPath("agg_external_mapped_sales",
      "AggExternalMappedSales", taskConfigs), aggExtMappedSales)
    DFToParquet.putDF(setOutputPath("combined_sales",
      "CombinedInternalExternalSales", taskConfigs), combinedSales)
    DFToParquet.putDF(setOutputPath("mapped_hierarchy",
      "MappedCategoryHierarchy", taskConfigs), mappedCategoryHierarchy)
    // Runs after all five writes, so no output is written once the temp directory is gone.
    HdfsUtils.delete(tempDir)
  }

}
