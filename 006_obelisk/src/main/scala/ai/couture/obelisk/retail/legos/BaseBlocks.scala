package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.ApplicationArgs
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.log4j.Level
import org.apache.spark.sql.{DataFrame, functions}

trait BaseBlocks extends ArgumentsSetterUtils with BaseOperation{

  logManager.setLevel(Level.ERROR)

  var inputPath: String
  var outputPath: String

  val currDate: String = DateTimeUtil.getCurrentDate()
  var turnOnTesting = false
  val runType = "dev"
  implicit var taskConfigs: ApplicationArgs

  /**
   * Steps run in a fixed order: arguments, load, transform, optional test, save. If test() throws,
   * save() is never reached, so failed checks write no output.
   */
  def execute(taskConfigs: ApplicationArgs): Unit = {
    this.taskConfigs = taskConfigs
    try{
      // Only the exact string "true" turns testing on. A missing key, any other value, or an
      // exception while reading the arguments leaves it off.
      turnOnTesting = taskConfigs.methodArgsDict.getOrElse("test", "false") == "true"
    } catch {
      case ex: Exception =>
        turnOnTesting = false
    }
    setArguments()
    load()
    doTransformations()
    if(turnOnTesting){
      test()
    }
    save()
  }

  /**
   * Runs a list of testcases. Fails with a summary of all testcases if any testcase fails.
   */
  def runTestCases(testCases: Array[(Boolean, String)]): Unit = {
    val success = "Success: "
    val failure = "Failure: "
    var testCaseSummary = Array[String]()
    var failedCount = 0
    for( testCase <- testCases) {
      if(testCase._1){
        testCaseSummary :+= (success + testCase._2)
      }
      else{
        testCaseSummary :+= (failure + testCase._2)
        failedCount += 1
      }
    }
    // The message lists every case, passed and failed, prefixed "Success: " or "Failure: ". An
    // empty array passes.
    assert(failedCount == 0,s"$failedCount Testcases failed!\n" + testCaseSummary.mkString("\n"))
  }

  /**
   * Remove out of stock recommendation
   */
  def dropOutOfStockRecos(prodAttributes: DataFrame)(data: DataFrame): DataFrame = {

    val liveProducts = prodAttributes
      .transform(filterLiveProducts)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      .toDF("liveproductid")

    // The inner join drops rows whose similar item is not live or is null. Duplicate item ids
    // among live products duplicate rows. Broadcasting assumes the live list fits in executor
    // memory.
    data
      .join(
        functions.broadcast(liveProducts),
        data(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID) === liveProducts("liveproductid"),
        "inner"
      )
      .drop("liveproductid")
  }

  /**
   * Filters the live products from product attributes
   */
  def filterLiveProducts(df: DataFrame): DataFrame = {
    // Rows with a null livestatus are excluded along with non-live ones.
    df
      .filter(functions.col("livestatus") === 1)
  }

  /**
   * Removes the same article different options by comparing article ids of productId and similarItemId
   */
  def optionFilter(df: DataFrame): DataFrame = {
    // Article id is the text before the first "_". For example, "123_4" and "123_7" share article
    // "123", so the row is removed. Ids without "_" compare whole. A null on either side also
    // drops the row.
    df
      .filter(
        functions.split(functions.col(Constants.STANDARD_COL_NAMES.ITEM_ID), "_").getItem(0)
          =!=
          functions.split(functions.col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "_").getItem(0)
      )
  }

  /**
   * Bring back the structure of the dataframe to original format
   */
  def revertToOriginalColumnFormat(df: DataFrame): DataFrame = {

    // These two columns must be structs. ".*" lifts their fields to top level. A frame with no
    // columns fails on head.
    val columns = df.columns.map { column =>
      column match {
        case Constants.STANDARD_COL_NAMES.ITEM_ID => column + ".*"
        case Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY => column + ".*"
        case _ => column
      }
    }

    df.select(columns.head, columns.tail: _*)
  }
}
