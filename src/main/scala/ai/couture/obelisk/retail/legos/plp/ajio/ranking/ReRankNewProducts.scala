/*
 * Moves recently stocked products evenly through a chosen rank range within each algorithm and
 * cluster ranking, then renumbers every product. A product counts as new when its "gld" date falls
 * in the window of numDays ending on the given date. setArguments fills the fields, load reads the
 * per-cluster ranking and the item attributes, doTransformations splits the new products from the
 * rest and merges them back, and save writes the result. Each stage does nothing when skipTask is
 * set.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{PRODUCTID, CLUSTERID, ITEM_ID, PRODUCTRANK}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame}

object ReRankNewProducts extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Holds the input ranking after load and is replaced by the merged ranking in doTransformations,
   * which save then writes.
   */
  private var perclusterProductRank : DataFrame = _
  private var newProducts : DataFrame = _
  private var nonNewProducts : DataFrame = _
  private var productAttributes: DataFrame = _
  //  new products are defined as products that has come into stock in the time window of
  //  [oneDayBeforePLPRankingIsShownDate - numDays, oneDayBeforePLPRankingIsShownDate]

  private var startRank: Integer = _
  private var endRank: Integer = _
  private var numDays: Integer = _
  private var oneDayBeforePLPRankingIsShownDate: String = _
  private var skipTask : Boolean = _

  override def setArguments(): Unit = {
    //The previous day when new PLP ranking is shown. Format: "yyyy-MM-dd"
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",
      HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    //Start and end rank for re-ranking
    startRank = setArgument("startRank", default = 1)
    // Together with startRank, this sets the span of rank positions that the new products are
    // spread over.
    endRank = setArgument("endRank", default = 10000)
    //Number of days prior to [plpRunDate - 1], products (items) have to range to be considered in this calculation
    numDays = setArgument("numDays", default = 7)
    //Product ranking for complete catalog is not a compulsory step.
    //Use the skip cofig to skip this step
    skipTask = setArgument("skipTask", default = false)
  }

  override def load(): Unit = {
    if (!skipTask) {
      perclusterProductRank = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/perclusterProductRank")
      // Keeps one row per product with a non-empty gld; gld is later compared as a string, so the
      // yyyy-MM-dd format is what makes string order match date order.
      productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .filter(col("gld").isNotNull && col("gld") =!= "")
        .select(ITEM_ID,"gld")
        .withColumnRenamed(ITEM_ID, PRODUCTID)
        .dropDuplicates(PRODUCTID)
    }
  }

  override def doTransformations(): Unit = {
    if (!skipTask) {
      val perclusterProductRankColumns = perclusterProductRank.columns
      // Keeps products whose gld lies in (date - numDays, date], then numbers them 1..n inside
      // each algorithm and cluster, keeping their current relative order.
      newProducts = productAttributes
        .filter(col("gld") <= oneDayBeforePLPRankingIsShownDate)
        .filter(col("gld") > DateTimeUtil.getOldDateFromHere(numDays, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd"))
        .select(PRODUCTID).distinct()
        .join(perclusterProductRank, Seq(PRODUCTID), "inner")
        .withColumn(PRODUCTRANK, row_number()
          .over(Window.partitionBy(ALGORITHM, CLUSTERID).orderBy(PRODUCTRANK)).cast(DoubleType))
      // Drops the new products with a left anti join and renumbers the rest 1..m per algorithm and
      // cluster, so the two groups have independent dense ranks.
      nonNewProducts = perclusterProductRank.join(newProducts, Seq(PRODUCTID, ALGORITHM, CLUSTERID), "leftanti")
        .withColumn(PRODUCTRANK, row_number()
          .over(Window.partitionBy(ALGORITHM, CLUSTERID).orderBy(PRODUCTRANK))
          .cast(DoubleType))
        .select(perclusterProductRankColumns.map(colName => col(colName)): _*)

      // mulFactor is the spacing between new products: with startRank 1, endRank 10000 and 4 new
      // products it is (10000 - 1 + 1) / 4 = 2500.
      val newProductsStats = newProducts
        .groupBy(ALGORITHM, CLUSTERID)
        .agg(countDistinct(PRODUCTID).as("ProductCount"))
        .withColumn("startRank", lit(startRank))
        .withColumn("endRank", lit(endRank))
        .withColumn("mulFactor",
          when(col("ProductCount").>(0), (col("endRank") - col("startRank") + lit(1.0)) / col("ProductCount"))
            .otherwise(lit(0.0)))

      // Spaces the new products out, so with the example above ranks 1..4 become about 1, 2501,
      // 5001 and 7501. Subtracting 1e-10 places each one just ahead of the other product holding
      // the same whole rank.
      newProducts = newProducts.join(newProductsStats, Seq(ALGORITHM, CLUSTERID))
        .withColumn(PRODUCTRANK, col("startRank") + (col(PRODUCTRANK) - lit(1.0)) * col("mulFactor") - lit(0.0000000001))
        .select(perclusterProductRankColumns.map(colName => col(colName)): _*)

      // The union is renumbered with integer row numbers, so the fractional ranks only decide the
      // order.
      perclusterProductRank = newProducts.union(nonNewProducts)
        .withColumn(PRODUCTRANK, row_number().over(Window
          .partitionBy(ALGORITHM, CLUSTERID)
          .orderBy(PRODUCTRANK)))
    }
  }

  override def save(): Unit = {
    if (!skipTask) {
      // Writes the result to a staging directory and reads it back, so the later writes use the
      // stored files instead of recomputing the joins. The staging directory is deleted at the
      // end.
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/ProductsReRanked/perclusterProductRank", perclusterProductRank)
      perclusterProductRank = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/ProductsReRanked/perclusterProductRank")
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/perclusterProductRank", perclusterProductRank)
      // The history copy is filed under the day after the given date, which is the day the ranking
      // is shown.
      val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking", perclusterProductRank)
      HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/ProductsReRanked")
    }
  }
}
