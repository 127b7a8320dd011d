/*
 * Evaluates the user-segment PLP rankings shown on one date by reading the dashboard metrics, the
 * ranking, the user-to-cluster mapping and that day's checkout interactions. It joins per-cluster
 * sales and revenue onto the "Metric 5" rows and sums metric values into segment-level DCG per
 * algorithm and cutoff, at both Global and Brick level. It writes six CSV outputs and deletes the
 * same outputs from ten days earlier. All state lives in mutable object fields, so setArguments,
 * load, doTransformations and save must run in that order. Once setArguments sets skipTask, every
 * later step does nothing.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, countDistinct, lit, round, sum}
import org.apache.spark.sql.types.DoubleType

object GenerateDCGNumbers extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Sets the level of the process-wide root logger when the object initialises, not just this
   * job's logger.
   */
  val logmanager = LogManager.getRootLogger
  logmanager.setLevel(Level.WARN)
  /**
   * Either the explicit testDate or the date two days before currDate; every input and output path
   * is keyed on it.
   */
  var dateWhenPLPRankingIsShown:String = ""
  var testDate:String = ""
  var oneWeekOldDate:String = ""
  /**
   * Default relevancy column; allUserSegmentsPLP later renames whichever column is chosen to
   * booked_rev, so the shared helper can always sum a fixed name.
   */
  val RELEVANCY_COLUMN_NAME = "booked_rev"


  var metricsDF: DataFrame = _
  var metricsDFBrick: DataFrame = _
  var metricsDFGlobal: DataFrame = _


  var clusterZeroGlobalSales: DataFrame = _
  var clusterTotalGlobalSales: DataFrame = _
  var clusterTotalBrickSales: DataFrame = _
  var clusterGlobalSales: DataFrame = _
  var clusterZeroBrickSales: DataFrame = _
  var brickAlgoPerformance: DataFrame = _
  var globalAlgoPerformance: DataFrame = _
  var clusterBrickSales: DataFrame = _

  var userClusters: DataFrame = _
  var allUserSegmentsPLP: DataFrame = _
  var interactionsDB: DataFrame = _
  var liveProductsDF: DataFrame = _
  var brickDetails: DataFrame = _
  var salesDFBrick: DataFrame = _
  var salesDFGlobal: DataFrame = _
  var segmentGlobalNumbers: DataFrame = _
  var segmentBrickNumbers: DataFrame = _
  var userClustersProcessed: DataFrame = _
  var userClusterDetailsGlobal: DataFrame = _
  var userClusterDetailsBrick: DataFrame = _
  var userClusterDistribution: DataFrame = _
  var userMapping: DataFrame = _
  var distinctUsersThatPurchasedGlobal: DataFrame = _
  var distinctUsersThatPurchasedBrick: DataFrame = _
  var inventoryHistory: DataFrame = _
  var resultPLP: DataFrame = _

  var baseDir: String = _
  var userClusterHistoryPath: String = _
  var metricsInputPath: String = _
  var PLPRankingHistoryPath: String = _
  var singletonClusteringAlgoName: String = _
  var relevancyCol = ""
  /**
   * Set only by setArguments; when true, load, doTransformations and save all return without
   * touching the DataFrame fields.
   */
  var skipTask = false

  override def setArguments(): Unit = {
    testDate = setArgument("testDate", "None")
    // The literal "None" is the sentinel for an absent testDate, so passing "None" explicitly also
    // falls back to the two-day offset.
    if(testDate.equals("None")){
      dateWhenPLPRankingIsShown = DateTimeUtil.getOldDateFromHere(2, currDate, "yyyy-MM-dd")
    }else{
      dateWhenPLPRankingIsShown = testDate
    }

    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP")
    baseDir = setArgument("baseDir", s"/data/ecomm/retailer/processed")

    // These paths interpolate dateWhenPLPRankingIsShown, so they must be built after the date
    // branch above.
    userClusterHistoryPath = s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}"
    PLPRankingHistoryPath = s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking"
    metricsInputPath = s"$baseDir/PLPDashBoard/$dateWhenPLPRankingIsShown/output/plp/PLPMetricsDashboardAnalysis"
    relevancyCol = setArgument("relevancy_column_name", RELEVANCY_COLUMN_NAME)

    // Uses the non-short-circuit &, so both existence checks always run; if either path is
    // missing, skipTask becomes true and nothing is read or written.
    if(HdfsUtils.existPath(userClusterHistoryPath) & HdfsUtils.existPath(metricsInputPath)){
      skipTask = false
    }else{
      skipTask = true
      println("Input files not found. Skipping task")
    }

  }

  override def load(): Unit = {
    if(!skipTask) {
      // Renames the item id to the standard product id and keeps only the ranking date's rows.
      inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(dateWhenPLPRankingIsShown))

      /* READ : Read inputs */
      metricsDF = CSVToDF
        .getDF(metricsInputPath)
        .select("Algorithm", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "Metric", "MetricType", "CutOff", "Value")
        .withColumn("Value", col("Value").cast(DoubleType))

      // Rows with a null product id are dropped so they cannot join onto interactions.
      resultPLP = ParquetToDF
        .getDF(PLPRankingHistoryPath)
        .where(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)

      // Distinct product/brick pairs of ranked products; these restrict purchases to ranked items
      // and supply each product's brick id.
      liveProductsDF = resultPLP
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID)
        .distinct()

      // similargrouplevel is aliased to the standard brick id so it joins with the ranking's brick
      // column.
      brickDetails = ParquetToDF
        .getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
        .select(col("l1name"), col("l2name"), col("brickname"), col("similargrouplevel").as(Constants.STANDARD_COL_NAMES.BRICKID))

      userClusters = ParquetToDF
        .getDF(userClusterHistoryPath)
        .select("Algorithm", "userid", "clusterid")

      // Only Checkout events on the ranking date are kept; quantity and relevancy are cast to
      // double so they can be summed and zero-filled later.
      interactionsDB = ParquetToDF
        .getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(Constants.STANDARD_COL_NAMES.DATE) === dateWhenPLPRankingIsShown && col(Constants.STANDARD_COL_NAMES.EVENT) === "Checkout")
        .select("userid","productid","date","quantity","price", relevancyCol)
        .withColumn("quantity", col("quantity").cast(DoubleType))
        .withColumn(relevancyCol, col(relevancyCol).cast(DoubleType))

      // The inner joins keep only purchases of ranked products by users present in some cluster
      // mapping.
      interactionsDB = interactionsDB.join(liveProductsDF.select("productid"), Seq("productid"), "inner")
        .join(
          userClusters.select("userid").distinct(),
          Seq("userid"), "inner"
        )
    }
  }

  override def doTransformations(): Unit = {
    if(!skipTask) {
      // Both metric frames keep only "Metric 5" rows, split by PLP level.
      metricsDFGlobal = metricsDF.filter(col("PLPLevel") === "Global" && col("Metric") === "Metric 5")
      metricsDFBrick = metricsDF.filter(col("PLPLevel") === "Brick" && col("Metric") === "Metric 5")
      // Line revenue rounded to a whole number, e.g. 3 × 33.35 = 100.05 becomes 100.0.
      interactionsDB = interactionsDB
        .withColumn("product_revenue", round(col("quantity") * col("price")))

      // Computed before the left join below so total_users counts every mapped user, including
      // those who bought nothing.
      userClusterDistribution = userClusters
        .groupBy("Algorithm", "clusterid")
        .agg(countDistinct("userid").as("total_users"))

      // The left join keeps non-buyers with null product id and zero-filled numbers; a buyer
      // appears once per purchase row.
      userClusters = userClusters
        .join(
          interactionsDB,
          Seq("userid"),
          "left"
        )
        .na.fill(value = 0, Seq("quantity", "product_revenue", relevancyCol))

      // The inner join on product id drops non-buyers (null product id), so userMapping holds only
      // purchase rows with brick names attached.
      userMapping = userClusters
        .join(
          liveProductsDF,
          Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)
        )
        .join(
          brickDetails,
          Seq(Constants.STANDARD_COL_NAMES.BRICKID),
          "left"
        )

      /* Get Cluster Level details */
      userClustersProcessed = userClusters
        .groupBy("Algorithm", "clusterid", "productid")
        .agg(
          sum("quantity").as("sales"),
          sum("product_revenue").as("revenue"),
          sum(relevancyCol).as(relevancyCol)
        )
        .join(
          liveProductsDF,
          Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)
        )
        .join(
          brickDetails,
          Seq(Constants.STANDARD_COL_NAMES.BRICKID),
          "left"
        )
      // userClustersProcessed has one row per algorithm, cluster and product; sales >= 1 counts
      // products bought at least once by that cluster.
      userClusterDetailsGlobal = userClustersProcessed
        .filter(col("sales") >= 1)
        .groupBy("Algorithm", "clusterid")
        .agg(countDistinct("productid").as("distinct_productid_min_1purchase"))

      userClusterDetailsBrick = userClustersProcessed
        .filter(col("sales") >= 1)
        .groupBy("Algorithm", "clusterid", "brickname", "l1name", "l2name")
        .agg(countDistinct("productid").as("distinct_productid_min_1purchase"))

      // Counts buyers per cluster from row-level purchases, where quantity >= 1 excludes
      // zero-quantity checkouts.
      distinctUsersThatPurchasedGlobal = userMapping
        .filter(col("quantity") >= 1)
        .groupBy("Algorithm", "clusterid")
        .agg(countDistinct("userid").as("distinct_userids_min_1purchase"))

      distinctUsersThatPurchasedBrick = userMapping
        .filter(col("quantity") >= 1)
        .groupBy("Algorithm", "clusterid", "brickname", "l1name", "l2name")
        .agg(countDistinct("userid").as("distinct_userids_min_1purchase"))

      // Left join keeps clusters with product counts but no matching buyer counts; the inner join
      // then adds total_users from the full distribution.
      userClusterDetailsGlobal = userClusterDetailsGlobal
        .join(
          distinctUsersThatPurchasedGlobal,
          Seq("Algorithm", "clusterid"),
          "left"
        ).join(
        userClusterDistribution,
        Seq("Algorithm", "clusterid")

      )

      // Same shape as the global details, but buyer counts match per brick, while total_users
      // stays cluster-wide.
      userClusterDetailsBrick = userClusterDetailsBrick
        .join(
          distinctUsersThatPurchasedBrick,
          Seq("Algorithm", "clusterid", "brickname", "l1name", "l2name"),
          "left"
        ).join(
        userClusterDistribution,
        Seq("Algorithm", "clusterid")
      )

      // Zero-fills nulls left by the left brick join's sums; if relevancyCol is already
      // booked_rev, the rename changes nothing.
      allUserSegmentsPLP = userClustersProcessed.withColumnRenamed(relevancyCol, "booked_rev").na.fill(value = 0, Seq("sales", "revenue", "booked_rev"))

      // Example: rows (A,c1,p1,2,200,150), (A,c1,p2,1,50,40), (A,c2,p1,3,300,250) give c1 =
      // 3/250/190 and c2 = 3/300/250.
      clusterGlobalSales = getPLPLevelSalesAndRevenue(
        allUserSegmentsPLP,
        Seq("Algorithm", "clusterid", "productid", "sales", "revenue", "booked_rev"),
        Seq("Algorithm", "clusterid"),
        "clusterSales",
        "clusterRevenue",
        "clusterBookedRevenue"
      )
      clusterGlobalSales = clusterGlobalSales
        .withColumn("PLPLevel", lit("Global"))

      clusterBrickSales = getPLPLevelSalesAndRevenue(
        allUserSegmentsPLP,
        Seq("Algorithm", "clusterid", "brickname", "l1name", "l2name", "productid", "sales", "revenue", "booked_rev"),
        Seq("Algorithm", "clusterid", "brickname", "l1name", "l2name"),
        "brickClusterSales",
        "brickClusterRevenue",
        "brickClusterBookedRevenue"
      )
      clusterBrickSales = clusterBrickSales
        .withColumn("PLPLevel", lit("Brick"))

      // Grouping by Algorithm alone sums over all clusters; the example above gives A = 6 sales,
      // 550 revenue and 440 booked revenue.
      clusterTotalGlobalSales = getPLPLevelSalesAndRevenue(
        allUserSegmentsPLP,
        Seq("Algorithm", "clusterid", "productid", "sales", "revenue", "booked_rev"),
        Seq("Algorithm"),
        "clusterTotalGlobalSales",
        "clusterTotalGlobalRevenue",
        "clusterTotalGlobalBookedRevenue"
      )
      clusterTotalGlobalSales = clusterTotalGlobalSales
        .withColumn("PLPLevel", lit("Global"))

      // Per-algorithm brick totals across clusters, later joined to each cluster's brick row to
      // give the share denominator.
      clusterTotalBrickSales = getPLPLevelSalesAndRevenue(
        allUserSegmentsPLP,
        Seq("Algorithm", "clusterid", "brickname", "l1name", "l2name", "productid", "sales", "revenue", "booked_rev"),
        Seq("Algorithm", "brickname", "l1name", "l2name"),
        "totalBrickClusterSales",
        "totalBrickClusterRevenue",
        "totalBrickClusterBookedRevenue"
      )
        .withColumn("PLPLevel", lit("Brick"))

      // Joins on brick identity and PLPLevel, then renames to the metrics CSV's column names so
      // the metric join below lines up.
      salesDFBrick = clusterBrickSales.join(
        clusterTotalBrickSales,
        Seq("Algorithm", "brickname", "l1name", "l2name", "PLPLevel")
      )
        .withColumnRenamed("l1name", "MainCategory")
        .withColumnRenamed("l2name", "SubCategory")
        .withColumnRenamed("brickname", "ProductGroup")
        .withColumnRenamed("clusterid", "UserSegment")

      // Every cluster row of an algorithm receives that algorithm's same global total.
      salesDFGlobal = clusterGlobalSales
        .join(
          clusterTotalGlobalSales,
          Seq("Algorithm", "PLPLevel")
        )
        .withColumnRenamed("clusterid", "UserSegment")

      // Left join keeps every metric row; unmatched rows get 1 for both sales counts, while their
      // revenue columns stay null.
      metricsDFGlobal = metricsDFGlobal.join(
        salesDFGlobal,
        Seq("Algorithm", "PLPLevel", "UserSegment"),
        "left"
      )
        .na.fill(value = 1, Seq("clusterSales", "clusterTotalGlobalSales"))

      // Brick metrics match on all three category levels plus segment; the segment DCG sums then
      // add Value over all segments per cutoff, excluding singletonClusteringAlgoName.
      metricsDFBrick = metricsDFBrick.join(
        salesDFBrick,
        Seq("Algorithm", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "UserSegment"),
        "left"
      )
        .na.fill(value = 1, Seq("brickClusterSales", "totalBrickClusterSales"))

      /** ***********************************************
        * USE: Global DCG Calculation at segment level
        * *********************************************** */

      segmentGlobalNumbers = metricsDFGlobal
        .filter(col("Algorithm") =!= lit(singletonClusteringAlgoName))
        .groupBy("Algorithm", "PLPLevel", "CutOff")
        .agg(
          sum("Value").as("SegmentDCG")
        )

      /** ***********************************************
        * USE: Brick DCG Calculation at segment level
        * *********************************************** */

      segmentBrickNumbers = metricsDFBrick
        .filter(col("Algorithm") =!= lit(singletonClusteringAlgoName))
        .groupBy("Algorithm", "PLPLevel", "CutOff", "MainCategory", "SubCategory", "ProductGroup")
        .agg(
          sum("Value").as("SegmentDCG")
        )
    }

  }

  /**
   * Applies distinct to the chosen columns, then sums sales, revenue and booked_rev per group
   * under the caller's output names.
   */
  private def getPLPLevelSalesAndRevenue(data: org.apache.spark.sql.DataFrame,
                                         distinctColumns: Seq[String],
                                         groupColumns: Seq[String],
                                         targetColumnSales: String,
                                         targetColumnRevenue: String,
                                         targetColumnBookedRevenue: String): org.apache.spark.sql.DataFrame =
    // head/tail splitting requires both column lists to be non-empty; an empty Seq throws on head.
    data.select(distinctColumns.head, distinctColumns.tail: _*)
      .distinct()
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(
        sum("sales").as(targetColumnSales),
        sum("revenue").as(targetColumnRevenue),
        sum("booked_rev").as(targetColumnBookedRevenue)
      )

  /**
   * Each output is repartitioned to one partition so it is written as a single CSV part.
   */
  override def save(): Unit = {

    if(!skipTask) {
      DFToCSV
        .putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/SegmentLevelGlobalDCG",
          segmentGlobalNumbers.repartition(1))
      DFToCSV
        .putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/SegmentLevelBrickDCG",
          segmentBrickNumbers.repartition(1))
      DFToCSV
        .putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/GlobalSalesAndRevenue",
          metricsDFGlobal.repartition(1))
      DFToCSV
        .putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/BrickSalesAndRevenue",
          metricsDFBrick.repartition(1))
      DFToCSV
        .putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/UserDetailsGlobal",
          userClusterDetailsGlobal.repartition(1))
      DFToCSV
        .putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/UserDetailsBrick",
          userClusterDetailsBrick.repartition(1))
      // The ranking date minus ten days, parsed and formatted as yyyy-MM-dd.
      val deleteDate = DateTimeUtil.getOldDateFromHere(
        10, dateWhenPLPRankingIsShown,
        inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
      // Only that one older day is deleted per run, so outputs of any day skipped by a run stay on
      // disk.
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/SegmentLevelGlobalDCG")
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/SegmentLevelBrickDCG")
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/GlobalSalesAndRevenue")
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/BrickSalesAndRevenue")
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/UserDetailsGlobal")
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/UserDetailsBrick")
    }
  }
}
