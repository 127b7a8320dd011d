/*
 * Measures how clicks on the "similar items" widget relate to differences in discount, price and
 * brick between the clicked product and the product page viewed just before it. load fills the
 * shared vars with a week of click-stream events and a product-to-brick mapping. doTransformations
 * tags each widget click, joins the tags back onto that session's events, and aggregates them per
 * date and brick into finalData. save writes finalData out. The three methods must run in that
 * order, because each reads vars the previous one assigned, and those vars stay null until then.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{DateTimeUtil, TrailRunUtil}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.collection.mutable.ListBuffer

object AnalysePromotionImpact extends BaseUseCases {

  val currHour = DateTimeUtil.getCurrentDate("HH").toInt
  println("current hour is: " + currHour)

  var clickStream : sql.DataFrame = _
  var prodAttributes : sql.DataFrame = _
  var brickDetails : sql.DataFrame = _
  var finalData : sql.DataFrame = _
  var promotionData : sql.DataFrame = _
  var priceData : sql.DataFrame = _
  var crossellData : sql.DataFrame = _

  /**
   * Both bounds are fixed once, when the object is first initialised, and the between filter in
   * load includes both of them.
   */
  val endDateOfWeek = DateTimeUtil.getOldDate(1)
  val beginDateOfWeek = DateTimeUtil.getOldDate(7)

  /*
  Load the required data
  Start the spark session
   */
  def load() {
    implicit val spark: SparkSession = SparkConfig.getSparkSession()
    val pl: ListBuffer[String] = new ListBuffer[String]

    pl += "/data/ecomm/shopmart/processed/raw/stream/android/event/*"
    pl += "/data/ecomm/shopmart/processed/raw/stream/ios/event/*"
    pl += "/data/ecomm/shopmart/processed/raw/stream/web/event/*"
    // The validator runs on the three platform directories, then again on globs one level deeper
    // built from its result; the final list is passed to parquet as varargs.
    val clickStreamDataPath = TrailRunUtil.pathValidator(TrailRunUtil.pathValidator(pl).map(_ + "/*").to[ListBuffer])

    val schemaEvent = HdfsUtils.getObject("/data/ecomm/shopmart/metadata/schema/Event").asInstanceOf[sql.types.StructType]
    // The timestamp is in milliseconds, hence the division by 1000. The derived date only serves
    // the week filter and is dropped here; doTransformations derives it again.
    clickStream = spark.read.schema(schemaEvent).parquet(clickStreamDataPath: _*)
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, from_unixtime(col(Constants.STANDARD_COL_NAMES.TIMESTAMP) / 1000, "yyyy-MM-dd"))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) between(beginDateOfWeek, endDateOfWeek))
      .drop(Constants.STANDARD_COL_NAMES.DATE)

    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID)

    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.BRICKNAME)
      .persist()
  }

  /*
  Get all the add to bag events and page views of similar-item clicks
  Tag them by discount, price and brick change against the parent product
  Aggregate per date and brick and join them to get the final data
   */

  def doTransformations(){
    // This keeps every event type, not only product views, so AddToBag events can be matched back
    // later in csJoined.
    val completeACs = clickStream.select(Constants.STANDARD_COL_NAMES.EVENT,"pageid","pagetype",Constants.STANDARD_COL_NAMES.SESSIONID,Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.TIMESTAMP,"widgetid","widgetname","discount","price")
      .withColumn(Constants.STANDARD_COL_NAMES.DATE, from_unixtime(col(Constants.STANDARD_COL_NAMES.TIMESTAMP) / 1000, "yyyy-MM-dd"))

    // Within one user, session and day, lag over this window returns the value from the
    // immediately earlier row by timestamp.
    val w1 = Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.SESSIONID,Constants.STANDARD_COL_NAMES.DATE).orderBy(Constants.STANDARD_COL_NAMES.TIMESTAMP)

    // Filtering to product pages before lag makes the parent the previous product page viewed. A
    // discount of "30%" gives 30, and an amount of 200 on price 1000 gives floor(200*100/1000) =
    // 20. The first product view has a null parentid, so the =!= test drops it. The inner joins
    // drop any product or parent without a brick.
    val addParent = completeACs
      .filter(col("pagetype") === "Product")
      .withColumn("discountpercent",when(col("discount").isNull or col("discount") === "",0).otherwise(when(col("discount").contains("%"),split(col("discount"),"%").getItem(0).cast(sql.types.IntegerType)).otherwise(floor(col("discount") * 100/col("price")))))
      .withColumn("parentid",lag(col("pageid"),1).over(w1))
      .withColumn("pdiscountpercent",lag(col("discountpercent"),1).over(w1))
      .withColumn("price",col("price").cast(sql.types.IntegerType))
      .withColumn("pprice",lag(col("price"),1).over(w1))
      .withColumnRenamed("pageid",Constants.STANDARD_COL_NAMES.PRODUCTID)
      .filter(col("widgetid") === "similar items")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID,"parentid","discountpercent","pdiscountpercent","sessionid","userid","timestamp",Constants.STANDARD_COL_NAMES.DATE,"pprice","price")
      .filter(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull and (col(Constants.STANDARD_COL_NAMES.PRODUCTID) =!= col("parentid")))
      .join(broadcast(prodAttributes.select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).as("parentid"),col(Constants.STANDARD_COL_NAMES.BRICKID).as("pbrickid"))),Seq("parentid"),"inner")
      .join(broadcast(prodAttributes),Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"inner")
      .persist()
      .na.fill(0,Seq("discountpercent","pdiscountpercent","price","pprice"))

    // For example, parent discount 20 and child 30 gives promotionhighclicks, while any parent
    // discount of 0 (including a filled null) gives Nonpromotionclicks. Parent price 1200 against
    // child 999 gives lowpriceclicks.
    val addEvents = addParent.withColumn("discountpromotion",when(col("pdiscountpercent") === 0,"Nonpromotionclicks")
      .otherwise(when(col("pdiscountpercent") < col("discountpercent"),lit("promotionhighclicks"))
        .otherwise(when(col("pdiscountpercent") === col("discountpercent"),lit("promotionsameclicks"))
          .otherwise(lit("promotiondownclicks")))))
      .withColumn("pricepromotion",when(col("pprice") > col("price"),lit("lowpriceclicks"))
        .otherwise(when(col("pprice") < col("price"),lit("highpriceclicks"))
          .otherwise(lit("samepriceclicks"))))
      .withColumn("crossellpromotion",when(col("pbrickid") =!= col(Constants.STANDARD_COL_NAMES.BRICKID),lit("crossell"))
        .otherwise(lit("samebrick")))

    // Joins the tags onto every event for that product in the same user, session and date. The
    // overlapping price, timestamp and discount columns are dropped first so the join output has
    // no duplicate names.
    val csJoined = completeACs.withColumnRenamed("pageid",Constants.STANDARD_COL_NAMES.PRODUCTID)
      .join(addEvents.drop("discountpercent","pdiscountpercent",Constants.STANDARD_COL_NAMES.TIMESTAMP,"pprice","price"),Seq(Constants.STANDARD_COL_NAMES.USERID,Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.SESSIONID))
      .persist()

    // count over when counts only non-null values, so promotionATB is the number of AddToBag rows.
    // promotionpageview counts distinct products, not views.
    promotionData = csJoined.groupBy(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.BRICKID,"discountpromotion")
      .agg(count(when(col("event") === "AddToBag",1)).as("promotionATB"),countDistinct(col(Constants.STANDARD_COL_NAMES.PRODUCTID)).as("promotionpageview"))

    priceData = csJoined.groupBy(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.BRICKID,"pricepromotion")
      .agg(count(when(col("event") === "AddToBag",1)).as("priceATB"),countDistinct(col(Constants.STANDARD_COL_NAMES.PRODUCTID)).as("pricepageview"))

    crossellData = csJoined.groupBy(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.BRICKID,"crossellpromotion")
      .agg(count(when(col("event") === "AddToBag",1)).as("crossellATB"),countDistinct(col(Constants.STANDARD_COL_NAMES.PRODUCTID)).as("crossellpageview"))

    // Each side holds one row per tag for a date and brick, so the joins produce every
    // combination. For example, 2 discount tags × 3 price tags × 2 brick tags gives 12 rows.
    finalData = promotionData.join(priceData,Seq(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.BRICKID),"left")
      .join(crossellData,Seq(Constants.STANDARD_COL_NAMES.DATE,Constants.STANDARD_COL_NAMES.BRICKID),"left")
  }

  // Save data to hdfs
  def save(): Unit = {
    // coalesce(1) reduces the output to one partition, so the folder named after endDateOfWeek
    // gets a single CSV part file.
    DFToCSV.putDF("/data/ecomm/shopmart/processed/output/promotionImpactInRecommendation/" +endDateOfWeek, finalData.coalesce(1))
  }
}
