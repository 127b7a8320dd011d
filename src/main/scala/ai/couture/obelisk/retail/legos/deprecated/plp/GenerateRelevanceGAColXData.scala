/*
 * Builds per-product, per-cluster daily relevance features for a train window and a test window
 * from interaction logs, then saves them as Parquet. setArguments derives a chain of dates from
 * testDate. load reads live-product history, new-purchase checkouts and click data from the start
 * of the look-back window. doTransformations tags every row with a cluster id, calls
 * generateTrainTestData to get recency-weighted daily totals, divides two of those series into the
 * ratio named by relevanceColumn, and pivots the result into one wide row per product and cluster.
 * The object's vars carry state between phases, so setArguments, load, doTransformations and save
 * must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object GenerateRelevanceGAColXData extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Distinct, non-null user-to-cluster pairs, read only when isClustered is set.
   */
  var userClusterMapping: sql.DataFrame = _
  var gaProductInteractions: sql.DataFrame = _
  var liveProdsHisTrain: sql.DataFrame = _
  var liveProdsHisTest: sql.DataFrame = _
  var clusters: sql.DataFrame = _
  /**
   * Wide feature tables with one row per product and cluster, and one column per numbered day with
   * activity, suffixed with relevanceColumn.
   */
  var XtrainData: sql.DataFrame = _
  var XtestData: sql.DataFrame = _
  var interactionsDB: sql.DataFrame = _
  /**
   * Must be "exponential" or "power"; any other value makes generateTrainTestData throw.
   */
  var weightingmethod: String = _
  var twoDayBeforePLPRankingIsShownDate: String = _
  var trainDataDate: String = _
  var clusteringAlgoName: String = _
  var gaDataLoadStartDate: String = _
  var relevanceColumn: String = _
  /**
   * Base of the exponential weighting or the exponent of the power weighting; 1.1 by default.
   */
  var weight: Double = _
  var isClustered: Boolean = _
  /**
   * When false, input and output paths switch to their current/ variants and only the test table
   * is written.
   */
  var getTrainAndTest: Boolean = _
  var numDaysGADataToLoad: Int = _

  override def setArguments(): Unit = {
    // Every later date is chained off this one, so changing testDate shifts the train window, the
    // test window and the look-back start together.
    val oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString, args=taskConfigs)
    twoDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    // The train cut-off sits two steps before the test cut-off, and the test cut-off sits one step
    // before testDate.
    trainDataDate = DateTimeUtil.getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    weightingmethod = setArgument("weightingmethod", "exponential", args=taskConfigs)
    weight = setArgument("weight", 1.1d, args=taskConfigs)
    isClustered = setArgument("isClustered", false, args=taskConfigs)
    getTrainAndTest = setArgument("getTrainAndTest",true,args=taskConfigs)
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP", args=taskConfigs)
    relevanceColumn = setArgument("relevanceColumn", PLPRecommendationConstants.RELEVANCECOL, args=taskConfigs)
    numDaysGADataToLoad = setArgument("numDaysGADataToLoad", 7, args=taskConfigs)
    // Stepping back numDaysGADataToLoad-1 from trainDataDate makes the inclusive window through
    // trainDataDate span numDaysGADataToLoad dates (7 by default) if the helper counts in days.
    gaDataLoadStartDate = DateTimeUtil.getOldDateFromHere(numDaysGADataToLoad-1, trainDataDate, "yyyy-MM-dd")
  }

  override def load(): Unit = {

    liveProdsHisTrain = ParquetToDF.getDF(f"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData")
    // The test history path follows getTrainAndTest, matching where save writes the test table.
    if(getTrainAndTest) liveProdsHisTest = ParquetToDF.getDF(f"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetest/productsNDaysLiveData")
    else liveProdsHisTest = ParquetToDF.getDF(f"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/livetest/productsNDaysLiveData")
    // Keeps only checkout events with purchase "New", and casts booked_rev to double so it can be
    // summed, weighted and divided like the click counts.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col("event")==="Checkout" && col("purchase")==="New")
      .filter(col(Constants.STANDARD_COL_NAMES.DATE)>=gaDataLoadStartDate)
      .select(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID,"booked_rev")
      .withColumn("booked_rev", col("booked_rev").cast(DoubleType))

    if(isClustered) {
      // na.drop and distinct keep the later user join from producing rows with a null cluster or
      // duplicate rows for the same user.
      userClusterMapping = ParquetToDF.getDF(f"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
        .select(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.CLUSTERID).na.drop().distinct
      // The clustered path reads GA_USER_CLICK_DATA and the unclustered path reads
      // PROCESSED_GA_DATA; both are cut to the same look-back start.
      gaProductInteractions = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
    }
    else {
      gaProductInteractions = ParquetToDF.getDF(Constants.PROCESSED_GA_DATA)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
    }
  }

  override def doTransformations(): Unit = {

    if(isClustered) {
      // Inner joins, so interactions from users with no cluster mapping are dropped from both
      // sources.
      gaProductInteractions = gaProductInteractions.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
    }
    else {
      // A single constant cluster id makes every later grouping by cluster collapse to one group
      // per product.
      gaProductInteractions = gaProductInteractions.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster0"))
      interactionsDB = interactionsDB.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster0"))
    }

    // This must come after the cluster tagging above, because the default df argument reads
    // gaProductInteractions when each call runs. persist is lazy, so only the series that the
    // chosen relevanceColumn branch reads are ever computed and cached.
    val trainDataPLP = generateTrainTestData("train", "PLPClicksPerDay").persist()
    val testDataPLP = generateTrainTestData("test", "PLPClicksPerDay").persist()
    val trainDataPDP = generateTrainTestData("train", "PDPCountPerDay").persist()
    val testDataPDP = generateTrainTestData("test", "PDPCountPerDay").persist()
    val trainDataATC = generateTrainTestData("train", "TotalAddToCartPerDay").persist()
    val testDataATC = generateTrainTestData("test", "TotalAddToCartPerDay").persist()
    val trainDataRevenue = generateTrainTestData("train","booked_rev", interactionsDB).persist()
    val testDataRevenue = generateTrainTestData("test","booked_rev", interactionsDB).persist()

    XtrainData = relevanceColumn match {
      case "Consideration" =>
        // Rows come from the numerator series, and the left join adds the denominator. A day with
        // page views but no PLP clicks gets a null sum, which fails the > 0 test and yields 0.0.
        // Example: 3 PDP views over 10 clicks gives 0.3, and 12 over 10 gives 1.2, which is
        // clipped to 1.0. row_number then numbers each product's active days by date, and the
        // pivot makes columns "1", "2", and so on. A product with only one day keeps its value in
        // column "1", and na.fill puts 0 in the higher columns.
        trainDataPDP.join(trainDataPLP, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PLPClicksPerDay") >0 ,sum("PDPCountPerDay")/sum("PLPClicksPerDay"))
            .otherwise(lit(0.0)).as("Consideration"))
          .withColumn("Consideration",when(col("Consideration") > 1, lit(1.0))
            .when(col("Consideration") < 0, lit(0.0))
            .otherwise(col("Consideration")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE,"Consideration").distinct
          .withColumn("dayNo", row_number.over(Window.partitionBy(
            Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID)
          .pivot("dayNo").agg(sum("Consideration").as("Consideration")).na.fill(0)

      case "Conversion" =>
        // Add-to-cart count over PDP views per day, clipped to [0, 1] in the same way.
        trainDataATC.join(trainDataPDP, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PDPCountPerDay") >0 , sum("TotalAddToCartPerDay")/sum("PDPCountPerDay"))
            .otherwise(lit(0.0)).as("Conversion"))
          .withColumn("Conversion",when(col("Conversion") > 1, lit(1.0))
            .when(col("Conversion") < 0, lit(0.0))
            .otherwise(col("Conversion")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE,"Conversion").distinct
          .withColumn("dayNo", row_number.over(Window.partitionBy(
            Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID)
          .pivot("dayNo").agg(sum("Conversion").as("Conversion")).na.fill(0)

      case "RevenueByPLPClicks" =>
        // Booked revenue over PLP clicks per day. It is floored at 0 but, unlike the other two
        // ratios, not capped at 1.
        trainDataRevenue.join(trainDataPLP, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PLPClicksPerDay") >0 , sum("booked_rev")/sum("PLPClicksPerDay"))
            .otherwise(lit(0.0)).as("RevenueByPLPClicks"))
          .withColumn("RevenueByPLPClicks", when(col("RevenueByPLPClicks") < 0, lit(0.0))
            .otherwise(col("RevenueByPLPClicks")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE,"RevenueByPLPClicks").distinct
          .withColumn("dayNo", row_number.over(Window.partitionBy(
            Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID)
          .pivot("dayNo").agg(sum("RevenueByPLPClicks").as("RevenueByPLPClicks")).na.fill(0)

      // Any other relevanceColumn value aborts the job here, before anything is saved.
      case _ => throw new IllegalArgumentException
    }

    // The test table is built the same way from the test series. Its pivot width depends on the
    // test data's own longest product history, so it can differ from the train table's width.
    XtestData = relevanceColumn match {
      case "Consideration" =>
        testDataPDP.join(testDataPLP, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PLPClicksPerDay") >0 ,sum("PDPCountPerDay")/sum("PLPClicksPerDay"))
            .otherwise(lit(0.0)).as("Consideration"))
          .withColumn("Consideration",when(col("Consideration") > 1, lit(1.0))
            .when(col("Consideration") < 0, lit(0.0))
            .otherwise(col("Consideration")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE,"Consideration").distinct
          .withColumn("dayNo", row_number.over(Window.partitionBy(
            Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID)
          .pivot("dayNo").agg(sum("Consideration").as("Consideration")).na.fill(0)

      case "Conversion" =>
        testDataATC.join(testDataPDP, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PDPCountPerDay") >0 , sum("TotalAddToCartPerDay")/sum("PDPCountPerDay"))
            .otherwise(lit(0.0)).as("Conversion"))
          .withColumn("Conversion",when(col("Conversion") > 1, lit(1.0))
            .when(col("Conversion") < 0, lit(0.0))
            .otherwise(col("Conversion")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE,"Conversion").distinct
          .withColumn("dayNo", row_number.over(Window.partitionBy(
            Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID)
          .pivot("dayNo").agg(sum("Conversion").as("Conversion")).na.fill(0)

      case "RevenueByPLPClicks" =>
        testDataRevenue.join(testDataPLP, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PLPClicksPerDay") >0 , sum("booked_rev")/sum("PLPClicksPerDay"))
            .otherwise(lit(0.0)).as("RevenueByPLPClicks"))
          .withColumn("RevenueByPLPClicks", when(col("RevenueByPLPClicks") < 0, lit(0.0))
            .otherwise(col("RevenueByPLPClicks")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE,"RevenueByPLPClicks").distinct
          .withColumn("dayNo", row_number.over(Window.partitionBy(
            Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)))
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID)
          .pivot("dayNo").agg(sum("RevenueByPLPClicks").as("RevenueByPLPClicks")).na.fill(0)

      case _ => throw new IllegalArgumentException
    }

    // attrCol holds the train pivot's day-number columns, for example "1" through "7".
    val attrCol = XtrainData.drop(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID).columns
    XtrainData = attrCol.foldLeft(XtrainData) { (memoDF, attr) =>
      // "3" becomes "3Consideration" when relevanceColumn is Consideration.
      memoDF.withColumnRenamed(attr, s"$attr$relevanceColumn")
    }
    XtestData = attrCol.foldLeft(XtestData) { (memoDF, attr) =>
      // The test table is renamed with the train's column list. Spark leaves a column name absent
      // from a DataFrame unchanged, so any test day number beyond the train's count keeps its bare
      // name.
      memoDF.withColumnRenamed(attr, s"$attr$relevanceColumn")
    }
  }

  /**
   * Returns one weighted total per date, product and cluster for forInteraction, kept only where
   * the raw value is positive, the date is on or before the window cut-off, and the product-date
   * pair appears in the matching live-history table. of must be "train" or "test".
   */
  def generateTrainTestData(of:String, forInteraction: String, df:DataFrame = gaProductInteractions): DataFrame ={

    // weight each day's interactions by its distance in days from the target date
    val numDaysBetween = udf(DateTimeUtil.getNumberOfDaysBetweenTwoDates(_: String, _: String): Long)
    // Reference date for test weights: two steps forward from twoDayBeforePLPRankingIsShownDate.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // Reference date for train weights: one step forward from the train cut-off.
    val trainYColDate = DateTimeUtil.getFutureDateFromHere(1, trainDataDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val (data,tillDate) = of match {
      // The inner join with live history drops product-days absent from liveProdsHisTrain;
      // tillDate becomes the date weights are measured from.
      case "train" => (df.filter(col(forInteraction)>0 && col(Constants.STANDARD_COL_NAMES.DATE) <= trainDataDate)
        .join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)),trainYColDate)
      case "test" => (df.filter(col(forInteraction)>0 && col(Constants.STANDARD_COL_NAMES.DATE) <=twoDayBeforePLPRankingIsShownDate)
        .join(liveProdsHisTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)),dateWhenPLPRankingIsShown)
      // Any value of of other than "train" or "test" throws.
      case _ => throw new IllegalArgumentException
    }
    // Several users can hit the same product on the same day, so values are summed per day before
    // that day's weight is applied.
    val groupByData = weightingmethod match {
      case "exponential" =>
        data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(sum(forInteraction).as(forInteraction))
          .withColumn("weights", pow(weight, numDaysBetween(lit(tillDate), col(Constants.STANDARD_COL_NAMES.DATE))))
          .withColumn(forInteraction, col(forInteraction) * col("weights"))

      case "power" =>
        data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,Constants.STANDARD_COL_NAMES.DATE)
          .agg(sum(forInteraction).as(forInteraction))
          .withColumn("numDaysBetween", numDaysBetween(col(Constants.STANDARD_COL_NAMES.DATE),lit(tillDate)))
          .withColumn("weights",when(col("numDaysBetween") > 0, pow(col("numDaysBetween"), -1 * weight)).otherwise(lit(1.0)))
          .withColumn(forInteraction,col(forInteraction) * col("weights"))

      // An unknown weightingmethod throws.
      case _ => throw new IllegalArgumentException
    }

    val pivotedData = groupByData
    // Drops the helper columns, so callers see only date, product, cluster and the weighted value
    // under the interaction's own name.
    pivotedData.select(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID,forInteraction)
  }

  override def save(): Unit = {

    // Train and test tables are written as siblings under the output base.
    if(getTrainAndTest) {
      DFToParquet.putDF(f"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtrainRelevanceCol", XtrainData)
      DFToParquet.putDF(f"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/XtestRelevanceCol", XtestData)
    }
    else {
      // Only the test table is written, under current/, mirroring the current/livetest input read
      // in load.
      DFToParquet.putDF(f"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/current/XtestRelevanceCol", XtestData)
    }
  }

}
