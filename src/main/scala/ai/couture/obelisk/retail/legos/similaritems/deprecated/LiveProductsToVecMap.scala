/*
 * Gives each product that has a title vector a numeric id, counted from zero inside its similar
 * group. load reads titles, item attributes (optionally only live products) and title vectors into
 * shared fields. doTransformations joins them and numbers the items, and save writes two tables
 * keyed by id and group. The three calls must run in that order, because each one reads the fields
 * the step before it filled.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.similaritems.HyperParams
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.DataFrame

object LiveProductsToVecMap
  extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * productAttributes is overwritten by each step and ends up holding the joined, numbered rows
   * that save writes out.
   */
  var productTitles, productAttributes, title2vec: DataFrame = _

  override def setArguments(): Unit = {}

  def load(): Unit = {
    productTitles = ParquetToDF.getDF(setInputPath("refined_product_titles", taskConfigs))
    productAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
    // Live filtering applies only when the flag equals 1; any other value keeps every attribute
    // row.
    if (HyperParams.SimilarTitleProducts.FILTER_LIVE_RECOS_FLAG == 1) {
      productAttributes = productAttributes.transform(filterLiveProducts)
    }
    title2vec = ParquetToDF.getDF(setInputPath("product_titles2Vec", taskConfigs))
  }

  def doTransformations(): Unit = {
    // The inner join drops items with no refined title for their item id and group.
    productAttributes = broadcast(productAttributes
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "pricebucket"))
      .withColumn("pricebucket", col("pricebucket").cast(LongType))
      .join(productTitles, Seq(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
    // Number products within each group starting from 0 and keep only groups with more than one product
    productAttributes = broadcast(productAttributes)
      .join(title2vec, Seq(STANDARD_COL_NAMES.TITLE))
      .withColumn("id", (row_number() over (Window.orderBy(STANDARD_COL_NAMES.ITEM_ID)
        .partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))) - lit(1))
      .withColumn("productsInGroup",
        count(col("id")) over (Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      .filter(col("productsInGroup") > 1)
      .drop("productsInGroup")
  }

  /**
   * Ids restart at zero in each group, so the two outputs match on id together with group. For
   * example, items A and B in group g get ids 0 and 1, and a group with a single item appears in
   * neither table.
   */
  def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("live_products2vec_map", "liveProducts2VecMap", taskConfigs),
      productAttributes.select("id", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "titleVec"))
    DFToParquet.putDF(
      setOutputPath("live_products2numericalid_map", "liveProducts2NumericalIdMapTitle", taskConfigs),
      productAttributes.select(STANDARD_COL_NAMES.ITEM_ID, "id", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
  }
}
