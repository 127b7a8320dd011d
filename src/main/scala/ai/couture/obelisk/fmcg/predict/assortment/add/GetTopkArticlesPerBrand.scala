/*
 * Picks, for each brand, its best-selling articles and attaches them to the brands proposed by
 * candidate inputs. setArguments must run before load and doTransformations, which read the level,
 * date and threshold fields it sets. Sales rows are joined to the item master and persisted, then
 * optionally narrowed to each brand's leading categories, summed per article and ranked. The top
 * ranks are joined on brand to the merged candidates, filtered by minimum amount and quantity, and
 * written out by save.
 */
package ai.couture.obelisk.fmcg.predict.assortment.add

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, collect_set, desc, row_number, sum}
import org.apache.spark.sql.types.StringType

object GetTopkArticlesPerBrand
  extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = Commons.setTempDir(getClass)

  /**
   * Shared state filled in order by load and doTransformations and read by save.
   */
  private var items: DataFrame = _
  private var sales: DataFrame = _
  private var aggCandidates: DataFrame = _
  private var topkArticlesPerBrand: DataFrame = _
  private var topk: Int = _
  private var minCumCategoryThreshold: Double = _
  private var minSalesAmount: Double = _
  private var minQuantitySold: Double = _
  private var startDate: String = _
  private var endDate: String = _
  private var criterion: String = _

  private var level: Array[String] = _
  private var categoryLevel: Array[String] = _

  override def setArguments(): Unit = {
    level = setArgument("level", Array(REGION))
    categoryLevel = setArgument("category_level", Array[String]())
    minCumCategoryThreshold = setArgument("min_cum_category_threshold", 0.1)

    startDate = setArgument("start_date", "none").toLowerCase
    endDate = setArgument("end_date", "none").toLowerCase
    criterion = setArgument("criterion", NET_AMOUNT)
    topk = setArgument("topk", 3)
    minSalesAmount = setArgument("min_sales_amount", 0.0)
    minQuantitySold = setArgument("min_quantity_sold", 0.0)
  }

  override def load(): Unit = {
    // every input whose key starts with "candidate_" is a candidate set, aligned on the level columns
    aggCandidates = taskConfigs.inputFileNamesDict
      .filter { case (key, _) => key.toLowerCase.startsWith("candidate_") }
      .map { case (_, path) =>
        ParquetToDF.getDF(path).transform {
          // Filling in missing level columns lets candidate files with different columns be
          // unioned and grouped on the same level.
          Utils.createEmptyColumns(_, level, level.map((_, StringType)).toMap)
        }.select(BRAND_NAME, ALGORITHM +: level: _*)
      }
      .reduce(UnionFunctions.union(_, _))
      .groupBy(BRAND_NAME, level: _*)
      .agg(collect_set(ALGORITHM) as ALGORITHM)

    sales = ParquetToDF.getDF(setInputPath("sales_master", this.taskConfigs))
      .filter(Commons.nonZeroSalesFilter)
      .transform(Utils.applyDateRangeFilter(startDate, endDate))

    items = ParquetToDF.getDF(setInputPath("item_master", this.taskConfigs))
      .select(ARTICLE_ID, BRAND_NAME +: INT_CATEGORY_COLUMNS: _*)

  }

  override def doTransformations(): Unit = {
    val aggIntBrandSales = sales
      .join(items, Seq(ARTICLE_ID))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "aggIntBrandSales"))

    val topProductsPerBrand = aggIntBrandSales
      .transform(generateTopProductsPerBrand(topk, criterion, Some(categoryLevel), Some(minCumCategoryThreshold)))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "topProductsPerBrand"))

    this.topkArticlesPerBrand = aggCandidates
      .join(topProductsPerBrand, Seq(BRAND_NAME))
      .filter(col(NET_AMOUNT) >= this.minSalesAmount && col(TOTAL_QUANTITY) >= this.minQuantitySold)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("topk_articles_per_brand", "TopkArticlesPerBrand", this.taskConfigs),
      topkArticlesPerBrand)
    // Runs after the write because the persisted intermediates under tempDir feed the output being
    // written.
    HdfsUtils.delete(tempDir)
  }

  private def generateTopProductsPerBrand(topk: Int,
                                          criterion: String,
                                          categoryLevel: Option[Array[String]] = None,
                                          minCumCategoryThreshold: Option[Double] = None)
                                         (data: DataFrame): DataFrame = {
    // criterion must name NET_AMOUNT or TOTAL_QUANTITY, the only measures left after the sums for
    // the ranking window.
    val aggData = categoryLevel match {
      case Some(level) =>
        val candidates = data
          .transform(generateTopCategoriesPerBrand(
            level, criterion, minCumFracThreshold = minCumCategoryThreshold.getOrElse(0.0)))
        data.join(candidates, BRAND_NAME +: level)
          .groupBy(ARTICLE_ID, BRAND_NAME +: level: _*)
          .agg(
            sum(TOTAL_QUANTITY) as TOTAL_QUANTITY,
            sum(NET_AMOUNT) as NET_AMOUNT
          )
      case None =>
        data.groupBy(ARTICLE_ID, BRAND_NAME)
          .agg(sum(TOTAL_QUANTITY) as TOTAL_QUANTITY, sum(NET_AMOUNT) as NET_AMOUNT)
    }

    // Brand is always appended, so head below never sees an empty array.
    val windowColumns = categoryLevel.getOrElse(Array[String]()) :+ BRAND_NAME

    val topkWindow = Window
      .partitionBy(windowColumns.head, windowColumns.tail: _*)
      .orderBy(desc(criterion))

    aggData
      .withColumn("rank", row_number over topkWindow)
      .filter(col("rank") <= topk)
  }

  // keeps the level values per brand whose cumulative share of the criterion reaches the threshold
  private def generateTopCategoriesPerBrand(level: Array[String],
                                            criterion: String,
                                            minCumFracThreshold: Double)
                                           (data: DataFrame): DataFrame = {
    // A zero threshold keeps every (brand, level) combination seen in the data.
    if (minCumFracThreshold == 0.0)
      data.select(BRAND_NAME, level: _*).distinct()
    else {
      val cumSumOrderWindow = Window
        .partitionBy(BRAND_NAME)
        .orderBy(desc(criterion))
        .rowsBetween(Window.unboundedPreceding, Window.currentRow)

      data.groupBy(BRAND_NAME, level: _*)
        .agg(sum(criterion) as criterion)
        .withColumn("sum", sum(criterion) over Window.partitionBy(BRAND_NAME))
        .withColumn("fraction", col(criterion) / col("sum"))
        .drop("sum")
        .withColumn("cum_fraction", sum("fraction") over cumSumOrderWindow)
        .filter(col("cum_fraction") - col("fraction") < minCumFracThreshold)
        .select(BRAND_NAME, level: _*)
    }
  }

}
