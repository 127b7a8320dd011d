/*
 * Builds per-product, per-cluster aggregates of retail signals (views, checkout quantity, returns,
 * discount, wishlist adds, sales, booked revenue, distinct purchasers) for a train window and a
 * test window, and writes each feature and window as its own Parquet dataset. setArguments fixes
 * the reference date and mode flags. load then reads the raw sources, keeps only product-days
 * found in the train or test live-product tables, attaches a cluster ID, and fills two maps from
 * feature name to an unaggregated DataFrame. doTransformations then aggregates every map entry up
 * to a cutoff date and writes it. These steps must run in that order, because each later one reads
 * the mutable fields the earlier ones assign, and features whose output already reads back are
 * skipped, so a rerun writes only what is missing.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.plp.ajio.Utils
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import scala.util.Try

object GenerateRelevanceColumnsXDataRawajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Feature names to produce; these form the key set of both maps and the list doTransformations
   * walks. Each value must match a case in loadRelevanceColXData, or building the maps throws
   * IllegalArgumentException.
   */
  val features = Array(Constants.STANDARD_COL_NAMES.PLPViewsPerDay, Constants.STANDARD_COL_NAMES.QUANTITY,
    HyperParams.AJIOPLPRecommendationConstants.RETURNQUANTITY, Constants.STANDARD_COL_NAMES.DISCOUNT,
    Constants.STANDARD_COL_NAMES.WISHLISTCOUNT, "sales", "booked_rev", "distinct_purchasers")

  /**
   * Holds the full loaded source at first, then is rebound by loadRelevanceColXData to the train
   * or test variant; after load finishes it holds the test variant, as do gaProductInteractions,
   * discountperDay and wishlist.
   */
  var interactionsDB: DataFrame = _
  var gaProductInteractions: DataFrame = _

  /**
   * Rows of product, date and DAYS; inner joins against these keep only product-days inside each
   * window and carry DAYS into every feature.
   */
  var liveProdsHisTrain: DataFrame = _
  var liveProdsHisTest: DataFrame = _

  var discountperDay: DataFrame = _
  var userClusterMapping: DataFrame = _
  var XtestData: DataFrame = _
  var interactionsDBtrain: DataFrame = _
  var interactionsDBtest: DataFrame = _
  var gaProductInteractionstrain: DataFrame = _
  var gaProductInteractionstest: DataFrame = _

  var discountperDaytrain: DataFrame = _
  var discountperDaytest: DataFrame = _
  var wishlist: DataFrame = _
  var wishlisttrain: DataFrame = _
  var wishlisttest: DataFrame = _

  /**
   * Feature name to its day-level, not yet aggregated DataFrame; filled in load and read by
   * saveRelevanceColumnLiveData.
   */
  var testrelevanceColumnsXData: Map[String, DataFrame] = _
  var trainrelevanceColumnsXData: Map[String, DataFrame] = _

  var weightingmethod: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var twoDayBeforePLPRankingIsShownDate: String = _ //lets take two days before for consistency

  var clusteringAlgoName: String = _
  var weight: Double = _
  var isClustered: Boolean = _
  var getTrainAndTest: Boolean = _
  var gaDataLoadStartDate: String = _
  var numDaysGADataToLoad: Int = _

  override def setArguments(): Unit = {
    //date for which you want ranking to be done
    val defaultTestDate = HdfsUtils.getObject(HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString()
    // The test date, defaulting to the value stored on HDFS, anchors every window and also names
    // the output folder.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", defaultTestDate)
    // One day earlier than the test date, so a test date D gives D-1 here.
    twoDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd") //lets take two days before for consistency
    isClustered = setArgument("isClustered", false)
    getTrainAndTest = setArgument("getTrainAndTest", true)
    clusteringAlgoName = setArgument("clusteringAlgoName", "AjioGlobalRanking")

  }

  override def load(): Unit = {

    val partitionConfig = Constants.NUM_PARTITIONS.toString
    // Shuffle partition count is set before any join or aggregation in this object runs.
    SparkConfig.getSparkSession().conf.set(Constants.NUMBER_OF_PARTITIONS, partitionConfig)
    liveProdsHisTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, HyperParams.AJIOPLPRecommendationConstants.DAYS)
    // The train history always comes from livetrain; with getTrainAndTest false the test history
    // comes from the current/livetest folder instead.
    liveProdsHisTest = if (getTrainAndTest)
      ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetest/productsNDaysLiveData")
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, HyperParams.AJIOPLPRecommendationConstants.DAYS)
    else ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/livetest/productsNDaysLiveData")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, HyperParams.AJIOPLPRecommendationConstants.DAYS)
    // Rows missing user or product are dropped because later joins and grouping use both keys.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)
    // Discount is scaled down by 100, so a stored 40 becomes 0.4.
    discountperDay = ParquetToDF.getDF("/data/ecomm/ajio/processed/DiscountPerDay").withColumn(Constants.STANDARD_COL_NAMES.DISCOUNT, col(Constants.STANDARD_COL_NAMES.DISCOUNT) / 100.0)
    wishlist = ParquetToDF.getDF(Constants.PROCESSED_WISHLIST_PATH)
    gaProductInteractions = if (isClustered) ParquetToDF.getDF(Utils.gaClusterPathPLP) else ParquetToDF.getDF(Utils.gaGlobalPathPLP)

    // Inner join on product and date keeps only interactions for product-days present in the train
    // live history and adds its DAYS column.
    interactionsDBtrain = interactionsDB.join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
    gaProductInteractionstrain = gaProductInteractions.join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
    discountperDaytrain = discountperDay.join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
    wishlisttrain = wishlist.join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))

    interactionsDBtest = interactionsDB.join(liveProdsHisTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
    gaProductInteractionstest = gaProductInteractions.join(liveProdsHisTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
    discountperDaytest = discountperDay.join(liveProdsHisTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
    wishlisttest = wishlist.join(liveProdsHisTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))

    if (isClustered) {

      // na.drop and distinct leave each user-cluster pair once; a user listed under two clusters
      // still yields two rows, so that user's interactions count in both clusters.
      userClusterMapping = ParquetToDF.getDF(s"/data/ecomm/ajio/processed/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}")
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID).na.drop().distinct()

      // GA interactions are not joined here; in this branch they were read from the clustered
      // path.
      interactionsDBtrain = interactionsDBtrain.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      // Discount rows carry no user, so a cross join with every distinct cluster ID repeats each
      // product-day discount once per cluster; broadcast ships that ID list to every executor.
      discountperDaytrain = discountperDaytrain.crossJoin(broadcast(userClusterMapping.select(Constants.STANDARD_COL_NAMES.CLUSTERID).distinct()))
      wishlisttrain = wishlisttrain.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))

      interactionsDBtest = interactionsDBtest.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      discountperDaytest = discountperDaytest.crossJoin(broadcast(userClusterMapping.select(Constants.STANDARD_COL_NAMES.CLUSTERID).distinct()))
      wishlisttest = wishlisttest.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))

    }
    else {
      //If it is global add dummy cluster ID
      interactionsDBtrain = addColumnClusterZero(interactionsDBtrain)
      // Every source gets the same constant cluster so the CLUSTERID grouping downstream works the
      // same in both modes.
      gaProductInteractionstrain = addColumnClusterZero(gaProductInteractionstrain)
      discountperDaytrain = addColumnClusterZero(discountperDaytrain)
      wishlisttrain = addColumnClusterZero(wishlisttrain)
      interactionsDBtest = addColumnClusterZero(interactionsDBtest)
      gaProductInteractionstest = addColumnClusterZero(gaProductInteractionstest)
      discountperDaytest = addColumnClusterZero(discountperDaytest)
      wishlisttest = addColumnClusterZero(wishlisttest)
    }

    // Each call rebinds the shared source fields and returns a plan over the DataFrames bound at
    // that moment, so later rebinding does not change plans already stored in the map.
    trainrelevanceColumnsXData = features.map(eachfeature => (eachfeature, loadRelevanceColXData(eachfeature, "train"))).toMap
    testrelevanceColumnsXData = features.map(eachfeature => (eachfeature, loadRelevanceColXData(eachfeature, "test"))).toMap

  }

  def loadRelevanceColXData(attr: String, of: String): DataFrame = {
    // Any value other than train or test throws before a source is rebound.
    of match {
      case "train" =>
        interactionsDB = interactionsDBtrain
        gaProductInteractions = gaProductInteractionstrain
        discountperDay = discountperDaytrain
        wishlist = wishlisttrain
      case "test" =>
        interactionsDB = interactionsDBtest
        gaProductInteractions = gaProductInteractionstest
        discountperDay = discountperDaytest
        wishlist = wishlisttest
      case _ =>
        throw new IllegalArgumentException();
    }
    attr match {
      case Constants.STANDARD_COL_NAMES.QUANTITY =>
        // Checkout rows with quantity zero or more; zero-quantity checkouts are kept here, unlike
        // for distinct_purchasers.
        interactionsDB.filter(col("event") === "Checkout" && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0)
          .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.QUANTITY, HyperParams.AJIOPLPRecommendationConstants.DAYS)
          .withColumn(Constants.STANDARD_COL_NAMES.QUANTITY, col(Constants.STANDARD_COL_NAMES.QUANTITY).cast(DoubleType))
      case "distinct_purchasers" =>
        // Quantity must be strictly positive, and USERID is kept so the save step can count
        // distinct buyers.
        interactionsDB.filter(col("event") === "Checkout" && col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0)
          .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.USERID, HyperParams.AJIOPLPRecommendationConstants.DAYS)
      case HyperParams.AJIOPLPRecommendationConstants.RETURNQUANTITY =>
        // Return rows; quantity is copied into the return-quantity column as a double and the
        // original column dropped, so the saved column carries the feature's name.
        interactionsDB.filter(col("event") === "Return" && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0)
          .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.QUANTITY, HyperParams.AJIOPLPRecommendationConstants.DAYS)
          .withColumn(HyperParams.AJIOPLPRecommendationConstants.RETURNQUANTITY, col(Constants.STANDARD_COL_NAMES.QUANTITY).cast(DoubleType))
          .drop(Constants.STANDARD_COL_NAMES.QUANTITY)
      case "PLPViewsPerDay" =>
        // Negative view counts are filtered out; zero stays.
        gaProductInteractions.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPViewsPerDay", HyperParams.AJIOPLPRecommendationConstants.DAYS).filter(col("PLPViewsPerDay") >= 0)
      case "discount" =>
        discountperDay
          .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DISCOUNT, HyperParams.AJIOPLPRecommendationConstants.DAYS)
          .withColumn(Constants.STANDARD_COL_NAMES.DISCOUNT, col(Constants.STANDARD_COL_NAMES.DISCOUNT).cast(DoubleType))
      case Constants.STANDARD_COL_NAMES.WISHLISTCOUNT =>
        // Counts distinct users wishlisting a product per day and cluster; the save step then sums
        // these daily counts.
        wishlist
          .groupBy(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, HyperParams.AJIOPLPRecommendationConstants.DAYS)
          .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).cast(DoubleType).as(Constants.STANDARD_COL_NAMES.WISHLISTCOUNT))
      case "sales" =>
        // Counts distinct checkout interaction IDs per product, day, cluster and DAYS.
        interactionsDB.filter(col("event") === "Checkout" && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0)
          .groupBy(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, HyperParams.AJIOPLPRecommendationConstants.DAYS)
          .agg(countDistinct(Constants.STANDARD_COL_NAMES.INTERACTIONID).cast(DoubleType).as("sales"))
      case "booked_rev" =>
        interactionsDB.filter(col("event") === "Checkout" && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0)
          .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, "booked_rev", HyperParams.AJIOPLPRecommendationConstants.DAYS)
          .withColumn("booked_rev", col("booked_rev").cast(DoubleType))

      // A feature name with no case here throws, which would abort load.
      case _ => throw new IllegalArgumentException()
    }
  }

  def addColumnClusterZero(df: DataFrame): DataFrame = {
    // Adds the literal cluster ID "cluster0" to every row.
    df.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
  }

  override def doTransformations(): Unit = {
    // Features run concurrently on a parallel collection; each task writes train then test,
    // reading only the maps and date fields set before.
    features.par.foreach(eachfeature => {
      saveRelevanceColumnLiveData(eachfeature, "train")
      saveRelevanceColumnLiveData(eachfeature, "test")
    })
  }

  def saveRelevanceColumnLiveData(relevanceColumn: String, of: String): Unit = {

    // With test date D, this is D+1; the train x date is (D-1)-2 = D-3 with y date D-1, and the
    // test x date is D-1 with y date D+1, so y always sits two days after x.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val (trainDataDate, testDataDate) =
      (DateTimeUtil.getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"), twoDayBeforePLPRankingIsShownDate)
    val trainYColDate = DateTimeUtil.getFutureDateFromHere(2, trainDataDate, "yyyy-MM-dd")

    // Any value of of other than train or test throws before reading or writing.
    val (xdate, ydate) = if (of == "train") (trainDataDate, trainYColDate) else if (of == "test") (testDataDate, dateWhenPLPRankingIsShown) else throw new IllegalArgumentException()

    // skip features that have already been written
    if (Try(ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/individualfeatures/${oneDayBeforePLPRankingIsShownDate}/${of}/${relevanceColumn}")).isSuccess)
      // If the output path reads back, the feature was already written and is skipped; a missing
      // path makes the read fail inside Try and the work proceeds.
      return

    val relevanceData = if (of == "train") trainrelevanceColumnsXData(relevanceColumn) else if (of == "test") testrelevanceColumnsXData(relevanceColumn) else throw new IllegalArgumentException()

    // Keeps all days up to and including the cutoff, so the feature covers the whole history
    // before it.
    var dayLevelData = relevanceData.filter(col(Constants.STANDARD_COL_NAMES.DATE) <= xdate)
    // Discount is averaged across days, distinct_purchasers counts distinct users across all days,
    // and every other feature is summed, each per product, cluster and DAYS.
    if (relevanceColumn == Constants.STANDARD_COL_NAMES.DISCOUNT) {
      dayLevelData = dayLevelData.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, HyperParams.AJIOPLPRecommendationConstants.DAYS)
        .agg(avg(relevanceColumn).as(relevanceColumn))
    } else if (relevanceColumn == "distinct_purchasers") {
      dayLevelData = dayLevelData.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, HyperParams.AJIOPLPRecommendationConstants.DAYS)
        .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as(relevanceColumn))
    }
    else
      // Daily values are added up, e.g. sales of 2 and 3 on two days give 5.
      dayLevelData = dayLevelData.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, HyperParams.AJIOPLPRecommendationConstants.DAYS)
        .agg(sum(relevanceColumn).as(relevanceColumn))

    // The adjustment runs on the aggregated values with the featurescale option.
    dayLevelData = dayLevelData.transform(Utils.adjustNetFeatures(relevanceColumn, "featurescale"))

    // Same path the skip check reads, keyed by test date, window and feature, so a finished write
    // makes later runs skip it.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/individualfeatures/${oneDayBeforePLPRankingIsShownDate}/$of/$relevanceColumn", dayLevelData)
  }

  /**
   * Nothing is written here; every output is written per feature during doTransformations.
   */
  override def save(): Unit = {

  }
}
