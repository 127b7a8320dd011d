/*
 * Evaluates served product-listing rankings, per algorithm and user cluster, against what users
 * actually bought on one date, with ranks bucketed into display rows of noOfProductsPerRow
 * products. setArguments resolves the date, paths and metric flags, and sets skipTask when the
 * saved ranking or cluster mapping is missing. load then reads the ranking, category names,
 * cluster mapping and checkout interactions into the object's fields, and repairs the mapping so
 * every buyer sits in a cluster that has a ranking. doTransformations reranks products at Global,
 * L1, L2 and Brick levels and builds importance-weighted inversion, correlation, DCG, usability,
 * reciprocal-rank, clustering, AUC and precision-recall tables, using calculateInversionMetrics
 * and calculateRowRankMetrics as helpers. save writes those tables as CSV and deletes the scratch
 * folder, so the three phases must run in that order and share all mutable fields.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ALGORITHM, BRANDNAME, BRICKNAME, BRICKID, CLUSTERID, DATE, EVENT, INTERACTIONID, ITEM_ID, L1NAME, L2NAME, PLPViewsPerDay, PRODUCTID, QUANTITY, SIMILAR_GROUP_LEVEL, USERID}
import ai.couture.obelisk.commons.Constants.{BRICK_DETAILS_LEGOS_PATH, DB_PRODUCT_INTERACTIONS_PATH, PRODUCTS_LEGOS_PATH, UserClusterMapping}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.hadoop.fs.{FileStatus, FileSystem}
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.storage.StorageLevel

import scala.util.Random

/**
 * Computes pairwise inversion metrics of the served product order against relevance-based ideal
 * and worst orders at four levels: global, L1, L2 and brick. Which levels run, and whether
 * inversions are computed at all, is decided by the calculate...Metrics flags.
 * This script will output various relevance based metrics using the clustered data from leGoS
 */
object GenerateRowRankBasedMetrics extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * The session is created when the object initialises, ahead of every field below that starts as
   * spark.emptyDataFrame; those initialisers need it, and field initialisers run in declaration
   * order, so it must stay above them. All reads and writes in the object go through this session.
   */
  implicit val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Date whose ranking is evaluated. setArguments takes it from the dateWhenPLPRankingIsShown
   * argument, or from the stored ranking-init object when that argument is left at "None". It
   * names the PLPHistory input folder and the PLPResultsEvaluation output folder, and it sets the
   * default time window.
   */
  var dateWhenPLPRankingIsShown: String = ""
  /**
   * Raw value of the dateWhenPLPRankingIsShown argument, kept apart from the resolved date so the
   * skip message can show what was passed; "None" means the date came from the stored object.
   */
  var testDate: String = ""

  /**
   * Inclusive lower bound compared with the DateTime column of interactions; by default it is the
   * first millisecond of the evaluated date, written as <date>T00:00:00.000.
   */
  var startTimeStamp: String = ""
  /**
   * Inclusive upper bound, by default <date>T23:59:59.999, so the default window covers exactly
   * one day.
   */
  var endTimeStamp: String = ""

  /**
   * Last path segment of both metric output prefixes, so runs over different windows of the same
   * date can write side by side; default "T0".
   */
  var timeStampSuffix: String = ""

  /**
   * Default relevance column; the relevancy_column_name argument can name another interaction
   * column. The ranking-comparison aggregation in doTransformations reads the booked_rev column by
   * that literal name whatever this is set to.
   */
  val RELEVANCY_COLUMN_NAME = "booked_rev"
  /**
   * Default number of products per display row, used when no_of_products_per_row is not given.
   */
  val PRODUCTS_IN_A_ROW = 2

  /**
   * Served ranking: product, brick id, prediction, integer productrank, cluster and algorithm. It
   * keeps only the configured store and products whose brick id is known.
   */
  var resultPLP: DataFrame = _
  /**
   * User-to-cluster mapping per algorithm. load rewrites it several times; after load every buyer
   * has a cluster under every ranked algorithm, and every cluster used has a ranking.
   */
  var userClusters: DataFrame = _
  /**
   * Checkout interactions of the window. After load there is one row per (user, product) with a
   * distinct-interaction count in Sales and summed quantity and relevance.
   */
  var interactionsDB: DataFrame = _
  /**
   * Distinct products found anywhere in the served ranking; interactions on any other product are
   * dropped.
   */
  var liveProductsDF: DataFrame = _
  /**
   * Product-to-brick-id lookup built from the products table; ranking rows whose product is
   * missing here are dropped.
   */
  var productAttributes: DataFrame = _
  /**
   * Every mapped user placed in cluster0 under the singleton algorithm name; built only when
   * createCluster0UserClustersDF is set.
   */
  var cluster0UserClustersDF: DataFrame = _

  /**
   * Views per product for each (algorithm, cluster) on the evaluated date, plus cluster0 rows for
   * the singleton algorithm; filled only in view-based mode.
   */
  var gaCohortInteractions: DataFrame = _

  /**
   * Location of the served ranking for the date. If it or the cluster mapping is missing, skipTask
   * is set.
   */
  var PLPRankingHistoryPath: String = _
  /**
   * Location of the cluster mapping saved with the ranking of the same date.
   */
  var userClusterHistoryPath: String = _
  /**
   * Root under which the inputs are looked up and all outputs, including the scratch folder, are
   * written.
   */
  var baseDir: String = _
  /**
   * Scratch folder whose name ends in a random ten-character string. It is set in load, used by
   * every write-and-reread step, and deleted at the end of save.
   */
  var tempDir: String = _

  /**
   * Algorithm name given to the grouping that puts all users in cluster0 and to its summed view
   * counts. This algorithm is excluded when views are matched to real clusters.
   */
  var singletonClusteringAlgoName: String = _

  /**
   * Interaction column treated as relevance. It drives the ideal order for inversions, the
   * importance weights, and the choice of ideal row in the reciprocal-rank table.
   */
  var relevancyCol: String = ""
  /**
   * Store the ranking is filtered to. It is compared with the lower-cased store column, so only a
   * lower-case value can match.
   */
  var store: String = ""

  /**
   * Products per display row; it must be above zero. Rank r falls in row (r-1)/n truncated, plus
   * 1. With 2 per row, ranks 1-2 are row 1 and ranks 3-4 are row 2.
   */
  var noOfProductsPerRow: Int = _

  /**
   * Set when either history input is missing. load, doTransformations and the writing part of save
   * then do nothing, though save still deletes older comparison folders.
   */
  var skipTask: Boolean = false

  /**
   * When set, L1, L2 and brick names come per product from the dated brick-details file, instead
   * of from the brick-id lookup table.
   */
  var useBrickDetailsInferredFromAjioRelevanceFilesForDate: Boolean = false

  /**
   * Turns on view-based mode: per-view and view-weighted actual ranks, their DCG and correlations,
   * and the rank and brand distribution files. setArguments requires calculateGlobalLevelMetrics
   * and the default full-day window for it.
   */
  var calculateMetricsRequiredByAjio: Boolean = _
  /**
   * Turns on Global-level reranking, inversions, relevance totals and ranking comparison. The L1,
   * L2 and brick flags below do the same for their levels.
   */
  var calculateGlobalLevelMetrics: Boolean = _
  /**
   * When set, load adds the mapping that puts every user in cluster0 under the singleton
   * algorithm, before the mapping is completed.
   */
  var createCluster0UserClustersDF: Boolean = _

  /**
   * Prefix for per-group outputs; it sits under the date and row-size folders and ends with
   * timeStampSuffix, so changing products per row writes to a separate tree.
   */
  var detailedMetricsPathPrefix: String = _
  /**
   * Prefix for per-algorithm and per-cluster summaries, built the same way as the detailed prefix.
   */
  var summarizedMetricsPathPrefix: String = _

  /**
   * Exponent applied to view counts in SalesMulView and RevenueMulView; at 1.0 these are plain
   * sales or revenue multiplied by views.
   */
  var viewsraisedpower: Double = _
  /**
   * Weight of recall against precision in every F score. It must be at least zero: beta 1 gives
   * the harmonic mean, and beta 0 reduces the score to precision.
   */
  var beta: Double = _

  /**
   * Gates inversion work both inside the two-argument method of the same name and around its call;
   * references without arguments read this flag.
   */
  var calculateInversionMetrics: Boolean = _
  /**
   * Together with calculateRankingComparisonMetrics, this gates the block that builds
   * rowRankBasedRankingComparisonCombinedDF. The usability, reciprocal-rank and precision-recall
   * steps all read that table.
   */
  var calculateDCGMetrics: Boolean = _
  /**
   * Gates the reciprocal-row-rank tables built from each buyer's purchased products.
   */
  var calculateMeanReciprocalRankMetrics: Boolean = _
  /**
   * Percentile and absolute precision-recall share one data preparation with AUC; that preparation
   * runs when any of the three flags is set.
   */
  var calculatePercentileRankBasedPrecisionRecallMetrics: Boolean = _
  var calculateAbsoluteRankBasedPrecisionRecallMetrics: Boolean = _
  /**
   * Gates the relevance-, quantity- and buyer-weighted mean row rank tables.
   */
  var calculateUsabilityMetrics: Boolean = _
  var calculateAUCMetrics: Boolean = _
  /**
   * Gates the entropy and buyer-similarity metrics of the clustering itself. These write their own
   * CSVs during doTransformations, and save reads them back.
   */
  var calculateClusteringRelatedMetrics: Boolean = _
  var calculateRankingComparisonMetrics: Boolean = _
  /**
   * Each level flag controls its level's reranking, relevance totals, inversions and ranking
   * comparison. setArguments forces the brick flag on.
   */
  var calculateL1LevelMetrics: Boolean = _
  var calculateL2LevelMetrics: Boolean = _
  var calculateBrickLevelMetrics: Boolean = _

  /**
   * DataFrame fields from here down are filled by load and doTransformations and read by save;
   * those of disabled metrics stay empty. This one holds per-product L1, L2 and brick names from
   * the dated file.
   */
  var ajioBrickDetails: DataFrame = spark.emptyDataFrame
  /**
   * Brick id to L1, L2 and brick names; it is joined on brick id when the dated per-product source
   * is not chosen.
   */
  var brickDetails: DataFrame = spark.emptyDataFrame
  /**
   * Product to normalised brand name, with rows holding any null removed; used by the rankwise
   * brand counts.
   */
  var productBrandMapping: DataFrame = spark.emptyDataFrame
  /**
   * Normalised premium brand names, each flagged with isPremiumBrand 1. Brands absent here count
   * as non-premium.
   */
  var premiumBrands: DataFrame = spark.emptyDataFrame
  /**
   * Per (algorithm, cluster, product) sums of sales, quantity and relevance, joined with views and
   * the four per-view and view-weighted measures.
   */
  var allSegmentsAggregatedProductInteractions: DataFrame = spark.emptyDataFrame
  /**
   * Each aggregated (user, product) interaction tagged with every (algorithm, cluster) the user
   * belongs to, so a purchase repeats once per algorithm.
   */
  var allSegmentsInteractionsWithUserClusterInfo: DataFrame = spark.emptyDataFrame
  /**
   * Inversion counts per group at every computed level, with UserSegment renamed back to the
   * cluster id column.
   */
  var detailedInversions: DataFrame = spark.emptyDataFrame
  /**
   * Importance-weighted sums of inversion fractions per (algorithm, level).
   */
  var algoLevelAggregatedInversions: DataFrame = spark.emptyDataFrame
  /**
   * Same weighted sums kept per (algorithm, cluster, level), using the cluster-level weights.
   */
  var clusterLevelAggregatedInversions: DataFrame = spark.emptyDataFrame
  /**
   * Pearson correlation between predicted and actual row ranks for each level group; undefined
   * results are stored as 0.
   */
  var correlationDF: DataFrame = spark.emptyDataFrame
  var algoLevelAggregatedCorrelations: DataFrame = spark.emptyDataFrame
  var clusterLevelAggregatedCorrelations: DataFrame = spark.emptyDataFrame
  /**
   * Per-product actual totals and actual ranks beside the original productrank and the
   * level-reranked predicted rank.
   */
  var detailedRankingComparisonCombinedDF: DataFrame = spark.emptyDataFrame
  /**
   * Same rows with every rank bucketed into display rows, and with names above the row's level set
   * to "-".
   */
  var rowRankBasedRankingComparisonCombinedDF: DataFrame = spark.emptyDataFrame
  /**
   * DCG, iDCG and nDCG per level group for each relevance measure, tagged with RelevanceMetric.
   */
  var allRelevanceMetricsCombinedDCGDetailedDF: DataFrame = spark.emptyDataFrame
  var allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF: DataFrame = spark.emptyDataFrame
  var allRelevanceMetricsCombinedDCGClusterLevelSummarizedDF: DataFrame = spark.emptyDataFrame
  /**
   * Total relevance of each level group (Global, L1, L2, Brick) per algorithm and cluster; this is
   * the numerator of every importance weight.
   */
  var bookedRevenueByGroupDF: DataFrame = spark.emptyDataFrame
  /**
   * Group totals divided by the algorithm's total relevance; the cluster variant below divides by
   * the (algorithm, cluster) total instead.
   */
  var bookedRevenueByAlgoDFWithImportanceWeights: DataFrame = spark.emptyDataFrame
  var bookedRevenueByClusterAndAlgoDFWithImportanceWeights: DataFrame = spark.emptyDataFrame
  /**
   * Relevance-, quantity- and buyer-weighted mean predicted row rank per level and algorithm.
   */
  var rowRankMetricsDF: DataFrame = spark.emptyDataFrame
  var clusterrowRankMetricsDF: DataFrame = spark.emptyDataFrame
  /**
   * Mean and population spread, over buyers, of each buyer's mean reciprocal row and mean row.
   */
  var meanReciprocalRowRankDF: DataFrame = spark.emptyDataFrame
  var clustermeanReciprocalRowRankDF: DataFrame = spark.emptyDataFrame
  /**
   * AUC per level group from calculateRowRankMetrics; the summarised tables weight it by
   * importance.
   */
  var rowRankAUCDF: DataFrame = spark.emptyDataFrame
  var algoLevelSummarizedAUCDF: DataFrame = spark.emptyDataFrame
  var clusteralgoLevelSummarizedAUCDF: DataFrame = spark.emptyDataFrame
  /**
   * Precision, recall and fallout at the row ranks nearest set percentiles of each group's depth.
   */
  var rowRankPercentileRankBasedPrecisionRecallDF: DataFrame = spark.emptyDataFrame
  var clusterrowRankPercentileRankBasedPrecisionRecallDF: DataFrame = spark.emptyDataFrame
  var algoLevelPrecisionRecallPercentileSummarizedDF: DataFrame = spark.emptyDataFrame
  var clusteralgoLevelPrecisionRecallPercentileSummarizedDF: DataFrame = spark.emptyDataFrame
  /**
   * Precision, recall and fallout at the row ranks nearest set absolute row ranks.
   */
  var rowRankAbsoluteRankBasedPrecisionRecallDF: DataFrame = spark.emptyDataFrame
  var clusterrowRankAbsoluteRankBasedPrecisionRecallDF: DataFrame = spark.emptyDataFrame
  var algoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF: DataFrame = spark.emptyDataFrame
  var clusteralgoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF: DataFrame = spark.emptyDataFrame


  import spark.implicits._

  /**
   * Reads every argument into the fields, decides skipTask, and validates view-based mode. It must
   * run before load, which builds all paths from these values.
   */
  override def setArguments(): Unit = {
    // When no date is given, the argument stays at its "None" default and the date is read from
    // the stored object below.
    testDate = setArgument("dateWhenPLPRankingIsShown", "None", taskConfigs)
    if (testDate == "None"){
      // The date is read from the object stored under the ranking-init constant and converted to
      // text.
      dateWhenPLPRankingIsShown = HdfsUtils.getObject[String](HyperParams.PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    }else{
      dateWhenPLPRankingIsShown = testDate
    }
    // The default window spans the whole evaluated date. Custom bounds are allowed only when
    // view-based mode is off, as checked further down.
    startTimeStamp = setArgument("startTimeStamp", dateWhenPLPRankingIsShown+"T00:00:00.000", taskConfigs)
    endTimeStamp = setArgument("endTimeStamp", dateWhenPLPRankingIsShown+"T23:59:59.999", taskConfigs)
    // Default suffix "T0" names the output folder of the default window.
    timeStampSuffix = setArgument("timeStampSuffix", "T0", taskConfigs)

    baseDir = setArgument("baseDir", "/data/ecomm/ajio/processed", taskConfigs)
    // Both history inputs live under PLPHistory/<date>, so a date without a saved ranking run has
    // nothing to evaluate.
    userClusterHistoryPath = baseDir + s"/PLPHistory/$dateWhenPLPRankingIsShown/" + UserClusterMapping
    PLPRankingHistoryPath = baseDir + s"/PLPHistory/$dateWhenPLPRankingIsShown/StoreLevelPLPRanking"

    // Default 1.0 leaves view counts unscaled. For example, 2.0 turns 10 views into a factor of
    // 100.
    viewsraisedpower = setArgument("viewsraisedpower", 1.0, taskConfigs)

    // A missing input sets skipTask instead of failing. The remaining arguments are still read and
    // validated, so a bad flag combination fails even for a skipped date.
    if (HdfsUtils.existPath(PLPRankingHistoryPath) && HdfsUtils.existPath(userClusterHistoryPath)) {
      skipTask = false
    } else {
      skipTask = true
      println("Could not find Legos output. Skipping task")
      println("PLPRanking path: " + PLPRankingHistoryPath)
      println("userClusterHistoryPath: " + userClusterHistoryPath)
      println(s"testDate: $testDate")
      println(s"dateWhenPLPRankingIsShown: $dateWhenPLPRankingIsShown")
    }

    // Default name of the singleton algorithm is GLRGlobalPLP; it is also the name excluded when
    // views are matched to real clusters.
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP", taskConfigs)

    // On by default, so the all-users-in-cluster0 grouping is normally added.
    createCluster0UserClustersDF = setArgument("createCluster0UserClustersDF", true, taskConfigs)

    // Default store is rilfnl; it is matched against the lower-cased store column of the ranking.
    store = setArgument("store", "rilfnl", taskConfigs)

    // Off by default, so names normally come from the brick-id lookup.
    useBrickDetailsInferredFromAjioRelevanceFilesForDate = setArgument("useBrickDetailsInferredFromAjioRelevanceFilesForDate", false, taskConfigs)

    // Relevance column used to filter interactions, for ideal orders and for importance weights;
    // it defaults to booked_rev.
    relevancyCol = setArgument("relevancy_column_name", RELEVANCY_COLUMN_NAME, taskConfigs)
    // The gt(0.0) check rejects zero or negative row sizes, which would otherwise divide by zero
    // in every row-rank formula.
    noOfProductsPerRow = setArgument("no_of_products_per_row", PRODUCTS_IN_A_ROW, gt(0.0), taskConfigs)
    // The gtEq(0.0) check allows beta 0, which reduces the F score to precision.
    beta = setArgument("beta", 1.0, gtEq(0.0), taskConfigs)

    // On by default; when off, calculateInversionMetrics returns an empty DataFrame, and save
    // writes no inversion files.
    calculateInversionMetrics = setArgument("calculateInversionMetrics", true, taskConfigs)
    calculateDCGMetrics = setArgument("calculateDCGMetrics", true, taskConfigs)
    calculateMeanReciprocalRankMetrics = setArgument("calculateMeanReciprocalRankMetrics", true, taskConfigs)

    // Overridden to true at the end of this method, whatever the argument says.
    calculatePercentileRankBasedPrecisionRecallMetrics = setArgument("calculatePercentileRankBasedPrecisionRecallMetrics", true, taskConfigs)
    calculateAbsoluteRankBasedPrecisionRecallMetrics = setArgument("calculateAbsoluteRankBasedPrecisionRecallMetrics", true, taskConfigs)
    calculateUsabilityMetrics = setArgument("calculateUsabilityMetrics", true, taskConfigs)

    calculateAUCMetrics = setArgument("calculateAUCMetrics", true, taskConfigs)
    calculateClusteringRelatedMetrics = setArgument("calculateClusteringRelatedMetrics", true, taskConfigs)
    calculateRankingComparisonMetrics = setArgument("calculateRankingComparisonMetrics", true, taskConfigs)

    // View-based mode is on by default, so the checks below apply unless it is turned off.
    calculateMetricsRequiredByAjio = setArgument("calculateMetricsRequiredByAjio", true, taskConfigs)
    calculateGlobalLevelMetrics = setArgument("calculateGlobalLevelMetrics", true, taskConfigs)
    calculateL1LevelMetrics = setArgument("calculateL1LevelMetrics", true, taskConfigs)
    calculateL2LevelMetrics = setArgument("calculateL2LevelMetrics", true, taskConfigs)
    calculateBrickLevelMetrics = setArgument("calculateBrickLevelMetrics", true, taskConfigs)

    // View-based mode reads its rank and brand distributions and its per-view ranks from the
    // Global-level comparison, so the Global level must be on.
    if (calculateMetricsRequiredByAjio){
      if (!calculateGlobalLevelMetrics){
        throw new IllegalArgumentException("calculateGlobalLevelMetrics must be set to true when calculating metrics " +
          "required by ajio")
      }
      // Any change to either bound fails here. For example, an end of <date>T12:00:00.000 with
      // view-based mode on throws.
      if (startTimeStamp != dateWhenPLPRankingIsShown+"T00:00:00.000" ||
        endTimeStamp != dateWhenPLPRankingIsShown+"T23:59:59.999"){
        throw new IllegalArgumentException("Since the input GA Cohort level data is aggregated at a date level, the start " +
          "and end timestamp must be defaults when calculating metrics required by ajio")
      }
    }

    // Always enabled, whatever the arguments above say
    calculateDCGMetrics = true
    // Because ranking comparison is forced on, rowRankBasedRankingComparisonCombinedDF is always
    // built. The usability, reciprocal-rank and precision-recall steps depend on it.
    calculateRankingComparisonMetrics = true
    // The brick level is forced on, so the Brick rerank always exists; rankedGlobalLevel takes its
    // L1, L2 and brick names from those rows.
    calculateBrickLevelMetrics = true
    // Percentile precision-recall is forced on, so the shared AUC and precision-recall preparation
    // in doTransformations always runs.
    calculatePercentileRankBasedPrecisionRecallMetrics = true

    println("Finished reading arguments")
  }

  /**
   * Builds the output paths, then, unless skipTask is set, reads and cleans every input into the
   * shared fields. Several intermediate results are written to the scratch folder and read back;
   * this computes them once and cuts long query plans before they are reused.
   */
  override def load(): Unit = {

    // The random ten-character suffix gives each run its own scratch folder under the date and
    // row-size folder, so repeated or concurrent runs do not read each other's files.
    tempDir = baseDir + s"/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/temp/" + Random.alphanumeric.take(10).mkString
    // Output paths depend on the date, the products per row and timeStampSuffix, so runs that
    // differ in any of these write to separate trees.
    detailedMetricsPathPrefix = baseDir + s"/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/DetailedMetrics/" + timeStampSuffix
    summarizedMetricsPathPrefix = baseDir + s"/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/SummarizedMetrics/" + timeStampSuffix

    // Clears the scratch path before use; since the name is freshly random, there is normally
    // nothing to remove.
    HdfsUtils.delete(s"$tempDir")

    if (!skipTask) {

      // The products table's item id and similar-group level are renamed to product id and brick
      // id so they join with the ranking; distinct keeps one row per pair.
      productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).withColumnRenamed(ITEM_ID, PRODUCTID)
        .withColumnRenamed(SIMILAR_GROUP_LEVEL, BRICKID).select(PRODUCTID, BRICKID).distinct()
      // Drops rows without a product id and rows of other stores. The left join then adds brick
      // ids, and rows whose product has no brick id are removed, so every level has a brick to
      // group by.
      resultPLP = ParquetToDF.getDF(PLPRankingHistoryPath).where(col(PRODUCTID).isNotNull
        && lower(col("store")) === lit(store))
        .select(PRODUCTID, "prediction", "productrank", CLUSTERID, ALGORITHM)
        .join(productAttributes, Seq(PRODUCTID), "left")
        .where(col(BRICKID).isNotNull)
        .select(PRODUCTID, BRICKID, "prediction", "productrank", CLUSTERID, ALGORITHM)
      // Written and read back so the cleaned ranking is computed once. productrank is then cast to
      // integer so that ordering by it and bucketing it into rows are numeric.
      DFToParquet.putDF(tempDir+"/AdjustedPLPRanking", resultPLP)
      resultPLP = ParquetToDF.getDF(tempDir+"/AdjustedPLPRanking")
        .withColumn("productrank", col("productrank").cast(IntegerType))

      // Distinct algorithms of the ranking, persisted because two cross joins below broadcast
      // them. Mapping rows of algorithms missing from the ranking drop out through those joins.
      val allAlgoNames = resultPLP.select(ALGORITHM).distinct().persist

      // Brick id to L1, L2 and brick names. It is always read, although it is joined only when the
      // dated per-product source is off.
      brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
        .select(col(L1NAME),
          col(L2NAME),
          col(BRICKNAME),
          col(SIMILAR_GROUP_LEVEL).as(BRICKID))

      // Brick details taken from the ajio relevance files of the given date
      if (useBrickDetailsInferredFromAjioRelevanceFilesForDate) {
        // The dated per-product source is keyed by product, so ranked products missing from it get
        // null names at every level.
        ajioBrickDetails = ParquetToDF.getDF(HyperParams.PLPRecommendationConstants.AJIO_BRICK_DETAILS_LEGOS_PATH + s"/date=$dateWhenPLPRankingIsShown")
          .select(PRODUCTID,
            L1NAME,
            L2NAME,
            BRICKNAME)
      }

      // Products in the PLP ranking are taken as the live products
      liveProductsDF = resultPLP.select(PRODUCTID).distinct

      // Mapping saved with the ranking, reduced to distinct (algorithm, user, cluster) rows.
      userClusters = ParquetToDF.getDF(userClusterHistoryPath)
        .select(ALGORITHM, USERID, CLUSTERID).distinct()

      // Adds the singleton grouping, which places every mapped user in cluster0 under
      // singletonClusteringAlgoName. With the default name, users u1 and u2 yield (GLRGlobalPLP,
      // u1, cluster0) and (GLRGlobalPLP, u2, cluster0).
      if (createCluster0UserClustersDF){
        cluster0UserClustersDF = userClusters.select(USERID).distinct()
          .withColumn(CLUSTERID, lit("cluster0"))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
          .select(ALGORITHM, USERID, CLUSTERID)

        userClusters = UnionFunctions.union(userClusters, cluster0UserClustersDF)
          .select(ALGORITHM, USERID, CLUSTERID).distinct

        // Written partitioned by algorithm and cluster, then read back so the union is not
        // recomputed by each later join.
        DFToParquet.putDF(tempDir+"/AdjustedUserClusterMapping1", userClusters, Array(ALGORITHM, CLUSTERID))
        userClusters = ParquetToDF.getDF(tempDir+"/AdjustedUserClusterMapping1")
      }

      // Purchases of the window: checkout events whose purchase column is "new" (both compared
      // lower-cased), with non-null user, product and date, within the inclusive DateTime bounds,
      // and with positive quantity and relevance.
      interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull &&
          lower(col(EVENT)) === "checkout" &&
          lower(col("purchase")) === "new" &&
          col("DateTime") >= startTimeStamp &&
          col("DateTime") <= endTimeStamp)
        .where(col(QUANTITY) > 0 && col(relevancyCol) > 0)
        .select(USERID, PRODUCTID, QUANTITY, relevancyCol, INTERACTIONID)

      // Distinct buyers of the window, including buyers the mapping does not know.
      val allPurchasingUsers = interactionsDB.select(USERID).distinct()

      // Persisted because both the anti join and the cross join below read it.
      val allUsersInUCM = userClusters.select(USERID).distinct().persist

      // Buyers absent from the mapping get cluster0 under every ranked algorithm, so their
      // purchases still count. With algorithms A and B, an unmapped buyer u gets (A, u, cluster0)
      // and (B, u, cluster0).
      val allUsersNotInUCM = allPurchasingUsers.join(allUsersInUCM, Seq(USERID), "left_anti")
        .crossJoin(broadcast(allAlgoNames))
        .withColumn(CLUSTERID, lit("cluster0"))
        .select(ALGORITHM, USERID, CLUSTERID).distinct()

      // Every mapped user is crossed with every ranked algorithm. The left join keeps the user's
      // own cluster where the mapping has one and fills cluster0 where it has none for that
      // algorithm.
      var allKnownUsersAllKnownAlgoUserClusterMapping = allUsersInUCM.crossJoin(broadcast(allAlgoNames))
        .join(userClusters, Seq(USERID, ALGORITHM), "left")
        .na.fill("cluster0", Seq(CLUSTERID))
        .select(ALGORITHM, USERID, CLUSTERID).distinct()
      DFToParquet.putDF(tempDir+"/allKnownUsersAllKnownAlgoUserClusterMapping", allKnownUsersAllKnownAlgoUserClusterMapping, Array(ALGORITHM, CLUSTERID))
      allKnownUsersAllKnownAlgoUserClusterMapping = ParquetToDF.getDF(tempDir+"/allKnownUsersAllKnownAlgoUserClusterMapping")

      // Together, unmapped buyers and completed mapped users cover every buyer under every ranked
      // algorithm.
      userClusters = UnionFunctions.union(allUsersNotInUCM, allKnownUsersAllKnownAlgoUserClusterMapping)
        .select(ALGORITHM, USERID, CLUSTERID).distinct()
      DFToParquet.putDF(tempDir+"/AdjustedUserClusterMapping2", userClusters, Array(ALGORITHM, CLUSTERID))
      userClusters = ParquetToDF.getDF(tempDir+"/AdjustedUserClusterMapping2")

      // (algorithm, cluster) pairs that hold users but have no served ranking, found with a left
      // anti join. cluster0 pairs land here when the ranking has no cluster0 for that algorithm.
      val allUserClustersWithoutPLPRanking = userClusters.select(ALGORITHM, CLUSTERID).distinct
        .join(resultPLP.select(ALGORITHM, CLUSTERID).distinct, Seq(ALGORITHM, CLUSTERID), "left_anti")

      // Users are moved only when such pairs exist; the emptiness check itself runs a Spark job.
      if (!allUserClustersWithoutPLPRanking.rdd.isEmpty()){
        // For each algorithm, the ranked cluster id that sorts first as a string. Because the
        // order is textual, "cluster10" sorts before "cluster2".
        val lexicographicLowestClusterInPLPRanking = resultPLP.select(ALGORITHM, CLUSTERID).distinct
          .withColumn("lexicographicRank", row_number().over(Window.partitionBy(ALGORITHM).orderBy(CLUSTERID)))
          .where(col("lexicographicRank") === lit(1))

        // Users of unranked clusters take the first-sorting ranked cluster of their algorithm. If
        // algorithm A ranks only cluster1 and cluster2, its users in cluster0 move to cluster1.
        val userClustersToBeRenamed = userClusters.join(allUserClustersWithoutPLPRanking, Seq(ALGORITHM, CLUSTERID), "inner")
          .withColumnRenamed(CLUSTERID, "oldclusterid")
          .join(lexicographicLowestClusterInPLPRanking, Seq(ALGORITHM))
          .drop("oldclusterid")
          .select(ALGORITHM, USERID, CLUSTERID)

        // Users already in ranked clusters keep their cluster.
        val unchangedUserClusters = userClusters.join(allUserClustersWithoutPLPRanking, Seq(ALGORITHM, CLUSTERID), "left_anti")
          .select(ALGORITHM, USERID, CLUSTERID)

        // Merged back and deduplicated, so a user moved into a cluster they were already mapped to
        // appears once.
        userClusters = UnionFunctions.union(userClustersToBeRenamed, unchangedUserClusters)
          .select(ALGORITHM, USERID, CLUSTERID).distinct()
        DFToParquet.putDF(tempDir+"/AdjustedUserClusterMapping3", userClusters, Array(ALGORITHM, CLUSTERID))
        userClusters = ParquetToDF.getDF(tempDir+"/AdjustedUserClusterMapping3")

      }

      // Keeps only interactions on products present in the ranking and by users present in the
      // final mapping.
      interactionsDB = interactionsDB
        .join(liveProductsDF.select(PRODUCTID), Seq(PRODUCTID), "inner")
        .join(userClusters.select(USERID).distinct(), Seq(USERID), "inner")

      // Quantity and relevance are cast to double before summing, and each (user, product) becomes
      // one row. For example, two checkouts of 1 and 2 units worth 500 and 900 give Sales 2,
      // quantity 3.0 and relevance 1400.0.
      interactionsDB = interactionsDB
        .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
        .withColumn(relevancyCol, col(relevancyCol).cast(DoubleType))
        .where(col(QUANTITY) > 0 && col(relevancyCol) > 0)
        .groupBy(USERID, PRODUCTID)
        .agg(
          countDistinct(INTERACTIONID).as("Sales"),
          sum(QUANTITY).alias(QUANTITY),
          sum(relevancyCol).alias(relevancyCol)
        )

      // Written and read back so the aggregation runs once, although several metric blocks reuse
      // it.
      DFToParquet.putDF(tempDir+"/relevantInteractions", interactionsDB)
      interactionsDB = ParquetToDF.getDF(tempDir+"/relevantInteractions")

      // View-based mode only: builds per-cluster product views for the per-view measures.
      if (calculateMetricsRequiredByAjio){
        // Every ranked (algorithm, cluster) pair, persisted because the view join below uses it.
        val allAlgoClusterPairs = resultPLP.select(ALGORITHM, CLUSTERID).distinct().persist()

        allAlgoNames
          .where(col(ALGORITHM) =!= lit(singletonClusteringAlgoName))

        // Only the date, product, cluster id and daily PLP view columns of this data are used.
        gaCohortInteractions = ParquetToDF.getDF(Utils.gaClusterPathPLP)

        // Views of the evaluated date are summed per (product, cluster) and matched to ranked
        // pairs by cluster id alone, leaving out the singleton algorithm. The right join keeps
        // ranked pairs without views, with null product and views, and algorithms sharing a
        // cluster id get the same counts.
        gaCohortInteractions = gaCohortInteractions.where(col(DATE)===dateWhenPLPRankingIsShown)
          .groupBy(PRODUCTID, CLUSTERID)
          .agg(sum(PLPViewsPerDay).alias(PLPViewsPerDay))
          .join(allAlgoClusterPairs.where(col(ALGORITHM) =!= lit(singletonClusteringAlgoName)),
            Seq(CLUSTERID), "right")
          .select(ALGORITHM, CLUSTERID, PRODUCTID, PLPViewsPerDay).distinct.persist()

        // For the singleton algorithm's cluster0, each product's views are the sum over all rows
        // built above.
        val gaCohortInteractionsForSingletonClusteringAlgo = gaCohortInteractions.groupBy(PRODUCTID)
          .agg(sum(PLPViewsPerDay).alias(PLPViewsPerDay))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
          .withColumn(CLUSTERID, lit("cluster0"))
          .select(ALGORITHM, CLUSTERID, PRODUCTID, PLPViewsPerDay).distinct.persist()

        // Combined by position rather than by name; both sides select the same columns in the same
        // order.
        gaCohortInteractions = gaCohortInteractions.union(gaCohortInteractionsForSingletonClusteringAlgo)

        // Written and read back so later joins do not recompute the view aggregation.
        DFToParquet.putDF(tempDir+"/gaCohortInteractions", gaCohortInteractions)
        gaCohortInteractions = ParquetToDF.getDF(tempDir+"/gaCohortInteractions")
      }

      // Brand names are normalised to match the premium list: lower-cased; &, _, . and @ turned
      // into spaces; runs of spaces collapsed; spaces made hyphens; runs of hyphens collapsed.
      // "Tom & Jerry" becomes "tom-jerry". na.drop then removes rows with a null product or brand.
      productBrandMapping = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .selectExpr(s"$ITEM_ID as $PRODUCTID", s"$BRANDNAME")
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "&", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "_", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "\\.", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "@", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " +", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " ", "-"))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "-+", "-"))
        .distinct().na.drop

      // The premium list is normalised with the same steps so that brand joins line up; each
      // listed brand gets isPremiumBrand 1.
      premiumBrands = CSVToDF.getDF("/data/ecomm/ajio/metadata/premiumbrands.csv")
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "&", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "_", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "\\.", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "@", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " +", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " ", "-"))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "-+", "-"))
        .distinct()
        .withColumn("isPremiumBrand", lit(1))

    }
  }


  /**
    * This method is used to calculate metrics to measure inversions at different levels - Global, L1, L2 and brick
    *
    * @param df: A dataframe having columns related to products, product ranks, relevance values
    * @return inversions: A dataframe which has metrics related to inversions
    */
  def calculateInversionMetrics(df: DataFrame, relevancyColumn:String): DataFrame = {

    /*
      Calculate global rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var globalalgo: DataFrame = spark.emptyDataFrame
    // Global table: each product's position within its (algorithm, cluster) ranking, bucketed into
    // rows, plus the rows it would fill in the relevance-ideal order and in the reversed order.
    if(calculateGlobalLevelMetrics) {
      // globalrank renumbers productrank from 1 without gaps inside each (algorithm, cluster).
      // idealglobalrank orders by relevance, highest first, with ties in arbitrary order, and
      // worstglobalrank reverses the ideal order. With 5 products and 2 per row, ranks 1 to 5 give
      // rows 1, 1, 2, 2, 3, and the product ideal at rank 1 is worst at rank 5, row 3.
      globalalgo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ALGORITHM, relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("globalrank",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("globalrank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) // new column
        .withColumn("idealglobalrank",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealglobalrank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstglobalrank",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealglobalrank").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstglobalrank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }
    //inversions at global level
    var globalInversions: DataFrame = spark.emptyDataFrame
    // Global inversions need both the level flag and the inversion flag; the table above is built
    // whenever the level flag alone is set.
    if (calculateGlobalLevelMetrics) {
      if (calculateInversionMetrics) {
        // Compares products in pairs within each (algorithm, cluster), using the predicted, ideal
        // and worst row ranks with relevance. Its result carries numberOfInversions,
        // totalPossibleInversions and fractionOfInversions.
        val globalInversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        globalInversions = globalInversionsObj.calculate(globalalgo)
        // Reshaped into the common layout: the cluster becomes UserSegment and the category
        // columns unused at this level are "-", so all four levels can be unioned.
        globalInversions = globalInversions.withColumn("PLPLevel", lit("Global"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment")
          .withColumn("ProductGroup", lit("-")).withColumn("SubCategory", lit("-")).withColumn("MainCategory", lit("-"))
        // Fixes the column order shared by every level's inversion output.
        globalInversions = globalInversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)

        // Written to the scratch folder before cleanup is called. The combined result is later
        // read back from these files, not taken from this DataFrame.
        DFToParquet.putDF(s"$tempDir/globalInversions", globalInversions)
        globalInversionsObj.cleanup()
      }
    }

    /*
      Calculate brick level rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm, l1category, l2category, brick and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var brickalgo: DataFrame = spark.emptyDataFrame
    // Brick table: the same three ranks as at Global level, renumbered within each (algorithm, L1,
    // L2, brick, cluster), so a product's row is its row inside its own brick listing.
    if(calculateBrickLevelMetrics){
      // The ideal and worst windows use the same partition as the predicted one, so all three
      // ranks of a product count positions within the same brick listing.
      brickalgo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.L1NAME,
          STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.ALGORITHM, relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("rankwithinbrick",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
                STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("rankwithinbrick") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column
        .withColumn("idealrankwithinbrick",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
                STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealrankwithinbrick") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstrankwithinbrick",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
                STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealrankwithinbrick").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstrankwithinbrick") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }

    /*
      Calculate L1 level rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm, l1Category and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var l1algo: DataFrame = spark.emptyDataFrame
    // L1 table: ranks renumbered within each (algorithm, L1, cluster). Products with a null L1
    // name share one partition.
    if (calculateL1LevelMetrics) {
      // Renumbering here means a product's row reflects its place among products of the same main
      // category, not its place in the full listing.
      l1algo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.ALGORITHM,
          relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("rankwithinL1level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("rankwithinL1level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column
        .withColumn("idealrankwithinL1level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealrankwithinL1level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstrankwithinL1level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealrankwithinL1level").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstrankwithinL1level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }

    /*
      Calculate L2 level rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm, l1Category, l2Category and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var l2algo: DataFrame = spark.emptyDataFrame
    // L2 table: ranks renumbered within each (algorithm, L1, L2, cluster).
    if (calculateL2LevelMetrics){
      l2algo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
          STANDARD_COL_NAMES.ALGORITHM, relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("rankwithinL2level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("rankwithinL2level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column
        .withColumn("idealrankwithinL2level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealrankwithinL2level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstrankwithinL2level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealrankwithinL2level").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstrankwithinL2level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }

    //inversions at an L1 level
    var l1Inversions: DataFrame = spark.emptyDataFrame
    var l2Inversions: DataFrame = spark.emptyDataFrame
    var brickInversions: DataFrame = spark.emptyDataFrame

    // The L1, L2 and brick inversions each depend on their own level flag and on the inversion
    // flag, and each reads the table built above for its level.
    if (calculateInversionMetrics) {

      if(calculateL1LevelMetrics) {
        // Groups add the L1 name to algorithm and cluster, so each main-category listing of a
        // cluster is scored on its own.
        val l1InversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        l1Inversions = l1InversionsObj.calculate(l1algo)
        // The L1 name becomes MainCategory, and SubCategory and ProductGroup are "-".
        l1Inversions = l1Inversions.withColumn("PLPLevel", lit("L1"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment")
          .withColumn("SubCategory", lit("-")).withColumn("ProductGroup", lit("-")).withColumnRenamed(STANDARD_COL_NAMES.L1NAME, "MainCategory")
        l1Inversions = l1Inversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)
        // Written before cleanup, so the combined result can read it back.
        DFToParquet.putDF(s"$tempDir/l1Inversions", l1Inversions)
        l1InversionsObj.cleanup()
      }

      //inversions at an L2 level
      if(calculateL2LevelMetrics){
        // Groups by algorithm, L1, L2 and cluster, so each subcategory listing is scored on its
        // own.
        val l2InversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        l2Inversions = l2InversionsObj.calculate(l2algo)
        // L1 and L2 names become MainCategory and SubCategory, and ProductGroup is "-".
        l2Inversions = l2Inversions.withColumn("PLPLevel", lit("L2"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment")
          .withColumn("ProductGroup", lit("-"))
          .withColumnRenamed(STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(STANDARD_COL_NAMES.L1NAME, "MainCategory")
        l2Inversions = l2Inversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)
        DFToParquet.putDF(s"$tempDir/l2Inversions", l2Inversions)
        l2InversionsObj.cleanup()
      }

      //inversions at a brick level
      if (calculateBrickLevelMetrics) {
        // Groups by algorithm, L1, L2, brick and cluster, the finest level.
        val brickInversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        brickInversions = brickInversionsObj.calculate(brickalgo)
        // All three names are kept, as MainCategory, SubCategory and ProductGroup.
        brickInversions = brickInversions.withColumn("PLPLevel", lit("Brick"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment").withColumnRenamed(STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
          .withColumnRenamed(STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(STANDARD_COL_NAMES.L1NAME, "MainCategory")
        brickInversions = brickInversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)
        DFToParquet.putDF(s"$tempDir/brickInversions", brickInversions)
        brickInversionsObj.cleanup()
      }
    }

    //aggregate the inversions at different levels into one dataframe
    if(calculateInversionMetrics) {

      // Each enabled level is read back from its file; a disabled level contributes
      // spark.emptyDataFrame to the union.
      globalInversions = if(calculateGlobalLevelMetrics) ParquetToDF.getDF(s"$tempDir/globalInversions") else spark.emptyDataFrame
      l1Inversions = if(calculateL1LevelMetrics) ParquetToDF.getDF(s"$tempDir/l1Inversions") else spark.emptyDataFrame
      l2Inversions = if (calculateL2LevelMetrics) ParquetToDF.getDF(s"$tempDir/l2Inversions") else spark.emptyDataFrame
      brickInversions = if(calculateBrickLevelMetrics) ParquetToDF.getDF(s"$tempDir/brickInversions") else spark.emptyDataFrame
    }

    // Empty when the inversion flag is off; otherwise the rows of all enabled levels, in the
    // common column order.
    val inversions = if(calculateInversionMetrics) UnionFunctions.union(globalInversions, l1Inversions, l2Inversions, brickInversions) else spark.emptyDataFrame
    inversions
  }


  /**
   * Builds every metric table from the fields load prepared, in this order: level reranks,
   * interactions tagged with clusters, view measures, clustering metrics, importance weights,
   * inversions, ranking comparison with correlation and DCG, usability, reciprocal rank, then AUC
   * and precision-recall. Later blocks read fields set by earlier ones, and nothing runs when
   * skipTask is set.
   */
  override def doTransformations(): Unit = {

    if (!skipTask) {
      // Ranking rows with L1, L2 and brick names from the chosen source, dropping brick id after
      // the join; products missing from the source get null names. The result is persisted because
      // the four reranks below read it.
      val resultPLPWithBrickDetails =
        if (useBrickDetailsInferredFromAjioRelevanceFilesForDate)
          resultPLP.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "productrank")
            .join(ajioBrickDetails, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
            .drop(Constants.STANDARD_COL_NAMES.BRICKID)
            .persist(StorageLevel.MEMORY_AND_DISK)
        else
          resultPLP.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "productrank")
            .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
            .drop(Constants.STANDARD_COL_NAMES.BRICKID)
            .persist(StorageLevel.MEMORY_AND_DISK)

      //Re-rank resultPLPWithBrickDetails at global, L1, L2 and Brick levels and store the result
      val resultPLPRerankedAtGlobalLevel = if(calculateGlobalLevelMetrics) {
        // Global rerank: the predicted rank is renumbered 1..n by productrank in each (algorithm,
        // cluster) and bucketed into rows, with all three names set to "-". At each other level,
        // names at or above that level stay real and those below become "-".
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("Global")).
          withColumn(Constants.STANDARD_COL_NAMES.L1NAME, lit("-")).
          withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
          withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
      } else spark.emptyDataFrame

      // L1 rerank: numbering restarts within each L1 name of an (algorithm, cluster). Shoes at
      // productranks 3, 7 and 12 in a cluster become L1 ranks 1, 2 and 3, which is rows 1, 1 and 2
      // with 2 per row.
      val resultPLPRerankedAtL1Level = if(calculateL1LevelMetrics) {
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("L1")).
          withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
          withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
      } else spark.emptyDataFrame

      // L2 rerank: numbering restarts within each (L1, L2) pair, and only the brick name becomes
      // "-".
      val resultPLPRerankedAtL2Level = if(calculateL2LevelMetrics) {
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("L2")).
          withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
      } else spark.emptyDataFrame

      // Brick rerank: numbering restarts within each brick, and all names stay real.
      val resultPLPRerankedAtBrickLevel = if(calculateBrickLevelMetrics) {
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("Brick"))
      } else spark.emptyDataFrame

      // All levels stacked and persisted; each product appears once per enabled level, tagged by
      // PLPLevel. The ranking comparison later joins on level, keys and names to pick the right
      // predicted rank.
      val resultPLPWithBrickDetailsRerankedAtAllLevels = UnionFunctions.union(resultPLPRerankedAtGlobalLevel, resultPLPRerankedAtL1Level, resultPLPRerankedAtL2Level, resultPLPRerankedAtBrickLevel).persist(StorageLevel.MEMORY_AND_DISK)

      // This rerank table is written under the base output folder, outside the dated evaluation
      // tree.
      DFToParquet.putDF(s"$baseDir/output/plp/resultPLPWithBrickDetailsRerankedAtAllLevels", resultPLPWithBrickDetailsRerankedAtAllLevels)

      // The right join on user keeps every interaction. Since the mapping covers every buyer, each
      // interaction repeats once per algorithm with that algorithm's cluster.
      allSegmentsInteractionsWithUserClusterInfo =
        userClusters.join(interactionsDB, Seq(Constants.STANDARD_COL_NAMES.USERID), "right")

      // Written and read back because the clustering, revenue, ranking and reciprocal-rank blocks
      // all start from it.
      DFToParquet.putDF(s"$tempDir/allSegmentsInteractionsWithUserClusterInfo", allSegmentsInteractionsWithUserClusterInfo)
      allSegmentsInteractionsWithUserClusterInfo = ParquetToDF.getDF(s"$tempDir/allSegmentsInteractionsWithUserClusterInfo")

      // Per (algorithm, cluster, product) sums of Sales, quantity and relevance, the same unit at
      // which views are recorded.
      if(calculateMetricsRequiredByAjio) {
        allSegmentsAggregatedProductInteractions = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID).
          agg(
            sum("Sales").alias("Sales"),
            sum(Constants.STANDARD_COL_NAMES.QUANTITY).alias(Constants.STANDARD_COL_NAMES.QUANTITY),
            sum(relevancyCol).alias(relevancyCol)
          )

        // Left join with views. Per-view measures are 0 when views are missing or zero, while
        // view-weighted measures are null when views are missing. Sales 3 with 150 views give
        // SalesPerView 0.02 and, with power 1, SalesMulView 450.
        allSegmentsAggregatedProductInteractions = allSegmentsAggregatedProductInteractions.
          join(gaCohortInteractions, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          withColumn("SalesPerView", when(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay) > 0, col("Sales") / col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay)).otherwise(0)).
          withColumn("RevenuePerView", when(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay) > 0, col(relevancyCol) / col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay)).otherwise(0)).
          withColumn("SalesMulView", col("Sales") * pow(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay), lit(viewsraisedpower))).
          withColumn("RevenueMulView", col(relevancyCol) * pow(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay), lit(viewsraisedpower)))
      }

      // Clustering quality: how spread each product's buyers are over clusters, how evenly buyers
      // fill the clusters, and how alike buyers are within and across clusters.
      if (calculateClusteringRelatedMetrics) {
        // Distinct buyers of each product in each cluster of an algorithm.
        val purchasingUsersPerProductPerCluster =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersPerCluster"))

        // Distinct buyers of each product across all clusters of the algorithm.
        val purchasingUsersPerProductAcrossAllClusters =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersAcrossAllClusters"))

        // Share of a product's buyers in each cluster and its term -p·log2(p). If 3 of 4 buyers
        // sit in one cluster and 1 in another, p is 0.75 and 0.25, the terms are about 0.311 and
        // 0.5, and the product's entropy is about 0.811.
        val purchasingUsersPerProduct =
          purchasingUsersPerProductPerCluster.
            join(purchasingUsersPerProductAcrossAllClusters, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
            na.fill(value = 0, cols = Seq("numUsersPerCluster", "numUsersAcrossAllClusters")).
            withColumn("purchasingUserFraction", when(col("numUsersAcrossAllClusters") > 0, col("numUsersPerCluster") / col("numUsersAcrossAllClusters")).otherwise(lit(0))).
            withColumn("ShanonEntropyTerm", when(col("purchasingUserFraction") > 0, lit(-1.0) * col("purchasingUserFraction") * log(2.0, "purchasingUserFraction")).otherwise(lit(0)))

        // The maximum entropy of an algorithm is log2 of its number of ranked clusters: 4 clusters
        // give 2, and a single cluster gives 0.
        val numClustersPerAlgo = resultPLP.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(countDistinct("clusterid").alias("totalNumClusters")).
          withColumn("maxEntropyPerProduct", lit(-1.0) * log(2.0, lit(1.0) / col("totalNumClusters")))

        // Each product's relevance per algorithm, summed over its buyers' tagged interactions.
        val productAlgoLevelBookedRevenueDF = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID).
          agg(sum(col(relevancyCol)).as("productAlgoLevel" + relevancyCol))

        // Single-file CSV copy written to the scratch folder and removed with it at the end of
        // save.
        DFToCSV.putDF(s"$tempDir/productAlgoLevelBookedRevenueDF", productAlgoLevelBookedRevenueDF.repartition(1), header = true)

        // Total relevance per algorithm, the denominator of ProductWeight.
        val algoLevelBookedRevenueDF = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum(col(relevancyCol)).as("algoLevel" + relevancyCol))

        DFToCSV.putDF(s"$tempDir/algoLevelBookedRevenueDF", algoLevelBookedRevenueDF.repartition(1), header = true)

        // ProductWeight is the product's share of the algorithm's relevance, so 200 of 1000 gives
        // 0.2; the weights of one algorithm sum to 1.
        val productLeveWeightDF = productAlgoLevelBookedRevenueDF.
          join(broadcast(algoLevelBookedRevenueDF), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
          withColumn("ProductWeight", col("productAlgoLevel" + relevancyCol) / col("algoLevel" + relevancyCol))

        DFToCSV.putDF(s"$tempDir/productLeveWeightDF", productLeveWeightDF.repartition(1), header = true)

        // Product entropies are weighted by ProductWeight (missing weights count as 0) and summed
        // per algorithm, giving a relevance-weighted mean entropy. A mean of 0.5 with 4 clusters
        // (maximum 2) scores 0.75, and a single cluster always scores 1.
        val productLevelEntropyDF =
          purchasingUsersPerProduct.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID).
            agg(sum("ShanonEntropyTerm").alias("ShanonEntropyPerProduct")).
            join(productLeveWeightDF.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID, "ProductWeight"), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
            na.fill(0, Seq("ProductWeight")).
            withColumn("WeightedShanonEntropyPerProduct", col("ShanonEntropyPerProduct") * col("ProductWeight")).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(
              sum("WeightedShanonEntropyPerProduct").alias("AvgShanonEntropyPerProduct"),
              sum("ProductWeight").alias("SumProductWeight")
            ).
            join(numClustersPerAlgo, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            //score is 1 minus the weighted average product entropy relative to the maximum possible entropy
            withColumn("NormalizedEntropyScore", when(col("maxEntropyPerProduct") > 0, lit(1) - (col("AvgShanonEntropyPerProduct") / col("maxEntropyPerProduct"))).otherwise(lit(1))).
            withColumnRenamed("AvgShanonEntropyPerProduct", "ProductLevelAvgShanonEntropy").
            withColumnRenamed("maxEntropyPerProduct", "ProductLevelMaxEntropy").
            withColumnRenamed("NormalizedEntropyScore", "ProductLevelNormalizedEntropyScore")

        // Distinct buyers per cluster and per algorithm, used for how evenly buyers spread over
        // clusters.
        val purchasingUsersPerCluster =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersPerCluster"))

        val purchasingUsersAcrossAllClusters =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersAcrossAllClusters"))

        // Each cluster's share of the algorithm's buyers and its -p·log2(p) term; a zero share
        // contributes 0.
        val purchasingUsersDistribution =
          purchasingUsersPerCluster.
            join(purchasingUsersAcrossAllClusters, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            na.fill(value = 0, cols = Seq("numUsersPerCluster", "numUsersAcrossAllClusters")).
            withColumn("purchasingUserFraction", when(col("numUsersAcrossAllClusters") > 0, col("numUsersPerCluster") / col("numUsersAcrossAllClusters")).otherwise(lit(0))).
            withColumn("ShanonEntropyTerm", when(col("purchasingUserFraction") > 0, lit(-1.0) * col("purchasingUserFraction") * log(2.0, "purchasingUserFraction")).otherwise(lit(0)))

        val numClustersPerAlgorithm = resultPLP.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(countDistinct("clusterid").alias("totalNumClusters")).
          withColumn("maxEntropy", lit(-1.0) * log(2.0, lit(1.0) / col("totalNumClusters")))

        // The cluster-level score is entropy divided by the maximum, so 1 means evenly filled
        // clusters: 4 clusters holding a quarter of the buyers each give entropy 2 and score 1. A
        // single cluster scores 0.
        val clusterLevelEntropyDF =
          purchasingUsersDistribution.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(sum("ShanonEntropyTerm").alias("ShanonEntropyPerCluster")).
            join(numClustersPerAlgorithm, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            withColumn("NormalizedEntropyScore", when(col("maxEntropy") > 0, col("ShanonEntropyPerCluster") / col("maxEntropy")).otherwise(lit(0))).
            withColumnRenamed("ShanonEntropyPerCluster", "ClusterLevelShanonEntropy").
            withColumnRenamed("maxEntropy", "ClusterLevelMaxEntropy").
            withColumnRenamed("NormalizedEntropyScore", "ClusterLevelNormalizedEntropyScore")

        // Product and cluster scores are joined on algorithm and cluster count and multiplied, so
        // a high combined score needs both concentrated product buyers and evenly filled clusters.
        val entropyDF =
          productLevelEntropyDF.
            join(clusterLevelEntropyDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM,"totalNumClusters")).
            withColumn("CombinedEntropyScore",col("ProductLevelNormalizedEntropyScore") * col("ClusterLevelNormalizedEntropyScore"))

        // Written immediately as a single CSV; save reads it back to build the collated summary.
        DFToCSV.putDF(s"$summarizedMetricsPathPrefix/ClusteringRelatedMetrics/entropyDF", entropyDF.repartition(1), header = true)

        // Distinct (product, user) purchase pairs, not tagged by algorithm, so similarities are
        // computed once and attached to clusters afterwards.
        val allPurchaseInteractionsDF = interactionsDB.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID).distinct

        // The self-join on product pairs every two buyers of the same product, in both orders and
        // including each buyer with itself. It grows with the square of a product's buyer count,
        // so it is written and read back before the two aggregations.
        var userItemDF = allPurchaseInteractionsDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U1").
          join(allPurchaseInteractionsDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U2"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")

        DFToParquet.putDF(s"$tempDir/userItemDF", userItemDF)
        userItemDF = ParquetToDF.getDF(s"$tempDir/userItemDF")

        // Number of distinct products each ordered pair of users both bought.
        var commonItemsDF = userItemDF.groupBy("U1", "U2").agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("numCommonDistinctProductsPurchased"))
        DFToParquet.putDF(s"$tempDir/commonItemsDF", commonItemsDF)

        // Distinct products per user; U1 covers every buyer because each buyer is paired with
        // themselves.
        var totalItemsDF = userItemDF.groupBy("U1").agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("totalDistinctProductsPurchased"))
        DFToParquet.putDF(s"$tempDir/totalItemsDF", totalItemsDF)

        totalItemsDF = ParquetToDF.getDF(s"$tempDir/totalItemsDF")
        commonItemsDF = ParquetToDF.getDF(s"$tempDir/commonItemsDF")

        // Jaccard similarity of two users' product sets, common products over the size of their
        // union. Users with 3 and 4 products sharing 2 score 2/(3+4-2) = 0.4.
        var similarityDF = commonItemsDF.
          join(totalItemsDF, Seq("U1"), "inner")
          .withColumnRenamed("totalDistinctProductsPurchased", "totalDistinctProductsPurchasedByU1").
          join(totalItemsDF.withColumnRenamed("U1", "U2").withColumnRenamed("totalDistinctProductsPurchased", "totalDistinctProductsPurchasedByU2"), Seq("U2"), "inner").
          withColumn("similarity", col("numCommonDistinctProductsPurchased") / (col("totalDistinctProductsPurchasedByU1") + col("totalDistinctProductsPurchasedByU2") - col("numCommonDistinctProductsPurchased"))).
          select("U1", "U2", "similarity").
          distinct

        DFToParquet.putDF(s"$tempDir/similarityDF", similarityDF)
        similarityDF = ParquetToDF.getDF(s"$tempDir/similarityDF")

        // Each pair gets the first user's cluster under every algorithm.
        val similarityDF1WithUserClusterInfo =
          similarityDF.join(userClusters.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U1")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "C1"), Seq("U1"), "inner")

        // Joining on algorithm and the second user gives every pair row both users' clusters under
        // the same algorithm.
        var allPurchasingUserPairsSimilarityDF = similarityDF1WithUserClusterInfo.join(userClusters.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U2")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "C2"), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, "U2"), "inner")

        DFToParquet.putDF(s"$tempDir/allPurchasingUserPairsSimilarityDF", allPurchasingUserPairsSimilarityDF)
        allPurchasingUserPairsSimilarityDF = ParquetToDF.getDF(s"$tempDir/allPurchasingUserPairsSimilarityDF")

        // Sum of similarities over pairs whose users share a cluster.
        val averageWithinClusterSimilarityDF =
          allPurchasingUserPairsSimilarityDF.
            where(col("C1") === col("C2")).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "C1").
            agg(sum("similarity").alias("TotalUserSimilarityWithinClusters")).
            withColumnRenamed("C1", Constants.STANDARD_COL_NAMES.CLUSTERID)

        // The average within-cluster similarity divides that sum by n·n-n, the number of ordered
        // pairs of distinct buyers in the cluster (3 buyers give 6). Clusters without buyers score
        // 0.
        val finalWithinClusterSimilarityDF = averageWithinClusterSimilarityDF.join(purchasingUsersDistribution.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "purchasingUserFraction", "numUsersPerCluster", "numUsersAcrossAllClusters").
          withColumnRenamed("numUsersPerCluster", "numPurchasingUsersPerCluster").withColumnRenamed("numUsersAcrossAllClusters", "numPurchasingUsersAcrossAllClusters"),
          Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0, Seq("purchasingUserFraction", "numPurchasingUsersPerCluster")).
          withColumn("AverageUserSimilarityWithinClusters", when(col("numPurchasingUsersPerCluster") === lit(0), 0).otherwise(col("TotalUserSimilarityWithinClusters") / (col("numPurchasingUsersPerCluster") * col("numPurchasingUsersPerCluster") - col("numPurchasingUsersPerCluster"))))

        DFToCSV.putDF(s"$detailedMetricsPathPrefix/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF", finalWithinClusterSimilarityDF.repartition(1), header = true)

        // Per algorithm, cluster averages are weighted by each cluster's buyer share; when every
        // cluster appears, the shares sum to 1, so TotalWeight is 1.
        val finalWithinClusterSimilaritySummarizedDF1 = finalWithinClusterSimilarityDF.
          withColumn("WeightedSumOfSimilarity", col("AverageUserSimilarityWithinClusters") * col("purchasingUserFraction")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(
            sum("WeightedSumOfSimilarity").alias("WeightedSumOfSimilarity"),
            sum("purchasingUserFraction").alias("TotalWeight")
          ).withColumn("AverageUserSimilarityWithinClusters", col("WeightedSumOfSimilarity") / col("TotalWeight"))

        // Same weighting without cluster0; algorithms with nothing left get -1 through the fill
        // after the join below.
        val finalWithinClusterSimilaritySummarizedDF2 = finalWithinClusterSimilarityDF.
          where(col(Constants.STANDARD_COL_NAMES.CLUSTERID) =!= lit("cluster0")).
          withColumn("WeightedSumOfSimilarity", col("AverageUserSimilarityWithinClusters") * col("purchasingUserFraction")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(
            sum("WeightedSumOfSimilarity").alias("WeightedSumOfSimilarity"),
            sum("purchasingUserFraction").alias("TotalWeight")
          ).withColumn("AverageUserSimilarityWithinClustersExcludingCluster0", col("WeightedSumOfSimilarity") / col("TotalWeight"))

        // One row per algorithm with the weighted within-cluster similarity, both with and without
        // cluster0.
        val finalWithinClusterSimilaritySummarizedDF =
          finalWithinClusterSimilaritySummarizedDF1.select(Constants.STANDARD_COL_NAMES.ALGORITHM, "AverageUserSimilarityWithinClusters").join(
            finalWithinClusterSimilaritySummarizedDF2.select(Constants.STANDARD_COL_NAMES.ALGORITHM, "AverageUserSimilarityWithinClustersExcludingCluster0"), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left"
          ).na.fill(-1, Seq("AverageUserSimilarityWithinClustersExcludingCluster0"))

        DFToCSV.putDF(s"$summarizedMetricsPathPrefix/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF", finalWithinClusterSimilaritySummarizedDF.repartition(1), header = true)

        // For each ordered pair of different clusters, summed similarity is divided by the product
        // of their buyer counts; clusters of 3 and 5 buyers allow 15 pairs. Pairs with a zero
        // product score 0.
        val averageAcrossClusterSimilarityDF =
          allPurchasingUserPairsSimilarityDF.
            where(col("C1") =!= col("C2")).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "C1", "C2").
            agg(sum("similarity").alias("TotalUserSimilarityAcrossClusters")).
            withColumnRenamed("C1", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_1").
            withColumnRenamed("C2", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_2").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_2").
            withColumn("MaxPossibleUserPairs", col("numUsersPerCluster_1") * col("numUsersPerCluster_2")).
            withColumn("AverageUserSimilarityAcrossClusters", when(col("MaxPossibleUserPairs") === lit(0), 0).otherwise(col("TotalUserSimilarityAcrossClusters") / col("MaxPossibleUserPairs")))

        // Same computation limited to cluster pairs where neither side is cluster0.
        val averageAcrossClusterSimilarityDFExcludingCluster0 =
          allPurchasingUserPairsSimilarityDF.
            where(col("C1") =!= col("C2") && (col("C1") =!= lit("cluster0") && col("C2") =!= lit("cluster0"))).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "C1", "C2").
            agg(sum("similarity").alias("TotalUserSimilarityAcrossClustersExcludingCluster0")).
            withColumnRenamed("C1", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_1").
            withColumnRenamed("C2", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_2").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_2").
            withColumn("MaxPossibleUserPairs", col("numUsersPerCluster_1") * col("numUsersPerCluster_2")).
            withColumn("AverageUserSimilarityAcrossClustersExcludingCluster0", when(col("MaxPossibleUserPairs") === lit(0), 0).otherwise(col("TotalUserSimilarityAcrossClustersExcludingCluster0") / col("MaxPossibleUserPairs")))

        // Values excluding cluster0 are attached per cluster pair; pairs involving cluster0 get
        // -1.
        val finalAcrossClusterSimilarityDF =
          averageAcrossClusterSimilarityDF.
            select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1", Constants.STANDARD_COL_NAMES.CLUSTERID+"_2", "AverageUserSimilarityAcrossClusters", "numUsersPerCluster_1", "numUsersPerCluster_2", "MaxPossibleUserPairs").
            join(averageAcrossClusterSimilarityDFExcludingCluster0
              .select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1", Constants.STANDARD_COL_NAMES.CLUSTERID+"_2", "AverageUserSimilarityAcrossClustersExcludingCluster0")
              , Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1", Constants.STANDARD_COL_NAMES.CLUSTERID+"_2"), "left").
            na.fill(-1, Seq("AverageUserSimilarityAcrossClustersExcludingCluster0"))

        DFToCSV.putDF(s"$detailedMetricsPathPrefix/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF", finalAcrossClusterSimilarityDF.repartition(1), header = true)

        // Total possible cross-cluster user pairs per algorithm, used as the denominator of each
        // pair's weight.
        val totalPossiblePairsAtAlgoLevel = averageAcrossClusterSimilarityDF.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum("MaxPossibleUserPairs").alias("TotalPossibleUserPairs"))

        // Each cluster pair is weighted by its share of the algorithm's possible cross-cluster
        // pairs, so larger cluster pairs count more; the weights sum to 1 per algorithm.
        val averageAcrossClusterSimilaritySummarizedDF = averageAcrossClusterSimilarityDF.join(totalPossiblePairsAtAlgoLevel, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM)).
          withColumn("Weight", col("MaxPossibleUserPairs") / col("TotalPossibleUserPairs")).
          withColumn("WeightedAverageUserSimilarityAcrossClusters", col("AverageUserSimilarityAcrossClusters") * col("Weight")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).agg(
          sum("Weight").alias("TotalWeight"),
          sum("WeightedAverageUserSimilarityAcrossClusters").alias("WeightedAverageUserSimilarityAcrossClusters"))

        // Pair totals again, without cluster0, for the second weighting.
        val totalPossiblePairsAtAlgoLevelExcludingCluster0 = averageAcrossClusterSimilarityDFExcludingCluster0.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum("MaxPossibleUserPairs").alias("TotalPossibleUserPairsExcludingCluster0"))

        // Weighted average across clusters, computed only over cluster pairs without cluster0.
        val averageAcrossClusterSimilaritySummarizedDFExcludingCluster0 = averageAcrossClusterSimilarityDFExcludingCluster0.join(totalPossiblePairsAtAlgoLevelExcludingCluster0, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM)).
          withColumn("Weight", col("MaxPossibleUserPairs") / col("TotalPossibleUserPairsExcludingCluster0")).
          withColumn("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0", col("AverageUserSimilarityAcrossClustersExcludingCluster0") * col("Weight")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum("Weight").alias("TotalWeight"),
            sum("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0").alias("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0"))

        // Algorithms without any cross-cluster pairs free of cluster0 get -1 in the joined
        // columns.
        val finalAcrossClusterSimilaritySummarizedDF =
          averageAcrossClusterSimilaritySummarizedDF.withColumnRenamed("TotalWeight", "TotalWeight1").
            join(averageAcrossClusterSimilaritySummarizedDFExcludingCluster0.withColumnRenamed("TotalWeight", "TotalWeight2"),
              Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            na.fill(-1, Seq("TotalWeight1", "WeightedAverageUserSimilarityAcrossClusters", "TotalWeight2", "WeightedAverageUserSimilarityAcrossClustersExcludingCluster0"))

        // Written immediately; save reads it back and joins it only when it has rows.
        DFToCSV.putDF(s"$summarizedMetricsPathPrefix/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF", finalAcrossClusterSimilaritySummarizedDF.repartition(1), header = true)
      }
      //-------END: CLUSTERING-RELATED METRICS--------------------------------//
      val allSegmentsRevenue = allSegmentsInteractionsWithUserClusterInfo.
        groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .agg(sum(col(relevancyCol)).as(relevancyCol))

      //This DF will be used for calculating inversions and aggregated metrics
      val allUserSegmentsPLPWithRevenueAndBrickDetails =
      // Ranking rows with each product's relevance within its (algorithm, cluster), 0 when no
      // buyer of that cluster bought it, plus level names from the chosen source. This feeds both
      // the inversions and the relevance totals.
      if(useBrickDetailsInferredFromAjioRelevanceFilesForDate)
        resultPLP.join(allSegmentsRevenue, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          na.fill(value = 0, cols = Seq(relevancyCol)).
          join(ajioBrickDetails, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          drop(Constants.STANDARD_COL_NAMES.BRICKID).
          persist(StorageLevel.MEMORY_AND_DISK)
      else
        resultPLP.join(allSegmentsRevenue, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          na.fill(value = 0, cols = Seq(relevancyCol)).
          join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left").
          drop(Constants.STANDARD_COL_NAMES.BRICKID).
          persist(StorageLevel.MEMORY_AND_DISK)

      // Relevance totals per brick group of each (algorithm, cluster), tagged Brick. The L1, L2
      // and Global tables below group by fewer names and fill the rest with "-", matching the keys
      // of the inversion and correlation rows.
      val bookedRevenueByBrickDF =
        if(calculateBrickLevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory","SubCategory","ProductGroup").
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("Brick"))
        else spark.emptyDataFrame

      // L2 totals group by the L1 and L2 names; ProductGroup is "-".
      val bookedRevenueByL2DF =
        if(calculateL2LevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory","SubCategory").
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("L2")).
            withColumn("ProductGroup",lit("-"))
        else spark.emptyDataFrame

      // L1 totals group by the L1 name only.
      val bookedRevenueByL1DF =
        if (calculateL1LevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory").
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("L1")).
            withColumn("ProductGroup",lit("-")).
            withColumn("SubCategory",lit("-"))
        else spark.emptyDataFrame

      // Global totals per (algorithm, cluster), with all three names "-".
      val bookedRevenueByGlobalDF =
        if (calculateGlobalLevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("Global")).
            withColumn("ProductGroup",lit("-")).
            withColumn("SubCategory",lit("-")).
            withColumn("MainCategory",lit("-"))
        else spark.emptyDataFrame

      // One table of group totals for all enabled levels, joined below with the algorithm and
      // cluster totals.
      bookedRevenueByGroupDF = UnionFunctions.union(bookedRevenueByGlobalDF, bookedRevenueByL1DF, bookedRevenueByL2DF, bookedRevenueByBrickDF)

      // Relevance total per algorithm over all clusters and products of the ranking.
      val bookedRevenueByAlgoDF = allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
        groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
        agg(sum(relevancyCol).as("AlgoLevelTotal" + relevancyCol))

      // A group's importance weight is its relevance divided by the algorithm total, or 0 when
      // that total is not positive; a brick with 200 in an algorithm totalling 1000 weighs 0.2.
      // The groups of one level sum to 1 per algorithm when counted over all clusters.
      bookedRevenueByAlgoDFWithImportanceWeights = bookedRevenueByAlgoDF.join(bookedRevenueByGroupDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "right").
        withColumn("ImportanceWeight", when(col("AlgoLevelTotal" + relevancyCol) > 0, col("total" + relevancyCol) / col("AlgoLevelTotal" + relevancyCol)).otherwise(0)).persist(StorageLevel.MEMORY_AND_DISK)

      // Written as CSV and read back, so the joins below use that copy.
      DFToCSV.putDF(s"$detailedMetricsPathPrefix/ImportanceWeights/AlgoLevel", bookedRevenueByAlgoDFWithImportanceWeights.repartition(1), header = true)
      bookedRevenueByAlgoDFWithImportanceWeights = CSVToDF.getDF(s"$detailedMetricsPathPrefix/ImportanceWeights/AlgoLevel")

      // Relevance total per (algorithm, cluster), the denominator of the cluster-level weights.
      val bookedRevenueByClusterAndAlgoDF = allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
        groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
        .agg(sum(relevancyCol).as("ClusterAlgoLevelTotal" + relevancyCol))

      // The cluster variant divides by the (algorithm, cluster) total, so the groups of one level
      // sum to 1 within each cluster that has a positive total.
      bookedRevenueByClusterAndAlgoDFWithImportanceWeights = bookedRevenueByClusterAndAlgoDF.join(bookedRevenueByGroupDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "right").
        withColumn("ImportanceWeight", when(col("ClusterAlgoLevelTotal" + relevancyCol) > 0, col("total" + relevancyCol) / col("ClusterAlgoLevelTotal" + relevancyCol)).otherwise(0)).persist(StorageLevel.MEMORY_AND_DISK)
      DFToCSV.putDF(s"$detailedMetricsPathPrefix/ImportanceWeights/ClusterLevel", bookedRevenueByClusterAndAlgoDFWithImportanceWeights.repartition(1), header = true)
      bookedRevenueByClusterAndAlgoDFWithImportanceWeights = CSVToDF.getDF(s"$detailedMetricsPathPrefix/ImportanceWeights/ClusterLevel")

      // Inversion rows are weighted by importance and summed, per cluster and per algorithm.
      if(calculateInversionMetrics) {
        //------START: CALCULATE INVERSIONS------------------------------//
        val inversions: DataFrame = calculateInversionMetrics(allUserSegmentsPLPWithRevenueAndBrickDetails, relevancyCol)
        // Written and read back so both aggregations below reuse one computed result.
        DFToParquet.putDF(s"$tempDir/inversions", inversions)
        detailedInversions = ParquetToDF.getDF(s"$tempDir/inversions").withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID)

        // Weighted sum of inversion fractions per (algorithm, cluster, level), joined on all group
        // keys. Fractions 0.2 and 0.4 with weights 0.75 and 0.25 give 0.25; a group without a
        // weight gives null, which the sum skips.
        clusterLevelAggregatedInversions = detailedInversions.withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID).
          join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
          .withColumn("WeightedFractionOfInversions", col("ImportanceWeight") * col("fractionOfInversions"))
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
          .agg(sum("WeightedFractionOfInversions").alias("AggregatedInversions"))

        // The algorithm-level version uses the algorithm-wide weights, so all of an algorithm's
        // clusters add into one number per level.
        algoLevelAggregatedInversions= detailedInversions.withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID).
          join(bookedRevenueByAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left").
          withColumn("WeightedFractionOfInversions", col("ImportanceWeight") * col("fractionOfInversions"))
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
          .agg(sum("WeightedFractionOfInversions").alias("AggregatedInversions"))
      }
      //------END: CALCULATE INVERSIONS------------------------------//

      if (calculateRankingComparisonMetrics || calculateDCGMetrics) {

        // Actual outcome per (algorithm, cluster, product): summed booked_rev, summed quantity and
        // distinct buyers.
        var allSegmentMetrics = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID).
          agg(
            sum(col("booked_rev")).alias("ActualTotalBookedRevenue"),
            sum(col(Constants.STANDARD_COL_NAMES.QUANTITY)).alias("ActualTotalQuantitySold"),
            countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("ActualTotalDistinctPurchasers")
          )

        // View-based mode adds the four view measures per product and renames them as actual
        // totals.
        if(calculateMetricsRequiredByAjio) {
          allSegmentMetrics = allSegmentMetrics.join(
            allSegmentsAggregatedProductInteractions.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "SalesPerView", "RevenuePerView", "SalesMulView", "RevenueMulView"),
            Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").withColumnRenamed("SalesPerView", "ActualTotalSalesPerView").
            withColumnRenamed("RevenuePerView", "ActualTotalRevenuePerView").
            withColumnRenamed("SalesMulView", "ActualTotalSalesMulView").
            withColumnRenamed("RevenueMulView", "ActualTotalRevenueMulView")
        }

        // The right join keeps only purchased products; products absent from that cluster's
        // ranking get null productrank and null names.
        val allSegmentMetricsWithRankAndBrickDetails =
          resultPLPWithBrickDetails.join(allSegmentMetrics, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "right").persist(StorageLevel.MEMORY_AND_DISK)

        // Actual ranks within each (algorithm, cluster) by each outcome, highest first, with ties
        // in arbitrary order. Only purchased products are ranked, so actual ranks run from 1 to
        // the number of products purchased.
        val globalLevelRankingComparisonDF =
          if(calculateGlobalLevelMetrics) {
            //LEVEL: GLOBAL
            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalSalesMulView"))

            // View-based mode adds four more actual ranks; descending order puts null measures
            // last.
            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Global")).
                withColumn(Constants.STANDARD_COL_NAMES.L1NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Global")).
                withColumn(Constants.STANDARD_COL_NAMES.L1NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
          } else spark.emptyDataFrame

        // L1 version: actual ranks restart within each L1 name, and the lower names become "-".
        val l1LevelRankingComparisonDF =
          if(calculateL1LevelMetrics) {
            //LEVEL: L1
            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalSalesMulView"))

            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L1")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L1")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))

          } else spark.emptyDataFrame

        // L2 version: actual ranks restart within each (L1, L2) pair, and only the brick name
        // becomes "-".
        val l2LevelRankingComparisonDF =
          if (calculateL2LevelMetrics) {
            //LEVEL: L2

            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalSalesMulView"))

            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L2")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L2")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                  .drop("productrank")
                  .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                  .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                  .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
          } else spark.emptyDataFrame

        // Brick version: actual ranks restart within each brick, and all names stay real.
        val brickLevelRankingComparisonDF =
          if (calculateBrickLevelMetrics) {
            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalSalesMulView"))

            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Brick")).drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Brick")).drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
          } else spark.emptyDataFrame

        // Stacks the enabled levels and joins each row to its level's reranked predicted rank on
        // level, keys and names. Purchased products outside the cluster's ranking get a null
        // predicted rank.
        detailedRankingComparisonCombinedDF = UnionFunctions.union(globalLevelRankingComparisonDF, l1LevelRankingComparisonDF, l2LevelRankingComparisonDF, brickLevelRankingComparisonDF).
          join(resultPLPWithBrickDetailsRerankedAtAllLevels, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME), "left")
          .withColumnRenamed("productrank", "originalPLPProductRank")

        // View-based mode keeps the four extra actual ranks and totals; otherwise only the
        // revenue, quantity and buyer columns are kept. The result is persisted for the blocks
        // below.
        if(calculateMetricsRequiredByAjio) {
          detailedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "originalPLPProductRank", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
            "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers",
            "ActualRankByTotalRevenuePerView", "ActualTotalRevenuePerView", "ActualRankByTotalSalesPerView", "ActualTotalSalesPerView",
            "ActualRankByTotalRevenueMulView", "ActualTotalRevenueMulView", "ActualRankByTotalSalesMulView", "ActualTotalSalesMulView").persist(StorageLevel.MEMORY_AND_DISK)
        } else {
          detailedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "originalPLPProductRank", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
            "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers").persist(StorageLevel.MEMORY_AND_DISK)
        }

        // Rank limits 100, 1000, 5000 and 10000, together with the predicted and actual rank
        // columns, drive the distribution files written by the two helpers.
        if(calculateMetricsRequiredByAjio){
          val PLPLevelNames = Seq(Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.L2NAME,Constants.STANDARD_COL_NAMES.BRICKNAME)
          val Ranks = Seq(100, 1000, 5000, 10000)
          val RankColumn = Seq("PLPLevelPredictedRank","ActualRankByTotalBookedRevenue","ActualRankByTotalQuantitySold","ActualRankByTotalDistinctPurchasers","ActualRankByTotalRevenuePerView","ActualRankByTotalSalesPerView","ActualRankByTotalRevenueMulView","ActualRankByTotalSalesMulView")

          var rankDistributionDF: DataFrame = null
          var rankDistributionDFForAllRankColumns: DataFrame = null
          var rankingDF: DataFrame = null

          // For each of the L1, L2 and brick names: product counts in the top ranks of each rank
          // column.
          PLPLevelNames.foreach(anonfunDoTransformations2(resultPLPWithBrickDetailsRerankedAtAllLevels, globalLevelRankingComparisonDF, Ranks, RankColumn, rankDistributionDF, rankDistributionDFForAllRankColumns, rankingDF))

          var brandDistributionDFForAllRankColumns: DataFrame = null
          var brandDistributionDF: DataFrame = null

          // For each rank limit: brand counts and the premium share in the top ranks.
          Ranks.foreach(anonfunDoTransformations1(resultPLPWithBrickDetailsRerankedAtAllLevels, globalLevelRankingComparisonDF, RankColumn, rankingDF, brandDistributionDFForAllRankColumns, brandDistributionDF))
        }

        if(calculateMetricsRequiredByAjio) {
          // Every rank is bucketed into rows with the same formula as the reranks, and names above
          // a row's level are reset to "-", so each level's rows group only by that level's names.
          rowRankBasedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers",
              "ActualRankByTotalRevenuePerView", "ActualTotalRevenuePerView", "ActualRankByTotalSalesPerView", "ActualTotalSalesPerView",
              "ActualRankByTotalRevenueMulView", "ActualTotalRevenueMulView", "ActualRankByTotalSalesMulView", "ActualTotalSalesMulView").
            withColumn("ActualRowRankByTotalBookedRevenue", ((col("ActualRankByTotalBookedRevenue") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalQuantitySold", ((col("ActualRankByTotalQuantitySold") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalDistinctPurchasers", ((col("ActualRankByTotalDistinctPurchasers") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalRevenuePerView", ((col("ActualRankByTotalRevenuePerView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalSalesPerView", ((col("ActualRankByTotalSalesPerView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalRevenueMulView", ((col("ActualRankByTotalRevenueMulView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalSalesMulView", ((col("ActualRankByTotalSalesMulView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn(Constants.STANDARD_COL_NAMES.L1NAME, when(col("PLPLevel") === "Global", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L1NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.L2NAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L2NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).when(col("PLPLevel") === "L2", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.BRICKNAME))).
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRowRank",
              "ActualRowRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRowRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRowRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers",
              "ActualRowRankByTotalRevenuePerView", "ActualTotalRevenuePerView", "ActualRowRankByTotalSalesPerView", "ActualTotalSalesPerView",
              "ActualRowRankByTotalRevenueMulView", "ActualTotalRevenueMulView", "ActualRowRankByTotalSalesMulView", "ActualTotalSalesMulView")
        } else {
          // Same bucketing without the view measures.
          rowRankBasedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers").
            withColumn("ActualRowRankByTotalBookedRevenue", ((col("ActualRankByTotalBookedRevenue") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalQuantitySold", ((col("ActualRankByTotalQuantitySold") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalDistinctPurchasers", ((col("ActualRankByTotalDistinctPurchasers") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn(Constants.STANDARD_COL_NAMES.L1NAME, when(col("PLPLevel") === "Global", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L1NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.L2NAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L2NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).when(col("PLPLevel") === "L2", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.BRICKNAME))).
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRowRank",
              "ActualRowRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRowRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRowRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers")
        }

        if(calculateMetricsRequiredByAjio) {
          // Pearson correlation per group between predicted and actual row ranks, where 1 means
          // the same row order. Groups where it is undefined, such as a single product or constant
          // ranks, get 0.
          correlationDF = rowRankBasedRankingComparisonCombinedDF.
            groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalBookedRevenue").alias("TotalBookedRevenueBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalQuantitySold").alias("TotalQuantitySoldBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalDistinctPurchasers").alias("TotalDistinctPurchasersBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalRevenuePerView").alias("TotalRevenuePerViewBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalSalesPerView").alias("TotalSalesPerViewBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalRevenueMulView").alias("TotalRevenueMulViewBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalSalesMulView").alias("TotalSalesMulViewBasedRowRankCorrelation")
            ).
            na.fill(0, Seq("TotalBookedRevenueBasedRowRankCorrelation", "TotalQuantitySoldBasedRowRankCorrelation", "TotalDistinctPurchasersBasedRowRankCorrelation",
              "TotalRevenuePerViewBasedRowRankCorrelation", "TotalSalesPerViewBasedRowRankCorrelation", "TotalRevenueMulViewBasedRowRankCorrelation", "TotalSalesMulViewBasedRowRankCorrelation")).
            persist(StorageLevel.MEMORY_AND_DISK)

          // Weighted by each group's cluster-level importance and summed per (algorithm, cluster,
          // level).
          clusterLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .withColumn("TotalRevenuePerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenuePerViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesPerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesPerViewBasedRowRankCorrelation"))
            .withColumn("TotalRevenueMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenueMulViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesMulViewBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation"),
              sum("TotalRevenuePerViewBasedRowRankWeightedCorrelation").alias("TotalRevenuePerViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesPerViewBasedRowRankWeightedCorrelation").alias("TotalSalesPerViewBasedRowRankWeightedCorrelation"),
              sum("TotalRevenueMulViewBasedRowRankWeightedCorrelation").alias("TotalRevenueMulViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesMulViewBasedRowRankWeightedCorrelation").alias("TotalSalesMulViewBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // Weighted by algorithm-wide importance and summed per (algorithm, level).
          algoLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .withColumn("TotalRevenuePerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenuePerViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesPerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesPerViewBasedRowRankCorrelation"))
            .withColumn("TotalRevenueMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenueMulViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesMulViewBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation"),
              sum("TotalRevenuePerViewBasedRowRankWeightedCorrelation").alias("TotalRevenuePerViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesPerViewBasedRowRankWeightedCorrelation").alias("TotalSalesPerViewBasedRowRankWeightedCorrelation"),
              sum("TotalRevenueMulViewBasedRowRankWeightedCorrelation").alias("TotalRevenueMulViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesMulViewBasedRowRankWeightedCorrelation").alias("TotalSalesMulViewBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)
        } else {
          // Without view-based mode, only the revenue, quantity and buyer correlations are
          // computed and aggregated.
          correlationDF = rowRankBasedRankingComparisonCombinedDF.
            groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalBookedRevenue").alias("TotalBookedRevenueBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalQuantitySold").alias("TotalQuantitySoldBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalDistinctPurchasers").alias("TotalDistinctPurchasersBasedRowRankCorrelation")).
            na.fill(0, Seq("TotalBookedRevenueBasedRowRankCorrelation", "TotalQuantitySoldBasedRowRankCorrelation", "TotalDistinctPurchasersBasedRowRankCorrelation")).
            persist(StorageLevel.MEMORY_AND_DISK)

          clusterLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)

          algoLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)
        }

        //------START: CALCULATE DCG METRICS ---------------//

        val bookedRevenueBasedRankingComparisonCombinedDCGDF = new DCG()
          .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .setOutputDCGColumn("DCG")
          .setPredictedRankColumn("PLPLevelPredictedRowRank")
          .setIdealRankColumn("ActualRowRankByTotalBookedRevenue")
          .setRelevanceColumn("ActualTotalBookedRevenue")
          .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalBookedRevenue",col("ActualTotalBookedRevenue").cast(DoubleType)))
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
          .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
          .withColumn("RelevanceMetric", lit("ActualTotalBookedRevenue"))

        // DCG per level group, with the predicted row as position, actual quantity as gain and the
        // quantity-based actual row as the ideal order. The largest DCG and iDCG of each group
        // give nDCG, which is 0 when iDCG is not positive; DCG 3 against iDCG 4 gives 0.75.
        val quantityBasedRankingComparisonCombinedDCGDF = new DCG()
          .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .setOutputDCGColumn("DCG")
          .setPredictedRankColumn("PLPLevelPredictedRowRank")
          .setIdealRankColumn("ActualRowRankByTotalQuantitySold")
          .setRelevanceColumn("ActualTotalQuantitySold")
          .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalQuantitySold",col("ActualTotalQuantitySold").cast(DoubleType)))
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
          .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
          .withColumn("RelevanceMetric", lit("ActualTotalQuantitySold"))

        // Same computation with distinct buyers as gain and the buyer-based actual row as the
        // ideal order.
        val numDistinctUsersBasedRankingComparisonCombinedDCGDF = new DCG()
          .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .setOutputDCGColumn("DCG")
          .setPredictedRankColumn("PLPLevelPredictedRowRank")
          .setIdealRankColumn("ActualRowRankByTotalDistinctPurchasers")
          .setRelevanceColumn("ActualTotalDistinctPurchasers")
          .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalDistinctPurchasers",col("ActualTotalDistinctPurchasers").cast(DoubleType)))
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
          .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
          .withColumn("RelevanceMetric", lit("ActualTotalDistinctPurchasers"))

        // Revenue, quantity and buyer DCG tables stacked and distinguished by RelevanceMetric.
        allRelevanceMetricsCombinedDCGDetailedDF =
          UnionFunctions.union(bookedRevenueBasedRankingComparisonCombinedDCGDF,
            quantityBasedRankingComparisonCombinedDCGDF, numDistinctUsersBasedRankingComparisonCombinedDCGDF
          ).
            persist(StorageLevel.MEMORY_AND_DISK)

        // View-based mode adds DCG for the four view measures and stacks them with the three
        // above.
        if(calculateMetricsRequiredByAjio) {
          val revenuePerViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalRevenuePerView")
            .setRelevanceColumn("ActualTotalRevenuePerView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalRevenuePerView",col("ActualTotalRevenuePerView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalRevenuePerView"))

          val salesPerViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalSalesPerView")
            .setRelevanceColumn("ActualTotalSalesPerView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalSalesPerView",col("ActualTotalSalesPerView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalSalesPerView"))

          val revenueMulViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalRevenueMulView")
            .setRelevanceColumn("ActualTotalRevenueMulView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalRevenueMulView",col("ActualTotalRevenueMulView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalRevenueMulView"))

          val salesMulViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalSalesMulView")
            .setRelevanceColumn("ActualTotalSalesMulView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalSalesMulView",col("ActualTotalSalesMulView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalSalesMulView"))

          allRelevanceMetricsCombinedDCGDetailedDF =
            UnionFunctions.union(revenuePerViewBasedRankingComparisonCombinedDCGDF,
              salesPerViewBasedRankingComparisonCombinedDCGDF,
              revenueMulViewBasedRankingComparisonCombinedDCGDF,
              salesMulViewBasedRankingComparisonCombinedDCGDF,
              allRelevanceMetricsCombinedDCGDetailedDF
            ).
              persist(StorageLevel.MEMORY_AND_DISK)
        }

        // Summaries sum DCG and iDCG over groups before dividing, so groups with larger ideal gain
        // weigh more: 3 of 4 and 1 of 6 give 4/10 = 0.4.
        allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF = allRelevanceMetricsCombinedDCGDetailedDF.groupBy("RelevanceMetric", "PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM)
          .agg(
            sum("DCG").alias("DCG"),
            sum("iDCG").alias("maxAchievableDCG")
          )
          .withColumn("DCGFraction",
            when(col("maxAchievableDCG") > 0, col("DCG") / col("maxAchievableDCG")).otherwise(0)
          ).persist(StorageLevel.MEMORY_AND_DISK)

        // Same summary kept per cluster.
        allRelevanceMetricsCombinedDCGClusterLevelSummarizedDF = allRelevanceMetricsCombinedDCGDetailedDF.groupBy("RelevanceMetric", "PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(
            sum("DCG").alias("DCG"),
            sum("iDCG").alias("maxAchievableDCG")
          )
          .withColumn("DCGFraction",
            when(col("maxAchievableDCG") > 0, col("DCG") / col("maxAchievableDCG")).otherwise(0)
          ).persist(StorageLevel.MEMORY_AND_DISK)

        //------END: CALCULATE DCG METRICS-----------------------//
      }
      //-------END: RANKING RELATED COMPARISON WITH ACTUALS---------------------------//

      //------START: CALCULATE USABILITY METRICS---------------//
      if(calculateUsabilityMetrics) {
        // Outcome totals at each predicted row per level and algorithm. The join below turns them
        // into shares and the shares into a weighted mean row: revenue 60 in row 1 and 40 in row 3
        // gives 0.6·1 + 0.4·3 = 1.8.
        val rowRankLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevelPredictedRowRank").
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenueAtRowRank"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySoldAtRowRank"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasersAtRowRank")
            )

        // Outcome totals per level and algorithm, the denominators of the shares.
        val algoLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
            )

        //remember that this percentage-split weightage is arrived at by using the algo's results itself so not useful for algo comparison
        rowRankMetricsDF = rowRankLevelSummarizedMetricsDF.
          join(algoLevelSummarizedMetricsDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM)).
          withColumn("WeightAsPerTotalBookedRevenue", col("ActualTotalBookedRevenueAtRowRank") / col("ActualTotalBookedRevenue")).
          withColumn("WeightAsPerTotalQuantitySold", col("ActualTotalQuantitySoldAtRowRank") / col("ActualTotalQuantitySold")).
          withColumn("WeightAsPerTotalDistinctPurchasers", col("ActualTotalDistinctPurchasersAtRowRank") / col("ActualTotalDistinctPurchasers")).
          withColumn("RowRankWeightedByTotalBookedRevenue", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalBookedRevenue")).
          withColumn("RowRankWeightedByTotalQuantitySold", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalQuantitySold")).
          withColumn("RowRankWeightedByTotalDistinctPurchasers", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalDistinctPurchasers")).
          groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(
            sum("RowRankWeightedByTotalBookedRevenue").alias("MeanOfTotalBookedRevenueVSRowRankDistribution"),
            sum("RowRankWeightedByTotalQuantitySold").alias("MeanOfTotalQuantitySoldVSRowRankDistribution"),
            sum("RowRankWeightedByTotalDistinctPurchasers").alias("MeanOfTotalDistinctPurchasersVSRowRankDistribution"),
            max("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
            max("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
            max("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
          ).persist(StorageLevel.MEMORY_AND_DISK)

        // Cluster version: outcome totals at each predicted row per (level, algorithm, cluster).
        val clusterrowRankLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevelPredictedRowRank").
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenueAtRowRank"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySoldAtRowRank"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasersAtRowRank")
            )

        // Outcome totals per (level, algorithm, cluster).
        val algoClusterLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
            )

        //remember that this percentage-split weightage is arrived at by using the algo's results itself so not useful for algo comparison
        clusterrowRankMetricsDF = clusterrowRankLevelSummarizedMetricsDF.
          join(algoClusterLevelSummarizedMetricsDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)).
          withColumn("WeightAsPerTotalBookedRevenue", col("ActualTotalBookedRevenueAtRowRank") / col("ActualTotalBookedRevenue")).
          withColumn("WeightAsPerTotalQuantitySold", col("ActualTotalQuantitySoldAtRowRank") / col("ActualTotalQuantitySold")).
          withColumn("WeightAsPerTotalDistinctPurchasers", col("ActualTotalDistinctPurchasersAtRowRank") / col("ActualTotalDistinctPurchasers")).
          withColumn("RowRankWeightedByTotalBookedRevenue", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalBookedRevenue")).
          withColumn("RowRankWeightedByTotalQuantitySold", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalQuantitySold")).
          withColumn("RowRankWeightedByTotalDistinctPurchasers", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalDistinctPurchasers")).
          groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
          agg(
            sum("RowRankWeightedByTotalBookedRevenue").alias("MeanOfTotalBookedRevenueVSRowRankDistribution"),
            sum("RowRankWeightedByTotalQuantitySold").alias("MeanOfTotalQuantitySoldVSRowRankDistribution"),
            sum("RowRankWeightedByTotalDistinctPurchasers").alias("MeanOfTotalDistinctPurchasersVSRowRankDistribution"),
            max("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
            max("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
            max("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
          ).persist(StorageLevel.MEMORY_AND_DISK)
      }
      //------END: CALCULATE USABILITY METRICS---------------//

      //------START: CALCULATE ALL METRICS ASSOCIATED WITH MRR----------//
      if(calculateMeanReciprocalRankMetrics) {
        // One row per product and level with its predicted row and an ideal row chosen by the
        // relevance column name: booked_rev uses revenue rows, quantity_sold uses quantity rows,
        // and any other name uses buyer rows.
        val algoMetricsDFAllSegments = rowRankBasedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRowRank",
          "ActualRowRankByTotalBookedRevenue", "ActualTotalBookedRevenue", "ActualRowRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRowRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "UserSegment")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
          .withColumnRenamed("PLPLevelPredictedRowRank", "RowRank")
          .withColumn("IdealRowRank",
            when(lit(relevancyCol) === lit("booked_rev"), col("ActualRowRankByTotalBookedRevenue"))
              .when(lit(relevancyCol) === lit("quantity_sold"), col("ActualRowRankByTotalQuantitySold"))
              .otherwise(col("ActualRowRankByTotalDistinctPurchasers")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "RowRank", "IdealRowRank").distinct.persist(StorageLevel.MEMORY_AND_DISK)

        // Each (user, product, algorithm, cluster) purchase gets the product's predicted row at
        // every level. ReciprocalPredictedRowRank is 1 divided by the row, and is null for
        // products without a row.
        val allSegmentsInteractionsWithUserClusterAndRowRankInfo = allSegmentsInteractionsWithUserClusterInfo.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .distinct
          .join(algoMetricsDFAllSegments.withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID).select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "RowRank", "IdealRowRank").distinct, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left")
          .withColumn("ReciprocalPredictedRowRank", lit(1) / col("RowRank"))

        //Across all user segments
        val allSegmentsMeanReciprocalRowRank = allSegmentsInteractionsWithUserClusterAndRowRankInfo
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.USERID, "PLPLevel")
          .agg(
            sum("ReciprocalPredictedRowRank").as("sumOfReciprocalPredictedRowRank"),
            sum("RowRank").as("sumOfPredictedRowRank"),
            count("ReciprocalPredictedRowRank").as("countOfReciprocalPredictedRowRank"))
          .where(col("countOfReciprocalPredictedRowRank") > 0).withColumn("MeanReciprocalRowRankPerUser", col("sumOfReciprocalPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))
          .withColumn("MeanPredictedRowRankPerUser", col("sumOfPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))

        // Per algorithm and level, the mean and population spread over buyers of each buyer's mean
        // reciprocal row and mean row. A buyer of products in rows 1 and 4 has mean reciprocal
        // 0.625 and mean row 2.5; buyers whose purchases all lack a row are filtered out.
        meanReciprocalRowRankDF =
          allSegmentsMeanReciprocalRowRank.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
            .agg(
              countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("TotalNumberOfPurchasingUsers"),
              avg("MeanReciprocalRowRankPerUser").as("MeanReciprocalRowRankPerUser"), stddev_pop("MeanReciprocalRowRankPerUser").as("StdDevReciprocalRowRankPerUser"),
              avg("MeanPredictedRowRankPerUser").as("MeanPredictedRowRankPerUser"), stddev_pop("MeanPredictedRowRankPerUser").as("StdDevPredictedRowRankPerUser")
            ).persist(StorageLevel.MEMORY_AND_DISK)

        //Across each cluster-level
        val eachSegmentMeanReciprocalRowRank = allSegmentsInteractionsWithUserClusterAndRowRankInfo
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.USERID, "PLPLevel")
          .agg(
            sum("ReciprocalPredictedRowRank").as("sumOfReciprocalPredictedRowRank"),
            sum("RowRank").as("sumOfPredictedRowRank"),
            count("ReciprocalPredictedRowRank").as("countOfReciprocalPredictedRowRank"))
          .where(col("countOfReciprocalPredictedRowRank") > 0).withColumn("MeanReciprocalRowRankPerUser", col("sumOfReciprocalPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))
          .withColumn("MeanPredictedRowRankPerUser", col("sumOfPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))

        // Cluster version of the same averages, per (algorithm, cluster, level).
        clustermeanReciprocalRowRankDF =
          eachSegmentMeanReciprocalRowRank.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
            .agg(
              countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("TotalNumberOfPurchasingUsers"),
              avg("MeanReciprocalRowRankPerUser").as("MeanReciprocalRowRankPerUser"), stddev_pop("MeanReciprocalRowRankPerUser").as("StdDevReciprocalRowRankPerUser"),
              avg("MeanPredictedRowRankPerUser").as("MeanPredictedRowRankPerUser"), stddev_pop("MeanPredictedRowRankPerUser").as("StdDevPredictedRowRankPerUser")
            ).persist(StorageLevel.MEMORY_AND_DISK)
      }
      //------END: CALCULATE ALL METRICS ASSOCIATED WITH MRR----------//

      if(calculateAUCMetrics || calculateAbsoluteRankBasedPrecisionRecallMetrics || calculatePercentileRankBasedPrecisionRecallMetrics) {
        //------START: CALCULATE METRICS USED FOR SELECTING BEST ENSEMBLE MODEL----------//
        var aucPrecisionRecallDataDF = resultPLPWithBrickDetailsRerankedAtAllLevels.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "PLPLevelPredictedRowRank").distinct
          .join(rowRankBasedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "ActualTotalQuantitySold").distinct, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME), "left")
          .withColumn("Sold", when(col("ActualTotalQuantitySold") > 0, 1).otherwise(0))
          .withColumn("NotSold", lit(1) - col("Sold"))
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
          .withColumnRenamed("PLPLevelPredictedRowRank", "RowRank")
          .drop("ActualTotalQuantitySold")

        // Every ranked product at every level with its row and Sold flag: 1 when its cluster
        // bought any quantity, otherwise 0, including products with no purchase row. It is written
        // and read back before the helper scans it several times.
        DFToParquet.putDF(s"$tempDir/aucPrecisionRecallDataDF", aucPrecisionRecallDataDF)
        aucPrecisionRecallDataDF = ParquetToDF.getDF(s"$tempDir/aucPrecisionRecallDataDF")

        // The helper returns the AUC, percentile and absolute tables, each empty when its flag is
        // off.
        val (returnedRowRankAUCDF, returnedRowRankPercentileRankBasedPrecisionRecallDF, returnedRowRankAbsoluteRankBasedPrecisionRecallDF) = calculateRowRankMetrics(aucPrecisionRecallDataDF)

        rowRankAUCDF = returnedRowRankAUCDF

        rowRankPercentileRankBasedPrecisionRecallDF = returnedRowRankPercentileRankBasedPrecisionRecallDF

        rowRankAbsoluteRankBasedPrecisionRecallDF = returnedRowRankAbsoluteRankBasedPrecisionRecallDF

        if(calculateAbsoluteRankBasedPrecisionRecallMetrics) {
          // A full outer join with the cluster weights keeps groups found on only one side, and
          // missing precision, recall, fallout or weight become 0. The per-row F score is
          // (1+b²)PR/(b²P+R), 0 unless both are positive; b 1, P 0.5 and R 0.25 give 0.333.
          clusterrowRankAbsoluteRankBasedPrecisionRecallDF = rowRankAbsoluteRankBasedPrecisionRecallDF.join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // The same join with algorithm-wide weights replaces the unweighted table, which save
          // later writes as the algorithm-level detail.
          rowRankAbsoluteRankBasedPrecisionRecallDF = rowRankAbsoluteRankBasedPrecisionRecallDF.join(bookedRevenueByAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // Per level, algorithm and target row, importance-weighted sums of precision, recall and
          // fallout, with the F score of those sums.
          algoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF = rowRankAbsoluteRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, "ClosestToRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // Cluster version, grouped additionally by cluster and weighted by the cluster-level
          // weights.
          clusteralgoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF = clusterrowRankAbsoluteRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "ClosestToRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)
        }

        //percentile-wise aggregation
        if (calculatePercentileRankBasedPrecisionRecallMetrics) {
          // Percentile rows joined with the cluster weights in the same way, with the per-row F
          // score.
          clusterrowRankPercentileRankBasedPrecisionRecallDF = rowRankPercentileRankBasedPrecisionRecallDF.join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // Percentile rows joined with the algorithm-wide weights, replacing the unweighted
          // table.
          rowRankPercentileRankBasedPrecisionRecallDF = rowRankPercentileRankBasedPrecisionRecallDF.join(bookedRevenueByAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // Importance-weighted sums per level, algorithm and target percentile, with the F score
          // of the sums.
          algoLevelPrecisionRecallPercentileSummarizedDF = rowRankPercentileRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, "ApproximatePercentileRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // Cluster version of the percentile summary.
          clusteralgoLevelPrecisionRecallPercentileSummarizedDF = clusterrowRankPercentileRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "ApproximatePercentileRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)
        }

        //----------AUC----------//
        if (calculateAUCMetrics) {
          // AUC joined with algorithm-wide weights, where groups missing on either side get AUC or
          // weight 0.
          val AUCDFWithImportanceWeights = rowRankAUCDF.join(bookedRevenueByAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("AUC", "ImportanceWeight"))

          // AUC per level and algorithm as the importance-weighted sum of group AUCs.
          algoLevelSummarizedAUCDF = AUCDFWithImportanceWeights
            .withColumn("WeightedAUC", col("AUC") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM)
            .agg(
              sum("WeightedAUC").as("AUC")
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // AUC joined with cluster-level weights for the per-cluster summary.
          val clusterAUCDFWithImportanceWeights = rowRankAUCDF.join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("AUC", "ImportanceWeight"))

          // Importance-weighted AUC per (level, algorithm, cluster).
          clusteralgoLevelSummarizedAUCDF = clusterAUCDFWithImportanceWeights
            .withColumn("WeightedAUC", col("AUC") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
            .agg(
              sum("WeightedAUC").as("AUC")
            )
            .persist(StorageLevel.MEMORY_AND_DISK)
        }
      }
      //------END: CALCULATE METRICS USED FOR SELECTING BEST ENSEMBLE MODEL----------//
    }
  }

  /**
   * Product counts per name of the given PLP level among the top rank products of each ranking
   * column (global level), written per level name and partitioned by ranking and rankLimit.
   */
  private def anonfunDoTransformations2(resultPLPWithBrickDetailsRerankedAtAllLevels: DataFrame, globalLevelRankingComparisonDF: DataFrame,
                                        Ranks: Seq[Int], RankColumn: Seq[String], rankDistributionDF: DataFrame,
                                        rankDistributionDFForAllRankColumns: DataFrame, rankingDF: DataFrame)(plpLevelName: String): Unit = {
    // The table is rebuilt on each call; nothing runs until the write below.
    val ranked = rankedGlobalLevel(resultPLPWithBrickDetailsRerankedAtAllLevels, globalLevelRankingComparisonDF)
    // For each of the eight rank columns and four limits, products with rank from 1 up to the
    // limit are counted per (algorithm, cluster, level name) and tagged with the column and limit;
    // the 32 tables are unioned. Null ranks fail the filter.
    val distribution = (for (rankColumn <- RankColumn; rank <- Ranks) yield ranked
      .filter(col(rankColumn) <= rank && col(rankColumn) > 0)
      .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, plpLevelName)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("ProductCount"))
      .withColumn("ranking", lit(rankColumn)).withColumn("rankLimit", lit(rank)))
      .reduce(UnionFunctions.union(_, _))
    // One CSV tree per level name, partitioned into ranking and rankLimit folders.
    DFToCSV.putDFMultiColumnPartition(s"$detailedMetricsPathPrefix/RankingComparisonMetrics/RankwiseProductDistributionDF/$plpLevelName",
      distribution, Seq("ranking", "rankLimit"))
  }

  /**
   * Brand counts (premium flag from premiumBrands) among the top rank products of each ranking
   * column, and the fraction of premium products against rank, written per rank.
   */
  private def anonfunDoTransformations1(resultPLPWithBrickDetailsRerankedAtAllLevels: DataFrame, globalLevelRankingComparisonDF: DataFrame,
                                        RankColumn: Seq[String], rankingDF: DataFrame, brandDistributionDFForAllRankColumns: DataFrame,
                                        brandDistributionDF: DataFrame)(rank: Int): Unit = {
    // The table is rebuilt on each call, once per rank limit.
    val ranked = rankedGlobalLevel(resultPLPWithBrickDetailsRerankedAtAllLevels, globalLevelRankingComparisonDF)
    // Products in the top ranks of each column get brands (null for unmapped products) and are
    // counted per brand. After the union, the premium flag is joined in, with 0 for unlisted
    // brands.
    val brandDistribution = RankColumn.map(rankColumn => ranked
      .filter(col(rankColumn) <= rank && col(rankColumn) > 0)
      .join(productBrandMapping, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
      .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.BRANDNAME)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("ProductCount"))
      .withColumn("ranking", lit(rankColumn)))
      .reduce(UnionFunctions.union(_, _))
      .join(premiumBrands, Seq(Constants.STANDARD_COL_NAMES.BRANDNAME), "left")
      .na.fill(0L, Seq("isPremiumBrand"))
      .withColumn("rankLimit", lit(rank))
    // Partitioned by rank column, under a folder named after the limit.
    DFToCSV.putDF(s"$detailedMetricsPathPrefix/RankingComparisonMetrics/RankwiseBrandDistributionDF/$rank", brandDistribution, partitionBy = Seq("ranking"))
    // Premium product count divided by the limit itself, not by the products actually ranked: 25
    // premium products in the top 100 give 0.25 even when only 80 products were ranked.
    val fractionPremium = brandDistribution.filter(col("isPremiumBrand") === 1)
      .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "ranking", "rankLimit")
      .agg(sum("ProductCount").as("PremiumProductCount"), (sum("ProductCount") / lit(rank)).as("FractionPremiumProducts"))
    // Premium shares are written per limit, partitioned by rank column.
    DFToCSV.putDF(s"$detailedMetricsPathPrefix/RankingComparisonMetrics/FractionPremiumProducts/$rank", fractionPremium, partitionBy = Seq("ranking"))
  }

  /** The global level ranking comparison with the predicted rank and names of each product. */
  private def rankedGlobalLevel(resultPLPWithBrickDetailsRerankedAtAllLevels: DataFrame, globalLevelRankingComparisonDF: DataFrame): DataFrame = {
    val keys = Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
    val names = Seq(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
    // Global comparison rows carry "-" names, so those columns and any predicted rank are dropped.
    // The Global rerank supplies the predicted rank and the Brick rerank supplies real L1, L2 and
    // brick names, both by left join on algorithm, cluster and product.
    globalLevelRankingComparisonDF.drop(names :+ "PLPLevelPredictedRank": _*)
      .join(resultPLPWithBrickDetailsRerankedAtAllLevels.filter(col("PLPLevel") === "Global").select((keys :+ "PLPLevelPredictedRank").map(col): _*), keys, "left")
      .join(resultPLPWithBrickDetailsRerankedAtAllLevels.filter(col("PLPLevel") === "Brick").select((keys ++ names).map(col): _*).distinct(), keys, "left")
  }

  
  /**
   * Turns per-product rows with RowRank and Sold/NotSold flags into precision, recall and fallout
   * at each row of every group, then derives AUC and the values at target rows and percentiles. It
   * returns (AUC, percentile, absolute), each empty when its flag is off.
   */
  def calculateRowRankMetrics(data: DataFrame) : (DataFrame, DataFrame, DataFrame) = {
    import spark.implicits._
    // Groups are (PLPLevel, algorithm, cluster, MainCategory, SubCategory, ProductGroup). Per row,
    // sold, unsold and listed products are counted, then summed cumulatively from row 1 using an
    // ordered window whose default frame ends at the current row.
    val allProductMetricsClusterLevelWithRankInfo = data

    // Calculate the precision metrics
    val precisionMetricsDF = allProductMetricsClusterLevelWithRankInfo
      .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank")
      .agg(sum("Sold").as("NumDistinctProductIdsSoldAtEachRowRank")
        , sum("NotSold").as("NumDistinctProductIdsNotSoldAtEachRowRank")
        , countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("NumDistinctProductIdsListedAtEachRowRank"))
      .withColumn("CumulativeNumDistinctProductIdsSoldTillEachRowRank", sum("NumDistinctProductIdsSoldAtEachRowRank")
        .over(Window.partitionBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")))
      .withColumn("CumulativeNumDistinctProductIdsNotSoldTillEachRowRank", sum("NumDistinctProductIdsNotSoldAtEachRowRank")
        .over(Window.partitionBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")))
      .withColumn("CumulativeNumDistinctProductIdsListedTillEachRowRank", sum("NumDistinctProductIdsListedAtEachRowRank")
        .over(Window.partitionBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")))

    // Sold and unsold products over all rows of each group, the denominators of recall and
    // fallout.
    val recallMetricsDF = allProductMetricsClusterLevelWithRankInfo
      .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
      .agg(sum("Sold").as("NumDistinctProductIdsSoldAcrossAllRowRanks")
        , sum("NotSold").as("NumDistinctProductIdsNotSoldAcrossAllRowRanks"))

    // Precision is cumulative sold over cumulative listed, recall is cumulative sold over all
    // sold, and fallout is cumulative unsold over all unsold. With rows of 2 products, 1 then 2
    // sold and 3 sold overall, row 2 has precision 3/4 and recall 3/3. A group with nothing sold
    // gets null recall, since Spark's default division by zero yields null.
    val precisionRecallDF = precisionMetricsDF.join(recallMetricsDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "left")
      .na.fill(0L, Seq("NumDistinctProductIdsSoldAcrossAllRowRanks", "NumDistinctProductIdsNotSoldAcrossAllRowRanks"))
      .withColumn("PrecisionAtRowRank", col("CumulativeNumDistinctProductIdsSoldTillEachRowRank") / col("CumulativeNumDistinctProductIdsListedTillEachRowRank"))
      .withColumn("RecallAtRowRank", col("CumulativeNumDistinctProductIdsSoldTillEachRowRank") / col("NumDistinctProductIdsSoldAcrossAllRowRanks"))
      .withColumn("FalloutAtRowRank", col("CumulativeNumDistinctProductIdsNotSoldTillEachRowRank") / col("NumDistinctProductIdsNotSoldAcrossAllRowRanks"))
      .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank")
      .persist(StorageLevel.MEMORY_AND_DISK)

    var AUCDF = spark.emptyDataFrame
    if (calculateAUCMetrics) {
      // Recall serves as the true positive rate and fallout as the false positive rate, so each
      // group's curve runs over its row ranks.
      val AUCObj = new AUC()
        .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
        .setTruePositivityRateColumn("RecallAtRowRank")
        .setFalsePositivityRateColumn("FalloutAtRowRank")

      AUCDF = AUCObj.calculate(precisionRecallDF)
      // A fresh random subfolder keeps this output apart from other files in the scratch folder.
      val randomFolderName = Random.alphanumeric.take(10).mkString
      DFToParquet.putDF(tempDir + s"/$randomFolderName/AUCDF", AUCDF)
      AUCDF = ParquetToDF.getDF(tempDir + s"/$randomFolderName/AUCDF")

      AUCObj.cleanup()
    }

    // Deepest row per group, used to turn rows into percentiles.
    val maxRowRanksPerCategory = data
      .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
      .agg(max("RowRank").as("MaxRowRankInGroup"))

    var absoluteRowRankBasedPrecisionRecallDF = spark.emptyDataFrame
    if (calculateAbsoluteRankBasedPrecisionRecallMetrics) {
      absoluteRowRankBasedPrecisionRecallDF =
        // Distance of each row from each fixed target row.
        precisionRecallDF.join(maxRowRanksPerCategory, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "left")
          .withColumn("AbsDiffFromRowRank2", abs(lit(2) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank5", abs(lit(5) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank10", abs(lit(10) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank15", abs(lit(15) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank30", abs(lit(30) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank100", abs(lit(100) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank250", abs(lit(250) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank500", abs(lit(500) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank1000", abs(lit(1000) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank2000", abs(lit(2000) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank5000", abs(lit(5000) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank10000", abs(lit(10000) - col("RowRank")))

      // Smallest distance to each target within each group.
      val absoluteRankDiffDF = absoluteRowRankBasedPrecisionRecallDF
        .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
        .agg(min("AbsDiffFromRowRank2").as("MinAbsDiffFromRowRank2")
          , min("AbsDiffFromRowRank5").as("MinAbsDiffFromRowRank5")
          , min("AbsDiffFromRowRank10").as("MinAbsDiffFromRowRank10")
          , min("AbsDiffFromRowRank15").as("MinAbsDiffFromRowRank15")
          , min("AbsDiffFromRowRank30").as("MinAbsDiffFromRowRank30")
          , min("AbsDiffFromRowRank100").as("MinAbsDiffFromRowRank100")
          , min("AbsDiffFromRowRank250").as("MinAbsDiffFromRowRank250")
          , min("AbsDiffFromRowRank500").as("MinAbsDiffFromRowRank500")
          , min("AbsDiffFromRowRank1000").as("MinAbsDiffFromRowRank1000")
          , min("AbsDiffFromRowRank2000").as("MinAbsDiffFromRowRank2000")
          , min("AbsDiffFromRowRank5000").as("MinAbsDiffFromRowRank5000")
          , min("AbsDiffFromRowRank10000").as("MinAbsDiffFromRowRank10000"))

      // Flag the rows whose row rank is nearest to each target rank within the group
      val absoluteRankBasedPRDF0 = absoluteRowRankBasedPrecisionRecallDF.join(absoluteRankDiffDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "inner")
        .withColumn("isClosestToRowRank2", when(col("AbsDiffFromRowRank2") === col("MinAbsDiffFromRowRank2"), 1).otherwise(0))
        .withColumn("isClosestToRowRank5", when(col("AbsDiffFromRowRank5") === col("MinAbsDiffFromRowRank5"), 1).otherwise(0))
        .withColumn("isClosestToRowRank10", when(col("AbsDiffFromRowRank10") === col("MinAbsDiffFromRowRank10"), 1).otherwise(0))
        .withColumn("isClosestToRowRank15", when(col("AbsDiffFromRowRank15") === col("MinAbsDiffFromRowRank15"), 1).otherwise(0))
        .withColumn("isClosestToRowRank30", when(col("AbsDiffFromRowRank30") === col("MinAbsDiffFromRowRank30"), 1).otherwise(0))
        .withColumn("isClosestToRowRank100", when(col("AbsDiffFromRowRank100") === col("MinAbsDiffFromRowRank100"), 1).otherwise(0))
        .withColumn("isClosestToRowRank250", when(col("AbsDiffFromRowRank250") === col("MinAbsDiffFromRowRank250"), 1).otherwise(0))
        .withColumn("isClosestToRowRank500", when(col("AbsDiffFromRowRank500") === col("MinAbsDiffFromRowRank500"), 1).otherwise(0))
        .withColumn("isClosestToRowRank1000", when(col("AbsDiffFromRowRank1000") === col("MinAbsDiffFromRowRank1000"), 1).otherwise(0))
        .withColumn("isClosestToRowRank2000", when(col("AbsDiffFromRowRank2000") === col("MinAbsDiffFromRowRank2000"), 1).otherwise(0))
        .withColumn("isClosestToRowRank5000", when(col("AbsDiffFromRowRank5000") === col("MinAbsDiffFromRowRank5000"), 1).otherwise(0))
        .withColumn("isClosestToRowRank10000", when(col("AbsDiffFromRowRank10000") === col("MinAbsDiffFromRowRank10000"), 1).otherwise(0))


      // Written and read back because each target's block below scans it.
      DFToParquet.putDF(tempDir + s"/absoluteRankBasedPRDF", absoluteRankBasedPRDF0)
      val absoluteRankBasedPRDF = ParquetToDF.getDF(tempDir + s"/absoluteRankBasedPRDF")

      // For target 2, the row of each group nearest to it. When two rows tie, such as rows 1 and
      // 3, each column takes its own maximum, so the values can come from different rows. The
      // blocks below repeat this for the other targets, tagged in ClosestToRowRank.
      val absoluteRowRankBasedPrecisionRecall2DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank2") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(2))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall5DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank5") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(5))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall10DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank10") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(10))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall15DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank15") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(15))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall30DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank30") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(30))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall100DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank100") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(100))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall250DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank250") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(250))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall500DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank500") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(500))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall1000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank1000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(1000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall2000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank2000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(2000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall5000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank5000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(5000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall10000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank10000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(10000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      // Stacks the target tables passed to this union.
      absoluteRowRankBasedPrecisionRecallDF =
        union(absoluteRowRankBasedPrecisionRecall2DF, absoluteRowRankBasedPrecisionRecall5DF, absoluteRowRankBasedPrecisionRecall10DF,
          absoluteRowRankBasedPrecisionRecall15DF, absoluteRowRankBasedPrecisionRecall30DF, absoluteRowRankBasedPrecisionRecall100DF, absoluteRowRankBasedPrecisionRecall250DF,
          absoluteRowRankBasedPrecisionRecall500DF, absoluteRowRankBasedPrecisionRecall1000DF, absoluteRowRankBasedPrecisionRecall5000DF, absoluteRowRankBasedPrecisionRecall10000DF)

      // Written and read back before being returned.
      DFToParquet.putDF(tempDir + s"/absoluteRowRankBasedPrecisionRecallDF", absoluteRowRankBasedPrecisionRecallDF)
      absoluteRowRankBasedPrecisionRecallDF = ParquetToDF.getDF(tempDir + s"/absoluteRowRankBasedPrecisionRecallDF")
    }


    var percentileBasedDetailedPrecisionRecallDF = spark.emptyDataFrame
    if (calculatePercentileRankBasedPrecisionRecallMetrics) {
      // PercentileRowRank is the row divided by the group's deepest row, times 100, so row 10 of
      // 40 is 25; each target percentile then gets its distance.
      var percentileRankBasedPrecisionRecallDF =
        precisionRecallDF.join(maxRowRanksPerCategory, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "left")
          .withColumn("PercentileRowRank", col("RowRank") / col("MaxRowRankInGroup") * 100)
          .withColumn("AbsDiffFromPercentile5", abs(lit(5) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile10", abs(lit(10) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile25", abs(lit(25) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile50", abs(lit(50) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile75", abs(lit(75) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile100", abs(lit(100) - col("PercentileRowRank")))

      // Smallest distance to each percentile within each group.
      val percentileRankDiffDF =
        percentileRankBasedPrecisionRecallDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(min("AbsDiffFromPercentile5").as("MinAbsDiffFromPercentile5")
            , min("AbsDiffFromPercentile10").as("MinAbsDiffFromPercentile10")
            , min("AbsDiffFromPercentile25").as("MinAbsDiffFromPercentile25")
            , min("AbsDiffFromPercentile50").as("MinAbsDiffFromPercentile50")
            , min("AbsDiffFromPercentile75").as("MinAbsDiffFromPercentile75")
            , min("AbsDiffFromPercentile100").as("MinAbsDiffFromPercentile100"))

      // Flag the rows whose percentile row rank is nearest to each target percentile within the group
      percentileRankBasedPrecisionRecallDF =
        // Flags the rows at the smallest distance for each target percentile; ties flag several
        // rows.
        percentileRankBasedPrecisionRecallDF.join(percentileRankDiffDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "inner")
          .withColumn("isClosestToPercentile5", when(col("AbsDiffFromPercentile5") === col("MinAbsDiffFromPercentile5"), 1).otherwise(0))
          .withColumn("isClosestToPercentile10", when(col("AbsDiffFromPercentile10") === col("MinAbsDiffFromPercentile10"), 1).otherwise(0))
          .withColumn("isClosestToPercentile25", when(col("AbsDiffFromPercentile25") === col("MinAbsDiffFromPercentile25"), 1).otherwise(0))
          .withColumn("isClosestToPercentile50", when(col("AbsDiffFromPercentile50") === col("MinAbsDiffFromPercentile50"), 1).otherwise(0))
          .withColumn("isClosestToPercentile75", when(col("AbsDiffFromPercentile75") === col("MinAbsDiffFromPercentile75"), 1).otherwise(0))
          .withColumn("isClosestToPercentile100", when(col("AbsDiffFromPercentile100") === col("MinAbsDiffFromPercentile100"), 1).otherwise(0))


      // Written and read back because each percentile's block below scans it.
      DFToParquet.putDF(tempDir + s"/percentileRankBasedPrecisionRecallDF", percentileRankBasedPrecisionRecallDF)
      percentileRankBasedPrecisionRecallDF = ParquetToDF.getDF(tempDir + s"/percentileRankBasedPrecisionRecallDF")

      // For the 5th percentile, the maxima over the flagged rows of each group; the other
      // percentile blocks follow the same pattern.
      val precisionRecallPercentile5DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile5") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(5))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile10DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile10") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(10))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile25DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile25") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(25))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile50DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile50") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(50))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile75DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile75") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(75))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile100DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile100") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(100))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      // Percentile tables stacked into the detailed result, tagged by
      // ApproximatePercentileRowRank.
      percentileBasedDetailedPrecisionRecallDF = union(precisionRecallPercentile5DF, precisionRecallPercentile10DF, precisionRecallPercentile25DF,
        precisionRecallPercentile50DF, precisionRecallPercentile75DF, precisionRecallPercentile100DF)

    }
    (AUCDF, percentileBasedDetailedPrecisionRecallDF, absoluteRowRankBasedPrecisionRecallDF)
  }

  import spark.implicits._

  /**
   * Deletes older comparison folders under the evaluation root, then, unless skipTask is set,
   * writes every enabled metric table as single-file CSV and builds a collated summary that joins
   * the per-algorithm summaries. It ends by deleting the scratch folder.
   */
  override def save(): Unit = {

    import spark.implicits._

    var plpResultsBasePath = s"${baseDir}/PLPResultsEvaluation/"


    // File system handle from the session's Hadoop settings, used for listing and existence
    // checks.
    implicit val hdfs: FileSystem = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)

    // The name of a listed entry as a one-element list, for use with flatMap.
    def statusToNames: FileStatus => Seq[String] = {
      eachPathStatus => eachPathStatus.getPath.getName :: Nil
    }

    // Keeps top-level entries whose names start with "1", except one specific name.
    def nameFilter: String => Boolean = {
      eachMonthPath => eachMonthPath.startsWith("1") && !eachMonthPath.equals("1641358754330")
    }

    // For a kept entry, lists its children and forms
    // <entry>/<child>/MetricsComparisonToPreviousVersion for each.
    def namesToPaths: String => String => Seq[String] = {
      plpResultsBasePath => eachFilteredMonthPath =>
        hdfs.listStatus(new org.apache.hadoop.fs.Path(plpResultsBasePath + eachFilteredMonthPath))
          .flatMap(status => (eachFilteredMonthPath + "/" + status.getPath.getName + "/MetricsComparisonToPreviousVersion") :: Nil)
    }

    // Keeps only the paths that exist, resolved against the evaluation root.
    def pathFilter: String => Boolean = {
      path =>
        hdfs.exists(new org.apache.hadoop.fs.Path(plpResultsBasePath + path))
    }

    // Deletes a relative path under the evaluation root.
    def deleteFile = {
      path: String => HdfsUtils.delete(plpResultsBasePath + path)
    }

    // Clean up outputs of earlier evaluation runs before writing
    val listOfPatFilesToBeDeleted =
      // This runs on every call, before the skip check, so even a skipped date removes these
      // folders.
      hdfs.listStatus(new org.apache.hadoop.fs.Path(plpResultsBasePath)).flatMap(statusToNames)
        .filter(nameFilter).flatMap(namesToPaths(plpResultsBasePath)).filter(pathFilter)

    listOfPatFilesToBeDeleted.foreach(deleteFile)

    if (!skipTask) {

      // Collation starts empty; each enabled metric's summary is inner-joined in on algorithm and
      // level, and the cluster table adds the cluster.
      var algoLevelCollationOfSummarizedMetrics: DataFrame = spark.emptyDataFrame
      var algoCluterLevelCollationOfSummarizedMetrics: DataFrame = spark.emptyDataFrame
      // The DCG summary seeds both collations; since DCG is forced on, it is always the starting
      // table.
      if (calculateDCGMetrics) {
        //DCG related metrics
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/DCGMetrics/AllRelevanceMetrics/CombinedDCGDetailedDF", allRelevanceMetricsCombinedDCGDetailedDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/DCGMetrics/AllRelevanceMetrics/AlgoLevel", allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/DCGMetrics/AllRelevanceMetrics/ClusterLevel", allRelevanceMetricsCombinedDCGClusterLevelSummarizedDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)
        algoLevelCollationOfSummarizedMetrics = allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF
        algoCluterLevelCollationOfSummarizedMetrics = allRelevanceMetricsCombinedDCGClusterLevelSummarizedDF
      }

      //Usability metrics
      if (calculateUsabilityMetrics) {
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/UsabilityMetrics/AlgoLevel", rowRankMetricsDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/UsabilityMetrics/ClusterLevel", clusterrowRankMetricsDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)
        // If a join fails, the algorithm collation restarts from this table alone, while the
        // cluster collation keeps its previous value.
        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(rowRankMetricsDF, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clusterrowRankMetricsDF, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", STANDARD_COL_NAMES.CLUSTERID), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = rowRankMetricsDF
        }
      }

      if (calculateAUCMetrics) {
        //AUC Metrics
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/AUCMetrics/AlgoLevel", algoLevelSummarizedAUCDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/AUCMetrics", rowRankAUCDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/AUCMetrics/ClusterLevel", clusteralgoLevelSummarizedAUCDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)
        // AUC summaries joined into both collations, with the same fallback.
        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(algoLevelSummarizedAUCDF, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clusteralgoLevelSummarizedAUCDF, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", STANDARD_COL_NAMES.CLUSTERID), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = algoLevelSummarizedAUCDF
        }
      }

      if (calculateMeanReciprocalRankMetrics) {
        //Mean reciprocal rank
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/MeanReciprocalRankMetrics/AlgoLevel", meanReciprocalRowRankDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/MeanReciprocalRankMetrics/ClusterLevel", clustermeanReciprocalRowRankDF.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        // Reciprocal-rank summaries joined into both collations, with the same fallback.
        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(meanReciprocalRowRankDF, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clustermeanReciprocalRowRankDF, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", STANDARD_COL_NAMES.CLUSTERID), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = meanReciprocalRowRankDF
        }
      }

      if (calculateInversionMetrics) {
        //Inversions related metrics
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/InversionMetrics", detailedInversions.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/InversionMetrics/AlgoLevel", algoLevelAggregatedInversions.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/InversionMetrics/ClusterLevel", clusterLevelAggregatedInversions.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)

        // Inversion summaries joined into both collations, with the same fallback.
        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(algoLevelAggregatedInversions, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clusterLevelAggregatedInversions, Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "PLPLevel"), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = algoLevelAggregatedInversions
        }
      }

      // Detailed ranking rows are written as one file, partitioned into folders by level and the
      // three names, overwriting earlier output.
      if (calculateRankingComparisonMetrics) {
        //Ranking comparison metrics
        detailedRankingComparisonCombinedDF.repartition(1)
          .write
          .partitionBy("PLPLevel", STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.BRICKNAME)
          .option("delimiter", ",").option("header", true)
          .mode(SaveMode.Overwrite).csv(s"${detailedMetricsPathPrefix}/RankingComparisonMetrics/DetailedRankingDF")

        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/RankingComparisonMetrics/RankingCorrelationDF", correlationDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/RankingComparisonMetrics/AlgoLevel", algoLevelAggregatedCorrelations.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/RankingComparisonMetrics/ClusterLevel", clusterLevelAggregatedCorrelations.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)
        // Correlation summaries joined into both collations, with the same fallback.
        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(algoLevelAggregatedCorrelations, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clusterLevelAggregatedCorrelations, Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "PLPLevel"), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = algoLevelAggregatedCorrelations
        }
      }

      // The four precision-recall tables, detailed and summarised, are written but not joined into
      // the collation.
      if (calculatePercentileRankBasedPrecisionRecallMetrics) {
        //Precision metrics
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/AlgoLevel", rowRankPercentileRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/ClusterLevel", clusterrowRankPercentileRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/AlgoLevel", algoLevelPrecisionRecallPercentileSummarizedDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/ClusterLevel", clusteralgoLevelPrecisionRecallPercentileSummarizedDF.repartition(1), header = true)
      }

      // Absolute-rank precision-recall tables are written the same way and also stay out of the
      // collation.
      if (calculateAbsoluteRankBasedPrecisionRecallMetrics) {
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/AlgoLevel", rowRankAbsoluteRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/ClusterLevel", clusterrowRankAbsoluteRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/AlgoLevel", algoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/ClusterLevel", clusteralgoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF.repartition(1), header = true)
      }

      //Clustering metrics
      var clusteringSummarizedDF: DataFrame = spark.emptyDataFrame
      // The clustering CSVs written during doTransformations are read back and joined on
      // algorithm; the across-cluster summary is added only when it has rows. The join with the
      // collation is on algorithm alone, so each algorithm's clustering row repeats for every
      // level.
      if (calculateClusteringRelatedMetrics) {
        try {
          val finalWithinClusterSimilaritySummarizedDF = CSVToDF.getDF(s"${summarizedMetricsPathPrefix}/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF")
          val entropyDF = CSVToDF.getDF(s"${summarizedMetricsPathPrefix}/ClusteringRelatedMetrics/entropyDF")
          val finalAcrossClusterSimilaritySummarizedDF = CSVToDF.getDF(s"${summarizedMetricsPathPrefix}/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF")

          clusteringSummarizedDF = entropyDF.join(finalWithinClusterSimilaritySummarizedDF, Seq(STANDARD_COL_NAMES.ALGORITHM), "left")
          if (!finalAcrossClusterSimilaritySummarizedDF.rdd.isEmpty()) {
            clusteringSummarizedDF = clusteringSummarizedDF
              .join(finalAcrossClusterSimilaritySummarizedDF, Seq(STANDARD_COL_NAMES.ALGORITHM), "left")
          }
          algoLevelCollationOfSummarizedMetrics = clusteringSummarizedDF.join(algoLevelCollationOfSummarizedMetrics, Seq(STANDARD_COL_NAMES.ALGORITHM))
        }
        catch {
          case _: Throwable =>
            // On failure the collation becomes the clustering summary alone, which is still empty
            // if the read itself failed.
            algoLevelCollationOfSummarizedMetrics = clusteringSummarizedDF
        }
      }

      // A failure here is printed rather than raised, so the run still ends by deleting the
      // scratch folder.
      try {
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/algoLevelCollationOfSummarizedMetrics", algoLevelCollationOfSummarizedMetrics.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/algoCluterLevelCollationOfSummarizedMetrics", algoCluterLevelCollationOfSummarizedMetrics.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)
      }
      catch {
        case _: Throwable => println("Unable to write algoLevelCollationOfSummarizedMetrics")
      }

      // The scratch folder is removed only after every write, because several tables written above
      // are plans that still read scratch Parquet files.
      HdfsUtils.delete(s"${tempDir}")
    }

  }

}
