/*
 * Scores how often shown product recommendations lead to a click on a recommended item. The job
 * reads one day of app and web click events and the latest recommendation CSV, then runs once for
 * each experiment event set. For each set, it tags each session with the algorithm found in the
 * experiment page id. It then counts a hit when a user's next viewed product is in the viewed
 * product's recommendation list, and totals events on hit products per product and per brick.
 * doTransformations fills the shared DataFrame fields that save then writes, so the two must run
 * in that order.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants.BRICK_DETAILS_PATH
import ai.couture.obelisk.commons.Constants.PRODUCTS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.commons.utils.TrailRunUtil.pathValidator
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, _}

object EvaluateProductRecommendation extends BaseUseCases {
  /**
   * Offset used by every lead call, so each view is compared only with the view right after it.
   */
  val leadn = 1
  /**
   * A comma in an entry means several event names checked together; execute splits it into an
   * array.
   */
  val experimentTypes = Array("PLPExperiment", "ProductReco", "PLPExperiment,ProductReco")

  val currDate2 = DateTimeUtil.getCurrentDate("yyyyMMdd")
  val currHour = DateTimeUtil.getCurrentDate("HH").toInt
  println(s"current hour is: $currHour")
  val prevDate = DateTimeUtil.getOldDate(1)
  val prevToPrevDate = DateTimeUtil.getOldDate(2)
  /**
   * An hour suffix and folder name are appended in load to form a full path.
   */
  val prodRecoResultPath = s"/data/ecomm/ajio/processed/history/$prevToPrevDate"

  var brickDetails: DataFrame = _
  var clickStream: DataFrame = _
  var prodAttributes: DataFrame = _
  var contentRecoCouture: DataFrame = _
  var bbricprd: DataFrame = _
  var filProdSimp: DataFrame = _
  var joinSimc: DataFrame = _

  override def execute(args: Array[String]): Unit = {
    // From hour 18 onward, nothing is loaded or written.
    if (currHour < 18){
      inputPath = args(0)
      outputPath = args(1)

      load()
      // A null value means load found no recommendation folder, and the whole run is skipped.
      if(contentRecoCouture != null){
        // Renaming by position assumes the CSV has exactly these four columns in this order.
        contentRecoCouture = contentRecoCouture.toDF("algo", STANDARD_COL_NAMES.STORE, "pageid", "similarproducts")
        for (expType <- experimentTypes){
          var expTypes = expType.split(",")
          // Each pass overwrites filProdSimp, joinSimc and bbricprd, so save must come right after
          // its own transformation.
          doTransformations(expTypes)
          save(expTypes)
          }
        }
      }
    SparkConfig.getSparkSession()
  }

  def load() = {
    val spark = SparkConfig.getSparkSession()

    val pl = new collection.mutable.ListBuffer[String]()

    pl += "/data/ecomm/ajio/processed/raw/stream/android/event/*"
    pl += "/data/ecomm/ajio/processed/raw/stream/ios/event/*"
    pl += "/data/ecomm/ajio/processed/raw/stream/web/event/*"

    // Each platform directory is validated, then its sub-folders are globbed and validated again
    // before reading.
    val clickStreamDataPath = pathValidator(pathValidator(pl).map(x => x + "/*").to[collection.mutable.ListBuffer])

    val schemaEvent = HdfsUtils.getObject("/data/ecomm/ajio/metadata/schema/Event")
      .asInstanceOf[org.apache.spark.sql.types.StructType]

    // The timestamp is in milliseconds, hence the division by 1000. The bounds are compared as
    // strings, keeping events from hour 04 of the previous date through hour 04 of the current
    // one.
    clickStream = spark.read.schema(schemaEvent)
      .parquet(clickStreamDataPath: _*).withColumn("datehour", from_unixtime(col(STANDARD_COL_NAMES.TIMESTAMP) / 1000, "yyyyMMddHH"))
      .filter(col("datehour").between(prevDate + "04", currDate2 + "04")).drop("datehour")

    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH)
      .select(STANDARD_COL_NAMES.L1NAME,STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.BRICKNAME)
      .persist()

    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH)
      .select(
        col(STANDARD_COL_NAMES.BRICKID),
        col(STANDARD_COL_NAMES.PRODUCTID).as("pageid"),
        col(STANDARD_COL_NAMES.L1CODE))

    // Take the first recommendation output found among the candidate hours
    if (HdfsUtils.existPath(prodRecoResultPath + "21/ajioProductRecommendations"))
      // The candidates are tried from hour 21 of the day before the previous one up to hour 03 of
      // the previous day. If none exists, contentRecoCouture keeps its old value.
      contentRecoCouture = CSVToDF.getDF(prodRecoResultPath + "21/ajioProductRecommendations")
    else if (HdfsUtils.existPath(prodRecoResultPath + "22/ajioProductRecommendations"))
      contentRecoCouture = CSVToDF.getDF(prodRecoResultPath + "22/ajioProductRecommendations")
    else if (HdfsUtils.existPath(prodRecoResultPath + "23/ajioProductRecommendations"))
      contentRecoCouture = CSVToDF.getDF(prodRecoResultPath + "23/ajioProductRecommendations")
    else if (HdfsUtils.existPath("/data/ecomm/ajio/processed/history/" + prevDate + "00/ajioProductRecommendations"))
      contentRecoCouture = CSVToDF.getDF("/data/ecomm/ajio/processed/history/" + prevDate + "00/ajioProductRecommendations")
    else if (HdfsUtils.existPath("/data/ecomm/ajio/processed/history/" + prevDate + "01/ajioProductRecommendations"))
      contentRecoCouture = CSVToDF.getDF("/data/ecomm/ajio/processed/history/" + prevDate + "01/ajioProductRecommendations")
    else if (HdfsUtils.existPath("/data/ecomm/ajio/processed/history/" + prevDate + "02/ajioProductRecommendations"))
      contentRecoCouture = CSVToDF.getDF("/data/ecomm/ajio/processed/history/" + prevDate + "02/ajioProductRecommendations")
    else if (HdfsUtils.existPath("/data/ecomm/ajio/processed/history/" + prevDate + "03/ajioProductRecommendations"))
      contentRecoCouture = CSVToDF.getDF("/data/ecomm/ajio/processed/history/" + prevDate + "03/ajioProductRecommendations")
  }

  def doTransformations(expTypes : Array[String]) = {

    // "rra" is tested before "na", so a page id containing both is labelled RRA. A session that
    // hits several algorithms gets one row per algorithm, which multiplies its events in the join
    // below.
    val algoMap = clickStream.filter(col("event").isin(expTypes:_*)).select("pageid","sessionid").dropDuplicates()
      .withColumn("algo", when(lower(col("pageid")).contains("rra"), "RRA").otherwise(when(lower(col("pageid")).contains("na"), "na").otherwise("couture")))

    val cs2 = clickStream.join(algoMap.select("sessionid","algo").dropDuplicates(),Seq("sessionid"),"inner")
      .select("event","pageid","pagetype","sessionid","userid","algo",STANDARD_COL_NAMES.TIMESTAMP)
      .filter(col("pagetype") === "Product").drop("pagetype")

    val filterEvent = cs2.filter(col("event").isin("PageView")).join(prodAttributes,Seq("pageid"), "inner").orderBy("timestamp").drop("event")
    // Only views of pages that have recommendations from the same algorithm remain, so "next view"
    // below means the next such page.
    val mergedPDP = filterEvent.join(contentRecoCouture, Seq("pageid","algo"), "inner")
    val w1 = Window.partitionBy("userid","sessionid","algo").orderBy(STANDARD_COL_NAMES.TIMESTAMP)
    // The window already partitions by user and session, so a non-null next user always means the
    // same session. A null next user marks the last view, labelled "sessionend".
    val checkLead = mergedPDP.withColumn("NextSessionId", lead(col("sessionid"), leadn).over(w1))
      .withColumn("NextUserId", lead("userid", leadn).over(w1))
      .withColumn("Status",
        when(col("userid") === col("NextUserId") && col("sessionid") === col("NextSessionId") && col("similarproducts").contains(lead("pageid", leadn).over(w1)), "Hit")
          .otherwise(when(col("NextUserId").isNull, "sessionend").otherwise(when(col("userid") === col("NextUserId") && col("sessionid") === col("NextSessionId"), "HitMiss").otherwise(0))))
      .withColumn("NextPageId", lead("pageid", leadn).over(w1))

    // After the renames, pageid is the clicked recommended product and ParentId is the page that
    // recommended it.
    val leadFilterHit = checkLead.withColumnRenamed("pageid", "ParentId")
      .withColumnRenamed("NextPageId", "pageid")
      .filter(col("Status") === "Hit").drop(STANDARD_COL_NAMES.DATE, STANDARD_COL_NAMES.TIMESTAMP)

    // Attaches hit info to every event, of any type, on the recommended product in the same
    // session and user.
    val joinComplete = clickStream.join(leadFilterHit, Seq("sessionid", "userid", "pageid"), "left_outer")

    val bProdSimp = joinComplete.select("sessionid", "userid", "pageid", "Status",
      STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.L1CODE, "ParentId", "event").filter(col("Status") === "Hit")
    // Collects on the driver so the pivoted event columns can be selected by name.
    val eventCols = bProdSimp.select("event").distinct().collect().map(row => row(0).toString)
    val fBProdSimp = bProdSimp.groupBy(STANDARD_COL_NAMES.BRICKID, "ParentId", STANDARD_COL_NAMES.L1CODE, "pageid").pivot("event")
      .agg(count("event")).orderBy(STANDARD_COL_NAMES.BRICKID, "ParentId").persist()
    val filProdSimpCols = Array[String](STANDARD_COL_NAMES.BRICKID, "ParentId", "pageid") ++ eventCols

    // Adds zero-filled columns for standard events absent from this run, so the sums below never
    // hit a missing column.
    val extraCols = (Set("AddToBag", "AddToBagFromCloset", "AddToCloset", "PageView") -- eventCols.toSet).toSeq

    filProdSimp = fBProdSimp.select(filProdSimpCols.head, filProdSimpCols.tail: _*)
    filProdSimp = extraCols.foldLeft(filProdSimp) { (memoDF, colName) =>
      memoDF.withColumn(colName, lit(0))
    }
    filProdSimp = filProdSimp.join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "inner")

    // Pivot cells for event types that did not occur are null, so they become 0 before summing.
    val hitProductsCS = filProdSimp.na.fill(0L)

    val hitProd = hitProductsCS.groupBy(STANDARD_COL_NAMES.BRICKID, "ParentId")
      .agg(sum("AddToBag").as("cAddtoBag"), sum("AddToBagFromCloset").as("cAddtoBagFromCloset"),
        sum("AddToCloset").as("cAddtoCloset"), sum("PageView").as("cPageView"), count("pageid").as("simprodinteracted"))
      .join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "inner")
    // Counts list items by splitting on commas. For example, "p1,p2,p3" gives 3.
    val simcount = contentRecoCouture.withColumn("totalsimprod", size(split(col("similarproducts"), ",")))
      .drop("similarproducts").withColumnRenamed("pageid", "ParentId")

    // A parent listed under several algorithms or stores yields one output row for each.
    joinSimc = hitProd.join(simcount, Seq("ParentId"), "left_outer")

    val totalBrickHit = hitProd.groupBy(STANDARD_COL_NAMES.BRICKID)
      .agg(sum("cAddtoBag").as("addtobag"), sum("cAddtoBagFromCloset").as("addtobagfromcloset"),
        sum("cAddtoCloset").as("addtocloset"), sum("cPageView").as("pageview"), count("ParentId").as("prodinteracted"))
    bbricprd = totalBrickHit.join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "inner")
  }

  def save(expTypes : Array[String]) = {
    // For example, both types together give the folder "PLPExperiment-ProductReco".
    val outputDir =  expTypes.mkString("-")
    // coalesce(1) writes each result as a single CSV part.
    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/AnalysisProductRecommendation/$outputDir/RecommendedProductMetrics", filProdSimp.coalesce(1))
    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/AnalysisProductRecommendation/$outputDir/ProductMetrics", joinSimc.coalesce(1))
    DFToCSV.putDF(s"/data/ecomm/ajio/processed/output/AnalysisProductRecommendation/$outputDir/BrickMetrics", bbricprd.coalesce(1))
  }

  /**
   * These parameterless versions do nothing; execute calls the versions that take an array.
   */
  def doTransformations(): Unit = {}

  def save(): Unit = {}

}
