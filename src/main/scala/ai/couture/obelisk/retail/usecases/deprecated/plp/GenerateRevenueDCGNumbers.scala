/*
 * Scores product-listing rankings by discounted cumulative gain, using one day's checkout
 * relevance as the gain. setArguments sets the evaluation date, the paths and skipTask, and it
 * must run before load, doTransformations and save, because they read those fields and do nothing
 * when skipTask is true. load gathers the stored ranking, the user-to-cluster mapping and that
 * day's checkouts. doTransformations adds summed relevance to each ranked product and runs
 * generateAlgoMetrics twice, once for the cluster0 ranking and once for all other clusters. It
 * writes both results to parquet, reads them back and rolls them up into one total per algorithm
 * and category level. save writes that table as CSV in two places and deletes the same outputs
 * from ten days earlier.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToCSV
import ai.couture.obelisk.commons.io.DFToParquet
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.DCG
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

/**
 * All state is held in mutable fields of this singleton, and each stage assigns fields that later
 * stages read, so the stages depend on one another's results.
 */
object GenerateRevenueDCGNumbers extends ArgumentsSetterUtils with BaseBlocks {
  val logmanager = LogManager.getRootLogger
  // Sets the root logger to WARN when the object is initialised, so the info message at the end of
  // load is not printed unless the level is lowered again.
  logmanager.setLevel(Level.WARN)
  /**
   * Evaluation date in yyyy-MM-dd form; it picks the history folder to read, the day of checkouts
   * to count and the dashboard folders to write.
   */
  var dateWhenPLPRankingIsShown = ""
  var testDate = ""
  var oneWeekOldDate = ""
  /**
   * Default relevance column, used when no relevancy_column_name argument is given.
   */
  val RELEVANCY_COLUMN_NAME = "booked_rev"
  var plpScores: DataFrame = _
  var businessMetrics: DataFrame = _
  var businessranks: DataFrame = _
  var resultPLP: DataFrame = _
  var userClusters: DataFrame = _
  var allUserSegmentsPLP: DataFrame = _
  var cluster0Revenue: DataFrame = _
  var interactionsDB: DataFrame = _
  var liveProductsDF: DataFrame = _
  var brickDetails: DataFrame = _
  var dailyCombineMetrics: DataFrame = _
  var globalmetrics: DataFrame = _
  var algometricsdf: DataFrame = _
  var DashBoardMetrics: DataFrame = _
  var l1metrics: DataFrame = _
  var l2metrics: DataFrame = _
  var brickmetrics: DataFrame = _
  var businessMetricsDF: DataFrame = _
  var salesCurrentDay: DataFrame = _
  var inventoryHistory: DataFrame = _

  /**
   * Paths
   */
  var PLPRankingHistoryPath: String = _
  var userClusterHistoryPath: String = _
  var baseDir: String = _
  /**
   * Column whose per-product sums serve as DCG relevance; it must exist in the interactions
   * parquet, because load selects it by name.
   */
  var relevancyCol = ""
  /**
   * Set by setArguments when either history input is missing; each later stage then does nothing,
   * so nothing is read, written or deleted.
   */
  var skipTask = false

  /**
   * Loads up the Arguments to be used throughout the Job
   */
  override def setArguments(): Unit = {
    // Without a testDate argument the literal "None" comes back and the date falls back to two
    // days before currDate; a given testDate is used as is, so it must already match the
    // yyyy-MM-dd form of stored paths and date columns.
    testDate = setArgument("testDate", "None")
    if (testDate equals ("None"))
      dateWhenPLPRankingIsShown = DateTimeUtil.getOldDateFromHere(2, currDate, outputFormat = "yyyy-MM-dd")
    else
      dateWhenPLPRankingIsShown = testDate

    oneWeekOldDate = DateTimeUtil.getOldDateFromHere(7, dateWhenPLPRankingIsShown, outputFormat = "yyyy-MM-dd")
    baseDir = setArgument("baseDir", s"/data/ecomm/shop/processed")
    userClusterHistoryPath = s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/${Constants.UserClusterMapping}"
    PLPRankingHistoryPath = s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking"
    // The single & evaluates both existence checks; the task runs only when both the ranking
    // folder and the cluster-mapping folder exist for that date.
    if (HdfsUtils.existPath(PLPRankingHistoryPath) & HdfsUtils.existPath(userClusterHistoryPath)) {
      skipTask = false
    }
    else {
      skipTask = true
      println("Could not find Legos output. Skipping task")
    }
    relevancyCol = setArgument("relevancy_column_name", RELEVANCY_COLUMN_NAME)
  }

  /**
   * Loads up the Dataframes to be used in the Job
   */
  override def load(): Unit = {
    if (!skipTask) {
      inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(dateWhenPLPRankingIsShown))
      // Rows without a product id are dropped before the distinct product and brick list is taken
      // from them.
      resultPLP = ParquetToDF.getDF(PLPRankingHistoryPath)
        .where(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)
      // Products in that day's ranking, with their brick; used to restrict checkouts and later to
      // give each purchased product its brick id.
      liveProductsDF = resultPLP.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID)
        .distinct()
      userClusters = ParquetToDF.getDF(userClusterHistoryPath).select("Algorithm", "userid", "clusterid")
      brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
      // Only Checkout events on the evaluation date are kept; the two inner joins then drop
      // purchases of unranked products and purchases by users without a cluster, so relevance
      // counts only purchases that can be tied to a ranking.
      interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(Constants.STANDARD_COL_NAMES.DATE) === dateWhenPLPRankingIsShown &&
          col(Constants.STANDARD_COL_NAMES.EVENT) === "Checkout")
        .select("userid", "productid", "date", "quantity", "price", relevancyCol)
      interactionsDB = interactionsDB.join(liveProductsDF.select("productid"), Seq("productid"), "inner")
        .join(userClusters.select("userid").distinct(), Seq("userid"), "inner")
      logmanager.info("All input files read successfully")
    }
  }

  /**
   * Computes the DCG metrics per algorithm and category level and builds the dashboard output
   */
  override def doTransformations(): Unit = {
    if (!skipTask) {
      // quantity and the relevance column are cast to double so the sums are floating point;
      // revenue is derived here, but the DCG inputs take only relevancyCol.
      interactionsDB = interactionsDB.withColumn("quantity", col("quantity").cast(DoubleType))
        .withColumn(relevancyCol, col(relevancyCol).cast(DoubleType))
        .withColumn("revenue", col("quantity") * col("price"))
      // cluster0 relevance is each product's total over all mapped users, e.g. two checkouts with
      // relevance 100 and 50 give the product 150.
      cluster0Revenue = interactionsDB.groupBy("productid").agg(sum(relevancyCol).as(relevancyCol))
      brickDetails = brickDetails.select(col("l1name"), col("l2name"), col("brickname"),
        col("similargrouplevel").as(Constants.STANDARD_COL_NAMES.BRICKID))
      // The left join keeps users without checkouts as rows with a null product; the inner join on
      // liveProductsDF below drops them, which leaves the summed relevance of each cluster's users
      // per algorithm, cluster and product.
      userClusters = userClusters.join(interactionsDB, Seq("userid"), "left")
        .na.fill(value = 0, Seq("revenue", relevancyCol))
      userClusters = userClusters.groupBy("Algorithm", "clusterid", "productid")
        .agg(sum(col(relevancyCol)).as(relevancyCol))
        .join(liveProductsDF, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
        .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
      // Rankings for the other clusters get relevance from their own cluster's purchases; ranked
      // products that nobody in the cluster bought are filled with 0, so they take rank positions
      // but add nothing to DCG.
      allUserSegmentsPLP = resultPLP.filter(col("clusterid") =!= "cluster0")
        .select("Algorithm", "productid", "prediction", "productrank", "clusterid", Constants.STANDARD_COL_NAMES.BRICKID)

      allUserSegmentsPLP = allUserSegmentsPLP.join(userClusters.select("Algorithm", "productid", "clusterid", relevancyCol),
          Seq("Algorithm", "productid", "clusterid"), "left")
        .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
        .na.fill(value = 0, Seq("revenue", relevancyCol))
      // resultPLP is narrowed to cluster0 in place, so from here on it no longer holds the other
      // clusters' rows.
      resultPLP = resultPLP.filter(col("clusterid") === "cluster0")
      algometricsdf = resultPLP.join(cluster0Revenue, Seq("productid"), "left")
        .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
        .na.fill(value = 0, Seq("revenue", relevancyCol))
      //Calculate DCG Metrics for Cluster0
      val algoMet1 = generateAlgoMetrics(algometricsdf, relevancyCol)
      // Both metric tables are written and then read back from parquet; all the roll-ups below use
      // the stored copies, so they depend on both writes having completed.
      DFToParquet.putDF(s"$baseDir/PLPDashBoard/$dateWhenPLPRankingIsShown/DCGSeg0", algoMet1)

      //Calculate DCG Metrics for All_User_Segments
      val algoMet2 = generateAlgoMetrics(allUserSegmentsPLP, relevancyCol)
      DFToParquet.putDF(s"$baseDir/PLPDashBoard/$dateWhenPLPRankingIsShown/DCGAllSegments", algoMet2)

      val algoMetricsDFSeg0 = ParquetToDF.getDF(s"$baseDir/PLPDashBoard/$dateWhenPLPRankingIsShown/DCGSeg0")
      val algoMetricsDFAllSegs = ParquetToDF.getDF(s"$baseDir/PLPDashBoard/$dateWhenPLPRankingIsShown/DCGAllSegments")


      // Each level repeats one roll-up: max of DCG per algorithm, category and segment gives one
      // value per group, then a sum adds the segments of each category, and a final sum adds the
      // categories of each algorithm. E.g. brick X with segment values 2.5 and 1.5 and brick Y
      // with 3.0 give 4.0 and 3.0, then 7.0 for the algorithm.
      val seg0BrickwiseDCG = algoMetricsDFSeg0.where(col("PLPLevel") === lit("Brick"))
        .groupBy("Algorithm", "MainCategory", "SubCategory", "ProductGroup", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var seg0TotalBrickwiseDCG = seg0BrickwiseDCG.groupBy("Algorithm", "MainCategory", "SubCategory", "ProductGroup")
        .agg(sum("DCG").alias("DCG"))

      // One row per algorithm, tagged with its level name so the combined table can tell levels
      // apart.
      seg0TotalBrickwiseDCG = seg0TotalBrickwiseDCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("Brick"))

      // The same roll-up on the other-clusters table, where the segment sum adds several clusters
      // rather than only cluster0.
      val allSegsBrickwiseDCG = algoMetricsDFAllSegs.where(col("PLPLevel") === lit("Brick"))
        .groupBy("Algorithm", "MainCategory", "SubCategory", "ProductGroup", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var allSegsTotalBrickwiseDCG = allSegsBrickwiseDCG.groupBy("Algorithm", "MainCategory", "SubCategory", "ProductGroup")
        .agg(sum("DCG").alias("DCG"))

      allSegsTotalBrickwiseDCG = allSegsTotalBrickwiseDCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("Brick"))


      val seg0L2DCG = algoMetricsDFSeg0.where(col("PLPLevel") === lit("L2"))
        .groupBy("Algorithm", "MainCategory", "SubCategory", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var seg0TotalL2DCG = seg0L2DCG.groupBy("Algorithm", "MainCategory", "SubCategory")
        .agg(sum("DCG").alias("DCG"))

      seg0TotalL2DCG = seg0TotalL2DCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("L2"))

      val allSegsL2DCG = algoMetricsDFAllSegs.where(col("PLPLevel") === lit("L2"))
        .groupBy("Algorithm", "MainCategory", "SubCategory", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var allSegsTotalL2DCG = allSegsL2DCG.groupBy("Algorithm", "MainCategory", "SubCategory")
        .agg(sum("DCG").alias("DCG"))

      allSegsTotalL2DCG = allSegsTotalL2DCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("L2"))


      val seg0L1DCG = algoMetricsDFSeg0.where(col("PLPLevel") === lit("L1"))
        .groupBy("Algorithm", "MainCategory", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var seg0TotalL1DCG = seg0L1DCG.groupBy("Algorithm", "MainCategory")
        .agg(sum("DCG").alias("DCG"))

      seg0TotalL1DCG = seg0TotalL1DCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("L1"))

      val allSegsL1DCG = algoMetricsDFAllSegs.where(col("PLPLevel") === lit("L1"))
        .groupBy("Algorithm", "MainCategory", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var allSegsTotalL1DCG = allSegsL1DCG.groupBy("Algorithm", "MainCategory")
        .agg(sum("DCG").alias("DCG"))

      allSegsTotalL1DCG = allSegsTotalL1DCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("L1"))

      val seg0GlobalDCG = algoMetricsDFSeg0.where(col("PLPLevel") === lit("Global"))
        .groupBy("Algorithm", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      // The global level has no category, so this sum already gives one row per algorithm, and the
      // second grouping by Algorithm below leaves the values unchanged.
      var seg0TotalGlobalDCG = seg0GlobalDCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))

      seg0TotalGlobalDCG = seg0TotalGlobalDCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("Global"))

      val allSegsGlobalDCG = algoMetricsDFAllSegs.where(col("PLPLevel") === lit("Global"))
        .groupBy("Algorithm", "UserSegment")
        .agg(max("DCG").alias("DCG"))

      var allSegsTotalGlobalDCG = allSegsGlobalDCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))

      allSegsTotalGlobalDCG = allSegsTotalGlobalDCG.groupBy("Algorithm")
        .agg(sum("DCG").alias("DCG"))
        .withColumn("PLPLevel", lit("Global"))


      // Combines the eight per-algorithm totals, each with Algorithm, DCG and PLPLevel, so each
      // algorithm and level can have one row from the cluster0 table and one from the
      // other-clusters table.
      DashBoardMetrics = UnionFunctions.union(
        seg0TotalBrickwiseDCG, allSegsTotalBrickwiseDCG, seg0TotalL2DCG, allSegsTotalL2DCG, seg0TotalL1DCG,
          allSegsTotalL1DCG, seg0TotalGlobalDCG, allSegsTotalGlobalDCG)
    }

  }

  /**
   * Helper function that generates Revenue DCG numbers at different category levels
   *
   * @param df ranked products with their relevancy values
   * @param relevancyColumn column used as relevance in the DCG computation
   * @return Dataframe
   */
  def generateAlgoMetrics(df: DataFrame, relevancyColumn: String): DataFrame = {
    // distinct on the chosen columns merges rows that differ only in dropped columns such as
    // prediction or brick id, so a product is ranked once per algorithm and cluster when it has a
    // single productrank and relevance there.
    var globalalgo = df.select(Constants.STANDARD_COL_NAMES.PRODUCTID, "Algorithm", relevancyColumn, "productrank",
      "clusterid")
      .distinct()
    // row_number turns the productrank order into consecutive ranks from 1 within each algorithm
    // and cluster, e.g. productranks 3, 7 and 12 become 1, 2 and 3; ties in productrank are put in
    // no fixed order.
    globalalgo = globalalgo.withColumn("globalrank", row_number().over(
      Window.partitionBy("Algorithm", "clusterid").orderBy(col("productrank"))))

    // The brick, L1 and L2 frames repeat this with the category names added to the partition, so a
    // product's rank restarts at 1 inside its own category at each level.
    var brickalgo = df.select(Constants.STANDARD_COL_NAMES.PRODUCTID, "brickname", "l1name", "l2name", "Algorithm",
      relevancyColumn, "productrank", "clusterid")
      .distinct()
    brickalgo = brickalgo.withColumn("rankwithinbrick", row_number().over(Window.partitionBy("Algorithm",
      "l1name", "l2name", "brickname", "clusterid").orderBy(col("productrank"))))

    var l1algo = df.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, "Algorithm",
      relevancyColumn, "productrank", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .distinct()
    l1algo = l1algo.withColumn("rankwithinL1level", row_number().over(Window.partitionBy("Algorithm",
      Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(col("productrank"))))

    var l2algo = df.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME,
      Constants.STANDARD_COL_NAMES.L2NAME, "Algorithm", relevancyColumn, "productrank",
      Constants.STANDARD_COL_NAMES.CLUSTERID)
      .distinct()
    l2algo = l2algo.withColumn("rankwithinL2level", row_number().over(
      Window.partitionBy("Algorithm", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME,
        Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(col("productrank"))))

    // DCG is computed per group passed to setGroups, using the rank column just built and gains
    // from relevanceColumn; the groups match the window partitions, so the ranks in each group
    // start at 1.
    var globalDCG = new DCG()
      .setGroups("Algorithm", "clusterid")
      .setOutputDCGColumn("globaldcg")
      .setPredictedRankColumn("globalrank")
      .setRelevanceColumn(relevancyColumn)
      .calculate(globalalgo)

    // Each level is reshaped to the same eight columns in the same order, with "-" for the
    // category fields that level lacks, because the unions at the end match columns by position.
    globalDCG =
      globalDCG.withColumn("PLPLevel", lit("Global")).withColumnRenamed("clusterid", "UserSegment")
        .withColumn("ProductGroup", lit("-")).withColumn("SubCategory", lit("-"))
        .withColumn("MainCategory", lit("-")).withColumnRenamed("globalrank", "Rank")
        .withColumnRenamed("globaldcg", "DCG")
    globalDCG = globalDCG.select("Algorithm", "PLPLevel", "UserSegment", "MainCategory", "SubCategory",
      "ProductGroup", "Rank", "DCG")

    var brickDCG = new DCG()
      .setGroups("Algorithm", "l1name", "l2name", "brickname", "clusterid")
      .setOutputDCGColumn("brickdcg")
      .setPredictedRankColumn("rankwithinbrick")
      .setRelevanceColumn(relevancyColumn)
      .calculate(brickalgo)

    // The brick level fills all three category columns: brick name as ProductGroup, L2 as
    // SubCategory and L1 as MainCategory.
    brickDCG = brickDCG.withColumnRenamed("clusterid", "UserSegment").withColumnRenamed("brickname", "ProductGroup")
      .withColumnRenamed("l2name", "SubCategory").withColumnRenamed("l1name", "MainCategory")
      .withColumn("PLPLevel", lit("Brick")).withColumnRenamed("rankwithinbrick", "Rank")
      .withColumnRenamed("brickdcg", "DCG")

    brickDCG = brickDCG.select("Algorithm", "PLPLevel", "UserSegment", "MainCategory", "SubCategory",
      "ProductGroup", "Rank", "DCG")

    var l1DCG = new DCG()
      .setGroups("Algorithm", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.CLUSTERID)
      .setOutputDCGColumn("L1dcg")
      .setPredictedRankColumn("rankwithinL1level")
      .setRelevanceColumn(relevancyColumn)
      .calculate(l1algo)

    // The L1 level keeps only MainCategory; SubCategory and ProductGroup are set to "-".
    l1DCG = l1DCG.withColumnRenamed("clusterid", "UserSegment").withColumn("SubCategory", lit("-"))
      .withColumn("ProductGroup", lit("-")).withColumnRenamed("l1name", "MainCategory")
      .withColumn("PLPLevel", lit("L1")).withColumnRenamed("rankwithinL1level", "Rank")
      .withColumnRenamed("L1dcg", "DCG")
    l1DCG = l1DCG.select("Algorithm", "PLPLevel", "UserSegment", "MainCategory", "SubCategory",
      "ProductGroup", "Rank", "DCG")

    var l2DCG = new DCG()
      .setGroups("Algorithm", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME,
        Constants.STANDARD_COL_NAMES.CLUSTERID)
      .setOutputDCGColumn("L2dcg")
      .setPredictedRankColumn("rankwithinL2level")
      .setRelevanceColumn(relevancyColumn)
      .calculate(l2algo)
    // The L2 level keeps MainCategory and SubCategory; only ProductGroup is set to "-".
    l2DCG = l2DCG.withColumnRenamed("clusterid", "UserSegment").withColumn("ProductGroup", lit("-"))
      .withColumnRenamed("l2name", "SubCategory").withColumnRenamed("l1name", "MainCategory")
      .withColumn("PLPLevel", lit("L2")).withColumnRenamed("rankwithinL2level", "Rank")
      .withColumnRenamed("L2dcg", "DCG")
    l2DCG = l2DCG.select("Algorithm", "PLPLevel", "UserSegment", "MainCategory", "SubCategory",
      "ProductGroup", "Rank", "DCG")
    // Holds the rows of all four levels in one table, told apart by PLPLevel, which the roll-ups
    // in doTransformations filter on.
    val algoMetrics = globalDCG.union(brickDCG).union(l1DCG).union(l2DCG)

    algoMetrics
  }

  /**
   * Write to Intended Output Path
   */
  override def save(): Unit = {
    if (!skipTask) {
      // Repartitioning to one partition makes each CSV folder hold a single part file with a
      // header row.
      val outputPath = s"$baseDir/PLPDashBoard/$dateWhenPLPRankingIsShown/output/plp/revenueDCGMetrics"
      DFToCSV.putDF(outputPath, DashBoardMetrics.repartition(1), header = true)
      DFToCSV.putDF(s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/revenueDCGMetrics",
        DashBoardMetrics.repartition(1), header = true)
      // Retention: the CSV outputs and the intermediate parquet folders dated ten days before the
      // evaluation date are deleted; folders older than that are left as they are.
      val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown,
        inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
      HdfsUtils.delete(s"$baseDir/PLPDashBoard/$deleteDate/output/plp/revenueDCGMetrics")
      HdfsUtils.delete(s"$baseDir/PLPResultsEvaluation/$deleteDate/revenueDCGMetrics")
      HdfsUtils.delete(s"$baseDir/PLPDashBoard/$deleteDate/DCGSeg0")
      HdfsUtils.delete(s"$baseDir/PLPDashBoard/$deleteDate/DCGAllSegments")
    }
  }
}
