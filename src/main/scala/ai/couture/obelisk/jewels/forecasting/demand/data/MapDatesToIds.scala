/*
 * Builds a table of dates between the configured start and end dates, tags each date with its ISO
 * week, ISO week-based year and month, and writes it as parquet. Arguments are read and checked
 * first, loading does nothing, and the transformation fills a shared field that save then writes,
 * so save must run after doTransformations.
 */
package ai.couture.obelisk.jewels.forecasting.demand.data

import ai.couture.obelisk.Utils
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, date_part, lit, month, weekofyear}
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.jewels.Utils.setTempDir

object MapDatesToIds extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = setTempDir(this.getClass)

  /**
   * Null until doTransformations assigns it.
   */
  private var dateIds: DataFrame = _
  private var startDate: String = _
  private var endDate: String = _
  private var frequency: Int = _ // in seconds
  private var groupEveryNIndices: Int = _

  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "")
    endDate = setArgument("end_date", "")
    // Defaults to one day: 60 * 60 * 24 = 86400 seconds.
    frequency = setArgument("frequency", 60 * 60 * 24)
    groupEveryNIndices = setArgument("group_every_n_indices", 7)

    // Both dates default to empty, so leaving either unset fails here.
    require(startDate.nonEmpty && endDate.nonEmpty)
    require(startDate <= endDate) // works as long as it's the same format : yyyyMMdd
  }

  def load(): Unit = {}

  def doTransformations(): Unit = {
    // weekofyear uses ISO weeks and year is the ISO week-based year, so an early-January date in
    // week 52 or 53 keeps the previous year.
    dateIds = Utils.generateAndGroupTimeSeries(
      startDate = startDate,
      endDate = endDate,
      frequency = frequency,
      groupEveryNIndices = groupEveryNIndices)
      .withColumn(WEEK_OF_YEAR, weekofyear(col(DATE)))
      .withColumn(YEAR, date_part(lit("YEAROFWEEK"), col(DATE)))
      .withColumn(MONTH, month(col(DATE)))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("date_ids", "DateIds"), dateIds)
    // The temp directory is deleted only after the parquet write returns.
    HdfsUtils.delete(tempDir)
  }

}
