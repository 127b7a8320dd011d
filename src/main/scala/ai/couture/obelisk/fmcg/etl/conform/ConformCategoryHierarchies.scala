/*
 * Builds two ranked category lookup tables. One comes from market research rows and the other from
 * item master rows joined to filtered sales. Each table groups by its category columns and sums
 * net amount into sales. mergeCategories then numbers the groups by that total, highest first, and
 * adds a label that joins the columns with " - ". load fills the three input frames,
 * doTransformations must run after it to set both category frames, and save writes them.
 */
package ai.couture.obelisk.fmcg.etl.conform

import ai.couture.obelisk.Utils.removeExtraSpaces
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons.nonZeroSalesFilter
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._

object ConformCategoryHierarchies extends ArgumentsSetterUtils with BaseBlocks {
  private var itemMaster: DataFrame = _
  private var salesMaster: DataFrame = _
  private var marketRsMaster: DataFrame = _
  private var extCategoryDF: DataFrame = _
  private var intCategoryDF: DataFrame = _

  private def mergeCategories(columnsToMerge: Array[String],
                      idColumnName: String,
                      sep: String = ", ",
                      rankOrder: Option[Array[Column]] = None,
                      mergedColumnName: String = MERGED_CATEGORY_INFO)
                     (data: DataFrame): DataFrame = {
    // With no rankOrder, ids follow ascending order of the category columns themselves.
    val windowOrderBy = rankOrder getOrElse columnsToMerge.map(asc)
    // A single global window so that every row gets a sequential id
    val rankWindow = Window.partitionBy(lit("_temp_")).orderBy(windowOrderBy: _*)
    // row_number numbers rows from 1. For example, groups with sales 50, 90 and 10 get ids 2, 1
    // and 3. The frame is persisted because both the assert and the final select read it.
    val distinctCategories = data
      .withColumn(idColumnName, row_number().over(rankWindow))
      .select(idColumnName, columnsToMerge: _*).persist()
    // Fails the job if any id belongs to more than one row.
    assert(distinctCategories
      .groupBy(idColumnName)
      .count
      .filter(col("count") > 1).rdd
      .isEmpty)

    // concat_ws skips null columns, so "A", null and "C" with " - " become "A - C".
    distinctCategories
      .withColumn(mergedColumnName, removeExtraSpaces(concat_ws(sep, columnsToMerge.map(col): _*)))
      .select(idColumnName, mergedColumnName +: columnsToMerge: _*)
  }

  override def load(): Unit = {
    itemMaster = ParquetToDF.getDF(setInputPath("item_master", taskConfigs))
    salesMaster = ParquetToDF.getDF(setInputPath("sales_master", taskConfigs))
    marketRsMaster = ParquetToDF.getDF(setInputPath("market_research_master", taskConfigs))
  }

  override def doTransformations(): Unit = {
    val sortOrder = Option(Array(desc("sales")))
    extCategoryDF = marketRsMaster
      .groupBy(EXT_CATEGORY_COLUMNS.map(col): _*)
      .agg(sum(NET_AMOUNT) as "sales")
      .transform(mergeCategories(columnsToMerge = EXT_CATEGORY_COLUMNS, idColumnName = EXT_CATEGORY_ID, sep = " - ", rankOrder = sortOrder))

    // The inner join on ARTICLE_ID keeps only items that have at least one sales row passing
    // nonZeroSalesFilter.
    intCategoryDF = itemMaster
      .join(salesMaster.filter(nonZeroSalesFilter), Seq(ARTICLE_ID))
      .groupBy(INT_CATEGORY_COLUMNS.map(col): _*)
      .agg(sum(NET_AMOUNT) as "sales")
      .transform(mergeCategories(columnsToMerge = INT_CATEGORY_COLUMNS, idColumnName = INT_CATEGORY_ID, sep = " - ", rankOrder = sortOrder))
  }

  override def save(): Unit = {
    // coalesce(1) writes each table from a single partition.
    DFToParquet.putDF(setOutputPath("external_categories", "ExternalCategories", taskConfigs), extCategoryDF.coalesce(1))
    DFToParquet.putDF(setOutputPath("internal_categories", "InternalCategories", taskConfigs), intCategoryDF.coalesce(1))
  }


}
