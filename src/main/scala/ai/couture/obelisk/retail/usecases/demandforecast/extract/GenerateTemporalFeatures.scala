/*
 * Reads a lagged-features Parquet table, adds calendar, sales-ratio, cyclical-month and
 * rolling-window features plus brick-level window aggregates, and writes the reordered result back
 * as Parquet. The object keeps its state in mutable fields, so the calls must run in order:
 * setArguments fills the configuration, load reads the input into laggedFeatures,
 * doTransformations rewrites that DataFrame stage by stage and stores the final table in
 * processedTemporalFeatures, and save writes it out. The sales-per-view and sales-per-click ratio
 * lags, and avgSalesPerInventoryLogNormLag, are capped at 1.0. Brick aggregates are persisted
 * under tempDir and joined back per date and brick name.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils._
import org.apache.spark.sql.functions.{col, expr, lit, month, when, year}
import org.apache.spark.sql.DataFrame

object GenerateTemporalFeatures extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Scratch directory for persisted intermediates such as the brick window features; save deletes
   * it once the output is written.
   */
  private val tempDir: String = setTempDir(this.getClass)
  /**
   * Reassigned by each stage of doTransformations, so every step reads the result of the one
   * before it.
   */
  private var laggedFeatures: DataFrame = _
  private var processedTemporalFeatures: DataFrame = _

  // Load Data Variables
  private var productLevel: String = _

  // Transformation Variables
  private var salesLagWindowAgg: String = _
  /**
   * Column-name lists taken from the task arguments; the drop and shift lists default to empty
   * arrays, which are still passed to the drop and shift helpers.
   */
  private var dropPrefixColumns, dropSuffixColumns, shiftPrefixColumns, dropFeatures,
              dropLagFeatures, selectIndexFeatures: Array[String] = _
  private var salesLagWindowSizes, brickWindowSizes: Array[Int] = _
  /**
   * shiftPrefixBy also picks which lag index getValidUnitTimeColumns keeps: with the default 0,
   * columns ending in "1" are kept.
   */
  private var shiftPrefixBy, dslsReplaceNullsWith, replaceLastSoldNullsWith: Int = _
  private var dslsReplaceNulls: Boolean = _

  override def setArguments(): Unit = {

    // Load Data Variables
    productLevel = setArgument(
      "product_level", STANDARD_COL_NAMES.PRODUCTSKU,
      inArray(Array(STANDARD_COL_NAMES.PRODUCTSKU, STANDARD_COL_NAMES.ITEM_ID))
    )

    // Transformation Variables
    dropPrefixColumns = setArgument("drop_prefix_columns", Array.empty[String])
    dropSuffixColumns = setArgument("drop_suffix_columns", Array.empty[String])
    shiftPrefixColumns = setArgument("shift_prefix_columns", Array.empty[String])
    shiftPrefixBy = setArgument("shift_prefix_by", 0)
    dropFeatures = setArgument("drop_features", Array.empty[String])
    dropLagFeatures = setArgument("drop_lag_features", Array.empty[String])
    // Default rolling windows of 2, 3, 5 and 6 lags over salesLag, combined with salesLagWindowAgg
    // ("sum" by default).
    salesLagWindowSizes = setArgument("sales_lag_window", Array(2, 3, 5, 6))
    salesLagWindowAgg = setArgument("sales_lag_window_agg", "sum")
    brickWindowSizes = setArgument("brick_window_sizes", Array(1, 3, 6))
    dslsReplaceNulls = setArgument("dsls_replace_nulls", default = true)
    dslsReplaceNullsWith = setArgument("dsls_replace_nulls_with", 0)
    // With the default, a product that has never sold gets daysSinceLastSold = 365 instead of
    // null.
    replaceLastSoldNullsWith = setArgument("days_since_last_sold_replace_nulls_with", 365)
    selectIndexFeatures = setArgument(
      "select_index_features",
      Array(
        "daysSinceLastSold", "wBAU_ProbabilitySoldInEvent", "wBSD_ProbabilitySoldInEvent",
        "wNOSALE_ProbabilitySoldInEvent", "wSALE_ProbabilitySoldInEvent"
      )
    )
  }

  // Data Loading
  def load(): Unit = {
    laggedFeatures = ParquetToDF.getDF(setInputPath("lagged_features", taskConfigs))
  }

  //Some Helper functions specific to this process
  private def getValidUnitTimeColumns(selectIndex: String, prefixes: String *)(data: DataFrame): DataFrame = {

    // Example: selectIndex "1" with prefix "daysSinceLastSold" keeps daysSinceLastSold1, renames
    // it to daysSinceLastSold and drops the other columns found with that prefix. allColumns is
    // read from the input before renaming, and filterColumns is excluded from the drop list, so
    // the renamed column survives.
    val filterColumns = prefixes.map(_.concat(selectIndex))
    val allColumns = getColumnsWithPrefix(data, prefixes: _*)
    prefixes
      .foldLeft(data)((df, prefix) => df.withColumnRenamed(prefix.concat(selectIndex), prefix))
      .drop(allColumns.filterNot(filterColumns.contains(_)): _*)
  }

  //Data Transformation
  def doTransformations(): Unit = {

    // year and month are taken from the date before any prefix or suffix columns are dropped or
    // lags are shifted.
    laggedFeatures = laggedFeatures
      .withColumn("year", year(col(STANDARD_COL_NAMES.DATE)))
      .withColumn("month", month(col(STANDARD_COL_NAMES.DATE)))
      .transform(
        dropColumnsWithCombination(dropPrefixColumns, dropSuffixColumns)
      )
      .transform(
        shiftColumnLags(shiftPrefixBy, shiftPrefixColumns: _*)(_)
      )

    // remove dsls = 0 rows
    laggedFeatures = laggedFeatures
      .transform(
        getValidUnitTimeColumns((shiftPrefixBy + 1).toString, selectIndexFeatures: _*)(_)
      )
      .filter(
        col("daysSinceLive") > 0 ||
          col("daysSinceLive").isNull
      )

    // The filter above keeps rows whose daysSinceLive is null; when dslsReplaceNulls is set, those
    // nulls become dslsReplaceNullsWith (0 by default).
    laggedFeatures = if (dslsReplaceNulls) laggedFeatures.na.fill(dslsReplaceNullsWith,Seq("daysSinceLive")) else laggedFeatures

    // Overwrites the column selected by getValidUnitTimeColumns, putting replaceLastSoldNullsWith
    // wherever it is null.
    laggedFeatures = laggedFeatures
      .withColumn(
        "daysSinceLastSold",
        when(
          col("daysSinceLastSold").isNotNull,
          col("daysSinceLastSold")
        ).otherwise(lit(replaceLastSoldNullsWith))
      )

    // Built from the cleaned laggedFeatures, with salesLag summed per date and brick name over the
    // brickWindowSizes windows. The later left join on date and brick name keeps every product row
    // and leaves nulls where no brick aggregate matches.
    val brickWindowFeatures = laggedFeatures
      .transform(
        targetEncodeFeatureWithWindow(
          feature = STANDARD_COL_NAMES.BRICKNAME,
          aggregationParams = Map("salesLag" -> "sum"),
          windowParams =
            Map("salesLag" -> Map("window_sizes" -> brickWindowSizes, "aggregation" -> "sum")),
          newPrefix = "brick",
          aggregateWith = Seq(STANDARD_COL_NAMES.DATE)
        )
      //Materialize Window Aggregate Cache
      ).transform(DataFrameUtil.persistToHDFS(tempDir + "brickWindowFeatures"))

    // Generate lag related vars
    val temporalFeatures = laggedFeatures
      .transform(
        createLagComboFeats(
          leftPrefix = "salesLag",
          rightPrefix = "totalPDPViewsLag",
          createPrefix = "salesPerPDPViewsLag",
          (left, right, i) => expr(s"${left}${i} / ${right}${i}"),
          "right"
        )
      )
      .transform(
        createLagComboFeats(
          leftPrefix = "salesLag",
          rightPrefix = "totalPLPViewsLag",
          createPrefix = "salesPerPLPViewsLag",
          (left, right, i) => expr(s"${left}${i} / ${right}${i}")
        )
      )
      .transform(
        createLagComboFeats(
          leftPrefix = "salesLag",
          rightPrefix = "totalPLPClicksLag",
          createPrefix = "salesPerPLPClicksLag",
          (left, right, i) => expr(s"${left}${i} / ${right}${i}")
        )
      )
      .transform(
        transformLags(
          feature =>
            expr(
              s"CASE WHEN ${feature} > 1.0 THEN 1.0 ELSE ${feature} END"
            ),
          "salesPerPDPViewsLag",
          "salesPerPLPViewsLag",
          "salesPerPLPClicksLag",
          "avgSalesPerInventoryLogNormLag"
        )
      )
      .transform(
        encodeCyclicalFeatures(
          features = Seq("month"),
          maxFeatureValues = Seq(12)
        )
      )
      .transform(
        generateWindowFeatures(
          "salesLag",
          windowSizes = salesLagWindowSizes,
          aggregation = salesLagWindowAgg
        )
      )
      .transform(dropColumnsWithPrefix(dropLagFeatures: _*)(_))
      .join(
        brickWindowFeatures,
        Seq(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.BRICKNAME),
        "left"
      )
      .drop(dropFeatures: _*)

    //Re-order columns
    processedTemporalFeatures = temporalFeatures
      .transform(
        orderColumns(
          selectFirst = Seq(
            STANDARD_COL_NAMES.DATE,
            "year",
            "month",
            "monthSin",
            "monthCos",
            productLevel,
            STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
          ),
          selectLast = Seq(
            "sales",
            "actualSales"
          )
        )
      )
  }

  // Save processed Features
  def save(): Unit = {
    // Spark reads the persisted brick features while this write runs, so the write has to finish
    // before tempDir is removed.
    DFToParquet.putDF(
      setOutputPath("processed_temporal_features", "ProcessedTemporalFeatures",taskConfigs),
      processedTemporalFeatures
    )
    // Removes the persisted intermediates only after the output has been written.
    HdfsUtils.delete(tempDir)
  }

}
