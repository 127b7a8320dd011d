/*
 * Finds brands that hold the smallest share of a chosen sales measure within each level group and
 * that also show a large external revenue opportunity. Sales are joined to store regions and item
 * brands, then summed per region, store and brand. Those sums are rolled up per brand and level,
 * and each brand's share is accumulated from the smallest upward. Brands under the cumulative
 * threshold are intersected with prospective brands that pass the uplift and revenue filters. The
 * fields carry state between steps, so setArguments, load, doTransformations and save must run in
 * that order.
 */
package ai.couture.obelisk.fmcg.predict.assortment.add

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.utils.Commons.{nonZeroSalesFilter, setTempDir}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, functions}

object GetPotentialUnderPerformingBrands extends ArgumentsSetterUtils with BaseBlocks {

  import Constants.STANDARD_COL_NAMES

  private val tempDir = setTempDir(getClass)

  /**
   * Null until load assigns them; doTransformations reads them.
   */
  private var sales: DataFrame = _
  private var prospectiveBrands: DataFrame = _
  private var items: DataFrame = _
  private var stores: DataFrame = _

  private var potentialUnderPerformingBrands: DataFrame = _

  private var criterionCumSumThreshold: Double = _
  private var minExtRevenue: Double = _
  private var minFractionIncr: Double = _
  private var intStartDate: String = _
  private var intEndDate: String = _

  private var criterion: String = _
  private var level: Array[String] = _

  override def setArguments(): Unit = {

    // The value "none" leaves that side of the date range open.
    intStartDate = setArgument[String]("int_start_date", "none").toLowerCase
    intEndDate = setArgument[String]("int_end_date", "none").toLowerCase

    // Must be non-empty, since the windows call level.head. Each column must exist both in the
    // aggregated sales (region, store id, brand) and in prospective_brands.
    level = setArgument("level", Array(STANDARD_COL_NAMES.REGION))
    // Must name a column of the aggregated sales: net amount, total quantity or total products.
    criterion = setArgument("criterion", STANDARD_COL_NAMES.NET_AMOUNT)
    criterionCumSumThreshold = setArgument("criterion_cum_sum_threshold", 0.05, inRange[Double](0.0, 1.0))
    minExtRevenue = setArgument("min_ext_revenue", 1e5)
    // Checked against external revenue fraction minus own revenue fraction; for example, 0.45
    // minus 0.10 gives 0.35, which passes the 0.3 default.
    minFractionIncr = setArgument("min_fraction_incr", 0.3, inRange[Double](0.0, 1.0))

    // Only enforced when both bounds are given; the dates are compared as strings.
    require(intStartDate == "none" || intEndDate == "none" || intStartDate <= intEndDate)

  }

  override def load(): Unit = {

    sales = ParquetToDF
      .getDF(setInputPath("sales_master", taskConfigs))
      .filter(nonZeroSalesFilter)
      .transform(Utils.applyDateRangeFilter(intStartDate, intEndDate))

    prospectiveBrands = ParquetToDF
      .getDF(setInputPath("prospective_brands", taskConfigs))

    stores = ParquetToDF
      .getDF(setInputPath("store_master", taskConfigs))
      .select(STANDARD_COL_NAMES.STORE_ID, STANDARD_COL_NAMES.REGION)

    items = ParquetToDF
      .getDF(setInputPath("item_master", taskConfigs))
      .select(STANDARD_COL_NAMES.ARTICLE_ID, STANDARD_COL_NAMES.BRAND_NAME)

  }

  override def doTransformations(): Unit = {

    // Inner joins drop sales whose store or article is missing from the masters.
    val aggIntBrandSales = sales
      .join(stores, Seq(STANDARD_COL_NAMES.STORE_ID))
      .join(items, Seq(STANDARD_COL_NAMES.ARTICLE_ID))
      .groupBy(STANDARD_COL_NAMES.REGION, STANDARD_COL_NAMES.STORE_ID, STANDARD_COL_NAMES.BRAND_NAME)
      .agg(functions.countDistinct(STANDARD_COL_NAMES.ARTICLE_ID) as STANDARD_COL_NAMES.TOTAL_PRODUCTS,
        functions.sum(STANDARD_COL_NAMES.NET_AMOUNT) as STANDARD_COL_NAMES.NET_AMOUNT,
        functions.sum(STANDARD_COL_NAMES.TOTAL_QUANTITY) as STANDARD_COL_NAMES.TOTAL_QUANTITY)
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "aggIntBrandSales", df))

    // Rows are summed one at a time in ascending share order, so tied fractions still get distinct
    // running totals.
    val cumFractionWindow = Window.partitionBy(level.head, level.tail: _*)
      .orderBy(functions.asc("fraction"))
      .rowsBetween(Window.unboundedPreceding, Window.currentRow)

    // Example region with criterion sums A=2, B=3, C=95: fractions are 0.02, 0.03 and 0.95, and
    // cum_fraction is 0.02, 0.05 and 1.0. The 0.05 threshold keeps A (rank 1) and B (rank 2).
    // Because the filter uses <=, a brand landing exactly on the threshold stays.
    val underPerformingBrands = aggIntBrandSales
      .groupBy(STANDARD_COL_NAMES.BRAND_NAME, level: _*)
      .agg(
        functions.sum(criterion) as criterion)
      .withColumn("sum",
        functions.sum(criterion)
          .over(Window.partitionBy(level.head, level.tail: _*)))
      .withColumn("fraction", functions.col(criterion) / functions.col("sum"))
      .drop("sum")
      .withColumn("cum_fraction", functions.sum("fraction").over(cumFractionWindow))
      .withColumn("rank",
        functions.row_number().over(Window.partitionBy(level.head, level.tail: _*).orderBy(functions.asc("fraction"))))
      .filter(functions.col("cum_fraction") <= criterionCumSumThreshold)
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "underPerformingBrands", df))

    /**
      * Join under-performing brands with prospective brands
      * Filter for revenue fraction increase and external revenue
      */
    potentialUnderPerformingBrands = prospectiveBrands
      .filter(
        functions.col(STANDARD_COL_NAMES.EXT_REVENUE_FRACTION) - functions.col(STANDARD_COL_NAMES.REVENUE_FRACTION) >=
          minFractionIncr)
      .filter(functions.col(STANDARD_COL_NAMES.TOTAL_EXT_REVENUE) >= minExtRevenue)
      .select(STANDARD_COL_NAMES.BRAND_NAME, level: _*)
      .distinct()
      .join(underPerformingBrands, level :+ STANDARD_COL_NAMES.BRAND_NAME)
      .withColumn(STANDARD_COL_NAMES.ALGORITHM, functions.lit("potential-under-performing"))

  }

  override def save(): Unit = {

    DFToParquet.putDF(
      setOutputPath("potential_under_performing_brands", "PotentialUnderPerformingBrands", taskConfigs),
      potentialUnderPerformingBrands)

    // Runs only after the output is written, because the persisted intermediates under tempDir
    // back the result.
    HdfsUtils.delete(tempDir)

  }

}
