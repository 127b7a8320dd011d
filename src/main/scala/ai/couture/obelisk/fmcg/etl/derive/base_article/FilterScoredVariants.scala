/*
 * Groups articles into base articles and writes a base item master. load reads scored article-name
 * pairs and a distinct id/name list of items. doTransformations drops some pairs, links the rest
 * transitively into variant groups, and adds groups for 12-character ids. It then adds one
 * singleton group for every article still left over. save writes the result and removes the temp
 * directory. The three methods share state through the private vars, so they must run in the order
 * load, doTransformations, save.
 */
package ai.couture.obelisk.fmcg.etl.derive.base_article

import ai.couture.obelisk.Utils.mergeTransitiveMaps
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants._
import ai.couture.obelisk.fmcg.utils.Commons.setTempDir
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, functions}

object FilterScoredVariants extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir = setTempDir(this.getClass)
  /**
   * These stay null until load and doTransformations assign them.
   */
  private var scoredVariants: DataFrame = _
  private var items: DataFrame = _
  private var baseItems: DataFrame = _

  /**
   * Nothing to parse here, because paths come from the named keys passed to setInputPath and
   * setOutputPath.
   */
  override def setArguments(): Unit = {
  }

  def load(): Unit = {
    scoredVariants = ParquetToDF.getDF(setInputPath("scored_variants"))
    items = ParquetToDF.getDF(setInputPath("items_data"))
      .select(STANDARD_COL_NAMES.ARTICLE_ID, STANDARD_COL_NAMES.ARTICLE_NAME)
      .distinct()
      .transform(df =>
        DataFrameUtil.persistToHDFS(tempDir + "items")(df))
  }

  def doTransformations(): Unit = {
    val filteredVariants =
      // Scala's && binds tighter than ||, so the lcs test pairs with jaro_winkler >= 0.89. A pair
      // is dropped only when all three hold: some similarity test passes, is_only_one_empty is
      // false, and exactly one name contains "pure". Every other pair is kept.
      scoredVariants
        .filter(!((
          col("score_jaro_winkler").>=(0.92) ||
            col("score_reverse_jaro_winkler").>=(0.92) ||
            col("score_levenshtein").>=(-2) ||
            col("score_lcs").between(0.99, 1.1) && col("score_jaro_winkler").>=(0.89) ||
            col("is_same_tokens"))
          && !col("is_only_one_empty")
          /* Filtering out if one of them has pure and other doesn't */
          && ((col(s"a_${STANDARD_COL_NAMES.ARTICLE_NAME}").contains("pure")
          && !col(s"b_${STANDARD_COL_NAMES.ARTICLE_NAME}").contains("pure"))
          || (!col(s"a_${STANDARD_COL_NAMES.ARTICLE_NAME}").contains("pure")
          && col(s"b_${STANDARD_COL_NAMES.ARTICLE_NAME}").contains("pure")))
        ))
        .transform(DataFrameUtil.persistToHDFS(tempDir + "filteredVariants"))

    // Distinct a/b id pairs go to mergeTransitiveMaps with 10, the two id column names and
    // tempDir.
    val transitivitySolvedDF = filteredVariants
      .select(s"a_${STANDARD_COL_NAMES.ARTICLE_ID}",
        s"b_${STANDARD_COL_NAMES.ARTICLE_ID}")
      .distinct()
      .transform(DataFrameUtil.persistToHDFS(tempDir + "TransitivityUnSolvedDF"))
      .transform(mergeTransitiveMaps(10,
        s"a_${STANDARD_COL_NAMES.ARTICLE_ID}",
        s"b_${STANDARD_COL_NAMES.ARTICLE_ID}",
        Option(tempDir)))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "TransitivitySolvedDF"))

    // Each a id's sorted set of b ids becomes a group, and identical sets collapse through
    // dropDuplicates. The row_number base id comes from a window with no partition, which runs in
    // a single partition. That value is replaced later, where the id is set from the first
    // variant. explode_outer then gives one row per variant, and the left join adds names.
    baseItems = transitivitySolvedDF
      .groupBy(s"a_${STANDARD_COL_NAMES.ARTICLE_ID}")
      .agg(functions.collect_set(s"b_${STANDARD_COL_NAMES.ARTICLE_ID}")
        .as(STANDARD_COL_NAMES.VARIANTS))
      .withColumn(STANDARD_COL_NAMES.VARIANTS,
        sort_array(col(STANDARD_COL_NAMES.VARIANTS)))
      .drop(s"a_${STANDARD_COL_NAMES.ARTICLE_ID}")
      .dropDuplicates(Seq(STANDARD_COL_NAMES.VARIANTS))
      .withColumn(STANDARD_COL_NAMES.TOTAL_VARIANTS,
        functions.size(col(STANDARD_COL_NAMES.VARIANTS)))
      .withColumn(STANDARD_COL_NAMES.BASE_ARTICLE_ID, row_number()
        .over(Window.orderBy(functions
          .size(col(STANDARD_COL_NAMES.VARIANTS)).desc_nulls_last)))
      .withColumn(STANDARD_COL_NAMES.ARTICLE_ID,
        explode_outer(col(STANDARD_COL_NAMES.VARIANTS)))
      .join(items, Seq(STANDARD_COL_NAMES.ARTICLE_ID), "left")
      .transform(DataFrameUtil.persistToHDFS(tempDir + "baseItems"))

    /** Taking liveSmart Articles out and adding them in final base item master */
    val livesmartVariants = items
      .filter(length(col(STANDARD_COL_NAMES.ARTICLE_ID)) === 12)
      .withColumn(STANDARD_COL_NAMES.BASE_ARTICLE_ID,
        concat(lit("b#"), substring(col(STANDARD_COL_NAMES.ARTICLE_ID), 0, 9)))
      .groupBy(STANDARD_COL_NAMES.BASE_ARTICLE_ID)
      .agg(functions.collect_set(STANDARD_COL_NAMES.ARTICLE_ID)
        .as(STANDARD_COL_NAMES.VARIANTS))
      .withColumn(STANDARD_COL_NAMES.VARIANTS,
        sort_array(col(STANDARD_COL_NAMES.VARIANTS)))
      .withColumn(STANDARD_COL_NAMES.ARTICLE_ID,
        explode_outer(col(STANDARD_COL_NAMES.VARIANTS)))
      .withColumn(STANDARD_COL_NAMES.TOTAL_VARIANTS,
        functions.size(col(STANDARD_COL_NAMES.VARIANTS)))
      .join(items, Seq(STANDARD_COL_NAMES.ARTICLE_ID), "left")
      .transform(DataFrameUtil.persistToHDFS(tempDir + "livesmartVariants"))

    // The base id becomes "b#" plus the smallest sorted variant. For example, [A2, A7] gives
    // "b#A2".
    baseItems = baseItems.withColumn(STANDARD_COL_NAMES.BASE_ARTICLE_ID,
      concat(lit("b#"),
        col(STANDARD_COL_NAMES.VARIANTS)(0)))
      .transform(union(_, livesmartVariants))
      .select(STANDARD_COL_NAMES.BASE_ARTICLE_ID,
        STANDARD_COL_NAMES.ARTICLE_ID,
        STANDARD_COL_NAMES.ARTICLE_NAME,
        STANDARD_COL_NAMES.VARIANTS,
        STANDARD_COL_NAMES.TOTAL_VARIANTS)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "baseItems_union"))

    /**
     * Articles removed because of variants to items data to generate rest
     * of the basearticles
     */
    val missingBaseItems = items.select(STANDARD_COL_NAMES.ARTICLE_ID)
      .except(baseItems.select(STANDARD_COL_NAMES.ARTICLE_ID))
      .join(items, Seq(STANDARD_COL_NAMES.ARTICLE_ID), "left")
      .withColumn(STANDARD_COL_NAMES.VARIANTS,
        array(col(STANDARD_COL_NAMES.ARTICLE_ID)))
      .withColumn(STANDARD_COL_NAMES.TOTAL_VARIANTS,
        functions.size(col(STANDARD_COL_NAMES.VARIANTS)))
      .withColumn(STANDARD_COL_NAMES.BASE_ARTICLE_ID,
        concat(lit("b#"), col(STANDARD_COL_NAMES.VARIANTS)(0)))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "missingBaseItems"))

    baseItems = baseItems.transform(union(_, missingBaseItems))

    // countDistinct catches an article mapped to two base ids, and count2 catches the same article
    // appearing in two rows. The count runs the whole plan, and any failure throws an
    // AssertionError.
    assert(baseItems.groupBy(STANDARD_COL_NAMES.ARTICLE_ID)
      .agg(functions.countDistinct(STANDARD_COL_NAMES.BASE_ARTICLE_ID)
        .as("count"), functions.count("*").as("count2"))
      .filter(col("count").>(1) || col("count2").>(1)).count() == 0,
      "article_id to base_article_id map must be one-to-one")
  }
  def save(): Unit ={
    DFToParquet.putDF(setOutputPath("base_item_master",
      "BaseItemMaster"), baseItems.repartition(100))
    // This runs after the write, so the temp copies are removed only once the output exists.
    HdfsUtils.delete(tempDir)
  }
}
