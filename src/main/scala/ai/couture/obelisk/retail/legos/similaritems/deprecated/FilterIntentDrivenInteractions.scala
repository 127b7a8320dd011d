/*
 * Spark job run as load, doTransformations and then save, all sharing the interactions field, so
 * load must come first. It keeps the top fraction of products in each similar group and scores
 * each user, day, group and product by interaction count before writing parquet.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.ml.customtemplates.FilterInteractions
import ai.couture.obelisk.retail.legos.similaritems.HyperParams.FilterUPI.FRACTION_TOP_PRODUCTS
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.count

object FilterIntentDrivenInteractions extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * This object does the following function
   * For each similar group level (eg. article_type)
   *    find the most actively traded products
   *    filter the interactions to belong to the the most actively traded products
   *
   */

  var interactions: DataFrame = _
  override def load() = {
    // The "_*" glob reads every daily path with this prefix, and only PDPView, ATC and Checkout
    // rows are kept.
    interactions = ParquetToDF.getDF(setInputPath("upi_coherent_sessions_daily", taskConfigs) + "_*")
      .filter(col(INTERACTIONTYPE).isin("PDPView", "ATC", "Checkout"))
  }
  override def doTransformations() = {
    // rating counts rows with a non-null TIMESTAMP per user, day, group and product. Three views
    // and one ATC that day give 4 on each of those four rows, and the select does not merge them.
    val rateWindow = Window.partitionBy(USERID, DATE, SIMILAR_GROUP_LEVEL, ITEM_ID)
    interactions = interactions
      .transform(FilterInteractions.FilterFairProductsPerBrick(FRACTION_TOP_PRODUCTS, SIMILAR_GROUP_LEVEL, ITEM_ID))
     // TOP_INTERACTED_PRODUCTS_PER_BRICK
      .withColumn("rating", count(TIMESTAMP).over(rateWindow))
      .select(USERID, ITEM_ID, SIMILAR_GROUP_LEVEL, "rating", DATE)
  }
  override def save() = {
    DFToParquet.putDF(setOutputPath("intent_driven_interactions", "IntentDrivenInteractions", taskConfigs), interactions)
  }
}
