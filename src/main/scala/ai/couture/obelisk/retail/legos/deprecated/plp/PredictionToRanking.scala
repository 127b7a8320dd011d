/*
 * Builds a per-cluster product ranking from prediction mappings and booked-revenue tables. load
 * reads four parquet inputs from the paths that setArguments sets, so setArguments must run first.
 * doTransformations keeps brick revenue from the day before testDate and live products from
 * testDate itself. For each cluster and brick pair, it re-sorts that brick's products with
 * QuickSort over the pair's "ijMap" values and writes the result to a temp directory split by
 * clusterid and brickid. It then reads those results back, keeps every live product for every
 * cluster, and numbers products within each cluster; save writes the final table.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{DateTimeUtil, QuickSort}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._

import scala.collection.mutable.HashSet

object PredictionToRanking extends ArgumentsSetterUtils with BaseBlocksRevised {

  val spark: SparkSession = SparkConfig.getSparkSession

  var liveProdBrick: DataFrame = _
  var predictions: DataFrame = _
  var productsBookedRev: DataFrame = _
  var bricksBookedRev: DataFrame = _
  var plpRanking: DataFrame = _

  var liveProdBrickPath: String = _
  var predictionsPath: String = _
  var productsBookedRevPath: String = _
  var bricksBookedRevPath: String = _
  var plpOutput: String = _
  var testDate:String = _


  /**
   * Holds the current pair's product IDs between the fetch and the sort; it is set to null after
   * each write.
   */
  var prods:Array[String]=Array[String]()
  import spark.implicits._
  def load(): Unit = {
    liveProdBrick = ParquetToDF.getDF(liveProdBrickPath)
    predictions = ParquetToDF.getDF(predictionsPath)
    bricksBookedRev = ParquetToDF.getDF(bricksBookedRevPath)
    productsBookedRev = ParquetToDF.getDF(productsBookedRevPath)
  }
  def setArguments(): Unit = {
    liveProdBrickPath = setInputPath("liveProdBrick")
    predictionsPath = setInputPath("predictions")
    bricksBookedRevPath = setInputPath("bricksBookedRev")
    productsBookedRevPath = setInputPath("prodsBookedRev")
    plpOutput = setOutputPath("plpOutput", "perclusterProductRank")
    testDate = setArgument("testDate", currDate)
  }
  def doTransformations(): Unit = {
    // Brick revenue comes from one day before testDate, while live products use testDate itself.
    val predictionDate = DateTimeUtil.getOldDateFromHere(1,testDate,"yyyy-MM-dd","yyyy-MM-dd")
    bricksBookedRev = bricksBookedRev.filter(col(DATE) === predictionDate).drop(DATE)
    liveProdBrick = liveProdBrick.filter(col(DATE) === testDate).drop(DATE)
    val bricks=bricksBookedRev.select(BRICKID).distinct().map(_.getAs[String](BRICKID)).collect().toSeq
    val clusterIds=bricksBookedRev.select(CLUSTERID).distinct().map(_.getAs[String](CLUSTERID)).collect().toSeq

    // Rank products per cluster and brick, staging each result under a temp partition
    for(cluster <- clusterIds)
      for(brick <- bricks) {
        // Each row becomes a string through Row.toString, so the set holds bracketed row text. An
        // empty set skips the pair and writes nothing for it.
        val MappingHashSet = HashSet[String]() ++ predictions.filter(col(CLUSTERID) === cluster && col(BRICKID) === brick).select("ijMap")
          .collect().map(_.toString())
        if(MappingHashSet.nonEmpty) {
          // coalesce(1) before orderBy keeps the revenue order in one partition, giving QuickSort
          // a revenue-ordered starting array.
          prods = productsBookedRev.filter(col(BRICKID) === brick && col(CLUSTERID) === cluster).coalesce(1).orderBy("productrank").select(PRODUCTID).map(_.getAs[String](PRODUCTID)).collect()

          val quickSort = new QuickSort(MappingHashSet)
          quickSort.toSort = prods
          prods = quickSort.sort()
          // Ranks rise while predictions fall; with three products, ranks are 1, 2, 3 and
          // predictions 3.0, 2.0, 1.0.
          val ranks = Seq.range(1, prods.length + 1)
          val preds = Seq.range(prods.length, 0, -1)
          val inBrickPLPRanking = prods.toSeq.zip(ranks).zip(preds)
            .map{ case ((prod, rank), pred) => (prod, rank, pred.toDouble)}.toDF(PRODUCTID, "productrank", "prediction")
          DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/plpRanking/clusterid=$cluster/brickid=$brick", inBrickPLPRanking)
          prods=null
        }
      }
    // Reading the temp root picks up clusterid and brickid from the directory names as columns.
    plpRanking = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/plpRanking")
    plpRanking = plpRanking.join(bricksBookedRev, Seq(BRICKID,CLUSTERID)).drop("revenue")
    val clusters = bricksBookedRev.select(CLUSTERID).distinct()
    // The right join keeps live products that have no ranking, giving them prediction 0 and
    // productrank and brickrank 700000. row_number then renumbers every product from 1 within each
    // cluster.
    plpRanking = plpRanking.join(liveProdBrick.crossJoin(clusters), Seq(PRODUCTID, BRICKID, CLUSTERID), "right")
      .na.fill(0, Seq("prediction")).na.fill(700000, Seq("productrank"))
      .na.fill(700000, Seq("brickrank"))
      .withColumn("productrank", row_number().over(Window.partitionBy(CLUSTERID).orderBy("productrank", "brickrank"))).drop("brickrank")
  }
  def save(): Unit = {
    DFToParquet.putDF(plpOutput, plpRanking)
  }
}
