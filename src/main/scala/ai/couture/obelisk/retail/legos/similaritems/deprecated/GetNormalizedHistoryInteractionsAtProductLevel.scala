/*
 * Builds ranking features for base and similar product pairs, and for single products, from
 * session-level widget data, GA cohort visibility totals, checkout interactions and wishlist
 * records, each limited to a configurable date window. setArguments fills the window bounds and
 * thresholds, load reads and aggregates the four sources, doTransformations derives normalized
 * counts and dense ranks, and save writes only id and rank columns. The methods share state
 * through the object's vars, so they must run in that order. Pair-level intermediates are written
 * to and reread from a randomly named scratch folder that save removes at the end. Pair counts are
 * scaled against the best similar product of the same base product, while product totals are
 * scaled against the maximum over all products.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants.{DB_PRODUCT_INTERACTIONS_PATH, GA_COHORT_VISIBILITY_LEGOS, PROCESSED_WISHLIST_PATH}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF, ArgumentsSetterUtils}
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDate
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars.SimilarsINIT
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Random.alphanumeric

/***
 * This task computes interactions across multiple dimensions at base product and similar product pairs, using sessions
 * in which a base and a similar product are both present, along with normalized product level interactions.
 */
object GetNormalizedHistoryInteractionsAtProductLevel extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Subtracted from a normalized value in every ratio denominator below; those values are at most
   * 1, so with the default 2 each denominator stays between 1 and 2 and shrinks as the normalized
   * view or click share grows.
   */
  var NORM_CONSTANT: Double = _                          // see the usage; only required in an intermediate step
  /**
   * Minimum distinct visitors a pair needs at each funnel stage to be kept; with the default 2, a
   * pair seen by a single visitor is dropped. The bounds apply before normalization, so they also
   * decide which pairs can set the per-base maximum.
   */
  var NUM_DISTINCT_USERS_THAT_PURCHASE_LOWER_BOUND: Double = _
  var NUM_DISTINCT_USERS_THAT_ATC_LOWER_BOUND: Double = _
  var NUM_DISTINCT_USERS_THAT_CLICK_LOWER_BOUND: Double = _
  var NUM_DISTINCT_USERS_THAT_VIEW_LOWER_BOUND: Double = _

  /**
   * Per-product aggregates filled by load. gaVisibilityCohort, interactionsDB and wishlistData are
   * persisted because doTransformations scans each twice: once for its global maximum and once for
   * the cross join.
   */
  var gaVisibilityCohort: DataFrame = _
  var interactionsDB: DataFrame = _
  var wishlistData: DataFrame = _
  var maxGAInteractions: DataFrame = _
  var normalizedGAInteractions: DataFrame = _
  var maxPurchasers: DataFrame = _
  var normalizedSalesInteractions: DataFrame = _
  var maxWishlist: DataFrame = _
  var normalizedWishlist: DataFrame = _

  /**
   * Product-level results of doTransformations, each holding dense ranks computed over all
   * products at once.
   */
  var normPurchaseInteractionsPerNormViews: DataFrame = _
  var normWishlistPerNormViews: DataFrame = _
  var normGAInteractionsPerNormViews: DataFrame = _

  /**
   * Pair-level intermediates. After each one is written under tempDir, it is reassigned to its
   * reread parquet copy.
   */
  var distinctUsersThatViewedProductPairs: DataFrame = _
  var distinctUsersThatClickedProductPairs: DataFrame = _
  var maxDistinctUsersThatViewedSimilarProductForBaseProduct: DataFrame = _
  var maxDistinctUsersThatClickedSimilarProductForBaseProduct: DataFrame = _
  var relevantSessionLevelGAData: DataFrame = _
  var normalizedDistinctUsersThatViewedSimilarProductForBaseProduct: DataFrame = _
  var normalizedDistinctUsersThatClickedSimilarProductForBaseProduct: DataFrame = _
  var userLevelCTRUsingSessionLevelGAData: DataFrame = _
  var relevantSessionLevelGADataWithATCAndPurchaseInfo: DataFrame = _
  var distinctUsersThatPurchasedProductPairs: DataFrame = _
  var maxDistinctUsersThatPurchasedSimilarProductForBaseProduct: DataFrame = _
  var normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct: DataFrame = _
  var distinctUsersThatATCProductPairs: DataFrame = _
  var maxDistinctUsersThatATCSimilarProductForBaseProduct: DataFrame = _
  var normalizedDistinctUsersThatATCSimilarProductForBaseProduct: DataFrame = _
  var purchasersPerClickersUsingSessionLevelGAData: DataFrame = _
  var cartersPerClickersUsingSessionLevelGAData: DataFrame = _
  var purchasersPerViewersUsingSessionLevelGAData: DataFrame = _

  /**
   * Window bounds as yyyy-MM-dd strings, set by setArguments and compared as strings against DATE
   * columns and folder names.
   */
  var oldGaDate: String = _
  var oldPurchaseDate: String = _
  var oldWishlistDate: String = _
  var currDagRunDate: String = _
  var usePlatformLevelGAData: Boolean = _

  /**
   * Evaluated once, when the object initialises. The random 10-character suffix gives each run its
   * own scratch folder for the write-and-reread steps.
   */
  val tempDir = s"/data/ecomm/storefront/processed/b2cSimilars/temp/${alphanumeric.take(10).mkString}"

  /**
   * Distinct visitor counts per pair. The MAX names hold their per-base-product maxima and the
   * NORM names hold count divided by that maximum; the same naming repeats for all four funnel
   * stages.
   */
  val NUM_DISTINCT_USERS_THAT_VIEWED = "numDistinctUsersThatViewed"
  val NUM_DISTINCT_USERS_THAT_CLICKED = "numDistinctUsersThatClicked"
  val NUM_DISTINCT_USERS_THAT_ATC = "numDistinctUsersThatATC"
  val NUM_DISTINCT_USERS_THAT_PURCHASED = "numDistinctUsersThatPurchased"

  val MAX_DISTINCT_USERS_THAT_VIEWED = "maxDistinctUsersThatViewed"
  val MAX_DISTINCT_USERS_THAT_CLICKED = "maxDistinctUsersThatClicked"
  val MAX_DISTINCT_USERS_THAT_ATC = "maxDistinctUsersThatATC"
  val MAX_DISTINCT_USERS_THAT_PURCHASED = "maxDistinctUsersThatPurchased"

  val NORM_DISTINCT_USERS_THAT_VIEWED = "normDistinctUsersThatViewed"
  val NORM_DISTINCT_USERS_THAT_CLICKED = "normDistinctUsersThatClicked"
  val NORM_DISTINCT_USERS_THAT_ATC = "normDistinctUsersThatATC"
  val NORM_DISTINCT_USERS_THAT_PURCHASED = "normDistinctUsersThatPurchased"

  /**
   * Per-session flag columns. views and clicks are taken as read from the source, while atcs and
   * purchases are derived in load as 0 or 1.
   */
  val SESSION_VIEWS = "views"
  val SESSION_CLICKS = "clicks"
  val SESSION_ATC = "atcs"
  val SESSION_PURCHASES = "purchases"

  /**
   * Must run before load and doTransformations, because they read the date bounds and thresholds
   * assigned here.
   */
  override def setArguments(): Unit = {
    // The three sources can use window lengths that differ from each other; each lower bound is
    // kept in yyyy-MM-dd form to match the string comparisons used later.
    oldGaDate = getOldDate(setArgument("num_days_ga_data", 7), "yyyy-MM-dd")
    oldPurchaseDate = getOldDate(setArgument("num_days_purchase_data", 7), "yyyy-MM-dd")
    oldWishlistDate = getOldDate(setArgument("num_days_wishlist_data", 7), "yyyy-MM-dd")

    NORM_CONSTANT = setArgument("normalizing_constant", 2.0d)
    NUM_DISTINCT_USERS_THAT_PURCHASE_LOWER_BOUND = setArgument("num_distinct_users_that_purchase_lower_bound", 2.0d)
    NUM_DISTINCT_USERS_THAT_ATC_LOWER_BOUND = setArgument("num_distinct_users_that_atc_lower_bound", 2.0d)
    NUM_DISTINCT_USERS_THAT_CLICK_LOWER_BOUND = setArgument("num_distinct_users_that_click_lower_bound", 2.0d)
    NUM_DISTINCT_USERS_THAT_VIEW_LOWER_BOUND = setArgument("num_distinct_users_that_view_lower_bound", 2.0d)

    // Upper bound shared by all three date windows and by the folder filter in
    // readRespectiveDateFolders.
    currDagRunDate = setArgument("currdate", HdfsUtils.getObject(SimilarsINIT).toString)
    usePlatformLevelGAData = setArgument("use_platform_level_GA_data", false)
  }

  /**
   * Lists the children of basePath and skips the _SUCCESS marker. It keeps a folder only if the
   * text after its last slash has the form key=value with value inside [from_date, to_date]. The
   * comparison is on strings, which matches date order for zero-padded yyyy-MM-dd values. Every
   * remaining child must contain =, because split("=")(1) throws otherwise.
   */
  def readRespectiveDateFolders(basePath: String, from_date: String = "", to_date: String = ""): Array[String] = {
    HdfsUtils.getListOfFiles(basePath)
      .filterNot(_.getName == "_SUCCESS")
      .map(_.toString)
      .filter { folder_path =>
        val date = folder_path.split("/").last.split("=")(1)
        date >= from_date && date <= to_date
      }
  }

  def load(): Unit = {

    // Both branches yield one row per product with the columns Purchases, ATCs, PDPClicks and
    // PLPViews, so later steps read the same names whichever source usePlatformLevelGAData
    // selects.
    gaVisibilityCohort = if(usePlatformLevelGAData) {
      ParquetToDF.getDF("/data/ecomm/storefront/processed/GaCohortVisibility")
        .filter(col(DATE) >= oldGaDate && col(DATE) <= currDagRunDate)
        .withColumn("PDPClicks"
                    , greatest("product_list_clicks_platform", "product_detail_views")
        )
        .groupBy(PRODUCTID)
        .agg(sum("product_purchase").as("Purchases")
             , sum("product_adds_to_cart").as("ATCs")
             , sum("PDPClicks").as("PDPClicks")
             , sum("product_list_views_platform").as("PLPViews")
        )
        .withColumnRenamed(PRODUCTID, ITEM_ID)
        .persist()
    }
    else {
      ParquetToDF.getDF(GA_COHORT_VISIBILITY_LEGOS)
        .filter(col(DATE) >= oldGaDate && col(DATE) <= currDagRunDate)
        .groupBy(PRODUCTID)
        .agg(sum(CheckoutsPerDay).as("Purchases")
             , sum(TotalAddToCartPerDay).as("ATCs")
             , sum(PDPCountPerDay).as("PDPClicks")
             , sum(PLPViewsPerDay).as("PLPViews")
        )
        .withColumnRenamed(PRODUCTID, ITEM_ID)
        .persist()
    }

    // Pair-level session rows for the GA window, read only from folders inside it. The ATC and
    // purchase flags are 1 when either the click-attributed or the impression-attributed flag is
    // true, and a null flag yields 0. distinct leaves each visitor, pair and flag combination
    // once.
    relevantSessionLevelGADataWithATCAndPurchaseInfo = ParquetToDF
      .getDFValidFiles(readRespectiveDateFolders("/data/ecomm/storefront/processed/ga/b2cSimilarsWidgetClicksViewsRespectiveATCsPurchasesInteractionsAndroid", oldGaDate, currDagRunDate))
      .withColumnRenamed("productId", ITEM_ID)
      .withColumnRenamed("similarProductId", SIMILAR_ITEM_ID)
      .withColumn(SESSION_ATC, when(col("isClickedToATC") === true || col("isImpressionToATC") === true, 1).otherwise(0))
      .withColumn(SESSION_PURCHASES, when(col("isClickedToPurchase") === true || col("isImpressionToPurchase") === true, 1).otherwise(0))
      .select("fullVisitorId", ITEM_ID, SIMILAR_ITEM_ID, SESSION_VIEWS, SESSION_CLICKS, SESSION_ATC, SESSION_PURCHASES)
      .distinct()
    // Writing and rereading materialises the result and cuts its lineage, so the four funnel
    // stages below read parquet files instead of rescanning and re-deduplicating the source
    // folders.
    DFToParquet.putDF(s"$tempDir/relevantSessionLevelGADataWithATCAndPurchaseInfo", relevantSessionLevelGADataWithATCAndPurchaseInfo)
    relevantSessionLevelGADataWithATCAndPurchaseInfo = ParquetToDF.getDF(s"$tempDir/relevantSessionLevelGADataWithATCAndPurchaseInfo")

    // Per-product checkout stats. A row counts only if user, product and date are set, the event
    // equals checkout ignoring case, and quantity and booked revenue are positive. A user buying 3
    // units twice adds 1 to TotalDistinctPurchasers and 6 to TotalQuantity.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(DATE) >= oldPurchaseDate && col(DATE) <= currDagRunDate)
      .filter(
        col(USERID).isNotNull
          && col(PRODUCTID).isNotNull
          && col(DATE).isNotNull
          && lower(col(EVENT)) === "checkout"
      )
      .where(col(QUANTITY) > 0 && col(BOOKED_REV) > 0)
      .select(USERID, PRODUCTID, QUANTITY)
      .groupBy(PRODUCTID)
      .agg(
        countDistinct(USERID).as("TotalDistinctPurchasers")
        , sum(QUANTITY).as("TotalQuantity")
      )
      .withColumnRenamed(PRODUCTID, ITEM_ID)
      .persist()

    // count skips null wishlistid values, so rows without an id add nothing to TotalWishlistCount.
    wishlistData = ParquetToDF.getDF(PROCESSED_WISHLIST_PATH)
      .filter(col(DATE) >= oldWishlistDate && col(DATE) <= currDagRunDate)
      .groupBy(PRODUCTID)
      .agg(count("wishlistid").as("TotalWishlistCount"))
      .withColumnRenamed(PRODUCTID, ITEM_ID)
      .persist()
  }

  /**
   * Needs load to have run. Each funnel stage repeats one pattern: count distinct visitors per
   * pair, drop pairs under the stage bound, take the maximum per base product, and divide by it.
   * The stage results are then paired up and ranked per base product.
   */
  override def doTransformations(): Unit = {
    // Purchase stage: only rows whose purchase flag is set, counted once per distinct
    // fullVisitorId for each pair.
    distinctUsersThatPurchasedProductPairs = relevantSessionLevelGADataWithATCAndPurchaseInfo
      .where(col(SESSION_PURCHASES) > 0)
      .groupBy(ITEM_ID, SIMILAR_ITEM_ID)
      .agg(
        countDistinct(col("fullVisitorId")).alias(NUM_DISTINCT_USERS_THAT_PURCHASED)
      )
      .where(col(NUM_DISTINCT_USERS_THAT_PURCHASED) >= lit(NUM_DISTINCT_USERS_THAT_PURCHASE_LOWER_BOUND))
    DFToParquet.putDF(s"$tempDir/distinctUsersThatPurchasedProductPairs", distinctUsersThatPurchasedProductPairs)
    distinctUsersThatPurchasedProductPairs = ParquetToDF.getDF(s"$tempDir/distinctUsersThatPurchasedProductPairs")

    // The maximum covers only pairs that passed the bound, so a dropped pair never sets the scale.
    maxDistinctUsersThatPurchasedSimilarProductForBaseProduct = distinctUsersThatPurchasedProductPairs
      .groupBy(ITEM_ID)
      .agg(max(NUM_DISTINCT_USERS_THAT_PURCHASED).alias(MAX_DISTINCT_USERS_THAT_PURCHASED))
    DFToParquet.putDF(s"$tempDir/maxDistinctUsersThatPurchasedSimilarProductForBaseProduct", maxDistinctUsersThatPurchasedSimilarProductForBaseProduct)
    maxDistinctUsersThatPurchasedSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/maxDistinctUsersThatPurchasedSimilarProductForBaseProduct")

    // Each pair's count is divided by the best count for its base product: similar items with 4
    // and 2 purchasers give 1.0 and 0.5. The left join always finds a match because the maxima
    // come from this same frame; the otherwise branch only guards against a zero maximum.
    normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct = distinctUsersThatPurchasedProductPairs
      .join(maxDistinctUsersThatPurchasedSimilarProductForBaseProduct, Seq(ITEM_ID), "left")
      .withColumn(NORM_DISTINCT_USERS_THAT_PURCHASED,
                  when(col(MAX_DISTINCT_USERS_THAT_PURCHASED) > 0, col(NUM_DISTINCT_USERS_THAT_PURCHASED) / col(MAX_DISTINCT_USERS_THAT_PURCHASED)).otherwise(lit(0d))
      )
    DFToParquet.putDF(s"$tempDir/normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct", normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct)
    normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct")

    // The ATC stage also counts visitors who purchased, so for one pair the ATC visitor set
    // contains the purchase visitor set before any bound is applied.
    distinctUsersThatATCProductPairs = relevantSessionLevelGADataWithATCAndPurchaseInfo
      .where(col(SESSION_ATC) > 0 || col(SESSION_PURCHASES) > 0)
      .groupBy(ITEM_ID, SIMILAR_ITEM_ID)
      .agg(
        countDistinct(col("fullVisitorId")).alias(NUM_DISTINCT_USERS_THAT_ATC)
      )
      .where(col(NUM_DISTINCT_USERS_THAT_ATC) >= lit(NUM_DISTINCT_USERS_THAT_ATC_LOWER_BOUND))
    DFToParquet.putDF(s"$tempDir/distinctUsersThatATCProductPairs", distinctUsersThatATCProductPairs)
    distinctUsersThatATCProductPairs = ParquetToDF.getDF(s"$tempDir/distinctUsersThatATCProductPairs")

    maxDistinctUsersThatATCSimilarProductForBaseProduct = distinctUsersThatATCProductPairs
      .groupBy(ITEM_ID)
      .agg(max(NUM_DISTINCT_USERS_THAT_ATC).alias(MAX_DISTINCT_USERS_THAT_ATC))
    DFToParquet.putDF(s"$tempDir/maxDistinctUsersThatATCSimilarProductForBaseProduct", maxDistinctUsersThatATCSimilarProductForBaseProduct)
    maxDistinctUsersThatATCSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/maxDistinctUsersThatATCSimilarProductForBaseProduct")

    normalizedDistinctUsersThatATCSimilarProductForBaseProduct = distinctUsersThatATCProductPairs
      .join(maxDistinctUsersThatATCSimilarProductForBaseProduct, Seq(ITEM_ID), "left")
      .withColumn(NORM_DISTINCT_USERS_THAT_ATC,
        when(col(MAX_DISTINCT_USERS_THAT_ATC) > 0, col(NUM_DISTINCT_USERS_THAT_ATC) / col(MAX_DISTINCT_USERS_THAT_ATC)).otherwise(lit(0d))
      )
    DFToParquet.putDF(s"$tempDir/normalizedDistinctUsersThatATCSimilarProductForBaseProduct", normalizedDistinctUsersThatATCSimilarProductForBaseProduct)
    normalizedDistinctUsersThatATCSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/normalizedDistinctUsersThatATCSimilarProductForBaseProduct")

    // The click stage widens the set again to visitors with a click, an ATC or a purchase.
    distinctUsersThatClickedProductPairs = relevantSessionLevelGADataWithATCAndPurchaseInfo
      .where(col(SESSION_CLICKS) > 0 || col(SESSION_ATC) > 0 || col(SESSION_PURCHASES) > 0)
      .groupBy(ITEM_ID, SIMILAR_ITEM_ID)
      .agg(
        countDistinct(col("fullVisitorId")).alias(NUM_DISTINCT_USERS_THAT_CLICKED)
      )
      .where(col(NUM_DISTINCT_USERS_THAT_CLICKED) >= lit(NUM_DISTINCT_USERS_THAT_CLICK_LOWER_BOUND))
    DFToParquet.putDF(s"$tempDir/distinctUsersThatClickedProductPairs", distinctUsersThatClickedProductPairs)
    distinctUsersThatClickedProductPairs = ParquetToDF.getDF(s"$tempDir/distinctUsersThatClickedProductPairs")
    
    maxDistinctUsersThatClickedSimilarProductForBaseProduct = distinctUsersThatClickedProductPairs
      .groupBy(ITEM_ID)
      .agg(max(NUM_DISTINCT_USERS_THAT_CLICKED).alias(MAX_DISTINCT_USERS_THAT_CLICKED))
    DFToParquet.putDF(s"$tempDir/maxDistinctUsersThatClickedSimilarProductForBaseProduct", maxDistinctUsersThatClickedSimilarProductForBaseProduct)
    maxDistinctUsersThatClickedSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/maxDistinctUsersThatClickedSimilarProductForBaseProduct")

    normalizedDistinctUsersThatClickedSimilarProductForBaseProduct = distinctUsersThatClickedProductPairs
      .join(maxDistinctUsersThatClickedSimilarProductForBaseProduct, Seq(ITEM_ID), "left")
      .withColumn(NORM_DISTINCT_USERS_THAT_CLICKED,
                  when(col(MAX_DISTINCT_USERS_THAT_CLICKED) > 0, col(NUM_DISTINCT_USERS_THAT_CLICKED) / col(MAX_DISTINCT_USERS_THAT_CLICKED)).otherwise(lit(0d))
      )
    DFToParquet.putDF(s"$tempDir/normalizedDistinctUsersThatClickedSimilarProductForBaseProduct", normalizedDistinctUsersThatClickedSimilarProductForBaseProduct)
    normalizedDistinctUsersThatClickedSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/normalizedDistinctUsersThatClickedSimilarProductForBaseProduct")

    // The view stage counts a visitor with any of the four flags. It is the widest set, so a
    // pair's viewer count is never below its clicker, carter or purchaser count.
    distinctUsersThatViewedProductPairs = relevantSessionLevelGADataWithATCAndPurchaseInfo
      .where(col(SESSION_VIEWS) > 0 || col(SESSION_CLICKS) > 0 || col(SESSION_ATC) > 0 || col(SESSION_PURCHASES) > 0)
      .groupBy(ITEM_ID, SIMILAR_ITEM_ID)
      .agg(
        countDistinct(col("fullVisitorId")).alias(NUM_DISTINCT_USERS_THAT_VIEWED)
      )
      .where(col(NUM_DISTINCT_USERS_THAT_VIEWED) >= lit(NUM_DISTINCT_USERS_THAT_VIEW_LOWER_BOUND))
    DFToParquet.putDF(s"$tempDir/distinctUsersThatViewedProductPairs", distinctUsersThatViewedProductPairs)
    distinctUsersThatViewedProductPairs = ParquetToDF.getDF(s"$tempDir/distinctUsersThatViewedProductPairs")

    maxDistinctUsersThatViewedSimilarProductForBaseProduct = distinctUsersThatViewedProductPairs
      .groupBy(ITEM_ID)
      .agg(max(NUM_DISTINCT_USERS_THAT_VIEWED).alias(MAX_DISTINCT_USERS_THAT_VIEWED))
    DFToParquet.putDF(s"$tempDir/maxDistinctUsersThatViewedSimilarProductForBaseProduct", maxDistinctUsersThatViewedSimilarProductForBaseProduct)
    maxDistinctUsersThatViewedSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/maxDistinctUsersThatViewedSimilarProductForBaseProduct")

    normalizedDistinctUsersThatViewedSimilarProductForBaseProduct = distinctUsersThatViewedProductPairs
      .join(maxDistinctUsersThatViewedSimilarProductForBaseProduct, Seq(ITEM_ID), "left")
      .withColumn(NORM_DISTINCT_USERS_THAT_VIEWED,
                  when(col(MAX_DISTINCT_USERS_THAT_VIEWED) > 0, col(NUM_DISTINCT_USERS_THAT_VIEWED) / col(MAX_DISTINCT_USERS_THAT_VIEWED)).otherwise(lit(0d))
      )
    DFToParquet.putDF(s"$tempDir/normalizedDistinctUsersThatViewedSimilarProductForBaseProduct", normalizedDistinctUsersThatViewedSimilarProductForBaseProduct)
    normalizedDistinctUsersThatViewedSimilarProductForBaseProduct = ParquetToDF.getDF(s"$tempDir/normalizedDistinctUsersThatViewedSimilarProductForBaseProduct")

    // The left join followed by the non-null filter keeps only purchase-stage pairs that also
    // passed the view bound.
    purchasersPerViewersUsingSessionLevelGAData = normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct
      .join(normalizedDistinctUsersThatViewedSimilarProductForBaseProduct, Seq(ITEM_ID, SIMILAR_ITEM_ID), "left")
      .where(col(NORM_DISTINCT_USERS_THAT_VIEWED).isNotNull)
      .withColumn("UL_NP_Per_NV",
                  when(col(NORM_DISTINCT_USERS_THAT_VIEWED) > 0, col(NORM_DISTINCT_USERS_THAT_PURCHASED) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_VIEWED))).otherwise(lit(0d))
      )
      .withColumn("UL_NP_Per_NV_Rank",
                  dense_rank().over(Window.partitionBy(ITEM_ID).orderBy(col(NORM_DISTINCT_USERS_THAT_PURCHASED).desc_nulls_last, col(NORM_DISTINCT_USERS_THAT_VIEWED).asc_nulls_last))
      )
    DFToParquet.putDF(s"$tempDir/purchasersPerViewersUsingSessionLevelGAData", purchasersPerViewersUsingSessionLevelGAData)
    purchasersPerViewersUsingSessionLevelGAData = ParquetToDF.getDF(s"$tempDir/purchasersPerViewersUsingSessionLevelGAData")

    // Same construction with clickers in place of viewers; a pair must have passed both the
    // purchase and the click bounds.
    purchasersPerClickersUsingSessionLevelGAData = normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct
      .join(normalizedDistinctUsersThatClickedSimilarProductForBaseProduct, Seq(ITEM_ID, SIMILAR_ITEM_ID), "left")
      .where(col(NORM_DISTINCT_USERS_THAT_CLICKED).isNotNull)
      .withColumn("UL_NP_Per_NC",
                  when(col(NORM_DISTINCT_USERS_THAT_CLICKED) > 0, col(NORM_DISTINCT_USERS_THAT_PURCHASED) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_CLICKED))).otherwise(lit(0d))
      )
      .withColumn("UL_NP_Per_NC_Rank",
                  dense_rank().over(Window.partitionBy(ITEM_ID).orderBy(col(NORM_DISTINCT_USERS_THAT_PURCHASED).desc_nulls_last, col(NORM_DISTINCT_USERS_THAT_CLICKED).asc_nulls_last))
      )
    DFToParquet.putDF(s"$tempDir/purchasersPerClickersUsingSessionLevelGAData", purchasersPerClickersUsingSessionLevelGAData)
    purchasersPerClickersUsingSessionLevelGAData = ParquetToDF.getDF(s"$tempDir/purchasersPerClickersUsingSessionLevelGAData")

    // Carters against clickers. A pair must pass both the ATC and click bounds, and ranks order by
    // normalized carters descending, then normalized clickers ascending.
    cartersPerClickersUsingSessionLevelGAData = normalizedDistinctUsersThatATCSimilarProductForBaseProduct
      .join(normalizedDistinctUsersThatClickedSimilarProductForBaseProduct, Seq(ITEM_ID, SIMILAR_ITEM_ID), "left")
      .where(col(NORM_DISTINCT_USERS_THAT_CLICKED).isNotNull)
      .withColumn("UL_NATC_Per_NC",
                  when(col(NORM_DISTINCT_USERS_THAT_CLICKED) > 0, col(NORM_DISTINCT_USERS_THAT_ATC) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_CLICKED))).otherwise(lit(0d))
      )
      .withColumn("UL_NATC_Per_NC_Rank",
                  dense_rank().over(Window.partitionBy(ITEM_ID).orderBy(col(NORM_DISTINCT_USERS_THAT_ATC).desc_nulls_last, col(NORM_DISTINCT_USERS_THAT_CLICKED).asc_nulls_last))
      )
    DFToParquet.putDF(s"$tempDir/cartersPerClickersUsingSessionLevelGAData", cartersPerClickersUsingSessionLevelGAData)
    cartersPerClickersUsingSessionLevelGAData = ParquetToDF.getDF(s"$tempDir/cartersPerClickersUsingSessionLevelGAData")

    // View-stage pairs joined to click-stage pairs, where the non-null filter keeps only those
    // that passed the click bound. The saved rank orders by normalized clickers descending, then
    // normalized viewers ascending.
    userLevelCTRUsingSessionLevelGAData = normalizedDistinctUsersThatViewedSimilarProductForBaseProduct
      .join(normalizedDistinctUsersThatClickedSimilarProductForBaseProduct, Seq(ITEM_ID, SIMILAR_ITEM_ID), "left")
      .where(col(NORM_DISTINCT_USERS_THAT_CLICKED).isNotNull)
      .withColumn("UserCTR",
                  when(col(NORM_DISTINCT_USERS_THAT_VIEWED) > 0, col(NORM_DISTINCT_USERS_THAT_CLICKED) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_VIEWED))).otherwise(lit(0d))
      )
      .withColumn("UL_NC_Per_NV_Rank",
                  dense_rank().over(Window.partitionBy(ITEM_ID).orderBy(col(NORM_DISTINCT_USERS_THAT_CLICKED).desc_nulls_last, col(NORM_DISTINCT_USERS_THAT_VIEWED).asc_nulls_last))
      )
    DFToParquet.putDF(s"$tempDir/userLevelCTRUsingSessionLevelGAData", userLevelCTRUsingSessionLevelGAData)
    userLevelCTRUsingSessionLevelGAData = ParquetToDF.getDF(s"$tempDir/userLevelCTRUsingSessionLevelGAData")

    // Single-row frame of global maxima over all products; crossJoin then attaches it to every
    // row.
    maxGAInteractions = gaVisibilityCohort.agg(max("Purchases").alias("MaxPurchases"),
                                               max("ATCs").alias("MaxATCs"),
                                               max("PDPClicks").alias("MaxClicks"),
                                               max("PLPViews").alias("MaxViews"))

    // Each GA total is divided by its global maximum, giving 1.0 for the top product. A zero
    // maximum yields 0 for every row instead of a division.
    normalizedGAInteractions = gaVisibilityCohort
      .crossJoin(maxGAInteractions)
      .withColumn("NormalizedPurchases",
        when(col("MaxPurchases") > 0, col("Purchases") / col("MaxPurchases")).otherwise(0))
      .withColumn("NormalizedATCs",
        when(col("MaxATCs") > 0, col("ATCs") / col("MaxATCs")).otherwise(0))
      .withColumn("NormalizedViews",
        when(col("MaxViews") > 0, col("PLPViews") / col("MaxViews")).otherwise(0))
      .withColumn("NormalizedClicks",
        when(col("MaxClicks") > 0, col("PDPClicks") / col("MaxClicks")).otherwise(0))

    // Global maxima of distinct purchasers and quantity, used the same way as the GA maxima.
    maxPurchasers = interactionsDB
      .agg(
        max("TotalDistinctPurchasers").alias("MaxPurchasers"),
        max("TotalQuantity").alias("MaxQuantity")
      )
    normalizedSalesInteractions = interactionsDB
      .crossJoin(maxPurchasers)
      .withColumn("NormalizedDistinctPurchasers",
        when(col("MaxPurchasers") > 0, col("TotalDistinctPurchasers") / col("MaxPurchasers"))
          .otherwise(0))
      .withColumn("NormalizedQuantity",
        when(col("MaxQuantity") > 0, col("TotalQuantity") / col("MaxQuantity"))
          .otherwise(0))

    // Wishlist counts are scaled the same way: a product with 30 entries, when the top product has
    // 120, gets 0.25.
    maxWishlist = wishlistData.agg(max("TotalWishlistCount").alias("MaxWishlist"))
    normalizedWishlist = wishlistData
      .crossJoin(maxWishlist)
      .withColumn("NormalizedWishlist",
        when(col("MaxWishlist") > 0, col("TotalWishlistCount") / col("MaxWishlist")).otherwise(0))

    // The right join keeps every product in the GA aggregate. Products without checkouts get 0
    // purchasers and 0 quantity instead of null, so they still receive a rank.
    normPurchaseInteractionsPerNormViews = normalizedSalesInteractions
      .select(ITEM_ID, "NormalizedDistinctPurchasers", "NormalizedQuantity")
      .join(normalizedGAInteractions.select(ITEM_ID, "NormalizedViews"), Seq(ITEM_ID), "right")
      .na.fill(0, Seq("NormalizedDistinctPurchasers", "NormalizedQuantity"))
      .withColumn("NDP_Per_NV", col("NormalizedDistinctPurchasers") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
      .withColumn("NQTY_Per_NV", col("NormalizedQuantity") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
      .withColumn("NDP_Per_NV_Rank",
        dense_rank().over(Window.partitionBy()
          .orderBy(col("NormalizedDistinctPurchasers").desc_nulls_last, col("NormalizedViews").asc_nulls_last)))
      .withColumn("NQTY_Per_NV_Rank",
        dense_rank().over(Window.partitionBy()
          .orderBy(col("NormalizedQuantity").desc_nulls_last, col("NormalizedViews").asc_nulls_last)))

    // GA products without wishlist records get NormalizedWishlist 0, so they rank no higher than
    // any product with a positive share.
    normWishlistPerNormViews = normalizedWishlist
      .select(ITEM_ID, "NormalizedWishlist")
      .join(normalizedGAInteractions.select(ITEM_ID, "NormalizedViews"), Seq(ITEM_ID), "right")
      .na.fill(0, Seq("NormalizedWishlist"))
      .withColumn("NW_Per_NV", col("NormalizedWishlist") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
      .withColumn("NW_Per_NV_Rank",
        dense_rank().over(Window.partitionBy()
          .orderBy(col("NormalizedWishlist").desc_nulls_last, col("NormalizedViews").asc_nulls_last)))

    // GA-only ratios need no join. The ATC and click ranks are global, ordered by the normalized
    // count descending, then normalized views ascending.
    normGAInteractionsPerNormViews = normalizedGAInteractions
      .withColumn("NATC_Per_NV", col("NormalizedATCs") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
      .withColumn("NC_Per_NV", col("NormalizedClicks") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
      .withColumn("NATC_Per_NV_Rank",
        dense_rank().over(Window.partitionBy()
          .orderBy(col("NormalizedATCs").desc_nulls_last, col("NormalizedViews").asc_nulls_last)))
      .withColumn("NC_Per_NV_Rank",
        dense_rank().over(Window.partitionBy()
          .orderBy(col("NormalizedClicks").desc_nulls_last, col("NormalizedViews").asc_nulls_last)))
  }

  /**
   * Must run after doTransformations. It writes one folder per result under the
   * history_interactions_path output and keeps only id and rank columns, so the ratio and
   * normalized columns are not written.
   */
  def save(): Unit = {

    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/purchasersPerViewersUsingSessionLevelGAData",
      purchasersPerViewersUsingSessionLevelGAData.select(ITEM_ID, SIMILAR_ITEM_ID, "UL_NP_Per_NV_Rank"))
    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/cartersPerClickersUsingSessionLevelGAData",
      cartersPerClickersUsingSessionLevelGAData.select(ITEM_ID, SIMILAR_ITEM_ID, "UL_NATC_Per_NC_Rank"))
    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/purchasersPerClickersUsingSessionLevelGAData",
      purchasersPerClickersUsingSessionLevelGAData.select(ITEM_ID, SIMILAR_ITEM_ID, "UL_NP_Per_NC_Rank"))
    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/userLevelCTRUsingSessionLevelGAData",
      userLevelCTRUsingSessionLevelGAData.select(ITEM_ID, SIMILAR_ITEM_ID, "UL_NC_Per_NV_Rank"))
    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/normPurchaseInteractionsPerNormViews",
      normPurchaseInteractionsPerNormViews.select(ITEM_ID, "NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"))
    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/normWishlistPerNormViews",
      normWishlistPerNormViews.select(ITEM_ID, "NW_Per_NV_Rank"))
    DFToParquet.putDF(s"${setOutputPath("history_interactions_path", "historyInteractions")}/normGAInteractionsPerNormViews",
      normGAInteractionsPerNormViews.select(ITEM_ID, "NATC_Per_NV_Rank", "NC_Per_NV_Rank"))

    // The pair-level results written above are read from files in tempDir, so this deletion must
    // follow every write; run earlier, it would remove their input.
    HdfsUtils.delete(s"$tempDir")
  }
}
