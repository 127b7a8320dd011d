/*
 * Builds per-user purchase-history features for users in one premium cluster from click data, then
 * writes a labelled training set and an unlabelled test set as Parquet. setArguments fixes the
 * reference date and window size, load filters click rows to those users, doTransformations
 * derives date windows and features, and save writes both outputs, so the shared vars must be
 * filled in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.{GA_USER_CLICK_DATA, _}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked.HandPickedINIT
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object UserFeatures extends ArgumentsSetterUtils with BaseBlocks{
  var gadata:DataFrame = _
  var premium:DataFrame = _
  var outputtrain:DataFrame = _
  var outputtest:DataFrame = _
  var curdate : String = _
  var datestoconsider : Integer = _

  override def setArguments() = {
    curdate = setArgument("date", HdfsUtils.getObject(HandPickedINIT).toString)
    datestoconsider = setArgument("datesToConsider",120)
    // When the stored init value renders as "None", the current date is used instead.
    if (curdate == "None")curdate = currDate
  }

  override def load() = {
    // Distinct user ids keep the later join from multiplying click rows.
    premium = ParquetToDF.getDF(s"/data/ecomm/acmeshop/processed/segmentationFiles/PremiumClustering/${Constants.UserClusterMapping}")
      .filter(col("clusterid") === "cluster1" && col("Algorithm") === "PremiumClustering")
      .select(STANDARD_COL_NAMES.USERID)
      .distinct()

    gadata = ParquetToDF.getDF(GA_USER_CLICK_DATA)
      .join(premium, "userid")
  }

  override def doTransformations() = {

    // Training window: distinct dates at least 10 days before curdate, nearest first, capped at
    // datestoconsider dates; the gap keeps the label period out of the features.
    val datestrain = gadata.select("date").distinct()
      .withColumn("curdate",to_date(lit(curdate),"yyyy-MM-dd"))
      .withColumn("datediff",datediff(col("curdate"),col("date")))
      .filter(col("datediff") >= 10)
      .withColumn("rank",row_number().over(Window.orderBy("datediff")))
      .filter(col("rank") <= datestoconsider)

    // Test window starts at curdate itself (datediff 0) with the same cap.
    val datestest = gadata.select("date").distinct()
      .withColumn("curdate",to_date(lit(curdate),"yyyy-MM-dd"))
      .withColumn("datediff",datediff(col("curdate"),col("date")))
      .filter(col("datediff") >= 0)
      .withColumn("rank",row_number().over(Window.orderBy("datediff")))
      .filter(col("rank") <= datestoconsider)

    // Per user, first is the oldest checkout's day distance, last the newest, bought the count of
    // distinct checkout days; checkouts 30 and 12 days back give 30, 12, 2.
    val traincols = gadata.filter(col("CheckoutsPerDay") >0)
      .join(datestrain,"date")
      .groupBy("userid")
      .agg(max("datediff").as("first"),
        min("datediff").as("last"),
        countDistinct("datediff").as("bought")
      )

    val testcols = gadata.filter(col("CheckoutsPerDay") >0)
      .join(datestest,"date")
      .groupBy("userid")
      .agg(max("datediff").as("first"),
        min("datediff").as("last"),
        countDistinct("datediff").as("bought")
      )

    // users with a checkout in the last 10 days are labelled as buyers
    val trainbouhgt = gadata.withColumn("curdate",lit(curdate))
      .filter(col("CheckoutsPerDay") >0)
      .filter(datediff(col("curdate"),col("date")) < 10 && datediff(col("curdate"),col("date")) >= 0)
      .select("userid")
      .distinct()
      .withColumn("label",lit(1))

    // Only users with a checkout in the training window appear; those absent from trainbouhgt get
    // label 0.
    outputtrain = traincols.withColumn("features",array("first","last","bought"))
      .select("userid","features")
      .join(trainbouhgt,Seq("userid"),"left")
      .na.fill(0L,Seq("label"))

    outputtest = testcols.withColumn("features",array("first","last","bought"))
      .select("userid","features")

  }

  override def save() = {
    DFToParquet.putDF(setOutputPath("labelledtraininput","labelledtraininput"),outputtrain)
    DFToParquet.putDF(setOutputPath("labelledtestinput","labelledtestinput"),outputtest)
  }

}
