/*
 * Shared constants for the similar-items jobs: column-name lists, a list of brick codes,
 * store-to-catalog mappings, model paths and phrase column names, plus aliases onto commons
 * constants. All are immutable vals that other files in this package read by name; nothing here is
 * computed or checked at runtime.
 */
package ai.couture.obelisk.retail.legos.similaritems

object Constants {

  /**
   * These are lowercase column names that nothing here checks against any frame, so an upstream
   * rename has to be repeated here.
   */
  val COLON_FORMATION_REQUIRED_COLS = Array("title")
  val SENTENCE_FORMATION_REQUIRED_COLS = Array("brandname", "style")
  val KEY_FEATURE_COLS = Array("occasion", "style", "season", "pattern", "bottomdescription", "bradescription", "piece", "styletype", "materialtype", "design",
    "bodytype", "sleeve", "topwearfabric", "tiewidth", "fit", "pantydescription", "fabrictype", "feature1", "sport", "feature", "hiddendetail",
    "featuredetail", "wiring", "waistrise", "uppermaterial", "fabriccomposition", "embroiderytype", "highlight", "fittype", "frontstyle", "subcategory", "freetext2",
    "bottomwearfabric", "distress", "fitting", "bottomweartype", "designtype", "fastening", "dialshape", "dupattafabric", "heelheight", "dresslength",
    "anklestyle", "mood", "materialfeature", "material", "additionalinformations", "keyfeature", "freetext1", "clasptype", "feature2", "stonetype",
    "collar", "materialdetail", "technique", "buttonclosure", "topdescription", "backtype", "character", "bottomdetail", "traditionalweave", "toeshape",
    "settype", "framefeature", "trendtheme", "packtype", "lapel", "neckline", "accent", "heel", "topdetail", "coverage", "insoledetail", "fabricdetail",
    "solematerial", "vents", "skirtlength", "setdetail", "colorfamily")
  /**
   * Twelve brick codes, kept as digit strings rather than numbers.
   */
  val WORD_PRODUCT_LARGE_BRICKS = Array(
    "830216014", "830216013", "830303011", "830303008", "830316017", "830216001", "830207006", "830316007", "830301004", "830207010", "830501001", "830316018")
  /**
   * The default and rilfnl lists name the same five catalogs in the same order, while the luxe and
   * trends lists are two-catalog subsets that share no catalog.
   */
  val store_Default: Seq[String] = Seq("rilfnlProductCatalog", "trendsProductCatalog", "jpProductCatalog", "luxuryProductCatalog", "bridgetoluxuryProductCatalog")
  val store_Luxe: Seq[String] = Seq("luxuryProductCatalog", "bridgetoluxuryProductCatalog")
  val store_Trends: Seq[String] = Seq("trendsProductCatalog", "jpProductCatalog")
  val store_Rilfnl: Seq[String] = Seq("rilfnlProductCatalog", "trendsProductCatalog", "jpProductCatalog", "luxuryProductCatalog", "bridgetoluxuryProductCatalog")
  /**
   * Keyed by store name: apply on an unknown key throws NoSuchElementException, while get returns
   * None.
   */
  val storeCatalogMap = Map(
    "rilfnl" -> store_Rilfnl,
    "trends" -> store_Trends,
    "luxe" -> store_Luxe,
    "default" -> store_Default
  )
  val LEMMATIZER_MODEL_PATH = "/Outputs/searchengine/lemma_antbnc_en_2.0.2_2.4_1556480454569"
  val PERCEPTRON_MODEL_PATH = "/Outputs/searchengine/pos_anc_en_2.0.2_2.4_1556659930154"
  /**
   * Column names for a phrase and its occurrence count.
   */
  val PHRASES = "phrases"
  val PHRASE_FREQUENCY = "count"

  // commons.Constants members that this package's files read under this object's name
  val STANDARD_COL_NAMES = ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
  /**
   * These aliases point at the commons values, so a change there shows up here as well.
   */
  val PRODUCTS_LEGOS_PATH = ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
  val INVENTORY_HISTORY_LEGOS_PATH = ai.couture.obelisk.commons.Constants.INVENTORY_HISTORY_LEGOS_PATH
  val LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH = ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
  val DB_PRODUCT_INTERACTIONS_PATH = ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
}
