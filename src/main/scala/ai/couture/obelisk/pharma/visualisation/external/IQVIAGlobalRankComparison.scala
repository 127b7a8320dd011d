/*
 * Compares own sales revenue with IQVIA revenue per product, rolled up at several hierarchy
 * levels, and ranks both within each level. Steps share state through the private vars at the
 * bottom, which stay null until set, so setArguments, load, doTransformations and save must run in
 * that order. load builds per-SAP_ID sales totals, optionally limited to stores in listed states.
 * doTransformations joins them onto IQVIA totals and unions one aggregate per level. save writes
 * the result and deletes the temp directory holding persisted intermediates.
 */
package ai.couture.obelisk.pharma.visualisation.external

import ai.couture.obelisk.Utils.{createEmptyColumns, setTempDir}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.pharma.HyperParams.MARKET_SHARE_ANALYSIS_GLOBAL_LEVELS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc_nulls_last, dense_rank, first, lit, sum}

/**
 * Compares each product's own sales revenue rank with its IQVIA revenue rank,
 * at every configured global ranking level.
 */
object IQVIAGlobalRankComparison extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = setTempDir(this.getClass)
  private val REVENUE = "revenue"
  private val IQVIA_REVENUE = "iqvia_revenue"
  private val IQVIA_LEVEL_RANK = "iqvia_level_rank"

  override def setArguments(): Unit = {
    salesStartDate = setArgument("sales_start_date", "2023-01-01")
    salesEndDate = setArgument("sales_end_date", "2023-06-30")
    revenueColumnIQVIA = setArgument("revenue_column_iqvia", IQVIA_REVENUE)
    filterSalesByState = setArgument("filter_sales_by_state", default = false)
  }

  def load(): Unit = {
    processedIQVIA = ParquetToDF.getDF(setInputPath("processed_iqvia"))

    // Distinct non-null states; they reach sales only through storeMaster, and only when
    // filterSalesByState is true.
    stateList = ParquetToDF
      .getDF(setInputPath("state_list"))
      .select(STATE)
      .distinct()
      .na.drop()

    storeMaster = ParquetToDF
      .getDF(setInputPath("processed_store_master"))
      .join(stateList, Seq(STATE))
      .select(BR_CODE)
      .distinct()

    // The date filter is inclusive at both ends and keeps only "Sales" rows, leaving one revenue
    // total per SAP_ID.
    salesMaster = ParquetToDF
      .getDF(setInputPath("processed_sales"))
      .filter(col(TRAN_DATE).between(salesStartDate, salesEndDate) && col(TRAN_TYPE) === "Sales")
      .transform(df => if (filterSalesByState) df.join(storeMaster, Seq(BR_CODE)) else df)
      .groupBy(SAP_ID)
      .agg(sum(NET_AMOUNT).as(REVENUE))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "salesMaster"))

    itemMaster = ParquetToDF
      .getDF(setInputPath("product_details"))
      .select(SAP_ID, L0, L1, L2, L3)
      .distinct()
  }

  def doTransformations(): Unit = {

    val itemNameMap = processedIQVIA
      .groupBy(SAP_ID)
      .agg(first(col(PACK_DESCRIPTION), ignoreNulls = true).as(ITEM_NAME))

    // Left joins keep every IQVIA product; one with no matching sales gets revenue 0.0 rather than
    // null.
    IQVIAGroupDF = processedIQVIA
      .groupBy(SAP_ID)
      .agg(sum(revenueColumnIQVIA).as(IQVIA_REVENUE))
      .join(salesMaster, Seq(SAP_ID), "left")
      .join(itemMaster, Seq(SAP_ID), "left")
      .na.fill(0.0, Seq(REVENUE))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "IQVIAGroupDF"))

    // This column list and name-to-type map are what createEmptyColumns receives for each level's
    // aggregate before the union.
    val mergeColumns: Seq[String] = IQVIAGroupDF.columns
    val mergeSchema = IQVIAGroupDF.schema.map(field => field.name -> field.dataType).toMap

    val selectColumns = Seq(RANKING_LEVEL, L0, L1, L2, L3, SAP_ID, ITEM_NAME, IQVIA_REVENUE, REVENUE)
      .map(colName => col(colName))

    val rankLevelWindow = Window.partitionBy(RANKING_LEVEL)

    // Each level is a non-empty list of grouping columns, and its last name becomes the
    // RANKING_LEVEL tag. For example, Seq(L0, L1) sums by L0 and L1 and tags the rows with the L1
    // name. reduce needs at least one level.
    rankComparisonDF = MARKET_SHARE_ANALYSIS_GLOBAL_LEVELS
      .map { level =>
        IQVIAGroupDF
          .groupBy(level.head, level.tail: _*)
          .agg(
            sum(IQVIA_REVENUE).as(IQVIA_REVENUE),
            sum(REVENUE).as(REVENUE)
          )
          .transform(df => createEmptyColumns(df, mergeColumns, mergeSchema))
          .withColumn(RANKING_LEVEL, lit(level.last))
      }
      .reduce(UnionFunctions.union(_, _))
      .join(itemNameMap, Seq(SAP_ID), "left")
      .select(selectColumns: _*)
      .withColumn(FRACTION_REVENUE, col(REVENUE) / col(IQVIA_REVENUE))
      .na.fill(0.0, Seq(FRACTION_REVENUE))
      .withColumn(LEVEL_RANK, dense_rank() over rankLevelWindow.orderBy(desc_nulls_last(REVENUE)))
      .withColumn(IQVIA_LEVEL_RANK, dense_rank() over rankLevelWindow.orderBy(desc_nulls_last(IQVIA_REVENUE)))

  }

  def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("iqvia_rank_comparison_df", "IQVIARankComparisonDF"), rankComparisonDF)

    // Runs after the write because the persisted salesMaster and IQVIAGroupDF live under tempDir.
    HdfsUtils.delete(tempDir)
  }

  private var salesStartDate: String = _
  private var salesEndDate: String = _
  private var revenueColumnIQVIA: String = _
  private var filterSalesByState: Boolean = _

  private var salesMaster: DataFrame = _
  private var itemMaster: DataFrame = _
  private var storeMaster: DataFrame = _
  private var processedIQVIA: DataFrame = _
  private var stateList: DataFrame = _

  private var IQVIAGroupDF: DataFrame = _
  private var rankComparisonDF: DataFrame = _
}
