/*
 * Builds three JSON user-to-widget loads (full, delta and purge) from product inventory and user
 * activity. setArguments reads the user, widget and store lists, a product count and two date
 * windows. load samples random product lists per store and collects users with checkout, wishlist
 * and visit activity, keyed by customer ID through the prospects table. doTransformations turns
 * each user's four activity flags into widget rows, attaches product lists and groups them per
 * user, and save writes the three results. The steps pass everything through the object's mutable
 * DataFrame fields, so they must run in that order, and several intermediate counts are written to
 * HDFS along the way.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.outputs

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.DATE
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToJSON, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.DataFrameUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{array, broadcast, col, collect_list, desc, lit, rand, row_number, struct}
import org.apache.spark.sql.types.StringType

import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter

object GenerateJSONLargeOutput extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Formats the current instant in UTC with millisecond precision and a literal Z suffix; every
   * row of one load gets the same value as a literal column.
   */
  def getTime(): String = {
    val now = Instant.now()
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    val formattedTime = formatter.format(now)
    formattedTime
  }

  /**
   * Not read by doTransformations, which declares its own local time that hides this field.
   */
  var time: String = _
  var numOfProducts, startThreeMonthDate, endThreeMonthDate, startOneMonthDate, endOneMonthDate: String = _
  var usersArg, widgetIDArg, storeArg: Array[String] = _
  /**
   * Every frame starts null and is assigned in load or doTransformations, so save fails if run
   * before both.
   */
  var users, store, widgetID, allProducts, rilfnlProducts, luxeProducts, purchaseUsersDelta, wishlistUsersDelta, gaDelta,
  purchaseUsersFull, wishlistUsersFull, gaFull, storeWiseProducts, deltaProducts, allUsersDelta, allUsersFull, largeFullLoad,
  deltaAllUsers, templargeDeltaLoad, largeDeltaLoad, groupedDeltaDF, resultDeltaDF, fullAllUsers, groupedFullDF,
  resultFullDF, largePurge, groupedPurgeDF, resultPurgeDF, temp, prospectDB: DataFrame = _

  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Each missing argument falls back to an empty string or a one-element array holding an empty
   * string, so an absent users list still yields one user row with an empty ID.
   */
  override def setArguments(): Unit = {
    usersArg = setArgument("users", Array(""))
    widgetIDArg = setArgument("widgetID", Array(""))
    storeArg = setArgument("store", Array(""))
    numOfProducts = setArgument("numOfProducts", "")
    startThreeMonthDate = setArgument("startThreeMonthDate", "")
    endThreeMonthDate = setArgument("endThreeMonthDate", "")
    startOneMonthDate = setArgument("startOneMonthDate", "")
    endOneMonthDate = setArgument("endOneMonthDate", "")
  }

  override def load(): Unit = {
    import spark.implicits._

    // Single-column frames built from the arguments; store is later cross-joined so each user row
    // is repeated once per requested store.
    users = usersArg.toSeq.toDF("USER_ID")
    widgetID = widgetIDArg.toSeq.toDF("id")
    store = storeArg.toSeq.toDF("store")
    allProducts = ParquetToDF.getDF("/data/ecomm/ajio/processed/LiveProductsInventoryHistoryLegos/date=2023-12-06").withColumnRenamed("itemid", "productid")

    // Until a requested store samples its products, no store has any and none are held back from
    // the delta load.
    storeWiseProducts = Seq.empty[(String, Seq[String])].toDF("store", "optionsCode")
    temp = allProducts.select("productid").limit(0)

    // Store membership is tested by counting matches, so a store listed twice still counts once.
    val rilfnlFlag = store.filter(col("store")==="rilfnl").count() > 0
    val luxeFlag = store.filter(col("store")==="luxe").count() > 0

    if(rilfnlFlag && luxeFlag) {
      // Random ranking: row_number over rand() numbers all products 1..N in random order, and
      // keeping rank <= numOfProducts gives a random sample; with numOfProducts 50 that is 50
      // products ranked 1 to 50.
      rilfnlProducts = allProducts.withColumn("rank", row_number().over(Window.orderBy(rand()))).filter(col("rank") <= numOfProducts).select("productid", "rank").withColumn("store", lit("rilfnl"))
      // luxe reuses the same sampled products with the order reversed, so with 50 products the one
      // ranked 50 for rilfnl becomes rank 1 here.
      luxeProducts = rilfnlProducts.orderBy(desc("rank")).withColumn("reRank", row_number().over(Window.orderBy(desc("rank")))).drop("rank").withColumnRenamed("reRank", "rank").select("productid", "rank").withColumn("store", lit("luxe"))

      // Collapses to one row per store holding that store's product IDs as optionsCode, and
      // persists it for the full load join.
      storeWiseProducts = rilfnlProducts.union(luxeProducts).groupBy("store").agg(collect_list("productid").as("optionsCode")).transform(DataFrameUtil.persistToHDFS("/data/ecomm/ajio/processed/ULW/temp/storeWiseProducts"))
    } 

    // This runs only when exactly one of the two stores was requested. If neither is requested,
    // storeWiseProducts stays empty.
    if((rilfnlFlag && !luxeFlag) || (!rilfnlFlag && luxeFlag)) {
        if(rilfnlFlag) {
            rilfnlProducts = allProducts.withColumn("rank", row_number().over(Window.orderBy(rand()))).filter(col("rank") <= numOfProducts).select("productid", "rank").withColumn("store", lit("rilfnl"))
            storeWiseProducts = rilfnlProducts.groupBy("store").agg(collect_list("productid").as("optionsCode")).transform(DataFrameUtil.persistToHDFS("/data/ecomm/ajio/processed/ULW/temp/storeWiseProducts"))
        } else if(luxeFlag) {
            // The luxe-only sample is kept in temp, which doTransformations then uses as the
            // exclusion list for delta products.
            temp = allProducts.withColumn("rank", row_number().over(Window.orderBy(rand()))).filter(col("rank") <= numOfProducts).select("productid", "rank").withColumn("store", lit("luxe"))
            storeWiseProducts = temp.groupBy("store").agg(collect_list("productid").as("optionsCode")).transform(DataFrameUtil.persistToHDFS("/data/ecomm/ajio/processed/ULW/temp/storeWiseProducts"))
        }
    }
    
    // Maps activity user IDs to customer IDs; each activity frame below inner-joins on it, so
    // users absent from this table are dropped.
    prospectDB = ParquetToDF.getDF("/data/ecomm/ajio/processed/prospectsDB/").select("userid", "customerid").withColumnRenamed("userid", "USER_ID")

    // Distinct users with a Checkout event in the one-month window get flag ULW1, then their ID is
    // swapped for the customer ID and the set is capped at 2,500,000 rows.
    purchaseUsersDelta = ParquetToDF.getDF("/data/ecomm/ajio/processed/interactionsDB").filter(col(DATE).between(startOneMonthDate, endOneMonthDate))
      .filter(col("event")==="Checkout").select("userid").distinct().withColumnRenamed("userid", "USER_ID").withColumn("USER_ID", col("USER_ID").cast(StringType))
      .withColumn("ULW1", lit(1)).join(prospectDB, Seq("USER_ID"), "inner").drop("USER_ID").withColumnRenamed("customerid", "USER_ID").select("USER_ID", "ULW1").limit(2500000)

    // Records the distinct user count of this frame as a text object at the given HDFS path; the
    // other writeObject calls do the same for their frames.
    HdfsUtils.writeObject(purchaseUsersDelta.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/purchaseUsersDelta")

    // Same pattern for wishlist activity, flag ULW2, capped at 3,500,000 rows.
    wishlistUsersDelta = ParquetToDF.getDF("/data/ecomm/ajio/processed/processedWishlist").filter(col(DATE).between(startOneMonthDate, endOneMonthDate))
      .select("userid").distinct().withColumnRenamed("userid", "USER_ID").withColumn("ULW2", lit(1))
      .join(prospectDB, Seq("USER_ID"), "inner").drop("USER_ID").withColumnRenamed("customerid", "USER_ID").select("USER_ID", "ULW2").limit(3500000)

    HdfsUtils.writeObject(wishlistUsersDelta.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/wishlistUsersDelta")

    // Visitor IDs set both ULW3 and ULW4 to 1, so such a user later yields two widget rows; capped
    // at 1,685,963 rows.
    gaDelta = ParquetToDF.getDF("/data/ecomm/ajio/processed/ga/gaUserProductCohortVisibility").filter(col(DATE).between(startOneMonthDate, endOneMonthDate))
      .select("fullVisitorId").distinct().withColumnRenamed("fullVisitorId", "USER_ID").withColumn("ULW3", lit(1)).withColumn("ULW4", lit(1))
      .join(prospectDB, Seq("USER_ID"), "inner").drop("USER_ID").withColumnRenamed("customerid", "USER_ID").select("USER_ID", "ULW3", "ULW4").limit(1685963)

    HdfsUtils.writeObject(gaDelta.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/gaDelta")

    // Counts distinct customers across all three delta sources after deduplication.
    HdfsUtils.writeObject(purchaseUsersDelta.select("USER_ID").union(wishlistUsersDelta.select("USER_ID")).union(gaDelta.select("USER_ID")).dropDuplicates().count().toString, "/data/ecomm/ajio/processed/ULW/temp/union")

    // Full-load versions of the same sources, filtered on the three-month dates for checkout and
    // wishlist, with no row cap.
    purchaseUsersFull = ParquetToDF.getDF("/data/ecomm/ajio/processed/interactionsDB")
      .filter(col(DATE).between(startThreeMonthDate, endThreeMonthDate))
      .filter(col("event")==="Checkout").select("userid").distinct().withColumnRenamed("userid", "USER_ID").withColumn("USER_ID", col("USER_ID").cast(StringType))
      .withColumn("ULW1", lit(1)).join(prospectDB, Seq("USER_ID"), "inner").drop("USER_ID").withColumnRenamed("customerid", "USER_ID").select("USER_ID", "ULW1")

    wishlistUsersFull = ParquetToDF.getDF("/data/ecomm/ajio/processed/processedWishlist").filter(col(DATE).between(startThreeMonthDate, endThreeMonthDate))
      .select("userid").distinct().withColumnRenamed("userid", "USER_ID").withColumn("ULW2", lit(1)).join(prospectDB, Seq("USER_ID"), "inner").drop("USER_ID").withColumnRenamed("customerid", "USER_ID").select("USER_ID", "ULW2")

    gaFull = ParquetToDF.getDF("/data/ecomm/ajio/processed/ga/gaUserProductCohortVisibility").filter(col(DATE).between(startOneMonthDate, endOneMonthDate))
      .select("fullVisitorId").distinct().withColumnRenamed("fullVisitorId", "USER_ID").withColumn("ULW3", lit(1)).withColumn("ULW4", lit(1))
      .join(prospectDB, Seq("USER_ID"), "inner").drop("USER_ID").withColumnRenamed("customerid", "USER_ID").select("USER_ID", "ULW3", "ULW4")

  }

  override def doTransformations(): Unit = {

    // This uses the list sampled in load(): rilfnlProducts, or temp when only luxe was requested
    // (empty when neither was).
    // left_anti keeps only products outside that sampled list, so the delta products differ from
    // the full-load ones.
    val sampledProducts = if (storeArg.contains("rilfnl")) rilfnlProducts else temp
    // agg without groupBy returns one row whose optionsCode list holds up to numOfProducts
    // randomly chosen products, so the crossJoin later adds that list to every matching row.
    deltaProducts = allProducts
      .join(sampledProducts, Seq("productid"), "left_anti")
      .withColumn("rank", row_number().over(Window.orderBy(rand())))
      .filter(col("rank") <= numOfProducts).select("productid", "rank").withColumn("store", lit("rilfnl")).agg(collect_list("productid").as("optionsCode")).transform(DataFrameUtil.persistToHDFS("/data/ecomm/ajio/processed/ULW/temp/deltaProducts"))

    // Outer joins keep users seen in any source, and na.fill(0) turns missing flags into 0; a user
    // seen only in wishlists ends up as ULW1=0, ULW2=1, ULW3=0, ULW4=0.
    allUsersDelta = purchaseUsersDelta.join(wishlistUsersDelta, Seq("USER_ID"), "outer").join(gaDelta, Seq("USER_ID"), "outer").na.fill(0)

    HdfsUtils.writeObject(allUsersDelta.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/allUsersDelta")

    allUsersFull = purchaseUsersFull.join(wishlistUsersFull, Seq("USER_ID"), "outer").join(gaFull, Seq("USER_ID"), "outer").na.fill(0)

    // Gives each delta user a random rank from 1 to the user count, which decides which case below
    // the user falls into.
    val rankedUsers = allUsersDelta.select("USER_ID").withColumn("rank", row_number().over(Window.partitionBy().orderBy(rand())))

    //To be used for default load
    val countUsers = allUsersDelta.select("USER_ID").distinct().count()

    HdfsUtils.writeObject(countUsers.toString, "/data/ecomm/ajio/processed/ULW/temp/countUsers")

    deltaAllUsers = allUsersDelta.join(rankedUsers, Seq("USER_ID"), "inner")

    HdfsUtils.writeObject(deltaAllUsers.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/deltaAllUsers1")

    // Unpivots the four flag columns (ULW1 to ULW4 in join order) with stack(4, ...) into (id,
    // value) rows and keeps the value 1 rows, so a user with ULW2 and ULW3 set becomes two rows
    // with id ULW2 and ULW3.
    val colsDelta = deltaAllUsers.drop("USER_ID", "rank").columns
    val stackExprsDelta = colsDelta.map(c => s"'$c', $c")
    deltaAllUsers = deltaAllUsers.selectExpr("USER_ID", "rank", s"stack(4, ${stackExprsDelta.mkString(", ")}) as (id, value)").filter("value = 1").drop("value")

    HdfsUtils.writeObject(deltaAllUsers.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/deltaAllUsers2")

    // The requested users get all four flags and ranks starting after countUsers, so they come
    // after every real delta user and fall inside none of the rank bands below.
    var defaultDeltaUsers = users.withColumn("ULW1", lit(1)).withColumn("ULW2", lit(1)).withColumn("ULW3", lit(1))
      .withColumn("ULW4", lit(1)).withColumn("rank", row_number().over(Window.orderBy(rand())) + countUsers)
    // Reuses the delta column list, so the requested users become four rows each, ULW1 to ULW4.
    defaultDeltaUsers = defaultDeltaUsers.selectExpr("USER_ID", "rank", s"stack(4, ${stackExprsDelta.mkString(", ")}) as (id, value)").filter("value = 1").drop("value")

    HdfsUtils.writeObject(deltaAllUsers.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/deltaAllUsers3")

    deltaAllUsers = deltaAllUsers.union(defaultDeltaUsers)

    HdfsUtils.writeObject(deltaAllUsers.select("USER_ID").distinct().count().toString, "/data/ecomm/ajio/processed/ULW/temp/deltaAllUsers4")

    var time = getTime()
    // Integer division splits the ranks into six bands; with 600 users perCaseCount is 100, so
    // ranks 1-100 go to case1, 101-200 to case2 and so on.
    val perCaseCount = countUsers / 6

    // Every widget row is repeated per requested store and stamped with the same source and
    // timestamp.
    templargeDeltaLoad = deltaAllUsers.crossJoin(broadcast(store)).withColumn("source", lit("couture")).withColumn("timestamp", lit(time))

    // Cases 1, 5 and 6 attach the delta product list, and cases 2 to 4 attach an empty
    // optionsCode; besides its rank band, each case also admits the listed literal user IDs.
    val case1 = templargeDeltaLoad.filter(col("USER_ID")==="default" || col("rank") <= perCaseCount).crossJoin(broadcast(deltaProducts))
    val case2 = templargeDeltaLoad.filter((col("USER_ID")==="bcad2c7d-95f4-4abb-8c16-061b0dec51fd" || col("USER_ID")==="625885f7-36fc-4c67-97a0-c3c8da51c1c4" || (col("rank") > perCaseCount && col("rank") <= 2*perCaseCount))).withColumn("optionsCode", array())
    // Cases 3 and 4 keep only some widget ids, and cases 5 and 6 keep only rilfnl rows, so users
    // in those bands can lose some or all of their widgets.
    val case3 = templargeDeltaLoad.filter((col("USER_ID")==="71ce3ed9-61e3-4b99-bfcc-30a15da05130" || (col("rank") > 2*perCaseCount && col("rank") <= 3*perCaseCount)) && col("id")==="ULW2").withColumn("optionsCode", array())
    val case4 = templargeDeltaLoad.filter((col("USER_ID")==="d7ba8778-ef7f-47e0-ab18-d7a06bcaa141" || (col("rank") > 3*perCaseCount && col("rank") <= 4*perCaseCount)) && (col("id")==="ULW2" || col("id")==="ULW3")).withColumn("optionsCode", array())
    val case5 = templargeDeltaLoad.filter((col("USER_ID")==="4e2598b6-f200-4c86-9172-ded0cb04489b" || (col("rank") > 4*perCaseCount && col("rank") <= 5*perCaseCount)) && col("id")==="ULW4" && col("store")==="rilfnl").crossJoin(broadcast(deltaProducts))

    // This band stops below countUsers - 3, so the highest-ranked users fall in no case unless an
    // earlier band reaches them.
    val case6 = templargeDeltaLoad.filter((col("USER_ID")==="92690d2d-4226-443b-9c34-0597d42d8bd2" || (col("rank") > 5*perCaseCount && col("rank") < countUsers - 3)) && (col("id")==="ULW1" || col("id")==="ULW3") && col("store")==="rilfnl").crossJoin(broadcast(deltaProducts))

    // The six frames have the same column order, which union needs since it matches columns by
    // position; the result is persisted before grouping.
    largeDeltaLoad = case1.union(case2).union(case3).union(case4).union(case5).union(case6).select("USER_ID", "source", "timestamp", "id", "optionsCode", "store").transform(DataFrameUtil.persistToHDFS("/data/ecomm/ajio/processed/ULW/temp/largeDeltaLoad"))

    //Delta - grouping and creating the required structure

    groupedDeltaDF = largeDeltaLoad
      .groupBy("USER_ID", "source", "timestamp")
      .agg(collect_list(struct("id", "optionsCode", "store")).alias("Widgets"))

    // Each output row is one user with a Widgets array of id, optionsCode and store structs, since
    // the timestamp is a single literal per load.
    resultDeltaDF = groupedDeltaDF.select(col("USER_ID"), col("source"), col("timestamp"), col("Widgets"))

    val colsFull = allUsersFull.drop("USER_ID").columns
    val stackExprsFull = colsFull.map(c => s"'$c', $c")
    // Same unpivot for the full-load flags, without a rank column.
    fullAllUsers = allUsersFull.selectExpr("USER_ID", s"stack(4, ${stackExprsFull.mkString(", ")}) as (id, value)").filter("value = 1").drop("value")

    var defaultUsers = users.withColumn("ULW1", lit(1)).withColumn("ULW2", lit(1)).withColumn("ULW3", lit(1))
      .withColumn("ULW4", lit(1))
    defaultUsers = defaultUsers.selectExpr("USER_ID", s"stack(4, ${stackExprsFull.mkString(", ")}) as (id, value)").filter("value = 1").drop("value")
    // Adds the requested users with all four widgets to the full load.
    fullAllUsers = fullAllUsers.union(defaultUsers)

    time = getTime()

    // The inner join on store takes optionsCode from that store's sampled list and drops rows for
    // stores with no list, so requesting neither rilfnl nor luxe gives an empty full load.
    largeFullLoad = fullAllUsers.crossJoin(broadcast(store)).join(broadcast(storeWiseProducts),Seq("store")).withColumn("source", lit("couture")).withColumnRenamed("productid", "optionsCode").withColumn("timestamp", lit(time)).drop("rank").select("USER_ID", "source", "timestamp", "id", "optionsCode", "store")

    //Full - grouping and creating the required structure

    groupedFullDF = largeFullLoad
      .groupBy("USER_ID", "source", "timestamp")
      .agg(collect_list(struct("id", "optionsCode", "store")).alias("Widgets"))

    resultFullDF = groupedFullDF.select(col("USER_ID"), col("source"), col("timestamp"), col("Widgets"))

    //Creating purge load

    largePurge = largeFullLoad.withColumn("optionsCode", array())

    // Groups the full-load rows to get the same user set as the full load.
    groupedPurgeDF = largePurge
      .groupBy("USER_ID", "source", "timestamp")
      .agg(collect_list(struct("id", "optionsCode", "store")).alias("Widgets"))

    // Replaces each user's widget list with an empty array, so the purge output lists the
    // full-load users with no widgets.
    groupedPurgeDF = groupedPurgeDF.withColumn("Widgets", array())

    resultPurgeDF = groupedPurgeDF.select(col("USER_ID"), col("source"), col("timestamp"), col("Widgets"))

  }

  /**
   * Writes the three results as JSON under separate output paths, each needing doTransformations
   * to have run first.
   */
  override def save(): Unit = {

    DFToJSON.putDF("/data/ecomm/ajio/processed/ULW/output/testOutput/large/fullLoad", resultFullDF)

    DFToJSON.putDF("/data/ecomm/ajio/processed/ULW/output/testOutput/large/deltaLoad", resultDeltaDF)

    DFToJSON.putDF("/data/ecomm/ajio/processed/ULW/output/testOutput/large/purge", resultPurgeDF)

  }
  
}
