/*
 * Numeric settings for the similar-items steps, with one nested object per step, read by import as
 * FilterIntentDrivenInteractions does with FilterUPI.FRACTION_TOP_PRODUCTS; B2CSimilars is passed
 * through from the parent package.
 */
package ai.couture.obelisk.retail.legos.similaritems

object HyperParams {
  object FilterUPI {
    val FRACTION_TOP_PRODUCTS = 0.05
  }
  object SimilarAttributes {
    val TH_SCORE_CATEGORICAL = 0.05; val TH_SCORE_ORDINAL = 0.05
    /**
     * The flags are Ints rather than Booleans; this set holds 0 for both, while the three sets
     * below hold 1.
     */
    val FILTER_LIVE_RECOS_FLAG = 0; val OPTION_FILTER_FLAG = 0
  }
  object RelatedLatentProducts {
    val MAX_SIMILAR_PRODUCTS = 100
    val FILTER_LIVE_RECOS_FLAG = 1; val OPTION_FILTER_FLAG = 1
  }
  object SimilarLexiconProducts {
    val MAX_FETCH_RECOS = 100; val MIN_PRODUCTS = 20
    val FILTER_LIVE_RECOS_FLAG = 1; val OPTION_FILTER_FLAG = 1
  }
  object SimilarTitleProducts {
    val MAX_SIMILAR_PRODUCTS = 100
    val FILTER_LIVE_RECOS_FLAG = 1; val OPTION_FILTER_FLAG = 1
  }
  object ColorCluster {
    val N_MONTHS_ORDERS_DATE: Int = 4
  }
  /**
   * Hyper parameters related to all the computation performed in SimilarItems Canvas
   */
  object SimilarItems{
    val cutoff_ZScore = -1.75
    val MIN_RANK_SHORTLIST = 20
    val MAX_RANK_SHORTLIST = 32
    /**
     * At 16 this lies below MIN_RANK_SHORTLIST, so it falls outside the 20 to 32 shortlist range.
     */
    val CUTOFF_RANK_SIMILAR_ITEMS = 16
    val PRICEBUCKET_MAXDIFF = 9.0
    val TH_SCORE_PRICE = 0.3
    val PROM_TRADED_DISCOUNT_WT = 0.0
  }
  // legos.HyperParams.B2CSimilars, read under this object's name in this package
  val B2CSimilars = ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars
}
