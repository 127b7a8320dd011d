package ai.couture.obelisk.retail.legos

object HyperParams {

  /**
   * PLPRecommendationConstants and AJIOPLPRecommendationConstants hold their own copies of this
   * 0.95. Changing one copy leaves the others unchanged.
   */
  val ADJUSTMENT_FACTOR_FOR_NULLS = 0.95

  object UserProductInteractions {
    /* specify number of months in past for user interaction data */
    val NUM_MONTHS = 4
  }

  object Orders {
    /* specify number of months in past for order data */
    val NUM_MONTHS = 4
  }

  object RelatedBricks {
    val MIN_NUMITEMS = 2
    val MINSUPPORT: Double = 0.01
    val MINCONFIDENCE: Double = 0.001
    val MIN_SIMSCORE: Double = 0.1
  }

  object UserBrickInteractions {
    val NUM_PAST_MONTHS = 2

    /**
      * Threshold of minimum user interactions per brick.
      * User interactions for a brick are clipped at this threshold interaction score.
      */
    val MIN_INTERACTIONS_PER_BRICK = 10
    /**
      * Bricks interacted per day - CUTOFF to identify random sessions from a user on a given day
      * Less bricks are considered as random sessions
      */
    val MIN_BRICKS_INTERACTED_PER_DAY = 3
    /**
      * User's minimum interaction required with bricks - CUTOFF for their qualification
      * Lesser interactive users aren't considered
      */
    val MIN_BRICKS_INTERACTED = 2
  }

  object CoherentSessions {
    /**
      * Bricks interacted per day - CUTOFF to identify random sessions from a user on a given day
      * Less bricks are considered as random sessions
      */
    val cutOffBrickInteractionsDaily = 3

    /**
      * Products interacted per brick per day - CUTOFF to identify random interactions on a given brick by a user
      * Less interactions for a brick by a user on a given day is considered as random
      */
    val cutOffProductsPerBrickDaily = 5

    /**
      * Total bricks interacted by a user on a given day - CUTOFF to identify random behaviour by a user
      * Less bricks is considered non-random.
      */
    val cutOffBricks = 4
  }

  object QualifiedRelatedSessions {
    val TOP_PRODUCTS_THRESHOLD = 0.0003
  }

  object RelevantAttributes {
    /**
      * Minimum skewness value expected for every attribute
      */
    val ATTRIBUTE_SKEWNESS_THRESHOLD = 6.0

    /**
      * Maximum cardinality value expected for every attribute
      */
    val ATTRIBUTE_CARDINALITY_THRESHOLD = 0.0005

    val CATEGORICAL_ATTRIBUTE_CARDINALITY_THRESHOLD = 0.1

    /**
      * Minimum percentage of not-null values expected for every attributes
      */
    val ATTRIBUTE_NON_NULL_PERCENTAGE_THRESHOLD = 0.035

    /**
      * If mode probability surpasses ATTRIBUTE_MODE_PROBABILITY_THRESHOLD then
      * it is considered insignificant
      */
    val ATTRIBUTE_MODE_PROBABILITY_THRESHOLD = 0.5
  }

  object ProductInteractionScore {
    val viewThreshold = 7
    /**
     * The tuple binds by position: the first value goes to viewWeight, the last to checkoutWeight.
     * Reordering either side silently swaps weights. With these values one checkout weighs as much
     * as 30 views.
     */
    val (viewWeight, closetWeight, bagWeight, checkoutWeight) = (1.0, 10.0, 11.0, 30.0)
  }

  object MergeSession {
    val SESSION_MAX_DAYS_DIFF = 4
    val BRICK_COEXISTENCE_PROBABILITY = 0.1
    val MIN_SESSION_INTERACTIONS = 5
    val TH_MERGE_BRICK_SCORE = 0.5
  }

  object QualifyingBrickAttributes {
    val productsCountThreshold = 5
    val TH_USERSRATIO = 0.05
    val TH_USERSCOUNT = 10
  }

  object ClusterParams {
    /**
     * These three maps share the same five keys. Keep them in step, because Map.apply on a key
     * missing from one of them throws NoSuchElementException.
     */
    val numClustersList = Map("8302"->450,"8303"->450, "8304"->10, "8305"->20, "8306"->20)
    val epochs = Map("8302"->800,"8303"->800, "8304"->100, "8305"->100, "8306"->100)
    val reduceFeatureDim = Map("8302"->20,"8303"->20, "8304"->17, "8305"->17, "8306"->17)
    val TH_PERCENTILE_VALIDCLUSTERS = 75.0
    val TH_CLUSTERSHARE = 0.5
    val APPLY_PCA = true
  }

  object DominantFeatures {
    val DELTA_RUN = false
    val numTopFeaturesPerCluster = 15
    val TH_CLUSTER_SIMILARITY = 0.8
  }

  object UserSessionAttributeScore {
    val TH_INTERACTIONS = 0.0002
    val TH_USERS = 0.0004
  }

  object ProductKeyAttributes {
    val DROP_TOP_ATTRIBUTES = true
  }

  object AttributeImportance {
    val NUM_PAST_MONTHS = 2
    val NUM_CLASSES = 2
    val MIN_DATA_POINTS = 100
    val MIN_PRODUCTS_PER_BRICK = 4
  }

  object ProductAttributeTrendinessParams {
    /**
     * Declared as var, so any caller can reassign it at runtime, and every later read in the same
     * process sees the new value instead of 70.
     */
    var daysForProductAttrTrendiness = 70
  }

  object NetAdjustmentParams {
    /**
     * A var like daysForProductAttrTrendiness, so a runtime reassignment replaces the default of 2
     * for every later reader. minSkuQuantityToMarkAvailable below stays fixed.
     */
    var numMonthsInventoryHistory = 2
    val minSkuQuantityToMarkAvailable = 1
  }

  object TreatImpressionBias{
    /**
     * A var, so the default of 4 months holds only until some caller assigns a new value.
     */
    var numMonthsData = 4
  }

  object BrickClustersParams {
    val minLiveProductsForClustering = 2000
    val numMonthsOfDataForClustering = 1
    val thresholdForFirstCluster = 0.8
    val thresholdForSecondCluster = 0.95
  }

  object CombinedDailyInteractionMetricsParams {
    val nullNaNReplacer = 0.000001
    val nullMRPBucketSubstitute = 5
    /**
     * A var, while the two replacers above are fixed vals. Only this 28-day window can be changed
     * at runtime.
     */
    var combineMetricsForDays = 28
  }

  object SalesPredictionParams {
    val minNumObservationsForTraining = 100
    val parallelization = 5
    /**
     * sqrt(0.001) is about 0.0316, so this standard-deviation cutoff matches a variance of 0.001.
     */
    val stdDevThresholdForValidFeatures = scala.math.sqrt(0.001)
    val glrMaxIterations = 1000
    val regularizationParam = 0.3
    val gbtMaxIterations = 250
    val family = "gaussian"
    val linkFunction = "identity"
  }

  object CartPageRecommendationParams {
    val NUM_RECOMMENDATIONS = 10
    val PRODUCT_TO_CLUSTER_CONFIDENCE = 0.0001
    val PRODUCT_TO_CLUSTER_SUPPORT = 0.001
    val DELIMITER = ":"
    val MAX_COMBINATIONS = 3
    // Cluster to product relationships
    val CLUSTER_TO_PRODUCT_SUPPORT = 0.01
    val CLUSTER_TO_PRODUCT_CONFIDENCE = 0.1
  }

  object PLPRecommendationConstants {
    /**
     * This group and AJIOPLPRecommendationConstants repeat the same values and paths. Each copy
     * must be edited separately to keep them aligned.
     */
    val ADJUSTMENT_FACTOR_FOR_NULLS = 0.95
    val COLD_START_VAL: Int = 0
    val RETURN_PERCENT_FOR_NULLS: Double = 0.0
    val BRANDRETURN_PERCENT_FOR_NULLS: Double = 0.0
    val USER_PURCHASE_FRACTION_FOR_NULLS: Double = 0.0
    val MIN_RECENCY_FOR_NULLS: Int = 1
    val LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_ = "/data/ecomm/ajio/metadata/legos/LegosProductRelevanceRankingDAG_init_"
    val SUFFIX = "FNL"
    val RELEVANCECOL = "Revenue"
    val TARGET = "yData"
    val WEEKS = "weeksInHis"
    val WEIGHTCOL = "weight"
    val DO_STANDARDIZATION = false
    val STANDARDIZE_BY_RANK = true
    val defaultClusteringAlgo = "PremiumClustering"
    val TABLE_RUN_HISTORY_PATH = "/data/ecomm/ajio/metadata/history/table/RunHistory"
    val TABLE_RAW_PATH = "/data/ecomm/ajio/etl/legos/raw/table"
    val HYBRIS_TABLE_RAW_PATH = "/data/ecomm/ajio/raw/hyb"
    /**
     * The val fixes only the array reference. Elements of an Array can still be overwritten in
     * place by any code that reads it.
     */
    val luxuryCatalogArray = Array("luxuryProductCatalog", "bridgetoluxuryProductCatalog", "mujiLuxeCatalog", "beautyluxury", "beautybridgetoluxury")
    val LIST_OF_PREMIUM_BRANDS = "/data/ecomm/ajio/metadata/premiumbrands.csv"
    val GA_SEARCH_TERM_PATH = "/data/ecomm/ajio/raw/ga/GaSearchTerm"
  }

  object AJIOPLPRecommendationConstants {
    val ADJUSTMENT_FACTOR_FOR_NULLS = 0.95
    val COLD_START_VAL: Int = 0
    val RETURN_PERCENT_FOR_NULLS: Double = 0.0
    val BRANDRETURN_PERCENT_FOR_NULLS: Double = 0.0
    val USER_PURCHASE_FRACTION_FOR_NULLS: Double = 0.0
    val MIN_RECENCY_FOR_NULLS: Int = 1
    val LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_ = "/data/ecomm/ajio/metadata/legos/ajioLegosProductRelevanceRankingDAG_init_"
    val DISTINCTDAYS_FEATURES_PATH = "/data/ecomm/ajio/metadata/legos/plp_number_of_distinct_days_feature"
    val ADJUST_INDIVIDUAL_FEATURES_PATH = "/data/ecomm/ajio/metadata/legos/adjustPLPFeatures"
    val SUFFIX = "FNL"
    val RELEVANCECOL = "Revenue"
    val TARGET = "yData"
    val WEEKS = "weeksInHis"
    val DAYS = "daysInHis"
    val WEIGHTCOL = "weight"
    val DO_STANDARDIZATION = false
    val STANDARDIZE_BY_RANK = true
    val defaultClusteringAlgo = "PremiumClustering"
    val TABLE_RUN_HISTORY_PATH = "/data/ecomm/ajio/metadata/history/table/RunHistory"
    val TABLE_RAW_PATH = "/data/ecomm/ajio/etl/legos/raw/table"
    val HYBRIS_TABLE_RAW_PATH = "/data/ecomm/ajio/raw/hyb"
    /**
     * As in PLPRecommendationConstants, this is a mutable Array behind a val, and this copy is
     * separate from that one.
     */
    val luxuryCatalogArray = Array("luxuryProductCatalog", "bridgetoluxuryProductCatalog", "mujiLuxeCatalog", "beautyluxury", "beautybridgetoluxury")
    val LIST_OF_PREMIUM_BRANDS = "/data/ecomm/ajio/metadata/premiumbrands.csv"
    val GA_SEARCH_TERM_PATH = "/data/ecomm/ajio/raw/ga/GaSearchTerm"
    val RETURNQUANTITY = "returnquantity"
    val features = Array("discount", "ReturnRate", "WishlistPerView", "consideration")
  }

  object B2CSuggestiveModelConstants {
    /**
     * Both suffixes are vars, so a reassignment changes the suffix for every later reader in the
     * process.
     */
    var attributesuffix = "_couture"
    var errorsuffix = "_error"

  }

  object B2CInspiredFromBrowsingHistory {
    val PLPView = "PLPView"
    val PLPClick = "PLPClick"
    val PDPView = "PDPView"
    val ATC = "ATC"
    val Checkout = "Checkout"
    val eventcount = "eventcount"
    val eventweight = "eventweight"
    val SIMILAR_PRODUCT_ID = "similarproductid"
    val usersimilarproductscore = "usersimilarproductscore"
    val POSSIBLEL1CODE = "possiblel1code"
    val Recentviewedcutoffdays = 1
    val Topproductscutoff = 20
    val Categoryrestrictedpoducts = 5
    /**
     * Every event weight except checkout is 0.0, so a weighted sum over these five events equals
     * the checkout count times 1.0.
     */
    val plpviewweight = 0.0
    val plpclickweight = 0.0
    val pdpviewweight =  0.0
    val atcweight = 0.0
    val checkoutweight = 1.0
    val Globalcategoryrestriction = 10
    val InspiredBrowsingHistoryINIT = "/data/ecomm/ajio/metadata/legos/InspiredBrowsingHistoryDAG_init_"
  }

  object B2CHandPicked
  {
    val PLPView = "PLPView"
    val PLPClick = "PLPClick"
    val PDPView = "PDPView"
    val ATC = "ATC"
    val Checkout = "Checkout"
    val eventcount = "eventcount"
    val eventweight = "eventweight"
    val SIMILAR_PRODUCT_ID = "similarproductid"
    val usersimilarproductscore = "usersimilarproductscore"
    val POSSIBLEL1CODE = "possiblel1code"
    val Recentviewedcutoffdays = 1
    val Topproductscutoff = 1500
    /**
     * As in B2CInspiredFromBrowsingHistory, only checkoutweight is nonzero. The difference is the
     * Topproductscutoff of 1500 instead of 20.
     */
    val plpviewweight = 0.0
    val plpclickweight = 0.0
    val pdpviewweight =  0.0
    val atcweight = 0.0
    val checkoutweight = 1.0
    val HandPickedINIT = "/data/ecomm/ajio/metadata/legos/HandPickedINITDAG_init_"
  }

  object B2CSimilars{
    val SimilarsINIT = "/data/ecomm/ajio/metadata/legos/B2CSimilarsINITDAG_init_"
    val SimilarsOddEvenItemIdSplit = "/data/ecomm/ajio/metadata/legos/SimilarsOddEvenItemIdSplit_init_"
  }

  object SolrETL{
    val solrETLINIT = "/data/ecomm/ajio/metadata/legos/SolrETL_init_"
  }

  object PlatformLevelWidgets{

    val NO_OF_DATES_NEW_ARRIVALS = 15
    val NO_OF_ITEMS_NEW_ARRIVALS = 10000

    val NO_OF_DATES_POPULAR = 2
    val NO_OF_ITEMS_POPULAR = 10000

    val NO_OF_DATES_VIEWED = 2
    val NO_OF_ITEMS_VIEWED = 10000

    val NO_OF_DATES_WISHLISTED = 2
    val NO_OF_ITEMS_WISHLISTED = 10000

    val NO_OF_DATES_CONSIDERED = 2
    /**
     * The considered and conversion counts are 100000, ten times the 10000 used by the other
     * widgets.
     */
    val NO_OF_ITEMS_CONSIDERED = 100000

    // same params as CONSIDERED
    val NO_OF_ITEMS_CONVERSION = 100000
    val NO_OF_DATES_CONVERSION = 2
  }
}
