package ai.couture.obelisk.commons.timeseries.operators

import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.{col, lag => lagOf}

object Difference {

  /** The column minus its value lag rows earlier in the same series; null for the first lag rows. */
  def apply(timeSeries: TimeSeries, column: String, lag: Int): Column =
    col(column) - lagOf(col(column), lag).over(timeSeries.getWindowSpec)
}
