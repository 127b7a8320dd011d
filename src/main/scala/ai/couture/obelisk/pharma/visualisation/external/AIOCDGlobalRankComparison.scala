/*
 * Compares each item's AIOCD revenue with its own sales revenue and ranks both within every
 * configured aggregation level. setArguments must run first, then load fills the source frames,
 * doTransformations builds and persists the per-item join and the ranked union, and save writes
 * the result. The DataFrame vars shared by these steps stay null until their step has run.
 */
package ai.couture.obelisk.pharma.visualisation.external

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.pharma.HyperParams.MARKET_SHARE_ANALYSIS_GLOBAL_LEVELS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object AIOCDGlobalRankComparison extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(this.getClass)

  private val REVENUE = "revenue"
  private val AIOCD_REVENUE = "aiocd_revenue"
  private val AIOCD_LEVEL_RANK = "aiocd_level_rank"

  /**
   * revenueColumnAIOCD names the processed_aiocd column that is summed into AIOCD_REVENUE.
   */
  private var salesStartDate, salesEndDate, revenueColumnAIOCD: String = _

  override def setArguments() = {
    salesStartDate = setArgument("sales_start_date", "2022-01-01")
    salesEndDate = setArgument("sales_end_date", "2022-12-31")
    revenueColumnAIOCD = setArgument("revenue_column_aiocd", "sales2022")
  }

  private var salesMaster, itemMaster, processedAIOCD, AIOCDGroupDF, rankComparisonDF: DataFrame = _

  /**
   * Must follow setArguments because the sales filter reads the date bounds, and between keeps
   * rows on both bounds.
   */
  def load() = {
    processedAIOCD = ParquetToDF.getDF(setInputPath("processed_aiocd", taskConfigs))

    /*
      Load sales data in the configured date range and calculate revenue per item
     */
    salesMaster = ParquetToDF.getDF(setInputPath("processed_sales", taskConfigs))
      .filter(col(TRAN_DATE).between(salesStartDate, salesEndDate))
      .filter(col(TRAN_TYPE) === "Sales")
      .groupBy(SAP_ID)
      .agg(sum(NET_AMOUNT).as(REVENUE))

    /*
      Item Details
     */
    itemMaster = ParquetToDF.getDF(setInputPath("product_details", taskConfigs))
      .select(SAP_ID, L0, L1, L2, L3).distinct()

  }

  def doTransformations() = {

    // Keeps the first non-null name per SAP_ID, joined back onto the ranked union.
    val itemNameMap = processedAIOCD.groupBy(SAP_ID)
      .agg(first(col(ITEM_NAME), ignoreNulls = true).as(ITEM_NAME))

    // Starts from AIOCD items, so items sold but absent from AIOCD drop out, while AIOCD items
    // with no sales in range get REVENUE 0. Persisted under tempDir.
    AIOCDGroupDF = processedAIOCD.groupBy(SAP_ID)
      .agg(sum(revenueColumnAIOCD).as(AIOCD_REVENUE))
      .join(salesMaster, Seq(SAP_ID), "left")
      .join(itemMaster, Seq(SAP_ID), "left")
      .na.fill(0.0, Seq(REVENUE))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "AIOCDGroupDF"))

    val mergeColumns = AIOCDGroupDF.columns.toSeq
    val mergeSchema = AIOCDGroupDF.schema.map(field => (field.name, field.dataType)).toMap
    val selectColumns = Seq(RANKING_LEVEL, L0, L1, L2, L3, SAP_ID, ITEM_NAME, AIOCD_REVENUE, REVENUE).map(colName => col(colName))
    // dense_rank gives ties one rank without gaps: revenues 100, 100, 80 rank 1, 1, 2, with nulls
    // last. FRACTION_REVENUE is REVENUE over AIOCD_REVENUE (50 / 200 = 0.25), and a null quotient
    // becomes 0.
    val rankLevelWindow = Window.partitionBy(RANKING_LEVEL)

    // Each level is a column list, grouped by all its columns and tagged with its last column as
    // RANKING_LEVEL.
    rankComparisonDF = MARKET_SHARE_ANALYSIS_GLOBAL_LEVELS.map(level => {
      AIOCDGroupDF.groupBy(level.head, level.tail: _*).agg(
        sum(AIOCD_REVENUE).as(AIOCD_REVENUE),
        sum(REVENUE).as(REVENUE)
      )
        .transform(df => Utils.createEmptyColumns(df, mergeColumns, mergeSchema))
        .withColumn(RANKING_LEVEL, lit(level.last))
    })
      .reduce(union(_, _))
      .join(itemNameMap, Seq(SAP_ID), "left")
      .select(selectColumns: _*)
      .withColumn(FRACTION_REVENUE, col(REVENUE) / col(AIOCD_REVENUE))
      .na.fill(0.0, Seq(FRACTION_REVENUE))
      .withColumn(LEVEL_RANK, dense_rank().over(rankLevelWindow.orderBy(desc_nulls_last(REVENUE))))
      .withColumn(AIOCD_LEVEL_RANK, dense_rank().over(rankLevelWindow.orderBy(desc_nulls_last(AIOCD_REVENUE))))
  }

  /**
   * Writes before deleting tempDir, since the result derives from AIOCDGroupDF persisted there.
   */
  def save() = {
    DFToParquet.putDF(setOutputPath("aiocd_rank_comparison_df", "AIOCDRankComparisonDF"), rankComparisonDF)
    HdfsUtils.delete(tempDir)
  }
}
