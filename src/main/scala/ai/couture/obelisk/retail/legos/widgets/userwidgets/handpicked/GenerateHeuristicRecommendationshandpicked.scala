/*
 * Builds handpicked heuristic recommendations by pairing each user ID in the user event details
 * with every product whose heuristicRank is within a configurable cutoff. The steps share state
 * through the object's mutable fields. setArguments must run before load, which filters inventory
 * by currdate, and before doTransformations, which reads topproductscutoff. save then writes the
 * user–product pairs and removes an intermediate path.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants.{LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked.{SIMILAR_PRODUCT_ID, Topproductscutoff}
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql

/**
  * Recommends the globally top-ranked products (heuristic rank within the cutoff) to every user
  * found in the user event details.
  */
object GenerateHeuristicRecommendationshandpicked extends ArgumentsSetterUtils with BaseBlocks {

  var currdate: String = _
  var inventoryHistory: sql.DataFrame = _
  var userrecentproducts: sql.DataFrame = _
  var randomrecommendationsdf : sql.DataFrame =_
  var usereventdetails : sql.DataFrame = _
  var globalproductranking : sql.DataFrame = _
  var topproductscutoff: Int = _

  override def setArguments(): Unit = {
    // Today's date is only a fallback, used when no currdate argument is supplied.
    val currentDate = DateTimeUtil.getCurrentDate()
    currdate = setArgument("currdate", currentDate)
    topproductscutoff = setArgument("topproductscutoff", Topproductscutoff)
  }

  override def load(): Unit = {
    inventoryHistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .where(col(STANDARD_COL_NAMES.DATE) === lit(currdate))
    userrecentproducts = ParquetToDF.getDF(setInputPath("userrecentproducts", taskConfigs))
    usereventdetails = ParquetToDF.getDF(setInputPath("usereventdetails", taskConfigs))
      .select(STANDARD_COL_NAMES.USERID)
    globalproductranking = ParquetToDF.getDF(setInputPath("globalproductranking",taskConfigs))
  }

  override def doTransformations(): Unit = {
    // The comparison is inclusive: a cutoff of 10 keeps every row ranked 10 or lower, ties
    // included.
    val productrankingdf = globalproductranking.filter(col("heuristicRank") <= topproductscutoff)
      .select(STANDARD_COL_NAMES.PRODUCTID)
    // A cross join gives every user every kept product, so 1,000 users and 10 products yield
    // 10,000 rows. distinct then drops repeats caused by a user ID appearing more than once in the
    // event details.
    randomrecommendationsdf = usereventdetails.crossJoin(productrankingdf)
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, SIMILAR_PRODUCT_ID)
      .distinct()
  }

  override def save(): Unit = {
  DFToParquet.putDF(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs), randomrecommendationsdf)
  // The delete runs only after the write, on the output path with "intermediate" appended.
  ai.couture.obelisk.commons.io.HdfsUtils.delete(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs) + "intermediate")
  }

}
