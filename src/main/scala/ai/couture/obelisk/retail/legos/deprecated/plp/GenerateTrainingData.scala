/*
 * Builds a per-product training table for products that are live on a reference date, with one
 * column per earlier day holding a chosen sales feature. The object's vars carry state between
 * steps, so setArguments must run before load, load before doTransformations, and
 * doTransformations before save. load picks the reference date, finds the live product ids and
 * filters new-purchase checkout interactions. doTransformations left-joins each day's feature onto
 * those ids, and save writes the result as CSV.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

object GenerateTrainingData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var dailyCombinedMetrics:DataFrame = _
  var inventoryHistory:DataFrame = _
  var liveProductIds:DataFrame = _
  var interactionsDB:DataFrame = _
  var trainingDataDF:DataFrame = _

  var algoName:String = _
  var trainingFeatureName:String = _
  var outputDir:String = _
  var noOfTrainingDays:Int = _
  /**
   * Reference date for the run: the latest date in the daily metrics, unless testDate replaces it.
   */
  var actualCurrentDate:String = ""
  var testDate:String = ""

  var Y:DataFrame = _
  var idb:DataFrame = _

  override def setArguments(): Unit = {
    algoName = setArgument("algoName", "GLRGlobalPLP")
    noOfTrainingDays = setArgument("noOfTrainingDays", 3)
    trainingFeatureName = setArgument("trainingFeatureName", "BookedRevenue")
    testDate = setArgument("testDate","None")
    outputDir = setArgument("outputDir", "/data/ecomm/storefront/processed/TrainingData")
  }

  override def load(): Unit = {
    dailyCombinedMetrics = ParquetToDF.getDF(Constants.DAILY_COMBINED_METRICS_PATH)
    actualCurrentDate = dailyCombinedMetrics.agg(max(col(Constants.STANDARD_COL_NAMES.DATE))).first().get(0).toString
    // "None" is the sentinel meaning no override, so the data's own latest date stays in use.
    if(!testDate.equals("None")) { actualCurrentDate = testDate }
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID).where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(actualCurrentDate))
    val reqFlags: Array[String] = Array("Y")
    // A product counts as live if any of its inventory rows on the reference date has flag "Y".
    // For example, rows flagged N and Y map to 0 and 1, whose max gives livestatus 1.
    val liveStatusDF = inventoryHistory.withColumn("live_flag_value",
      when(col("article_live_flag")
        .isin(reqFlags: _*), 1).otherwise(0)).groupBy("productid")
      .agg(max(col("live_flag_value")).as("livestatus"))

    liveProductIds = liveStatusDF.where(col("livestatus") === 1).select("productid")
    // Keeps only rows strictly before the reference date, so feature days never include the
    // reference day itself.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH).filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
          && col("date").isNotNull
          && lower(col("event")).===("checkout")
          && col("purchase").===("New")
          && col("date") < actualCurrentDate
      )
  }

  override def doTransformations(): Unit = {
    val columnNames = collection.mutable.ArrayBuffer[String]()
    columnNames+= "productid"
    // The distinct live ids form the base, so each left join keeps exactly one row per live
    // product, even one with no sales.
    trainingDataDF = liveProductIds.select("productid").dropDuplicates()

    // one feature column per past day, named dminus<day><feature>
    for (i <- 1 to noOfTrainingDays) {
      // With noOfTrainingDays 3, this gives the dates 1, 2 and 3 days before the reference date,
      // producing the columns dminus1, dminus2 and dminus3 plus the feature name.
      val trainingDataForDate = DateTimeUtil.getOldDateFromHere(i,actualCurrentDate,"yyyy-MM-dd","yyyy-MM-dd")
      // This branch reads TotalPurchasesPerDay from the daily metrics and fills no nulls, so
      // products without a row for that day stay null. The other branches fill them with 0.
      if(trainingFeatureName == "UniqueUsersThatPurchased") {
        Y = dailyCombinedMetrics.where(col("productid").isNotNull
          && col("date").===(trainingDataForDate)).select("productid", "TotalPurchasesPerDay")
        Y = Y.withColumnRenamed("TotalPurchasesPerDay", "dminus" + i.toString + trainingFeatureName)
        trainingDataDF = trainingDataDF.join(Y, Seq("productid"), "left")
      }
      else if(trainingFeatureName == "QuantitySold") {
        idb = interactionsDB.filter(col("date").===(trainingDataForDate))
        idb = idb.groupBy(col("productid")).agg(sum(col("quantity")).as("dminus" + i.toString + trainingFeatureName))
        idb = idb.select("productid", "dminus" + i.toString + trainingFeatureName)
        trainingDataDF = trainingDataDF.join(idb, Seq("productid"), "left").na.fill(0, Array("dminus" + i.toString + trainingFeatureName))
      }
      else if(trainingFeatureName == "SimpleRevenue") {
        idb = interactionsDB.filter(col("date").===(trainingDataForDate))
        idb = idb.groupBy(col("productid")).agg(sum(col("quantity") * col("price")).as("dminus" + i.toString + trainingFeatureName))
        idb = idb.select("productid", "dminus" + i.toString + trainingFeatureName)
        trainingDataDF = trainingDataDF.join(idb, Seq("productid"), "left").na.fill(0, Array("dminus" + i.toString + trainingFeatureName))
      }
      else {
        // Any unrecognised feature name falls back to BookedRevenue. Reassigning the var makes the
        // column names and the output file name use BookedRevenue as well.
        trainingFeatureName = "BookedRevenue"
        idb = interactionsDB.filter(col("date").===(trainingDataForDate))
        idb = idb.groupBy(col("productid")).agg(sum(col("booked_rev")).as("dminus" + i.toString + trainingFeatureName))
        idb = idb.select("productid", "dminus" + i.toString + trainingFeatureName)
        trainingDataDF = trainingDataDF.join(idb, Seq("productid"), "left").na.fill(0, Array("dminus" + i.toString + trainingFeatureName))
      }
      columnNames += "dminus" + i.toString + trainingFeatureName

    }
    // Orders the output as productid followed by the day columns, nearest day first.
    trainingDataDF = trainingDataDF.select(columnNames.head, columnNames.tail: _*)
  }

  override def save(): Unit = {
    // A single partition gives one part file, inside a directory named after the feature under
    // outputDir/algoName. Overwrite mode replaces that directory's contents on each run.
    trainingDataDF.repartition(1).write.mode("overwrite").option("header", "true").csv(outputDir + "/" + algoName+"/"+trainingFeatureName+".csv")
  }
}
