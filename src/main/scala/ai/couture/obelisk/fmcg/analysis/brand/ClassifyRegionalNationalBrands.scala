package ai.couture.obelisk.fmcg.analysis.brand

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES.{BRAND_NAME, FRACTION, NET_AMOUNT, REGION}
import ai.couture.obelisk.fmcg.utils.Commons
import ai.couture.obelisk.{Utils => CutUtils}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, functions}

/**
 * This program classifies brands by geographical reach. Brand is tagged as:
 * a) Regional => Only available in few regions or has high sales share in few regions.
 * b) National => Present across all regions(could be in different contexts) or have low sales share in regions.
 * The tags are assigned from the normalized entropy of each brand's sales distribution across regions.
 */
object ClassifyRegionalNationalBrands extends ArgumentsSetterUtils with BaseBlocks {

  private var sales: DataFrame = _
  private var brandRegionalStatus: DataFrame = _

  private val tempDir = Commons.setTempDir(getClass)

  /** Start date of the data to be used */
  private var startDate: String = _

  /** End data of data to be used */
  private var endDate: String = _

  /** The criterion to choose for classification. Generally volume or value.*/
  private var criterion: String = _

  /** Maximum entropy allowed for a brand to be a regional one*/
  private var regionalMaxEntropy: Double = _

  /** Minimum entropy required for declaring a brand to be present in all regions**/
  private var nationalMinEntropy: Double = _

  /** To make any region level fixes in raw data **/
  private var applyRegionFix: Boolean = _

  /**
   * Fetch parameter values specific to this job.
   */
  override def setArguments(): Unit = {

    startDate = setArgument("start_date", "none").toLowerCase()
    endDate = setArgument("end_date", "none").toLowerCase()

    applyRegionFix = setArgument("apply_region_fix", true)

    // Both thresholds apply to entropy normalized to 0..1. A brand scoring between them is tagged
    // neither regional nor national.
    regionalMaxEntropy = setArgument("regional_max_entropy", 0.2)
    nationalMinEntropy = setArgument("national_min_entropy", 0.9)

    criterion = setArgument("criterion", NET_AMOUNT)

    // Dates are compared as lowercase strings, so the order check is only meaningful for formats
    // that sort chronologically, such as yyyy-MM-dd. If either bound is "none", the check is
    // skipped.
    require(startDate == "none" || endDate == "none" || startDate <= endDate)
  }

  /**
   * Loads the datasets needed.
   */
  def load(): Unit = {

    sales = ParquetToDF
      .getDF(setInputPath("sales_data"))
      .transform(CutUtils.applyDateRangeFilter(startDate, endDate))
      .transform(Commons.filterNonZeroSales())
      .transform(Commons.getColumns(BRAND_NAME, REGION))
      .transform(Commons.applyRegionFixMap(applyRegionFix))
  }

  /**
   * Perform the computations specific to this analysis.
   */
  def doTransformations(): Unit = {

    /** Aggregating data to brand-region level to get total sales across given time period. */
    val aggregatedBrandRegionalSales = sales
      .groupBy(REGION, BRAND_NAME)
      .agg(sum(criterion).as(criterion))
      .repartition(100)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "aggBrandRegionalSales"))

    /**
     * Filling missing values for brand and region so that each brand level details are available across all regions.
     */
    val fractionRegionalBrandSales =
      // Each brand gets a zero-sales row for every region it lacks, so its row count equals the
      // number of regions and max_entropy becomes log2 of that count. Example: with 4 regions and
      // fractions 0.5, 0.5, 0 and 0, entropy is 1 bit out of a maximum of 2, giving 0.5. A brand
      // sold in one region scores 0 and is tagged regional.
      CutUtils
        .fillMissingTuples(Array(REGION), Array(BRAND_NAME),
          tempDir = Option(tempDir), newColumnExprs = Option(Map(criterion -> lit(0.0)))
        )(aggregatedBrandRegionalSales)
        .transform(DataFrameUtil.persistToHDFS(tempDir + "aggBrandRegionalSalesMissingFilled"))
        .transform(CutUtils.getDistribution(criterion, Array(BRAND_NAME), FRACTION))
        .transform(DataFrameUtil.persistToHDFS(tempDir + "FractionRegionalBrandSales"))

    /**
     * Calculating entropy for each brand across country.
     */
    val entropyDF = fractionRegionalBrandSales
      .withColumn("count", count("*") over Window.partitionBy(BRAND_NAME))
      .withColumn("max_entropy", lit(-1.0) * log(2.0, lit(1.0) / col("count")))
      .withColumn("entropy", lit(-1.0) * col(FRACTION) * log(2.0, col(FRACTION)))
      .na.fill(0.0, Seq("max_entropy", "entropy"))
      .groupBy(BRAND_NAME, "max_entropy")
      .agg(sum("entropy").as("entropy"))
      .withColumn("entropy", col("entropy") / col("max_entropy"))
      .na.fill(0.0, Seq("entropy"))
      .drop("max_entropy")
      .transform(DataFrameUtil.persistToHDFS(tempDir + "entropyDF"))


    /**
     * Tagging brands as regional or national based on entropy values; the max sales fraction by a single region
     * is kept alongside.
     */
    brandRegionalStatus = fractionRegionalBrandSales
      .join(entropyDF, Seq(BRAND_NAME))
      .withColumn(s"max_$FRACTION", max(FRACTION) over Window.partitionBy(BRAND_NAME))
      .withColumn("is_regional",
        when(col("entropy") <= regionalMaxEntropy, functions.lit(true))
          .otherwise(lit(false)))
      .withColumn("is_national",
        when(col("entropy") >= nationalMinEntropy, functions.lit(true))
          .otherwise(lit(false)))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "BrandRegionalStatus"))
  }

  /**
   * Write the processed data to persistent storage.
   */
  def save(): Unit = {

    DFToParquet.putDF(setOutputPath("brand_regional_status", "BrandRegionalStatus"), brandRegionalStatus)

    // brandRegionalStatus is built from data persisted under tempDir, so the delete must come
    // after the output is written.
    HdfsUtils.delete(tempDir)
  }
}
