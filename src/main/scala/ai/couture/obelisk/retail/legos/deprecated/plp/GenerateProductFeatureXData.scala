/*
 * Builds per-product feature tables for a train window and a test window: return rate by product
 * and by brand, days live, a cold-start flag, and the share of a cluster's purchasers who bought
 * the product. The date fields and interactionsDB are set at the start of doTransformations, and
 * every generate method reads them, so those methods only work after that setup. Each intermediate
 * table is written to a temp folder and read back. Products are then left-joined to the features,
 * with constant defaults where a feature is missing.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import HyperParams.PLPRecommendationConstants._
import ai.couture.obelisk.commons.io.HdfsUtils.getObject
import org.apache.spark.sql.functions.{broadcast, col, lit, sum, when}

object GenerateProductFeatureXData extends ArgumentsSetterUtils with BaseBlocksRevised{

  /**
   * Shared mutable state: load fills the raw tables, doTransformations overwrites several of them
   * with derived versions, and save writes the two final tables.
   */
  var interactionsDB, productBrandMapping, inventoryHistory, currInventory, userClusterMapping, productReturnPercentTrain, productReturnPercentTest,
  brandReturnPercentTrain, brandReturnPercentTest, productRecencyTrain, productRecencyTest, productColdStartTrain, productColdStartTest, productUserPurchaseFractionTrain, productUserPurchaseFractionTest
  : DataFrame = _
  var productTrainData, productTestData: DataFrame = _
  var isClustered: Boolean = _
  var clusteringAlgoName: String = _

  /**
   * Test end date in yyyy-MM-dd; the train and test window bounds are all derived from it.
   */
  var oneDayBeforePLPRankingIsShownDate: String = _
  var startDateTrain: String = _
  var trainDataDate: String = _
  var startDateTest: String = _
  /**
   * Length in months of each feature window, counted back from that window's end date.
   */
  var numMonthsData: Int = _
  /**
   * Months of look-back, counted from the window end, used for the per-cluster count of all
   * purchasers in generateProductUserPurchaseFraction.
   */
  var numMonthsForTotalPurchasers: Int = _

  override def setArguments(): Unit = {
    isClustered = setArgument("isClustered", default = false)
    clusteringAlgoName = setArgument("clusteringAlgoName", default = "GLRGlobalPLP")
    // When no testDate argument is given, the test date is the string form of the object stored
    // under LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    numMonthsData = setArgument("numMonthsData", default = 1)
    numMonthsForTotalPurchasers = setArgument("numMonthsForTotalPurchasers", default = 6)
  }

  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
    inventoryHistory = ParquetToDF.getDF(INVENTORY_HISTORY_LEGOS_PATH).selectExpr(ITEM_ID + " as " + PRODUCTID, DATE)
    productBrandMapping = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).selectExpr(ITEM_ID + " as " + PRODUCTID, BRANDNAME).persist()
    if (isClustered) {
      // The cluster mapping is loaded only in clustered mode; otherwise userClusterMapping stays
      // null and is never read.
      userClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}")
        .select(USERID, CLUSTERID)
    }
  }

  override def doTransformations(): Unit = {
    // The train end date is the test date moved back by getOldDateFromHere with offset 2. Both
    // window starts then lie numMonthsData months before their own end date.
    trainDataDate = DateTimeUtil.getOldDateFromHere(2, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    startDateTrain = DateTimeUtil.getOldMonthDateFromHere(numMonthsData, trainDataDate, "yyyy-MM-dd", "yyyy-MM-dd")

    startDateTest = DateTimeUtil.getOldMonthDateFromHere(numMonthsData, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // Rows before startDateTrain are dropped here, and every later method reads this filtered
    // table. The brand join also attaches BRANDNAME, which the brand-level return rates group on.
    interactionsDB = interactionsDB.filter(col(DATE) >= startDateTrain).join(productBrandMapping, Seq(PRODUCTID))

    // In unclustered mode every user gets the one cluster "cluster0", so all later groupings and
    // joins on CLUSTERID work the same in both modes.
    interactionsDB = if(isClustered) interactionsDB.join(userClusterMapping, Seq(USERID)) else interactionsDB.withColumn(CLUSTERID, lit("cluster0"))

    //generate product return percent
    productReturnPercentTrain = generateReturnTrainTestData("train", PRODUCTID)
    productReturnPercentTest = generateReturnTrainTestData("test", PRODUCTID)

    // Each intermediate is saved here and read back further down, so the final joins start from
    // stored files rather than re-running every aggregation plan.
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productReturnPercentTrain", productReturnPercentTrain)
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productReturnPercentTest", productReturnPercentTest)

    //generate brand return percent per cluster for train, test
    brandReturnPercentTrain = generateReturnTrainTestData("train", BRANDNAME)
    brandReturnPercentTest = generateReturnTrainTestData("test", BRANDNAME)

    // Joining to productBrandMapping turns brand-level rates into rows keyed by product and
    // cluster, so they can be joined on PRODUCTID and CLUSTERID.
    brandReturnPercentTrain = productBrandMapping.join(brandReturnPercentTrain, Seq(BRANDNAME))
    brandReturnPercentTest = productBrandMapping.join(brandReturnPercentTest, Seq(BRANDNAME))

    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/brandReturnPercentTrain", brandReturnPercentTrain)
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/brandReturnPercentTest", brandReturnPercentTest)

    //generate product recency
    productRecencyTrain = generateRecencyTrainTestData("train")
    productRecencyTest = generateRecencyTrainTestData("test")

    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productRecencyTrain", productRecencyTrain)
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productRecencyTest", productRecencyTest)

    //generate coldStart products
    productColdStartTrain = generateColdStartTrainTestData("train")
    productColdStartTest = generateColdStartTrainTestData("test")

    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productColdStartTrain", productColdStartTrain)
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productColdStartTest", productColdStartTest)

    //generate product user purchase fraction
    productUserPurchaseFractionTrain = generateProductUserPurchaseFraction("train")
    productUserPurchaseFractionTest = generateProductUserPurchaseFraction("test")

    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productUserPurchaseFractionTrain", productUserPurchaseFractionTrain)
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productUserPurchaseFractionTest", productUserPurchaseFractionTest)

    // Reads back the temp outputs written above; these paths must match the ones used by putDF.
    productReturnPercentTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productReturnPercentTrain")
    productReturnPercentTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productReturnPercentTest")
    brandReturnPercentTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/brandReturnPercentTrain")
    brandReturnPercentTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/brandReturnPercentTest")
    productRecencyTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productRecencyTrain")
    productRecencyTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productRecencyTest")
    productColdStartTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productColdStartTrain")
    productColdStartTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productColdStartTest")
    productUserPurchaseFractionTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productUserPurchaseFractionTrain")
    productUserPurchaseFractionTest = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/temp/productUserPurchaseFractionTest")

    // Train products are those flagged live on trainDataDate. The test set uses the whole product
    // catalogue whatever its live flag.
    val liveProdsTrain = inventoryHistory.filter(col(DATE) === trainDataDate && col("article_live_flag") === "Y").select(PRODUCTID).distinct()
    val liveProdsTest = productBrandMapping.select(PRODUCTID)

    // Left joins keep every product. CLUSTERID first appears through the product return table, so
    // a product with no return row has a null cluster. The later joins keyed on cluster then find
    // no match for it, and those columns get the defaults. cold_start becomes 0 for products
    // absent from the cold-start table.
    productTrainData = liveProdsTrain.join(productRecencyTrain, Seq(PRODUCTID),"left").na.fill(MIN_RECENCY_FOR_NULLS, Seq("numDaysLiveInPeriod"))
      .join(productReturnPercentTrain, Seq(PRODUCTID),"left").na.fill(RETURN_PERCENT_FOR_NULLS, Seq(s"${PRODUCTID}returnPercent"))
      .join(brandReturnPercentTrain, Seq(PRODUCTID, CLUSTERID),"left").na.fill(BRANDRETURN_PERCENT_FOR_NULLS, Seq(s"${BRANDNAME}returnPercent"))
      .join(productColdStartTrain, Seq(PRODUCTID),"left").na.fill(0l, Seq(s"cold_start"))
      .join(productUserPurchaseFractionTrain, Seq(PRODUCTID,  CLUSTERID),"left").na.fill(USER_PURCHASE_FRACTION_FOR_NULLS, Seq(s"percentPurchasers"))

    // Same join and default chain as for train, using the test-window tables.
    productTestData = liveProdsTest.join(productRecencyTest, Seq(PRODUCTID),"left").na.fill(MIN_RECENCY_FOR_NULLS, Seq("numDaysLiveInPeriod"))
      .join(productReturnPercentTest, Seq(PRODUCTID),"left").na.fill(RETURN_PERCENT_FOR_NULLS, Seq(s"${PRODUCTID}returnPercent"))
      .join(brandReturnPercentTest, Seq(PRODUCTID, CLUSTERID),"left").na.fill(BRANDRETURN_PERCENT_FOR_NULLS, Seq(s"${BRANDNAME}returnPercent"))
      .join(productColdStartTest, Seq(PRODUCTID),"left").na.fill(0l, Seq(s"cold_start"))
      .join(productUserPurchaseFractionTest, Seq(PRODUCTID,  CLUSTERID),"left").na.fill(USER_PURCHASE_FRACTION_FOR_NULLS, Seq(s"percentPurchasers"))
  }

  /**
   * Returns the return rate per `by` value and cluster, in a column named by `by` followed by
   * "returnPercent". Returns and new checkouts are summed by QUANTITY, then inner-joined, so
   * groups lacking either side drop out. For example, 3 returned and 10 bought gives 0.3, while 12
   * returned and 10 bought is capped at 1.0. Any `of` value other than "train" or "test" throws
   * IllegalArgumentException.
   */
  def generateReturnTrainTestData(of: String, by: String): DataFrame = {
    val (startDate, endDate) = of match {
      case "train" => (startDateTrain, trainDataDate)
      case "test" => (startDateTest, oneDayBeforePLPRankingIsShownDate)
      case _ => throw new IllegalArgumentException()
    }
    // The window includes both startDate and endDate.
    val interactions = interactionsDB.filter(col(DATE) >= startDate && col(DATE) <= endDate)
    val returns = interactions.filter(lower(col(EVENT)) === "return")
      .groupBy(by, CLUSTERID).agg(sum(QUANTITY).as("returns"))
    val purchases = interactions.filter(lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new")
      .groupBy(by, CLUSTERID).agg(sum(QUANTITY).as("purchases"))
    returns.join(purchases, Seq(by, CLUSTERID))
      .withColumn(s"${by}returnPercent", when(col("returns") < col("purchases"), col("returns") / col("purchases"))
        .otherwise(lit(1.0)))
      .select(by, CLUSTERID, s"${by}returnPercent")
  }

  /**
   * Counts the distinct dates on which each product was flagged live within the inclusive window.
   * For example, a product live on 5 different days gets numDaysLiveInPeriod 5. Products never
   * live in the window get no row.
   */
  def generateRecencyTrainTestData(of: String): DataFrame = {
    val (startDate, endDate) = of match {
      case "train" => (startDateTrain, trainDataDate)
      case "test" => (startDateTest, oneDayBeforePLPRankingIsShownDate)
      case _ => throw new IllegalArgumentException()
    }

    val productRecency = inventoryHistory.filter(col(DATE) >= startDate && col(DATE) <= endDate
      && col("article_live_flag") === "Y")
    productRecency.groupBy(PRODUCTID).agg(sql.functions.countDistinct(DATE).as("numDaysLiveInPeriod"))
  }

  /**
   * Marks products that are live on endDate but were not live on any date from startDate up to,
   * and excluding, endDate. Only those products get a row, with COLD_START_VAL; the others are
   * filled with 0 by the caller.
   */
  def generateColdStartTrainTestData(of: String): DataFrame ={
    val (startDate, endDate) = of match {
      case "train" => (startDateTrain, trainDataDate)
      case "test" => (startDateTest, oneDayBeforePLPRankingIsShownDate)
      case _ => throw new IllegalArgumentException()
    }

    //products live before endDate, and products live on endDate
    val productsHistory = inventoryHistory.filter(col(DATE) >= startDate && col(DATE) < endDate && col("article_live_flag") === "Y").select(PRODUCTID).distinct()
    // This local currInventory hides the object field of the same name, which stays unset.
    val currInventory = inventoryHistory.filter(col(DATE) === endDate && col("article_live_flag") === "Y").select(PRODUCTID).distinct()

    currInventory
      .join(productsHistory, Seq(PRODUCTID), "left_anti") //get products which are live in endDate and were not live in startDate-endDate range
      .withColumn("cold_start", lit(COLD_START_VAL))
  }

  /**
   * Divides the distinct new-checkout buyers of each product in a cluster during the window by the
   * distinct new-checkout buyers in that cluster over a longer look-back. For example, 20 buyers
   * out of 400 gives 0.05. Both counts read interactionsDB, which was already cut at
   * startDateTrain.
   */
  def generateProductUserPurchaseFraction(of: String): DataFrame = {
    val (startDate, endDate) = of match {
      case "train" => (startDateTrain, trainDataDate)
      case "test" => (startDateTest, oneDayBeforePLPRankingIsShownDate)
      case _ => throw new IllegalArgumentException()
    }

    val productPurchases = interactionsDB.filter(col(DATE) >= startDate && col(DATE) <= endDate
      && lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new")
      .groupBy(PRODUCTID, CLUSTERID).agg(sql.functions.countDistinct(USERID).as("numUserPurchases"))

    // The start of the look-back is numMonthsForTotalPurchasers months before endDate, with a
    // default of 6.
    val totalUserHistoryDate = DateTimeUtil.getOldMonthDateFromHere(numMonthsForTotalPurchasers, endDate, "yyyy-MM-dd", "yyyy-MM-dd")

    val totalUsers = interactionsDB.filter(col(DATE) >= totalUserHistoryDate && col(DATE) <= endDate
      && lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new")
      .groupBy(CLUSTERID).agg(sql.functions.countDistinct(USERID).as("totalPurchasers"))

    // totalUsers has one row per cluster, so it is broadcast. The inner join drops any
    // product-cluster pair whose cluster has no total.
    productPurchases.join(broadcast(totalUsers), Seq(CLUSTERID))
      .withColumn("percentPurchasers", col("numUserPurchases") / col("totalPurchasers"))
      .select(PRODUCTID, CLUSTERID, "percentPurchasers")
  }

  /**
   * Writes the final train and test feature tables under the base input directory, next to the
   * temp folder.
   */
  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/productFeatureXDataTrain", productTrainData)
    DFToParquet.putDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/productFeatureXDataTest", productTestData)
  }

}
