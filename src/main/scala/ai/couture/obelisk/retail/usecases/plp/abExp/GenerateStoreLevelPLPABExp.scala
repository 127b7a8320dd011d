/*
 * Re-ranks cluster-level PLP product rankings separately for each store and assigns each product a
 * linear score. setArguments derives the dated input and output paths, then load reads the cluster
 * ranking, product catalog ids and store catalogs. doTransformations joins them and numbers
 * products within each algorithm, store and cluster. save writes the result as parquet. The object
 * keeps everything in shared mutable fields, so the methods must run in that order, and isSuccess
 * makes the later steps do nothing when the input is absent.
 */
package ai.couture.obelisk.retail.usecases.plp.abExp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, lit, max, row_number, when}

object GenerateStoreLevelPLPABExp extends ArgumentsSetterUtils with BaseBlocks {

  var resultPLP: DataFrame = _
  var productAttributes: DataFrame = _
  var storeCatalog: DataFrame = _
  var storeClusterProductRank: DataFrame = _

  var baseDir: String = _
  var PLPRankingHistoryPath: String = _
  var dateWhenABExpRun: String = _
  var StoreLevelPLPRankingHistoryPath: String = _
  var dateWhenPLPRankingIsShown: String = _
  var minscore: Double = _
  var maxscore: Double = _

  /**
   * Set only by load; doTransformations and save check it before touching any DataFrame field.
   */
  var isSuccess = false

  override def setArguments(): Unit = {
    dateWhenABExpRun = setArgument("testDate", HdfsUtils.getObject(PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_).toString)
    // Both history paths use this shifted date, not the test date itself.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(2, dateWhenABExpRun, "yyyy-MM-dd")

    // Trailing slash is stripped so the interpolated paths below never contain "//".
    baseDir = setArgument("baseDir", "/data/ecomm/examplestore/processed").stripSuffix("/")
    PLPRankingHistoryPath = s"${baseDir}/PLPHistory/${dateWhenPLPRankingIsShown}/PLPRanking"
    StoreLevelPLPRankingHistoryPath = s"${baseDir}/PLPHistory/${dateWhenPLPRankingIsShown}/StoreLevelPLPRanking"

    minscore = setArgument("minscore", 0.0)
    maxscore = setArgument("maxscore", 1.0)
  }

  def load(): Unit = {

    val inputFiles = Array(PLPRankingHistoryPath)
    isSuccess = Utils.isSuccessLoadAllInputFiles(inputFiles)
    /* if there is no scoring from previous cluster level recommendations then stop right away */
    if (isSuccess) {
      resultPLP = ParquetToDF.getDF(PLPRankingHistoryPath)
      // ITEM_ID is renamed to PRODUCTID so it can join with the ranking's product column; distinct
      // drops repeated item/catalog pairs.
      productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).
        select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.CATALOGID).
        toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CATALOGID).distinct()
      storeCatalog = ParquetToDF.getDF("/data/ecomm/examplestore/processed/storeCatalog").select("store", Constants.STANDARD_COL_NAMES.CATALOGID)

    }
  }

  def doTransformations(): Unit = {
    if (isSuccess) {
      // Inner join, so a catalog listed for several stores gives one row per store for each of its
      // products.
      val productAttributesWithStoreCatalog = productAttributes.join(storeCatalog, Seq(Constants.STANDARD_COL_NAMES.CATALOGID))
      // Left join keeps ranked products with no store match; their store is null, and they form
      // one null-store group in the window.
      val resultPLPWithStoreCatalogInfo = resultPLP.
        join(productAttributesWithStoreCatalog, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").persist()

      val w = Window.partitionBy("Algorithm", "store", Constants.STANDARD_COL_NAMES.CLUSTERID).
        orderBy(col("productrank"))

      // row_number gives consecutive ranks starting at 1 even when productrank ties, so per-group
      // ranks are gap-free.
      val resultPLPRerankedAtStoreLevel = resultPLPWithStoreCatalogInfo.withColumn("algoStoreClusterLevelProductRank", row_number().over(w)).persist()

      val maxRanksAtAlgoClusterStoreLevel = resultPLPRerankedAtStoreLevel.groupBy("Algorithm", "store", Constants.STANDARD_COL_NAMES.CLUSTERID).
        agg(max("algoStoreClusterLevelProductRank").alias("maxRankAtAlgoStoreLevel")).persist()

      // score falls linearly from maxscore (first rank) to minscore (last rank) within each group
      storeClusterProductRank = resultPLPRerankedAtStoreLevel.
        join(broadcast(maxRanksAtAlgoClusterStoreLevel), Seq("Algorithm", "store", Constants.STANDARD_COL_NAMES.CLUSTERID)).
        withColumn("score", when(col("maxRankAtAlgoStoreLevel") - lit(1) > 0, lit(maxscore) - (lit(maxscore - minscore) *
          (col("algoStoreClusterLevelProductRank") - lit(1))) / (col("maxRankAtAlgoStoreLevel") - lit(1))).otherwise(lit(maxscore))).
        drop("productrank", "maxRankAtAlgoStoreLevel").
        withColumnRenamed("algoStoreClusterLevelProductRank", "productrank").persist()

      // count fills the cache of the final result while its inputs are still cached, before they
      // are released below.
      storeClusterProductRank.count()
      resultPLPWithStoreCatalogInfo.unpersist()
      resultPLPRerankedAtStoreLevel.unpersist()
      maxRanksAtAlgoClusterStoreLevel.unpersist()

    }
  }

  def save(): Unit = {
    if (isSuccess) {
      // Output goes under the same dated folder as the input ranking.
      DFToParquet.putDF(StoreLevelPLPRankingHistoryPath, storeClusterProductRank)
      storeClusterProductRank.unpersist()
      resultPLP.unpersist()
    }
  }

}
