/*
 * Computes evaluation metrics for the PLP rankings of an A/B experiment. setArguments sets the run
 * dates and paths, and load reads brick, brand, premium-brand and ranking data into fields using
 * those paths. doTransformations uses those fields to write product and brand distribution CSVs at
 * several rank cutoffs. save then removes the temporary directory, so the methods must run in that
 * order. When the ranking input fails to load, isSuccess stays false and no metrics are written.
 */
package ai.couture.obelisk.retail.usecases.plp.abExp.evaluation

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_ABEXP_RANKING_METRICS_INIT_
import ai.couture.obelisk.retail.usecases.plp.abExp.Utils.isSuccessLoadAllInputFiles
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, lit, regexp_replace, row_number, sum}
import org.apache.spark.sql.{DataFrame, functions}

import scala.util.Random

object GenerateEvaluationMetricsABExp extends ArgumentsSetterUtils
  with BaseBlocks {
  var dateWhenPLPRankingIsShown: String = _
  var dateWhenABExpRun: String = _
  // output details
  var baseDir: String = _
  var metricsPathPrefix: String = _
  var tempDir: String = _

  var isSuccess = false

  // Input DataSet
  var brickDetails: DataFrame = _
  var productBrandMapping: DataFrame = _
  var premiumBrands: DataFrame = _
  var plpRankingsDF: DataFrame = _

  // intermediateDF
  var rankingDF: DataFrame = _

  override def setArguments(): Unit = {
    dateWhenABExpRun = setArgument("testDate", HdfsUtils.getObject(UC_ABEXP_RANKING_METRICS_INIT_).toString)
    // The shown date is derived from the test date with an offset of 2 in yyyy-MM-dd form. It
    // names both the PLPHistory input folder and the metrics output folder.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(2, dateWhenABExpRun, "yyyy-MM-dd")
    baseDir = setArgument("baseDir", "/data/ecomm/shopco/processed").stripSuffix("/")
    metricsPathPrefix = s"$baseDir/PLPResultsEvaluation/$dateWhenPLPRankingIsShown"
    // A random 20-character alphanumeric suffix gives each run its own scratch folder, which save
    // deletes afterwards.
    tempDir = s"$baseDir/PLPResultsEvaluation/temp/${Random.alphanumeric.take(20).mkString}"
  }

  override def load(): Unit = {
    val inputFiles = Array[String](
      s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking"
    )
    // Only the ranking read and the transformations depend on this flag; the brick and brand
    // inputs are read regardless.
    isSuccess = isSuccessLoadAllInputFiles(inputFiles)

    // SIMILAR_GROUP_LEVEL is renamed to BRICKID so it can join the rankings on brick id.
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
      .select(
        col(STANDARD_COL_NAMES.L1NAME),
        col(STANDARD_COL_NAMES.L2NAME),
        col(STANDARD_COL_NAMES.BRICKNAME),
        col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as(STANDARD_COL_NAMES.BRICKID)
      )

    productBrandMapping = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.BRANDNAME))
      .transform(reformatBrandName)
      .distinct()
      .na.drop()
    // Premium names get the same normalisation as product brands so the later join matches them;
    // every listed brand is flagged 1.
    premiumBrands = CSVToDF.getDF("/data/ecomm/shopco/metadata/premiumbrands.csv")
      .transform(reformatBrandName)
      .distinct()
      .withColumn("isPremiumBrand", lit(1))

    if (isSuccess) {
      plpRankingsDF = ParquetToDF.getDF(s"$baseDir/PLPHistory/$dateWhenPLPRankingIsShown/PLPRanking")
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRICKID,
          STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.PRODUCTRANK)
        .withColumn("ranking", lit("Combined"))
    }

  }

  /**
   * Lowercases, then collapses each run of &, _, ., @, space or hyphen into one hyphen; for
   * example "Tommy & Co." becomes "tommy-co-".
   */
  private def reformatBrandName(data: DataFrame): DataFrame = {
    data.withColumn(STANDARD_COL_NAMES.BRANDNAME, functions.lower(col(STANDARD_COL_NAMES.BRANDNAME)))
      .withColumn(STANDARD_COL_NAMES.BRANDNAME,
        regexp_replace(col(STANDARD_COL_NAMES.BRANDNAME), "[&_.@ -]+", "-"))
  }

  override def doTransformations(): Unit = {


    if (isSuccess) {

      // Numbers products 1, 2, 3… within each ranking, algorithm and cluster by ascending
      // PRODUCTRANK; ties still receive distinct numbers.
      plpRankingsDF = plpRankingsDF.withColumn("PLPLevelPredictedRank",
        row_number().over(
          Window
            .partitionBy("ranking", STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
            .orderBy(STANDARD_COL_NAMES.PRODUCTRANK)
        )
      )

      // write the ranked data to the temp dir and read it back
      DFToParquet.putDF(s"$tempDir/plpRankingsDF", plpRankingsDF)
      // Reading the written ranks back means the four cutoff filters below start from stored data
      // rather than each re-evaluating the window.
      plpRankingsDF = ParquetToDF.getDF(s"$tempDir/plpRankingsDF")
        .select(
          STANDARD_COL_NAMES.PRODUCTID,
          STANDARD_COL_NAMES.CLUSTERID,
          STANDARD_COL_NAMES.BRICKID,
          STANDARD_COL_NAMES.ALGORITHM,
          "PLPLevelPredictedRank",
          "ranking"
        )
        .join(brickDetails, Seq(STANDARD_COL_NAMES.BRICKID), "left")

      val rankColumn = "PLPLevelPredictedRank"
      val PLPLevelNames = Seq(
        STANDARD_COL_NAMES.L1NAME,
        STANDARD_COL_NAMES.L2NAME,
        STANDARD_COL_NAMES.BRICKNAME
      )
      val Ranks = Seq(100, 1000, 5000, 10000)

      // Stacks one copy per cutoff, so a product is repeated for every cutoff it falls under: rank
      // 50 appears in all four copies, while rank 3000 appears only in the 5000 and 10000 copies.
      plpRankingsDF = Ranks.map(
        rank =>
          plpRankingsDF
            .filter(col(rankColumn) <= rank && col(rankColumn) > 0)
            .withColumn("rankLimit", lit(rank))
      )
        .reduce((plpRankingsDFLeft, plpRankingsDFRight) => {
          UnionFunctions.union(plpRankingsDFLeft, plpRankingsDFRight)
        })

      /*
      * Product Distribution at L1/L2/Brick
      * */

      PLPLevelNames
        .foreach(plpLevelName => {
          // Bricks missing from brickDetails leave null level names after the left join, so their
          // products are counted under a null group.
          rankingDF = plpRankingsDF
            .groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, plpLevelName, "ranking", "rankLimit")
            .agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).alias("ProductCount"))

          DFToCSV.putDFMultiColumnPartition(
            s"$metricsPathPrefix/RankingComparisonMetrics/RankwiseProductDistributionDF/$plpLevelName",
            rankingDF,
            Seq("ranking", "rankLimit")
          )
        })

      /*
      *
      * Brand Distribution check
      * */

      rankingDF = plpRankingsDF
        .join(productBrandMapping, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
        .groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRANDNAME, "ranking", "rankLimit")
        .agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).alias("ProductCount"))
        .join(premiumBrands, Seq(STANDARD_COL_NAMES.BRANDNAME), "left")
        .na.fill(0L, Seq("isPremiumBrand"))
        .select(
          STANDARD_COL_NAMES.ALGORITHM,
          STANDARD_COL_NAMES.CLUSTERID,
          STANDARD_COL_NAMES.BRANDNAME,
          "ranking",
          "rankLimit",
          "isPremiumBrand",
          "ProductCount"
        )

      // In the data written here, products without a brand mapping are grouped under a null brand,
      // and brands not on the premium list get isPremiumBrand 0.
      DFToCSV.putDFMultiColumnPartition(
        s"$metricsPathPrefix/RankingComparisonMetrics/RankwiseBrandDistributionDF",
        rankingDF,
        Seq("ranking", "rankLimit")
      )

      // Reads back the brand CSV just written. Because rankLimit is a grouping key, the fraction
      // divides by the cutoff itself: 30 premium products under cutoff 100 gives 0.3, even if the
      // cluster holds fewer than 100 products.
      val brandDistributionDF = CSVToDF
        .getDF(s"$metricsPathPrefix/RankingComparisonMetrics/RankwiseBrandDistributionDF", header = true)
        .filter(col("isPremiumBrand") === 1)
        .groupBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "ranking", "rankLimit")
        .agg(
          sum("ProductCount").as("PremiumProductCount"),
          (sum("ProductCount") / col("rankLimit")).as("FractionPremiumProducts")
        )

      // This output is partitioned by ranking only, with rankLimit kept as a column.
      DFToCSV.putDF(s"$metricsPathPrefix/RankingComparisonMetrics/FractionPremiumProducts", brandDistributionDF, partitionBy = Seq("ranking"))

    }

  }

  override def save(): Unit = {
    // Only the scratch copy of the rankings is removed; the metric CSVs under metricsPathPrefix
    // remain.
    HdfsUtils.delete(tempDir)
  }

}
