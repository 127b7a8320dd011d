/*
 * Measures how sessions in recommendation experiments interact with products and bricks over the
 * past week, and writes daily metrics per product and per brick as CSV. execute runs only before
 * hour 18. There, load reads a week of click-stream events plus product and brick lookups into
 * shared fields. Then, for each experiment-type combination, doTransformations fills resProd and
 * resBrick and save writes them. Because these fields carry state between calls, load must run
 * first, and each save must follow its doTransformations before the next pass overwrites the
 * results.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{DateTimeUtil, TrailRunUtil}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import scala.collection.mutable.ListBuffer

object EvaluateProductRecommendationV4 extends BaseUseCases{

  /**
   * Each entry is split on commas, so the third entry matches both event types in a single pass.
   */
  val experimentTypes = Array("PLPExperiment","ProductReco","PLPExperiment,ProductReco")
  /**
   * Read once when the object initialises; at 17:59 the value is 17 and the job runs, while at
   * 18:00 it is 18 and nothing is loaded or saved.
   */
  val currHour:Int = DateTimeUtil.getCurrentDate("HH").toInt
  println("current hour is: "+ currHour)
  /**
   * Together with beginDateOfWeek this gives seven days ending yesterday, applied through between,
   * which includes both ends.
   */
  val endDateOfWeek = DateTimeUtil.getOldDate(1)
  val beginDateOfWeek = DateTimeUtil.getOldDate(7)

  /**
   * Shared state: load fills the input frames, and doTransformations overwrites resProd and
   * resBrick on every call before save reads them.
   */
  var clickStream:DataFrame = _
  var prodAttributes:DataFrame = _
  var brickDetails:DataFrame = _
  var resProdSim:DataFrame = _
  var resProd:DataFrame = _
  var resBrick:DataFrame = _
  var resBrickDateWise:DataFrame = _
  var resBrickDateWiseNorm:DataFrame = _

  override def execute(args: Array[String]):Unit = {

    if(currHour<18){
        inputPath = args(0)
        outputPath = args(1)

      load
      for(expType <- experimentTypes){
        var expTypes = expType.split(",")
        doTransformations(expTypes)
        save(expTypes)
      }
    }

    SparkConfig.getSparkSession()

  }

  def load():Unit = {
    val spark = SparkConfig.getSparkSession()

    val pl: ListBuffer[String] = ListBuffer()
    pl+= "/data/ecomm/shopco/processed/raw/stream/android/event/*"
    pl+= "/data/ecomm/shopco/processed/raw/stream/ios/event/*"
    pl+= "/data/ecomm/shopco/processed/raw/stream/web/event/*"
    var clickStreamDataPath = TrailRunUtil.pathValidator(TrailRunUtil.pathValidator(pl).map(_ + "/*").to[ListBuffer])

    // All platforms are read with one stored schema, deserialised and cast to StructType.
    val schemaEvent= HdfsUtils.getObject("/data/ecomm/shopco/metadata/schema/Event").asInstanceOf[org.apache.spark.sql.types.StructType]
    // Timestamps are in milliseconds, so dividing by 1000 gives seconds before formatting as a
    // day; the temporary date column is dropped because doTransformations derives it again.
    clickStream = spark.read.schema(schemaEvent).parquet(clickStreamDataPath: _*)
      .withColumn(Constants.STANDARD_COL_NAMES.DATE,from_unixtime(col(Constants.STANDARD_COL_NAMES.TIMESTAMP)/1000,"yyyy-MM-dd"))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(beginDateOfWeek,endDateOfWeek))
      .drop(Constants.STANDARD_COL_NAMES.DATE)
    // The product id is renamed pageid so that it joins directly on the click-stream column.
    prodAttributes =  ParquetToDF.getDF(Constants.PRODUCTS_PATH).select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).as("pageid"),col(Constants.STANDARD_COL_NAMES.BRICKID))
    // Persisted because it is joined again on every experiment pass.
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH).select(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.BRICKNAME).persist()
  }

  def doTransformations(expTypes: Array[String]):Unit = {
    // Labels each experiment session from the pageid text, ignoring case. "rra" is tested before
    // "na", and anything else becomes "couture". A session with differently labelled pageids gets
    // several rows, so the later join repeats its events once per label.
    val algoMap = clickStream.filter(col(Constants.STANDARD_COL_NAMES.EVENT).isin(expTypes:_*))
      .select("pageid",Constants.STANDARD_COL_NAMES.SESSIONID)
      .dropDuplicates()
      .withColumn("algo",when(lower(col("pageid")).contains("rra"),"RRA").otherwise(
        when(lower(col("pageid")).contains("na"),"na").otherwise(
          "couture")))

    // The inner joins keep only events from experiment sessions on pages found in the product
    // table, and attach the brick id.
    val completeACs = clickStream.join(algoMap.select(Constants.STANDARD_COL_NAMES.SESSIONID,"algo").dropDuplicates(), Seq(Constants.STANDARD_COL_NAMES.SESSIONID),"inner")
      .join(prodAttributes,Seq("pageid"),"inner")
      .select(Constants.STANDARD_COL_NAMES.EVENT,"pageid","pagetype",Constants.STANDARD_COL_NAMES.SESSIONID,Constants.STANDARD_COL_NAMES.USERID,"algo",Constants.STANDARD_COL_NAMES.TIMESTAMP,"widgetid","widgetname",Constants.STANDARD_COL_NAMES.BRICKID)
      .withColumn(Constants.STANDARD_COL_NAMES.DATE,from_unixtime(col(Constants.STANDARD_COL_NAMES.TIMESTAMP)/1000,"yyyy-MM-dd"))

    // count over when counts only the matching rows, since non-matches are null. This gives bag
    // adds, page views and similar-item clicks per day, algo, brick and page.
    val wholeCount = completeACs.groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"pageid")
      .agg(count(when(col("event") === "AddToBag",1)).as("compatb")
        ,count(when(col("event") === "PageView",1)).as("comppv")
        ,count(when(col("widgetid") === "similar items",1)).as("simview"))
      .withColumnRenamed("pageid","parentid")

    val userCount = completeACs.filter(col(Constants.STANDARD_COL_NAMES.EVENT)==="AddToBag")
      .groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID)
      .agg(countDistinct(col("userid")).as("useratb"))

    //Get products added to bag from similar products widget
    val w1 = Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.SESSIONID,"algo",Constants.STANDARD_COL_NAMES.DATE).orderBy(Constants.STANDARD_COL_NAMES.TIMESTAMP)
    // Within each user, session, algo and day, ordered by time, lag takes the previous product
    // page. For example, A viewed at t1 and then B clicked from the widget at t2 gives B the
    // parentid A. The first event in a partition gets a null parentid.
    val addParent = completeACs.filter(col("pagetype")==="Product")
      .withColumn("parentid",lag(col("pageid"),1).over(w1))
      .filter(col("widgetid")==="similar items")
      .select("pageid","algo",Constants.STANDARD_COL_NAMES.SESSIONID,Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.USERID,"parentid",Constants.STANDARD_COL_NAMES.TIMESTAMP)

    // Brings back every event on the recommended product in the same session, user and day, tagged
    // with its parent. A product clicked twice from the widget has its events doubled.
    val cmJoinStatus = completeACs.join(addParent,Seq("pageid","algo",Constants.STANDARD_COL_NAMES.SESSIONID,Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.USERID),"inner")

    //Get counts of PVs and ATBs on recommended products
    val simCount = cmJoinStatus.groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid")
      .agg(count(when(col("event") === "AddToBag",1)).as("simatb")
        ,count(when(col("event") === "PageView",1)).as("simpv")
      )
      .withColumnRenamed("pageid","parentid")

    //Get count of unique users added to bag from recommendations
    val userSimCount = cmJoinStatus.filter(col(Constants.STANDARD_COL_NAMES.EVENT)==="AddToBag")
      .groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID)
      .agg(countDistinct(col("userid")).as("usersimatb"))

    val countRecoProdInteractions = cmJoinStatus.groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid")
      .agg(count("algo").as("recoprodsinteracted"))

    // The pivot yields one count column per distinct event value. The left join keeps all parents,
    // but the later inner joins drop parents missing from wholeCount, simCount or brickDetails.
    resProd = cmJoinStatus.groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid").pivot(Constants.STANDARD_COL_NAMES.EVENT)
      .agg(count(Constants.STANDARD_COL_NAMES.EVENT))
      .join(countRecoProdInteractions,Seq(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid"),"left")
      .join(wholeCount,Seq(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid"))
      .join(simCount,Seq(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid"))
      .join(brickDetails,Seq(Constants.STANDARD_COL_NAMES.BRICKID))

    val countProdInteractions = cmJoinStatus.groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID)
      .agg(count("algo").as("prodsinteracted"))

    // Every remaining numeric column, including the pivoted event counts, is summed per brick;
    // keys, names and recoprodsinteracted are excluded.
    val featuresArray = resProd.columns.filter(x=> !Array(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,"parentid",Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.BRICKNAME,"recoprodsinteracted").contains(x))
    val exprs = featuresArray.map(c => sum(col(c)).alias(c))

    resBrick = resProd.groupBy(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(exprs.head, exprs.tail: _*)
      .join(countProdInteractions,Seq(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID),"left")
      .join(userCount,Seq(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID))
      .join(userSimCount,Seq(Constants.STANDARD_COL_NAMES.DATE,"algo",Constants.STANDARD_COL_NAMES.BRICKID))
  }

  def save(expTypes:Array[String]):Unit = {
    // For example, "PLPExperiment,ProductReco" becomes the folder PLPExperiment-ProductReco.
    var outputDir = expTypes.mkString("-")
    // coalesce(1) writes each frame as a single partition.
    DFToCSV.putDF("/data/ecomm/shopco/processed/output/AnalysisProductRecommendation/"+outputDir+"/ProductPDPMetrics",resProd.coalesce(1))
    DFToCSV.putDF("/data/ecomm/shopco/processed/output/AnalysisProductRecommendation/"+outputDir+"/BrickPDPMetrics",resBrick.coalesce(1))
  }

  /**
   * The no-argument overrides satisfy the base class, while execute calls the versions that take
   * experiment types.
   */
  override def doTransformations(): Unit = {}

  override def save(): Unit = {}
}
