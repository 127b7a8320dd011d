/*
 * Builds an article hierarchy snapshot from the inventory history for the day after the test date
 * and writes it as ORC. The four stage methods share state through the object's fields, so they
 * must run in this order: setArguments, load, doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, ITEM_ID, ITEM_SKU_ID, SIZE}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToORC, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

object GenerateArticleHierarchy extends ArgumentsSetterUtils with BaseBlocksRevised{
  /**
   * Each field stays null until its stage assigns it, so calling a later stage first fails on a
   * null DataFrame or date.
   */
  var inventoryHistoryCurrDay: DataFrame = _
  var articleHierarchy: DataFrame = _
  var dateWhenPLPRankingIsShown: String = _

  override def setArguments(): Unit = {
    val testEnd = setArgument("testDate",
    HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // The ranking is shown on the day after the test date
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, testEnd, "yyyy-MM-dd")
  }

  override def load(): Unit = {
    // Rows are kept only when DATE equals the yyyy-MM-dd string; when no row matches, the saved
    // output is empty.
    inventoryHistoryCurrDay = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .filter(col(DATE)===dateWhenPLPRankingIsShown)
  }

  override def doTransformations(): Unit = {
    articleHierarchy = inventoryHistoryCurrDay.withColumnRenamed(s"${ITEM_SKU_ID}", "variant")
      .withColumnRenamed(s"${ITEM_ID}", "derived_option")
      .withColumnRenamed(s"${SIZE}", "size1")
      .drop("availablequantity","live_flag")
  }

  override def save(): Unit = {
    DFToORC.putDF("/data/fnl-ecomm/apps/fnlmst/raw/R_A_FNL_ARTICLE_HIERARCHY", articleHierarchy)
  }
}
