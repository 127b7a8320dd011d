package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Turns segment level predictions into a per cluster product ranking, placing the products of the
 * singleton cluster ranking after the ranked products of every cluster and algorithm combination.
 */
object SegmentLevelPredictionToRanking extends ArgumentsSetterUtils with BaseBlocksRevised {

  // Series of DataFrames used throughout this Object
  var singletonClusterRanking, targetStatsClustered, clusteredPredictions, segmentLevelPLP: DataFrame = _
  //A String representation of algorithm used for generation of SingletonCluster Ranking
  // default "GLRGlobalPLP"
  var singletonClusteringAlgoName: String = _
  //The clustering algorithm name that is underlying the data
  var clusteringAlgoName: String = _

  var isDayBeforePLPRankingIsShown : Boolean = _

  def load(): Unit = {

    // We only require very small amount of information from singleton Cluster Ranking
    singletonClusterRanking = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/$singletonClusteringAlgoName/perclusterProductRank")
      .select(PRODUCTID, BRICKID, ALGORITHM, CLUSTERID, PREDICTION, PRODUCTRANK)

    //Information about the mean and std. deviations of clusters
    targetStatsClustered = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/targetStats")
    // Predictions for each segment of product
    if(isDayBeforePLPRankingIsShown) {
      // If we are running the DayBeforePLPRanking, we use the non current folder
      clusteredPredictions = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/predictions")
    } else {
      clusteredPredictions = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/current/predictions")
    }

  }

  override def setArguments(): Unit = {
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP", args = taskConfigs)
    clusteringAlgoName = setArgument("clusteringAlgoName", "", args = taskConfigs)
    // An empty name would write output directly under the base directory and label rows with an
    // empty algorithm.
    if(clusteringAlgoName == "") {
      throw new IllegalArgumentException
    }
    // The default reads predictions without the current/ folder.
    isDayBeforePLPRankingIsShown = setArgument("isDayBeforePLPRankingIsShown", true, args = taskConfigs)
  }

  def doTransformations(): Unit = {

    val liveProdBrick = singletonClusterRanking.select(PRODUCTID, BRICKID).distinct()

    // Inner joins drop products absent from the singleton ranking and clusters without target
    // stats. Denormalising: prediction 1.5 with stdDev 2 and mean 10 gives 13. Equal predictions
    // get an arbitrary order from row_number.
    segmentLevelPLP = clusteredPredictions
      // Select the required columns
      .select(PRODUCTID, BRICKID, CLUSTERID, PREDICTION)
      // Select only those product bricks that are live given by singleton cluster table
      .join(liveProdBrick, Seq(PRODUCTID, BRICKID))
      // Join with targetStats to get the means and std. deviations
      .join(targetStatsClustered, Seq(CLUSTERID))
      // We use the standard deviations and means to denormalise the predictions to actual values. All algorithms
      // should have their predictions generated as normalised predictions
      .withColumn(PREDICTION, col(PREDICTION) * col(s"${HyperParams.PLPRecommendationConstants.TARGET}stdDev") + col(s"${HyperParams.PLPRecommendationConstants.TARGET}mean"))
      // Rank the Product By their Predictions
      .withColumn(PRODUCTRANK, row_number().over(Window.partitionBy(CLUSTERID).orderBy(desc(PREDICTION))))
      .withColumn(ALGORITHM, lit(clusteringAlgoName))
      // Select only the Standard Columns
      .select(PRODUCTID, BRICKID, ALGORITHM, CLUSTERID, PREDICTION, PRODUCTRANK)

    // Holds only clusteringAlgoName, so the cross join copies every singleton product into each
    // cluster once.
    val clusterAlgos = segmentLevelPLP.select(ALGORITHM, CLUSTERID).distinct()

    /*
      Get every possible combination of product in singleton Cluster Ranking with all possible combinations
      of ALGORITHM and ClusterID present in segmentLevelPLP
     */
      singletonClusterRanking = singletonClusterRanking.drop(CLUSTERID, ALGORITHM).crossJoin(broadcast(clusterAlgos))

    /*
      Take the maximum of rank for each cluster and algorithm
     */
    val clusterMaxRanks = segmentLevelPLP.groupBy(ALGORITHM, CLUSTERID).agg(max(PRODUCTRANK) as "maxRank")

    /*
      Uses these max rank of each cluster and algorithm combo to push back the singleton Cluster Ranking
     */
    singletonClusterRanking = singletonClusterRanking.join(broadcast(clusterMaxRanks),
      Seq(ALGORITHM, CLUSTERID), "left").na.fill(0)
      // Push the ranks by adding maxRanks to it
      .withColumn(PRODUCTRANK, col(PRODUCTRANK) + col("maxRank")).drop("maxRank")

    // Segment products sit at ranks 1..maxRank and singleton ranks are shifted past maxRank, so
    // min keeps the segment rank for products in both; e.g. maxRank 40 turns singleton rank 3 into
    // 43, but segment rank 12 wins. PREDICTION's min is taken independently of rank, and
    // row_number closes the gaps to 1..n.
    segmentLevelPLP = UnionFunctions.union(segmentLevelPLP, singletonClusterRanking)
      .groupBy(PRODUCTID, BRICKID, CLUSTERID, ALGORITHM)
      .agg(min(PRODUCTRANK) as PRODUCTRANK, min(PREDICTION) as PREDICTION)
      .withColumn(PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, CLUSTERID).orderBy(PRODUCTRANK)))

  }

  def save(): Unit = {

    // Same layout that load reads for the singleton algorithm, so this output can serve as another
    // run's singleton input.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/$clusteringAlgoName/perclusterProductRank", segmentLevelPLP)

  }

}
