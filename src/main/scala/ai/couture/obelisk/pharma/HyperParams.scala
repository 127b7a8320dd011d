/*
 * Holds two fixed tables of column-name lists for market share analysis, where each inner array
 * names the columns of one level. The global table walks a product hierarchy from L0 down to
 * SAP_ID with no geography. The regional table repeats that same walk under three geographic
 * scopes. All names come from Constants.STANDARD_COL_NAMES, and both tables are built once, when
 * the object is first accessed.
 */
package ai.couture.obelisk.pharma

object HyperParams {

  /**
   * Five levels, each one column longer than the one before: level k holds the first k+1 names of
   * the sequence L0, L1, L2, L3, SAP_ID. So index 0 is L0 alone and index 4 is all five names,
   * which means an index into this array picks a depth from coarse to fine.
   */
  val MARKET_SHARE_ANALYSIS_GLOBAL_LEVELS: Array[Array[String]] = Array(
    Array(Constants.STANDARD_COL_NAMES.L0),
    Array(Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1),
    Array(Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2),
    Array(Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3),
    Array(Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3,
      Constants.STANDARD_COL_NAMES.SAP_ID)
  )

  /**
   * Fifteen levels in three blocks of five: the first block starts with ZONE, the second with
   * STATE then ZONE, and the third with CITY, STATE, ZONE. Within each block the product part
   * grows exactly as in the global table, from L0 up to SAP_ID. For example, index 7 is STATE,
   * ZONE, L0, L1, L2, and index 14 holds all eight names. The geographic columns always come
   * before the product columns, with the finer area listed first.
   */
  val MARKET_SHARE_ANALYSIS_REGIONAL_LEVELS: Array[Array[String]] = Array(
    Array(Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0),
    Array(Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1),
    Array(Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2),
    Array(Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3),
    Array(Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3,
      Constants.STANDARD_COL_NAMES.SAP_ID),
    Array(Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0),
    Array(Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1),
    Array(Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2),
    Array(Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3),
    Array(Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3,
      Constants.STANDARD_COL_NAMES.SAP_ID),
    Array(Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0),
    Array(Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1),
    Array(Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2),
    Array(Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3),
    Array(Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.L0,
      Constants.STANDARD_COL_NAMES.L1,
      Constants.STANDARD_COL_NAMES.L2,
      Constants.STANDARD_COL_NAMES.L3,
      Constants.STANDARD_COL_NAMES.SAP_ID)
  )

}
