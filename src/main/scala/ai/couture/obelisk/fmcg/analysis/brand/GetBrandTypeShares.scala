/*
 * Computes how a sales criterion (net amount by default) splits across regional, national and
 * multi-regional brands at each grouping level. load reads the sales data, then filters it by date
 * range and to non-zero sales, and reads the brand status table. doTransformations sums the
 * criterion per brand and level, drops brands below the minimum total, tags each brand with a
 * type, and rolls these rows up per level into one union. The stages share mutable fields, so
 * setArguments, load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.fmcg.analysis.brand

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons._
import ai.couture.obelisk.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

object GetBrandTypeShares extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(getClass)

  private var sales: DataFrame = _
  private var brandRegionalStatus: DataFrame = _

  private var brandTypeStoreShare: DataFrame = _

  private var startDate: String = _
  private var endDate: String = _
  private var criterion: String = _
  private var minCriterion: Double = _
  private var applyRegionFix: Boolean = _

  private var levels: Array[String] = _

  override def setArguments(): Unit = {
    applyRegionFix = setArgument("apply_region_fix", default = true)
    startDate = setArgument("start_date", "none").toLowerCase
    endDate = setArgument("end_date", "none").toLowerCase
    levels = setArgument("levels", STORE_ID +: INT_CATEGORY_COLUMNS)
    criterion = setArgument("criterion", NET_AMOUNT)
    minCriterion = setArgument("min_criterion", 5000.0)
    // The check runs only when both dates are given, since "none" on either side skips it; string
    // comparison is lexicographic, so both dates need the same sortable format.
    require(startDate == "none" || endDate == "none" || startDate <= endDate)
  }

  override def load(): Unit = {
    sales =
      ParquetToDF.getDF(setInputPath("sales_data"))
        .transform(Utils.applyDateRangeFilter(startDate, endDate))
        .transform(filterNonZeroSales())
        .transform(getColumns(BRAND_NAME, REGION))
        .transform(applyRegionFixMap(applyRegionFix))

    brandRegionalStatus = ParquetToDF.getDF(setInputPath("brand_regional_status"))
  }

  override def doTransformations(): Unit = {

    val brandStatus =
      brandRegionalStatus
        .select(BRAND_NAME, "is_regional", "is_national")
        .distinct

    // brand_sales is the brand's total over all its level groups. For example, with a minimum of
    // 5000, a brand with 3000 in one store and 2500 in another totals 5500 and keeps both rows. A
    // brand missing from the status table gets null flags, falls through to "ERROR", and fails the
    // assertion. A brand flagged both regional and national is labelled regional, because the
    // first matching branch wins.
    val aggBrandShareDF =
      sales
        .filter(col(BRAND_NAME).isNotNull)
        .groupBy(BRAND_NAME, levels: _*)
        .agg(
          sum(criterion)
            .as(criterion)
        )
        .withColumn(
          "brand_sales",
          sum(criterion)
            .over(Window.partitionBy(BRAND_NAME))
        )
        .filter(col("brand_sales") >= minCriterion)
        .drop("brand_sales")
        .join(brandStatus, Seq(BRAND_NAME), "left")
        .withColumn(
          "brand_type",
          when(col("is_regional"), "regional")
            .when(col("is_national"), "national")
            .when(!col("is_regional") && !col("is_national"), lit("multi-regional"))
            .otherwise(lit("ERROR"))
        )
        .transform(DataFrameUtil.persistToHDFS(tempDir + "aggBrandShareDF"))

    // Sanity check
    assert(aggBrandShareDF.filter(col("brand_type") === "ERROR").count() == 0, "Unrecognized brands found!")

    //  Loop all levels to compute shares & distributions
    val (mergeLevels, mergeColumns, mergeSchema) = Utils.createMergeData(levels, StringType)
    val selectColumns = levels ++ Array("brand_type", criterion, s"total_$criterion", FRACTION)

    brandTypeStoreShare =
      // Each level's frame is padded with the missing columns and labelled in LEVEL by its last
      // column name, so every frame has the same columns and the union lines up.
      mergeLevels.map {
        level =>
          aggBrandShareDF
            .groupBy("brand_type", level: _*)
            .agg(
              sum(criterion)
                .as(criterion)
            )
            .transform(Utils.getDistribution(criterion, level, FRACTION, Option(s"total_$criterion")))
            .transform(Utils.createEmptyColumns(_, mergeColumns, mergeSchema))
            .withColumn(LEVEL, lit(level.last))
            .select(LEVEL, selectColumns: _*)
            .transform(DataFrameUtil.persistToHDFS(tempDir + s"${level.last}/brandTypeStoreShare"))
      }.reduce(_ union _)

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("brand_type_store_share", "BrandTypeStoreShare"))(brandTypeStoreShare)

    // Delete the temporary directory
    HdfsUtils.delete(tempDir)
  }
}
