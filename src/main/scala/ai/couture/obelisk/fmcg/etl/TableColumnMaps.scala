/*
 * Holds fixed lookup tables that pair column headers from several source extracts (item, store,
 * sales, year-to-date sales and inventory) with the standard column names in Constants. Each map
 * is an immutable val with the literal header as key and the standard name as value, so
 * differently named sources converge on one shared set of names. The object holds no other state
 * and needs no call order.
 */
package ai.couture.obelisk.fmcg.etl

import ai.couture.obelisk.fmcg.Constants

object TableColumnMaps {

  /**
   * Hierarchy headers here are spaced and capitalised, while the year-to-date sales map below uses
   * lowercase underscored forms for the same standard names.
   */
  val ITEM_MASTER_COL_MAP: Map[String, String] = Map(
    "Article" -> Constants.STANDARD_COL_NAMES.ARTICLE_ID,
    "Title" -> Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
    "Article Hierarchy SBU" -> Constants.STANDARD_COL_NAMES.SBU,
    "Article Hierarchy Segment" -> Constants.STANDARD_COL_NAMES.SEGMENT,
    "Article Hierarchy Family" -> Constants.STANDARD_COL_NAMES.FAMILY,
    "Article Hierarchy Class" -> Constants.STANDARD_COL_NAMES.CLASS,
    "Article Hierarchy Brick" -> Constants.STANDARD_COL_NAMES.BRICK,
    "Brand_ID" -> Constants.STANDARD_COL_NAMES.BRAND_NAME)

  /**
   * Keys are matched as exact, case-sensitive strings, so each must equal its source header as
   * written.
   */
  val STORE_MASTER_COL_MAP_1: Map[String, String] = Map(
    "store" -> Constants.STANDARD_COL_NAMES.STORE_ID,
    "store_name" -> Constants.STANDARD_COL_NAMES.STORE_NAME,
    "region" -> Constants.STANDARD_COL_NAMES.REGION,
    "reg" -> Constants.STANDARD_COL_NAMES.REGION_CODE,
    "city" -> Constants.STANDARD_COL_NAMES.CITY,
    "urban_rural" -> Constants.STANDARD_COL_NAMES.AREA_CLASS,
    "no_of_bay" -> Constants.STANDARD_COL_NAMES.TOTAL_BAYS,
    "srore_classification" -> Constants.STANDARD_COL_NAMES.STORE_CLASS,
    "store_status" -> Constants.STANDARD_COL_NAMES.STORE_STATUS
  )

  /**
   * Shares its first five entries with STORE_MASTER_COL_MAP_1 but takes STORE_STATUS from
   * mfc_status instead of store_status. It also adds metro tag, finance class, operational area
   * and opening date.
   */
  val STORE_MASTER_COL_MAP_2: Map[String, String] = Map(
    "store" -> Constants.STANDARD_COL_NAMES.STORE_ID,
    "store_name" -> Constants.STANDARD_COL_NAMES.STORE_NAME,
    "region" -> Constants.STANDARD_COL_NAMES.REGION,
    "reg" -> Constants.STANDARD_COL_NAMES.REGION_CODE,
    "city" -> Constants.STANDARD_COL_NAMES.CITY,
    "mfc_status" -> Constants.STANDARD_COL_NAMES.STORE_STATUS,
    "metro_tag" -> Constants.STANDARD_COL_NAMES.METRO_TAG,
    "finance_store_class" -> Constants.STANDARD_COL_NAMES.FINANCE_STORE_CLASS,
    "operational_area" -> Constants.STANDARD_COL_NAMES.OPERATION_AREA,
    "opening_date" -> Constants.STANDARD_COL_NAMES.OPENING_DATE
  )

  /**
   * Keys keep the source spacing exactly, including the double space after Quantity. A Map lookup
   * matches only identical strings.
   */
  val SALES_MASTER_COL_MAP: Map[String, String] = Map(
    "Calendar Year/Month" -> Constants.STANDARD_COL_NAMES.MONTH,
    "StoreID" -> Constants.STANDARD_COL_NAMES.STORE_ID,
    "StoreName" -> Constants.STANDARD_COL_NAMES.STORE_NAME,
    "Article" -> Constants.STANDARD_COL_NAMES.ARTICLE_ID,
    "Title" -> Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
    "Total Sales Quantity  / Base Unit [A=A1+A2]" -> Constants.STANDARD_COL_NAMES.TOTAL_QUANTITY,
    "Total Net Sales Without Tax (F=F1+F2)" -> Constants.STANDARD_COL_NAMES.NET_AMOUNT,
    "Total Adjusted Gross Margin (J=J1+J2)" -> Constants.STANDARD_COL_NAMES.MARGIN
  )

  /**
   * Covers item hierarchy, store and sales measure columns in one map, so a single extract can
   * supply all of them.
   */
  val SALES_MASTER_YTD_COL_MAP: Map[String, String] = Map(
    "article_hierarchy_sbu" -> Constants.STANDARD_COL_NAMES.SBU,
    "article_hierarchy_segment" -> Constants.STANDARD_COL_NAMES.SEGMENT,
    "article_hierarchy_family" -> Constants.STANDARD_COL_NAMES.FAMILY,
    "article_hierarchy_class" -> Constants.STANDARD_COL_NAMES.CLASS,
    "article_hierarchy_brick" -> Constants.STANDARD_COL_NAMES.BRICK,
    "brand_id" -> Constants.STANDARD_COL_NAMES.BRAND_NAME,
    "article_code" -> Constants.STANDARD_COL_NAMES.ARTICLE_ID,
    "article_description" -> Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
    "store_code" -> Constants.STANDARD_COL_NAMES.STORE_ID,
    "store_name" -> Constants.STANDARD_COL_NAMES.STORE_NAME,
    "qty" -> Constants.STANDARD_COL_NAMES.TOTAL_QUANTITY,
    "nsv" -> Constants.STANDARD_COL_NAMES.NET_AMOUNT,
    "rgm" -> Constants.STANDARD_COL_NAMES.MARGIN
  )

  /**
   * Uses the same article_code and store_code keys as the year-to-date sales map, so both resolve
   * to ARTICLE_ID and STORE_ID.
   */
  val INVENTORY_MASTER_COL_MAP: Map[String, String] = Map(
    "article_code" -> Constants.STANDARD_COL_NAMES.ARTICLE_ID,
    "store_code" -> Constants.STANDARD_COL_NAMES.STORE_ID,
    "total_stock_quantity" -> Constants.STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY,
    "total_stock_value" -> Constants.STANDARD_COL_NAMES.TOTAL_STOCK_VALUE,
    "date" -> Constants.STANDARD_COL_NAMES.DATE
  )

}
