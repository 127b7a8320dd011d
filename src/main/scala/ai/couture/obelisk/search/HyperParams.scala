/*
 * Holds fixed tuning values in nested objects for phrase extraction, cluster similarity and model
 * locations; they are plain constants with no state or logic.
 */
package ai.couture.obelisk.search

object HyperParams {

  object ProductDescriptionPhrases {
    val MIN_UNI_GRAM_FREQUENCY = 7

    val MIN_BI_GRAM_FREQUENCY = 10

    /**
     * 0.9999999999999999 is the largest Double strictly below 1.0.
     */
    val SIGNIFICANCE_THRESHOLD = 0.9999999999999999

    val MIN_UNI_GRAM_DOCUMENT_PROBABILITY = 0.05

    val MIN_UNI_GRAM_TERM_PROBABILITY = 0.025
  }

  object ClusterSimilarity {
    val MAX_SIMILAR_ITEMS: Int = 10

    val SIMILAR_ALGO: String = "brutedot"

    val SIMILAR_HIERARCHICAL: Boolean = false

    val SIMILARITY_ALGO: String = "CrossJoinEvaluator"

    val LSH_BUCKET_LENGTH: Int = 30

    val LSH_HASH_TABLE: Int = 3

    val LSH_MAX_DISTANCE_THRESHOLD: Double = 1.0

    val SIMILAR_ITEMS_FILES: String = "SimilarItems"
  }

  object Models {
    val LEMMATIZER_MODEL_PATH: String = "/Outputs/searchengine/lemma_antbnc_en_2.0.2_2.4_1556480454569"
    val PERCEPTRON_MODEL_PATH: String = "/Outputs/searchengine/pos_anc_en_2.0.2_2.4_1556659930154"
  }

}
