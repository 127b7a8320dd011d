/*
 * Builds a dashboard of one row per product and widget, and writes it to parquet and to a MySQL
 * table. setArguments fixes the dates, the per-widget day windows and the output targets. load
 * reads the widget flags, premium-cluster purchases, GA visibility, wishlists, inventory and
 * product metadata into the object's vars. doTransformations turns the flag columns into
 * product–widget rows, aggregates activity over each widget's own window and left-joins
 * everything. The stages share state only through these vars, so they rely on running in that
 * order, and a failed load sets skipTask so that the later stages do nothing.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.visualisations

import ai.couture.obelisk.commons.Constants.{GA_COHORT_VISIBILITY_LEGOS, PROCESSED_WISHLIST_PATH, _}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils.{getFileLatestAndOldDate, saveNLoadDF}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.IntegerType

import scala.util.Try

object GenerateWidgetsDashboard extends ArgumentsSetterUtils with BaseBlocks {

  import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._

  /**
   * These vars are filled by load and reassigned in place by doTransformations, so after
   * transformation each one holds its reshaped form, not the raw input.
   */
  var fullLoad, interactionsDB, articleHierarchy:DataFrame = _
  var gaVisibilityCohort, wishlist, inventory:DataFrame = _
  var premiumUsers, productAttributes, brickDetails:DataFrame = _
  var dashboard, imgUrls, widgetMap:DataFrame = _
  var numOfWidgets:Int = _
  /**
   * This is evaluated once, when the object is first initialised, and is stamped on every
   * dashboard row as its date.
   */
  var currentDate: String = DateTimeUtil.getCurrentDate()
  var oneDayBeforeWidgetOutputIsShown:String = _
  var tempDir, baseDir, recommDate:String = _
  /**
   * Entry i is the look-back window in days for widget w(i+1). With the default, w1 uses 15 days
   * and w4 uses 30.
   */
  var noOfDays: Array[Int] = _
  var platformFlag: String = _
  var plwDashboardTable: String = _
  var MYSQL_CONNECTION_URL: String = _
  /**
   * This flag is set by load when any input fails to load. doTransformations and save then do
   * nothing.
   */
  var skipTask: Boolean = false

  override def setArguments(): Unit = {
    //arguments
    noOfDays = setArgument("no_of_days", Array(15, 3, 3, 30, 15, 3, 3, 30))
    numOfWidgets = setArgument("num_of_widgets", 8)
    baseDir = setArgument("base_dir", "/data/ecomm/shopco/processed/PlatformLevelWidgets/")
    tempDir = baseDir + "temp/Dashboard"
    recommDate = setArgument("recomm_date", "None")
    // The literal "None" is the marker for an absent recomm_date, and in that case the day before
    // today is used.
    if(recommDate == "None")
      oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(1, currentDate, "yyyy-MM-dd", "yyyy-MM-dd")
    else
      oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(1, recommDate, "yyyy-MM-dd", "yyyy-MM-dd")

    platformFlag = setArgument("platform_flag","pre_prod")
    plwDashboardTable = setArgument("plw_dashboard_table","PlatformLevelWidgets_PreProd")
  }

  override def load(): Unit = {
    // Everything in this block, including the platform match below, runs inside Try. Any
    // exception, such as a missing path or an unmatched platformFlag, only sets skipTask rather
    // than failing the job.
    skipTask = Try {
      fullLoad = CSVToDF.getDF(setInputPath("full_load_path"))
      widgetMap = CSVToDF.getDF(setInputPath("widget_id_name_map"))

      premiumUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping_path"))
        .filter(col("clusterid") === "cluster1")

      /**
       * Load
       * 1.Interactions
       * 2.GAVisibility
       * 3.Wishlist
       */
      //purchase from interactions filtered for premium users
      interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull
          && lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new"
          && col(QUANTITY) > 0 && col("booked_rev") > 0).join(premiumUsers, USERID)

      articleHierarchy = ParquetToDF.getDF(ARTICLE_HIERARCHY)

      gaVisibilityCohort = ParquetToDF.getDF(GA_COHORT_VISIBILITY_LEGOS)
        .filter(col("clusterid") === "cluster1")

      //wishlist data filtered for premium users
      wishlist = ParquetToDF.getDF(PROCESSED_WISHLIST_PATH)
        .join(premiumUsers, USERID)

      inventory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)

      /**
       * Load
       * 1. Article_Attributes
       * 2. Brick_details with names
       */
      productAttributes =
        // The second distinct removes rows that reformatBrandName may have made identical.
        ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
          .select(ITEM_ID, L2CODE, L1CODE, SIMILAR_GROUP_LEVEL,
            BRANDNAME, PRICE, MRP, TITLE)
          .distinct()
          .withColumnRenamed(ITEM_ID, PRODUCTID)
          .transform(platformlevelwidgets.Utils.reformatBrandName)
          .distinct

      brickDetails =
        ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
          .select(SIMILAR_GROUP_LEVEL, L1CODE, L2CODE, BRICKNAME, L1NAME, L2NAME)

      imgUrls = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH)
          .withColumnRenamed("pcode", PRODUCTID)

      // platformFlag is set in setArguments, so that has to run first. Any value other than
      // pre_prod or prod throws a MatchError, which the surrounding Try turns into a skip.
      platformFlag match {
        case "pre_prod" => MYSQL_CONNECTION_URL = setArgument("mysql_connection_url", "jdbc:mysql://203.0.113.10:3305?user=DB_USER&password=DB_PASSWORD&useSSL=false")
        case "prod" => MYSQL_CONNECTION_URL = setArgument("mysql_connection_url", "jdbc:mysql://203.0.113.10:3305?user=DB_USER&password=DB_PASSWORD&useSSL=false")
      }

    }.isFailure

  }

  override def doTransformations(): Unit = {

    if(!skipTask) {
      // Any exception here is rethrown, so the task fails instead of ending with no output.
      skipTask = Try {

        //creating a column list
        val cols = fullLoad.drop(PRODUCTID).columns
        //changing cols to integer type
        fullLoad = cols.foldLeft(fullLoad)((memoDf, atts) => memoDf.withColumn(atts, col(atts).cast(IntegerType)))
        // Filtering rows where such that atleast one of cols value is 1
        fullLoad = fullLoad.filter(row => cols.exists(colName => row.getAs[Int](colName) == 1))
        //CREATING STACK EXPRESSION
        val stackExprs = cols.map(c => s"'$c', $c")
        // stack(n, ...) splits the 2×n name/value expressions into n rows. With eight flag columns
        // and numOfWidgets = 8, each product yields eight (widget_id, value) rows, and only those
        // with value 1 survive. numOfWidgets has to equal the number of flag columns for the pairs
        // to line up.
        fullLoad = fullLoad.selectExpr(PRODUCTID, s"stack($numOfWidgets, ${stackExprs.mkString(", ")}) as (widget_id, value)")
          .filter("value = 1").drop("value")

        // The inner join drops widget columns that have no entry in the widget map.
        fullLoad = fullLoad.join(widgetMap, Seq("widget_id"), "inner")
          .select(PRODUCTID, "widget_id", "widget_name")
          .withColumn("widget", concat_ws("-", col("widget_id"), col("widget_name")))

        // Both joins are inner joins, so a product without brick details or an image code
        // disappears here. Its text fields later come out as "unknown" after the left join into
        // the dashboard.
        productAttributes = productAttributes.join(brickDetails, Seq(L1CODE, L2CODE, SIMILAR_GROUP_LEVEL), "inner")
          .join(imgUrls, Seq(PRODUCTID), "inner")
          .select(PRODUCTID, L1NAME, L2NAME, BRICKNAME, BRANDNAME, SIMILAR_GROUP_LEVEL, PRICE, MRP,"imgcode", TITLE)
          .distinct

        // min(gld) is the golive date for the item_id(PRODUCTID)
        articleHierarchy = articleHierarchy.groupBy(ITEM_ID)
          .agg(min("gld").as("live_date"))
          .withColumnRenamed(ITEM_ID, PRODUCTID)
          .transform(saveNLoadDF(tempDir + "/articleHierarchy"))

        // Only the inventory snapshot on the latest date is kept, so AvailableQuantity is the
        // current stock, not a history.
        val (latestInventoryDate, t2) = getFileLatestAndOldDate(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
        inventory = inventory.withColumnRenamed(ITEM_ID, PRODUCTID)
          .filter(col(DATE) === latestInventoryDate)
          .select(PRODUCTID, "availablequantity")
          .withColumnRenamed("availablequantity", "AvailableQuantity")
          .transform(saveNLoadDF(tempDir + "/inventory"))

        val tup3 =
          // The windows are computed in parallel, one per widget, and each aggregate is tagged
          // with lit("w" + (i + 1)). The joins on widget_id match only if the full-load flag
          // columns carry those same names. The reduce unions by position, and this is consistent
          // because all three frames for every index share one schema.
          noOfDays.zipWithIndex.par.map { case (days, i) =>

            val (latestInteractionDate, oldDate) = getFileLatestAndOldDate(DB_PRODUCT_INTERACTIONS_PATH, days)
            // between is inclusive at both ends, so a 15-day window covers the old date through to
            // the latest date.
            val idb = interactionsDB.filter(col(DATE).between(oldDate, latestInteractionDate))
              .groupBy(PRODUCTID)
              .agg(countDistinct(USERID).as("purchaseUsersCount"),
                sum("booked_rev").as("Revenue")
              )
              .withColumn("widget_id", lit(s"w${i + 1}"))

            val (latestGaDate, viewsDate) = getFileLatestAndOldDate(GA_COHORT_VISIBILITY_LEGOS, days)
            val ga = gaVisibilityCohort.filter(col(DATE).between(viewsDate, latestGaDate))
              .groupBy(PRODUCTID)
              .agg(sum(PDPCountPerDay).as("PDPViews"),
                sum(TotalAddToCartPerDay).as("ATC"))
              .withColumn("widget_id", lit(s"w${i + 1}"))

            val (latestWishListDate, wishlistDate) = getFileLatestAndOldDate(PROCESSED_WISHLIST_PATH, days)
            val wish = wishlist.filter(col(DATE).between(wishlistDate, latestWishListDate))
              .groupBy(PRODUCTID)
              .agg(count("wishlistid").as("WishlistCount"))
              .withColumn("widget_id", lit(s"w${i + 1}"))

            (idb, ga, wish)

          }.reduce((x, y) => (x._1.union(y._1), x._2.union(y._2), x._3.union(y._3)))

        //assigning var to df from above tuple
        val ib = tup3._1.transform(saveNLoadDF(tempDir + "/interactions"))
        val g = tup3._2.transform(saveNLoadDF(tempDir + "/ga"))
        val w = tup3._3.transform(saveNLoadDF(tempDir + "/wishlist"))

        //join to get final dataset for dashboard
        dashboard = fullLoad.join(ib, Seq(PRODUCTID, "widget_id"), "left")
          .transform(saveNLoadDF(tempDir + "/x_1"))
          .join(g, Seq(PRODUCTID, "widget_id"), "left")
          .transform(saveNLoadDF(tempDir + "/x_2"))
          .join(w, Seq(PRODUCTID, "widget_id"), "left")
          .transform(saveNLoadDF(tempDir + "/x_3"))
          .join(inventory, Seq(PRODUCTID), "left")
          .transform(saveNLoadDF(tempDir + "/x_4"))
          .join(articleHierarchy, Seq(PRODUCTID), "left")
          .transform(saveNLoadDF(tempDir + "/x_5"))
          .join(productAttributes, Seq(PRODUCTID), "left")
          .na.fill(0)
          .withColumn("date", lit(currentDate))

        val columnsToFill = Array("l1name", "l2name", "brickname", "brandname",
          "similargrouplevel", "imgcode",  "title")
        //If any of these values is null, it is filled with "unknown"
        dashboard = dashboard.withColumn("live_date", when(col("live_date").isNull, "0000-00-00")
          .otherwise(col("live_date")))
        dashboard = columnsToFill.foldLeft(dashboard)((memoDF, atts) =>
          memoDF.withColumn(atts, when(col(atts).isNull, "unknown").otherwise(col(atts))))

      }.map(_ => false).get
    }
  }

  /**
   * Runs only when both load and doTransformations completed without error.
   */
  override def save(): Unit = {
    if(!skipTask) {
      //PreProcessing completed, save the final_dashboard
      DFToParquet.putDF(setOutputPath("dashboard_path", "Dashboard"), dashboard)

      // Deleting unwanted Directories
      HdfsUtils.delete(tempDir)

      // The output is read back from parquet so that the JDBC write starts from the saved result
      // and not from the plan built in doTransformations over tempDir.
      dashboard = ParquetToDF.getDF(setOutputPath("dashboard_path", "Dashboard"))

      try {
        // With overwrite mode and truncate set, Spark empties the existing table instead of
        // dropping and recreating it. numPartitions limits the number of parallel connections to
        // 10, and rewriteBatchedStatements lets the MySQL driver batch the inserts.
        dashboard.write
          .option("truncate", "true")
          .format("jdbc")
          .option("url", MYSQL_CONNECTION_URL)
          .option("dbtable", plwDashboardTable)
          .option("driver", "com.mysql.jdbc.Driver")
          .option("numPartitions", 10)
          .option("rewriteBatchedStatements", true)
          .mode("overwrite")
          .save()
      } catch {
        // A failed database write is only printed, so the task still ends normally with the
        // parquet output in place.
        case e: Exception => println(e)
      }
    }
  }

}
