/*
 * Reads one week's Parquet snapshot of predicted brick attribute trendiness, expands its per-week
 * parallel arrays into one row per week, and writes the result as a single semicolon-delimited
 * CSV. The two vars hold state between steps, so load, doTransformations and save must run in that
 * order. The input folder is chosen by a week-year string computed once, when the object is first
 * initialised.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, explode, udf}

object ReformatBrickAttrTrendiness extends BaseUseCases{

  /**
   * Fixed at object initialisation, so a process that keeps running past a week boundary still
   * reads the earlier week's folder.
   */
  val currentWeekYear = getWeekOftheYear(LocalDate.now())
  var attributeWeeklyInfo : DataFrame = _
  var attributeWeeklyInfoReformated : DataFrame = _


  def load() : Unit = {
    attributeWeeklyInfo = ParquetToDF.getDF("/data/ecomm/shopco/processed/PredictedBrickAttributeTrendinessForAnalysis/"+currentWeekYear)
                            .withColumnRenamed("week","weekForPrediction")
                            .withColumnRenamed("attributeTrendinessOftheWeekNotNormalized","predictedTrendiness")

  }

  def doTransformations() : Unit = {

    // Zip returns Scala tuples, which Spark stores as structs with fields _1 to _5; explode gives
    // one row per tuple and drops rows whose array is null or empty.
    attributeWeeklyInfoReformated = attributeWeeklyInfo.withColumn("flattenedArr",Zip()(col("weeksList"),col("salesWeekWise"),col("loesssmoothenedSales"),
      col("smoothenedSales"),col("attributeTrendiness"))).drop("weeksList","salesWeekWise","loesssmoothenedSales","smoothenedSales","attributeTrendiness",
      "smoothenedSalesAndTrendiness","totalPredictedSales").withColumn("temp",explode(col("flattenedArr")))
      .withColumn("week",col("temp._1")).withColumn("sale",col("temp._2"))
      .withColumn("loessSmoothenedSale",col("temp._3")).withColumn("smoothenedSale",col("temp._4"))
      .withColumn("attributeTrendiness",col("temp._5")).drop("temp","flattenedArr")

      // coalesce(1) gives a single sorted output file.
      attributeWeeklyInfoReformated = attributeWeeklyInfoReformated.sort(Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME,Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE,"week").coalesce(1)

  }

  // Combines the per-week arrays into one array of (week, sale, loess sale, smoothened sale, trendiness) tuples
  def Zip() : UserDefinedFunction = udf((weeks : Seq[String], sales : Seq[Double],loesssmoothenedSales : Seq[Double],
                                         smoothenedSales : Seq[Double],attributeTrendiness : Seq[Double])  => {

    // zip stops at the shortest array, so 10 weeks and 9 sales yield 9 tuples.
    val zippedArr = weeks zip sales zip loesssmoothenedSales zip smoothenedSales zip attributeTrendiness

    // Chained zips nest as ((((week, sale), loess), smoothened), trendiness), so this unpacks them
    // into flat 5-tuples.
    val flattenedArr  = zippedArr.map(x => (x._1._1._1._1,x._1._1._1._2,x._1._1._2,x._1._2,x._2) )

    flattenedArr

  })

  def save() : Unit = {

    DFToCSV.putDF("/data/ecomm/shopco/processed/output/plp/AttributeTrendinessForDashBoard",attributeWeeklyInfoReformated
    , delimiter = ";")

  }

  private def getWeekOftheYear(date : LocalDate) : String = {

    // Week rules come from the default locale, so the same date can get a different week number on
    // a machine with a different locale.
    val weekFields = WeekFields.of(Locale.getDefault)

    var weekOftheYear = date.get(weekFields.weekOfWeekBasedYear).toString
    if(weekOftheYear.length == 1){
      weekOftheYear = "0"+weekOftheYear
    }

    // Takes the week-based year rather than the calendar year, so a late-December date counted as
    // week 1 gets the following year, matching its week number.
    val Year = date.get(weekFields.weekBasedYear).toString

    val week_year = Year+"_"+weekOftheYear

    week_year
  }

}
