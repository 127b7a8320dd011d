/*
 * Builds sales totals at several cumulative grouping levels for four Parquet inputs (internal,
 * external, external-mapped and combined sales) and stacks each input's levels into one table.
 * load fills the input fields, doTransformations turns them into the four output fields, and save
 * writes those and then deletes the temp directory, so the three must run in that order. For each
 * level array from generateCumulativeArrays, generateSalesAtLevel groups and sums, adds the
 * input's columns, tags rows with LEVEL and persists them. The levels are then unioned and
 * persisted again. Combined rows also get a revenue fraction and per-level ranks.
 */
package ai.couture.obelisk.fmcg.analysis.visualisation.marketresearch

import ai.couture.obelisk.Utils.{createEmptyColumns, generateCumulativeArrays}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons.setTempDir
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.{Column, DataFrame}

/*

Purpose: To get aggregated level sales for all categories on internal and external data.

Requirements:
1. The code must perform the aggregation at region/category/month level for both internal and external data. This tsk will enable aggregating the data at a level along with the sum of a variable specified in the grouping.
 */

object GetCombinedSalesAtLevel extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Every intermediate persist goes under this directory, and save deletes it at the end.
   */
  private val tempDir: String = setTempDir.apply(this.getClass)

  private val spark = SparkConfig.getSparkSession()

  /**
   * Input frames set by load; they stay null until load runs.
   */
  private var aggIntSales: DataFrame = _
  private var aggExtSales: DataFrame = _
  private var aggExtMappedSales: DataFrame = _
  private var combinedSales: DataFrame = _

  /**
   * Results of doTransformations that save reads.
   */
  private var allLevelsAggInternalSales: DataFrame = _
  private var allLevelsAggExternalSales: DataFrame = _
  private var allLevelsAggExternalMappedSales: DataFrame = _
  private var allLevelsAggCombinedSales: DataFrame = _

  override def load(): Unit = {
    aggIntSales = ParquetToDF.getDF(setInputPath("agg_internal_sales"))
    aggExtSales = ParquetToDF.getDF(setInputPath("agg_external_sales"))
    aggExtMappedSales = ParquetToDF.getDF(setInputPath("agg_external_mapped_sales"))
    combinedSales = ParquetToDF.getDF(setInputPath("combined_sales"))
  }

  override def doTransformations(): Unit = {
    import spark.implicits._

    // getLevel defaults to _.last, so each level's LEVEL value is the name of its last grouping
    // column, e.g. a level ending in BRAND_NAME is tagged BRAND_NAME.
    val intCumLevels = (REGION +: INT_CATEGORY_COLUMNS) ++ Array(BRAND_NAME, MONTH)
    val intAggExprs = Array(sum(REVENUE).as(REVENUE))
    val internalSavePath = tempDir + "allLevelsAggInternalSales"
    allLevelsAggInternalSales = aggIntSales.transform(generateSalesACumulativeLevel(intCumLevels, intAggExprs, savePath = internalSavePath))

    val extCumLevels = (REGION +: EXT_CATEGORY_COLUMNS) ++ Array(BRAND_NAME, MONTH)
    val extAggExprs = Array(sum(EXT_REVENUE).as(EXT_REVENUE))
    val externalSavePath = tempDir + "allLevelsAggExternalSales"
    allLevelsAggExternalSales = aggExtSales.transform(generateSalesACumulativeLevel(extCumLevels, extAggExprs, savePath = externalSavePath))

    // The mapped external data is grouped by the internal category columns but sums external
    // revenue.
    val mappedCumLevels = (REGION +: INT_CATEGORY_COLUMNS) ++ Array(BRAND_NAME, MONTH)
    val mappedAggExprs = Array(sum(EXT_REVENUE).as(EXT_REVENUE))
    val mappedSavePath = tempDir + "allLevelsAggExternalMappedSales"
    allLevelsAggExternalMappedSales = aggExtMappedSales.transform(generateSalesACumulativeLevel(mappedCumLevels, mappedAggExprs, savePath = mappedSavePath))

    // regions present in the internal sales, plus the all-India rows
    val filterRegions = aggIntSales.select(REGION).distinct().as[String].collect() :+ "All India"

    val combinedCumLevels = (REGION +: INT_CATEGORY_COLUMNS) ++ Array(BRAND_NAME, MONTH)
    val combinedAggExprs = Array(sum(EXT_REVENUE).as(EXT_REVENUE), sum(REVENUE).as(REVENUE))
    // generateSalesAtLevel applies this after aggregation, so it divides summed totals, e.g.
    // REVENUE 30 over EXT_REVENUE 120 gives 0.25.
    val combinedExtraColumnExprs = Map(FRACTION_REVENUE -> (col(REVENUE)/col(EXT_REVENUE)))
    val combinedSavePath = tempDir + "allLevelsAggCombinedSales"
    // The filter keeps the internal data's regions plus "All India". Ranks are dense within each
    // LEVEL only, highest first with nulls last, so revenues 500, 500 and 300 rank 1, 1 and 2.
    allLevelsAggCombinedSales = combinedSales.transform(
      generateSalesACumulativeLevel(combinedCumLevels, combinedAggExprs, extraColumnExprs = combinedExtraColumnExprs, savePath = combinedSavePath)
    )
      .filter(col(REGION).isin(filterRegions:_*))
      .withColumn(LEVEL_RANK, dense_rank() over Window.partitionBy(LEVEL).orderBy(desc_nulls_last(REVENUE)) )
      .withColumn(EXT_LEVEL_RANK, dense_rank() over Window.partitionBy(LEVEL).orderBy(desc_nulls_last(EXT_REVENUE)) )
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("all_levels_internal_sales", "AllLevelsAggInternalSales"), allLevelsAggInternalSales)
    DFToParquet.putDF(setOutputPath("all_levels_external_sales", "AllLevelsAggExternalSales"), allLevelsAggExternalSales)
    DFToParquet.putDF(setOutputPath("all_levels_combined_sales", "AllLevelsAggCombinedSales"), allLevelsAggCombinedSales )
    DFToParquet.putDF(setOutputPath("all_levels_external_mapped_sales", "AllLevelsAggExternalMappedSales"), allLevelsAggExternalMappedSales )
    // This runs after all four writes because the results were persisted under tempDir.
    HdfsUtils.delete(s"$tempDir")
  }

  /**
   * savePath defaults to a random 20-character name under tempDir, so calls that omit it don't
   * share a folder.
   */
  private def generateSalesACumulativeLevel(cumLevels: Array[String],
                                             aggregatedExprs: Array[Column],
                                             getLevel: Array[String] => String = _.last,
                                             extraColumnExprs: Map[String, Column] = Map(),
                                             savePath: String = tempDir + scala.util.Random.alphanumeric.take(20).mkString)
                                            (data: DataFrame): DataFrame = {

    val levels = generateCumulativeArrays(cumLevels)
    // Every level is given the input's full column list in the input's order, because union
    // matches columns by position.
    val mergeColumns = data.columns
    val mergeSchema = data.schema.map(field => field.name -> field.dataType).toMap

    // reduce throws if generateCumulativeArrays returns no levels.
    val dataset = levels
      .map(level => data.transform(generateSalesAtLevel(level, aggregatedExprs, mergeColumns, mergeSchema, getLevel, extraColumnExprs, savePath)))
      .reduce(_ union _)

    dataset.transform(persistToHDFS(s"${savePath}Merged"))
  }

  // processes the data on one level
  private def generateSalesAtLevel(level: Array[String],
                                   aggregatedExprs: Array[Column],
                                   mergeColumns: Array[String],
                                   mergeSchema: Map[String, DataType],
                                   getLevel: Array[String] => String,
                                   extraColumnExprs: Map[String, Column],
                                   savePath: String)
                                  (data: DataFrame): DataFrame = {
    // The head and tail split needs a non-empty level and at least one aggregate expression.
    val aggregatedData = data
      .groupBy(level.head, level.tail: _*)
      .agg(aggregatedExprs.head, aggregatedExprs.tail: _*)

    // The select order is LEVEL, then the input's columns, then the extra columns. This is the
    // same for every level, so the union lines up.
    val selectColumns = (LEVEL +: mergeColumns) ++ extraColumnExprs.keys.toSeq
    // Each extra column is added over the aggregated columns, one after another in the map's
    // order.
    val dataset = extraColumnExprs.foldLeft(aggregatedData){
      case (df, (c, cExpr)) => df.withColumn(c, cExpr)
    }
      .transform(createEmptyColumns(_, mergeColumns, mergeSchema))
      .withColumn(LEVEL, lit(getLevel(level)))
      .select(selectColumns.head, selectColumns.tail: _*)

    // Each level persists to a subfolder named by its level, so two levels with the same name
    // would write to the same path.
    val saveAtPath = s"$savePath/${getLevel(level)}"
    dataset.transform(persistToHDFS(saveAtPath))
  }

}
