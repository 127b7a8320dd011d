/*
 * Holds the fixed settings for the pharma pipeline: the raw input paths, the processed output
 * paths, the standard column names, a lookup from state code to state name, and the group-by keys
 * for each aggregation level. All of them are immutable vals in nested objects that other code
 * reads by name, so there is no shared mutable state and no call order to follow. The state lookup
 * is turned into a Seq of pairs, so finding a code means searching the pairs or converting them
 * back to a Map. In levelToGroupByKeyMap each level's key list adds one column to the list before
 * it, so "L1" groups by seven columns, from Algorithm through L1.
 */
package ai.couture.obelisk.pharma

/**
 * Contains vals only; as a Scala object it is initialised once, on first access, and every caller
 * shares it.
 */
object Constants {
  /*Raw Data Source Path: Path of raw data sources*/
  val STORE_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/store_data"
  /**
   * Raw inputs live under /data/retail/pharma/raw/processed, while ETL outputs below live under
   * /data/retail/pharma/processed, so writing an output cannot replace a raw input directory.
   */
  val AIOCD_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/AIOCD_data"
  val ITEM_MASTER_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/item_data"
  val IQVIA_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/IQVIA_data"
  val INVENTORY_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/inventory_data"
  val BOUNCE_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/bounce_data"
  /**
   * Online and offline sales are sibling folders under sales_data, and each has its own constant
   * so each channel can be read alone.
   */
  val ONLINE_SALES_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/sales_data/online_sales_data"
  val OFFLINE_SALES_RAW_DATA_PATH = "/data/retail/pharma/raw/processed/sales_data/offline_sales_data"

  /*Master Data Path: Path of master ETL'd data*/
  val STORE_DATA_PATH = "/data/retail/pharma/processed/StoreMasterData"
  /**
   * The top-100 store data has two separate directories, and the second one's name carries a
   * Parquet suffix, so the two copies never share a location.
   */
  val TOP100_STORE_DATA_PATH = "/data/retail/pharma/processed/Top100StoreData"
  val TOP100_STORE_DATA_PATH_PARQUET = "/data/retail/pharma/processed/Top100StoreDataParquet"
  val AIOCD_DATA_PATH = "/data/retail/pharma/processed/AIOCDGlobal"
  val IQVIA_DATA_PATH = "/data/retail/pharma/processed/iqviaMapped"
  val INVENTORY_DATA_PATH = "/data/retail/pharma/processed/StoreInventoryData"
  val BOUNCE_DATA_PATH = "/data/retail/pharma/processed/BounceData"
  /**
   * Store sales and online sales are written to different directories, so each has to be read on
   * its own.
   */
  val SALES_DATA_PATH = "/data/retail/pharma/processed/StoreSalesDataNew"
  val PRODUCT_DETAILS = "/data/retail/pharma/processed/ProductDetailsNew"
  val ONLINE_SALES_DATA_PATH = "/data/retail/pharma/processed/OnlineSales"

  /* Standardizing the names of columns to avoid collision and multiple name for same columns*/

  object STANDARD_COL_NAMES {
    /**
     * Column names are lowercase snake_case except L0 to L3, which keep their capitals; the same
     * strings appear as keys in levelToGroupByKeyMap.
     */
    val PART_STOCKDATE_DT = "part_stockdate_dt"
    val STORE_CODE = "store_code"
    val BR_CODE = "br_code"
    val PINCODE = "pincode"
    val ZONE = "zone"
    val STATE = "state"
    val CITY = "city"
    val TRAN_TYPE = "tran_type"
    val TRAN_DATE = "tran_date"
    val SAP_ID = "sap_id"
    val L0 = "L0"
    val L1 = "L1"
    val L2 = "L2"
    val L3 = "L3"
    val TRAN_NO = "tran_no"
    val NM_ITEM_CODE = "nm_item_code"
    val EG_ITEM_CODE = "eg_item_code"
    val MFAC_NAME = "mfac_name"
    val BRAND_NAME = "brand_name"
    /**
     * TOTAL_QUANTITY and TOT_QTY both resolve to "tot_qty", so either constant names the same
     * column.
     */
    val TOTAL_QUANTITY = "tot_qty"
    val PACK_QUANTITY = "pack_qty"
    val NET_AMOUNT = "net_amount"
    val DET_COGS_AMOUNT = "det_cogs_amt"
    val ITEM_NAME = "item_name"
    /**
     * RANK, LEVEL_RANK, OVERALL_RANK, RANK_MOLECULE and RANK_SKU_BY_SALE are distinct strings, so
     * several rank columns can sit in one table without clashing.
     */
    val RANK = "rank"
    val STATUS = "status"
    val LATITUDE = "latitude"
    val LONGITUDE = "longitude"
    val DATE = "date"
    val TIME = "time"
    val TOT_QTY = "tot_qty"
    val SITE = "site"
    val ARTICLE = "article"
    val MOVING_AVG_PRICE = "moving_avg_price"
    /**
     * Stock quantity uses "total_stk_qty", which is separate from the sales quantity "tot_qty".
     */
    val TOTAL_STOCK_QUANTITY = "total_stk_qty"
    val TOTAL_STOCK_VALUE = "total_stk_value"
    val MARGIN = "margin"
    val NAME = "name"
    val R_SH_LI = "r_sh_li"
    val S_LIFE = "s_life"
    val BRAND_CODE = "brand_code"
    val MFAC_CODE = "mfac_code"
    val NET_WEIGHT = "net_weight"
    val VALID_FROM = "valid_from"
    val VALID_TO = "valid_to"
    val OLD_ARTICLE_NO = "old_article_no"
    val LENGTH = "length"
    val WIDTH = "width"
    val HEIGHT = "height"
    val UNIT_OF_DIMENSION = "unit_of_dimension"
    val RANKING_LEVEL = "ranking_level"
    val FRACTION_REVENUE = "fraction_revenue"
    val LEVEL = "level"
    val LEVEL_RANK = "level_rank"
    val REGION = "region"
    val NM_CODE = "nm_code"
    val MONTH = "month"
    val OVERALL_RANK = "overall_rank"
    val RANK_MOLECULE = "rank_molecule"
    val RANK_SKU_BY_SALE = "rank_sku_by_sale"
    val TOTAL_CUMULATIVE_SALES = "total_cumulative_sales"
    val PACK_DESCRIPTION = "pack_description"
    val SAP_DESCRIPTION = "sap_description"
    val COMPANY = "company"
    val SUBGROUP = "subgroup"
    /**
     * "group" is a SQL keyword, so inside a Spark SQL string it must be wrapped in backticks,
     * while column-based APIs accept it as it is.
     */
    val GROUP = "group"
    val SUPERGROUP = "supergroup"
    val NFC_DESCRIPTION = "nfc_description"
  }

  /* Tells about the mapping between state code and state name*/
  val STATE_CODE_TO_NAME_MAP = Map("DEL" -> "delhi", "TN" -> "tamil nadu",
    "HP" -> "himachal pradesh", "OR" -> "odisha", "UC" -> "uttarakhand",
    "PB" -> "punjab", "WB" -> "west bengal", "CH" -> "chhatisgarh",
    "JK" -> "jammu & kashmir", "UP" -> "uttar pradesh", "KAR" -> "karnataka", "BH" -> "bihar",
    "KER" -> "kerala", "HR" -> "haryana", "ARP" -> "arunachal pradesh", "NG" -> "nagaland",
    "TG" -> "telangana", "AS" -> "assam", "JH" -> "jharkhand", "RJ" -> "rajasthan", "AP" -> "andhra pradesh",
    "MP" -> "madhya pradesh", "GJ" -> "gujarat", "MAH" -> "maharashtra", "CD" -> "chandigarh").toSeq

  /* variables which are used as standard  */
  object STANDARD_VARIABLES {
    /* Map to keep track of the level name with column names which are used for
    * doing group by.
    * Example, if user wants to compute a metric at the level of L0 , then
    * we need to group by Algorithm, zone, state, city, br_code, L0 and compute the metric*/
    val levelToGroupByKeyMap = Map("Algorithm" -> Array("Algorithm"),
      "zone" -> Array("Algorithm", "zone"),
      "state" -> Array("Algorithm", "zone", "state"),
      "city" -> Array("Algorithm", "zone", "state", "city"),
      "store" -> Array("Algorithm", "zone", "state", "city", "br_code"),
      "L0" -> Array("Algorithm", "zone", "state", "city", "br_code", "L0"),
      "L1" -> Array("Algorithm", "zone", "state", "city", "br_code", "L0", "L1"),
      "L2" -> Array("Algorithm", "zone", "state", "city", "br_code", "L0", "L1", "L2"),
      "L3" -> Array("Algorithm", "zone", "state", "city", "br_code", "L0", "L1", "L2", "L3"),
      "sap_id" -> Array("Algorithm", "zone", "state", "city", "br_code", "L0", "L1", "L2", "L3",
        "sap_id"))
  }

}
