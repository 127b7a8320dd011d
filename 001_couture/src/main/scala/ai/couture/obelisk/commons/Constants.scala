package ai.couture.obelisk.commons

/**
 * Names shared by the parts: standard column names, paths and values.
 */
object Constants {

  object STANDARD_COL_NAMES {
    val DATE = "date"
    val BRANDNAME = "brandname"
    val FEATURES = "features"
    val ALGORITHM = "algorithm"
    val PRODUCTID = "productid"
    val CLUSTERID = "clusterid"
    val SIMILAR_GROUP_LEVEL = "similargrouplevel"
    val BRICKID = "brickid"
    val L1NAME = "l1name"
    val BRICKNAME = "brickname"
    val PRODUCTSKU = "productsku"
    val USERID = "userid"
    val L2NAME = "l2name"
    val QUANTITY = "quantity"
    val ITEM_ID = "itemid"
    val SIMILARPRODUCTID = "similarproductid"
    val PREDICTED = "predicted"
    val L1CODE = "l1code"
    val PLPViewsPerDay = "PLPViewsPerDay"
    val EVENT = "event"
    val ACTUAL = "actual"
    val ITEM_SKU_ID = "itemskuid"
    val STORE = "store"
    val TIMESTAMP = "timestamp"
    val SESSIONID = "sessionid"
    val L2CODE = "l2code"
    val PLPClicksPerDay = "PLPClicksPerDay"
    val MRP = "mrp"
    val FEATURE_INSCORE = "featureinscore"
    val ENCRYPTEDID = "encryptedid"
    val ATTRIBUTE_VALUE = "attributevalue"
    val PRICE = "price"
    val ATTRIBUTE_NAME = "attributename"
    val PRODUCTRANK = "productrank"
    val NAME = "name"
    val INTERACTION_SCORE = "interactionscore"
    val INTERACTIONTYPE = "interactiontype"
    val INTERACTIONID = "interactionid"
    val USERSCOUNT = "userscount"
    val TITLE = "title"
    val QUERY = "query"
    val CATALOGID = "catalogid"
    val SCORE_LEXICON = "scorelexicon"
    val DISCOUNT = "discount"
    val USER_CLUSTER_SCORE = "userclusterscore"
    val USER_CLUSTER_FEATURE_SCORE = "userclusterfeaturescore"
    val USERSCOUNT_PERPRODUCT = "userscountperproduct"
    val SIZE = "size"
    val SIMILAR_ITEM_ID = "similaritemid"
    val SCORE_ORDINAL = "scoreordinal"
    val SCORE_COLLAB = "scorecollab"
    val SCORE_CATEGORICAL = "scorecategorical"
    val RANK = "rank"
    val PDPVIEWCOUNT = "pdpviewcount"
    val CHECKOUTCOUNT = "checkoutcount"
    val CLUSTER_FEATURE_SCORE = "clusterfeaturescore"
    val PREDICTION = "prediction"
    val WISHLISTCOUNT = "wishlistcount"
    val PDPCountPerDay = "PDPCountPerDay"
    val TotalAddToCartPerDay = "TotalAddToCartPerDay"
    val PRICEBUCKET = "pricebucket"
    val BOOKED_REV = "booked_rev"
    val ORDERID = "orderid"
    val BASE_ITEM_ID = "baseitemid"
    val ITEM_HIERARCHY = "itemhierarchy"
    val PRIMARY_COLOR = "primarycolor"
    val LIVE_STATUS = "livestatus"
    val SIMILARITY_SCORE = "similarityscore"
    val SCORE_TYPE = "scoretype"
    val BRICKSET = "brickset"
    val MERGEDSESSIONID = "mergedsessionid"
    val CATEGORICAL = "categorical"
    val ORDINAL = "ordinal"
    val PRODUCTSKUID = "productskuid"
    val CheckoutsPerDay = "CheckoutsPerDay"
    val EVENTCOUNT = "eventcount"
  }

  /** Default partition count for repartitioning large tables. */
  val NUM_PARTITIONS: Int = 200

  /** The Spark setting that holds the partition count of shuffles. */
  val NUMBER_OF_PARTITIONS = "spark.sql.shuffle.partitions"
  val PROCESSED_WISHLIST_PATH = "/data/ecomm/retailer/processed/Wishlist"
  val GA_USER_CLICK_DATA = "/data/ecomm/retailer/processed/GAUserClickData"
  val ARTICLE_HIERARCHY = "/data/ecomm/retailer/processed/ArticleHierarchy"
  val BIASED_PRODUCT_INTERACTION_METRICS_PATH = "/data/ecomm/retailer/processed/BiasedProductInteractionMetrics"
  val BRICK_PRODUCT_PIVOTAL_SIZES_PATH = "/data/ecomm/retailer/processed/legos/BrickProductPivotalSizes"
  val BRICK_VALID_ATTRIBUTES_PATH = "/data/ecomm/retailer/processed/legos/BrickValidAttributes.csv"
  val BRICK_BRAND_PIVOTAL_SIZES_PATH = "/data/ecomm/retailer/processed/legos/BrickBrandPivotalSizes"
  val GA_PRODUCT_COHORT_VISIBILITY_LEGOS = "/data/ecomm/retailer/processed/legos/GAProductCohortVisibility"
  val INVENTORY_HISTORY_PATH = "/data/ecomm/retailer/processed/InventoryHistory"

  /** Regular expressions shared by the text-cleaning steps. */
  object REGEX_PATTERN {
    /** Runs of characters that are not letters or digits; removed to form a normalized key. */
    val NORMALIZATION = "[^a-zA-Z0-9]+"
    val ATLEAST_ONE_ALPHABET = ".*[a-zA-Z].*"
    val HTML_TAG = "<[^>]+>"
    val IS_NUM_ONLY = "^[0-9]+$"
    /** A whole or decimal number, with an optional sign ("12", "-0.5", ".5"). */
    val IS_FLOAT = "^[+-]?([0-9]*[.])?[0-9]+$"
    val IS_ALPHA_ONLY = "^[a-zA-Z]+$"
    val IS_ALPHA_NUM_ONLY = "^[a-zA-Z0-9]+$"
    val STARTS_WITH_ALPHANUM = "^[a-zA-Z0-9]"
    val ENDS_WITH_ALPHANUM = "[a-zA-Z0-9]$"
    /** Characters that are not letters, digits or spaces. */
    val SPECIAL_CHARS = "[^a-zA-Z0-9 ]"
  }
  /** Names of the standard files and folders that the retail tasks share. */
  val UserClusterMapping = "UserClusterMapping"
  val PRODUCTS_PATH = "/data/ecomm/retailer/processed/Products"
  val PRODUCTS_LEGOS_PATH = "/data/ecomm/retailer/processed/legos/Products"
  val PRODUCTS_IMAGE_URLS_PATH = "/data/ecomm/retailer/processed/ProductsImageUrls"
  val BRICK_DETAILS_PATH = "/data/ecomm/retailer/processed/BrickDetails"
  val BRICK_DETAILS_LEGOS_PATH = "/data/ecomm/retailer/processed/legos/BrickDetails"
  val DB_PRODUCT_INTERACTIONS_PATH = "/data/ecomm/retailer/processed/DBProductInteractions"
  val GA_COHORT_VISIBILITY_LEGOS = "/data/ecomm/retailer/processed/legos/GACohortVisibility"
  val LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH = "/data/ecomm/retailer/processed/legos/LiveProductsInventoryHistory"
  val INVENTORY_HISTORY_LEGOS_PATH = "/data/ecomm/retailer/processed/legos/InventoryHistory"
  val PROCESSED_GA_DATA = "/data/ecomm/retailer/processed/GAData"
  val PROCESSED_GA_DATA_SKU_LEVEL = "/data/ecomm/retailer/processed/GADataSkuLevel"
  val PRODUCT_OPTION_MAPPER_LEGOS_PATH = "/data/ecomm/retailer/processed/legos/ProductOptionMapper"
  val PRODUCT_WEIGHTED_DISCOUNT_PATH = "/data/ecomm/retailer/processed/ProductWeightedDiscount"
  val SIMILAR_ITEMS_ENSEMBLE_PATH = "/data/ecomm/retailer/processed/SimilarItemsEnsemble"
  val USER_MASTER_PATH = "/data/ecomm/retailer/processed/UserMaster"

  /** Column names of the raw GA data. */
  object GA_COL_NAMES {
    val CUSTOMERCOHORT = "customercohort"
  }

  /** The Spring XML file that configures the Ignite client node DFToIgnite starts. */
  val IGNITE_CONFIG_FILENAME = "ignite-config.xml"
}
