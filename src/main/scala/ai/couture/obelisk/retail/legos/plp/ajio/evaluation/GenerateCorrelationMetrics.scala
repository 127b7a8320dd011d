/*
 * Measures how closely the stored per-cluster product rankings for one day matched what shoppers
 * actually bought, as Spearman correlations per cluster and algorithm. setArguments fixes the
 * evaluated date, the target list and the paths. load checks that the user-cluster mapping and
 * both ranking snapshots can be read, and only then loads checkout and GA view/click data.
 * doTransformations scales the counts, keeps high-exposure products, ranks them by each target,
 * joins the stored predicted ranks, re-ranks them and writes one CSV of correlations. All state
 * passes through the object's vars, so the steps must run in the order setArguments, load,
 * doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.evaluation

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.SpearmanCorrelation.SpearmanCorr
import ai.couture.obelisk.commons.utils.{DataFrameUtil, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import ai.couture.obelisk.retail.legos.plp.ajio.Utils.{gaClusterPathPLP, maxScaler, targetToSchemeMap}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.plp.ajio.Utils
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window

import scala.util.{Random, Try}

object GenerateCorrelationMetrics extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Holds the testDate argument, which defaults to the stored ranking-init object; paths and
   * filters use the derived date below rather than this one.
   */
  var oneDayBeforePLPRankingIsShownDate: String = _
  var twoDaysBeforePLPRankingIsShownDate: String = _
  var baseDir: String = _
  var metricsPathPrefix: String = _
  var tempDir: String = _
  var inputDirForIndividualFeatures: String = _
  var individualTargetsToConsider: Array[String] = Array()
  var segmentalgos: Seq[String] = _
  var interactionsDB: DataFrame = _
  var gaCohortInteractions: DataFrame = _
  var istrimversion: Boolean = _
  private var calculateCorrelations: Boolean = _
  /**
   * Quantile handed to Spark's percentile function; products whose PLP views fall below this
   * quantile within their cluster and algorithm are dropped before ranking.
   */
  private var percentileCutoff: Double = _
  var viewsraisedpower: Double = 1
  override def setArguments(): Unit = {
    val defaultTestDate = HdfsUtils.getObject(AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",defaultTestDate)

    // The date actually evaluated: DateTimeUtil shifts testDate by one in yyyy-MM-dd form. It
    // picks the PLPHistory snapshot, the default checkout time window and the GA date filter.
    twoDaysBeforePLPRankingIsShownDate = DateTimeUtil.getOldDateFromHere(1,oneDayBeforePLPRankingIsShownDate,"yyyy-MM-dd")

    percentileCutoff = setArgument("percentileCutoff", 0.90)

    individualTargetsToConsider = {
      val defaultVal = Array("RevenuePerView", "SalesPerView")
      setArgument("individualTargetsToConsider", defaultVal)
    }

    baseDir = taskConfigs.inputBaseDirPath.stripSuffix("/")
    metricsPathPrefix = s"${baseDir}/PLPResultsEvaluation/${twoDaysBeforePLPRankingIsShownDate}"
    // A random 20-character suffix gives each run its own directory for intermediate Parquet
    // output, and save deletes it.
    tempDir = s"${baseDir}/PLPResultsEvaluation/temp/${Random.alphanumeric.take(20).mkString}"
    istrimversion = setArgument("istrimversion", false)

    // In trim mode the user-cluster mapping comes from a separately supplied directory (empty
    // string by default); otherwise it comes from the input base directory.
    inputDirForIndividualFeatures = if(istrimversion) setArgument("inputDirForIndividualFeatures", "") else taskConfigs.inputBaseDirPath.stripSuffix("/")

    segmentalgos = {
      // Each entry becomes an ALGORITHM value in the GA cross join in load, so GA counts are
      // repeated once per listed algorithm; the default gives one empty-string algorithm.
      val defaultVal = Array("")
      setArgument("segmentalgos", defaultVal)
    }

    viewsraisedpower = setArgument("viewsraisedpower",1.0)

  }

  override def load(): Unit = {
    val spark = SparkConfig.getSparkSession
    import spark.implicits._

    // The defaults cover the whole evaluated day, from midnight to the last millisecond, and
    // either bound can be overridden.
    val startTimeStamp =  setArgument("startTimeStamp",
      s"${twoDaysBeforePLPRankingIsShownDate}T00:00:00.000")

    val endTimeStamp = setArgument("endTimeStamp",
      s"${twoDaysBeforePLPRankingIsShownDate}T23:59:59.999")

    // Every check must pass: the three snapshots exist and expose the selected columns. Try turns
    // an unreadable file or a missing column into false, so the job skips all work instead of
    // failing, and && stops at the first false check.
    calculateCorrelations = {
      HdfsUtils.existPath(s"${inputDirForIndividualFeatures}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/${Constants.UserClusterMapping}") &&
      HdfsUtils.existPath(s"${baseDir}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/PLPRanking") &&
      HdfsUtils.existPath(s"${baseDir}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/TargetMetricLevelRanking") &&
      Try{ParquetToDF.getDF(s"${inputDirForIndividualFeatures}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/${Constants.UserClusterMapping}")
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)}.isSuccess &&
      Try{ParquetToDF.getDF(s"${baseDir}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/PLPRanking")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, STANDARD_COL_NAMES.PRODUCTRANK)}.isSuccess &&
      Try {
        ParquetToDF.getDF(s"${baseDir}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/TargetMetricLevelRanking")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, STANDARD_COL_NAMES.PRODUCTRANK, "targetMetric")
      }.isSuccess
    }

    if(calculateCorrelations){

      // Keeps only checkout events inside the time window that have a positive quantity and
      // positive booked revenue.
      interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(functions.col(STANDARD_COL_NAMES.USERID).isNotNull &&
          functions.col(STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
          functions.col(STANDARD_COL_NAMES.DATE).isNotNull &&
          functions.lower(functions.col(STANDARD_COL_NAMES.EVENT)) === "checkout" &&
          functions.col("DateTime") >= startTimeStamp &&
          functions.col("DateTime") <= endTimeStamp)
        .where(functions.col(STANDARD_COL_NAMES.QUANTITY) > 0 && functions.col("booked_rev") > 0)
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.QUANTITY, "booked_rev", STANDARD_COL_NAMES.INTERACTIONID)

      val userClusterMapping = ParquetToDF.getDF(s"${inputDirForIndividualFeatures}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/${Constants.UserClusterMapping}")
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)
        .distinct

      // The inner join drops buyers who have no cluster. A buyer mapped to several
      // cluster/algorithm pairs counts in each of them. Sales counts distinct interaction ids, not
      // rows.
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM )
        .agg(functions.sum("booked_rev").as("booked_rev"),
          functions.countDistinct(STANDARD_COL_NAMES.INTERACTIONID).as("sales"),
          functions.countDistinct(STANDARD_COL_NAMES.USERID).as("distinct_purchasers"),
          functions.sum(STANDARD_COL_NAMES.QUANTITY).as(STANDARD_COL_NAMES.QUANTITY))

      // Takes GA rows for the evaluated date, copies them for every segment algorithm, then sums
      // views and clicks per product, algorithm and cluster.
      gaCohortInteractions = ParquetToDF.getDF(gaClusterPathPLP)
        .filter(functions.col(STANDARD_COL_NAMES.DATE) === twoDaysBeforePLPRankingIsShownDate)
        .crossJoin(functions.broadcast(segmentalgos.toDF(ALGORITHM)))
        .groupBy(STANDARD_COL_NAMES.PRODUCTID, ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
        .agg(functions.sum(STANDARD_COL_NAMES.PLPViewsPerDay).alias(STANDARD_COL_NAMES.PLPViewsPerDay),
          functions.sum(STANDARD_COL_NAMES.PLPClicksPerDay).alias(STANDARD_COL_NAMES.PLPClicksPerDay))

    }
  }

  override def doTransformations(): Unit = {

    if(calculateCorrelations){

      import functions._

      val actualInteractionsDF = {

        // The left join keeps only products that had checkouts. Products with no GA row get 0
        // views and 0 clicks from the fill.
        var df = interactionsDB.join(gaCohortInteractions,Seq(STANDARD_COL_NAMES.PRODUCTID, ALGORITHM, STANDARD_COL_NAMES.CLUSTERID),"left").na.fill(0)

        // normalizing values
        val numericColumns = Array("booked_rev", "sales", "distinct_purchasers", STANDARD_COL_NAMES.QUANTITY, STANDARD_COL_NAMES.PLPViewsPerDay, STANDARD_COL_NAMES.PLPClicksPerDay)
        val scalerKeys = Array(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)

        // Utils.maxScaler rescales each numeric column within every algorithm-cluster group, so
        // targets are built from scaled values.
        df = df.transform(maxScaler(numericColumns, scalerKeys))
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "booked_rev", "sales", "distinct_purchasers", STANDARD_COL_NAMES.QUANTITY, STANDARD_COL_NAMES.PLPViewsPerDay, STANDARD_COL_NAMES.PLPClicksPerDay)

        val actualInteractionsPath = s"${tempDir}/actualInteractionsDF"
        var actualInteractionsDF = df.transform(DataFrameUtil.persistToHDFS(actualInteractionsPath))

        // per-cluster PLP views cutoff
        val plpViewsCutoffPath = s"${tempDir}/plpViewsCutoffDF"
        // Example: with a cutoff of 0.90 and views 1 to 10 in a cluster, the interpolated
        // percentile is 9 + 0.1 = 9.1, so only the product with 10 views survives.
        val plpViewsCutoff = actualInteractionsDF
          .groupBy(STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)
          .agg(callUDF("percentile", col(STANDARD_COL_NAMES.PLPViewsPerDay), lit(percentileCutoff)).alias("HighExposureViews"))
          .transform(DataFrameUtil.persistToHDFS(plpViewsCutoffPath))

        // The inner join on cluster and algorithm attaches each group's threshold; the >= keeps
        // ties at the threshold.
        actualInteractionsDF = actualInteractionsDF
          .join(plpViewsCutoff, Seq(STANDARD_COL_NAMES.CLUSTERID, ALGORITHM))
          .filter(col(STANDARD_COL_NAMES.PLPViewsPerDay) >= col("HighExposureViews"))
          .drop("HighExposureViews")

        actualInteractionsDF
      }

      var actualRankingColumns = Array[String]()
      var predictedRankingColumns = Array[String]()

      // For each target, targetToSchemeMap supplies three schemes that
      // Utils.generateCombinedColumn merges into a column named after the target. The full outer
      // join keeps a product scored by any target, and missing scores become 0, which rank last.
      val actualRankingDF = individualTargetsToConsider.map(attr => {
        val actualInteractions = actualInteractionsDF

        val scheme1 = targetToSchemeMap(attr)._1
        val scheme2 = targetToSchemeMap(attr)._2
        val scheme3 = targetToSchemeMap(attr)._3
        val keyColumns = Seq(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)

        val outputDir = taskConfigs.outputBaseDirPath.stripSuffix("/") + "/" + "combinedTargetsCorrelationTask"
        actualInteractions.transform(Utils.generateCombinedColumn(scheme1, scheme2, attr, scheme3, keyColumns, outputDir))
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, attr)

      }).par
        .reduce((x, y) => x.join(y, Seq(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTID), "full_outer"))
        .na.fill(0)

      var actualRankingDF1 = actualRankingDF

      for (attr <- individualTargetsToConsider)
      {
        // A descending row_number gives rank 1 to the highest target value; ties receive
        // consecutive ranks in no set order.
        actualRankingDF1 = actualRankingDF1
          .withColumn(s"ActualRankBy${attr}", functions.row_number()
            .over(Window.partitionBy(STANDARD_COL_NAMES.CLUSTERID, ALGORITHM).orderBy(functions.desc(s"${attr}"))))
          .drop(s"${attr}")

        actualRankingColumns ++= Array(s"ActualRankBy${attr}")
      }

      // Writing and reading back means later steps start from the stored file rather than the
      // whole join plan.
      DFToParquet.putDF(s"${tempDir}/actualRankingDF", actualRankingDF1)

      actualRankingDF1 = ParquetToDF.getDF(s"${tempDir}/actualRankingDF")

      var prevDayPLPRankingsDF = ParquetToDF.getDF(s"${baseDir}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/PLPRanking")
        .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTRANK, "PredictedRank")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "PredictedRank")

      predictedRankingColumns ++= Array("PredictedRank")

      individualTargetsToConsider.foreach(x => {

        // Inner-joins the snapshot rows whose targetMetric is "yData" plus the target name, so a
        // product missing from any target ranking is dropped.
        prevDayPLPRankingsDF = prevDayPLPRankingsDF
          .join(ParquetToDF.getDF(s"${baseDir}/PLPHistory/${twoDaysBeforePLPRankingIsShownDate}/TargetMetricLevelRanking")
            .filter(functions.col("targetMetric") === s"yData${x}")
            .drop("targetMetric")
            .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTRANK, s"PredictedRankBy${x}")
            .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, s"PredictedRankBy${x}"),
            Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM))

        predictedRankingColumns ++= Array(s"PredictedRankBy${x}")

      })

      val requiredColumns = Array(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM) ++ actualRankingColumns ++ predictedRankingColumns

      // Keeps only products that both passed the view cutoff and carry every predicted rank.
      var combinedRankingDF = actualRankingDF1
        .join(prevDayPLPRankingsDF, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM))
        .select(requiredColumns.head, requiredColumns.tail: _*)

      DFToParquet.putDF(s"${tempDir}/combinedRankingDF", combinedRankingDF)

      combinedRankingDF = ParquetToDF.getDF(s"${tempDir}/combinedRankingDF")

      val window = Window.partitionBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)

      // recalculate ranks (as rows were filtered out in PLPViewsCutoff logic above)
      for (column <- (actualRankingColumns ++ predictedRankingColumns)){

        // Re-ranking by ascending old rank closes gaps left by the filters: surviving ranks 3, 7
        // and 12 become 1, 2 and 3. This applies to both actual and predicted columns.
        combinedRankingDF = combinedRankingDF.withColumn(column,functions.row_number().over(window.orderBy(column)))

      }

      DFToParquet.putDF(s"${tempDir}/combinedRankingDFReranked", combinedRankingDF)

      combinedRankingDF = ParquetToDF.getDF(s"${tempDir}/combinedRankingDFReranked")

      var correlationsColumns = Array[(String,String)]()

      // Pairs every actual column with every predicted column; with the two default targets that
      // is 2 × 3 = 6 pairs.
      for (i <- actualRankingColumns)
        for (j <- predictedRankingColumns)
        {
          correlationsColumns ++= Array((i, j))
        }

      // Each pair gives one Spearman value per cluster and algorithm, labelled with the two column
      // names, so the union below can stack the pairs.
      val correlations = correlationsColumns map (args => combinedRankingDF.groupBy(STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)
        .agg(new SpearmanCorr(args._1, args._2).toColumn.alias("Correlation"))
        .withColumn("Column1",functions.lit(args._1))
        .withColumn("Column2",functions.lit(args._2)))

      val correlationsDF = correlations reduce (_ union _)

      // repartition(1) writes the correlations as a single CSV part file under the dated metrics
      // path.
      DFToCSV.putDF(s"${metricsPathPrefix}/CorrelationMetrics/correlations", correlationsDF.repartition(1))
    }

  }

  override def save(): Unit = {

    // Removes every intermediate file written under this run's temp directory.
    HdfsUtils.delete(tempDir)
  }
}
