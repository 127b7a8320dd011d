/*
 * Builds daily recommendation-analysis tables from clickstream events and writes them as CSV.
 * execute runs load once, then calls doTransformations and save for each experiment-type
 * combination, in that order. doTransformations fills the shared mutable DataFrames resProdSim,
 * resProd and resBrick, which save then writes, so each pass overwrites the previous one. Click
 * events are read only from the date range set when the object initialises, then joined with
 * product-to-brick and brick-name data.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{DateTimeUtil, TrailRunUtil}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StructType

import scala.collection.mutable.ListBuffer

object EvaluateProductRecommendationV2 extends BaseUseCases {

  /**
   * Each entry is split on "," into a list of event values. The third entry runs both events
   * together, and its output directory is "PLPExperiment-ProductReco".
   */
  val experimentTypes = Array("PLPExperiment", "ProductReco", "PLPExperiment,ProductReco")
  /**
   * Evaluated once when the object is first used, so a long-lived JVM keeps the first hour it
   * read.
   */
  val currHour = DateTimeUtil.getCurrentDate("HH").toInt
  println("current hour is: " + currHour)
  val endDateOfWeek = DateTimeUtil.getOldDate(1)
  val beginDateOfWeek = DateTimeUtil.getOldDate(7)
  /**
   * Shared between load, doTransformations and save; they stay null until load and
   * doTransformations have run.
   */
  var clickStream, prodAttributes, brickDetails, resProdSim, resProd, resBrick: DataFrame = null

  override def execute(args: Array[String]): Unit = {
    // The whole job is skipped when the current hour is 18 or later.
    if(currHour < 18) {
      inputPath = args(0)
      outputPath = args(1)
      load()
      for (expType <- experimentTypes) {
        val expTypes = expType.split(",")
        doTransformations(expTypes)
        save(expTypes)
      }
    }
    SparkConfig.getSparkSession()
  }

  def load(): Unit = {
    val spark = SparkConfig.getSparkSession()
    val pl = new ListBuffer[String]
    pl += "/data/ecomm/ajio/processed/raw/stream/android/event/*"
    pl += "/data/ecomm/ajio/processed/raw/stream/ios/event/*"
    pl += "/data/ecomm/ajio/processed/raw/stream/web/event/*"

    val clickStreamDataPath =
      TrailRunUtil.pathValidator(TrailRunUtil.pathValidator(pl).map{ x => x + "/*" }.to[ListBuffer])
    val schemaEvent = HdfsUtils.getObject("/data/ecomm/ajio/metadata/schema/Event").asInstanceOf[StructType]

    // The timestamp is in milliseconds, so it is divided by 1000 before formatting. The yyyy-MM-dd
    // strings compare correctly as text, and between includes both end dates.
    clickStream = spark.read.schema(schemaEvent).parquet(clickStreamDataPath: _*)
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, from_unixtime(col(Constants.STANDARD_COL_NAMES.TIMESTAMP)/1000, "yyyy-MM-dd"))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE).between(beginDateOfWeek, endDateOfWeek)).drop(Constants.STANDARD_COL_NAMES.DATE)

    // Renaming the product id to pageid lets it join directly with click events; that inner join
    // drops events whose pageid is not a known product.
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).
      select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).as("pageid"),
        col(Constants.STANDARD_COL_NAMES.BRICKID))

    // Persisted because every experiment-type pass joins it again.
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.BRICKNAME).persist()
  }

  def doTransformations(): Unit = {}

  def doTransformations(expTypes: Array[String]): Unit = {

    //mapping algo with session id
    val algoMap = clickStream.filter(col(Constants.STANDARD_COL_NAMES.EVENT).isin(expTypes:_*))
      .select("pageid", Constants.STANDARD_COL_NAMES.SESSIONID).dropDuplicates()
      .withColumn("algo", when(lower(col("pageid")).contains("rra"), "RRA")
        .otherwise(when(lower(col("pageid")).contains("na"), "na").otherwise ("couture")))

    // Every event of a session is tagged with its algo. A session that matched several algo values
    // appears once for each.
    val completeACs = clickStream.join(algoMap.select(Constants.STANDARD_COL_NAMES.SESSIONID,"algo").dropDuplicates(),Seq(Constants.STANDARD_COL_NAMES.SESSIONID),"inner")
      .join(prodAttributes,Seq("pageid"),"inner")
      .select(Constants.STANDARD_COL_NAMES.EVENT, "pageid", "pagetype", Constants.STANDARD_COL_NAMES.SESSIONID,
        Constants.STANDARD_COL_NAMES.USERID, "algo", Constants.STANDARD_COL_NAMES.TIMESTAMP,
        "widgetid", "widgetname", Constants.STANDARD_COL_NAMES.BRICKID)
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, from_unixtime(col(Constants.STANDARD_COL_NAMES.TIMESTAMP)/1000, "yyyy-MM-dd"))

    //to remove duplicates in unique products
    val w1 = Window.partitionBy(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.SESSIONID, Constants.STANDARD_COL_NAMES.BRICKID)
    val w2 = Window.partitionBy(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.BRICKID)
    // uniqpersess counts distinct products per date, session and brick. totaluniprd sums these
    // over all sessions, and over all algos, because w2 has no algo key. Example: two sessions
    // viewing 3 and 2 distinct products of one brick give 5.
    val uniqueProdsPerDay = completeACs
      .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.BRICKID, "pageid", Constants.STANDARD_COL_NAMES.SESSIONID, "algo")
      .withColumn("uniqpersess", size(collect_set(col("pageid")).over(w1)))
      .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.SESSIONID, "uniqpersess", "algo").dropDuplicates()
      .withColumn("totaluniprd", sum("uniqpersess").over(w2))
      .select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.BRICKID, "algo", "totaluniprd").dropDuplicates()

    //to get number of times a reco product was viewed in a day - remove duplicates (if any)
    val w3 = Window.partitionBy("date", "sessionid", "pageid")
    val w4 = Window.partitionBy("date", "pageid")
    // w3 is keyed by pageid, so each row's collect_set has one element and recoviewpers is 1.
    // recoviewcount therefore counts distinct session/algo rows per product per date.
    val uniqueRecoViewPerDay = completeACs.filter(col("widgetid") === "similar items")
      .withColumn("recoviewpers", size(collect_set(col("pageid")).over(w3)))
      .select("pageid", "recoviewpers", Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.SESSIONID).dropDuplicates()
      .withColumn("recoviewcount", sum("recoviewpers").over(w4))
      .select("pageid", "recoviewpers", Constants.STANDARD_COL_NAMES.DATE, "algo", "recoviewcount").dropDuplicates()

    //add parent id for product similarity
    val w5 = Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.SESSIONID, "algo", Constants.STANDARD_COL_NAMES.DATE)
      .orderBy(Constants.STANDARD_COL_NAMES.TIMESTAMP)
    // parentid is the Product page viewed just before this one in the same user, session, algo and
    // date. The first page in a partition gets null. Only arrivals from the "similar items" widget
    // are kept.
    val addParent = completeACs.filter(col("pagetype") === "Product")
      .withColumn("parentid", lag(col("pageid"), 1).over(w5)).filter(col("widgetid") === "similar items")
      .select("pageid", "algo", Constants.STANDARD_COL_NAMES.SESSIONID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.USERID, "parentid", Constants.STANDARD_COL_NAMES.TIMESTAMP)

    // Joins all events of a recommended product with its arrivals. A product reached twice in one
    // session doubles its event rows.
    val cmJoinStatus = completeACs.join(addParent, Seq("pageid", "algo", Constants.STANDARD_COL_NAMES.SESSIONID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.USERID),"inner")

    //products info - which products from a similarity pair are interacted with
      resProdSim = cmJoinStatus.groupBy(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID, "parentid", "pageid")
        .pivot(Constants.STANDARD_COL_NAMES.EVENT)
        .agg(count(Constants.STANDARD_COL_NAMES.EVENT)).join(brickDetails,Seq(Constants.STANDARD_COL_NAMES.BRICKID))

    //number of reco products added to kart corresponding to their parent
    val countRecoProdInteractions = cmJoinStatus
      .groupBy(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID, "parentid")
      .agg(count("algo").as("recoprodsinteracted"))

    //grouping by brick id from previous agg
    val featuresArray = resProdSim.columns.filter(!Array(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID,
      "parentid", "pageid", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).contains(_))
    // The columns left are the pivoted event columns. At least one must exist, or exprs.head
    // throws.
    val exprs = featuresArray.map(c => sum(col(c)).alias(c))

    // Per-product event counts are summed to one row per parent. The parent's own view count is
    // then joined in. Example: 6 interactions over a recoviewcount of 3 give 2.0. The ratio is
    // null when there is no view row.
    resProd = resProdSim.groupBy(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID, "parentid",
      Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(exprs.head, exprs.tail: _*)
      .join(countRecoProdInteractions, Seq(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID, "parentid"), "left")
      .join(uniqueRecoViewPerDay.withColumnRenamed("pageid", "parentid"), Seq(Constants.STANDARD_COL_NAMES.DATE, "algo", "parentid"), "left")
      .withColumn("normrecoprodsinteracted", col("recoprodsinteracted")/col("recoviewcount"))

    //number of product interactions per brick
    val countProdInteractions = cmJoinStatus
      .groupBy(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID)
      .agg(count("algo").as("prodsinteracted"))

    // recoviewpers is not in the excluded list, so it is summed with the event columns.
    val featuresArray2 = resProd.columns.filter(!Array(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID,
      "parentid", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "normrecoprodsinteracted",
      "recoprodsinteracted", "recoviewcount").contains(_))
    val exprs2 = featuresArray2.map(c => sum(col(c)).alias(c))

    // Rolls parent-level sums up to brick level and attaches totaluniprd and prodsinteracted
    // through outer joins. Bricks missing from either table get nulls there.
    resBrick = resProd.groupBy(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID,
      Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(exprs2.head, exprs2.tail: _*)
      .join(uniqueProdsPerDay,Seq(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID),"left_outer")
      .join(countProdInteractions,Seq(Constants.STANDARD_COL_NAMES.DATE, "algo", Constants.STANDARD_COL_NAMES.BRICKID), "left")

  }

  def save(): Unit = {}

  /**
   * The output directory joins the event list with "-". coalesce(1) writes each table from a
   * single partition. Must run after doTransformations, because it reads resBrick and resProd.
   */
  def save(expTypes: Array[String]): Unit = {
    val outputDir = expTypes.mkString("-")
    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/AnalysisProductRecommendation/${outputDir}/DateWiseMetrics/AddToBagMetrics", resBrick.coalesce(1))
    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/AnalysisProductRecommendation/${outputDir}/DateWiseMetrics/AddToBagPerProductMetrics", resProd.coalesce(1))
  }

}
