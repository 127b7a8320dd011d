/*
 * Writes a one-row CSV whose usedate column holds the day after a reference date; setArguments
 * must run before doTransformations, which builds the DataFrame that save writes.
 */
package ai.couture.obelisk.retail.legos.widgets.platformlevelwidgets

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

object WriteCurrDate extends ArgumentsSetterUtils with BaseBlocks {

  // Variable Declaration Section
  var dateDf: DataFrame = _
  var currentDate: String = _
  var dateWhenWidgetOutputIsShown: String = _
  val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  override def setArguments(): Unit = {
    this.currentDate = setArgument("date", "None", args = this.taskConfigs)
  }

  override def load(): Unit = {}

  override def doTransformations(): Unit = {
    // No date configured: today's date becomes the reference, in yyyy-MM-dd form.
    if(this.currentDate == "None") {
      this.currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd")
      this.dateWhenWidgetOutputIsShown = DateTimeUtil.getFutureDateFromHere(1, this.currentDate, "yyyy-MM-dd", "yyyy-MM-dd")
    } else{
      // A configured date must already be yyyy-MM-dd, the pattern used to parse it.
      this.dateWhenWidgetOutputIsShown = DateTimeUtil.getFutureDateFromHere(1, this.currentDate, "yyyy-MM-dd", "yyyy-MM-dd")
    }
    this.dateDf = Seq(this.dateWhenWidgetOutputIsShown).toDF("usedate")
  }

  override def save(): Unit = {
      // Written under the curr_date / dateDF output path taken from the task config.
      DFToCSV.putDF(this.setOutputPath("curr_date", "dateDF", this.taskConfigs), this.dateDf)
  }

}
