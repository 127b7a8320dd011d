/*
 * Merges several ranked product assortments into one per store and category, putting rows from
 * lower-numbered inputs first and re-deriving each product's in-assortment flag from per-category
 * maximum thresholds. load reads the ranked inputs and thresholds, doTransformations unions,
 * deduplicates and re-ranks them, and save writes the result. They share state through the
 * object's fields, so they must run in that order.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.heuristic

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object MergeAssortment extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir: String = setTempDir(this.getClass)
  private var assortmentSize, categoryHierarchyDistDF, maxThresholdsPerCategory, mergedAssortment: DataFrame = _
  private var assortments: Array[DataFrame] = _

  private var productLevel, targetMonth: String = _
  private var categoryLevel, distributionLevel: Array[String] = _

  override def setArguments(): Unit = {
    targetMonth = setArgument("target_month", default = "", args = taskConfigs)
    categoryLevel = setArgument("category_level", INT_CATEGORY_COLUMNS, args = taskConfigs)
    productLevel = setArgument("product_level", ARTICLE_ID, args = taskConfigs)
    distributionLevel = setArgument("distribution_level", Array(STORE_ID), args = taskConfigs)
    // Only article or base article ids are accepted as the product key; any other value fails
    // during argument setup.
    require(Array(ARTICLE_ID, BASE_ARTICLE_ID) contains productLevel)
  }

  def load(): Unit = {
    // the numeric suffix of each input key gives the merge priority of that assortment
    this.assortments = taskConfigs.inputFileNamesDict
      .filter(_._1.toLowerCase.startsWith("merge_assortment_rank_"))
      .map(kv => ParquetToDF.getDF(kv._2).withColumn("merge_rank",lit(kv._1.split("_").last.toInt))).toArray
    // The union below reduces over this array, so at least one ranked input is required.
    require(assortments.nonEmpty)

    // A supplied rank_constraint input takes precedence; otherwise thresholds are derived from
    // assortment sizes and the category hierarchy distribution.
    if (taskConfigs.inputFileNamesDict.keySet.contains("rank_constraint"))
      this.maxThresholdsPerCategory = ParquetToDF.getDF(setInputPath("rank_constraint", args = taskConfigs))
    else {
      this.assortmentSize = ParquetToDF.getDF(setInputPath("assortment_size", args = taskConfigs))
      this.categoryHierarchyDistDF = ParquetToDF.getDF(setInputPath("category_hierarchy_distribution", args = taskConfigs))
      this.maxThresholdsPerCategory = calculateAssortmentMaxThreshold(assortmentSize, categoryHierarchyDistDF,
        distributionLevel, categoryLevel)
    }
  }

  def doTransformations(): Unit = {
    // Every input is projected onto the first input's columns, which include merge_rank, so all
    // inputs must share those columns.
    val allColumns = this.assortments(0).columns
    // Example within one store and category: rank 1 holds X(1) and A(2), and rank 2 holds A(1) and
    // B(2). Ordering gives X=1, A=2, A=3, B=4, dedup drops the second A, and renumbering yields
    // X=1, A=2, B=3.
    mergedAssortment = this.assortments.map(_.select(allColumns.map(col): _*))
      .map(_.filter(col(IN_ASSORTMENT)).drop(MAX_THRESHOLD, IN_ASSORTMENT))
      .reduce(_ union _)
      .withColumn(PREDICTED_RANK,
        row_number().over(Window.partitionBy(STORE_ID, categoryLevel: _*).orderBy(asc("merge_rank"), asc(PREDICTED_RANK))))
      // keep only the best-ranked occurrence of each product
      .withColumn("unique_rank",
        row_number().over(Window.partitionBy(STORE_ID, categoryLevel :+ productLevel: _*).orderBy(asc(PREDICTED_RANK))))
      .filter(col("unique_rank") === 1)
      .drop("unique_rank")
      .withColumn(PREDICTED_RANK,
        row_number().over(Window.partitionBy(STORE_ID, categoryLevel: _*).orderBy(asc(PREDICTED_RANK))))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + "mergedAssortment", df))

    // The inner join drops any store and category without a threshold; with a threshold of 2, B
    // above is flagged out.
    this.mergedAssortment = this.mergedAssortment
      .join(this.maxThresholdsPerCategory, STORE_ID +: categoryLevel)
      .withColumn(IN_ASSORTMENT, col(PREDICTED_RANK) <= col(MAX_THRESHOLD))
      .select(allColumns.map(col): _*)
      .drop("merge_rank")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("merged_assortment", "MergedAssortment", args = taskConfigs),
      this.mergedAssortment.coalesce(100)
    )
    // The temporary persisted copy is removed only after the output is written.
    HdfsUtils.delete(tempDir)
  }

}
