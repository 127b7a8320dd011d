/*
 * Selects up to 10,000 premium users expected to buy again soon and writes their ids as one CSV.
 * setArguments must run first, because load stamps each click row with the chosen run date.
 * doTransformations then reads the loaded frames and fills output, which save writes. The steps
 * share state only through the object's vars.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants.{GA_USER_CLICK_DATA, UserClusterMapping}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked.HandPickedINIT
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object FindTopTenUser extends ArgumentsSetterUtils with BaseBlocks {
  var gadata: DataFrame = _
  var premium: DataFrame = _
  var output: DataFrame = _
  var date: String = _
  override def setArguments(): Unit = {
    date = setArgument("date", HdfsUtils.getObject(HandPickedINIT).toString)
    // A date that reads as the text None counts as not given, so the current date is used.
    if (date == "None") {
      date = currDate
    }
  }

  override def load(): Unit = {
    gadata = ParquetToDF.getDF(GA_USER_CLICK_DATA)
      .withColumn("curdate", lit(date))
    premium = ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/PremiumClustering/$UserClusterMapping")
      .filter(col("Algorithm") === "PremiumClustering")
  }

  override def doTransformations(): Unit = {
    val data = gadata.filter(col("date") <= col("curdate") && col("CheckoutsPerDay") > 0)
    val premiumusers = premium.filter(col("clusterid") === "cluster1").select("userid").distinct()
    // For each premium user, valid counts the distinct purchase days up to the run date, and first
    // and last are the earliest and latest of those days.
    val neededdata = data.join(premiumusers, "userid").groupBy("userid", "curdate").
      agg(min("date").as("first"), max("date").as("last"), countDistinct("date").as("valid"))
    // Average days between purchases, used to estimate the next purchase date
    val nextpurcahse = neededdata.filter(col("valid") > 1).withColumn("cycle", datediff(col("last"), col("first")) / (col("valid") - lit(1)))
      .withColumn("nextpurchase", expr("date_add(to_date(last,'yyyy-MM-dd'),cast(cycle as int ) )"))
    // Users with more purchase days rank first, and row_number breaks ties in no fixed order.
    val ranking = Window.orderBy(col("valid").desc)
    // Example: 20 days between first and last over 5 purchase days gives a cycle of 5, so
    // nextpurchase is last plus 5. The user is kept when that day falls between 3 days before and
    // 10 days after the run date.
    var topusers = nextpurcahse.filter(datediff(col("nextpurchase"), col("curdate")) >= lit(-3) && datediff(col("nextpurchase"), col("curdate")) <= 10 && col("cycle") <= 21)
    topusers = topusers.withColumn("rank", row_number().over(ranking)).filter(col("rank") <= 10000).select("userid").distinct()
    output = topusers
  }

  override def save(): Unit = {
    // repartition(1) writes the CSV as a single file.
    DFToCSV.putDF(setOutputPath("topuserlist", "topuserlist", taskConfigs), output.repartition(1))
  }

}
