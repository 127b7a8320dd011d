/*
 * Finds brands that sell well in external market research data for a region but have no internal
 * sales at the configured level, such as region plus store. Internal sales are filtered by date
 * range and joined to item and store masters, then summed per region, store and brand. The missing
 * brand pairs are then kept only where that region lists the brand among its top external sellers.
 * The mutable fields carry state between steps, so setArguments, load, doTransformations and save
 * must run in that order.
 */
package ai.couture.obelisk.fmcg.predict.assortment.add

import ai.couture.obelisk.Utils.applyDateRangeFilter
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons.{mapManuallyMappedBrands, nonZeroSalesFilter, setTempDir}
import ai.couture.obelisk.fmcg.predict.assortment.add.GetTopMRsBrandsNotInAssortment.{getMissingBrandPairs, getTopSellingBrands}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, countDistinct, lit, sum}

object GetTopMRsBrandsNotInSales extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Intermediate frames are persisted under this directory, and save deletes it at the end.
   */
  private val tempDir = setTempDir(getClass)
  /**
   * These are null until load or doTransformations assigns them.
   */
  private var sales, extSales, items, stores, topSellingBrandsNotInSales: DataFrame = _
  private var topPercentileThreshold: Double = _
  private var intStartDate, intEndDate, extStartDate, extEndDate: String = _
  private var topSellingCriterion: String = _
  private var level: Array[String] = _

  override def setArguments(): Unit = {

    intStartDate = setArgument("int_start_date", "none").toLowerCase
    intEndDate = setArgument("int_end_date", "none").toLowerCase
    extStartDate = setArgument("ext_start_date", "none").toLowerCase
    extEndDate = setArgument("ext_end_date", "none").toLowerCase

    // if external dates are "none" -> use internal dates
    if (extStartDate == "none" && extEndDate == "none") {
      extStartDate = intStartDate
      extEndDate = intEndDate
    }

    // The default level of region and store means a brand counts as missing for each store that
    // lacks its sales.
    level = setArgument("level", Array(REGION, STORE_ID))
    topSellingCriterion = setArgument("top_selling_criterion", NET_AMOUNT)
    topPercentileThreshold = setArgument("top_percentile_threshold", 0.03, inRange(0, 1))

    // validate date arguments
    require(intStartDate == "none" || intEndDate == "none" || intStartDate <= intEndDate)
    require(extStartDate == "none" || extEndDate == "none" || extStartDate <= extEndDate)
  }

  def load(): Unit = {

    sales = ParquetToDF.getDF(setInputPath("sales_master")).filter(nonZeroSalesFilter)
      .transform(applyDateRangeFilter(intStartDate, intEndDate))

    /** get external sales and map manually mapped brands (brand mapping) */
    extSales = ParquetToDF.getDF(setInputPath("market_research_master"))
      .transform(applyDateRangeFilter(extStartDate, extEndDate))
      .transform(mapManuallyMappedBrands())

    // Only article and brand are kept, just enough to attach a brand to each sales line.
    items = ParquetToDF.getDF(setInputPath("item_master")).select(ARTICLE_ID, BRAND_NAME)
    stores = ParquetToDF.getDF(setInputPath("store_master")).select(STORE_ID, REGION)
  }

  def doTransformations(): Unit = {

    // get top selling brands in external sales
    val topBrandsPerExternalRs: DataFrame = extSales
      .transform(getTopSellingBrands(topSellingCriterion, topPercentileThreshold))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}topBrandsPerExternalRs"))

    // calculate brand sales in internal sales by (region, store, brand)
    val aggIntBrandSales = sales.join(items, Seq(ARTICLE_ID)).join(stores, Seq(STORE_ID))
      .groupBy(REGION, STORE_ID, BRAND_NAME)
      .agg(
        countDistinct(ARTICLE_ID).as(TOTAL_PRODUCTS),
        sum(NET_AMOUNT).as(NET_AMOUNT),
        sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY)
      ).transform(DataFrameUtil.persistToHDFS(s"${tempDir}aggIntBrandSales"))

    // all possible brands in both internal sales and external sales
    val allBrands = aggIntBrandSales
      .select(BRAND_NAME).union(topBrandsPerExternalRs.select(BRAND_NAME))
      .distinct.transform(DataFrameUtil.persistToHDFS(s"${tempDir}allBrands1"))

    // (AllPossibleBrands X Stores) - brandSalesInStore
    // brand pairs that have no internal sales at the given level
    val nonSellingBrands = getMissingBrandPairs(allBrands, aggIntBrandSales, level)
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}nonSellingBrands"))

    // select only those pairs that are selling good in external sales
    topSellingBrandsNotInSales = nonSellingBrands
      .join(broadcast(topBrandsPerExternalRs), Seq(REGION, BRAND_NAME))
      .withColumn(ALGORITHM, lit("top-selling-external-not-in-sales"))
  }

  def save(): Unit = {
    // The temp directory is deleted only after the output is written.
    DFToParquet.putDF(setOutputPath("top_selling_brands_notin_sales", "TopSellingBrandsNotInSales"))(topSellingBrandsNotInSales)
    HdfsUtils.delete(tempDir)
  }
}
