/*
 * Computes, for the week of click-stream data, how many events of each type landed on product
 * pages per brick and per recommendation algo, for sessions that contained an experiment event,
 * and writes one CSV per experiment-type set. execute calls load once to fill the shared DataFrame
 * fields. Then, for each entry of experimentTypes, it calls doTransformations and then save. save
 * writes whatever doTransformations last stored in algoBrickEventCount, so the two must stay
 * paired inside the loop.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{DFToCSV, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{DateTimeUtil, TrailRunUtil}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, functions}

import scala.collection.mutable.ListBuffer

object EvaluateProductRecommendationV3 extends BaseUseCases{

  var clickStream, prodAttributes, algoBrickATBDateCount: DataFrame = _
  var algoBrickEventCount, brickDetails: DataFrame = _
  /**
   * Each entry is split on commas, so the third entry matches sessions having either event.
   */
  val experimentTypes = Array("PLPExperiment", "ProductReco", "PLPExperiment,ProductReco")
  /**
   * These values are computed once, when the object initialises, so the hour check and the date
   * window stay fixed for the whole run.
   */
  val currHour = DateTimeUtil.getCurrentDate("HH").toInt
  println(s"current hour is: $currHour")
  val endDateOfWeek = DateTimeUtil.getOldDate(1)
  val beginDateOfWeek = DateTimeUtil.getOldDate(7)

  override def execute(args: Array[String]): Unit = {

    if (currHour < 18) {
      /*
     * The analysis only runs when the current hour is before 18:00
     */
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

  override def load(): Unit = {
    val spark = SparkConfig.getSparkSession()
    val pl: ListBuffer[String] = new ListBuffer();
    pl += "/data/ecomm/retailco/processed/raw/stream/ios/event/*"
    pl += "/data/ecomm/retailco/processed/raw/stream/web/event/*"
    pl += "/data/ecomm/retailco/processed/raw/stream/android/event/*"

    val schemaEvent: StructType = HdfsUtils.getObject("/data/ecomm/retailco/metadata/schema/Event/").asInstanceOf[StructType]
    val clickStreamDataPath = TrailRunUtil.pathValidator(TrailRunUtil.pathValidator(
      TrailRunUtil.pathValidator(pl).map(eachpath => eachpath + "/*").to[ListBuffer]).map(eachpath => eachpath + "/*").to[ListBuffer])

    clickStream = spark.read
      .schema(schemaEvent)
      .parquet(clickStreamDataPath: _*)
      .withColumn(STANDARD_COL_NAMES.DATE, functions.from_unixtime(functions.col(STANDARD_COL_NAMES.TIMESTAMP) / 1000, "yyyy-MM-dd"))
      .filter(functions.col(STANDARD_COL_NAMES.DATE) between(beginDateOfWeek, endDateOfWeek))
      .select(STANDARD_COL_NAMES.EVENT, "pageid", "pagetype", STANDARD_COL_NAMES.SESSIONID, STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.TIMESTAMP, STANDARD_COL_NAMES.DATE)

    // This is persisted because it is joined once for every experiment type.
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH).select(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME).persist
    // The product id is renamed to pageid so it joins directly with click-stream pages.
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).
      select(functions.col(STANDARD_COL_NAMES.PRODUCTID).as("pageid"), functions.col(STANDARD_COL_NAMES.BRICKID))

  }

  override def doTransformations(): Unit = {}

  def doTransformations(expTypes: Array[String]): Unit = {
    // The "rra" check runs first, so "xRRA1" becomes RRA. Ids containing "na" but not "rra", such
    // as "banana", become na. All other ids become couture.
    val algoMap = clickStream.filter(functions.col(STANDARD_COL_NAMES.EVENT) isin(expTypes: _*)) //PLPExperiment,ProductReco
      .select("pageid", STANDARD_COL_NAMES.SESSIONID).dropDuplicates()
      .withColumn("algo", functions.when(functions.lower(functions.col("pageid")).contains("rra"), "RRA")
        .otherwise(functions.when(functions.lower(functions.col("pageid")).contains("na"), "na").otherwise("couture")))
    // This inner join tags every event in a session that had an experiment event. A session with
    // several distinct experiment algos contributes its events once per algo.
    val csWithAlgo = clickStream.join(algoMap.select(STANDARD_COL_NAMES.SESSIONID, "algo").dropDuplicates(), Seq(STANDARD_COL_NAMES.SESSIONID))
      .filter(functions.col("pagetype") === "Product")
      .drop(functions.col("pagetype"))

    // This left join keeps unmatched pages with a null brick id, but the later inner join with
    // brickDetails drops those rows.
    val csWithBrickID = csWithAlgo.join(prodAttributes, Seq("pageid"), joinType = "left")
    // The pivot creates one count column per distinct event name.
    algoBrickEventCount = csWithBrickID
      .groupBy(functions.col(STANDARD_COL_NAMES.BRICKID), functions.col("algo"))
      .pivot(STANDARD_COL_NAMES.EVENT)
      .agg(functions.count(functions.col(STANDARD_COL_NAMES.EVENT)))
      .join(brickDetails, Seq(STANDARD_COL_NAMES.BRICKID))

  }

  override def save(): Unit = {}

  def save(expTypes: Array[String]): Unit = {
    // For example, the third entry writes to the "PLPExperiment-ProductReco" directory.
    val outputDir = expTypes.mkString("-")
    // coalesce(1) puts all rows into a single partition, so the output is a single CSV part file.
    DFToCSV.putDF(s"/data/ecomm/retailco/processed/output/AnalysisProductRecommendation/$outputDir" + s"/DateWiseMetrics/EventTrendForWeek", algoBrickEventCount.coalesce(1))

  }

}
