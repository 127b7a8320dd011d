package ai.couture.obelisk.retail.legos

import ai.couture.obelisk.commons.Constants
import org.apache.log4j.Level
import org.apache.spark.sql.{DataFrame, functions}

/**
 * The lifecycle of commons.utils.BaseBlocks with the legos helpers below.
 */
trait BaseBlocks extends ai.couture.obelisk.commons.utils.BaseBlocks {

  logManager.setLevel(Level.ERROR)

  var inputPath: String = _
  var outputPath: String = _

  val runType = "dev"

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
