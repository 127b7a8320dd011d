/*
 * Merges summarized PLP metrics from several runs, one run per path prefix, into one CSV of
 * figures per algorithm and PLPLevel. setArguments fills the mutable fields that doTransformations
 * reads. doTransformations tags each run's algorithm names with the last two characters of its
 * prefix, and weights each run by its share of combined booked revenue. It then uses those weights
 * to average the usability, AUC, reciprocal rank, inversion, ranking comparison and clustering
 * metrics across runs, while DCG is combined as a ratio of plain sums. Each metric frame is
 * inner-joined onto one collation, which is written sorted under outputPathPrefix.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ALGORITHM => COL_ALGORITHM}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, lit, lower, sum, when, udf}

/**
 * All state lives in the vars below, so setArguments has to run before doTransformations reads
 * them.
 */
object CombineMetricsOutput extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * The session is obtained once, when the object is first initialized, and every read in
   * doTransformations goes through it.
   */
  val spark: SparkSession = SparkConfig.getSparkSession()

  /**
   * Until setArguments runs, these Boolean flags hold false, the Strings hold null and the prefix
   * array is empty.
   */
  var calculateInversionMetrics: Boolean = _
  var calculateDCGMetrics: Boolean = _
  var calculateMeanReciprocalRankMetrics: Boolean = _
  var calculatePercentileRankBasedPrecisionRecallMetrics: Boolean = _
  var calculateAbsoluteRankBasedPrecisionRecallMetrics: Boolean = _
  var calculateUsabilityMetrics: Boolean =_
  var calculateAUCMetrics: Boolean =_
  var calculateGlobalLevelMetrics: Boolean = _
  var calculateL1LevelMetrics: Boolean = _
  var calculateL2LevelMetrics: Boolean = _
  var calculateBrickLevelMetrics: Boolean = _
  var calculateClusteringRelatedMetrics: Boolean = _
  var calculateRankingComparisonMetrics: Boolean=_
  var createCluster0UserClustersDF: Boolean = _
  /**
   * Each entry is one run's directory; its last two characters become that run's marker, so with
   * an empty array every loop below reads nothing.
   */
  var summarizedMetricsPathPrefixes:Array[String] = Array[String]()
  var algoName:String = _
  var outputPathPrefix:String = _

  /**
   * Every flag is read with a default of true. algoName is read before outputPathPrefix because
   * the default output path is built from it.
   */
  override def setArguments() = {

  calculateInversionMetrics = setArgument(
  "calculateInversionMetrics",
  default = true)

  calculateDCGMetrics = setArgument(
  "calculateDCGMetrics",
  default = true)

  calculateMeanReciprocalRankMetrics = setArgument(
  "calculateMeanReciprocalRankMetrics",
  default = true)

  calculatePercentileRankBasedPrecisionRecallMetrics = setArgument(
  "calculatePercentileRankBasedPrecisionRecallMetrics",
  default = true)

  calculateAbsoluteRankBasedPrecisionRecallMetrics = setArgument(
  "calculateAbsoluteRankBasedPrecisionRecallMetrics",
  default = true)

  calculateUsabilityMetrics = setArgument(
  "calculateUsabilityMetrics",
  default = true)

  calculateAUCMetrics = setArgument(
  "calculateAUCMetrics",
  default = true)

  calculateClusteringRelatedMetrics = setArgument(
  "calculateClusteringRelatedMetrics",
  default = true)

  calculateRankingComparisonMetrics = setArgument(
  "calculateRankingComparisonMetrics",
  default = true)

  calculateGlobalLevelMetrics = setArgument(
  "calculateGlobalLevelMetrics",
  default = true)

  calculateL1LevelMetrics = setArgument(
  "calculateL1LevelMetrics",
  default = true)

  calculateL2LevelMetrics = setArgument(
  "calculateL2LevelMetrics",
  default = true)

  calculateBrickLevelMetrics = setArgument(
  "calculateBrickLevelMetrics",
  default = true)

  // These four flags are set to true after being read, so a value passed for any of them has no
  // effect.
  calculateDCGMetrics =true
  calculateRankingComparisonMetrics = true
  calculateBrickLevelMetrics = true
  calculatePercentileRankBasedPrecisionRecallMetrics = true

  summarizedMetricsPathPrefixes = setArgument(
  "summarizedMetricsPathPrefixes",
  default = Array[String]())

  algoName = setArgument(
  "algoName",
  default = "Storefront")

  // The default path ends with the algoName value just read, so with both defaults its last
  // segment is Storefront.
  outputPathPrefix = setArgument(
  "outputPathPrefix",
  default = "/data/Archive/plp/StorefrontMetrics/"+algoName)
  }

  /**
   * Nothing is loaded up front; every input is read inside doTransformations from the prefixes.
   */
  override def load(): Unit = {}

  override def doTransformations(): Unit = {
    // The collation starts as a frame with no columns. Each step inner-joins its result onto it by
    // PLPLevel and algorithm, and falls back to its own frame when that join throws.
    var algoLevelCollationOfSummarizedMetrics: DataFrame = spark.emptyDataFrame
    // Filled only by the usability step, with one weight per PLPLevel and suffixed algorithm. The
    // AUC, reciprocal rank, inversion, ranking and clustering steps all join against it, so they
    // rely on that step having run.
    var importanceWeights: DataFrame = spark.emptyDataFrame
    // Strips a trailing run marker (T0..T3) from the algorithm name
    val removeTimestampSuffix = udf((AlgorithmWithTimestampSuffix:String) => {
      // A trailing T0 to T3 is cut, so StorefrontT2 becomes Storefront. Only one marker goes, so
      // StorefrontT1T2 becomes StorefrontT1. Null and names ending in anything else, such as T4,
      // pass through unchanged.
      if( AlgorithmWithTimestampSuffix != null &&  ( AlgorithmWithTimestampSuffix.endsWith("T0") ||
      AlgorithmWithTimestampSuffix.endsWith("T1") || AlgorithmWithTimestampSuffix.endsWith("T2") ||
      AlgorithmWithTimestampSuffix.endsWith("T3") ) )
      AlgorithmWithTimestampSuffix.substring(0,AlgorithmWithTimestampSuffix.length-2)
      else AlgorithmWithTimestampSuffix
    })


    // Appends the run marker unless the algorithm name already carries one
    val appendTimestampSuffix = udf((AlgorithmWithoutTimestampSuffix:String,timeStampSuffix:String) => {
      // Storefront with T1 gives StorefrontT1, while StorefrontT3 with T1 stays StorefrontT3. Null
      // stays null. The marker given is appended whatever its value.
      if( AlgorithmWithoutTimestampSuffix != null && ! (AlgorithmWithoutTimestampSuffix.endsWith("T0") ||
      AlgorithmWithoutTimestampSuffix.endsWith("T1") || AlgorithmWithoutTimestampSuffix.endsWith("T2") ||
      AlgorithmWithoutTimestampSuffix.endsWith("T3") ) )
      AlgorithmWithoutTimestampSuffix.concat(timeStampSuffix)
      else AlgorithmWithoutTimestampSuffix
    })




    // DCG is not weighted by revenue; the runs' DCG values and their maxima are summed, and the
    // fraction is taken from those sums.
    if (calculateDCGMetrics) {
      var algoLevelCombinedDCGDF = spark.emptyDataFrame
      var slotLevelCombinedDCGDF: DataFrame = spark.emptyDataFrame
      var allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF = spark.emptyDataFrame
      var allRelevanceMetricsCombinedDCGSlotLevelSummarizedDF: DataFrame = spark.emptyDataFrame
      for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
        // Any name that starts with algoName is collapsed to algoName itself, so StorefrontT1
        // becomes Storefront. Other names keep their marker until the stripping step below.
        allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF = CSVToDF.getDF(summarizedMetricsPathPrefix+"/DCGMetrics/AllRelevanceMetrics/AlgoLevel").withColumn(COL_ALGORITHM,
          when(col(COL_ALGORITHM).startsWith(algoName),lit(algoName)).
            otherwise(col(COL_ALGORITHM)))
        // Runs are stacked row by row, so the sums after the loop cover every run.
        algoLevelCombinedDCGDF = union(algoLevelCombinedDCGDF, allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF)

      }
      // The fraction is a ratio of sums, not a mean of fractions. Runs with DCG 3 and 5, each with
      // a maximum of 10, give 8 over 20, which is 0.4.
      algoLevelCombinedDCGDF = algoLevelCombinedDCGDF.withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
        .groupBy(COL_ALGORITHM, "RelevanceMetric", "PLPLevel")
        .agg(sum("DCG").alias("DCG"),
          sum("maxAchievableDCG").alias("maxAchievableDCG"))
        .withColumn("DCGFraction", col("DCG") / col("maxAchievableDCG"))

      // The DCG frame keeps RelevanceMetric, so it can hold several rows per PLPLevel and
      // algorithm. Each later inner join repeats a metric's value across those rows.
      algoLevelCollationOfSummarizedMetrics =
        algoLevelCombinedDCGDF
    }

      // Besides its own metrics, this step builds importanceWeights, which later steps need.
      if (calculateUsabilityMetrics) {
        var allUsabilityMetricsDFs: DataFrame = spark.emptyDataFrame
        var usabilityMetricsDF: DataFrame = spark.emptyDataFrame
        var combinedUsabilityMetricsTotalsDF: DataFrame = spark.emptyDataFrame
        var timestampSuffix:String = ""
        for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
          // A prefix ending in T1 gives T1. A trailing slash would make the marker end in a slash,
          // which the stripping udf then never removes.
          timestampSuffix = summarizedMetricsPathPrefix.takeRight(2)
          // The marker keeps each run's rows apart until the weights are attached.
          usabilityMetricsDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/UsabilityMetrics")
            .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
          allUsabilityMetricsDFs = union(allUsabilityMetricsDFs, usabilityMetricsDF)
        }

        // These per-PLPLevel totals over all runs are the denominators of the weights, and they
        // are also joined into the output as the combined totals.
        combinedUsabilityMetricsTotalsDF =
          allUsabilityMetricsDFs.withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
            .groupBy("PLPLevel", COL_ALGORITHM)
            .agg(sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
            )

        // On the left, the per-run totals take the Total names and the keys get an L_ prefix. The
        // right side keeps the combined Actual names with R_ keys, so both survive the join apart.
        val left_df = allUsabilityMetricsDFs.withColumnRenamed("ActualTotalBookedRevenue", "TotalBookedRevenue")
          .withColumnRenamed("ActualTotalQuantitySold", "TotalQuantitySold")
          .withColumnRenamed("ActualTotalDistinctPurchasers", "TotalDistinctPurchasers")
          .withColumnRenamed("PLPLevel", "L_PLPLevel")
          .withColumnRenamed(COL_ALGORITHM, s"L_${COL_ALGORITHM}")

        val right_df = combinedUsabilityMetricsTotalsDF
          .withColumnRenamed("PLPLevel", "R_PLPLevel")
          .withColumnRenamed(COL_ALGORITHM, s"R_${COL_ALGORITHM}")

        // A run's weight is its share of the combined revenue for the same PLPLevel and stripped
        // algorithm. Runs with 300 and 700 give 0.3 and 0.7, which sum to 1. The suffixed name on
        // the left, such as StorefrontT1, is stripped and matched exactly to the name on the right,
        // Storefront. The output keeps the suffixed name, which is why later metric frames append
        // the marker before joining on it.
        importanceWeights = left_df.join(
          right_df,
          left_df("L_PLPLevel") === right_df("R_PLPLevel") && removeTimestampSuffix(left_df(s"L_${COL_ALGORITHM}")) === right_df(s"R_${COL_ALGORITHM}")
        )
          .withColumn("ImportanceWeight", col("TotalBookedRevenue") / col("ActualTotalBookedRevenue"))
          .withColumnRenamed("PLPLevel", "R_PLPLevel")
          .withColumnRenamed(COL_ALGORITHM, s"R_${COL_ALGORITHM}")
          .withColumnRenamed("L_PLPLevel", "PLPLevel")
          .withColumnRenamed(s"L_${COL_ALGORITHM}", COL_ALGORITHM )

          .select("PLPLevel", COL_ALGORITHM , "ImportanceWeight")

        // Each run's mean is scaled by its weight, and the scaled means are summed per stripped
        // name. Means 2.0 and 4.0 with weights 0.3 and 0.7 give 0.6 plus 2.8, which is 3.4. The
        // combined totals are then joined back on.
        val summarizedUsabilityMetricsDF = allUsabilityMetricsDFs.join(importanceWeights, Seq("PLPLevel", COL_ALGORITHM))
          .withColumn("WeightedMeanOfTotalBookedRevenueVSRowRankDistribution", col("MeanOfTotalBookedRevenueVSRowRankDistribution") * col("ImportanceWeight"))
          .withColumn("WeightedMeanOfTotalQuantitySoldVSRowRankDistribution", col("MeanOfTotalQuantitySoldVSRowRankDistribution") * col("ImportanceWeight"))
          .withColumn("WeightedMeanOfTotalDistinctPurchasersVSRowRankDistribution", col("MeanOfTotalDistinctPurchasersVSRowRankDistribution") * col("ImportanceWeight"))
          .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
          .groupBy("PLPLevel", COL_ALGORITHM)
          .agg(sum("WeightedMeanOfTotalBookedRevenueVSRowRankDistribution").alias("MeanOfTotalBookedRevenueVSRowRankDistribution"),
            sum("WeightedMeanOfTotalQuantitySoldVSRowRankDistribution").alias("MeanOfTotalQuantitySoldVSRowRankDistribution"),
            sum("WeightedMeanOfTotalDistinctPurchasersVSRowRankDistribution").alias("MeanOfTotalDistinctPurchasersVSRowRankDistribution"))
          .join(combinedUsabilityMetricsTotalsDF, Seq("PLPLevel", COL_ALGORITHM))
        // The inner join drops any PLPLevel and algorithm pair that is missing on either side. If
        // the join throws, for example when the collation has no PLPLevel column, the usability
        // frame replaces the collation.
        try {
           algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(summarizedUsabilityMetricsDF, Seq("PLPLevel", COL_ALGORITHM), "inner")
        } catch {
          case e =>
            algoLevelCollationOfSummarizedMetrics = summarizedUsabilityMetricsDF
            println("Unable to join with Usability Metrics ")
        }
      }

      // Follows the usability pattern: tag each run's rows, attach the weights, sum the weighted
      // values, then join the result onto the collation.
      if (calculateAUCMetrics) {
        var allAUCMetricsDFs: DataFrame = spark.emptyDataFrame
        var AUCMetricsDF: DataFrame = spark.emptyDataFrame
        var combinedAUCMetricDF: DataFrame = spark.emptyDataFrame
        var timestampSuffix:String = ""
        for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
          timestampSuffix = summarizedMetricsPathPrefix.takeRight(2)
          AUCMetricsDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/AUCMetrics")
            .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
          allAUCMetricsDFs = union(allAUCMetricsDFs, AUCMetricsDF)

        }

        // Rows with no matching weight are dropped by the inner join. AUC 0.8 and 0.6 with weights
        // 0.3 and 0.7 give 0.24 plus 0.42, which is 0.66.
        combinedAUCMetricDF = allAUCMetricsDFs
          .join(importanceWeights, Seq("PLPLevel", COL_ALGORITHM))
          .withColumn("WeightedAUC", col("AUC") * col("ImportanceWeight"))
          .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
          .groupBy("PLPLevel", COL_ALGORITHM)
          .agg(sum("WeightedAUC").alias("AUC"))
        // On failure, the collation built so far is replaced by the AUC frame alone.
        try {
          algoLevelCollationOfSummarizedMetrics =
            algoLevelCollationOfSummarizedMetrics.join(combinedAUCMetricDF, Seq("PLPLevel", COL_ALGORITHM), "inner")
        } catch {
          case e =>
            algoLevelCollationOfSummarizedMetrics = combinedAUCMetricDF
            println("Unable to join with AUC Metrics ")
        }
      }

      // Reciprocal rank metrics are read per run and merged the same way as AUC.
      if (calculateMeanReciprocalRankMetrics) {
        var allMRRMetricsDFs: DataFrame = spark.emptyDataFrame
        var MRRMetricsDF: DataFrame = spark.emptyDataFrame
        var combinedMRRMetricDF: DataFrame = spark.emptyDataFrame
        var timestampSuffix:String = ""
        for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
          timestampSuffix = summarizedMetricsPathPrefix.takeRight(2)
          MRRMetricsDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/MeanReciprocalRankMetrics")
            .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
          allMRRMetricsDFs = union(allMRRMetricsDFs, MRRMetricsDF)
        }

        // The purchasing user count is a plain sum over runs, not weighted.
        val totalPurchasingUsers = allMRRMetricsDFs.withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
          .groupBy("PLPLevel", COL_ALGORITHM)
          .agg(sum("TotalNumberOfPurchasingUsers").alias("TotalNumberOfPurchasingUsers"))

        // All four statistics, the standard deviations included, become revenue-weighted sums of
        // the per-run values, and the summed user count is joined on.
        combinedMRRMetricDF = allMRRMetricsDFs
          .join(importanceWeights, Seq("PLPLevel", COL_ALGORITHM))
          .withColumn("WeightedMeanReciprocalRowRankPerUser", col("MeanReciprocalRowRankPerUser") * col("ImportanceWeight"))
          .withColumn("WeightedStdDevReciprocalRowRankPerUser", col("StdDevReciprocalRowRankPerUser") * col("ImportanceWeight"))
          .withColumn("WeightedMeanPredictedRowRankPerUser", col("MeanPredictedRowRankPerUser") * col("ImportanceWeight"))
          .withColumn("WeightedStdDevPredictedRowRankPerUser", col("StdDevPredictedRowRankPerUser") * col("ImportanceWeight"))
          .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
          .groupBy("PLPLevel", COL_ALGORITHM)
          .agg(sum("WeightedMeanReciprocalRowRankPerUser").alias("MeanReciprocalRowRankPerUser"),
            sum("WeightedStdDevReciprocalRowRankPerUser").alias("StdDevReciprocalRowRankPerUser"),
            sum("WeightedMeanPredictedRowRankPerUser").alias("MeanPredictedRowRankPerUser"),
            sum("WeightedStdDevPredictedRowRankPerUser").alias("StdDevPredictedRowRankPerUser"))
          .join(totalPurchasingUsers, Seq("PLPLevel", COL_ALGORITHM))
          .select("PLPLevel", COL_ALGORITHM, "TotalNumberOfPurchasingUsers",
            "MeanReciprocalRowRankPerUser", "StdDevReciprocalRowRankPerUser",
            "MeanPredictedRowRankPerUser", "StdDevPredictedRowRankPerUser"

          )
        // On failure, the collation is replaced by the reciprocal rank frame.
        try {
           algoLevelCollationOfSummarizedMetrics =
             algoLevelCollationOfSummarizedMetrics.join(combinedMRRMetricDF, Seq("PLPLevel", COL_ALGORITHM), "inner")
        } catch {
          case e =>
           algoLevelCollationOfSummarizedMetrics = combinedMRRMetricDF
            println("Unable to join with MRR Metrics ")
        }
      }

      // Per-run inversion counts are weighted and summed just like AUC.
      if (calculateInversionMetrics) {
        var allInversionsMetricsDFs: DataFrame = spark.emptyDataFrame
        var InversionsMetricsDF: DataFrame = spark.emptyDataFrame
        var combinedInversionsMetricDF: DataFrame = spark.emptyDataFrame
        var timestampSuffix:String = ""
        for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
          timestampSuffix = summarizedMetricsPathPrefix.takeRight(2)

          InversionsMetricsDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/InversionMetrics/AlgoLevel")
            .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
          allInversionsMetricsDFs = union(allInversionsMetricsDFs, InversionsMetricsDF)
        }

        combinedInversionsMetricDF = allInversionsMetricsDFs
          .join(importanceWeights, Seq("PLPLevel", COL_ALGORITHM))
          .withColumn("WeightedAggregatedInversions", col("AggregatedInversions") * col("ImportanceWeight"))
          .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
          .groupBy("PLPLevel", COL_ALGORITHM)
          .agg(sum("WeightedAggregatedInversions").alias("AggregatedInversions"))
        // On failure, the collation is replaced by the inversion frame.
        try {
           algoLevelCollationOfSummarizedMetrics =
             algoLevelCollationOfSummarizedMetrics.join(combinedInversionsMetricDF, Seq("PLPLevel", COL_ALGORITHM), "inner")
        } catch {
          case e =>
            algoLevelCollationOfSummarizedMetrics = combinedInversionsMetricDF
            println("Unable to join with Inversion Metrics ")
        }
      }

      // The three correlation columns are each combined as revenue-weighted sums across runs.
      if (calculateRankingComparisonMetrics) {

        var allRankingCorrelationMetricsDFs: DataFrame = spark.emptyDataFrame
        var RankingCorrelationMetricsDF: DataFrame = spark.emptyDataFrame
        var combinedRankingCorrelationMetricDF: DataFrame = spark.emptyDataFrame

        var timestampSuffix:String = ""
        for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
          timestampSuffix = summarizedMetricsPathPrefix.takeRight(2)

          RankingCorrelationMetricsDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/RankingComparisonMetrics/AlgoLevel")
            .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
          allRankingCorrelationMetricsDFs = union(allRankingCorrelationMetricsDFs, RankingCorrelationMetricsDF)
        }

        combinedRankingCorrelationMetricDF = allRankingCorrelationMetricsDFs
          .join(importanceWeights, Seq("PLPLevel", COL_ALGORITHM))
          .withColumn("WeightedTotalBookedRevenueBasedRowRankWeightedCorrelation", col("TotalBookedRevenueBasedRowRankWeightedCorrelation") * col("ImportanceWeight"))
          .withColumn("WeightedTotalQuantitySoldBasedRowRankWeightedCorrelation", col("TotalQuantitySoldBasedRowRankWeightedCorrelation") * col("ImportanceWeight"))
          .withColumn("WeightedTotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("TotalDistinctPurchasersBasedRowRankWeightedCorrelation") * col("ImportanceWeight"))
          .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
          .groupBy("PLPLevel", COL_ALGORITHM)
          .agg(sum("WeightedTotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
            sum("WeightedTotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
            sum("WeightedTotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation"))
        // On failure, the collation is replaced by the ranking comparison frame.
        try {
           algoLevelCollationOfSummarizedMetrics =
            algoLevelCollationOfSummarizedMetrics.join(combinedRankingCorrelationMetricDF, Seq("PLPLevel", COL_ALGORITHM), "inner")
        } catch {
          case e =>
           algoLevelCollationOfSummarizedMetrics = combinedRankingCorrelationMetricDF
            println("Unable to join with Ranking Comparison Metrics ")
        }
      }

      // Declared outside the try so that the catch below can still read whatever was built before
      // a failure.
      var clusteringSummarizedDF: DataFrame = spark.emptyDataFrame

      if (calculateClusteringRelatedMetrics)  {
        // The reads and joins share one try, so a missing clustering file ends the whole step in
        // the catch.
        try {
          var allfinalWithinClusterSimilaritySummarizedDFs: DataFrame = spark.emptyDataFrame
          var finalWithinClusterSimilaritySummarizedDF: DataFrame = spark.emptyDataFrame
          var combinedWithinClusterSimilaritySummarizedDF: DataFrame = spark.emptyDataFrame

          var allEntropyDFs: DataFrame = spark.emptyDataFrame
          var entropyDF: DataFrame = spark.emptyDataFrame
          var combinedEntropyDF: DataFrame = spark.emptyDataFrame

          var allfinalAcrossClusterSimilaritySummarizedDFs: DataFrame = spark.emptyDataFrame
          var finalAcrossClusterSimilaritySummarizedDF: DataFrame = spark.emptyDataFrame
          var combinedAcrossClusterSimilaritySummarizedDF: DataFrame = spark.emptyDataFrame
          var timestampSuffix:String = ""
          // Each prefix supplies three frames, within-cluster similarity, entropy and
          // across-cluster similarity, each tagged with the same marker.
          for (summarizedMetricsPathPrefix <- summarizedMetricsPathPrefixes) {
            timestampSuffix = summarizedMetricsPathPrefix.takeRight(2)
            finalWithinClusterSimilaritySummarizedDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF")
              .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
            allfinalWithinClusterSimilaritySummarizedDFs = union(allfinalWithinClusterSimilaritySummarizedDFs, finalWithinClusterSimilaritySummarizedDF)

            entropyDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/ClusteringRelatedMetrics/entropyDF")
              .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
            allEntropyDFs = union(allEntropyDFs, entropyDF)

            finalAcrossClusterSimilaritySummarizedDF = CSVToDF.getDF(summarizedMetricsPathPrefix + "/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF")
              .withColumn(COL_ALGORITHM, appendTimestampSuffix(col(COL_ALGORITHM), lit(timestampSuffix)))
            allfinalAcrossClusterSimilaritySummarizedDFs = union(allfinalAcrossClusterSimilaritySummarizedDFs, finalAcrossClusterSimilaritySummarizedDF)

          }

          // Clustering frames have no PLPLevel, so only the brick-level weights, matched
          // case-insensitively, are used. The join and grouping run on algorithm alone.
          combinedWithinClusterSimilaritySummarizedDF = allfinalWithinClusterSimilaritySummarizedDFs
            .join(importanceWeights.where(lower(col("PLPLevel")) === "brick").select(COL_ALGORITHM, "ImportanceWeight"), Seq(COL_ALGORITHM))
            .withColumn("WeightedAverageUserSimilarityWithinClusters", col("AverageUserSimilarityWithinClusters") * col("ImportanceWeight"))
            .withColumn("WeightedAverageUserSimilarityWithinClustersExcludingCluster0", col("AverageUserSimilarityWithinClustersExcludingCluster0") * col("ImportanceWeight"))
            .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
            .groupBy(COL_ALGORITHM)
            .agg(sum("WeightedAverageUserSimilarityWithinClusters").alias("AverageUserSimilarityWithinClusters"),
              sum("WeightedAverageUserSimilarityWithinClustersExcludingCluster0").alias("AverageUserSimilarityWithinClustersExcludingCluster0"))

          // Each entropy field, cluster count included, is combined as a brick-weighted sum.
          // Counts 10 and 20 with weights 0.3 and 0.7 give 3 plus 14, which is 17.
          combinedEntropyDF = allEntropyDFs
            .join(importanceWeights.where(lower(col("PLPLevel")) === "brick").select(COL_ALGORITHM, "ImportanceWeight"), Seq(COL_ALGORITHM))
            .withColumn("WeightedtotalNumClusters", col("totalNumClusters") * col("ImportanceWeight"))
            .withColumn("WeightedProductLevelAvgShanonEntropy", col("ProductLevelAvgShanonEntropy") * col("ImportanceWeight"))
            .withColumn("WeightedSumProductWeight", col("SumProductWeight") * col("ImportanceWeight"))
            .withColumn("WeightedProductLevelMaxEntropy", col("ProductLevelMaxEntropy") * col("ImportanceWeight"))
            .withColumn("WeightedProductLevelNormalizedEntropyScore", col("ProductLevelNormalizedEntropyScore") * col("ImportanceWeight"))
            .withColumn("WeightedClusterLevelShanonEntropy", col("ClusterLevelShanonEntropy") * col("ImportanceWeight"))
            .withColumn("WeightedClusterLevelMaxEntropy", col("ClusterLevelMaxEntropy") * col("ImportanceWeight"))
            .withColumn("WeightedClusterLevelNormalizedEntropyScore", col("ClusterLevelNormalizedEntropyScore") * col("ImportanceWeight"))
            .withColumn("WeightedCombinedEntropyScore", col("CombinedEntropyScore") * col("ImportanceWeight"))
            .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
            .groupBy(COL_ALGORITHM)
            .agg(
              sum("WeightedtotalNumClusters").alias("totalNumClusters"),
              sum("WeightedProductLevelAvgShanonEntropy").alias("ProductLevelAvgShanonEntropy"),
              sum("WeightedSumProductWeight").alias("SumProductWeight"),
              sum("WeightedProductLevelMaxEntropy").alias("ProductLevelMaxEntropy"),
              sum("WeightedProductLevelNormalizedEntropyScore").alias("ProductLevelNormalizedEntropyScore"),
              sum("WeightedClusterLevelShanonEntropy").alias("ClusterLevelShanonEntropy"),
              sum("WeightedClusterLevelMaxEntropy").alias("ClusterLevelMaxEntropy"),
              sum("WeightedClusterLevelNormalizedEntropyScore").alias("ClusterLevelNormalizedEntropyScore"),
              sum("WeightedCombinedEntropyScore").alias("CombinedEntropyScore")
            )

          // The totals and the weighted similarities are all scaled by the same brick weight
          // before being summed per stripped name.
          combinedAcrossClusterSimilaritySummarizedDF = allfinalAcrossClusterSimilaritySummarizedDFs
            .join(importanceWeights.where(lower(col("PLPLevel")) === "brick").select(COL_ALGORITHM, "ImportanceWeight"), Seq(COL_ALGORITHM))
            .withColumn("WtTotalWeight1", col("TotalWeight1") * col("ImportanceWeight"))
            .withColumn("WtWeightedAverageUserSimilarityAcrossClusters", col("WeightedAverageUserSimilarityAcrossClusters") * col("ImportanceWeight"))
            .withColumn("WtTotalWeight2", col("TotalWeight2") * col("ImportanceWeight"))
            .withColumn("WtWeightedAverageUserSimilarityAcrossClustersExcludingCluster0", col("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0") * col("ImportanceWeight"))
            .withColumn(COL_ALGORITHM, removeTimestampSuffix(col(COL_ALGORITHM)))
            .groupBy(COL_ALGORITHM)
            .agg(
              sum("WtTotalWeight1").alias("TotalWeight1"),
              sum("WtWeightedAverageUserSimilarityAcrossClusters").alias("WeightedAverageUserSimilarityAcrossClusters"),
              sum("WtTotalWeight2").alias("TotalWeight2"),
              sum("WtWeightedAverageUserSimilarityAcrossClustersExcludingCluster0").alias("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0")
            )

          // The left join keeps every algorithm found in the entropy frame, even one with no
          // within-cluster row.
          clusteringSummarizedDF = combinedEntropyDF.join(combinedWithinClusterSimilaritySummarizedDF, Seq(COL_ALGORITHM), "left")

          // isEmpty runs a Spark job. An empty across-cluster frame is skipped, so its columns are
          // simply absent from the output.
          if (! combinedAcrossClusterSimilaritySummarizedDF.rdd.isEmpty())
            clusteringSummarizedDF = clusteringSummarizedDF.join(combinedAcrossClusterSimilaritySummarizedDF, Seq(COL_ALGORITHM), "left")

          // The join is on algorithm only, so each clustering value is repeated on every PLPLevel
          // row of that algorithm. Algorithms missing from either side are dropped.
          algoLevelCollationOfSummarizedMetrics =
            clusteringSummarizedDF.join(algoLevelCollationOfSummarizedMetrics, Seq(COL_ALGORITHM))
        }
        catch {
          case e =>
            // The metrics collated so far are kept. Only an empty collation is replaced by
            // clusteringSummarizedDF.
            if (algoLevelCollationOfSummarizedMetrics.columns.isEmpty)
              algoLevelCollationOfSummarizedMetrics = clusteringSummarizedDF
            println("Unable to join with Clustering Metrics ")
        }
      }

    try {
      // repartition(1) makes the output a single CSV file. If the collation has no PLPLevel
      // column, for example with every metric step off, orderBy throws, the message is printed,
      // nothing is written and the error is rethrown.
      DFToCSV.putDF(outputPathPrefix + "/algoLevelCollationOfSummarizedMetrics",
        algoLevelCollationOfSummarizedMetrics.orderBy("PLPLevel", COL_ALGORITHM).repartition(1), header = true)
    } catch {
      // The failure is printed and then rethrown, so the job still fails when the write does not
      // happen.
      case e =>
        println("Unable to write algoLevelCollationOfSummarizedMetrics")
        throw e
    }

  }

  /**
   * Nothing is saved here; the only output is written at the end of doTransformations.
   */
  override def save(): Unit ={}

}
