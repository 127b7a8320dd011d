/*
 * Holds the shared string constants for the FMCG retail data: storage paths of the processed
 * master datasets and the brand-mapping metadata, plus the column names and a few name-fix tables.
 * Everything is a plain val inside nested singleton objects, so it is initialised once on first
 * access and read by name.
 */
package ai.couture.obelisk.fmcg

object Constants {

  /**
   * Absolute dataset locations; all but the brand mapping sit under the processed directory.
   */
  object STANDARD_PATHS {
    val STORE_MASTER = "/data/retail/fmcg/processed/StoreMaster"
    val SALES_MASTER = "/data/retail/fmcg/processed/SalesMaster"
    val ITEM_MASTER = "/data/retail/fmcg/processed/ItemMaster"
    val INVENTORY_MASTER = "/data/retail/fmcg/processed/InventoryMaster"
    val MARKET_RS_MASTER = "/data/retail/fmcg/processed/MarketResearchMaster"
    val MANUAL_BRAND_MAP = "/data/retail/fmcg/metadata/brand_mapping/ExtToIntBrandMapping"
    val BASE_ITEM_MASTER = "/data/retail/fmcg/processed/BaseItemMaster"
  }

  /**
   * Column names are lower snake case, so a renamed constant changes the column every reader and
   * writer uses.
   */
  object STANDARD_COL_NAMES {
    val DATE = "date"
    val STORE_ID = "store_id"
    val STORE_NAME = "store_name"
    val STORE_CLASS = "store_class"
    val STORE_STATUS = "store_status"
    val REGION = "region"
    val REGION_CODE = "region_code"
    val CITY = "city"
    val AREA_CLASS = "area_class"
    val TOTAL_BAYS = "total_bays"
    val ARTICLE_ID = "article_id"
    val ARTICLE_NAME = "article_name"
    val SBU = "sbu"
    val SEGMENT = "segment"
    val FAMILY = "family"
    val CLASS = "class"
    val BRICK = "brick"
    val BRAND_NAME = "brand_name"
    val MONTH = "month"
    val TOTAL_QUANTITY = "total_quantity"
    val NET_AMOUNT = "net_amount"
    val MARGIN = "margin"
    val DET_COGS_AMOUNT = "det_cogs_amount"
    val FRACTION = "fraction"
    val METRO_TAG = "metro_tag"
    val FINANCE_STORE_CLASS = "finance_store_class"
    val OPERATION_AREA = "operational_area"
    val OPENING_DATE = "opening_date"
    val TOTAL_STOCK_QUANTITY = "total_stock_qty"
    val TOTAL_STOCK_VALUE = "total_stock_value"
    val TOTAL_PRODUCTS = "total_products"
    val ALGORITHM = "algorithm"
    val ABS_DEVIATION = "abs_deviation"
    val MAX_THRESHOLD = "max_threshold"
    val IN_ASSORTMENT = "in_assortment"
    val PREDICTED_RANK = "predicted_rank"
    val ACTUAL_RANK = "actual_rank"
    val PREDICTION = "prediction"
    val WEIGHT = "weight"
    val SIZE = "size"
    val PACK_QUANTITY = "pack_quantity"
    val FACTS = "facts"
    val MARKET = "market"
    val CHANNEL = "channel"
    val BRANDS = "brands"
    val COMPANY = "company"
    val SUBCATEGORY = "subcategory"
    val CATEGORY = "category"
    val DEPT = "dept"
    /**
     * Built from ARTICLE_ID, so it resolves to "base_article_id" and follows any rename of
     * ARTICLE_ID.
     */
    val BASE_ARTICLE_ID = s"base_$ARTICLE_ID"
    val VARIANTS = "variants"
    /**
     * The interpolator has no variables here, so the value is just the literal "total_variants".
     */
    val TOTAL_VARIANTS = s"total_variants"
    val MERGED_CATEGORY_INFO = "merged_category_info"
    val EXT_CATEGORY_ID = "ext_category_id"
    val INT_CATEGORY_ID = "int_category_id"
    /**
     * These Arrays keep the order listed, which fixes the column order wherever they are spread
     * into a select or grouping.
     */
    val EXT_CATEGORY_COLUMNS = Array(DEPT, CATEGORY, SUBCATEGORY)
    val INT_CATEGORY_COLUMNS = Array(SBU, SEGMENT, FAMILY, CLASS, BRICK)
    val REVENUE = "revenue"
    val EXT_REVENUE = "ext_revenue"
    val FRACTION_REVENUE = "fraction_revenue"
    val LEVEL = "level"
    val LEVEL_RANK = "level_rank"
    val EXT_LEVEL_RANK = "ext_level_rank"
    val TOTAL_REVENUE = "total_revenue"
    val TOTAL_EXT_REVENUE = "total_ext_revenue"
    val REVENUE_FRACTION = "revenue_fraction"
    val EXT_REVENUE_FRACTION = "ext_revenue_fraction"
    val JS_DIVERGENCE = "js_divergence"
    val SIMILARITY = "similarity"
    val POT_IMPROV = "potential_improvement"
    /**
     * Prefixing BRAND_NAME gives "int_brand_name" and "ext_brand_name", the two sides of a brand
     * mapping.
     */
    val INT_BRAND_NAME = s"int_$BRAND_NAME"
    val EXT_BRAND_NAME = s"ext_$BRAND_NAME"
    val FNR_ABC_INDICATOR = "fnr_abc_indicator"
    val ABC_INDICATOR = "abc_indicator"

    /**
     * Pairs of lower-case external market names and region names, e.g. "maharashtra" becomes
     * "Mumbai" and "delhi" becomes "Ncr".
     */
    val customExternalMarketRegionMap = Seq(("assam+ne","Assam"), ("chattisgarh","Chhattisgarh"),
      ("uttaranchal","Uttarakhand"), ("maharashtra","Mumbai"),("delhi","Ncr"))

    /**
     * Maps region names to state names; applied after the pairs above, "maharashtra" goes to
     * "Mumbai" and then back to "Maharashtra".
     */
    val REGION_STATE_FIX_MAP = Map("Chennai" -> "Tamil Nadu", "Mumbai" -> "Maharashtra", "Orissa" -> "Odisha",
      "Rotn" -> "Tamil Nadu")
  }
}
