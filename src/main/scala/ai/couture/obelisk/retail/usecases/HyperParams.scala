package ai.couture.obelisk.retail.usecases

/**
 * Fixed values compiled into the job; changing any of them needs a rebuild.
 */
object HyperParams {
  object UsersClustersAssignment {
    /**
     * Determines the active users in users activity for past `USERS_ACTIVE_NUM_MONTHS` months
     */
    val USERS_ACTIVE_NUM_MONTHS: Int = 3

    /**
     * A fraction, not a percentage: 0.0003 is 3 per 10,000 products.
     */
    val fractionProductsDrop: Double = 0.0003

    val numTopFeaturesPerUser = 50

  }

  object NotificationsUCParams {
    val numClustersPerUser = 2

    val PARTITIONSIZE = 50000
  }

  object SimilarItems {
    /**
     * A cutoff on how many similar items to keep per product.
     */
    val CUTOFF_RANK_SIMILAR_ITEMS = 15

    /**
     * JDBC uri to pull data from the mysql database
     */
    val mySQLConnectionURI =
      "jdbc:mysql://10.144.96.175:3305?user=dbuser&password=<PASSWORD>&useSSL=false"

    /** Path to the SimilarsVariantsMetricsINIT files
     */
    val SimilarsVariantsMetricsINIT = "/data/ecomm/shopco/metadata/legos/B2CSimilarsVariantsMetricsINITDAG_init_"
  }

  object PLPRecommendationConstants {
    val UC_PRODUCT_RELEVANCE_RANKING_INIT_ = "/data/ecomm/shopco/metadata/usecases/plp/ProductRelevanceRankingUC_DAG_init_date"
    val AJIO_BRICK_DETAILS_LEGOS_PATH = "/data/Archive/plp/ShopcoBrickDetailsLegos"
    /**
     * Same string as SimilarItems.mySQLConnectionURI but a separate value; a change to one does
     * not reach the other.
     */
    val MYSQL_CONNECTION_URI_PROD = "jdbc:mysql://10.144.96.175:3305?user=dbuser&password=<PASSWORD>&useSSL=false"
    val UC_ABEXP_RANKING_METRICS_INIT_ = "/data/ecomm/shopco/metadata/usecases/plp/UC_ABEXP_RANKING_METRICS_INIT_"
  }
}
