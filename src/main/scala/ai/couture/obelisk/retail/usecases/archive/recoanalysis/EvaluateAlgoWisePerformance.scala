/*
 * Measures how often each similarity algorithm's candidates were clicked in the similar-items
 * widget on product pages. load reads a few days of click events plus four precomputed similarity
 * tables, and gives each table a common score column, an algo label and a per-product dense rank.
 * doTransformations pairs each clicked product with the page before it, counts clicks per brick,
 * parent and similar product, and left-joins the counts with every algorithm's table. save writes
 * the unioned result as a single CSV. The shared vars are set by each step for the next, so the
 * calls must run in that order.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.commons.utils.TrailRunUtil.pathValidator
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}

import scala.collection.mutable.ListBuffer

/**
 * This Usecase is responsible for showing the performance of individual algorithms in our orchestration of Test-II
 * The metric that is being followed right now is Similar Items CTR
 *
 * Output : Frequency of Algorithm over Title By BrickId and ProductId level
 */

object EvaluateAlgoWisePerformance extends BaseUseCases {

  /**
   * The window ends at getOldDate(1) and starts at getOldDate(3); these strings are later compared
   * with yyyy-MM-dd dates.
   */
  val endDateOfWeek : String = getOldDate(1)
  val beginDateOfWeek : String = getOldDate(3)
  var clickStream, prodAttributes, brickDetails : DataFrame = _
  var titleSimilarityData, resulttitle : DataFrame = _
  var lexiconSimilarityData, resultlexicon : DataFrame = _
  var latentSimilarityData, resultlatent : DataFrame = _
  var attrSimilarityData, resultattr : DataFrame = _
  var finalresult : DataFrame = _

  /**
   * Used for reading datasets
   */

  override def load(): Unit = {
    val spark = SparkConfig.getSparkSession()
    val pl: ListBuffer[String] = ListBuffer()
    pl += "/data/ecomm/ajio/processed/raw/stream/android/event/*"
    pl += "/data/ecomm/ajio/processed/raw/stream/ios/event/*"
    pl += "/data/ecomm/ajio/processed/raw/stream/web/event/*"
    val clickStreamDataPath = pathValidator(pathValidator(pl).map(_ + "/*").to[ListBuffer])

    val schemaEvent = HdfsUtils.getObject("/data/ecomm/ajio/metadata/schema/Event").asInstanceOf[org.apache.spark.sql.types.StructType]

    // TIMESTAMP is divided by 1000 before from_unixtime, so it is read as milliseconds. between is
    // inclusive at both ends, and the helper DATE column is dropped after filtering.
    clickStream = spark.read.schema(schemaEvent).parquet(clickStreamDataPath: _*)
      .withColumn(DATE, from_unixtime(col(TIMESTAMP) / 1000, "yyyy-MM-dd"))
      .filter(col(DATE) between(beginDateOfWeek, endDateOfWeek))
      .drop(DATE)

    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(col(PRODUCTID), col(BRICKID))

    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(L1NAME, BRICKID, BRICKNAME)
      .persist()

    // dense_rank leaves no gaps after ties: scores 0.9, 0.9, 0.7 for one product get ranks 1, 1,
    // 2.
    val ScoreWindow = Window.partitionBy(BRICKID,PRODUCTID).orderBy(desc("score"))

    val titleSimilarityPath = "/data/ecomm/ajio/processed/ProductTitleSimilarity/"
    titleSimilarityData = ParquetToDF.getDF(titleSimilarityPath)
                                      .withColumnRenamed("scoretitle","score")
                                      .withColumn("algo",lit("simTitle"))
                                      .withColumn("rank", dense_rank() over ScoreWindow)

    val lexiconSimilartyPath = "/data/ecomm/ajio/etl/legos/stage1/lexiconSimilarProducts/"
    lexiconSimilarityData = ParquetToDF.getDF(lexiconSimilartyPath)
                                        .withColumnRenamed("scorelexicon","score")
                                        .withColumn("algo",lit("simLexicon"))
                                        .withColumn("rank", dense_rank() over ScoreWindow)

    val latentSimilartyPath = "/data/ecomm/ajio/etl/legos/stage1/CollabSimilarProducts"
    latentSimilarityData = ParquetToDF.getDF(latentSimilartyPath)
                                       .withColumnRenamed("scorecollab","score")
                                       .withColumn("algo",lit("simLatent"))
                                       .withColumn("rank", dense_rank() over ScoreWindow)

    val attSimilartyPath = "/data/ecomm/ajio/etl/legos/stage1/AttributeSimilarity/"
    // The attribute score is the sum of its two parts, so 0.4 categorical plus 0.3 ordinal gives
    // 0.7.
    attrSimilarityData = ParquetToDF.getDF(attSimilartyPath)
                                    .withColumn("score",col("scorecategorical") + col("scoreordinal"))
                                    .drop("scorecategorical", "scoreordinal")
                                    .withColumn("algo",lit("simAttribute"))
                                    .withColumn("rank", dense_rank() over ScoreWindow)
  }

  /**
   * This function performs joins/filtering/groupby, all kinds of transformations.
   */

  override def doTransformations(): Unit = {

    /** Clicks on recommendations of the similar-items widget on product pages */
    val completeACs =clickStream.select(EVENT, "pageid", "pagetype", SESSIONID, USERID, TIMESTAMP, "widgetid", "widgetname")
      .withColumn(DATE, from_unixtime(col(TIMESTAMP)/1000,"yyyy-MM-dd"))

    // The window is per user, session and day. Because it is applied after the filter, lag returns
    // the pageid of the preceding similar-items click, not of any page. The first click in each
    // partition has no parent and is dropped by the null filter.
    val w1 = Window.partitionBy(USERID,SESSIONID,DATE).orderBy(TIMESTAMP)
    val addParent = completeACs.filter(col("pagetype") === "Product" && col("widgetid") === "similar items")
      .withColumn("parentid",lag(col("pageid"),1).over(w1))
      .select(col("pageid").as("similarproductid"), col("parentid").as(PRODUCTID))
      .filter(col(PRODUCTID).isNotNull)
      .join(broadcast(prodAttributes),Seq(PRODUCTID),joinType = "inner")

    // Persisted because the four joins below all reuse it.
    val combCount = addParent.groupBy(BRICKID, PRODUCTID, "similarproductid")
      .agg(count("similarproductid").as("frequency"))
      .persist()

    // Left joins keep every clicked pair, so pairs an algorithm never proposed stay in with null
    // score, algo and rank.
    resulttitle = combCount.join(titleSimilarityData,Seq(PRODUCTID,"similarproductid",BRICKID),joinType = "left")
    resultlexicon = combCount.join(lexiconSimilarityData,Seq(PRODUCTID,"similarproductid",BRICKID),joinType = "left")
    resultlatent = combCount.join(latentSimilarityData,Seq(PRODUCTID,"similarproductid",BRICKID),joinType = "left")
    resultattr = combCount.join(attrSimilarityData,Seq(PRODUCTID,"similarproductid",BRICKID),joinType = "left")

    // union matches columns by position, not by name.
    finalresult = resulttitle.union(resultlexicon).union(resultlatent).union(resultattr)
  }

  /**
   * This functions performs saving of dataframe to csv format
   */
  override def save(): Unit = {
    // coalesce(1) writes one CSV file under a folder named by endDateOfWeek.
    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/AnalysisProductRecommendationSet2/$endDateOfWeek/AlgoPerformanceMetrics", finalresult.coalesce(1))
  }
}
