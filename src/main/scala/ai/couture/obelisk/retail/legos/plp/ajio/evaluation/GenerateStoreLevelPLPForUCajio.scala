/*
 * Re-ranks a saved PLP ranking at store level. The ranking is read for the day after the test
 * date, and each product is given its stores through its catalog id. Products are then renumbered
 * within each algorithm, store and cluster by their old rank, and each gets a score falling
 * linearly from maxscore to minscore. setArguments must run before load, and doTransformations
 * before save, since each reads fields the step before it sets.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.evaluation

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, lit, max, row_number, when}

object GenerateStoreLevelPLPForUCajio extends ArgumentsSetterUtils with BaseBlocksRevised {
  var resultPLP: DataFrame = _
  var productAttributes: DataFrame = _
  var storeCatalog: DataFrame = _
  var globalPLP: DataFrame = _
  var storeClusterProductRank: DataFrame = _
  var PLPRankingPath: String = _
  var oneDayBeforePLPRankingIsShownDate: String = _
  var PLPRankingHistoryPath: String = _
  var StoreLevelPLPRankingHistoryPath: String = _
  var minscore: Double = _
  var maxscore: Double = _
  private var cachedIntermediateFrames: Seq[DataFrame] = Seq.empty

  override def setArguments(): Unit = {
    // testDate falls back to a value read from HDFS; both paths below use the following day, the
    // date the ranking is shown.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    val dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    PLPRankingHistoryPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/PLPHistory/${dateWhenPLPRankingIsShown}/PLPRanking"
    StoreLevelPLPRankingHistoryPath = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/PLPHistory/${dateWhenPLPRankingIsShown}/StoreLevelPLPRanking"
    minscore = setArgument("minscore", 0.0)
    maxscore = setArgument("maxscore", 1.0)
  }

  override def load(): Unit = {
    resultPLP = ParquetToDF.getDF(PLPRankingHistoryPath)
    // Item ids are renamed to the product id column so they join the ranking; distinct drops
    // repeated product and catalog pairs.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.CATALOGID)
      .toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CATALOGID).distinct()
    storeCatalog = ParquetToDF.getDF("/data/ecomm/ajio/processed/storeCatalog")
      .select("store", Constants.STANDARD_COL_NAMES.CATALOGID)
  }

  override def doTransformations(): Unit = {
    val productAttributesWithStoreCatalog = productAttributes.join(storeCatalog, Seq(Constants.STANDARD_COL_NAMES.CATALOGID))
    // The left join keeps ranked products with no catalog or store match; their store is null, so
    // they form a separate group in the window below.
    val resultPLPWithStoreCatalogInfo = resultPLP.join(productAttributesWithStoreCatalog, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").persist()
    val w = Window.partitionBy("Algorithm", "store", Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(col("productrank"))
    // row_number gives gap-free ranks 1..n per group even when productrank ties, and the order
    // among tied rows is not fixed.
    val resultPLPRerankedAtStoreLevel = resultPLPWithStoreCatalogInfo.withColumn("algoStoreClusterLevelProductRank", row_number().over(w)).persist()
    // The maximum rank equals the group's size n. With the default bounds and n=5, rank 3 scores 1
    // - 1*2/4 = 0.5, while a single-product group gets maxscore and so avoids dividing by zero.
    val maxRanksAtAlgoClusterStoreLevel = resultPLPRerankedAtStoreLevel.groupBy("Algorithm", "store", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(max("algoStoreClusterLevelProductRank").alias("maxRankAtAlgoStoreLevel")).persist()
    // score falls linearly from maxscore to minscore over the ranks of each algorithm/store/cluster group
    storeClusterProductRank = resultPLPRerankedAtStoreLevel
      .join(broadcast(maxRanksAtAlgoClusterStoreLevel), Seq("Algorithm", "store", Constants.STANDARD_COL_NAMES.CLUSTERID))
      .withColumn("score", when(col("maxRankAtAlgoStoreLevel") - lit(1) > 0,
        lit(maxscore) - ((lit(maxscore - minscore) * (col("algoStoreClusterLevelProductRank") - lit(1))) / (col("maxRankAtAlgoStoreLevel") - lit(1))))
          .otherwise(lit(maxscore)))
      .drop("productrank", "maxRankAtAlgoStoreLevel")
      .withColumnRenamed("algoStoreClusterLevelProductRank", "productrank").persist()
    // These frames are kept so save can unpersist them after the write has computed the result
    // from them.
    cachedIntermediateFrames = Seq(resultPLPWithStoreCatalogInfo, resultPLPRerankedAtStoreLevel, maxRanksAtAlgoClusterStoreLevel)
  }

  override def save(): Unit = {
    // Writing is what computes the lazy result, so the caches are released only afterwards.
    DFToParquet.putDF(StoreLevelPLPRankingHistoryPath, storeClusterProductRank)
    storeClusterProductRank.unpersist()
    cachedIntermediateFrames.foreach(_.unpersist())
    cachedIntermediateFrames = Seq.empty
  }
}
