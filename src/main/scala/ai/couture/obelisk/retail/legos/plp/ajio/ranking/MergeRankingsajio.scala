/*
 * Merges product rankings from several models, ranking levels and target metrics into one weighted
 * rank per product within each algorithm and cluster, then moves products that had no checkout in
 * the prior 30 days below the rest. setArguments resolves the dates and names, load reads and
 * unions the rankings and the weights CSV, doTransformations combines them, and save writes one
 * output per algorithm name. The mutable fields pass state between these steps, so they must run
 * in that order.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

import scala.util.Random

object MergeRankingsajio extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * The random suffix gives each run its own temp directory, and save deletes it once the output
   * is written.
   */
  private val tempDir = "/data/ecomm/ajio/processed/temp/MergeRankingsajio/" + Random.alphanumeric.take(10).mkString + "/"

  var clusteringAlgoName: String = _
  var singletonClusteringAlgoName: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var dayWhenPLPRankingIsShown: String = _

  var perAttributeProductRank: DataFrame = _
  var perClusterProductRank: DataFrame = _
  var weights: DataFrame = _
  var relevanceColumns: Array[String] = _
  var mlmodels: Array[String] = _
  var istrimversion: Boolean =false

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",
      HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString, args = taskConfigs)

    // The ranking is shown on the day after the test date, and that day names the PLPHistory
    // folders that are read and written.
    dayWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "AjioGlobalRanking", args = taskConfigs)
    clusteringAlgoName = setArgument("clusteringAlgoName", "PremiumClustering", args = taskConfigs)
    relevanceColumns = setArgument("relevanceColumns", Array[String]("yDataRevenuePerView", "yDataSalesPerView"), args = taskConfigs)
    mlmodels = setArgument("mlmodels", Array[String]("lr","xgb"), args = taskConfigs);
    istrimversion= setArgument("istrimversion",false, args = taskConfigs);

  }

  override def load(): Unit = {
    println("path for targetmetrics level ranking:")
    println(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/${dayWhenPLPRankingIsShown}/TargetMetricLevelRanking")
    // The trim version reads only segment-level rankings. Otherwise global and segment rankings
    // are unioned for each relevance column, and then all columns are unioned by position.
    if(istrimversion)
         perAttributeProductRank = relevanceColumns.map(relevanceColumn => getIndividualRankings(relevanceColumn, "segment"))
      .reduce((a, b) => a.union(b))
        else
    perAttributeProductRank = relevanceColumns.map(relevanceColumn => getIndividualRankings(relevanceColumn, "global").union(getIndividualRankings(relevanceColumn, "segment")))
      .reduce((a, b) => a.union(b))
    // The unioned rankings are written under the shown day's PLPHistory so later steps reuse that
    // copy.
    perAttributeProductRank = perAttributeProductRank.transform(persistToHDFS(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/${dayWhenPLPRankingIsShown}/TargetMetricLevelRanking",_))
    val weightsPath = s"${taskConfigs.inputBaseDirPath}/weights"
    weights = CSVToDF.getDF(weightsPath, header = true)
  }

  /**
   * Reads the first model's rankings, then unions the other models onto them, tagging every row
   * with the metric name. mlmodels must not be empty, or mlmodels(0) throws.
   */
  def getIndividualRankings(attr: String, algolevel: String): DataFrame = {
      var individualRankings = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath}/${algolevel}/rankings/${mlmodels(0)}/${attr}")
      .withColumn("targetMetric", lit(attr))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTRANK, "targetMetric");
    // When only one model is configured this range is empty, so only the first model's rankings
    // are returned.
    for (i <- 1 to (mlmodels.length-1)) {
       var individualRankings2 = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath}/${algolevel}/rankings/${mlmodels(i)}/${attr}")
        .withColumn("targetMetric", lit(attr))
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTRANK, "targetMetric")
      individualRankings=union(individualRankings,individualRankings2)
    }
    return individualRankings
  }

  override def doTransformations(): Unit = {
    // Rows with no matching weight get 0 from na.fill, so they add nothing. CTRRank keeps the rank
    // only for click metrics. The weighted ranks are summed per product, for example rank 3 at
    // weight 0.6 plus rank 5 at weight 0.4 gives 3.8, and the lowest sum gets rank 1.
    perClusterProductRank = perAttributeProductRank.join(weights, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric"), "left")
      .na.fill(0.0)
      .withColumn("CTRRank",when(col("targetMetric").isin("yDataClickPerView","yDataClickRankView","yDataClickMulView"),col(Constants.STANDARD_COL_NAMES.PRODUCTRANK)).otherwise(lit(0)))
      .withColumn(Constants.STANDARD_COL_NAMES.PRODUCTRANK, col(Constants.STANDARD_COL_NAMES.PRODUCTRANK).cast(DoubleType) * col("weight"))
      .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)
      .agg(sum(Constants.STANDARD_COL_NAMES.PRODUCTRANK).as(Constants.STANDARD_COL_NAMES.PREDICTION),sum("CTRRank").as("CTRRank"))
      .withColumn(Constants.STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(asc(Constants.STANDARD_COL_NAMES.PREDICTION))))

    // If loading sold products fails, the exception is printed and the weighted ranking is kept as
    // it is.
    try {
      val soldProducts = getSoldProductsInDuration(DateTimeUtil.getOldDateFromHere(30, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"),
        DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"))
      // is_sold is 1 or, after the fill, 0. max_rank_sold_product is the highest rank in the whole
      // algorithm-cluster window. Sold products keep their rank as the prediction, and unsold ones
      // get CTRRank plus that maximum. For example, in a 10-product cluster an unsold product with
      // CTRRank 0 scores 10, which sorts it after a sold product ranked 7.
      perClusterProductRank = perClusterProductRank.join(soldProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left")
        .na.fill(0L, Seq("is_sold"))
        .withColumn("max_rank_sold_product",max(Constants.STANDARD_COL_NAMES.PRODUCTRANK).over(Window.partitionBy(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)))
        .withColumn(Constants.STANDARD_COL_NAMES.PREDICTION,when(col("is_sold") === 1,col(Constants.STANDARD_COL_NAMES.PRODUCTRANK)).otherwise(col("CTRRank")+col("max_rank_sold_product")))
        .withColumn(Constants.STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(Window.partitionBy(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(asc(Constants.STANDARD_COL_NAMES.PREDICTION))))
    }
    catch {
      case e: Exception => println(e)
    }

    // Keeps only the output columns, which drops CTRRank and the sold-product helper columns.
    perClusterProductRank = perClusterProductRank.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTRANK, Constants.STANDARD_COL_NAMES.PREDICTION)
  }

  /**
   * Collects each distinct product, algorithm and cluster that had a checkout with positive
   * quantity by a user mapped to that cluster between the two dates, inclusive. The result is
   * tagged is_sold 1 and persisted under tempDir.
   */
  private def getSoldProductsInDuration(startDate: String, endDate: String): DataFrame = {
    val prospectClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/PLPHistory/${dayWhenPLPRankingIsShown}/${Constants.UserClusterMapping}")
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM)

    ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col("event") === "Checkout" && col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0 && col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
        && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(Constants.STANDARD_COL_NAMES.DATE).between(startDate, endDate))
      .join(prospectClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, ALGORITHM, 
        Constants.STANDARD_COL_NAMES.CLUSTERID).distinct().withColumn("is_sold",lit(1)).transform(persistToHDFS(tempDir + "SoldProducts",_))
  }

  override def save(): Unit = {
    // contains matches substrings, so an algorithm value containing both configured names lands in
    // both outputs.
    val singletonClusterAlgoPerClusterProductRank = perClusterProductRank.filter(col(ALGORITHM).contains(singletonClusteringAlgoName))
    val clusterAlgoPerClusterProductRank = perClusterProductRank.filter(col(ALGORITHM).contains(clusteringAlgoName))

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/${singletonClusteringAlgoName}/perclusterProductRank", singletonClusterAlgoPerClusterProductRank)
    // The clustering output folder gets an "Ajio" prefix, while the singleton folder uses its name
    // unchanged.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/Ajio${clusteringAlgoName}/perclusterProductRank", clusterAlgoPerClusterProductRank)
    
    // Removes the sold-products data persisted for this run.
    HdfsUtils.delete(tempDir) 
  }
}
