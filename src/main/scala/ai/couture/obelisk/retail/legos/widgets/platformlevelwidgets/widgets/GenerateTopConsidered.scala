/*
 * Picks a list of product ids for a platform-level widget, favouring live, well-rated products
 * with a high click-to-view ratio among one user cluster. load reads the widget date, product
 * attributes, inventory, ratings, visibility, checkout and brick-size data into the object's
 * fields, narrowing products by the widget type. doTransformations scores and ranks the products
 * per similar group level and drops those already in earlier outputs. save writes the list as one
 * CSV under the widget date, or rewrites an earlier output with an "old output" flag when loading
 * or transforming failed or gave nothing. The fields are null until load runs, so the calls must
 * come in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.widgets

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils,CSVToDF, DFToCSV, HdfsUtils, ParquetToDF, SparkConfig }
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams
import ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets.Utils
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.{ DataFrame, SparkSession }

import scala.util.Try

object GenerateTopConsidered extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * State shared by the phases: load fills these DataFrames, doTransformations reads them and sets
   * topConsidered, and save writes it.
   */
  var gaVisibilityCohort, productAttributes, gaData, clickByView, topConsidered, liveProducts: DataFrame = _
  var dateDf,recommendedBrick, recommendedBrand, premiumBrands, discountPerDay, solrRatingData, brickDistribution: DataFrame = _
  var premiumUsers, interactionsDB, oldOutput, clickByViewReRanked, topRatedProducts, backupOp : DataFrame = _
  /**
   * k is only passed to Utils.getOldWidgetData together with the widget date.
   */
  var noOfDays, totalProducts, inventoryThreshold, discountThreshold, k: Int = _
  var latestGaDate, oldGaDate, baseDir, opPath, dateWhenWidgetOutputIsShown, oneDayBeforeWidgetOutputIsShown, typeOfWidget, clusterFlag, latestSolrDate, outputFlag: String = _
  var clicksThreshold, viewsThreshold, clicksPercentile, viewsPercentile, ratingThreshold, purchaseThreshold, purchasePercentile: Double = _
  val spark: SparkSession = SparkConfig.getSparkSession()
  /**
   * Set by load and doTransformations; when true, save writes backupOp instead of new results.
   */
  var skipTask: Boolean = false

  /**
    * Reads the task arguments, each with its default value.
    */
  override def setArguments(): Unit = {
    noOfDays = setArgument("no_of_days", HyperParams.PlatformLevelWidgets.NO_OF_DATES_CONSIDERED)
    totalProducts = setArgument("total_products", HyperParams.PlatformLevelWidgets.NO_OF_ITEMS_CONSIDERED)
    baseDir = setArgument("baseDir", "/data/ecomm/retailer/processed/PlatformLevelWidgets/TopConsidered")
    inventoryThreshold = setArgument("inventory_threshold", 50)
    // Chooses the product filter and the user cluster in load, by matching "brand", "premium" or
    // "non-premium".
    typeOfWidget = setArgument("type_of_widget","brand")
    discountThreshold = setArgument("discount_threshold", 40)
    clicksPercentile = setArgument("clicks_percentile", 0.5)
    viewsPercentile = setArgument("views_percentile", 0.5)
    ratingThreshold = setArgument("rating_threshold",3.0)
    purchaseThreshold = setArgument("purchase_threshold", 0.5)
    k = setArgument("k",2)
  }

  /**
    * Loads the input data; any failure marks the task as skipped.
    */
  override def load(): Unit = {

   // The widget date is the first column of the first row of dateDF; these steps run outside the
   // Try, so a failure here is not turned into a skip.
   dateDf = CSVToDF.getDF(baseDir + "/dateDF")
   dateWhenWidgetOutputIsShown = dateDf.head.getString(0)
   oneDayBeforeWidgetOutputIsShown = DateTimeUtil.getOldDateFromHere(1, dateWhenWidgetOutputIsShown, "yyyy-MM-dd")

   // Any other exception while loading turns into skipTask = true. The transformations are then
   // skipped, and save writes backupOp with the "old output" flag.
   skipTask = Try {

     // The item id is renamed to product id so this table joins with every other source, and brand
     // names go through the same Utils.reformatBrandName as the premium brand list.
     productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
     .select(STANDARD_COL_NAMES.ITEM_ID, "l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRANDNAME).distinct().withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID).
     transform(Utils.reformatBrandName).distinct()

     /*******************************      Getting Inventory     ********************************/
     val (inventoryDate, _) = Utils.getFileLatestAndOldDate(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
     // Only the inventory snapshot of the newest date is kept; it is persisted because both the
     // click table and the purchase table join it.
     liveProducts = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
     .filter(col(STANDARD_COL_NAMES.DATE) === inventoryDate).select(STANDARD_COL_NAMES.PRODUCTID, "availablequantity").persist(StorageLevel.MEMORY_AND_DISK)

     recommendedBrick = CSVToDF.getDF(setInputPath("recommendedBrickPath")).select("l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()

     topRatedProducts = Utils.getTopRatedProducts(setInputPath("solr_rating_path"), ratingThreshold)
     // Inner joins keep only products in a recommended brick and among those returned by
     // Utils.getTopRatedProducts; dropDuplicates then leaves one row per product, so later
     // product-id joins cannot multiply rows.
     productAttributes = productAttributes.join(recommendedBrick, Seq("l2code", "l1code", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner").join(topRatedProducts,Seq(STANDARD_COL_NAMES.PRODUCTID),"inner")
     .select(STANDARD_COL_NAMES.PRODUCTID,  STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL ).dropDuplicates(STANDARD_COL_NAMES.PRODUCTID)


     // Brand and premium use cluster1 and non-premium uses cluster0; clusterFlag is set only in
     // these three branches.
     if(typeOfWidget == "brand") {
        // Spaces in the recommended brand names become hyphens before the inner join on brand
        // name.
        recommendedBrand = CSVToDF.getDF(setInputPath("recommended_brand_path")).withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(col(STANDARD_COL_NAMES.BRANDNAME), " ", "-"))
     productAttributes = productAttributes.join(recommendedBrand, Seq(STANDARD_COL_NAMES.BRANDNAME), "inner").select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()
     clusterFlag = "cluster1"
     }

     else if(typeOfWidget == "premium") {
        premiumBrands = CSVToDF.getDF(setInputPath("premium_brand_path")).transform(Utils.reformatBrandName).distinct()
     productAttributes = productAttributes.join(premiumBrands, Seq(STANDARD_COL_NAMES.BRANDNAME), "inner").select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()
     clusterFlag = "cluster1"
     }

     else if(typeOfWidget == "non-premium") {
        val (discountLatestDate, _) = Utils.getFileLatestAndOldDate(setInputPath("discountPerDay"))
     // Uses the latest discount date only; with a threshold of 40, a discount of 40 is kept and 39
     // is dropped.
     discountPerDay = ParquetToDF.getDF(setInputPath("discountPerDay")).filter(col(STANDARD_COL_NAMES.DATE) === discountLatestDate).select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DISCOUNT).filter(col(STANDARD_COL_NAMES.DISCOUNT) >= discountThreshold)
     productAttributes = productAttributes.join(discountPerDay, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner").select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()
     clusterFlag = "cluster0"
     }

     // These local values shadow the fields of the same names; the window between the two dates
     // bounds both the visibility and the checkout data.
     val (latestGaDate, oldGaDate) = Utils.getFileLatestAndOldDate(Constants.GA_COHORT_VISIBILITY_LEGOS)

     gaVisibilityCohort = ParquetToDF.getDF(Constants.GA_COHORT_VISIBILITY_LEGOS).filter(col("clusterid") === clusterFlag).filter(col(STANDARD_COL_NAMES.DATE) >= oldGaDate && col(STANDARD_COL_NAMES.DATE) <= latestGaDate)

     premiumUsers = ParquetToDF.getDF(setInputPath("user_cluster_mapping")).filter(col("clusterid") === clusterFlag)

     // Counts only new checkouts with positive quantity and booked revenue and non-null user,
     // product and date, inside the GA window, by users mapped to the chosen cluster.
     interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col(STANDARD_COL_NAMES.USERID).isNotNull && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull &&  lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" && lower(col("purchase")) === "new" && col(STANDARD_COL_NAMES.QUANTITY) > 0 && col("booked_rev") > 0).filter(col(STANDARD_COL_NAMES.DATE).between(oldGaDate, latestGaDate)).join(premiumUsers, STANDARD_COL_NAMES.USERID).persist(StorageLevel.MEMORY_AND_DISK)

     brickDistribution = CSVToDF.getDF(setInputPath("brick_distribution")).select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "productsCount").withColumn("productsCount", col("productsCount").cast(IntegerType))

     // Products in these earlier outputs are removed during re-ranking.
     oldOutput = Utils.getOldWidgetData(baseDir, k, dateWhenWidgetOutputIsShown)

    }.isFailure

    // Fallback output: the one written two days before the latest output date
    val (latestDate, _) = Utils.getFileLatestAndOldDate(baseDir + "/output")
    // The backup is read outside the Try, so it exists even when loading fails: the output dated
    // two days before the newest output date, without its date column.
    val xDate = DateTimeUtil.getOldDateFromHere(2, latestDate, "yyyy-MM-dd")
    backupOp = CSVToDF.getDF(s"${baseDir}/output").filter(col(STANDARD_COL_NAMES.DATE) === xDate).drop(STANDARD_COL_NAMES.DATE)

  }

  /**
    * this method should contain data transformations
    */
  override def doTransformations(): Unit = {

    // Runs only if load succeeded; any exception here also turns into skipTask = true.
    if(! skipTask) {
      skipTask = Try{

    gaData = gaVisibilityCohort.select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.PLPClicksPerDay, STANDARD_COL_NAMES.PDPCountPerDay).persist(StorageLevel.MEMORY_AND_DISK)

    // Sums clicks and views per product as doubles, keeps products with both above zero, and keeps
    // only filtered products with more than inventoryThreshold units in stock.
    clickByView = gaData.groupBy(STANDARD_COL_NAMES.PRODUCTID).agg(sum(STANDARD_COL_NAMES.PLPClicksPerDay).as("TotalClicks"), sum(STANDARD_COL_NAMES.PDPCountPerDay).as("TotalViews")).withColumn("TotalClicks", col("TotalClicks").cast(DoubleType)).withColumn("TotalViews", col("TotalViews").cast(DoubleType)).filter(col("TotalClicks") > 0 && col("TotalViews") > 0).join(productAttributes, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner").join(liveProducts, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner").filter(col("availablequantity") > inventoryThreshold).persist(StorageLevel.MEMORY_AND_DISK)

    // Distinct purchasing users per product, under the same attribute and stock filters.
    val idb = interactionsDB.groupBy(STANDARD_COL_NAMES.PRODUCTID).agg(countDistinct(STANDARD_COL_NAMES.USERID).as("purchaseUsersCount")).join(productAttributes, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner").join(liveProducts, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner").filter(col("availablequantity") > inventoryThreshold).persist(StorageLevel.MEMORY_AND_DISK)

    // Cutoffs are approximate percentiles over the kept products; 0.5 gives the median click
    // total.
    clicksThreshold = clickByView.agg(expr(s"approx_percentile(TotalClicks, array(${clicksPercentile}))")(0).as("x_percentile")).head().getDouble(0)
    viewsThreshold = clickByView.agg(expr(s"approx_percentile(TotalViews, array(${viewsPercentile}))")(0).as("x_percentile")).head().getDouble(0)
    // purchaseUsersCount is a count, so its percentile is read as a Long; this replaces the
    // purchase_threshold argument.
    purchaseThreshold = idb.agg(expr(s"approx_percentile(purchaseUsersCount, array(${purchasePercentile}))")(0).as("x_percentile")).head().getLong(0)


    // Keeps products present in both tables and above all cutoffs; 30 clicks over 120 views scores
    // 0.25. Rank numbers products within each similar group level by score, ties going to higher
    // stock, and productsCount gives each group's quota.
    clickByView = clickByView.join(idb, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "availablequantity")).filter(col("TotalClicks") >= clicksThreshold && col("TotalViews") >= viewsThreshold && col("purchaseUsersCount") >= purchaseThreshold).withColumn("score", col("TotalClicks") / col("TotalViews")).join(brickDistribution, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "inner").withColumn("rank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy(desc("score"),desc("availablequantity")))).persist(StorageLevel.MEMORY_AND_DISK)

    // left_anti drops products found in the old output, and newRank closes the gaps: ranks 1, 2, 3
    // with the second removed become 1, 2.
    clickByViewReRanked = clickByView.join(oldOutput, Seq(STANDARD_COL_NAMES.PRODUCTID), "left_anti").withColumn("newRank", row_number().over(Window.partitionBy("similargrouplevel").orderBy("rank")))

    // Number of distinct products that fit within their group quotas.
    val temp = clickByViewReRanked.filter(col("newRank") <= col("productsCount")).select(STANDARD_COL_NAMES.PRODUCTID).distinct().count()

    // With quotas 3 and 2 and totalProducts 5, two full groups give exactly 5 products, taken
    // directly.
    if(temp ==  totalProducts) {
      topConsidered = clickByViewReRanked.filter(col("newRank") <= col("productsCount")).select(STANDARD_COL_NAMES.PRODUCTID).distinct()
    }

    else {
      // With too few or too many, each group may give up to five more than its quota and the top
      // totalProducts by score across all groups are kept, so a group short of its quota is made
      // up from others.
      topConsidered = clickByViewReRanked.filter(col("newRank") <= col("productsCount")+lit(5)).withColumn("re-rank", row_number().over(Window.orderBy(desc("score")))).dropDuplicates(STANDARD_COL_NAMES.PRODUCTID).filter(col("re-rank") <= totalProducts).select(STANDARD_COL_NAMES.PRODUCTID).distinct()
    }

     // An empty result falls back to backupOp; the reference check after the Try then marks the
     // task skipped.
     if(topConsidered.rdd.isEmpty())
       topConsidered = backupOp

    }.isFailure || (topConsidered eq backupOp)
}
  }

  /**
    * Writes the output and a flag telling whether it is new or the fallback output.
    */
  override def save(): Unit = {

      // A skip from either phase sends backupOp to the output with the old-output flag.
      if(skipTask) {
        topConsidered = backupOp
        outputFlag = "old output"
      }
      else
      outputFlag = "new output"

      // Output folders are keyed by the widget date read in load, the same layout the backup
      // lookup reads.
      opPath = baseDir + "/output" + s"/date=${dateWhenWidgetOutputIsShown}"
      // repartition(1) makes a single CSV file for the date.
      DFToCSV.putDF(opPath, topConsidered.repartition(1))
      // Records whether this run wrote new results or the fallback.
      HdfsUtils.writeObject(outputFlag, s"${baseDir}/outputFlag")

  }
}
