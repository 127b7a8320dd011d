/*
 * Builds one table of per-user purchase statistics from product interactions and click data in a
 * window of months ending on a test date. setArguments reads the feature flags and derives
 * startDate, so it must run before load, which filters inputs by that window. doTransformations
 * works out each enabled statistic, mostly from new checkouts, and writes each one to its own temp
 * Parquet folder under the output base directory. It then reads those folders back, inner-joins
 * them on user id and, when both premium-brand and ASP stats are on, adds a median selling price
 * for heavy premium-brand buyers. save writes the joined result.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.BRANDNAME
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.luxuryCatalogArray
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.commons.io.HdfsUtils.getObject
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{countDistinct, _}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.StringType

object DeriveUserOrderStats extends ArgumentsSetterUtils with BaseBlocksRevised{
  /**
   * Shared state: load fills these DataFrames and doTransformations reads them;
   * userInteractionsStats is built by doTransformations and written by save.
   */
  var interactionsDB : DataFrame = _
  var gaData : DataFrame = _
  var userInteractionsStats : DataFrame = _
  var premiumBrands : DataFrame = _
  var productBrandMapping : DataFrame = _
  var productCatalogueMapping : DataFrame = _
  /**
   * Returned for disabled statistics, but those entries are dropped by the flag filter before any
   * join, so its value never reaches the output.
   */
  var emptyDF: DataFrame = _
  /**
   * Inclusive upper bound of the data window, as a yyyy-MM-dd string; also the reference date for
   * the monthsBefore buckets.
   */
  var oneDayBeforePLPRankingIsShownDate: String =_
  var startDate: String =_
  /**
   * How many months back startDate is placed; defaults to 3.
   */
  var numMonthsData: Int =_

  /**
   * Each flag turns on one statistic, its temp folder and its place in the final join; only
   * getATCToPurConv defaults to false.
   */
  var getPurchaseStats: Boolean = _
  var getASPStats : Boolean = _
  var getDiscountStats : Boolean = _
  var getATCToPurConv : Boolean = _
  var getOrderToReturnConv : Boolean = _
  var getOrderToExchangeConv: Boolean =_
  var getOrderToCancelConv : Boolean = _
  var getPremiumBrandOrderStats : Boolean = _
  var getPremiumByCatalogue : Boolean = _

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    numMonthsData = setArgument("numMonthsData", 3)
    getPurchaseStats = setArgument("getPurchaseStats",true)
    getASPStats = setArgument("getASPStats",true)
    getDiscountStats = setArgument("getDiscountStats",true)
    getATCToPurConv = setArgument("getATCToPurConv",false)
    getOrderToReturnConv  = setArgument("getOrderToReturnConv",true)
    getOrderToExchangeConv = setArgument("getOrderToExchangeConv",true)
    getOrderToCancelConv = setArgument("getOrderToCancelConv",true)
    // The argument key is getPremiumOrderStats, not the field name, so configs must use that key.
    getPremiumBrandOrderStats = setArgument("getPremiumOrderStats",true)
    getPremiumByCatalogue = setArgument("getPremiumByCatalogue",true)

    // Needs both the test date and numMonthsData set first; the result is the exclusive lower
    // bound used by load.
    startDate = getOldMonthDateFromHere(numMonthsData,oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd","yyyy-MM-dd")
  }

  override def load(): Unit = {

    // Keeps rows whose date is strictly after startDate and on or before the test date.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col(Constants.STANDARD_COL_NAMES.DATE)>startDate && col(Constants.STANDARD_COL_NAMES.DATE)<=oneDayBeforePLPRankingIsShownDate)

    // Only days with at least one add-to-cart are kept, so the ATC conversion never sees days that
    // have checkouts but no add-to-carts.
    gaData = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA).filter(col(Constants.STANDARD_COL_NAMES.DATE)>startDate && col(Constants.STANDARD_COL_NAMES.DATE)<=oneDayBeforePLPRankingIsShownDate && col("TotalAddToCartPerDay")>0)

    if(getPremiumBrandOrderStats) {

      // Brand names are lowercased, the characters &, _, . and @ become spaces, runs of spaces
      // collapse to one and spaces become hyphens, so "Tom & Jerry" ends as "tom-jerry"; na.drop
      // removes products with a null id or brand.
      productBrandMapping = ParquetToDF
        .getDF(Constants.PRODUCTS_LEGOS_PATH)
        .selectExpr(Constants.STANDARD_COL_NAMES.ITEM_ID + " as " + Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRANDNAME)
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "&", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "_", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "\\.", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "@", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " +", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " ", "-"))
        .distinct()
        .na.drop()

      // The premium list gets exactly the same normalisation so names match in the later join;
      // isPremiumBrand=1 marks matched rows.
      premiumBrands = CSVToDF.getDF(HyperParams.PLPRecommendationConstants.LIST_OF_PREMIUM_BRANDS)
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "&", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "_", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "\\.", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "@", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " +", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " ", "-"))
        .distinct()
        .withColumn("isPremiumBrand", lit(1))
    }

    if(getPremiumByCatalogue) {

      productCatalogueMapping = ParquetToDF
        .getDF(Constants.PRODUCTS_LEGOS_PATH)
        .selectExpr(Constants.STANDARD_COL_NAMES.ITEM_ID + " as " + Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CATALOGID)
        .na.drop()

    }
  }

  override def doTransformations(): Unit = {

    // New checkouts only, so exchanges are excluded; a null isluxe counts as non-luxe (0). Several
    // statistics below reuse this set, hence the persist.
    val purData = interactionsDB
                         .filter(col(Constants.STANDARD_COL_NAMES.EVENT)==="Checkout" && col("purchase")==="New")
                         .na.fill(0,Seq("isluxe")).persist()

    // Purchase Stats
    if(getPurchaseStats) {

      // Wraps DateTimeUtil.getNumOfMonthsBetweenTwoDates so each purchase can be bucketed by how
      // many months it lies before the test date.
      val getNumMonthsBetweenDates = udf((dt1: String, dt2: String) => DateTimeUtil.getNumOfMonthsBetweenTwoDates(dt1, dt2))

      // One row per user, month bucket and isluxe value, with revenue, quantity, distinct products
      // and distinct orders (distinct interaction ids) in that bucket.
      val purStatsIDB1 = purData
        .withColumn("monthsBefore",getNumMonthsBetweenDates(col(Constants.STANDARD_COL_NAMES.DATE).cast(StringType),lit(oneDayBeforePLPRankingIsShownDate)))
        .groupBy(Constants.STANDARD_COL_NAMES.USERID, "monthsBefore", "isluxe")
        .agg(sum("booked_rev").as("monthlyRev"), sum(Constants.STANDARD_COL_NAMES.QUANTITY).as("monthlyQuantityPur"), countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("monthlyDistinctProductsPur"),
          countDistinct(Constants.STANDARD_COL_NAMES.INTERACTIONID).as("numDistinctOrders"))

      val luxeSplitCols = Array("monthlyQuantityPur", "monthlyDistinctProductsPur", "numDistinctOrders")

      // Splits each count into FNL and Luxe columns; revenue is not split and stays in monthlyRev.
      val purStatsIDB2 = luxeSplitCols.foldLeft(purStatsIDB1)((memoDF, colName) => seperateFNLandLuxeData(memoDF, colName))

      // Sums the buckets per user. avgMonthlyRev averages over (month, isluxe) rows, not calendar
      // months: luxe 100 and non-luxe 50 in one month plus non-luxe 60 in another gives 70, not
      // 105. An order that mixes luxe and non-luxe items counts once in each order column.
      val purStats = purStatsIDB2.groupBy(Constants.STANDARD_COL_NAMES.USERID)
        .agg(sum("monthlyRev").as("totalRev"), mean("monthlyRev").as("avgMonthlyRev"), sum("monthlyQuantityPurFNL").as("totalQuantityPurFNL"),
          sum("monthlyQuantityPurLuxe").as("totalQuantityPurLuxe"), sum("monthlyDistinctProductsPurFNL").as("totalDistinctProductsPurFNL"),
          sum("monthlyDistinctProductsPurLuxe").as("totalDistinctProductsPurLuxe"), sum("numDistinctOrdersFNL").as("numDistinctOrdersFNL"),
          sum("numDistinctOrdersLuxe").as("numDistinctOrdersLuxe"))

      // Each statistic is written to temp and reread further down rather than joined directly.
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/purStats", purStats)

    }

    //Avg Selling Price
    if(getASPStats) {

      // Revenue over units bought, e.g. 300 booked across 4 units gives 75.
      val avgSellPrice = purData
                        .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                        .agg(sum("booked_rev")/sum(Constants.STANDARD_COL_NAMES.QUANTITY) as "AverageSellingPrice")

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/avgSellPrice", avgSellPrice)

    }
    // Total Discount
    if(getDiscountStats) {

      // Both discounts are percentages of total MRP: MRP 1000 with 700 booked gives totaldiscount
      // 30; tradeddiscount uses baseprice instead of booked revenue.
      val totalDiscount = purData
                        .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                        .agg(((sum("mrp")-sum("booked_rev"))/sum("mrp")).as("totaldiscount"),
                          ((sum("mrp")-sum("baseprice"))/sum("mrp")).as("tradeddiscount"))
                        .withColumn("totaldiscount",col("totaldiscount")*lit(100))
                        .withColumn("tradeddiscount",col("tradeddiscount")*lit(100))

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/totalDiscount", totalDiscount)

    }
    // Add To Cart to Purchase Conversion
    if(getATCToPurConv) {

      // Checkouts over add-to-carts, capped at 1 when checkouts exceed add-to-carts and 0 when
      // there are none: 3 and 12 give 0.25, while 5 and 2 give 1.
      val atcToPurData = gaData
                          .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                          .agg(sum("CheckoutsPerDay").alias("TotalCheckouts"),sum("TotalAddToCartPerDay").alias("TotalAddToCarts"))
                          .withColumn("atcToPurConv",
                            when(col("TotalCheckouts")>0 && col("TotalCheckouts") <= col("TotalAddToCarts"),col("TotalCheckouts")/col("TotalAddToCarts"))
                              .when(col("TotalCheckouts")>0 && col("TotalCheckouts") > col("TotalAddToCarts"),lit(1))
                              .otherwise(lit(0)))

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/atcToPurData", atcToPurData)

    }

    purData.unpersist()
    // Order To Return Conversion
    if(getOrderToReturnConv) {

      // Works on all interactions, not purData, so returns and purchases are both visible: 2 units
      // returned against 8 bought gives 25. Returns of items bought before the window can push
      // this above 100.
      val orderToReturnConv = interactionsDB
                            .withColumn("returnQuantity",when(col(Constants.STANDARD_COL_NAMES.EVENT)==="Return",col(Constants.STANDARD_COL_NAMES.QUANTITY)).otherwise(lit(0)))
                            .withColumn("purQuantity",when(col(Constants.STANDARD_COL_NAMES.EVENT)==="Checkout" && col("purchase")==="New",col(Constants.STANDARD_COL_NAMES.QUANTITY)).otherwise(lit(0)))
                            .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                            .agg(sum("returnQuantity")/sum("purQuantity")*lit(100) as "returnPercent")

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/orderToReturnConv", orderToReturnConv)

    }
    // Order to Exchange Conversion
    if(getOrderToExchangeConv) {

      // Exchanges are checkouts with purchase "Exchange", compared with new-purchase quantity in
      // the same way as returns.
      val orderToExchangeConv = interactionsDB
                                .withColumn("exchangeQuantity",when(col(Constants.STANDARD_COL_NAMES.EVENT)==="Checkout" && col("purchase")==="Exchange",col(Constants.STANDARD_COL_NAMES.QUANTITY)).otherwise(lit(0)))
                                .withColumn("purQuantity",when(col(Constants.STANDARD_COL_NAMES.EVENT)==="Checkout" && col("purchase")==="New",col(Constants.STANDARD_COL_NAMES.QUANTITY)).otherwise(lit(0)))
                                .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                                .agg(sum("exchangeQuantity")/sum("purQuantity")*lit(100) as "exchangePercent")

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/orderToExchangeConv", orderToExchangeConv)

    }
    // Order to Cancel Conversion
    if(getOrderToCancelConv) {

      // Null cancelledquantity counts as 0 and is summed over every interaction row in the window.
      val orderToCancelConv = interactionsDB
                              .na.fill(0,Seq("cancelledquantity"))
                              .withColumn("purQuantity",when(col(Constants.STANDARD_COL_NAMES.EVENT)==="Checkout" && col("purchase")==="New",col(Constants.STANDARD_COL_NAMES.QUANTITY)).otherwise(lit(0)))
                              .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                              .agg(sum("cancelledquantity")/sum("purQuantity")*lit(100) as "cancelPercent")

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/orderToCancelConv", orderToCancelConv)

    }
    // Premium Brand Order Conversion
    if(getPremiumBrandOrderStats) {

      // The left joins keep every purchase; products without a brand or with a non-premium brand
      // get isPremiumBrand 0, so 3 premium units out of 10 give 0.3.
      val premiumBrandOrderStats = {
        val premiumOrderStats = purData
          .join(productBrandMapping, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
          .join(premiumBrands, Seq(BRANDNAME), "left")
          .na.fill(0, Seq("isPremiumBrand"))
          .groupBy(Constants.STANDARD_COL_NAMES.USERID)
          .agg(
            sum(Constants.STANDARD_COL_NAMES.QUANTITY).as("totalPurchases"),
            sum(col(Constants.STANDARD_COL_NAMES.QUANTITY) * col("isPremiumBrand")).as("premiumPurchases")
          ).withColumn("percentPremiumBrandPurchase",
          col("premiumPurchases") / col("totalPurchases")
        )
        // The mean covers only users with at least one premium unit. It is collected to the driver
        // as a single number and attached to every row as a constant column.
        val percentPremiumBrandPurchaseMean = premiumOrderStats
          .filter(col("premiumPurchases") >= 1)
          .agg(mean("percentPremiumBrandPurchase") as "mean_percentPremiumBrandPurchase")
          .collect()(0)(0)
          .toString
          .toDouble
        premiumOrderStats.withColumn(
          "mean_percentPremiumBrandPurchase",
          lit(percentPremiumBrandPurchaseMean)
        )
      }

      DFToParquet.putDF(
        taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/premiumBrandOrderStats",
        premiumBrandOrderStats
      )

    }
    // Premium Brand Catalog Conversion
    if(getPremiumByCatalogue) {

      // Products with no catalogue match have a null catalogue id, which falls to otherwise and
      // counts as 0, so only units from catalogues in luxuryCatalogArray are summed.
      val premiumByCatalogue = purData
                              .join(productCatalogueMapping,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"left")
                              .withColumn("isPremiumCatalogue",
                                when(col(Constants.STANDARD_COL_NAMES.CATALOGID).isin(luxuryCatalogArray:_*),lit(1)).otherwise(lit(0)))
                              .groupBy(Constants.STANDARD_COL_NAMES.USERID)
                              .agg(sum(col(Constants.STANDARD_COL_NAMES.QUANTITY)*col("isPremiumCatalogue")) as "luxeCatalogPurchaseQuantity")

      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/premiumByCatalogue", premiumByCatalogue)

    }

    // Rereads the temp output of each enabled statistic; the flag checks keep these in step with
    // the writes above.
    val loadPurStats = if(getPurchaseStats) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/purStats") else emptyDF
    val loadAvgSellingPrice = if(getASPStats) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/avgSellPrice") else emptyDF
    val loadTotalDiscount = if(getDiscountStats) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/totalDiscount") else emptyDF
    val loadatcToPurData = if(getATCToPurConv) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/atcToPurData") else emptyDF
    val loadorderToReturnConv = if(getOrderToReturnConv) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/orderToReturnConv") else emptyDF
    val loadorderToExchangeConv = if(getOrderToExchangeConv) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/orderToExchangeConv") else emptyDF
    val loadorderToCancelConv = if(getOrderToCancelConv) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/orderToCancelConv") else emptyDF
    val loadpremiumBrandOrderStats = if(getPremiumBrandOrderStats) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/premiumBrandOrderStats") else emptyDF
    val loadpremiumByCatalogue = if(getPremiumByCatalogue) ParquetToDF.getDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/temp/premiumByCatalogue") else emptyDF

    // Drops disabled statistics while keeping a fixed order, so the first enabled one becomes the
    // base of the join.
    val arrDF = Array((loadPurStats,getPurchaseStats),(loadAvgSellingPrice,getASPStats),(loadTotalDiscount,getDiscountStats),
      (loadatcToPurData,getATCToPurConv),(loadorderToReturnConv,getOrderToReturnConv),
      (loadorderToExchangeConv,getOrderToExchangeConv),(loadorderToCancelConv,getOrderToCancelConv),(loadpremiumBrandOrderStats,getPremiumBrandOrderStats),
      (loadpremiumByCatalogue,getPremiumByCatalogue)).filter(x=>x._2==true)

    // Each join is an inner join on user id, so a user appears only if present in every enabled
    // statistic.
    for(i <- Range(0,arrDF.size)) {

      if(i==0) userInteractionsStats = arrDF(i)._1 else userInteractionsStats = userInteractionsStats.join(arrDF(i)._1,Seq(Constants.STANDARD_COL_NAMES.USERID))

    }

    // Needs both flags because it uses percentPremiumBrandPurchase, its mean and
    // AverageSellingPrice from the joined table.
    if(getPremiumBrandOrderStats&&getASPStats) {

      // Among users above the mean premium share, ranks by ASP and rescales rank to
      // (rank-1)/(maxRank-1): five users get 0, 0.25, 0.5, 0.75 and 1. The unpartitioned window
      // moves all these rows into one partition.
      val premiumUsersByBrandASP = userInteractionsStats
        .filter(col("percentPremiumBrandPurchase")>col("mean_percentPremiumBrandPurchase"))
        .withColumn("ascendingRowRank",row_number().over(Window.orderBy(col("AverageSellingPrice"))))
        .withColumn("ascendingRowRank",(col("ascendingRowRank")-1)/(max("ascendingRowRank").over(Window.partitionBy(lit(1)))-1))

      // Averages the smallest ASP ranked at 0.5 or above with the largest ranked at 0.5 or below:
      // for an odd count both pick the middle user, and for four users (ranks 0, 1/3, 2/3, 1) the
      // two middle values are averaged, which gives the median.
      val premiumUsersByBrandASPMedian = UnionFunctions
        .union(premiumUsersByBrandASP.filter(col("ascendingRowRank")>=0.5).agg(min("AverageSellingPrice").as("AverageSellingPrice")),
          premiumUsersByBrandASP.filter(col("ascendingRowRank")<=0.5).agg(max("AverageSellingPrice").as("AverageSellingPrice")))
        .agg(mean("AverageSellingPrice").as("median_AverageSellingPricePremiumByBrand"))
        .collect()(0)(0)
        .toString
        .toDouble

      // Added as a constant column on every user, including users outside the premium group.
      userInteractionsStats = userInteractionsStats.withColumn("median_AverageSellingPricePremiumByBrand",lit(premiumUsersByBrandASPMedian))
    }

  }

  /**
   * For the given column, makes colName+"FNL" (value when isluxe is 0, else 0) and colName+"Luxe"
   * (value when isluxe is 1, else 0), then drops the original; a row with isluxe 1 and value 4
   * gives FNL 0 and Luxe 4. Any other isluxe value puts 0 in both.
   */
  def seperateFNLandLuxeData(df: DataFrame, colName: String): DataFrame = {

    df.withColumn(colName + "FNL", when(col("isluxe") === 0, col(colName)).otherwise(lit(0)))
      .withColumn(colName + "Luxe", when(col("isluxe") === 1, col(colName)).otherwise(lit(0))).drop(colName)

  }

  /**
   * Writes the joined table from doTransformations to prospectOrderStats under the output base
   * directory; the temp folders are left in place.
   */
  override def save(): Unit = {

    DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + "/prospectOrderStats", userInteractionsStats)

  }

}
