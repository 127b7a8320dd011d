/*
 * Builds, for each store, the list of recommended articles that the store's assortment does not
 * carry. Top-k articles per brand, keyed by region and optionally by store, are spread to every
 * store in their region, using only stores that appear in the assortment. The distinct rows are
 * persisted to a temporary HDFS directory. Store-article pairs found in the assortment are then
 * dropped, and item category columns are added. save writes the frame built by doTransformations
 * and then deletes that temporary directory, so it must run after it.
 */
package ai.couture.obelisk.fmcg.predict.assortment.add

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.utils.Commons.{loadAssortmentDF, setTempDir}
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.functions.{broadcast, col, when}
import org.apache.spark.sql.DataFrame

object FilterProductsNotInAssortment extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = setTempDir(this.getClass)

  private var assortment: DataFrame = _
  private var items: DataFrame = _
  private var stores: DataFrame = _
  private var topkArticlesPerBrand: DataFrame = _
  private var articlesNotInAssortment: DataFrame = _

  // Arguments
  private var startDate: String = _
  private var endDate: String = _
  private var assortmentIsInventory: Boolean = _
  private var filterNonZeroInventory: Boolean = _

  private var level: Array[String] = _

  override def setArguments(): Unit = {
    level = setArgument("level", Array(REGION))(implicitly, taskConfigs)
    startDate = setArgument("start_date", "none")(implicitly, taskConfigs).toLowerCase
    endDate = setArgument("end_date", "none")(implicitly, taskConfigs).toLowerCase
    assortmentIsInventory = setArgument("assortment_is_inventory", false)(implicitly, taskConfigs)
    filterNonZeroInventory = setArgument("filter_non_zero_inventory", false)(implicitly, taskConfigs)
    // Any level other than REGION or STORE_ID makes require throw IllegalArgumentException.
    require(level.toSet.subsetOf(Set(REGION, STORE_ID)))
  }

  override def load(): Unit = {
    topkArticlesPerBrand = ParquetToDF.getDF(setInputPath("topk_articles_per_brand", taskConfigs))

    assortment = loadAssortmentDF(
      setInputPath("assortment", taskConfigs),
      assortmentIsInventory, filterNonZeroInventory,
      startDate, endDate
    ).select(STORE_ID, ARTICLE_ID)

    stores = ParquetToDF.getDF(setInputPath("store_master", taskConfigs))
      .select(STORE_ID, REGION)
      .join(broadcast(assortment.select(STORE_ID).distinct), Seq(STORE_ID))
    items = ParquetToDF.getDF(setInputPath("item_master", taskConfigs))
      .select(ARTICLE_ID, INT_CATEGORY_COLUMNS: _*)
  }

  override def doTransformations(): Unit = {
    val selectColumns = Array(REGION, STORE_ID, ARTICLE_ID, BRAND_NAME, NET_AMOUNT, TOTAL_QUANTITY, "rank", ALGORITHM)

    var storeLevelRecommDF = if (level contains STORE_ID) {
      assert(topkArticlesPerBrand.columns contains STORE_ID)
      // Renaming keeps these store IDs apart from the recommendations' own STORE_ID. A null store
      // ID takes each store of its region: region R with stores S1 and S2 yields rows for S1 and
      // S2. A row already set to S1 appears twice and is collapsed by the distinct below.
      stores = stores.toDF(STORE_ID + "_1", REGION)
      topkArticlesPerBrand.join(stores, Seq(REGION))
        .withColumn(STORE_ID, when(col(STORE_ID).isNull, col(STORE_ID + "_1")).otherwise(col(STORE_ID)))
    } else topkArticlesPerBrand.join(stores, Seq(REGION))

    storeLevelRecommDF = storeLevelRecommDF
      .select(selectColumns.head, selectColumns.tail: _*)
      .distinct().transform(df => DataFrameUtil.persistToHDFS(s"${tempDir}storeLevelRecommDF", df))

    articlesNotInAssortment = storeLevelRecommDF
      .join(assortment, Seq(STORE_ID, ARTICLE_ID), "left_anti")
      .join(items, Seq(ARTICLE_ID), "left")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("articles_notin_assortment", "ArticlesNotInAssortment", taskConfigs),
      articlesNotInAssortment)
    HdfsUtils.delete(tempDir)
  }
}
