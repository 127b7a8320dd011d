/*
 * Computes, for each user cluster and algorithm, Spearman correlations between the product ranks
 * stored for a test date and ranks derived from that day's checkouts and PLP views. setArguments
 * must run first to fix the date, paths and targets. load sets calculateCorrelations only when
 * both PLP history inputs load, and that flag gates all of doTransformations. The transformation
 * scales metrics, builds per-view targets, keeps high-exposure products, ranks them, joins them
 * with predicted ranks and writes one correlations CSV. Intermediate data goes to a randomly named
 * temp directory, which save deletes.
 */
package ai.couture.obelisk.retail.usecases.plp.abExp.evaluation

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.SpearmanCorrelation
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_
import ai.couture.obelisk.retail.usecases.plp.Utils.gaClusterPathPLP
import ai.couture.obelisk.retail.usecases.plp.abExp.Utils.isSuccessLoadAllInputFiles
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

import scala.util.Random

object GenerateCorrelationMetricsABExp extends ArgumentsSetterUtils with BaseBlocks {

  var dateWhenABExpRun: String = _
  var baseDir: String = _
  var metricsPathPrefix: String = _
  var tempDir: String = _
  /**
   * Each entry must be one of the six names matched in doTransformations, or that step throws.
   */
  var individualTargetsToConsider = Array[String]()
  /**
   * Algorithm names crossed with the GA view data, since that data carries no algorithm column.
   */
  var segmentalgos: Seq[String] = _

  var interactionsDB, gaCohortInteractions: DataFrame = _
  var istrimversion: Boolean = _
  /**
   * Set in load; when false, doTransformations writes nothing.
   */
  private var calculateCorrelations: Boolean = _

  private var percentileCutoff: Double = _

  /**
   * Exponent applied to scaled views by the "MulView" targets only.
   */
  var viewsraisedpower: Double = 1.0

  override def setArguments(): Unit = {
    dateWhenABExpRun = setArgument("testDate", HdfsUtils.getObject(UC_ABEXP_RANKING_METRICS_INIT_).toString, args = taskConfigs)
    baseDir = setArgument("baseDir", "/data/ecomm/shopco/processed", args = taskConfigs).stripSuffix("/")
    percentileCutoff = setArgument("percentileCutoff", 0.90, args = taskConfigs)
    individualTargetsToConsider = setArgument("individualTargetsToConsider", Array("RevenuePerView", "SalesPerView"), args = taskConfigs)
    metricsPathPrefix = s"$baseDir/PLPResultsEvaluation/$dateWhenABExpRun"
    // A random 20-character suffix keeps each run's intermediate files apart, so save can delete
    // them all at once.
    tempDir = s"$baseDir/PLPResultsEvaluation/temp/${Random.alphanumeric.take(20).mkString}"

    istrimversion = setArgument("istrimversion", false, args = taskConfigs)
    segmentalgos = setArgument("segmentalgos", Array(""), args = taskConfigs)
    viewsraisedpower = setArgument("viewsraisedpower", 1.0, args = taskConfigs)
  }

  override def load(): Unit = {

    val spark = SparkConfig.getSparkSession
    import spark.implicits._

    // The bounds are compared against DateTime and cover the whole test day by default.
    val startTimeStamp = setArgument("startTimeStamp", dateWhenABExpRun + "T00:00:00.000", args = taskConfigs)
    val endTimeStamp = setArgument("endTimeStamp", dateWhenABExpRun + "T23:59:59.999", args = taskConfigs)

    // Both the cluster mapping and the ranking for the date must load, or the run computes
    // nothing.
    calculateCorrelations = isSuccessLoadAllInputFiles(Array(s"$baseDir/PLPHistory/$dateWhenABExpRun/${Constants.UserClusterMapping}",
      s"$baseDir/PLPHistory/$dateWhenABExpRun/PLPRanking"))

    if(calculateCorrelations) {

      // Keeps only checkouts inside the time window that have positive quantity and booked
      // revenue.
      interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull && lower(col(EVENT)) === "checkout" &&
          col("DateTime").>=(startTimeStamp) && col("DateTime").<=(endTimeStamp))
        .where(col(QUANTITY) > 0 && col("booked_rev") > 0).select(USERID, PRODUCTID, QUANTITY, "booked_rev", INTERACTIONID)

      val userClusterMapping = ParquetToDF.getDF(s"$baseDir/PLPHistory/$dateWhenABExpRun/${Constants.UserClusterMapping}")
        .select(USERID, CLUSTERID, ALGORITHM).distinct()

      // The inner join drops buyers with no cluster mapping; sales counts distinct interactions,
      // not units.
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(USERID))
        .groupBy(PRODUCTID, CLUSTERID, ALGORITHM)
        .agg(sum("booked_rev").as("revenue"), countDistinct(INTERACTIONID).as("sales"),
          countDistinct(USERID).as("distinct_purchasers"), sum(QUANTITY).as(QUANTITY))

      // Every algorithm in segmentalgos receives the same per-product view totals for the date.
      gaCohortInteractions = ParquetToDF.getDF(gaClusterPathPLP)
        .filter(col(DATE) === dateWhenABExpRun)
        .crossJoin(broadcast(segmentalgos.toDF(ALGORITHM)))
        .groupBy(PRODUCTID, ALGORITHM, CLUSTERID)
        .agg(sum(PLPViewsPerDay).alias(PLPViewsPerDay))
    }

  }

  override def doTransformations(): Unit = {

    if(calculateCorrelations) {

      var actualRankingColumns, predictedRankingColumns = Array[String]()

      // The left join keeps purchased products with no views, and na.fill(0) gives them zero views
      // before scaling within each algorithm and cluster.
      var actualRankingDF = interactionsDB
        .join(gaCohortInteractions, Seq(PRODUCTID, ALGORITHM, CLUSTERID), "left")
        .na.fill(0)
        .transform(DataFrameUtil.minMaxScaler(Array("revenue", "sales",
          "distinct_purchasers", QUANTITY, PLPViewsPerDay), Array(ALGORITHM, CLUSTERID)))
        .select(PRODUCTID, CLUSTERID, ALGORITHM, "revenue", "sales", "distinct_purchasers", QUANTITY, PLPViewsPerDay)

      for (target: String <- individualTargetsToConsider) {
        target match {
          // With scaled views of 1.0, revenue 0.6 gives 0.6 / 1.0 = 0.6; with 0 views it gives 0.6
          // / 2.0 = 0.3, so more views raise the score.
          case "RevenuePerView" => actualRankingDF = actualRankingDF.withColumn("RevenuePerView", col("revenue") / (lit(2.0) - col("PLPViewsPerDay")))
          case "SalesPerView" => actualRankingDF = actualRankingDF.withColumn("SalesPerView", col("sales") / (lit(2.0) - col("PLPViewsPerDay")))
          case "QtyPerView" => actualRankingDF = actualRankingDF.withColumn("QtyPerView", col(QUANTITY) / (lit(2.0) - col("PLPViewsPerDay")))
          // This replaces PLPViewsPerDay in place, so each further MulView target raises it again,
          // and the cutoff below sees the changed value.
          case "RevenueMulView" => actualRankingDF = actualRankingDF.withColumn(PLPViewsPerDay, pow(col(PLPViewsPerDay), lit(viewsraisedpower)))
            .withColumn("RevenueMulView", col("revenue") * col("PLPViewsPerDay"))
          case "SalesMulView" => actualRankingDF = actualRankingDF.withColumn(PLPViewsPerDay, pow(col(PLPViewsPerDay), lit(viewsraisedpower)))
            .withColumn("SalesMulView", col("sales") * col("PLPViewsPerDay"))
          case "QtyMulView" => actualRankingDF = actualRankingDF.withColumn(PLPViewsPerDay, pow(col(PLPViewsPerDay), lit(viewsraisedpower)))
            .withColumn("QtyMulView", col(QUANTITY) * col("PLPViewsPerDay"))
          // An unknown target name fails the whole run.
          case _ => throw new IllegalArgumentException()
        }
      }

      // keep only products whose views reach the percentile cutoff of their cluster and algorithm
      val plpViewsCutoff = actualRankingDF
        .groupBy(CLUSTERID, ALGORITHM)
        .agg(callUDF("percentile", col(PLPViewsPerDay), lit(percentileCutoff)).alias("HighExposureViews"))
      DFToParquet.putDF(s"$tempDir/plpViewsCutoffDF", plpViewsCutoff)

      // With percentileCutoff 0.90, only products at or above their group's 90th-percentile views
      // remain, about the top tenth by exposure.
      actualRankingDF = actualRankingDF
        .join(plpViewsCutoff, Seq(CLUSTERID, ALGORITHM))
        .filter(col(PLPViewsPerDay) >= col("HighExposureViews"))
        .drop(PLPViewsPerDay, "HighExposureViews")

      for (attr: String <- individualTargetsToConsider) {
        // row_number gives tied values distinct ranks in no fixed order, and the raw target column
        // is dropped once it is ranked.
        actualRankingDF = actualRankingDF.
          withColumn(s"ActualRankBy$attr", row_number().over(Window.partitionBy(CLUSTERID, ALGORITHM).orderBy(desc(s"$attr"))))
          .drop(s"$attr")
        actualRankingColumns ++= Array(s"ActualRankBy$attr")
      }

      // Writing and rereading the data cuts the Spark lineage built up by the loop above.
      DFToParquet.putDF(s"$tempDir/actualRankingDF", actualRankingDF)
      actualRankingDF = ParquetToDF.getDF(s"$tempDir/actualRankingDF")

      val prevDayPLPRankingsDF = ParquetToDF.getDF(s"$baseDir/PLPHistory/$dateWhenABExpRun/PLPRanking")
        .withColumnRenamed(PRODUCTRANK, "PredictedRank")
        .select(PRODUCTID, CLUSTERID, ALGORITHM, "PredictedRank")
      predictedRankingColumns ++= Array("PredictedRank")

      val requiredColumns = Array(PRODUCTID, CLUSTERID, ALGORITHM) ++ actualRankingColumns ++ predictedRankingColumns

      // The inner join keeps only products that have both an actual and a predicted rank.
      var combinedRankingDF = actualRankingDF.join(prevDayPLPRankingsDF, Seq(PRODUCTID, CLUSTERID, ALGORITHM))
        .select(requiredColumns.head, requiredColumns.tail: _*)
      DFToParquet.putDF(s"$tempDir/combinedRankingDF", combinedRankingDF)
      combinedRankingDF = ParquetToDF.getDF(s"$tempDir/combinedRankingDF")

      // re-rank every ranking column within each algorithm and cluster
      val window = Window.partitionBy(ALGORITHM, CLUSTERID)
      for (column: String <- actualRankingColumns ++ predictedRankingColumns)
        // Filtering and joining leave gaps in the ranks, so each column is renumbered from 1
        // within its group; actual ranks 2, 5 and 9 become 1, 2 and 3.
        combinedRankingDF = combinedRankingDF.withColumn(column, row_number() over window.orderBy(column))
      DFToParquet.putDF(s"$tempDir/combinedRankingDFReranked", combinedRankingDF)
      combinedRankingDF = ParquetToDF.getDF(s"$tempDir/combinedRankingDFReranked")

      // Every actual rank column is paired with every predicted column; at present that is a
      // single PredictedRank.
      var correlationsColumns = Array[(String, String)]()
      for (source: String <- actualRankingColumns) {
        for (target: String <- predictedRankingColumns) {
          correlationsColumns ++= Array((source, target))
        }
      }

      // One aggregation per pair, unioned together. reduce needs at least one pair, so the target
      // list must not be empty.
      val correlationsDF = correlationsColumns.map(args => {
        combinedRankingDF
          .groupBy(CLUSTERID, ALGORITHM)
          .agg(new SpearmanCorrelation.SpearmanCorr(args._1, args._2).toColumn.alias("Correlation"))
          .withColumn("Column1", lit(args._1))
          .withColumn("Column2", lit(args._2))
      }).reduce(_ union _)
      // repartition(1) writes the metrics as a single CSV part file.
      DFToCSV.putDF(s"$metricsPathPrefix/CorrelationMetrics/correlations", correlationsDF.repartition(1))
    }
  }

  /**
   * Outputs are already written in doTransformations, so save only removes the temp directory.
   */
  override def save(): Unit = HdfsUtils.delete(tempDir)

}
