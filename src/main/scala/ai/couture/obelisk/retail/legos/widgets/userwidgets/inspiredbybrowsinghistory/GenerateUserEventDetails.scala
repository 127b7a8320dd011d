/*
 * Builds per-user event histories from checkout records and unpivoted click counters, then derives
 * each user's dominant L1 code and a set of recently touched products. setArguments fills the run
 * parameters, load reads and filters the source tables into the shared fields, doTransformations
 * reshapes and combines them, and save writes the results. Each stage reads fields set by the one
 * before, so the stages must run in that order. With the test flag on, each user's last event date
 * is split off into a separate test output before anything else is derived.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, desc, lit, row_number, sum}

/**
 * Each var below stays unset until its stage runs, so reading one before setArguments or load has
 * run gives null or zero.
 */
object GenerateUserEventDetails extends ArgumentsSetterUtils with BaseBlocks {
  var currdate: String = _
  var isTopUsersFlag: String = _
  var istest: String = _
  var numMonths: Int = _
  var recentviewedcutoffdays: Int = _

  var inventoryHistory: DataFrame = _
  var interactionsDB: DataFrame = _
  var gauserclick: DataFrame = _
  var usereventdetails: DataFrame = _
  var userpossiblel1df: DataFrame = _
  var brickdetailslegos: DataFrame = _
  var productattr: DataFrame = _

  var userrecentproducts: DataFrame = _

  var eventstoconsider: Array[String] = _

  /**
   * The default currdate is whatever the stored HDFS object turns into through toString, so that
   * object must hold a yyyy-MM-dd string for the date comparisons in load to line up.
   */
  override def setArguments(): Unit = {
    currdate = setArgument("currdate", HdfsUtils.getObject(HyperParams.B2CInspiredFromBrowsingHistory.InspiredBrowsingHistoryINIT).toString)
    numMonths = setArgument("numMonths", 4)
    isTopUsersFlag = setArgument(name = "isTopUsersFlag", default = "true")
    println("hi " + isTopUsersFlag)
    istest = setArgument(name = "istest", default = "false")
    // By default this holds only the Checkout label, which means the event filter in
    // doTransformations keeps only checkout rows unless click event names are passed in.
    eventstoconsider = setArgument("eventstoconsider", Array(HyperParams.B2CInspiredFromBrowsingHistory.Checkout))
    recentviewedcutoffdays = setArgument("recentviewedcutoffdays", HyperParams.B2CInspiredFromBrowsingHistory.Recentviewedcutoffdays)
  }

  /**
   * Needs numMonths and currdate from setArguments, because startdate is computed from them first.
   */
  override def load(): Unit = {
    // startdate and currdate bound both the interactions and the click data, inclusive at both
    // ends, as plain string comparisons that rely on the yyyy-MM-dd format.
    val startdate = DateTimeUtil.getOldMonthDateFromHere(numMonths, currdate, "yyyy-MM-dd")

    // Only the inventory snapshot dated exactly currdate is kept, so "live" means live on that
    // day.
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(currdate))

    val liveProductIds = inventoryHistory.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()

    // Keeps new-purchase checkout rows with positive quantity and booked revenue, then the inner
    // join drops any product that was not live on currdate.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(
        col(Constants.STANDARD_COL_NAMES.USERID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.DATE).isNotNull
          && functions.lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout"
          && functions.lower(col("purchase")) === "new"
          && col("DateTime") >= lit(startdate)
          && col("DateTime") <= lit(currdate)
      )
      .filter(col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0.0
        && col("booked_rev") > 0.0
      )
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.QUANTITY)
      .join(liveProductIds, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    gauserclick = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) >= lit(startdate) && col(Constants.STANDARD_COL_NAMES.DATE) <= (currdate))

    brickdetailslegos = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .distinct()

    productattr = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
  }

  override def doTransformations(): Unit = {

    // Unpivot the per-day click counters into (event, eventcount) rows
    gauserclick = gauserclick.selectExpr(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE,
      s"stack(4, 'PLPView', PLPViewsPerDay, 'PLPClick', PLPClicksPerDay, 'PDPView', PDPCountPerDay, 'ATC', TotalAddToCartPerDay) as (${Constants.STANDARD_COL_NAMES.EVENT}, eventcount)")
      .filter(col(HyperParams.B2CInspiredFromBrowsingHistory.eventcount) > 0)

    // Several checkout rows for the same user, date and product collapse into one, for example
    // quantities 1 and 2 become eventcount 3, and the Checkout label lets these rows sit beside
    // the unpivoted click rows.
    interactionsDB = interactionsDB.groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).as(HyperParams.B2CInspiredFromBrowsingHistory.eventcount))
      .withColumn(Constants.STANDARD_COL_NAMES.EVENT, lit(HyperParams.B2CInspiredFromBrowsingHistory.Checkout))

    usereventdetails = UnionFunctions.union(gauserclick, interactionsDB)
      .filter(col(Constants.STANDARD_COL_NAMES.EVENT).isin(eventstoconsider: _*))

    // Only the exact string "true" turns this on; any other value skips the restriction.
    if (isTopUsersFlag == "true") {
      // Restrict to the users in the top user list
      val topuserlist = CSVToDF.getDF(setInputPath("topuserlist", taskConfigs))
      // An inner join, so users missing from the list vanish, and any extra list columns are
      // carried along.
      usereventdetails = usereventdetails.join(topuserlist, Seq(Constants.STANDARD_COL_NAMES.USERID))
    }

    if (istest == "true") {
      // This counts distinct event dates, so a user needs events on at least two days to
      // qualify.
      val users_gt1products = usereventdetails
        .groupBy(Constants.STANDARD_COL_NAMES.USERID)
        .agg(countDistinct(Constants.STANDARD_COL_NAMES.DATE).as("count"))
        .filter(col("count") > 1)
        .select(Constants.STANDARD_COL_NAMES.USERID)

      usereventdetails = usereventdetails.join(users_gt1products, Seq(Constants.STANDARD_COL_NAMES.USERID))

      // Create a test dataset by taking the last event date of users from usereventdetails
      val userlastcheckoutdate = usereventdetails.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE)
        .distinct()
        .withColumn("rn", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID)
          .orderBy(desc(Constants.STANDARD_COL_NAMES.DATE))))
        .filter(col("rn") === 1)
        .drop("rn")

      // The test set holds every row on each user's latest event date, which must be taken before
      // the leftanti join below removes those rows.
      val usereventdetailstest = usereventdetails.join(userlastcheckoutdate, Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE))
      // Test data ended

      // usereventdetails will not have the last date details of the user
      usereventdetails = usereventdetails.join(userlastcheckoutdate, Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE), "leftanti")
      // Written here, not in save, under the usereventdetails output path with a "test" suffix.
      DFToParquet.putDF(setOutputPath("usereventdetails", "usereventdetails", taskConfigs) + "test", usereventdetailstest)
    }

    // Ranks each user's distinct checkout dates, newest first, and keeps the top
    // recentviewedcutoffdays of them; with a cutoff of 2 and checkouts on days 5, 9 and 12, days
    // 12 and 9 remain.
    val userlatestcheckoutdate = usereventdetails.filter(col(Constants.STANDARD_COL_NAMES.EVENT) === HyperParams.B2CInspiredFromBrowsingHistory.Checkout)
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE)
      .distinct()
      .withColumn("rn", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID)
        .orderBy(desc(Constants.STANDARD_COL_NAMES.DATE))))
      .filter(col("rn") <= recentviewedcutoffdays)

    val usercheckoutproducts = usereventdetails.filter(col(Constants.STANDARD_COL_NAMES.EVENT) === HyperParams.B2CInspiredFromBrowsingHistory.Checkout)
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()

    // Every product a user ever checked out, plus products they clicked on one of those recent
    // checkout dates. The click side uses the unpivoted gauserclick, which is not narrowed by
    // eventstoconsider or the top-user list.
    userrecentproducts = UnionFunctions.union(usercheckoutproducts,
      gauserclick.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .distinct()
        .join(userlatestcheckoutdate, Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE))
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .distinct()
    ).distinct()

    // Both joins are inner joins, so products without a similar-group or L1 mapping drop out, and
    // a group that maps to several L1 codes repeats its rows.
    val usereventdetailscombinedbrick = usereventdetails.join(productattr, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .join(brickdetailslegos, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))

    DFToParquet.putDF(setOutputPath("usereventdetails", "usereventdetails", taskConfigs) + "combinedbrick", usereventdetailscombinedbrick)

    // Picks, per user, the L1 code with the most distinct products; among tied counts the ordering
    // does not decide which code row_number puts first.
    userpossiblel1df = usereventdetailscombinedbrick
      .groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.L1CODE)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("productscount"))
      .withColumn("rn", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID)
        .orderBy(desc("productscount"))))
      .filter(col("rn") === 1)
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.L1CODE)
      .toDF(Constants.STANDARD_COL_NAMES.USERID, HyperParams.B2CInspiredFromBrowsingHistory.POSSIBLEL1CODE)

  }

  /**
   * Writes the three frames that doTransformations produced, so it must run after that stage.
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("usereventdetails", "usereventdetails", taskConfigs), usereventdetails)
    DFToParquet.putDF(setOutputPath("userpossiblel1code", "userpossiblel1code", taskConfigs), userpossiblel1df)
    DFToParquet.putDF(setOutputPath("userrecentproducts", "userrecentproducts", taskConfigs), userrecentproducts)
  }
}
