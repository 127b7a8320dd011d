package ai.couture.obelisk.retail.usecases

import org.apache.log4j.{Level, LogManager}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.{DataFrame, functions}

trait BaseUseCases extends BaseOperation {
  val logManager = LogManager.getRootLogger
  // Sets the root logger, so loggers without their own level report only errors.
  logManager.setLevel(Level.ERROR)

  /** Input path for the dataframe */

  var inputPath: String = _
  var outputPath: String = _

  val currDate = DateTimeUtil.getCurrentDate()

  /**
   * Needs the input path then the output path; with fewer arguments, args(1) throws before load
   * runs.
   */
  override def execute(args: Array[String]): Unit = {

    inputPath = args(0)
    outputPath = args(1)
    load()
    doTransformations()
    save()
  }

  def filterLiveProducts(df: DataFrame): DataFrame = {
    df.filter(functions.col("livestatus") === 1)
  }

  /**
   * Drops pairs whose ids share the part before the first underscore, e.g. 12_a and 12_b; rows
   * with null ids are dropped too.
   */
  def optionFilter(df: DataFrame): DataFrame = {
    /**
     *
     * @param df
     * It takes productid and similarproductid as input and split on "_" and take out the style
     * id of both the columns and then filter out records having same values in both columns
     */
    df.filter(functions.split(functions.col(STANDARD_COL_NAMES.PRODUCTID), "_").getItem(0) =!= functions.split(functions.col(STANDARD_COL_NAMES.SIMILARPRODUCTID), "_").getItem(0))
  }

  def replaceNull(value: Double, cols: Seq[String])(df: DataFrame): DataFrame = {
    df.na.fill(value, cols)
  }

}
