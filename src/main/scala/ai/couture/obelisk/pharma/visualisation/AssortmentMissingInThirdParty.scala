/*
 * Finds products that the third-party sources AIOCD and IQVIA report but a branch's assortment
 * lacks, and enriches each missing branch–product pair with product details, store location, sales
 * and bounce data before writing it to Parquet. The object's fields are state shared across the
 * steps, so the steps must run in order. setArguments fills the date bounds. load reads and
 * pre-filters each source, splitting sales and bounces into a past window and a target window.
 * doTransformations aggregates, aligns and joins everything into deltaSapID, and save writes it
 * out.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.{AIOCD_DATA_PATH, BOUNCE_DATA_PATH, IQVIA_DATA_PATH, PRODUCT_DETAILS, SALES_DATA_PATH, STANDARD_COL_NAMES, TOP100_STORE_DATA_PATH_PARQUET}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, broadcast, col, lit, sum}

import scala.reflect.runtime.universe.typeTag

object AssortmentMissingInThirdParty extends ArgumentsSetterUtils with BaseBlocks {

  var assortment: DataFrame = _
  var thirdPartyData: DataFrame = _
  var deltaSapID: DataFrame = _
  var allBranches: DataFrame = _
  var aiocdData: DataFrame = _
  var iqviaData: DataFrame = _
  var overallThirdPartyData: DataFrame = _
  var productDetails: DataFrame = _
  var top100Stores: DataFrame = _
  var sales: DataFrame = _
  var salesTarget: DataFrame = _
  var salesPast: DataFrame = _
  var bounce: DataFrame = _
  var bouncePast: DataFrame = _
  var bounceTarget: DataFrame = _

  var targetStartDate: String = _
  var targetEndDate: String = _
  var pastStartDate: String = _
  var pastEndDate: String = _
  /**
   * These four strings bound the inclusive between filters in load, so this must run before load.
   */
  override def setArguments(): Unit = {
    targetStartDate = setArgument("target_start_date", "2023-07-01")(typeTag[String], taskConfigs)
    targetEndDate = setArgument("target_end_date", "2023-07-07")(typeTag[String], taskConfigs)
    pastStartDate = setArgument("past_start_date", "2023-01-01")(typeTag[String], taskConfigs)
    pastEndDate = setArgument("past_end_date", "2023-06-30")(typeTag[String], taskConfigs)

  }

  override def load(): Unit = {
    assortment = ParquetToDF.getDF(setInputPath("assortment_path", taskConfigs))

    top100Stores =
      ParquetToDF.getDF(TOP100_STORE_DATA_PATH_PARQUET)
        .select(STANDARD_COL_NAMES.ZONE, STANDARD_COL_NAMES.STATE, STANDARD_COL_NAMES.CITY, STANDARD_COL_NAMES.BR_CODE)

    // Averaging per SAP ID collapses repeated rows into one row per product, and the third_party
    // tag keeps each row's source visible after the union.
    aiocdData =
      ParquetToDF.getDF(AIOCD_DATA_PATH)
        .groupBy(STANDARD_COL_NAMES.SAP_ID)
        .agg(avg(STANDARD_COL_NAMES.OVERALL_RANK).as("AIOCD_overall_rank"),
          avg("sales2022").as("MAT_Value_Jan_23"))
        .select(STANDARD_COL_NAMES.SAP_ID, "AIOCD_overall_rank", "MAT_Value_Jan_23")
        .withColumn("third_party", lit("AIOCD"))

    // The placeholder code is dropped first so unmatched products do not all fall into one shared
    // group.
    iqviaData =
      ParquetToDF.getDF(IQVIA_DATA_PATH)
        .filter(col(STANDARD_COL_NAMES.SAP_ID) =!= "No SAP Code")
        .groupBy(STANDARD_COL_NAMES.SAP_ID).agg(avg("total_cumulative_sales").as("IQVIA_sales"))
        .withColumn("third_party", lit("IQVIA"))

    productDetails =
      ParquetToDF.getDF(PRODUCT_DETAILS)
        .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.ITEM_NAME, STANDARD_COL_NAMES.L0,
          STANDARD_COL_NAMES.L1, STANDARD_COL_NAMES.L2, STANDARD_COL_NAMES.L3)
        .distinct()

    // Only sale rows with positive amount, cost and quantity are kept, and both date windows below
    // filter this same set.
    sales =
      ParquetToDF.getDF(SALES_DATA_PATH)
        .filter((col(STANDARD_COL_NAMES.TRAN_TYPE) === "Sales" &&
          col(STANDARD_COL_NAMES.NET_AMOUNT) > 0 &&
          col(STANDARD_COL_NAMES.DET_COGS_AMOUNT) > 0 &&
          col(STANDARD_COL_NAMES.TOT_QTY) > 0))

    salesTarget =
      sales
        .filter(col(STANDARD_COL_NAMES.TRAN_DATE).between(targetStartDate, targetEndDate))

    salesPast =
      sales
        .filter(col(STANDARD_COL_NAMES.TRAN_DATE).between(pastStartDate, pastEndDate))

    bounce = ParquetToDF.getDF(BOUNCE_DATA_PATH)

    // Each branch–product pair is flagged 1 once. After the later left join and na.fill(0), pairs
    // with no bounce get 0.
    bouncePast =
      bounce
        .filter(col("date").between(pastStartDate, pastEndDate))
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
        .distinct()
        .withColumn("is_bounced_past", lit(1))

    bounceTarget =
      bounce
        .filter(col("date").between(targetStartDate, targetEndDate))
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
        .distinct()
        .withColumn("is_bounced_target", lit(1))
  }

  override def doTransformations(): Unit = {
    // Margin is amount minus cost, so an amount of 150 against a cost of 100 gives a margin of 50.
    salesTarget =
      salesTarget
        .groupBy(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE)
        .agg(sum(STANDARD_COL_NAMES.TOT_QTY).as("num_qty_sold_target"),
          sum(STANDARD_COL_NAMES.DET_COGS_AMOUNT).as("total_cost_target"),
          sum(STANDARD_COL_NAMES.NET_AMOUNT).as("total_amount_target"))
        .withColumn("total_margin_target", col("total_amount_target") - col("total_cost_target"))
        .drop("total_cost_target")

    salesPast =
      salesPast
        .groupBy(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.BR_CODE)
        .agg(sum(STANDARD_COL_NAMES.TOT_QTY).as("num_qty_sold_past"),
          sum(STANDARD_COL_NAMES.DET_COGS_AMOUNT).as("total_cost_past"),
          sum(STANDARD_COL_NAMES.NET_AMOUNT).as("total_amount_past"))
        .withColumn("total_margin_past", col("total_amount_past") - col("total_cost_past"))
        .drop("total_cost_past")

    allBranches = assortment.select(STANDARD_COL_NAMES.BR_CODE).distinct()
    val aiocdCols = aiocdData.columns.toSet
    val iqviaCols = iqviaData.columns.toSet
    // With the current selects, AIOCD lacks IQVIA_sales and IQVIA lacks AIOCD_overall_rank and
    // MAT_Value_Jan_23, so each side gains those columns as 0.
    val aiocdColMiss = iqviaCols.diff(aiocdCols)
    val iqviaColMiss = aiocdCols.diff(iqviaCols)

    // Add the columns each source lacks as zeros so both can be unioned in the same column order
    aiocdData = aiocdColMiss.foldLeft(aiocdData) {
      case (memoDF, atts) =>
        memoDF.withColumn(atts, lit(0))
    }
    val finalCols = aiocdData.columns
    iqviaData =
      iqviaColMiss.foldLeft(iqviaData) {
        case (memoDF, atts) =>
          memoDF.withColumn(atts, lit(0))
      }.select(finalCols.head, finalCols.tail: _*)

    // Every third-party row is paired with every assortment branch, so 2 source rows and 3
    // branches give 6 rows.
    overallThirdPartyData =
      aiocdData
        .union(iqviaData)
        .crossJoin(broadcast(allBranches))

    // The left_anti join keeps only pairs absent from the assortment. The inner joins drop
    // products without details and branches outside the top-100 list. The left joins attach
    // metrics, which na.fill(0) zeroes where no match exists. A product present in both sources
    // yields two rows per branch.
    deltaSapID =
      overallThirdPartyData
        .join(assortment, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left_anti")
        .join(productDetails, Seq(STANDARD_COL_NAMES.SAP_ID), "inner")
        .join(top100Stores, Seq(STANDARD_COL_NAMES.BR_CODE), "inner")
        .join(salesPast, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .join(salesTarget, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .join(bouncePast, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .join(bounceTarget, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID), "left")
        .na.fill(0)
  }

  /**
   * This writes deltaSapID, so doTransformations must have run first.
   */
  override def save(): Unit = {
    DFToParquet
      .putDF(setOutputPath("delta_third_party_data","DeltaThirdPartyData", taskConfigs), deltaSapID)
  }
}
