/*
 * Gathers the string column names used across the package into one nested object, so code can name
 * a column through a constant instead of repeating a literal. Each value is the lower-case form of
 * its own val name, which also keeps every value distinct from the others. The values are plain
 * string vals inside objects, so they are created when the enclosing object is first accessed, and
 * they hold no other state.
 */
package ai.couture.obelisk.jewels

/**
 * Holds only nested objects and no values of its own; a caller reaches a column name by its full
 * path, so Constants.STANDARD_COL_NAMES.STORE_ID gives "store_id".
 */
object Constants {

  object STANDARD_PATHS {}

  /**
   * Changing a literal here changes the column name at every reference to that constant, while
   * renaming a val changes only the references in source; keeping each literal equal to its name
   * in lower case keeps the two easy to match and stops two constants from sharing a value.
   */
  object STANDARD_COL_NAMES {

    //store columns
    val STORE_ID      = "store_id"
    /**
     * The store names follow the same lower-case rule as the rest of the object, so STORE_STATUS
     * is "store_status" and IN_MALL is "in_mall".
     */
    val STORE_STATUS  = "store_status"
    val CHANNEL       = "channel"
    val IN_MALL       = "in_mall"
    val LATITUDE      = "latitude"
    val LONGITUDE     = "longitude"
    val REGION        = "region"
    val CLUSTER       = "cluster"
    val STORE_NAME    = "store_name"
    val STATE         = "state"
    val CITY          = "city"
    val ADDRESS       = "address"
    val PINCODE       = "pincode"
    val BASE_CODE     = "base_code"
    val RRL_CODE      = "rrl_code"
    val CATEGORY_CODE = "category_code"
    val CATEGORY      = "category"

    //product_columns
    val SUB_CATEGORY       = "sub_category"
    val METAL_AND_STONE    = "metal_and_stone"
    val SUITABLE_FOR       = "suitable_for"
    val METAL_PURITY       = "metal_purity"
    val PRODUCT_SIZE       = "product_size"
    val METAL_COLOR        = "metal_color"
    val DIAMOND_CLARITY    = "diamond_clarity"
    val DIAMOND_SHAPE      = "diamond_shape"
    val DIAMOND_PCS        = "diamond_pcs"
    val DIAMOND_COLOR      = "diamond_color"
    val DIAMOND_SIZE       = "diamond_size"
    val TOTAL_STONE_WEIGHT = "total_stone_weight"
    val SETTING_TYPE       = "setting_type"
    val PLATING_TYPE       = "plating_type"
    val TOTAL_STONES       = "total_stones"
    val PACKAGE_CONTENT    = "package_content"
    val LAUNCH_YEAR        = "launch_year"
    val PRODUCT_NAME       = "product_name"
    val PRODUCT_DESCRIPTION = "product_description"
    val DIMENSION          = "dimension"

    /**
     * The weight, complexity and code names continue the product group without a heading of their
     * own; CODE and DATE are the generic strings "code" and "date", which carry no table prefix.
     */
    val GROSS_WEIGHT     = "gross_weight"
    val NET_WEIGHT       = "net_weight"
    val BUYING_COMPLEXITY = "buying_complexity"
    val SELLING_COMPLEXITY = "selling_complexity"
    val MFG_CODE         = "mfg_code"
    val HSN_CODE         = "hsn_code"
    val CODE      = "code"
    val DATE      = "date"
    val REMARKS   = "remarks"
    val TURNOVER_PEER_GROUP = "turnover_peer_group"
    val SET_OF    = "set_of"
    val PRODUCT_GROUP = "product_group"
    val WEIGHT_BAND   = "weight_band"
    val AKU       = "aku"
    val AVERAGE_WEIGHT = "average_weight"

    //target
    val NORM_QUANTITY = "norm_quantity"
    /**
     * The target names share the "norm_" prefix and differ only in their suffix, so NORM_GRAMS is
     * "norm_grams" and NORM_LACS is "norm_lacs".
     */
    val NORM_GRAMS = "norm_grams"
    val NORM_CTS = "norm_cts"
    val NORM_LACS = "norm_lacs"

    //inventory
    val SOH_QUANTITY = "soh_quantity"
    /**
     * The stock-on-hand and pipeline names come in quantity and grams pairs, as in SOH_QUANTITY
     * and SOH_GRAMS.
     */
    val SOH_GRAMS = "soh_grams"
    val PIPELINE_QUANTITY = "pipeline_quantity"
    val PIPELINE_GRAMS = "pipeline_grams"
    val EXCESS_QUANTITY = "excess_quantity"
    val DEFICIT_QUANTITY = "deficit_quantity"
    val PRODUCT_CLUSTER = "product_cluster"
    val ITEM_ID = "item_id"
    val WMS_LOC_ID = "wms_loc_id"
    val WMS_REMARKS = "wms_remarks"
    val UCP_PRICE = "ucp_price"
    val INVENTORY_LOC_ID = "inventory_loc_id"
    val INVENTORY_LOC_NAME = "inventory_loc_name"
    val WAREHOUSE = "warehouse"
    val PARENT_ITEM_ID = "parent_item_id"
    val ITEM_DESCRIPTION = "item_description"
    val QUANTITY = "quantity"
    val NET_QUANTITY = "net_quantity"
    val ARTICLE_DESCRIPTION = "article_description"
    val MRP = "mrp"
    val STOCK_IN_DATE = "stock_in_date"
    val STORE_IN_DATE = "store_in_date"
    val VENDOR_NAME = "vendor_name"
    val PRODUCT_CATEGORY = "product_category"
    val SIZE = "size"
    val INT_WAREHOUSE = "int_warehouse"
    val BASE_DESIGN_CODE = "base_design_code"
    val SET_SKU = "set_sku"
    val ARTICLE = "article"
    val SUB_ARTICLE = "sub_article"
    val COMPLEXITY_GROUP = "complexity_group"

    /**
     * The invoice, cost and sales-value names continue under the inventory heading, because no new
     * heading separates them.
     */
    val INVOICE_ID = "invoice_id"
    val CUSTOMER_NAME = "customer_name"
    val INVOICE_DATE = "invoice_date"
    val SKU = "sku"
    val ARTICLE_CODE = "article_code"
    val METAL_TYPE = "metal_type"
    val DIAMOND_QUALITY = "diamond_quality"
    val CONFIG_ID = "config_id"
    val STONE_PCS = "stone_pcs"
    val STONE_QUANTITY = "stone_quantity"
    val STONE_VALUE = "stone_value"
    val DIAMOND_QUANTITY = "diamond_quantity"
    val BREAKAGE_VALUE = "breakage_value"
    val SETTING_VALUE = "setting_value"
    val PLATING_VALUE = "plating_value"
    val HM_VALUE = "hm_value"
    val DCA_VALUE = "dca_value"
    val HANDLING_VALUE = "handling_value"
    val MK_AMOUNT = "mk_amount"
    val WASTAGE_PURE_QUANTITY = "wastage_pure_quantity"
    val WASTAGE_AMOUNT = "wastage_amount"
    val BUYING_WASTAGE_AMOUNT = "buying_wastage_amount"
    val METAL_COST = "metal_cost"
    val NON_METAL_COST = "non_metal_cost"
    val TOTAL_COST = "total_cost"
    val WASTAGE_QUANTITY = "wastage_quantity"

    val SALES_WASTAGE_AMOUNT = "sales_wastage_amount"
    val MK_RATE = "mk_rate"
    val MK_TYPE = "mk_type"
    val MK_VALUE = "mk_value"
    val MK_DISCOUNT_AMOUNT = "mk_discount_amount"
    val SALES_METAL_VALUE = "sales_metal_value"
    val SALES_STONE_VALUE = "sales_stone_value"
    val SALES_DIAMOND_VALUE = "sales_diamond_value"
    val DISCOUNT = "discount"
    val TOTAL_SALES_AMOUNT = "total_sales_amount"
    val VENDOR_ACCOUNT = "vendor_account"
    val GROSS_SALE = "gross_sale"
    val SUB_CLUSTER = "sub_cluster"
    val CUSTOMER_ACCOUNT = "customer_account"
    val DIAMOND_VALUE = "diamond_value"
    val CORRECTED_RRL_CODE = "corrected_rrl_code"
    val CORRECTED_BASE_CODE = "corrected_base_code"

    //sales
    val CUSTOMER_ID = "customer_id"
    /**
     * DATE_ID gives "date_id", a separate string from DATE's "date".
     */
    val DATE_ID = "date_id"
    val GLOBAL = "global"

    //invoice aggregation
    val TOTAL_INVOICES = "total_invoices"
    /**
     * The aggregation and forecast names close the object; YEAR, MONTH and WEEK_OF_YEAR give
     * "year", "month" and "week_of_year".
     */
    val TOTAL_CUSTOMERS = "total_customers"
    val TARGET_CRITERION = "target_criterion"
    val STEP = "step"
    val PREDICTION = "prediction"
    val PREDICTION_DATE = "prediction_date"
    val ALGORITHM = "algorithm"
    val LEVEL = "level"
    val YEAR = "year"
    val MONTH = "month"
    val WEEK_OF_YEAR = "week_of_year"
  }

}
