/*
 * Builds a per-user event history for hand-picked recommendations. It loads products live on
 * currdate, new checkouts and GA click counts from the last numMonths, and merges them into one
 * table of user, date, product, event and count. From that table it derives each user's dominant
 * L1 code and a set of recently bought or viewed products. The mutable fields are filled by
 * setArguments, then load, then doTransformations, and save writes them, so each step reads state
 * left by the one before it.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateUserEventDetailsHandPicked extends ArgumentsSetterUtils with BaseBlocks {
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
    * fetches the arguments/configurations set
    */
  override def setArguments(): Unit = {
    // If the stored value prints as the string None, the inherited run date currDate is used
    // instead.
    currdate = setArgument("currdate", HdfsUtils.getObject(B2CHandPicked.HandPickedINIT).toString, args = taskConfigs)
    if (currdate == "None") currdate = currDate
    numMonths = setArgument("numMonths", 4, args = taskConfigs)
    isTopUsersFlag = setArgument("isTopUsersFlag", "true", args = taskConfigs)
    println("hi "+ isTopUsersFlag)
    istest = setArgument("istest", "false", args = taskConfigs)
    // By default only checkout events pass the filter in doTransformations, so PLPView, PLPClick,
    // PDPView and ATC rows are dropped unless this list is configured.
    eventstoconsider = setArgument("eventstoconsider", Array(B2CHandPicked.Checkout), args = taskConfigs)
    // This is a count of a user's most recent distinct checkout dates, applied in
    // doTransformations, not a span of calendar days.
    recentviewedcutoffdays = setArgument("recentviewedcutoffdays", B2CHandPicked.Recentviewedcutoffdays, args = taskConfigs)
  }

  /**
    * loads all the required datasets
    */
  override def load(): Unit = {
    // The window start is counted back from currDate, while the window end used below is currdate.
    val startdate = DateTimeUtil.getOldMonthDateFromHere(numMonths,currDate,"yyyy-MM-dd")

    // Only the currdate snapshot is kept, so a product counts as live only if it has an inventory
    // row on that date.
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE)===lit(currdate))

    val liveProductIds = inventoryHistory
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .distinct()

    // The inner join with liveProductIds drops checkouts of products not live on currdate, after
    // keeping only new purchases with positive quantity and booked revenue inside the window.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
        && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
        && col(Constants.STANDARD_COL_NAMES.DATE).isNotNull
        && lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout"
        && lower(col("purchase")) === "new"
        && col("DateTime") >= lit(startdate)
        && col("DateTime") <= lit(currdate))
      .filter(col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0.0 && col("booked_rev") > 0.0)
      .select(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.QUANTITY)
      .join(liveProductIds, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))

    gauserclick = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) >= lit(startdate) && col(Constants.STANDARD_COL_NAMES.DATE) <= currdate)

    brickdetailslegos =  ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()

    productattr =  ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID ,Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID ,Constants.STANDARD_COL_NAMES.PRODUCTID)

  }

  /**
    * performs all the transformations and save the results
    */
  override def doTransformations(): Unit = {
    // stack turns the four per-day count columns into rows of (event, eventcount). For example, a
    // row with PLPViewsPerDay 3 and PDPCountPerDay 0 yields a PLPView row with count 3, and the
    // PDPView row is removed by the filter.
    gauserclick = gauserclick.selectExpr(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE,s"stack(4, 'PLPView', PLPViewsPerDay, 'PLPClick', PLPClicksPerDay, 'PDPView', PDPCountPerDay, 'ATC', TotalAddToCartPerDay) as (${Constants.STANDARD_COL_NAMES.EVENT}, eventcount)")
      .filter(col(HyperParams.B2CHandPicked.eventcount) > 0)

    // Quantities are summed per user, date and product and labelled Checkout, so checkout rows
    // carry the same columns as the click rows they are unioned with.
    interactionsDB = interactionsDB
      .groupBy(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.PRODUCTID)
      .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).as(B2CHandPicked.eventcount))
      .withColumn(Constants.STANDARD_COL_NAMES.EVENT,lit(B2CHandPicked.Checkout))

    usereventdetails = UnionFunctions.union(gauserclick,interactionsDB)
      .filter(col(Constants.STANDARD_COL_NAMES.EVENT).isin(eventstoconsider:_*))

    // The flag is compared as a string, so only the exact value "true" enables the top-user
    // restriction.
    if (isTopUsersFlag=="true") {

      val topuserlist = CSVToDF.getDF(setInputPath("topuserlist",args = taskConfigs))

      // The inner join keeps only users listed in the CSV, which must therefore have a userid
      // column.
      usereventdetails = usereventdetails.join(topuserlist,Seq(Constants.STANDARD_COL_NAMES.USERID))

    }

    // Test mode keeps only users with events on more than one date. It then moves each user's
    // latest date into the "test" output and removes that date from usereventdetails. Everything
    // below therefore sees only the remaining history.
    if (istest=="true"){
      val users_gt1products = usereventdetails.groupBy(Constants.STANDARD_COL_NAMES.USERID).agg(countDistinct(Constants.STANDARD_COL_NAMES.DATE).as("count")).filter(col("count")>1).select(Constants.STANDARD_COL_NAMES.USERID)
      usereventdetails = usereventdetails.join(users_gt1products,Seq(Constants.STANDARD_COL_NAMES.USERID))

      // Ranking distinct dates newest first selects one date per user. With dates d1 < d2 < d3, d3
      // goes to the test output and d1 and d2 remain.
      val userlastcheckoutdate = usereventdetails.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE).distinct()
        .withColumn("rn",row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID).orderBy(desc(Constants.STANDARD_COL_NAMES.DATE))))
        .filter(col("rn")===1).drop("rn")

      val usereventdetailstest = usereventdetails.join(userlastcheckoutdate,Seq(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE))

      usereventdetails = usereventdetails.join(userlastcheckoutdate,Seq(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE),"leftanti")

      DFToParquet.putDF(setOutputPath("usereventdetails","usereventdetails", taskConfigs)+"test",usereventdetailstest)
    }

    // Checkout dates are ranked newest first per user and the top recentviewedcutoffdays are kept.
    // With a cutoff of 2 and checkouts on d1, d2 and d3, d3 and d2 remain. If Checkout is not in
    // eventstoconsider, this frame is empty.
    val userLatestCheckoutDate = usereventdetails.filter(col(Constants.STANDARD_COL_NAMES.EVENT)===B2CHandPicked.Checkout).select(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE).distinct()
      .withColumn("rn",row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID).orderBy(desc(Constants.STANDARD_COL_NAMES.DATE))))
      .filter(col("rn")<=recentviewedcutoffdays)

    val userCheckoutProducts = usereventdetails.filter(col(Constants.STANDARD_COL_NAMES.EVENT)===B2CHandPicked.Checkout)
      .select(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.PRODUCTID)
      .distinct()

    // The result holds every product the user checked out, plus products the user clicked on one
    // of the kept checkout dates. Click rows come from the full gauserclick, but the join limits
    // them to the users and dates present in userLatestCheckoutDate.
    userrecentproducts = UnionFunctions.union(userCheckoutProducts
      ,gauserclick.select(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.PRODUCTID)
        .distinct()
        .join(userLatestCheckoutDate,Seq(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.DATE))
        .select(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.PRODUCTID)
        .distinct)
      .distinct()

    // Both inner joins drop events whose product has no similar-group level or whose group has no
    // L1 code. A group mapped to several L1 codes repeats the event once per code.
    val usereventdetailscombinedbrick = usereventdetails.join(productattr,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)).join(brickdetailslegos,Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))

    DFToParquet.putDF(setOutputPath("usereventdetails","usereventdetails", taskConfigs)+"combinedbrick",usereventdetailscombinedbrick)

    // row_number breaks ties arbitrarily, so a user with equal product counts in two L1 codes gets
    // either one. With 3 products in code A and 1 in B, A is kept.
    userpossiblel1df = usereventdetailscombinedbrick
      .groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.L1CODE)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("productscount")) //getting the count of product ids with a particular l1code and user  id
      .withColumn("rn",row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID).orderBy(desc("productscount")))) // getting the most relevant l1 code for a userid
      .filter(col("rn")===1)
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.L1CODE)
      .toDF(Constants.STANDARD_COL_NAMES.USERID,B2CHandPicked.POSSIBLEL1CODE)
  }



  /**
    * Writes output to path
    */
  override def save(): Unit = {
    // Only the three frames assigned in doTransformations are written here. The test and
    // combinedbrick outputs were already written during doTransformations.
    DFToParquet.putDF(setOutputPath("usereventdetails","usereventdetails", taskConfigs),usereventdetails)
    DFToParquet.putDF(setOutputPath("userpossiblel1code","userpossiblel1code", taskConfigs),userpossiblel1df)
    DFToParquet.putDF(setOutputPath("userrecentproducts","userrecentproducts", taskConfigs),userrecentproducts)
  }
}
