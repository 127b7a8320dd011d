/*
 * Builds a table of the product ids that are live on a test date and on the day before, each
 * paired with its brick id. setArguments sets the dates and output path, load reads product
 * attributes and starts an empty result, doTransformations fills the result, and save writes it.
 * These methods share state through the object's vars, so setArguments and load must run before
 * doTransformations, and save must run last.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.PRODUCTS_PATH
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}

object GetLiveProducts extends ArgumentsSetterUtils with BaseBlocksRevised {
  val spark = SparkConfig.getSparkSession()

  import spark.implicits._

  var liveProdBrick: DataFrame = _
  var temp: DataFrame = _
  var productAttributes: DataFrame = _
  var startDate: String = _
  var predictionDate: String = _
  var testDate: String = _
  var liveProdBrickPath: String = _

  def load(): Unit = {
    // The empty frame has the same two string columns, in the same order, as each day's frame, so
    // the positional union in doTransformations lines up.
    liveProdBrick = Seq.empty[(String, String)].toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)
    productAttributes = getDF(PRODUCTS_PATH)
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID)
      .na.drop()
      .distinct()
  }

  def setArguments(): Unit = {
    liveProdBrickPath = setOutputPath("liveProdBrick", "liveProductsBricks", taskConfigs)
    testDate = setArgument("testDate", currDate)
    // predictionDate is the day one day before testDate, in the same yyyy-MM-dd format.
    predictionDate = getOldDateFromHere(1, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    startDate = getOldDateFromHere(2, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
  }

  def doTransformations(): Unit = {
    for (i <- Array(predictionDate, testDate)) {
      // Prefer the T19 inventory snapshot of the day, else fall back to T20
      if (HdfsUtils.existPath(s"${Constants.INVENTORY_HISTORY_PATH}/$i" + "T19"))
        temp = getDF(s"${Constants.INVENTORY_HISTORY_PATH}/$i" + "T19")
          .filter(col("article_live_flag")==="Y")
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
          .na.drop()
          .distinct()
      else
        temp = getDF(s"${Constants.INVENTORY_HISTORY_PATH}/$i" + "T20")
          .filter(col("article_live_flag")==="Y")
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
          .na.drop()
          .distinct()
      // Tags each row with its day. This keeps productId first and date second, matching the order
      // the union needs.
      temp = temp.withColumn(Constants.STANDARD_COL_NAMES.DATE, lit(i))
      liveProdBrick = liveProdBrick.union(temp)
    }
    // The inner join drops live products that have no brick id. A product with two distinct brick
    // ids gets two rows per day.
    liveProdBrick = liveProdBrick.join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
  }

  def save(): Unit = {
    // Writes one partition per day value, so there are two date partitions.
    putDF(liveProdBrickPath, liveProdBrick, partitionColumn = Constants.STANDARD_COL_NAMES.DATE)
  }
}
