/*
 * Scores how users engage with products over recent days, both per product and per pair of base
 * product and similar product, and turns each engagement signal into dense ranks written as
 * Parquet. setArguments fixes the run date, look-back windows, lower bounds, ordering and
 * weighting scheme in mutable fields, and load and doTransformations read them from there. load
 * reads and aggregates the GA visibility, session-level, purchase and wishlist inputs.
 * doTransformations scales each count by its maximum and combines two scaled values as numerator /
 * (NORM_CONSTANT - denominator) before ranking. save writes only keys and rank columns, then
 * removes the scratch directory. Every aggregation goes through getWeightedData, which can
 * down-weight older days.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrame}

/**
 * Stages pass data to each other through the fields below rather than through return values, so
 * setArguments, load, doTransformations and save must run in that order. A field read before its
 * stage has run still holds the `_` default: null for frames and strings, 0 or 0.0 for numbers,
 * false for the flag.
 */
object GetNormalizedHistoryInteractionsAtProductLevel extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Scratch prefix for every intermediate persistToHDFS call in this object. Names are appended by
   * plain string concatenation, with no separator added here. save deletes this prefix after all
   * outputs are written.
   */
  val tempDir: String = Utils.setTempDir(this.getClass)
  /**
   * After load, holds one row per ITEM_ID with Purchases, ATCs, PDPClicks and PLPViews columns,
   * whichever GA source was chosen.
   */
  var gaVisibilityCohort: DataFrame = _
  /**
   * After load, holds one row per ITEM_ID with TotalDistinctPurchasers and TotalQuantity from
   * checkout events only.
   */
  var interactionsDB: DataFrame = _
  /**
   * After load, holds one row per ITEM_ID with TotalWishlistCount.
   */
  var wishlistData: DataFrame = _
  var maxGAInteractions: DataFrame = _
  var normalizedGAInteractions: DataFrame = _
  var maxPurchasers: DataFrame = _
  var normalizedSalesInteractions: DataFrame = _
  var maxWishlist: DataFrame = _
  var normalizedWishlist: DataFrame = _
  var normPurchaseInteractionsPerNormViews: DataFrame = _
  var normWishlistPerNormViews: DataFrame = _
  var normGAInteractionsPerNormViews: DataFrame = _
  var distinctUsersThatViewedProductPairs: DataFrame = _
  var distinctUsersThatClickedProductPairs: DataFrame = _
  var maxDistinctUsersThatViewedSimilarProductForBaseProduct: DataFrame = _
  var maxDistinctUsersThatClickedSimilarProductForBaseProduct: DataFrame = _
  var normalizedDistinctUsersThatViewedSimilarProductForBaseProduct: DataFrame = _
  var normalizedDistinctUsersThatClickedSimilarProductForBaseProduct: DataFrame = _
  var userLevelCTRUsingSessionLevelGAData: DataFrame = _
  /**
   * One row per distinct combination of date, visitor, base item, similar item and the four flag
   * columns. The four pair-level stage counts in doTransformations all start from this frame.
   */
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
  var cartersPerViewersUsingSessionLevelGAData: DataFrame = _
  /**
   * Offset subtracted from a normalized denominator in every ratio. With the default of 2.0 and
   * denominators between 0 and 1, the divisor stays between 1 and 2 and never reaches zero.
   */
  var NORM_CONSTANT: Double = _
  /**
   * Minimum distinct-user count a pair must reach to be kept in each funnel stage. When weighting
   * is on, the value compared is a weighted sum and can be fractional. For example, two users seen
   * only on older days can sum to less than 2.0 and be dropped.
   */
  var NUM_DISTINCT_USERS_THAT_PURCHASE_LOWER_BOUND: Double = _
  var NUM_DISTINCT_USERS_THAT_ATC_LOWER_BOUND: Double = _
  var NUM_DISTINCT_USERS_THAT_CLICK_LOWER_BOUND: Double = _
  var NUM_DISTINCT_USERS_THAT_VIEW_LOWER_BOUND: Double = _
  /**
   * Under exponential weighting this is the base; under power weighting it is the exponent.
   * calculateWeights requires it to be at least 1 whenever the scheme is not none.
   */
  var weightingPower: Double = _
  /**
   * Look-back lengths in days. They derive the old* start dates and are also passed as totalDays
   * to the linear and sigmoid weights.
   */
  var numDaysGAData: Int = _
  var numDaysPurchaseData: Int = _
  var numDaysWishlistData: Int = _
  var oldGaDate: String = _
  var oldPurchaseDate: String = _
  var oldWishlistDate: String = _
  var currDagRunDate: String = _
  /**
   * Both are checked against their allowed values in setArguments, before any stage reads them.
   */
  var orderingMethod: String = _
  var weightingScheme: String = _
  /**
   * Chooses which GA visibility source load reads; false by default.
   */
  var usePlatformLevelGAData: Boolean = _

  /**
   * Column names for the weighted distinct-visitor count per (ITEM_ID, SIMILAR_ITEM_ID) pair in
   * each funnel stage. The MAX_ names hold the per-base-item maximum of that count, and the NORM_
   * names hold the count divided by that maximum.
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
   * views and clicks are read as they come from the session input; atcs and purchases are built in
   * load from the flag columns.
   */
  val SESSION_VIEWS = "views"
  val SESSION_CLICKS = "clicks"
  val SESSION_ATC = "atcs"
  val SESSION_PURCHASES = "purchases"

  /**
   * Defaults: seven-day windows, lower bounds and NORM_CONSTANT of 2.0, platform GA data off, no
   * weighting, weighting power 1.5, and ordering by numerator then denominator.
   */
  override def setArguments(): Unit = {
    // Falls back to the SimilarsINIT hyper-parameter value returned by HdfsUtils.getObject,
    // converted to a string.
    currDagRunDate = setArgument("currdate", HdfsUtils.getObject(HyperParams.B2CSimilars.SimilarsINIT).toString)
    numDaysGAData = setArgument("num_days_ga_data", 7)
    numDaysPurchaseData = setArgument("num_days_purchase_data", 7)
    numDaysWishlistData = setArgument("num_days_wishlist_data", 7)
    // These three lines must come after currDagRunDate is set, because setOldDate reads it. All
    // three windows are measured back from the same run date.
    oldGaDate = setOldDate(numDaysGAData)
    oldPurchaseDate = setOldDate(numDaysPurchaseData)
    oldWishlistDate = setOldDate(numDaysWishlistData)
    NUM_DISTINCT_USERS_THAT_VIEW_LOWER_BOUND = setArgument("num_distinct_users_that_view_lower_bound", 2.0d)
    NUM_DISTINCT_USERS_THAT_CLICK_LOWER_BOUND = setArgument("num_distinct_users_that_click_lower_bound", 2.0d)
    NUM_DISTINCT_USERS_THAT_ATC_LOWER_BOUND = setArgument("num_distinct_users_that_atc_lower_bound", 2.0d)
    NUM_DISTINCT_USERS_THAT_PURCHASE_LOWER_BOUND = setArgument("num_distinct_users_that_purchase_lower_bound", 2.0d)
    NORM_CONSTANT = setArgument("normalizing_constant", 2.0d)
    usePlatformLevelGAData = setArgument("use_platform_level_GA_data", false)
    orderingMethod = setArgument("ordering_method", "desc_numer_then_asc_denom")
    weightingScheme = setArgument("weighting_scheme", "none")
    weightingPower = setArgument("weighting_power", 1.5)

    // Rejects unknown values before load runs. getOrdering checks its own inputs again because it
    // reads orderingMethod later.
    require(Array("desc_numer_then_asc_denom", "numer_by_denom").contains(orderingMethod),
      "Parameter `orderingMethod` must be one of `desc_numer_then_asc_denom, numer_by_denom`")
    require(Array("exponential", "power", "linear", "sigmoid", "none").contains(weightingScheme),
      "Parameter `weightingScheme` must be one of exponential, power, linear, sigmoid, none")
  }

  /**
   * Every frame built here is filtered to its own date window, ending at currDagRunDate inclusive.
   * Each is aggregated per product and persisted under tempDir before doTransformations uses it.
   */
  def load(): Unit = {
    // Both branches alias their outputs to Purchases, ATCs, PDPClicks and PLPViews, so the rest of
    // the code does not depend on which source was used.
    gaVisibilityCohort = if (usePlatformLevelGAData) {
      // PDPClicks takes the larger of list clicks and detail views on each input row before
      // aggregation. For example, a row with 5 list clicks and 8 detail views contributes 8.
      ParquetToDF.getDF("/data/ecomm/retailco/processed/GaCohortVisibility")
        .filter(col(STANDARD_COL_NAMES.DATE) >= oldGaDate && col(STANDARD_COL_NAMES.DATE) <= currDagRunDate)
        .withColumn("PDPClicks", greatest("product_list_clicks_platform", "product_detail_views"))
        .transform(getWeightedData(weightingScheme,
          Seq(STANDARD_COL_NAMES.PRODUCTID),
          Seq("product_purchase", "product_adds_to_cart", "PDPClicks", "product_list_views_platform"),
          Seq.fill(4)(sum),
          weightingPower,
          currDagRunDate,
          numDaysGAData,
          Seq("Purchases", "ATCs", "PDPClicks", "PLPViews")))
        .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ITEM_ID)
        .transform(DataFrameUtil.persistToHDFS(tempDir + "gaVisibilityCohort"))
    } else {
      // Reads per-day checkout, add-to-cart, PDP and PLP view counts directly and sums them per
      // product with the chosen weighting.
      ParquetToDF.getDF(GA_COHORT_VISIBILITY_LEGOS)
        .filter(col(STANDARD_COL_NAMES.DATE) >= oldGaDate && col(STANDARD_COL_NAMES.DATE) <= currDagRunDate)
        .transform(getWeightedData(weightingScheme,
          Seq(STANDARD_COL_NAMES.PRODUCTID),
          Seq(STANDARD_COL_NAMES.CheckoutsPerDay, STANDARD_COL_NAMES.TotalAddToCartPerDay, STANDARD_COL_NAMES.PDPCountPerDay, STANDARD_COL_NAMES.PLPViewsPerDay),
          Seq.fill(4)(sum),
          weightingPower,
          currDagRunDate,
          numDaysGAData,
          Seq("Purchases", "ATCs", "PDPClicks", "PLPViews")))
        .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ITEM_ID)
        .transform(DataFrameUtil.persistToHDFS(tempDir + "gaVisibilityCohort"))
    }

    relevantSessionLevelGADataWithATCAndPurchaseInfo =
      // A flag column compared with === true yields null when the flag is null, and when() treats
      // that as false, so a null flag becomes 0. between() includes both end dates. distinct()
      // runs after the select, so repeated identical rows for a visitor and pair on one date count
      // once.
      ParquetToDF.getDF("/data/ecomm/retailco/processed/ga/b2cSimilarsWidgetClicksViewsRespectiveATCsPurchasesInteractionsAndroid")
        .filter(col(STANDARD_COL_NAMES.DATE) between(oldGaDate, currDagRunDate))
        .withColumnRenamed("productId", STANDARD_COL_NAMES.ITEM_ID)
        .withColumnRenamed("similarProductId", STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
        .withColumn(SESSION_ATC, when(col("isClickedToATC") === true || col("isImpressionToATC") === true, 1).otherwise(0))
        .withColumn(SESSION_PURCHASES, when(col("isClickedToPurchase") === true || col("isImpressionToPurchase") === true, 1).otherwise(0))
        .select(STANDARD_COL_NAMES.DATE, "fullVisitorId", STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, SESSION_VIEWS, SESSION_CLICKS, SESSION_ATC, SESSION_PURCHASES)
        .distinct()
        .transform(DataFrameUtil.persistToHDFS(tempDir + "relevantSessionLevelGADataWithATCAndPurchaseInfo"))

    // Keeps only checkout events with positive quantity and revenue and non-null user, product and
    // date. With no weighting, purchasers are counted distinct over the whole window. With
    // weighting, they are counted distinct per day and the daily counts are summed with weights,
    // so a user who buys on two days counts twice.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE) >= oldPurchaseDate && col(STANDARD_COL_NAMES.DATE) <= currDagRunDate)
      .filter(col(STANDARD_COL_NAMES.USERID).isNotNull && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull
        && lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout")
      .where(col(STANDARD_COL_NAMES.QUANTITY) > 0 && col(STANDARD_COL_NAMES.BOOKED_REV) > 0)
      .select(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.QUANTITY)
      .transform(getWeightedData(weightingScheme,
        Seq(STANDARD_COL_NAMES.PRODUCTID),
        Seq(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.QUANTITY),
        Seq(countDistinct(_), sum(_)),
        weightingPower,
        currDagRunDate,
        numDaysPurchaseData,
        Seq("TotalDistinctPurchasers", "TotalQuantity"),
        Seq(sum(_), sum(_))))
      .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ITEM_ID)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "interactionsDB"))

    // count() adds up the non-null wishlistid values per product, per day or per window depending
    // on the weighting scheme.
    wishlistData = ParquetToDF.getDF(PROCESSED_WISHLIST_PATH)
      .filter(col(STANDARD_COL_NAMES.DATE) between(oldWishlistDate, currDagRunDate))
      .transform(getWeightedData(weightingScheme,
        Seq(STANDARD_COL_NAMES.PRODUCTID),
        Seq("wishlistid"),
        Seq(count(_)),
        weightingPower,
        currDagRunDate,
        numDaysWishlistData,
        Seq("TotalWishlistCount"),
        Seq(sum(_))))
      .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ITEM_ID)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "wishlistData"))
  }

  /**
   * The four session-level stage counts are computed first, because the five pair-rank frames join
   * them. The product-level normalizations at the end depend only on the frames built in load.
   */
  override def doTransformations(): Unit = {
    // The stage filters cascade. Purchase counts only purchase rows, ATC also counts purchase
    // rows, click adds ATC and purchase rows, and view takes any positive flag. So a visitor
    // counted in a later stage is also counted for that pair in every earlier stage. The lower
    // bound is applied before the per-item maximum, so the maximum comes only from pairs that
    // survive the bound.
    normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct =
      getNormalizedGASessionRatios(
        sessionLvlGA = relevantSessionLevelGADataWithATCAndPurchaseInfo,
        filterExpr = col(SESSION_PURCHASES) > 0,
        weightedAggLambdaFunc = getWeightedData(weightingScheme,
          Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          Seq("fullVisitorId"),
          Seq(countDistinct(_)),
          weightingPower,
          currDagRunDate,
          numDaysGAData,
          Seq(NUM_DISTINCT_USERS_THAT_PURCHASED),
          Seq(sum(_))),
        postAggFilterExpr = col(NUM_DISTINCT_USERS_THAT_PURCHASED) >= lit(NUM_DISTINCT_USERS_THAT_PURCHASE_LOWER_BOUND),
        secondAggColumns = Seq(STANDARD_COL_NAMES.ITEM_ID),
        secondAggExpr = max(NUM_DISTINCT_USERS_THAT_PURCHASED).alias(MAX_DISTINCT_USERS_THAT_PURCHASED),
        outColumn = NORM_DISTINCT_USERS_THAT_PURCHASED,
        outColumnExpr = col(NUM_DISTINCT_USERS_THAT_PURCHASED) / col(MAX_DISTINCT_USERS_THAT_PURCHASED))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct"))

    // A visitor counts as an add-to-cart user for a pair if they added to cart or purchased.
    normalizedDistinctUsersThatATCSimilarProductForBaseProduct =
      getNormalizedGASessionRatios(
        sessionLvlGA = relevantSessionLevelGADataWithATCAndPurchaseInfo,
        filterExpr = col(SESSION_ATC) > 0 || col(SESSION_PURCHASES) > 0,
        weightedAggLambdaFunc = getWeightedData(weightingScheme,
          Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          Seq("fullVisitorId"),
          Seq(countDistinct(_)),
          weightingPower,
          currDagRunDate,
          numDaysGAData,
          Seq(NUM_DISTINCT_USERS_THAT_ATC),
          Seq(sum(_))),
        postAggFilterExpr = col(NUM_DISTINCT_USERS_THAT_ATC) >= lit(NUM_DISTINCT_USERS_THAT_ATC_LOWER_BOUND),
        secondAggColumns = Seq(STANDARD_COL_NAMES.ITEM_ID),
        secondAggExpr = max(NUM_DISTINCT_USERS_THAT_ATC).alias(MAX_DISTINCT_USERS_THAT_ATC),
        outColumn = NORM_DISTINCT_USERS_THAT_ATC,
        outColumnExpr = col(NUM_DISTINCT_USERS_THAT_ATC) / col(MAX_DISTINCT_USERS_THAT_ATC))
      .transform(DataFrameUtil.persistToHDFS(tempDir + "normalizedDistinctUsersThatATCSimilarProductForBaseProduct"))

    // Clickers include anyone who clicked, added to cart or purchased the similar item from that
    // base item.
    normalizedDistinctUsersThatClickedSimilarProductForBaseProduct =
      getNormalizedGASessionRatios(
        sessionLvlGA = relevantSessionLevelGADataWithATCAndPurchaseInfo,
        filterExpr = col(SESSION_CLICKS) > 0 || col(SESSION_ATC) > 0 || col(SESSION_PURCHASES) > 0,
        weightedAggLambdaFunc = getWeightedData(weightingScheme,
          Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          Seq("fullVisitorId"),
          Seq(countDistinct(_)),
          weightingPower,
          currDagRunDate,
          numDaysGAData,
          Seq(NUM_DISTINCT_USERS_THAT_CLICKED),
          Seq(sum(_))),
        postAggFilterExpr = col(NUM_DISTINCT_USERS_THAT_CLICKED) >= lit(NUM_DISTINCT_USERS_THAT_CLICK_LOWER_BOUND),
        secondAggColumns = Seq(STANDARD_COL_NAMES.ITEM_ID),
        secondAggExpr = max(NUM_DISTINCT_USERS_THAT_CLICKED).alias(MAX_DISTINCT_USERS_THAT_CLICKED),
        outColumn = NORM_DISTINCT_USERS_THAT_CLICKED,
        outColumnExpr = col(NUM_DISTINCT_USERS_THAT_CLICKED) / col(MAX_DISTINCT_USERS_THAT_CLICKED)
      ).transform(DataFrameUtil.persistToHDFS(tempDir + "normalizedDistinctUsersThatClickedSimilarProductForBaseProduct"))

    // Viewers include any visitor with any positive flag for the pair, so this is the widest of
    // the four stage counts.
    normalizedDistinctUsersThatViewedSimilarProductForBaseProduct =
      getNormalizedGASessionRatios(
        sessionLvlGA = relevantSessionLevelGADataWithATCAndPurchaseInfo,
        filterExpr = col(SESSION_VIEWS) > 0 || col(SESSION_CLICKS) > 0 || col(SESSION_ATC) > 0 || col(SESSION_PURCHASES) > 0,
        weightedAggLambdaFunc = getWeightedData(weightingScheme,
          Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          Seq("fullVisitorId"),
          Seq(countDistinct(_)),
          weightingPower,
          currDagRunDate,
          numDaysGAData,
          Seq(NUM_DISTINCT_USERS_THAT_VIEWED),
          Seq(sum(_))),
        postAggFilterExpr = col(NUM_DISTINCT_USERS_THAT_VIEWED) >= lit(NUM_DISTINCT_USERS_THAT_VIEW_LOWER_BOUND),
        secondAggColumns = Seq(STANDARD_COL_NAMES.ITEM_ID),
        secondAggExpr = max(NUM_DISTINCT_USERS_THAT_VIEWED).alias(MAX_DISTINCT_USERS_THAT_VIEWED),
        outColumn = NORM_DISTINCT_USERS_THAT_VIEWED,
        outColumnExpr = col(NUM_DISTINCT_USERS_THAT_VIEWED) / col(MAX_DISTINCT_USERS_THAT_VIEWED)
      ).transform(DataFrameUtil.persistToHDFS(tempDir + "normalizedDistinctUsersThatViewedSimilarProductForBaseProduct"))

    // The left join keeps every pair that passed the purchase bound. The isNotNull filter then
    // drops pairs whose viewer count fell below the view bound, so only pairs present on both
    // sides are ranked. For example, a normalized purchased value of 0.5 with normalized viewed
    // 1.0 gives 0.5/(2.0-1.0) = 0.5, and with normalized viewed 0.2 gives 0.5/1.8 ≈ 0.278.
    purchasersPerViewersUsingSessionLevelGAData =
      getNormalizedRanks(
        leftDF = normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct,
        rightDF = normalizedDistinctUsersThatViewedSimilarProductForBaseProduct,
        joinOn = Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        joinType = "left",
        calculateColumn = "UL_NP_Per_NV",
        calculateColumnExpr = col(NORM_DISTINCT_USERS_THAT_PURCHASED) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_VIEWED)),
        rankColumn = "UL_NP_Per_NV_Rank",
        rankWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(getOrdering(NORM_DISTINCT_USERS_THAT_PURCHASED, NORM_DISTINCT_USERS_THAT_VIEWED, "UL_NP_Per_NV"): _*),
        filterExpr = col(NORM_DISTINCT_USERS_THAT_VIEWED).isNotNull
      )
        .transform(DataFrameUtil.persistToHDFS(tempDir + "purchasersPerViewersUsingSessionLevelGAData"))

    // Same pattern with the click stage as the denominator. save selects rank columns by these
    // exact names, so renaming one here requires the same change there.
    purchasersPerClickersUsingSessionLevelGAData =
      getNormalizedRanks(
        leftDF = normalizedDistinctUsersThatPurchasedSimilarProductForBaseProduct,
        rightDF = normalizedDistinctUsersThatClickedSimilarProductForBaseProduct,
        joinOn = Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        joinType = "left",
        calculateColumn = "UL_NP_Per_NC",
        calculateColumnExpr = col(NORM_DISTINCT_USERS_THAT_PURCHASED) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_CLICKED)),
        rankColumn = "UL_NP_Per_NC_Rank",
        rankWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(getOrdering(NORM_DISTINCT_USERS_THAT_PURCHASED, NORM_DISTINCT_USERS_THAT_CLICKED, "UL_NP_Per_NC"): _*),
        filterExpr = col(NORM_DISTINCT_USERS_THAT_CLICKED).isNotNull
      )
        .transform(DataFrameUtil.persistToHDFS(tempDir + "purchasersPerClickersUsingSessionLevelGAData"))


    // Add-to-cart users over clickers, per pair, ranked within each base item.
    cartersPerClickersUsingSessionLevelGAData =
      getNormalizedRanks(
        leftDF = normalizedDistinctUsersThatATCSimilarProductForBaseProduct,
        rightDF = normalizedDistinctUsersThatClickedSimilarProductForBaseProduct,
        joinOn = Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        joinType = "left",
        calculateColumn = "UL_NATC_Per_NC",
        calculateColumnExpr = col(NORM_DISTINCT_USERS_THAT_ATC) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_CLICKED)),
        rankColumn = "UL_NATC_Per_NC_Rank",
        rankWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(getOrdering(NORM_DISTINCT_USERS_THAT_ATC, NORM_DISTINCT_USERS_THAT_CLICKED, "UL_NATC_Per_NC"): _*),
        filterExpr = col(NORM_DISTINCT_USERS_THAT_CLICKED).isNotNull
      )
        .transform(DataFrameUtil.persistToHDFS(tempDir + "cartersPerClickersUsingSessionLevelGAData"))


    // Add-to-cart users over viewers; the isNotNull filter drops pairs below the view bound.
    cartersPerViewersUsingSessionLevelGAData =
      getNormalizedRanks(
        leftDF = normalizedDistinctUsersThatATCSimilarProductForBaseProduct,
        rightDF = normalizedDistinctUsersThatViewedSimilarProductForBaseProduct,
        joinOn = Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        joinType = "left",
        calculateColumn = "UL_NATC_Per_NV",
        calculateColumnExpr = col(NORM_DISTINCT_USERS_THAT_ATC) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_VIEWED)),
        rankColumn = "UL_NATC_Per_NV_Rank",
        rankWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(getOrdering(NORM_DISTINCT_USERS_THAT_ATC, NORM_DISTINCT_USERS_THAT_VIEWED, "UL_NATC_Per_NV"): _*),
        filterExpr = col(NORM_DISTINCT_USERS_THAT_VIEWED).isNotNull
      )
        .transform(DataFrameUtil.persistToHDFS(tempDir + "cartersPerViewersUsingSessionLevelGAData"))

    // Here the view stage is the left side, and filtering on the click column drops pairs that
    // were viewed but stayed below the click bound. The ratio is stored as UserCTR, but the rank
    // is named UL_NC_Per_NV_Rank, and save reads that rank name.
    userLevelCTRUsingSessionLevelGAData =
      getNormalizedRanks(
        leftDF = normalizedDistinctUsersThatViewedSimilarProductForBaseProduct,
        rightDF = normalizedDistinctUsersThatClickedSimilarProductForBaseProduct,
        joinOn = Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        joinType = "left",
        calculateColumn = "UserCTR",
        calculateColumnExpr = col(NORM_DISTINCT_USERS_THAT_CLICKED) / (lit(NORM_CONSTANT) - col(NORM_DISTINCT_USERS_THAT_VIEWED)),
        rankColumn = "UL_NC_Per_NV_Rank",
        rankWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(getOrdering(NORM_DISTINCT_USERS_THAT_CLICKED, NORM_DISTINCT_USERS_THAT_VIEWED, "UserCTR"): _*),
        filterExpr = col(NORM_DISTINCT_USERS_THAT_CLICKED).isNotNull
      )
        .transform(DataFrameUtil.persistToHDFS(tempDir + "userLevelCTRUsingSessionLevelGAData"))

    // Aggregating with no grouping gives one row of maxima over the whole cohort. The cross join
    // attaches that row to every product. For example, Purchases 3 with MaxPurchases 12 gives
    // 0.25. na.fill turns nulls into 0, whether they come from null inputs or from dividing by a
    // zero maximum, which Spark returns as null unless ANSI mode is on.
    maxGAInteractions = gaVisibilityCohort
      .agg(max("Purchases").alias("MaxPurchases"), max("ATCs").alias("MaxATCs"), max("PDPClicks").alias("MaxClicks"), max("PLPViews").alias("MaxViews"))
    normalizedGAInteractions =
      gaVisibilityCohort
        .crossJoin(maxGAInteractions)
        .withColumn("NormalizedPurchases", col("Purchases") / col("MaxPurchases"))
        .withColumn("NormalizedATCs", col("ATCs") / col("MaxATCs"))
        .withColumn("NormalizedViews", col("PLPViews") / col("MaxViews"))
        .withColumn("NormalizedClicks", col("PDPClicks") / col("MaxClicks"))
        .na.fill(0L, Seq("NormalizedPurchases", "NormalizedATCs", "NormalizedViews", "NormalizedClicks"))

    /*Purchase interactions*/
    maxPurchasers = interactionsDB.agg(max("TotalDistinctPurchasers").alias("MaxPurchasers"), max("TotalQuantity").alias("MaxQuantity"))
    // Distinct purchasers and quantity are scaled by their own maxima, so each falls between 0 and
    // 1 for non-negative totals.
    normalizedSalesInteractions = interactionsDB
      .crossJoin(maxPurchasers)
      .withColumn("NormalizedDistinctPurchasers", col("TotalDistinctPurchasers") / col("MaxPurchasers"))
      .withColumn("NormalizedQuantity", col("TotalQuantity") / col("MaxQuantity"))
      .na.fill(0L, Seq("NormalizedDistinctPurchasers", "NormalizedQuantity"))

    /*WishList interactions*/
    maxWishlist = wishlistData.agg(max("TotalWishlistCount").alias("MaxWishlist"))
    // Wishlist totals are scaled the same way, against the largest product total.
    normalizedWishlist = wishlistData
      .crossJoin(maxWishlist)
      .withColumn("NormalizedWishlist", col("TotalWishlistCount") / col("MaxWishlist"))
      .na.fill(0L, Seq("NormalizedWishlist"))

    /*calculating normaliseNumPurchases/(normConstant - normaliseGAVisibility), normaliseWishlist/(normConstant - normaliseGAVisibility)
    and normaliseGAInteractions/(normConstant - normaliseGAVisibility) to capture ranks of products.*/

    normPurchaseInteractionsPerNormViews =
      // The right join keeps every product in the GA cohort. Products with no purchases get 0
      // numerators through na.fill, and purchased products missing from the GA data are dropped.
      // These windows have no partition, so ranks are over all products together rather than per
      // base item.
      normalizedSalesInteractions.select(STANDARD_COL_NAMES.ITEM_ID, "NormalizedDistinctPurchasers", "NormalizedQuantity")
        .join(normalizedGAInteractions.select(STANDARD_COL_NAMES.ITEM_ID, "NormalizedViews"), Seq(STANDARD_COL_NAMES.ITEM_ID), "right")
        .na.fill(0L, Seq("NormalizedDistinctPurchasers", "NormalizedQuantity"))
        .withColumn("NDP_Per_NV", col("NormalizedDistinctPurchasers") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
        .withColumn("NQTY_Per_NV", col("NormalizedQuantity") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
        .withColumn("NDP_Per_NV_Rank", dense_rank().over(Window.orderBy(getOrdering("NormalizedDistinctPurchasers", "NormalizedViews", "NDP_Per_NV"): _*)))
        .withColumn("NQTY_Per_NV_Rank", dense_rank().over(Window.orderBy(getOrdering("NormalizedQuantity", "NormalizedViews", "NQTY_Per_NV"): _*)))

    // Same right join onto GA-visible products, with wishlist counts as the numerator.
    normWishlistPerNormViews =
      normalizedWishlist.select(STANDARD_COL_NAMES.ITEM_ID, "NormalizedWishlist")
        .join(normalizedGAInteractions.select(STANDARD_COL_NAMES.ITEM_ID, "NormalizedViews"), Seq(STANDARD_COL_NAMES.ITEM_ID), "right")
        .na.fill(0L, Seq("NormalizedWishlist"))
        .withColumn("NW_Per_NV", col("NormalizedWishlist") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
        .withColumn("NW_Per_NV_Rank", dense_rank().over(Window.orderBy(getOrdering("NormalizedWishlist", "NormalizedViews", "NW_Per_NV"): _*)))

    // Both numerator and denominator come from the same GA row, so no join is needed and every GA
    // product is ranked.
    normGAInteractionsPerNormViews =
      normalizedGAInteractions
        .withColumn("NATC_Per_NV", col("NormalizedATCs") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
        .withColumn("NC_Per_NV", col("NormalizedClicks") / (lit(NORM_CONSTANT) - col("NormalizedViews")))
        .withColumn("NATC_Per_NV_Rank", dense_rank().over(Window.orderBy(getOrdering("NormalizedATCs", "NormalizedViews", "NATC_Per_NV"): _*)))
        .withColumn("NC_Per_NV_Rank", dense_rank().over(Window.orderBy(getOrdering("NormalizedClicks", "NormalizedViews", "NC_Per_NV"): _*)))
  }

  /**
   * All eight outputs go under the base path that setOutputPath gives for the
   * history_interactions_path key. Each keeps only its key columns and rank columns. tempDir is
   * deleted only after the last write.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/purchasersPerViewersUsingSessionLevelGAData",
      purchasersPerViewersUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NP_Per_NV_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/cartersPerClickersUsingSessionLevelGAData",
      cartersPerClickersUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NATC_Per_NC_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/cartersPerViewersUsingSessionLevelGAData",
      cartersPerViewersUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NATC_Per_NV_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/purchasersPerClickersUsingSessionLevelGAData",
      purchasersPerClickersUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NP_Per_NC_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/userLevelCTRUsingSessionLevelGAData",
      userLevelCTRUsingSessionLevelGAData.select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "UL_NC_Per_NV_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/normPurchaseInteractionsPerNormViews",
      normPurchaseInteractionsPerNormViews.select(STANDARD_COL_NAMES.ITEM_ID, "NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/normWishlistPerNormViews",
      normWishlistPerNormViews.select(STANDARD_COL_NAMES.ITEM_ID, "NW_Per_NV_Rank"))
    DFToParquet.putDF(setOutputPath("history_interactions_path", "historyInteractions", taskConfigs) + "/normGAInteractionsPerNormViews",
      normGAInteractionsPerNormViews.select(STANDARD_COL_NAMES.ITEM_ID, "NATC_Per_NV_Rank", "NC_Per_NV_Rank"))

    /*Deleting temporary HDFS directory*/
    HdfsUtils.delete(tempDir)
  }

  /**
   * Filters session rows to one funnel stage and counts distinct visitors per pair through
   * weightedAggLambdaFunc. It drops pairs below the lower bound, takes the per-base-item maximum,
   * and divides each pair's count by it. For example, if base A has similar B with 4 users, C with
   * 2 and D with 1, a bound of 2 drops D, the maximum is 4, and B becomes 1.0 and C 0.5.
   */
  private def getNormalizedGASessionRatios(
                                            sessionLvlGA: DataFrame,
                                            filterExpr: Column,
                                            weightedAggLambdaFunc: DataFrame => DataFrame,
                                            postAggFilterExpr: Column,
                                            secondAggColumns: Seq[String],
                                            secondAggExpr: Column,
                                            outColumn: String,
                                            outColumnExpr: Column
                                          ): DataFrame = {
    val firstAggData = sessionLvlGA
      .filter(filterExpr)
      .transform(weightedAggLambdaFunc)
      .filter(postAggFilterExpr)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "firstAggData"))

    // The join below is fixed on ITEM_ID, so secondAggColumns must produce an ITEM_ID key. Every
    // caller here passes exactly Seq(ITEM_ID).
    val secondAggData = firstAggData
      .groupBy(secondAggColumns.head, secondAggColumns.tail: _*)
      .agg(secondAggExpr)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "secondAggData"))

    // na.fill sets a null ratio to 0.0, which can happen when a zero maximum is let through by a
    // lower bound of 0.
    firstAggData
      .join(secondAggData, Seq(STANDARD_COL_NAMES.ITEM_ID), "left")
      .withColumn(outColumn, outColumnExpr)
      .na.fill(0.0, Seq(outColumn))
  }

  /**
   * Joins two stage frames, optionally filters the result, computes one ratio column and
   * dense-ranks it within rankWindow. Callers pass a window partitioned by ITEM_ID, so rank 1 is
   * the best similar item for each base item.
   */
  private def getNormalizedRanks(
                                  leftDF: DataFrame,
                                  rightDF: DataFrame,
                                  joinOn: Seq[String],
                                  joinType: String,
                                  calculateColumn: String,
                                  calculateColumnExpr: Column,
                                  rankColumn: String,
                                  rankWindow: WindowSpec,
                                  filterExpr: Column = lit(true)
                                ): DataFrame = {
    // With the default filter lit(true), an unmatched right side leaves the ratio null, and
    // na.fill makes it 0.0 before ranking. dense_rank gives ties the same rank with no gaps; for
    // example, ordered values 0.9, 0.9, 0.4 get 1, 1, 2.
    leftDF
      .join(rightDF, joinOn, joinType)
      .filter(filterExpr)
      .withColumn(calculateColumn, calculateColumnExpr)
      .na.fill(0.0, Seq(calculateColumn))
      .withColumn(rankColumn, dense_rank().over(rankWindow))
  }

  /**
   * Builds the sort order for a rank window. For example, (numerator 1.0, denominator 0.3), (1.0,
   * 0.8) and (0.5, 0.1) rank 1, 2, 3 under desc_numer_then_asc_denom, because a higher numerator
   * wins and a lower denominator breaks ties.
   */
  private def getOrdering(numerator: String, denominator: String, ratioColumn: String = ""): Seq[Column] = {
    // ratioColumn defaults to empty, and it is the only sort key under numer_by_denom, so it must
    // be given in that case.
    require(orderingMethod != "numer_by_denom" || ratioColumn.nonEmpty,
      "When orderingMethod == 'numer_by_denom', ratioColumn cannot be empty.")

    orderingMethod match {
      case "desc_numer_then_asc_denom" => Seq(desc_nulls_last(numerator), asc_nulls_last(denominator))
      case "numer_by_denom" => Seq(desc_nulls_last(ratioColumn))
      case _ => throw new IllegalArgumentException()
    }
  }

  /**
   * Adds a weight column from the days column that getWeightedData computes (run date minus row
   * date). Exponential with power 1.5 and days 2 gives 1.5^-2 ≈ 0.444. Power treats days 0 as 1,
   * so days 0 gives 1 and days 4 gives 4^-1.5 = 0.125.
   */
  private def calculateWeights(weightingScheme: String, weightingPower: Double = 1.5, totalDays: Int = 7)(data: DataFrame): DataFrame = {
    // none is not accepted here; getWeightedData handles it without calling this method.
    require(Seq("exponential", "power", "linear", "sigmoid").contains(weightingScheme))
    // This holds for every scheme, including linear and sigmoid, which never read weightingPower.
    require(weightingPower >= 1)
    require(totalDays > 0)

    // With totalDays 7, linear gives (7-0+1)/7 ≈ 1.143 for days 0 and 1/7 for days 7. Sigmoid's
    // exponent term reduces to 4.5 - days, so days 0 gives about 0.989 and days 7 about 0.076. The
    // temporary exponent column is dropped, so the only column added is weight.
    weightingScheme match {
      // 1 / power^(days)
      case "exponential" => data
        .withColumn("weight", pow(weightingPower, lit(-1) * col("days")))
      // 1 / max(days, 1)^(power)
      case "power" => data
        .withColumn("weight", pow(greatest(col("days"), lit(1)), -1 * weightingPower))
      // (last_day - ith_day + 1) / last_day
      case "linear" => data
        .withColumn("weight", (lit(totalDays) - col("days") + lit(1)) / lit(totalDays.toDouble))
      // sigmoid
      case "sigmoid" => data
        .withColumn("exp_term", (lit(totalDays) - col("days") + lit(1)) / lit(totalDays.toDouble) * lit(7) - lit(3.5))
        .withColumn("weight", lit(1.0) / (lit(1.0) + pow(math.E, lit(-1.0) * col("exp_term"))))
        .drop("exp_term")
    }
  }

  /**
   * Aggregates aggregationColumns per groupColumns, optionally weighting each day by recency, and
   * renames the results to aggAliases. It is curried so it can be passed to DataFrame.transform or
   * handed to getNormalizedGASessionRatios as a function.
   */
  private def getWeightedData(
                               weightingScheme: String,
                               groupColumns: Seq[String],
                               aggregationColumns: Seq[String],
                               aggregationFuncs: Seq[Column => Column],
                               weightingPower: Double = 1.5,
                               calculationDate: String = currDagRunDate,
                               totalDays: Int = 7,
                               aggAliases: Seq[String] = Seq[String](),
                               postAggFuncs: Seq[Column => Column] = Seq[Column => Column]()
                             )(data: DataFrame): DataFrame = {
    // Every column needs its own function, and aliases and post-aggregation functions, when given,
    // must match the columns one to one.
    require(
      aggregationColumns.length == aggregationFuncs.length
        && aggregationColumns.nonEmpty
        && (aggAliases.isEmpty || aggAliases.length == aggregationColumns.length)
        && (postAggFuncs.isEmpty || postAggFuncs.length == aggregationColumns.length)
    )
    // DATE is added internally for the per-day step, so it cannot also be a group column.
    require(!groupColumns.contains(STANDARD_COL_NAMES.DATE))

    val firstAggColumns = groupColumns :+ STANDARD_COL_NAMES.DATE
    // The first aggregation keeps each source column's name, so the weighting step can multiply
    // col(column) directly.
    val firstAggExprs = aggregationFuncs.zip(aggregationColumns) map { case (func, column) => func(col(column)).as(column) }

    val finalAggColumns = groupColumns
    // Without postAggFuncs, the same functions run again on the weighted daily values. Callers
    // that use countDistinct or count pass sum here, so daily figures are added up.
    val _postAggFuncs = if (postAggFuncs.isEmpty) aggregationFuncs else postAggFuncs
    val finalAggExprs = _postAggFuncs.zip(aggregationColumns) map { case (func, column) => func(col(s"weighted$column")).as(s"weighted$column") }

    // renames each aggregated column to its alias
    val mapAliases = (cols: Seq[String], aliases: Seq[String], df: DataFrame) =>
      // zip stops at the shorter list, so with no aliases nothing is renamed.
      cols.zip(aliases).foldLeft(df) { (data, colPair) => data.withColumnRenamed(colPair._1, colPair._2) }

    weightingScheme match {
      // A single grouping over the whole window. postAggFuncs, weightingPower, calculationDate and
      // totalDays are not used in this branch.
      case "none" => data
        .groupBy(groupColumns.head, groupColumns.tail: _*)
        .agg(firstAggExprs.head, firstAggExprs.tail: _*)
        .transform(df => mapAliases(aggregationColumns, aggAliases, df))
      // For example, if countDistinct gives 3 visitors on day 0 and 4 on day 2 under exponential
      // weighting with power 1.5, the result is 3×1 + 4×0.444 ≈ 4.78. The final groupBy keeps only
      // the group columns and the weighted values, so date, days and weight do not reach the
      // output.
      case _ => data
        .groupBy(firstAggColumns.head, firstAggColumns.tail: _*)
        .agg(firstAggExprs.head, firstAggExprs.tail: _*)
        .withColumn("days", datediff(lit(calculationDate), col(STANDARD_COL_NAMES.DATE)))
        .transform(calculateWeights(weightingScheme, weightingPower, totalDays))
        .transform(interAggDF => aggregationColumns.foldLeft(interAggDF)(
          (df, column) => df.withColumn(s"weighted$column", col(column) * col("weight"))))
        .groupBy(finalAggColumns.head, finalAggColumns.tail: _*)
        .agg(finalAggExprs.head, finalAggExprs.tail: _*)
        .transform(df => mapAliases(aggregationColumns.map("weighted".concat), aggAliases, df))
    }
  }

  /**
   * Reads currDagRunDate, so it must run after that field is set. The same format is used for both
   * the input date and the returned date.
   */
  private def setOldDate(days: Int, format: String = "yyyy-MM-dd"): String = {
    DateTimeUtil.getOldDateFromHere(days, currDagRunDate, format, format)
  }
}
