/*
 * Builds, for each item, the set of other items in the same similar-group level whose price lies
 * within a percentage band of its own, for use as a price-and-brand hard-filter search space. The
 * item attributes table is loaded and filtered, self-joined on group and price band, and the pairs
 * are written with both items' brands. load reads isLiveProducts, so setArguments must run before
 * load, and load before doTransformations and save.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GeneratePriceBrandHardFilterSearchSpace extends ArgumentsSetterUtils with BaseBlocks{


  var prodAttributes:DataFrame = _
  var itemBrickIdEmbedDF: DataFrame = _
  var priceDF: DataFrame = _
  var similarPriceDF:DataFrame = _
  var joinDF:DataFrame = _
  /**
   * When 1, only rows with livestatus equal to 1 are kept; any other value keeps rows regardless
   * of live status.
   */
  var isLiveProducts:Int = _
  /**
   * Half-width of the price band, as a percentage of the item's own price.
   */
  var pricePercentageThreshold: Int = _


  override def setArguments() = {
    isLiveProducts = setArgument("for_live_products", 1)
    pricePercentageThreshold = setArgument("price_percentage_threshold",30)
  }

  override def load(): Unit = {
    // Rows missing the item id, group, price or brand are dropped, so every join key and price
    // bound is defined.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .filter(col(ITEM_ID).isNotNull && col(SIMILAR_GROUP_LEVEL).isNotNull && col(PRICE).isNotNull && col(BRANDNAME).isNotNull
      )

    if (isLiveProducts == 1) {
      prodAttributes = prodAttributes.filter(col("livestatus") === 1)
    }

  }

  override def doTransformations(): Unit = {

      priceDF = prodAttributes.select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRICE, Constants.STANDARD_COL_NAMES.BRANDNAME)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKID)
      .withColumn("plus_x_percent_price", col(Constants.STANDARD_COL_NAMES.PRICE) + (col(Constants.STANDARD_COL_NAMES.PRICE)*pricePercentageThreshold/100))
      .withColumn("minus_x_percent_price", col(Constants.STANDARD_COL_NAMES.PRICE) - (col(Constants.STANDARD_COL_NAMES.PRICE)*pricePercentageThreshold/100))

    priceDF.persist

    // Renamed copy of priceDF, so the self-join can tell the two sides' columns apart.
    similarPriceDF = priceDF.select(col(Constants.STANDARD_COL_NAMES.BRICKID).as("similarbrickid"),
      col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
      col(Constants.STANDARD_COL_NAMES.PRICE).as("similarprice"),
      col(Constants.STANDARD_COL_NAMES.BRANDNAME).as("sp_brandname"))

    // A left join keeps items with no partner in the band, with null similar columns.
    joinDF = priceDF.join(similarPriceDF,
      col(Constants.STANDARD_COL_NAMES.BRICKID) === col("similarbrickid") &&
        col(Constants.STANDARD_COL_NAMES.ITEM_ID) =!= col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID) &&
        (col("similarprice") >= col("minus_x_percent_price") &&
        col("similarprice") <= col("plus_x_percent_price")), joinType = "left")

    priceDF.unpersist()

  }

  override def save(): Unit = {
    // Both brands are written side by side; no brand comparison is made here.
    DFToParquet.putDF(setOutputPath("itemid_searchspace_path", "itemIdPriceHardFilterSearchSpace", taskConfigs),
      joinDF.select(col(Constants.STANDARD_COL_NAMES.BRICKID).as(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(Constants.STANDARD_COL_NAMES.ITEM_ID),
        col(Constants.STANDARD_COL_NAMES.BRANDNAME),
        col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        col("sp_brandname")
        ))
  }

}
