/*
 * Builds, for each item with a price, the other items in the same similar-group level whose price
 * lies within a percentage band of its own, and writes those pairs to parquet. Data passes through
 * the shared DataFrame fields: load filters the item attributes, doTransformations joins them with
 * themselves, and save writes the result.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
/**
 * This job generates the search space for every item_id in the item_attributes.parquet for the price HF.
 */
object GeneratePriceHardFilterSearchSpace
  extends ArgumentsSetterUtils
    with BaseBlocks {

  // Declare all variables here
  var prodAttributes: DataFrame = _
  var itemBrickIdEmbedDF: DataFrame = _
  var priceDF: DataFrame = _
  var similarPriceDF: DataFrame = _
  var joinDF: DataFrame = _

  // Arguments
  var isLiveProducts: Int = _
  var pricePercentageThreshold: Int = _

  override def setArguments(): Unit = {
    // When this is 1, load keeps only rows whose livestatus is 1.
    isLiveProducts = setArgument("for_live_products", 1)
    pricePercentageThreshold = setArgument("price_percentage_threshold", 30)
  }

  override def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path"))
      .filter(
        (col(STANDARD_COL_NAMES.ITEM_ID).isNotNull)
          .and(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull)
          .and(col(STANDARD_COL_NAMES.PRICE).isNotNull)
      )

    if (isLiveProducts == 1)
      prodAttributes = prodAttributes.filter(col("livestatus") === 1)
  }

  override def doTransformations(): Unit = {
    // The band comes from each item's own price: with price 100 and threshold 30, the lower bound
    // is 70 and the upper bound is 130.
    priceDF = prodAttributes
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRICE)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKID)
      .withColumn("plus_x_percent_price", col(STANDARD_COL_NAMES.PRICE) + (col(STANDARD_COL_NAMES.PRICE) * pricePercentageThreshold) / 100)
      .withColumn("minus_x_percent_price", col(STANDARD_COL_NAMES.PRICE) - (col(STANDARD_COL_NAMES.PRICE) * pricePercentageThreshold) / 100)

    priceDF.persist()

    // This renamed copy lets the self-join tell the candidate's brick, id and price apart from the
    // anchor's.
    similarPriceDF = priceDF
      .select(
        col(STANDARD_COL_NAMES.BRICKID).as("similarbrickid"),
        col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        col(STANDARD_COL_NAMES.PRICE).as("similarprice")
      )

    // The left join keeps every anchor item. One with no other item in its brick inside the
    // inclusive band gets a single row with a null similar item id, and an item is never paired
    // with itself.
    joinDF = priceDF
      .join(
        similarPriceDF,
        col(STANDARD_COL_NAMES.BRICKID).equalTo(col("similarbrickid"))
          .and(col(STANDARD_COL_NAMES.ITEM_ID) =!= col(STANDARD_COL_NAMES.SIMILAR_ITEM_ID))
          .and(col("similarprice").geq(col("minus_x_percent_price"))
            .and(col("similarprice").leq(col("plus_x_percent_price")))),
        "left")

    priceDF.unpersist()
  }

  override def save(): Unit = {
    // The brick column is renamed back to the similar-group level name before writing.
    DFToParquet.putDF(
      setOutputPath("itemid_searchspace_path", "itemIdPriceHardFilterSearchSpace"),
      joinDF
        .select(
          col(STANDARD_COL_NAMES.BRICKID).as(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
          col(STANDARD_COL_NAMES.ITEM_ID),
          col(STANDARD_COL_NAMES.SIMILAR_ITEM_ID))
    )
  }

}
