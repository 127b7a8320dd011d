/*
 * Turns processed daily GA metrics into monthly totals per item and similar-group level. load
 * reads the day-to-month map, the daily GA data and a product option mapper limited to the brick
 * ids, so setArguments must run first; doTransformations then joins the group level onto each GA
 * row and sums every metric by month; save writes the results and clears the temporary directory.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, ITEM_ID, ITEM_SKU_ID, PRODUCTID, PRODUCTSKU, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.DoubleType

object GenerateHistoricalGAData extends ArgumentsSetterUtils with BaseBlocks {

  /**
    * DataFrames
    */
  var daysToMonthMap, processedGAData, monthlyGA, productAttributes, productOptionMapper: DataFrame = _

  /**
    * List of arguments
    */

  var numMonths: Int = _
  private var gaAttributes: Array[String] = _
  var level: String = _
  var brickIdList: Array[String] = _

  /**
    * Temp Directory
    */

  val tempDir: String = Utils.setTempDir(this.getClass)

  /**
    * Function to set args
    */

  override def setArguments(): Unit = {
    numMonths = setArgument("numMonths", default = 15)
    gaAttributes = setArgument("gaAttributes", default = Array[String](
      "PLPViewsPerDay", "PLPClicksPerDay",
      "PDPCountPerDay", "TotalAddToCartPerDay"))
    level = setArgument("level", default = PRODUCTID)
    brickIdList = setArgument("brick_id_list", default = Array[String](""))
  }

  /**
    * Function to Read Input
    */

  override def load(): Unit = {
    daysToMonthMap = ParquetToDF.getDF(setInputPath("daysToMonthMap"))
    processedGAData = ParquetToDF.getDF(setInputPath("ProcessedGAData"))
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper"))
      .select(col(ITEM_ID).as(PRODUCTID), col(ITEM_SKU_ID).as(PRODUCTSKU), col(SIMILAR_GROUP_LEVEL))
      .filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
  }

  /**
    * Function to perform Transformations
    */

  override def doTransformations(): Unit = {

    // Any level other than PRODUCTID or PRODUCTSKU matches no case and throws a MatchError.
    processedGAData = level match {
      case PRODUCTID => {
        // Keeping the first group per product leaves one mapper row per product, so the inner join
        // keeps one row per GA row; the mapper is persisted under tempDir.
        processedGAData.join(productOptionMapper.groupBy(PRODUCTID)
          .agg(org.apache.spark.sql.functions.first(SIMILAR_GROUP_LEVEL).as(SIMILAR_GROUP_LEVEL)).
          transform(DataFrameUtil.persistToHDFS(tempDir + "prodBrickMapper", _)), Seq(PRODUCTID), "inner")
      }

      case PRODUCTSKU => {
        // Each product's GA row is copied to every SKU of that product, and PRODUCTSKU then
        // becomes the key.
        processedGAData.join(productOptionMapper, Seq(PRODUCTID), "inner")
          .drop(PRODUCTID)
      }
    }

    // Builds one summed Double column per metric, keeping its name; agg needs the head and tail
    // split.
    val aggExprs = (gaAttributes) map { att =>
      (
        sum(att).cast(DoubleType).as(att))
    }
    // The inner join drops days missing from the map; with numMonths 15, only rows with
    // monthsInHis from 15 down are kept.
    monthlyGA = processedGAData
      .join(daysToMonthMap, Seq(DATE))
      .filter(col("monthsInHis") <= numMonths)
      .groupBy(level, SIMILAR_GROUP_LEVEL, "month", "monthsInHis").agg(aggExprs.head, aggExprs.tail: _*)
  }

  /**
    * Function to write output
    */

  override def save(): Unit = {
    DFToParquet.putDF(df = monthlyGA, path = setOutputPath("monthlyGA", "monthlyGA"))
    if (level == PRODUCTSKU) DFToParquet.putDF(df = processedGAData, path = setOutputPath("dailyGA", "dailyGA"))
    // Runs after both writes, because monthlyGA may still read the persisted mapper.
    HdfsUtils.delete(tempDir)
  }
}
