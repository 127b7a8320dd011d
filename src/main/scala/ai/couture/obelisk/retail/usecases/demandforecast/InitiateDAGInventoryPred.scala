/*
 * Writes the day after the run date to the "dateFolder" output path; setArguments must run before
 * doTransformations, which must run before save, since each step reads the field the previous one
 * set.
 */
package ai.couture.obelisk.retail.usecases.demandforecast

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}

object InitiateDAGInventoryPred extends ArgumentsSetterUtils with BaseBlocks {
  def load(): Unit = {

  }

  var runDate: String = _
  var dateForWhichPredictionsAreMade: String = _

  override def setArguments(): Unit = {
    runDate = setArgument("run_date", currDate, args = taskConfigs)
    // A run date of "None" means the current date is used
    if (runDate == "None") {
      runDate = currDate
    }
  }

  def doTransformations(): Unit = {
    // Adds one day, keeping the yyyy-MM-dd format for both input and output.
    dateForWhichPredictionsAreMade = DateTimeUtil.getFutureDateFromHere(1, runDate, "yyyy-MM-dd", "yyyy-MM-dd")
  }

  def save(): Unit = {
    // Overwrite replaces any earlier value, so a rerun keeps only the latest date.
    HdfsUtils.writeObject(
      dateForWhichPredictionsAreMade,
      setOutputPath("dateFolder", "dateFolder", taskConfigs),
      overwrite = true
    )
  }
}
