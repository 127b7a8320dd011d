package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, HdfsUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.hadoop.fs.{FileStatus, FileSystem}
import org.apache.spark.sql.{DataFrame, SaveMode}

object GenerateRowRankBasedMetrics extends ArgumentsSetterUtils with BaseBlocks {

  import spark.implicits._

  override def save(): Unit = {

    import spark.implicits._

    var plpResultsBasePath = s"${baseDir}/PLPResultsEvaluation/"


    // Built from Spark's Hadoop configuration, so paths resolve against the same default
    // filesystem Spark writes to. The helpers below use this instance.
    implicit val hdfs: FileSystem = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)

    def statusToNames: FileStatus => Seq[String] = {
      eachPathStatus => eachPathStatus.getPath.getName :: Nil
    }

    def nameFilter: String => Boolean = {
      // Only top-level entries whose names start with "1" are cleaned. The single listed name is
      // kept out of the deletion.
      eachMonthPath => eachMonthPath.startsWith("1") && !eachMonthPath.equals("1641358754330")
    }

    // The parameter shadows the outer base path. For month "1a" holding child "run", this yields
    // "1a/run/MetricsComparisonToPreviousVersion", relative to the base path.
    def namesToPaths: String => String => Seq[String] = {
      plpResultsBasePath => eachFilteredMonthPath =>
        hdfs.listStatus(new org.apache.hadoop.fs.Path(plpResultsBasePath + eachFilteredMonthPath))
          .flatMap(status => (eachFilteredMonthPath + "/" + status.getPath.getName + "/MetricsComparisonToPreviousVersion") :: Nil)
    }

    // Keeps only paths that exist, so deletion is attempted just on run folders that actually hold
    // this output.
    def pathFilter: String => Boolean = {
      path =>
        hdfs.exists(new org.apache.hadoop.fs.Path(plpResultsBasePath + path))
    }

    def deleteFile = {
      path: String => HdfsUtils.delete(plpResultsBasePath + path)
    }

    // Clean up outputs of earlier evaluation runs before writing
    val listOfPatFilesToBeDeleted =
      // Hadoop's listStatus throws FileNotFoundException when the base directory is absent, so a
      // missing PLPResultsEvaluation directory stops save() here.
      hdfs.listStatus(new org.apache.hadoop.fs.Path(plpResultsBasePath)).flatMap(statusToNames)
        .filter(nameFilter).flatMap(namesToPaths(plpResultsBasePath)).filter(pathFilter)

    listOfPatFilesToBeDeleted.foreach(deleteFile)

    // The cleanup above runs whether or not skipTask is set; only the metric writes and the
    // removal of tempDir depend on it.
    if (!skipTask) {

      // Each enabled metric block narrows these by inner joins. An algorithm or PLPLevel missing
      // from any one metric's output drops out of the collation.
      var algoLevelCollationOfSummarizedMetrics: DataFrame = spark.emptyDataFrame
      var algoCluterLevelCollationOfSummarizedMetrics: DataFrame = spark.emptyDataFrame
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
        // The collation starts as spark.emptyDataFrame, which has no Algorithm or PLPLevel column.
        // So the first join attempted against it fails, and the catch seeds the algo-level
        // collation with this metric's DataFrame. Later enabled blocks then join onto that. The
        // same pattern repeats in each block below.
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

        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(algoLevelAggregatedInversions, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clusterLevelAggregatedInversions, Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "PLPLevel"), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = algoLevelAggregatedInversions
        }
      }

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
        try {
          algoLevelCollationOfSummarizedMetrics = algoLevelCollationOfSummarizedMetrics.join(algoLevelAggregatedCorrelations, Seq(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel"), "inner")
          algoCluterLevelCollationOfSummarizedMetrics = algoCluterLevelCollationOfSummarizedMetrics.join(clusterLevelAggregatedCorrelations, Seq(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "PLPLevel"), "inner")
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = algoLevelAggregatedCorrelations
        }
      }

      // The percentile-based and absolute-rank-based precision/recall outputs are written only.
      // They never enter either collation.
      if (calculatePercentileRankBasedPrecisionRecallMetrics) {
        //Precision metrics
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/AlgoLevel", rowRankPercentileRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/ClusterLevel", clusterrowRankPercentileRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/AlgoLevel", algoLevelPrecisionRecallPercentileSummarizedDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/ClusterLevel", clusteralgoLevelPrecisionRecallPercentileSummarizedDF.repartition(1), header = true)
      }

      if (calculateAbsoluteRankBasedPrecisionRecallMetrics) {
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/AlgoLevel", rowRankAbsoluteRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${detailedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/ClusterLevel", clusterrowRankAbsoluteRankBasedPrecisionRecallDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/AlgoLevel", algoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF.repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/ClusterLevel", clusteralgoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF.repartition(1), header = true)
      }

      //Clustering metrics
      var clusteringSummarizedDF: DataFrame = spark.emptyDataFrame
      if (calculateClusteringRelatedMetrics) {
        try {
          val finalWithinClusterSimilaritySummarizedDF = CSVToDF.getDF(s"${summarizedMetricsPathPrefix}/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF")
          val entropyDF = CSVToDF.getDF(s"${summarizedMetricsPathPrefix}/ClusteringRelatedMetrics/entropyDF")
          val finalAcrossClusterSimilaritySummarizedDF = CSVToDF.getDF(s"${summarizedMetricsPathPrefix}/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF")

          // Left joins keep every algorithm present in entropyDF, even when it has no similarity
          // rows.
          clusteringSummarizedDF = entropyDF.join(finalWithinClusterSimilaritySummarizedDF, Seq(STANDARD_COL_NAMES.ALGORITHM), "left")
          // rdd.isEmpty runs a Spark job. An empty across-cluster file adds no columns to the
          // summary.
          if (!finalAcrossClusterSimilaritySummarizedDF.rdd.isEmpty()) {
            clusteringSummarizedDF = clusteringSummarizedDF
              .join(finalAcrossClusterSimilaritySummarizedDF, Seq(STANDARD_COL_NAMES.ALGORITHM), "left")
          }
          // This joins on Algorithm alone with the default inner join. If no earlier metric seeded
          // the collation, it is still column-less, the join fails, and the catch leaves the
          // clustering summary on its own.
          algoLevelCollationOfSummarizedMetrics = clusteringSummarizedDF.join(algoLevelCollationOfSummarizedMetrics, Seq(STANDARD_COL_NAMES.ALGORITHM))
        }
        catch {
          case _: Throwable =>
            algoLevelCollationOfSummarizedMetrics = clusteringSummarizedDF
        }
      }

      // A failure writing either collation is only printed, so the job still finishes and tempDir
      // is still removed.
      try {
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/algoLevelCollationOfSummarizedMetrics", algoLevelCollationOfSummarizedMetrics.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM).repartition(1), header = true)
        DFToCSV.putDF(s"${summarizedMetricsPathPrefix}/algoCluterLevelCollationOfSummarizedMetrics", algoCluterLevelCollationOfSummarizedMetrics.orderBy("PLPLevel", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).repartition(1), header = true)
      }
      catch {
        case _: Throwable => println("Unable to write algoLevelCollationOfSummarizedMetrics")
      }

      // tempDir is removed only after all writes in this branch, and only when the task is not
      // skipped.
      HdfsUtils.delete(s"${tempDir}")
    }

  }

}
