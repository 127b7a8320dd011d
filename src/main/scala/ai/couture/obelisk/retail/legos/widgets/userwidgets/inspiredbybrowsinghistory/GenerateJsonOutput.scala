/*
 * Reads per-user similar-product rankings from parquet, turns them into one list of (similar
 * product, rank) pairs per user, and writes that as JSON. The three overrides share one mutable
 * DataFrame field, so load must run before doTransformations, and save must run after both.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.USERID
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.{DFToJSON, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, collect_list, struct}

/**
 * Generate Json output of the similar product rankings per user
 */
object GenerateJsonOutput extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * Stays null until load assigns it; doTransformations then replaces it with the grouped frame.
   */
  var usersimilarproductscoredf: DataFrame = _

  override def load(): Unit = {
    usersimilarproductscoredf = ParquetToDF.getDF(setInputPath("usersimilarproductscorecombinedranking", taskConfigs))
      .select(USERID, SIMILAR_PRODUCT_ID, "rank")
  }

  /**
   * The list carries each pair's rank but is not sorted by it.
   */
  override def doTransformations(): Unit = {
    // user product similar product rankings
    usersimilarproductscoredf = usersimilarproductscoredf.groupBy(USERID)
      .agg(collect_list(struct(col(SIMILAR_PRODUCT_ID), col("rank"))).as("similarproductrankings"))
      .select(USERID, "similarproductrankings")
  }

  /**
   * Repartitioning to one partition makes Spark write a single JSON part file.
   */
  override def save(): Unit = {
    DFToJSON
      .putDF(setOutputPath("usersimilarproductscorejson", "usersimilarproductscorejson", taskConfigs),
        usersimilarproductscoredf.repartition(1))
  }
}
