/*
 * Builds per product and cluster feature tables of six relevance measures (revenue, distinct
 * purchasers, quantity sold, consideration, conversion, revenue per PLP click) for a train cut-off
 * and a test cut-off. setArguments fixes the dates and weighting options, load reads purchases, GA
 * counts and live-product history and keeps one source frame per measure in relevanceColumnsXData,
 * and doTransformations then asks generateTrainTestData for each measure. That method cuts the
 * data at a date, keeps live products, weights each day by its distance from a reference date, and
 * pivots days into numbered columns. The results are outer-joined into one wide row per product
 * and cluster and saved.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.DoubleType

/**
  * This code builds train and test data.
  * Input are the preprocessed interactionsDB,GA data,Product data, User Cluster Mapping data
  *   - Xdata is the combination of all relevance columns 'X' values
  *   - In Xdata each row is product and clusterid
  *   - There are X columns in the df showing all the relevance columns values for 'n' days(most recent days)
  */

object GenerateRelevanceColumnsXData extends ArgumentsSetterUtils with BaseBlocksRevised{

  /**
   * Shared state filled by setArguments and load and read by the later steps, so the three
   * overridden steps must run in that order.
   */
  var interactionsDB, gaProductInteractions, liveProdsHisTrain, liveProdsHisTest, userClusterMapping: DataFrame = _
  var XtrainData, XtestData: DataFrame = _
  /**
   * Keys must be exactly the measure names matched in generateTrainTestData and
   * getRelevanceColumnLiveData; a missing key makes the Map lookup throw NoSuchElementException.
   */
  var relevanceColumnsXData: scala.collection.mutable.Map[String, DataFrame] = _
  var weightingmethod, oneDayBeforePLPRankingIsShownDate, twoDayBeforePLPRankingIsShownDate, clusteringAlgoName: String = _
  var weight: Double = _
  var isClustered, getTrainAndTest: Boolean = _
  var gaDataLoadStartDate: String = _
  var numDaysGADataToLoad: Int = _

  override def setArguments(): Unit = {
    // If testDate is D, the second date is one day before it and is the test cut-off for the
    // GA-based measures.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    twoDayBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    weightingmethod = setArgument("weightingmethod", "exponential")
    weight = setArgument("weight", 1.1)
    isClustered = setArgument("isClustered", false)
    getTrainAndTest = setArgument("getTrainAndTest", true)
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP")
    numDaysGADataToLoad = setArgument("numDaysGADataToLoad", 7)
    // The GA window starts 2 plus (numDaysGADataToLoad - 1) days before the second date; with the
    // default 7 that is 8 days before it, or 9 days before testDate.
    gaDataLoadStartDate = DateTimeUtil.getOldDateFromHere(numDaysGADataToLoad-1, DateTimeUtil.getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"), "yyyy-MM-dd")
  }

  /**
   * Needs setArguments first, because isClustered, getTrainAndTest, clusteringAlgoName and
   * gaDataLoadStartDate are read here.
   */
  override def load(): Unit = {
    liveProdsHisTrain = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/livetrain/productsNDaysLiveData")
    // When only the test set is wanted, live history comes from the "current" sub-folder, matching
    // where save writes in that mode.
    if (getTrainAndTest) liveProdsHisTest = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/livetest/productsNDaysLiveData")
    else liveProdsHisTest = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/current/livetest/productsNDaysLiveData")

    // Only rows with event Checkout and purchase New count as purchases for every purchase-based
    // measure.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col("event") === "Checkout" && col("purchase") === "New")
    if (isClustered) {
      // Nulls are dropped and rows are de-duplicated so that the inner joins below neither keep
      // users without a cluster nor repeat a purchase once per duplicate mapping row.
      userClusterMapping = ParquetToDF.getDF(taskConfigs.inputBaseDirPath.stripSuffix("/") + s"/segmentationFiles/$clusteringAlgoName/${Constants.UserClusterMapping}")
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID).na.drop().distinct
      // Inner join: purchases by users absent from the mapping are dropped, and each row gains the
      // cluster column.
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      gaProductInteractions = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate).join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
    }
    else {
      // Without clustering every row gets the same cluster label, so the product and cluster keys
      // used downstream still exist.
      interactionsDB = interactionsDB.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      // Reads a different GA source from the clustered branch, filtered to the same start date.
      gaProductInteractions = ParquetToDF.getDF(Constants.PROCESSED_GA_DATA).where(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
        .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    }
    // Built last, because each entry is derived from interactionsDB and gaProductInteractions
    // after the cluster column is attached.
    relevanceColumnsXData = scala.collection.mutable.Map(
      "Revenue" -> loadRelevanceColXData("Revenue"),
      "NumberOfDistinctPurchasers" -> loadRelevanceColXData("NumberOfDistinctPurchasers"),
      "NumberOfQuantitySold" -> loadRelevanceColXData("NumberOfQuantitySold"),
      "Consideration" -> loadRelevanceColXData("Consideration"),
      "Conversion" -> loadRelevanceColXData("Conversion"),
      "RevenueByPLPClicks" -> loadRelevanceColXData("RevenueByPLPClicks"))

  }

  /**
   * Each piece has one row per product and cluster, with columns named like 1Revenue, 2Revenue, so
   * the six pieces never clash. Outer joins keep a pair seen by any measure, and na.fill(0) turns
   * the measures it lacks into zeros.
   */
  override def doTransformations(): Unit = {
    XtrainData = generateTrainTestData("Revenue", "train")
      .join(generateTrainTestData("NumberOfDistinctPurchasers", "train"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("NumberOfQuantitySold", "train"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("Consideration", "train"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("Conversion", "train"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("RevenueByPLPClicks", "train"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer").na.fill(0)

    // Built the same way with the test cut-off and reference date, so train and test have matching
    // column families though the day counts may differ.
    XtestData = generateTrainTestData("Revenue", "test")
      .join(generateTrainTestData("NumberOfDistinctPurchasers", "test"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("NumberOfQuantitySold", "test"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("Consideration", "test"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("Conversion", "test"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer")
      .join(generateTrainTestData("RevenueByPLPClicks", "test"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID), "outer").na.fill(0)
  }

  /**
   * With getTrainAndTest false only the test table is written, under the current sub-folder.
   */
  override def save(): Unit = {
    if (getTrainAndTest) {
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/XtrainRelevanceCol", XtrainData)
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/XtestRelevanceCol", XtestData)
    } else {
      DFToParquet.putDF(taskConfigs.outputBaseDirPath.stripSuffix("/") + s"/current/XtestRelevanceCol", XtestData)
    }
  }

  /**
    * function to load different relevance columns data
    */
  def loadRelevanceColXData(attr: String): DataFrame = {
    // Returns the raw rows for one measure, keeping only the columns that
    // getRelevanceColumnLiveData filters on and getWeightedData aggregates.
    attr match {
      case "Revenue" => interactionsDB
        .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID, "booked_rev")
        .withColumn("booked_rev", col("booked_rev").cast(DoubleType))

      // Keeps quantity so rows with zero quantity can be filtered out, and userId so buyers can be
      // counted distinctly per day.
      case "NumberOfDistinctPurchasers" => interactionsDB
        .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.QUANTITY)

      case "NumberOfQuantitySold" => interactionsDB
        .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.QUANTITY)
        .withColumn(Constants.STANDARD_COL_NAMES.QUANTITY, col(Constants.STANDARD_COL_NAMES.QUANTITY).cast(DoubleType))

      // Both ratio measures share the GA frame, which has all three daily counts.
      case "Consideration" | "Conversion" => gaProductInteractions
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPClicksPerDay", "PDPCountPerDay", "TotalAddToCartPerDay")

      // Revenue is limited to the GA window and summed per day, product and cluster. The left join
      // keeps revenue days with no GA row, which then carry a null PLPClicksPerDay.
      case "RevenueByPLPClicks" => interactionsDB.filter(col(Constants.STANDARD_COL_NAMES.DATE) >= gaDataLoadStartDate)
        .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, "booked_rev")
        .withColumn("booked_rev", col("booked_rev").cast(DoubleType))
        .groupBy(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID).agg(sum("booked_rev").as("booked_rev"))
        .join(gaProductInteractions.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPClicksPerDay"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE), "left")

      // Any other measure name throws IllegalArgumentException.
      case _ => throw new IllegalArgumentException
    }
  }

  /**
    * This function generates the day-wise pivoted data of one relevance column
    * 'of' is the parameter to indicate which dataset is needed; values are 'train', 'test'
    */
  def generateTrainTestData(relevanceColumn: String, of: String): DataFrame = {
    // get data and weight it
    val weightedData = relevanceColumn match {
      // Each branch first cuts and filters the data with getRelevanceColumnLiveData, then sums and
      // weights it per day with getWeightedData.
      case "Revenue" =>
        val (data, tillDate) = getRelevanceColumnLiveData(relevanceColumn, of, "booked_rev")
        getWeightedData(relevanceColumn, data, tillDate)
      case "NumberOfDistinctPurchasers" | "NumberOfQuantitySold" =>
        val (data, tillDate) = getRelevanceColumnLiveData(relevanceColumn, of, Constants.STANDARD_COL_NAMES.QUANTITY)
        getWeightedData(relevanceColumn, data, tillDate)
      case "Consideration" =>
        // Rows with zero or null PLP clicks are filtered out in getRelevanceColumnLiveData.
        val (dataPLP, tillDate) = getRelevanceColumnLiveData(relevanceColumn, of, "PLPClicksPerDay")
        val dataPLP1 = getWeightedData("PLPClicksPerDay", dataPLP, tillDate)
        // The date returned here equals the earlier one for the same measure, so it is ignored.
        val (dataPDP, _) = getRelevanceColumnLiveData(relevanceColumn, of, "PDPCountPerDay")
        val dataPDP1 = getWeightedData("PDPCountPerDay", dataPDP, tillDate)
        // The left join keeps PDP days with no PLP row; their null click sum fails the > 0 test
        // and gives 0.0. Numerator and denominator for one date share the same weight, so it
        // cancels: 3 PDP views against 12 PLP clicks gives 0.25. The result is clamped to the
        // range 0 to 1.
        dataPDP1.join(dataPLP1, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PLPClicksPerDay") > 0, sum("PDPCountPerDay") / sum("PLPClicksPerDay")).otherwise(lit(0.0)).as("Consideration"))
          .withColumn("Consideration", when(col("Consideration") > 1, lit(1.0)).when(col("Consideration") < 0, lit(0.0)).otherwise(col("Consideration")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE, "Consideration").distinct
      // Same pattern as Consideration with add-to-cart over PDP views, also clamped to the range 0
      // to 1.
      case "Conversion" =>
        val (dataPDP, tillDate) = getRelevanceColumnLiveData(relevanceColumn, of, "PDPCountPerDay")
        val dataPDP1 = getWeightedData("PDPCountPerDay", dataPDP, tillDate)
        val (dataATC, _) = getRelevanceColumnLiveData(relevanceColumn, of, "TotalAddToCartPerDay")
        val dataATC1 = getWeightedData("TotalAddToCartPerDay", dataATC, tillDate)
        dataATC1.join(dataPDP1, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PDPCountPerDay") > 0, sum("TotalAddToCartPerDay") / sum("PDPCountPerDay")).otherwise(lit(0.0)).as("Conversion"))
          .withColumn("Conversion", when(col("Conversion") > 1, lit(1.0)).when(col("Conversion") < 0, lit(0.0)).otherwise(col("Conversion")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE, "Conversion").distinct
      // Revenue is weighted under the name Revenue, so getWeightedData sums booked_rev into a
      // Revenue column for the ratio below.
      case "RevenueByPLPClicks" =>
        val (revenue, tillDate) = getRelevanceColumnLiveData(relevanceColumn, of, "booked_rev")
        val revenue1 = getWeightedData("Revenue", revenue, tillDate)
        val (dataPLP, _) = getRelevanceColumnLiveData(relevanceColumn, of, "PLPClicksPerDay")
        val dataPLP1 = getWeightedData("PLPClicksPerDay", dataPLP, tillDate)
        // Unlike the two ratios above, this one is only floored at 0 and may exceed 1.
        revenue1.join(dataPLP1, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE), "left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(when(sum("PLPClicksPerDay") > 0, sum("Revenue") / sum("PLPClicksPerDay")).otherwise(lit(0.0)).as("RevenueByPLPClicks"))
          .withColumn("RevenueByPLPClicks", when(col("RevenueByPLPClicks") < 0, lit(0.0)).otherwise(col("RevenueByPLPClicks")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE, "RevenueByPLPClicks").distinct
      // Any other measure name throws IllegalArgumentException.
      case _ => throw new IllegalArgumentException
    }

    // row_number counts the dates each product and cluster actually has, oldest first. dayNo 1 is
    // that pair's earliest date, and gaps between dates are not kept.
    val window = Window.partitionBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(Constants.STANDARD_COL_NAMES.DATE)
    // pivot makes one column per dayNo, up to the most dates any pair has. Pairs with fewer dates
    // get 0 in the extra columns.
    val pivotedData = weightedData.withColumn("dayNo", row_number() over window)
      .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID).pivot("dayNo").agg(sum(relevanceColumn).as(relevanceColumn)).na.fill(0)
    // Every remaining column is a day number.
    val attrCol = pivotedData.drop(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID).columns
    // Appends the measure name, so day column 1 of Revenue becomes 1Revenue.
    attrCol.foldLeft(pivotedData)((memoDF, attr) => memoDF.withColumnRenamed(attr, attr + relevanceColumn))
  }

  /**
    * get the live relevance column data up to the train or test date, along with the date the weights are counted to
    */
  def getRelevanceColumnLiveData(relevanceColumn: String, of: String, forInteraction: String): (DataFrame, String) = {
    // Reference date for test weighting, one day after testDate.
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // Purchase measures cut train at testDate minus 2 and test at testDate. GA measures shift both
    // one day earlier, to testDate minus 3 and testDate minus 1.
    val (trainDataDate, testDataDate) = relevanceColumn match {
      case "Revenue" | "NumberOfDistinctPurchasers" | "NumberOfQuantitySold" =>
        (DateTimeUtil.getOldDateFromHere(2, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"), oneDayBeforePLPRankingIsShownDate)
      case "Consideration" | "Conversion" | "RevenueByPLPClicks" =>
        (DateTimeUtil.getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"), twoDayBeforePLPRankingIsShownDate)
      case _ => throw new IllegalArgumentException
    }
    // Train weights are measured from the day after the train cut-off, for example testDate minus
    // 1 for purchase measures.
    val trainYColDate = DateTimeUtil.getFutureDateFromHere(1, trainDataDate, "yyyy-MM-dd")

    // Loading the live data..
    if (of == "train")
      (relevanceColumnsXData(relevanceColumn).filter(col(forInteraction) > 0 && col(Constants.STANDARD_COL_NAMES.DATE) <= trainDataDate).join(liveProdsHisTrain, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)), trainYColDate)
    else if (of == "test")
      (relevanceColumnsXData(relevanceColumn).filter(col(forInteraction) > 0 && col(Constants.STANDARD_COL_NAMES.DATE) <= testDataDate).join(liveProdsHisTest, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)), dateWhenPLPRankingIsShown)
    else throw new IllegalArgumentException
  }

  /**
    * function to get weighted data for all the relevance columns
    */
  def getWeightedData(relevanceColumn: String, data: DataFrame, tillDate: String): DataFrame = {
    // Wraps the day-count helper as a Spark UDF. The two weighting branches pass the dates in
    // opposite orders.
    val numDaysBetween = udf[Long, String, String]((dt1: String, dt2: String) => DateTimeUtil.getNumberOfDaysBetweenTwoDates(dt1, dt2))
    // Each branch yields one row per product, cluster and date, with the value in a column named
    // after relevanceColumn.
    val weightedData = (relevanceColumn match {
      case "Revenue" =>
        data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(sum("booked_rev").as(relevanceColumn))
      case "NumberOfDistinctPurchasers" =>
        // Counts distinct buyers per day and casts the count to double, so multiplying by the
        // weight stays in double.
        data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as(relevanceColumn))
          .withColumn(relevanceColumn, col(relevanceColumn).cast(DoubleType))
      case "NumberOfQuantitySold" =>
        data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).as(relevanceColumn))
      // GA counts are summed under their own names, which the ratio branches in
      // generateTrainTestData then read.
      case "PLPClicksPerDay" | "PDPCountPerDay" | "TotalAddToCartPerDay" =>
        data.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
          .agg(sum(relevanceColumn).as(relevanceColumn))
      case _ => throw new IllegalArgumentException
    })
    // Exponential weighting multiplies each value by weight raised to the day count n; with weight
    // 1.1 and n = 2 the factor is 1.21. Power weighting uses n to the power of -weight when n is
    // positive, so n = 2 gives about 0.467, and uses 1.0 otherwise. The weights column stays in
    // the frame, but later groupings ignore it.
    if (weightingmethod == "exponential") weightedData.withColumn("weights", pow(weight, numDaysBetween(lit(tillDate), col(Constants.STANDARD_COL_NAMES.DATE)))).withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
    else if (weightingmethod == "power") weightedData.withColumn("numDaysBetween", numDaysBetween(col(Constants.STANDARD_COL_NAMES.DATE), lit(tillDate))).withColumn("weights", when(col("numDaysBetween") > 0, pow(col("numDaysBetween"), -1 * weight)).otherwise(lit(1.0))).drop("numDaysBetween").withColumn(relevanceColumn, col(relevanceColumn) * col("weights"))
    else throw new IllegalArgumentException

  }
}
