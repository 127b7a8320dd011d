/*
 * Reranks content-based similar-item candidates by interaction signals. setArguments reads the
 * feature flags and the column order for reranking. load reads the parquet inputs, builds a
 * catalog-wide discount rank and numbers the candidates by similarity score within each item,
 * group level and store. doTransformations left-joins each rank source onto the candidates, fills
 * missing ranks with LARGE_NUMBER and re-ranks every group by the configured columns, and save
 * writes the result under a condition-named folder. The steps share state only through the
 * object's vars, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.Constants.{PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._

/**
 * This Lego will rerank the similars output from content based models using interactions data
 */
object RerankSimilarsOutputBasedOnInteractionsData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Fills every rank that a left join leaves null. Ranks are sorted ascending, so a filled
   * candidate sorts after any candidate with a smaller real rank in that column.
   */
  val LARGE_NUMBER: Long = 12345678L
  /**
   * Used only as the "condition=" folder suffix in save.
   */
  private var conditionName: String = _
  var normPurchaseInteractionsPerNormViews: DataFrame = _
  var normWishlistPerNormViews: DataFrame = _
  var normGAInteractionsPerNormViews: DataFrame = _
  var similarsoutput_reranked: DataFrame = _
  var retrievedSimilarsOutput: DataFrame = _
  var userLevelCTRUsingSessionLevelGAData: DataFrame = _
  var purchasersPerClickersUsingSessionLevelGAData: DataFrame = _
  var cartersPerClickersUsingSessionLevelGAData: DataFrame = _
  var cartersPerViewersUsingSessionLevelGAData: DataFrame = _
  var purchasersPerViewersUsingSessionLevelGAData: DataFrame = _
  /**
   * Each name must be a column of the joined frame. The optional columns (stockPartitionRank,
   * ratingBasedRank, inventoryBasedRank, UL_NATC_Per_NV_Rank) exist only when their flag is on, so
   * listing one with its flag off makes the window refer to a missing column.
   */
  private var reRankingOrder: Array[String] = _
  var discountDF: DataFrame = _
  var f2StockInfo: DataFrame = _
  var ratingBasedRank: DataFrame = _
  var inventoryBasedRank: DataFrame = _
  /**
   * Each flag decides both whether load reads its input and whether doTransformations joins it, so
   * both methods see the same value.
   */
  private var useInStockF2PartitionRank: Boolean = _
  private var useRatingsRank: Boolean = _
  private var useInventoryRank: Boolean = _
  private var useCartersPerViewers: Boolean = _
  /**
   * Leaves out every optional column, so it works with all flags off. Later columns only break
   * ties in earlier ones, and ContentSimilarityRank comes last. DiscountRank here comes from load:
   * MRP 200 and price 150 give round(50*100/200) = 25. An MRP of 0 or less, or a price above MRP,
   * gives 0. dense_rank then puts the highest discount in the catalog at 1, and equal discounts
   * share a rank.
   */
  private val DEFAULT_RERANKING_ORDER: Array[String] = Array("UL_NP_Per_NV_Rank", "UL_NP_Per_NC_Rank",
    "UL_NATC_Per_NC_Rank", "UL_NC_Per_NV_Rank", "NDP_Per_NV_Rank", "NQTY_Per_NV_Rank", "NATC_Per_NV_Rank",
    "NW_Per_NV_Rank", "NC_Per_NV_Rank", "DiscountRank", "ContentSimilarityRank")

  /**
   * Sets the arguments that are specific for the Lego
   */
  override def setArguments(): Unit = {
    // The default names the folder condition=passedPriceHardFilter.
    conditionName = setArgument("condition_name", "passedPriceHardFilter")
    useInStockF2PartitionRank = setArgument("use_in_stock_f2", false)
    useRatingsRank = setArgument("use_ratings_rank", false)
    useInventoryRank = setArgument("use_inventory_rank", false)
    useCartersPerViewers = setArgument("use_carters_per_viewers", false)
    val defaultOrder = DEFAULT_RERANKING_ORDER
    reRankingOrder = setArgument("re_ranking_order", defaultOrder)
    // rank() needs an ordered window, so at least one column is required. A repeated column would
    // only sort on the same key twice, and it is rejected.
    require(reRankingOrder.nonEmpty, "Parameter `reRankingOrder` must not be empty.")
    require(reRankingOrder.length == reRankingOrder.distinct.length, "Parameter `reRankingOrder` must have distinct values.")
  }

  /**
   * This method will load the dataframes required for the Lego to start execution
   */
  override def load(): Unit = {
    // discount percentage for each ItemId along with the discount ranking
    discountDF = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRICE, STANDARD_COL_NAMES.MRP)
      .distinct()
      .withColumn(STANDARD_COL_NAMES.DISCOUNT, when(col(STANDARD_COL_NAMES.MRP) <= lit(0.0) ||
        col(STANDARD_COL_NAMES.MRP) < col(STANDARD_COL_NAMES.PRICE), 0.0)
        .otherwise(round(((col(STANDARD_COL_NAMES.MRP) - col(STANDARD_COL_NAMES.PRICE)) * 100.0) / col(STANDARD_COL_NAMES.MRP))
          .cast(IntegerType)))
      .withColumn("DiscountRank", dense_rank().over(Window.partitionBy().orderBy(col(STANDARD_COL_NAMES.DISCOUNT).desc_nulls_last)))
      .select(STANDARD_COL_NAMES.ITEM_ID, "DiscountRank")
      .distinct()
      .persist()

    // interactions per similar item id
    normPurchaseInteractionsPerNormViews = ParquetToDF.getDF(setInputPath("norm_purchase_interactions_per_norm_views_path", taskConfigs))
    normWishlistPerNormViews = ParquetToDF.getDF(setInputPath("norm_wishlist_per_norm_views_path", taskConfigs))
    normGAInteractionsPerNormViews = ParquetToDF.getDF(setInputPath("norm_ga_interactions_per_norm_views_path", taskConfigs))

    // row_number gives distinct numbers even when scores tie. For example, scores 0.9, 0.8 and 0.8
    // for one item, group and store become 1, 2 and 3, and the tie order is not fixed. The group
    // level is cast to string before partitioning and is later reused as a partition key.
    retrievedSimilarsOutput = ParquetToDF.getDF(setInputPath("retrieved_similarsoutput", taskConfigs))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
        STANDARD_COL_NAMES.SIMILARITY_SCORE, STANDARD_COL_NAMES.SCORE_TYPE, "mapped_store", "priceBucketIndex", "priceBucketRange")
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) cast StringType)
      .withColumn("ContentSimilarityRank", row_number().over(Window.orderBy(desc(STANDARD_COL_NAMES.SIMILARITY_SCORE))
        .partitionBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "mapped_store")))
    // user level CTR, essentially clicks per views
    userLevelCTRUsingSessionLevelGAData = ParquetToDF.getDF(setInputPath("user_level_CTR_using_session_level_GA_data", taskConfigs))

    // user level purchasers per clickers
    purchasersPerClickersUsingSessionLevelGAData = ParquetToDF.getDF(setInputPath("user_level_purchasers_per_clickers_using_session_level_GA_data", taskConfigs))

    // user level purchasers per viewers
    purchasersPerViewersUsingSessionLevelGAData = ParquetToDF.getDF(setInputPath("user_level_purchasers_per_viewers_using_session_level_GA_data", taskConfigs))

    // user level carters per clickers
    cartersPerClickersUsingSessionLevelGAData = ParquetToDF.getDF(setInputPath("user_level_carters_per_clickers_using_session_level_GA_data", taskConfigs))

    // Renaming ItemId to the similar-item column makes the later join match the candidate, not the
    // source item. The ratings and inventory inputs below get the same rename.
    if (useInStockF2PartitionRank) {
      f2StockInfo = ParquetToDF.getDF(setInputPath("in_stock_f2_partition_rank", taskConfigs))
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "stockPartitionRank")
    }

    if (useRatingsRank) {
      ratingBasedRank = ParquetToDF.getDF(setInputPath("rating_based_rank", taskConfigs))
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "ratingBasedRank")
    }

    if (useInventoryRank) {
      inventoryBasedRank = ParquetToDF.getDF(setInputPath("inventory_based_rank", taskConfigs))
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "inventoryBasedRank")
    }

    // Only loaded when the flag is set; otherwise this frame stays null and doTransformations
    // never touches it.
    if (useCartersPerViewers) {
      // user level carters per viewers
      cartersPerViewersUsingSessionLevelGAData = ParquetToDF.getDF(setInputPath("user_level_carters_per_viewers_using_session_level_GA_data", taskConfigs))
    }
  }

  /**
   * This method includes all the business logic transformations on the dataframes
   */
  override def doTransformations(): Unit = {
    // The first four sources are pair-level and join on both item and similar item. The
    // normalized-interaction and discount sources are item-level: their ItemId is renamed to the
    // similar-item id and they join on that alone. Each left join keeps the candidate rows, and
    // the fill right after it replaces null ranks with LARGE_NUMBER before the next join.
    similarsoutput_reranked = retrievedSimilarsOutput
      .join(purchasersPerViewersUsingSessionLevelGAData
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NP_Per_NV_Rank"), Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("UL_NP_Per_NV_Rank"))
      .join(purchasersPerClickersUsingSessionLevelGAData
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NP_Per_NC_Rank"), Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("UL_NP_Per_NC_Rank"))
      .join(cartersPerClickersUsingSessionLevelGAData
        .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NATC_Per_NC_Rank"), Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("UL_NATC_Per_NC_Rank"))
      .join(userLevelCTRUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NC_Per_NV_Rank"),
        Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("UL_NC_Per_NV_Rank"))
      .join(normPurchaseInteractionsPerNormViews.withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"), Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"))
      .join(normWishlistPerNormViews.withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "NW_Per_NV_Rank"), Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("NW_Per_NV_Rank"))
      .join(normGAInteractionsPerNormViews.withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "NATC_Per_NV_Rank", "NC_Per_NV_Rank"), Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("NATC_Per_NV_Rank", "NC_Per_NV_Rank"))
      .join(discountDF.withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .select(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "DiscountRank"), Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .na.fill(LARGE_NUMBER, Seq("DiscountRank"))

    // These joins add the optional rank columns. Only columns added here can appear in a custom
    // reRankingOrder.
    if (useInStockF2PartitionRank) {
      similarsoutput_reranked = similarsoutput_reranked
        .join(f2StockInfo, Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
        .na.fill(LARGE_NUMBER, Seq("stockPartitionRank"))
    }
    if(useRatingsRank){
      similarsoutput_reranked = similarsoutput_reranked
        .join(ratingBasedRank, Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
        .na.fill(LARGE_NUMBER, Seq("ratingBasedRank"))
    }
    if(useInventoryRank){
      similarsoutput_reranked = similarsoutput_reranked
        .join(inventoryBasedRank, Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
        .na.fill(LARGE_NUMBER, Seq("inventoryBasedRank"))
    }
    if(useCartersPerViewers){
      similarsoutput_reranked = similarsoutput_reranked
        .join(cartersPerViewersUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NATC_Per_NV_Rank"),
          Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
        .na.fill(LARGE_NUMBER, Seq("UL_NATC_Per_NV_Rank"))
    }
    // Partitions on the same item, group level and store keys as ContentSimilarityRank, so both
    // ranks count within one candidate list. Each column in reRankingOrder sorts ascending, so
    // rank 1 in the first column wins and later columns settle ties.
    val final_reranking_window = Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
      STANDARD_COL_NAMES.ITEM_ID, "mapped_store").orderBy(reRankingOrder.toSeq.map(col): _*)

    // rank() gives candidates that are equal on every order column the same value and skips the
    // next ones. For example, two candidates tied at 1 are followed by 3. Only the listed columns
    // are kept, so the intermediate rank columns are dropped.
    similarsoutput_reranked = similarsoutput_reranked.withColumn("interactionbased_rank", rank().over(final_reranking_window))
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.SIMILARITY_SCORE, "interactionbased_rank", "ContentSimilarityRank", "mapped_store", "priceBucketIndex", "priceBucketRange", "scoretype")
  }

  /**
   * This method will save all the data frames that are generated as output from the lego
   */
  override def save(): Unit = {
    // With the default argument the result is written to the configured output path plus
    // "/condition=passedPriceHardFilter".
    DFToParquet.putDF(setOutputPath("interactionbased_similars_output_path", "rerankedSimilarsPath", taskConfigs) +
      "/condition=" + conditionName, similarsoutput_reranked)
  }
}
