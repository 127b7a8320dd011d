/*
 * Works out the date windows for a demand-forecast run and writes them as a small two-column
 * parquet table. The prediction date comes from the `testDate` argument, or else from the HDFS
 * `date_folder` input. `setArguments` derives every date and the output path into shared mutable
 * fields. `doTransformations` and `save` then read those fields, so `setArguments` must run before
 * either of them.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getFutureMonthDateFromHere, getOldDateFromHere, getOldMonthDateFromHere}
import org.apache.spark.sql.{DataFrame, SparkSession}

object GetProductsNDaysLive extends ArgumentsSetterUtils with BaseBlocks {
  var inventoryHistory: DataFrame = _
  var productsNDaysLiveData: DataFrame = _
  var dateDf: DataFrame = _
  var productAttributes: DataFrame = _
  var dateForWhichPredictionsAreMade: String = _
  var sixMonthOldDate: String = _
  var oneMonthOldDate: String = _
  var xDateStart:String =_
  var xDateEnd:String =_
  var yDateStart:String =_
  var yDateEnd:String =_
  var tempDate:String = _
  var task: String = _
  var outputBasePath:String =_
  var runDate:String = _
  var level:String = _
  var levelID:String = _
  var isDev: Boolean= _
  val spark: SparkSession = SparkConfig.getSparkSession

  import spark.implicits._

  override def setArguments(): Unit = {
    task = setArgument("task", "test")(implicitly, taskConfigs)
    isDev = setArgument("isDev",false)(implicitly, taskConfigs)
    val name = "date_folder"
    dateForWhichPredictionsAreMade = setArgument("testDate",HdfsUtils.getObject(setInputPath(name, taskConfigs)).toString)(implicitly, taskConfigs);
    level = setArgument("level","sku")(implicitly, taskConfigs)
    // Any level other than "sku" or "product" throws a MatchError here, before any dates are
    // computed.
    levelID =  level  match{
      case "sku" => STANDARD_COL_NAMES.PRODUCTSKU
      case "product" => STANDARD_COL_NAMES.PRODUCTID
      }
    // For a prediction day D, runDate is D minus one day, and oneMonthOldDate is one month before
    // runDate.
    runDate = getOldDateFromHere(1,dateForWhichPredictionsAreMade,"yyyy-MM-dd","yyyy-MM-dd")
    oneMonthOldDate = getOldMonthDateFromHere(1,runDate,"yyyy-MM-dd","yyyy-MM-dd")

    // Training takes the month that ends at runDate as the target window and the preceding twelve
    // months as features. So x runs from D minus 13 months to runDate minus 1 month, and y from D
    // minus 1 month to runDate.
    if(task.toLowerCase == "train")
    {
      xDateEnd = getOldMonthDateFromHere(1,runDate,"yyyy-MM-dd","yyyy-MM-dd")
      xDateStart = getOldMonthDateFromHere(13,dateForWhichPredictionsAreMade,"yyyy-MM-dd","yyyy-MM-dd")
      yDateEnd = runDate
      yDateStart = getOldMonthDateFromHere(1,dateForWhichPredictionsAreMade,"yyyy-MM-dd","yyyy-MM-dd")
    }
    else{
      // For testing, x spans from D minus 12 months to D minus 2 days.
      xDateEnd = getOldDateFromHere(1,runDate,"yyyy-MM-dd","yyyy-MM-dd")
      xDateStart = getOldMonthDateFromHere(12,dateForWhichPredictionsAreMade,"yyyy-MM-dd","yyyy-MM-dd")
      // In dev mode there is no future window to compare against, so both y bounds hold the
      // literal string "None".
      if(isDev)
      {
        yDateEnd = "None"
        yDateStart = "None"
      }
      else {
        // The y window is the month starting at D: from D up to one day before D plus one month.
        val yTemp = getFutureMonthDateFromHere(1,dateForWhichPredictionsAreMade,"yyyy-MM-dd","yyyy-MM-dd")
        yDateEnd = getOldDateFromHere(1,yTemp,"yyyy-MM-dd","yyyy-MM-dd")
        yDateStart = dateForWhichPredictionsAreMade
      }
    }

    // Starts with the test folder and switches to livetrain only for training; stripSuffix
    // prevents a double slash.
    outputBasePath = taskConfigs.outputBaseDirPath.stripSuffix("/") + "/livetest"
    if(task.toLowerCase == "train")
      {
        outputBasePath = taskConfigs.outputBaseDirPath.stripSuffix("/") + "/livetrain"
      }

  }

  override def load(): Unit = {

  }

  override def doTransformations(): Unit = {


    val datesSeq = Seq(("dateForWhichPredictionsAreMade" , dateForWhichPredictionsAreMade), ("xDateStart" , xDateStart ), ("xDateEnd",xDateEnd), ("yDateStart", yDateStart), ("yDateEnd",yDateEnd))

    // Each row pairs a field name in "description" with its date string in "values".
    dateDf = datesSeq.toDF("description" , "values")


  }

  override def save(): Unit = {
    DFToParquet.putDF(s"$outputBasePath/dateDf", dateDf)

  }
}
