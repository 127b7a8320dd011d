/*
 * Computes listing-page ranking evaluation metrics for the day after the test date. load joins the
 * overall ranking, labelled "Combined", with the per-target-metric rankings. doTransformations
 * re-ranks products inside each ranking, algorithm and cluster and keeps the top 100, 1000, 5000
 * and 10000. It writes product counts per category level and per brand as partitioned CSV, then
 * reads the brand output back to get premium counts and shares. Run setArguments, then load, then
 * doTransformations, then save, because they share the fields below.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.evaluation

import ai.couture.obelisk.commons.Constants.{BRICK_DETAILS_LEGOS_PATH, PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Random

/*
  Important Params
  '--testDate'

 */
object GenerateEvaluationMetrics extends ArgumentsSetterUtils with BaseBlocksRevised {

  var oneDayBeforePLPRankingIsShownDate, dateWhenPLPRankingIsShown, baseDir, metricsPathPrefix, tempDir: String = _
  var calculateCorrelations: Boolean = _

  var brickDetails, productBrandMapping, premiumBrands, plpRankingsDF, rankingDF: DataFrame = _


  override def setArguments(): Unit = {
    // testDate falls back to the object stored under LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_. It
    // must be in yyyy-MM-dd form because the next line parses it that way.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    // All input and output paths use this shown date, which is testDate plus one day, not testDate
    // itself.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    baseDir = taskConfigs.inputBaseDirPath.stripSuffix("/")
    metricsPathPrefix = s"${baseDir}/PLPResultsEvaluation/${dateWhenPLPRankingIsShown}"
    // Twenty random alphanumeric characters give each run its own temp directory, and save deletes
    // it.
    tempDir = s"${baseDir}/PLPResultsEvaluation/temp/${Random.alphanumeric.take(20).mkString}"
  }

  override def load(): Unit = {
    // SIMILAR_GROUP_LEVEL is renamed to BRICKID so it can be joined to the rankings' brick id.
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
      .select(col(STANDARD_COL_NAMES.L1NAME), col(STANDARD_COL_NAMES.L2NAME), col(STANDARD_COL_NAMES.BRICKNAME), col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as(STANDARD_COL_NAMES.BRICKID))

    // Rows with a null id or brand are dropped. Brand spellings that normalise to the same form
    // collapse into one row through distinct.
    productBrandMapping = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.BRANDNAME))
      .transform(reformatBrandName)
      .distinct()
      .na.drop()

    // Every brand listed in the CSV is marked 1. Brands not listed become 0 after the left join in
    // doTransformations.
    premiumBrands = CSVToDF.getDF("/data/ecomm/ajio/metadata/premiumbrands.csv")
      .transform(reformatBrandName)
      .distinct()
      .withColumn("isPremiumBrand", lit(1))

    plpRankingsDF = ParquetToDF.getDF(s"${baseDir}/PLPHistory/${dateWhenPLPRankingIsShown}/PLPRanking").select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRICKID, ALGORITHM, STANDARD_COL_NAMES.PRODUCTRANK)
      .withColumn("ranking", lit("Combined"))

    // The ranking name is the target metric without its 5-character prefix
    plpRankingsDF = UnionFunctions.union(plpRankingsDF,
      ParquetToDF.getDF(s"${baseDir}/PLPHistory/${dateWhenPLPRankingIsShown}/TargetMetricLevelRanking")
        .withColumn("ranking", col("targetMetric").substr(6, 100))
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRICKID, ALGORITHM, STANDARD_COL_NAMES.PRODUCTRANK, "ranking")
    )

  }

  /**
   * Lowercases the brand and turns each run of &, _, ., @, space or hyphen into one hyphen, so
   * "Tommy & Co." becomes "tommy-co-".
   */
  private def reformatBrandName(data: DataFrame): DataFrame = {
    data.withColumn(STANDARD_COL_NAMES.BRANDNAME, lower(col(STANDARD_COL_NAMES.BRANDNAME)))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME, regexp_replace(col(STANDARD_COL_NAMES.BRANDNAME), pattern = "[&_.@ -]+", replacement = "-"))
  }


  override def doTransformations(): Unit = {
    // The numbering restarts at 1 for each ranking, algorithm and cluster, across all bricks.
    // Equal PRODUCTRANK values still get distinct consecutive numbers.
    plpRankingsDF = plpRankingsDF.withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy("ranking", ALGORITHM, STANDARD_COL_NAMES.CLUSTERID).orderBy(STANDARD_COL_NAMES.PRODUCTRANK)))

    // Materialise the ranked data before it is reused for every rank limit
    DFToParquet.putDF(s"${tempDir}/plpRankingsDF", plpRankingsDF)

    // Reading back the written parquet cuts the lineage, so the window is not recomputed for each
    // rank limit.
    plpRankingsDF = ParquetToDF.getDF(s"${tempDir}/plpRankingsDF")
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRICKID, ALGORITHM, "PLPLevelPredictedRank", "ranking")
      .join(brickDetails, Seq(STANDARD_COL_NAMES.BRICKID), "left")

    val rankColumn = "PLPLevelPredictedRank"
    val PLPLevelNames = Seq(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.BRICKNAME)
    val Ranks = Seq(100, 1000, 5000, 10000)


    // The limits nest: a product ranked 50 appears under all four limits, and one ranked 3000
    // appears only under 5000 and 10000.
    plpRankingsDF = Ranks.map(rank => plpRankingsDF.filter(col(rankColumn) <= rank && col(rankColumn) > 0).withColumn("rankLimit", lit(rank))).reduce((left, right) => UnionFunctions.union(left, right))

    PLPLevelNames.foreach(PLPLevelName => {
      // rankingDF is overwritten on each pass, and each category level is written to its own
      // directory.
      rankingDF = plpRankingsDF.groupBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, PLPLevelName, "ranking", "rankLimit").agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).alias("ProductCount"))
      DFToCSV.putDFMultiColumnPartition(s"${metricsPathPrefix}/RankingComparisonMetrics/RankwiseProductDistributionDF/${PLPLevelName}", rankingDF, Seq("ranking", "rankLimit"))
    })

    // The left join keeps products with no brand, which then group under a null brand.
    rankingDF = plpRankingsDF.join(productBrandMapping, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .groupBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRANDNAME, "ranking", "rankLimit").agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).alias("ProductCount"))
      .join(premiumBrands, Seq(STANDARD_COL_NAMES.BRANDNAME), "left")
      .na.fill(0L, Seq("isPremiumBrand"))
      .select(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRANDNAME, "ranking", "rankLimit", "isPremiumBrand", "ProductCount")


    DFToCSV.putDFMultiColumnPartition(s"${metricsPathPrefix}/RankingComparisonMetrics/RankwiseBrandDistributionDF", rankingDF, Seq("ranking", "rankLimit"))

    // FractionPremiumProducts divides by the limit, not by the number of products ranked: 30
    // premium products at limit 100 give 0.3.
    val brandDistributionDF = CSVToDF.getDF(s"${metricsPathPrefix}/RankingComparisonMetrics/RankwiseBrandDistributionDF")
      .filter(col("isPremiumBrand") === 1)
      .groupBy(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "ranking", "rankLimit")
      .agg(
        sum("ProductCount").as("PremiumProductCount"),
        (sum("ProductCount") / col("rankLimit")).as("FractionPremiumProducts")
      )

    DFToCSV.putDF(s"${metricsPathPrefix}/RankingComparisonMetrics/FractionPremiumProducts", brandDistributionDF, partitionBy = Seq("ranking"))

  }

  /**
   * The outputs were already written during doTransformations, so save only removes the temporary
   * ranked data.
   */
  override def save(): Unit = {
    HdfsUtils.delete(tempDir)
  }

}
