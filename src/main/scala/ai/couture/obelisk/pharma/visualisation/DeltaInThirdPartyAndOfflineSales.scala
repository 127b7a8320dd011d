/*
 * Builds a per-store, per-month table of third-party-listed products for the stores in the top-100
 * store file. Each row is flagged as not stocked, not sold or bounced, and the table is written as
 * Parquet. setArguments must run before load, which reads the date range and source choice and
 * fills the shared DataFrame fields. doTransformations then reshapes those fields and assigns res
 * for save. Each flag comes from crossing one source's distinct store-month rows with every
 * third-party product, then keeping or removing the pairs that source contains.
 */
package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, lit, row_number}
import org.apache.spark.sql.types.IntegerType

object DeltaInThirdPartyAndOfflineSales extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Stage-shared state: load assigns inputs, doTransformations overwrites inventory, sales and
   * bounce and assigns the delta frames and res.
   */
  var top100Stores,sales,productDetails,inventory,bounce,deltaInventory,deltaBounce,deltaSales,res,thirdPartyData : DataFrame = _
  var endDate,startDate,thirdParty : String = _

  override def setArguments(): Unit = {

    endDate = setArgument("end_date", "2023-07-31", args = taskConfigs)
    startDate = setArgument("start_date", "2023-03-31", args = taskConfigs)
    thirdParty = setArgument("third_party", "aiocd", args = taskConfigs)

  }

  override def load(): Unit = {
    // A third_party value other than aiocd or iqvia matches no case and throws a MatchError.
    thirdPartyData = thirdParty match {
      // One row per SAP_ID, so each product is crossed with each store-month only once later.
      case "aiocd" => ParquetToDF.getDF(Constants.AIOCD_DATA_PATH)
        .dropDuplicates(Seq(Constants.STANDARD_COL_NAMES.SAP_ID))
        .select(
          Constants.STANDARD_COL_NAMES.SAP_ID,
          Constants.STANDARD_COL_NAMES.OVERALL_RANK,
          Constants.STANDARD_COL_NAMES.RANK_MOLECULE,
          Constants.STANDARD_COL_NAMES.RANK_SKU_BY_SALE
        )
      // row_number over an unpartitioned window ranks the summed sales 1, 2, 3 downward, giving
      // tied products distinct ranks.
      case "iqvia" => ParquetToDF.getDF(Constants.IQVIA_DATA_PATH)
        .filter(col(Constants.STANDARD_COL_NAMES.SAP_ID) =!= "No SAP Code")
        .groupBy(Constants.STANDARD_COL_NAMES.SAP_ID)
        .agg(
          functions.sum("total_cumulative_sales")
            .as("sales")
        )
        .withColumn(Constants.STANDARD_COL_NAMES.RANK,
          row_number().over(Window.orderBy(desc("sales"))))
    }

    top100Stores = CSVToDF.getDF(Constants.TOP100_STORE_DATA_PATH)

    // The inner join keeps only transactions from stores in the top-100 file; bounce and inventory
    // are restricted the same way.
    sales = ParquetToDF.getDF(Constants.SALES_DATA_PATH)
      .filter(
        col(Constants.STANDARD_COL_NAMES.TRAN_DATE)
          .between(startDate,endDate) && col(Constants.STANDARD_COL_NAMES.TRAN_TYPE) === "Sales"
      ).join(top100Stores,Seq(Constants.STANDARD_COL_NAMES.BR_CODE),joinType = "inner")

    // Every row gets one fixed date, so the inclusive range filter keeps the whole snapshot or
    // none of it, and all inventory rows later share one month.
    inventory = ParquetToDF.getDF(Constants.INVENTORY_DATA_PATH)
      .withColumn("date",lit("2023-07-31"))
      .filter(
        col("date")
          .between(startDate,endDate)
      )
      .join(top100Stores,Seq(Constants.STANDARD_COL_NAMES.BR_CODE),joinType = "inner")

    bounce = ParquetToDF.getDF(Constants.BOUNCE_DATA_PATH)
      .filter(col("date")
      .between(startDate,endDate))
      .join(top100Stores,Seq(Constants.STANDARD_COL_NAMES.BR_CODE),joinType = "inner")

    // Used only to attach ITEM_NAME at the end of doTransformations.
    productDetails = ParquetToDF.getDF(Constants.PRODUCT_DETAILS)
      .select(Constants.STANDARD_COL_NAMES.SAP_ID,Constants.STANDARD_COL_NAMES.ITEM_NAME)
      .distinct()

  }

  override def doTransformations(): Unit = {

    // Month is the second dash-separated part cast to integer, e.g. middle part 07 gives 7; the
    // year is dropped, so equal months of different years merge. Only positive stock counts as
    // present.
    inventory =  inventory.withColumn("month",functions.split(col("date"),"-")(1)
    ).withColumn("month",col("month")
        .cast(IntegerType))
      .filter(col(Constants.STANDARD_COL_NAMES.TOTAL_STOCK_QUANTITY) > 0)
      .select(
        Constants.STANDARD_COL_NAMES.ZONE,
        Constants.STANDARD_COL_NAMES.STATE,
        Constants.STANDARD_COL_NAMES.CITY,
        Constants.STANDARD_COL_NAMES.BR_CODE,
        "month",
        Constants.STANDARD_COL_NAMES.SAP_ID
      )

    // Summing per store, month and product leaves one row per sold product, which is all the anti
    // join needs.
    sales =  sales.withColumn("month",functions.split(col(Constants.STANDARD_COL_NAMES.TRAN_DATE),"-")(1)
    ).withColumn("month",col("month")
      .cast(IntegerType))
      .groupBy(
        Constants.STANDARD_COL_NAMES.ZONE,
        Constants.STANDARD_COL_NAMES.STATE,
        Constants.STANDARD_COL_NAMES.CITY,
        Constants.STANDARD_COL_NAMES.BR_CODE,
        "month",
        Constants.STANDARD_COL_NAMES.SAP_ID)
      .agg(
        functions.sum(Constants.STANDARD_COL_NAMES.NET_AMOUNT)
          .as("salesAmount")
      )

    bounce =  bounce.withColumn("month",functions.split(col("date"),"-")(1)
    ).withColumn("month",col("month")
      .cast(IntegerType))
      .select(
        Constants.STANDARD_COL_NAMES.ZONE,
        Constants.STANDARD_COL_NAMES.STATE,
        Constants.STANDARD_COL_NAMES.CITY,
        Constants.STANDARD_COL_NAMES.BR_CODE,
        "month",
        Constants.STANDARD_COL_NAMES.SAP_ID
      )

    val allCols = Array(
      Constants.STANDARD_COL_NAMES.ZONE,
      Constants.STANDARD_COL_NAMES.STATE,
      Constants.STANDARD_COL_NAMES.CITY,
      Constants.STANDARD_COL_NAMES.BR_CODE,
      "month"
    )

    val deltaCols = allCols ++ Array(Constants.STANDARD_COL_NAMES.SAP_ID)

    // Store/month combinations paired with every third-party product, minus those actually present
    deltaInventory = inventory
      .select(allCols.head, allCols.tail: _*)
      .distinct()
      .crossJoin(thirdPartyData)
      .join(inventory,deltaCols,joinType = "left_anti")
      .withColumn("NotInInventory",lit(1))

    // E.g. 2 store-months × 3 products give 6 pairs; if one product sold in one month, 5 pairs
    // remain flagged NotSold.
    deltaSales = sales
      .select(allCols.head, allCols.tail: _*)
      .distinct()
      .crossJoin(thirdPartyData)
      .join(sales,deltaCols,joinType = "left_anti")
      .withColumn("NotSold",lit(1))

    // The semi join keeps only pairs present in bounce data, so Bounced marks products that did
    // bounce.
    deltaBounce = bounce
      .select(allCols.head, allCols.tail: _*)
      .distinct()
      .crossJoin(thirdPartyData)
      .join(bounce,deltaCols,joinType = "left_semi")
      .withColumn("Bounced",lit(1))

    // Keys are location, month and all third-party columns; the outer joins keep pairs flagged by
    // any source and na.fill sets absent flags to 0. The productDetails inner join drops unnamed
    // products.
    val finalCols = deltaBounce.drop("Bounced").columns
    res = deltaInventory.join(deltaSales,finalCols,joinType = "outer")
      .join(deltaBounce,finalCols,joinType = "outer")
        .na.fill(0L)
      .join(productDetails, Seq(Constants.STANDARD_COL_NAMES.SAP_ID))

  }

  override def save(): Unit = {
    // Output names stay the same whichever third party was chosen.
    DFToParquet.putDF(setOutputPath("third_party_analysis","AIOCDAnalysis",taskConfigs),res)
  }
}
