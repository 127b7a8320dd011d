package ai.couture.obelisk.commons.timeseries

import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions.col

/**
 * The settings of a time series held in a DataFrame: the column that orders it, the columns that
 * part it into separate series, and its principal period (in rows, e.g. 12 for monthly data).
 */
case class TimeSeriesConfig(timeColumn: String, groupColumns: Seq[String], principalPeriod: Int)

class TimeSeries(config: TimeSeriesConfig) extends Serializable {

  def getConfig: TimeSeriesConfig = config

  /** Each series' rows, in time order. */
  def getWindowSpec: WindowSpec = Window.partitionBy(config.groupColumns.map(col): _*).orderBy(col(config.timeColumn))
}
