/*
 * Turns a day's PLP ranking into per-store rankings by pairing each ranked product with every
 * store whose catalog contains it, then renumbering products within each algorithm, store and
 * cluster group. setArguments builds the dated input and output paths, load reads the ranking,
 * products and store catalog, doTransformations reranks and rescales scores, and save writes the
 * result. The four steps share the object's mutable fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * This job will help with reranking
 * products, and assign new scores for within store-cluster-algorithm
 * group.
 */
object GenerateStoreLevelPLPForUC extends ArgumentsSetterUtils with BaseBlocksRevised {

  var resultPLP: DataFrame = _
  var productAttributes: DataFrame = _
  var storeCatalog: DataFrame = _
  var globalPLP: DataFrame = _

  var storeClusterProductRank: DataFrame = _

  private var resultPLPWithStoreCatalogInfo: DataFrame = _
  private var resultPLPRerankedAtStoreLevel: DataFrame = _
  private var maxRanksAtAlgoClusterStoreLevel: DataFrame = _

  var PLPRankingPath: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var PLPRankingHistoryPath: String = _
  var StoreLevelPLPRankingHistoryPath: String = _

  var minscore: Double = _
  var maxscore: Double = _

  /**
   * Override this method to set/initialize any parameters or arguments you want for this iteration.
   */
  override def setArguments(): Unit = {

    // The shown date is the day after testDate (default read through HdfsUtils), and both the
    // input and output history paths are keyed by that shown date.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate",
      HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    PLPRankingHistoryPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}" +
      s"/PLPHistory/${dateWhenPLPRankingIsShown}/PLPRanking"

    StoreLevelPLPRankingHistoryPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}" +
      s"/PLPHistory/${dateWhenPLPRankingIsShown}/StoreLevelPLPRanking"

    // Bounds for the rescaled score: rank 1 gets maxscore and the last rank gets minscore.
    minscore = setArgument("minscore", 0.0)
    maxscore = setArgument("maxscore", 1.0)

  }

  /**
   * Load all required data sources using the ParquetToDF utility.
   */
  override def load(): Unit = {
    resultPLP = ParquetToDF.getDF(PLPRankingHistoryPath)

    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .select(PRODUCTID, CATALOGID)
      .distinct()

    storeCatalog = ParquetToDF.getDF("/data/ecomm/retailer/processed/storeCatalog")
      .select("store", CATALOGID)
  }

  /**
   * Put all the transformations here. You may split the transformations into further functions
   */
  override def doTransformations(): Unit = {
    // Inner join: products whose catalog has no store are dropped, and a catalog shared by several
    // stores gives one row per store.
    val productAttributesWithStoreCatalog = productAttributes.join(storeCatalog, Seq(CATALOGID))

    // Left join keeps every PLP row; rows with no store match get a null store and are ranked
    // together as one group.
    resultPLPWithStoreCatalogInfo = resultPLP.join(productAttributesWithStoreCatalog, Seq(PRODUCTID),"left")
      .persist()
    // row_number gives consecutive ranks from 1 with no gaps, and rows with equal productrank are
    // ordered arbitrarily.
    val w = Window.partitionBy("Algorithm", "store", CLUSTERID).orderBy(col("productrank"))

    resultPLPRerankedAtStoreLevel = resultPLPWithStoreCatalogInfo
      .withColumn("algoStoreClusterLevelProductRank", row_number().over(w))
      .persist()

    // The maximum rank equals the number of rows in each group.
    maxRanksAtAlgoClusterStoreLevel = resultPLPRerankedAtStoreLevel
      .groupBy("Algorithm", "store", CLUSTERID)
      .agg(max("algoStoreClusterLevelProductRank").alias("maxRankAtAlgoStoreLevel"))
      .persist()

    // Linear rescale; with 5 rows, min 0 and max 1, rank 3 scores 1 - 1*2/4 = 0.5, while a one-row
    // group skips the division and takes maxscore.
    storeClusterProductRank = resultPLPRerankedAtStoreLevel.join(broadcast(maxRanksAtAlgoClusterStoreLevel),
      Seq("Algorithm", "store", CLUSTERID))
      .withColumn("score", when(col("maxRankAtAlgoStoreLevel") - lit(1) > 0,
        lit(maxscore) - ((lit(maxscore - minscore) *
          (col("algoStoreClusterLevelProductRank") - lit(1))) / (col("maxRankAtAlgoStoreLevel") - lit(1)))
      ).otherwise(lit(maxscore)))
      .drop("productrank", "maxRankAtAlgoStoreLevel")
      .withColumnRenamed("algoStoreClusterLevelProductRank", "productrank")
      .persist()

  }

  /**
   * Save data frames using DFtoParquet utility
   */
  override def save(): Unit = {
    // Unpersisting comes after the write because the write is what computes and uses the cached
    // frames.
    DFToParquet.putDF(StoreLevelPLPRankingHistoryPath, storeClusterProductRank)

    storeClusterProductRank.unpersist()
    maxRanksAtAlgoClusterStoreLevel.unpersist()
    resultPLPRerankedAtStoreLevel.unpersist()
    resultPLPWithStoreCatalogInfo.unpersist()
    resultPLP.unpersist()

  }

}
