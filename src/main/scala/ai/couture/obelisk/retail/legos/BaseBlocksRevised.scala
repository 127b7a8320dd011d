/*
 * Gives Spark jobs a fixed run order and shared DataFrame filters for recommendation output.
 * execute stores the task arguments, then calls setArguments, load, doTransformations and save in
 * that order. The steps in between can chain dropOutOfStockRecos, optionFilter and
 * revertToOriginalColumnFormat through transform.
 */
package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.{DataFrame, functions}

trait BaseBlocksRevised extends ArgumentsSetterUtils with BaseOperationRevised {

  val turnOnTesting = false
  var currDate: String = DateTimeUtil.getCurrentDate()
  val runType = "dev"
  val ALGORITHM = "Algorithm"
  val RECPRODUCTID = "recommendedproductid"
  val RECSCORE = "recommendationscore"
  val ARTICLELIVEFLAG = "article_live_flag"
  val PURCHASES = "purchases"
  val PROBABILITY = "probability"
  val DISSIMILARITY_SCORE= "dissimilarityscore"
  /**
   * Null until execute assigns it, so code reading it before execute sees null.
   */
  implicit var taskConfigs: ApplicationArgs = _

  def execute(taskConfigs: ApplicationArgs): Unit = {
    // Assigned before setArguments so that every later step reads these arguments.
    this.taskConfigs = taskConfigs
    setArguments()
    load()
    doTransformations()
    save()
  }

  /**
   * Remove out of stock recommendation
   */
  def dropOutOfStockRecos(prodAttributes: DataFrame)(data: DataFrame): DataFrame = {

    // Keeps only the ITEM_ID values with livestatus 1, renamed so they don't clash with the
    // columns of data.
    val liveProducts = prodAttributes
      .transform(filterLiveProducts)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      .toDF("liveproductid")

    // The inner join drops rows whose SIMILAR_ITEM_ID is not live. An id listed twice among the
    // live products duplicates the row.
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
    df
      .filter(functions.col("livestatus") === 1)
  }

  /**
   * Removes the same article different options by comparing article ids of productId and similarItemId
   */
  def optionFilter(df: DataFrame): DataFrame = {
    // "A12_red" against "A12_blue" gives "A12" on both sides, so that row is dropped. A null id
    // also drops the row.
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

    var df1 = df
    // Each rename runs only when its column exists; otherwise the frame passes through unchanged.
    if(df1.columns.contains(Constants.STANDARD_COL_NAMES.ITEM_ID)) {
      df1 = df1.withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
    }
    if(df1.columns.contains(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)) {
      df1 = df1.withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKID)
    }
    df1
  }
}
