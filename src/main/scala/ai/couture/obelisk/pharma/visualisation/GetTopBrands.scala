/*
 * Ranks brands by a chosen sales measure within each month and each set of location columns,
 * keeping the top N brands per group. The stages must run in this order, because each one reads
 * the fields the previous one set: setArguments reads and checks the settings, and load reads
 * sales, the store master and active store codes. doTransformations totals brand sales per store
 * and keeps active stores only, then ranks each level and unions the results into
 * topBrandsAllLevels. save writes that result as CSV and clears the temporary directory.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame, functions}

/***
 * Description:
 * This module finds top brands for across all levels and time_levels which are configurable
 *
 */
object GetTopBrands extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = Utils.setTempDir(this.getClass)
  import Utils.spark.implicits._

  // Variable declaration
  private var startDate: String = _
  private var endDate: String = _
  private var rankCriteria: String = _
  private var timeLevels: Array[String] = _
  private var analysisLevels: Array[String] = _
  private var analysisLevelsTopN: Array[Long] = _

  private var storeSales: DataFrame = _
  private var storeMaster: DataFrame = _
  private var activeStores: DataFrame = _

  private var topBrandsAllLevels: DataFrame = _

  /**
   * Collapses every run of whitespace into one space.
   */
  private val removeExtraSpaces: Column => Column = regexp_replace(_: Column, "\\s+", " ")
  // Constants
  private val RANK_CRITERIA = "rank_criteria"
  private val MONTH = "month"

  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "2023-01-01")
    endDate = setArgument("end_date", "2023-07-31")
    rankCriteria = setArgument("rank_criteria", "net_amount")
    timeLevels = setArgument("time_levels", Array(MONTH))
    analysisLevels = setArgument("analysis_levels", Array("zone", "state", "city", "br_code"))
    analysisLevelsTopN = setArgument("analysis_levels_topn", Array(50L, 35L, 20L, 10L))

    // Compares strings lexically, which matches date order only for zero-padded yyyy-MM-dd values
    // like the defaults.
    require(endDate > startDate)
    require(Array("net_amount", "tot_qty", "margin").contains(rankCriteria))
    // Only "month" is allowed, as it is the only time column doTransformations builds; the isEmpty
    // check keeps reduce off an empty array, where it would throw.
    require(timeLevels.isEmpty || timeLevels.map(Array(MONTH).contains).reduce(_ && _))
    // Levels and limits pair by position, so with the defaults zone keeps 50 brands and br_code
    // keeps 10.
    require(analysisLevels.length == analysisLevelsTopN.length)
  }

  def load(): Unit = {
    storeSales = ParquetToDF.getDF(setInputPath("processed_sales"))
    storeMaster = ParquetToDF.getDF(setInputPath("processed_store_master"))
    // Distinct codes stop the join in doTransformations from repeating sales rows.
    activeStores = ParquetToDF.getDF(setInputPath("active_stores")).select(BR_CODE).distinct()
  }

  def doTransformations(): Unit = {

    // With the defaults this is month, br_code, brand_name.
    val salesGroupByList = timeLevels ++ Array(BR_CODE, BRAND_NAME)

    // Calculate Aggregate for given rank criteria at brand level
    val aggBrandSales = storeSales.filter(col(TRAN_DATE).between(startDate, endDate) && col(TRAN_TYPE) === "Sales")
      .withColumn(MARGIN, col(NET_AMOUNT) - col(DET_COGS_AMOUNT))
      .withColumn(MONTH, date_format(col(TRAN_DATE), "yyyy-MM"))
      .withColumn(BRAND_NAME, regexp_replace(col(BRAND_NAME), "(?i)[^0-9a-z\\s]", " "))
      .withColumn(BRAND_NAME, functions.trim(initcap(lower(removeExtraSpaces(col(BRAND_NAME))))))
      .transform(df => Utils.mapEmptyStringsToNull(df, Seq(BRAND_NAME)))
      .na.drop(Seq(BRAND_NAME))
      .withColumnRenamed(rankCriteria, RANK_CRITERIA)
      .groupBy(salesGroupByList.head, salesGroupByList.tail: _*)
      .agg(sum(RANK_CRITERIA).as(RANK_CRITERIA))
      .transform(persistToHDFS(tempDir + "aggBrandSales", _))

    // Inner joins drop sales from stores missing in the master or not listed as active.
    val allLevelsDF = aggBrandSales.join(storeMaster.join(broadcast(activeStores), Seq(BR_CODE)), Seq(BR_CODE))
      .select(timeLevels ++ analysisLevels ++ Array(BRAND_NAME, RANK_CRITERIA) map col: _*)
      .transform(persistToHDFS(tempDir + "allLevelsDF", _))
    // Passed to Utils.createEmptyColumns so each level's result gets the allLevelsDF columns and
    // types before the union.
    val mergeColumns = allLevelsDF.columns
    val mergeSchema = allLevelsDF.schema.map(field => field.name -> field.dataType).toMap

    topBrandsAllLevels = Utils.generateCumulativeArrays(analysisLevels)
      .zip(analysisLevelsTopN)
      .map { case (groupCols, topN) =>
        // For group columns (zone, state) this gives month, zone, state, brand_name, and brands
        // are ranked within each month, zone and state.
        val allGroupColumns = timeLevels ++ groupCols :+ BRAND_NAME
        allLevelsDF.transform(getTopNBrandsAtLevel(allGroupColumns, RANK_CRITERIA, BRAND_NAME, topN))
          .transform(Utils.createEmptyColumns(_, mergeColumns, mergeSchema))
          .withColumn("level", lit(groupCols.last))
          .transform(persistToHDFS(tempDir + s"rankDF/level=${allGroupColumns.mkString("_")}", _))
      }
      .reduce(UnionFunctions.union(_, _))
      .withColumn(s"${RANK_CRITERIA}_description", lit(rankCriteria))
      .select(allLevelsDF.columns ++ Array(RANK, s"${RANK_CRITERIA}_description", "level") map col: _*)
  }

  def save(): Unit = {
    // A single partition makes the output one CSV file.
    DFToCSV.putDF(setOutputPath("top_brands_per_level", "TopBrandsAllLevels"), topBrandsAllLevels.coalesce(1))
    // Runs last, because the results persisted under tempDir are read while writing.
    HdfsUtils.delete(tempDir)
  }

  /**
   * Sums aggColumn per group and numbers rows by descending total within each group of aggLevels
   * minus filterColumn, keeping rows numbered topN or lower.
   */
  private def getTopNBrandsAtLevel(aggLevels: Array[String], aggColumn: String, filterColumn: String, topN: Long)(data: DataFrame): DataFrame = {
    val partitionColumns = aggLevels.filterNot(_ == filterColumn)
    // row_number gives distinct numbers even for tied totals, so at most topN rows survive per
    // group, and null totals sort last.
    val rankWindow = Window.partitionBy(partitionColumns.head, partitionColumns.tail: _*).orderBy(desc_nulls_last(aggColumn))

    data.groupBy(aggLevels.head, aggLevels.tail: _*)
      .agg(sum(aggColumn).as(aggColumn))
      .withColumn(RANK, row_number().over(rankWindow))
      .filter(col(RANK) <= topN)
  }
}
