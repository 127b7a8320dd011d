package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ALGORITHM, BRANDNAME, BRICKNAME, BRICKID, CLUSTERID, DATE, EVENT, INTERACTIONID, ITEM_ID, L1NAME, L2NAME, PLPViewsPerDay, PRODUCTID, QUANTITY, SIMILAR_GROUP_LEVEL, USERID}
import ai.couture.obelisk.commons.Constants.{BRICK_DETAILS_LEGOS_PATH, DB_PRODUCT_INTERACTIONS_PATH, PRODUCTS_LEGOS_PATH, UserClusterMapping}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, _}
import org.apache.spark.sql.types.{DoubleType, IntegerType}

import scala.util.Random

/**
 * This script will output various relevance based metrics using the clustered data from leGoS
 **/
object GenerateRowRankBasedMetrics extends ArgumentsSetterUtils with BaseBlocks {

  var dateWhenPLPRankingIsShown: String = ""
  var testDate: String = ""

  var startTimeStamp: String = ""
  var endTimeStamp: String = ""

  var timeStampSuffix: String = ""

  val RELEVANCY_COLUMN_NAME = "booked_rev"
  val PRODUCTS_IN_A_ROW = 2

  var resultPLP: DataFrame = _
  var userClusters: DataFrame = _
  var interactionsDB: DataFrame = _
  var liveProductsDF: DataFrame = _
  var productAttributes: DataFrame = _
  var cluster0UserClustersDF: DataFrame = _

  var gaCohortInteractions: DataFrame = _

  var PLPRankingHistoryPath: String = _
  var userClusterHistoryPath: String = _
  var baseDir: String = _
  var tempDir: String = _

  var singletonClusteringAlgoName: String = _

  var relevancyCol: String = ""
  var store: String = ""

  var noOfProductsPerRow: Int = _

  var skipTask: Boolean = false

  var useBrickDetailsInferredFromAjioRelevanceFilesForDate: Boolean = false

  var calculateMetricsRequiredByAjio: Boolean = _
  var calculateGlobalLevelMetrics: Boolean = _
  var createCluster0UserClustersDF: Boolean = _

  implicit val spark: SparkSession = SparkConfig.getSparkSession()

  import spark.implicits._

  override protected def setArguments(): Unit = {
    testDate = setArgument("dateWhenPLPRankingIsShown", "None", taskConfigs = taskConfigs)
    // The value "None" means no date was given, so the date is read from the stored ranking init
    // object.
    if (testDate == "None"){
      dateWhenPLPRankingIsShown = HdfsUtils.getObject[String](HyperParams.PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    }else{
      dateWhenPLPRankingIsShown = testDate
    }
    // The defaults cover the whole ranking date, which the ajio check below requires unchanged.
    startTimeStamp = setArgument("startTimeStamp", dateWhenPLPRankingIsShown+"T00:00:00.000", taskConfigs = taskConfigs)
    endTimeStamp = setArgument("endTimeStamp", dateWhenPLPRankingIsShown+"T23:59:59.999", taskConfigs = taskConfigs)
    timeStampSuffix = setArgument("timeStampSuffix", "T0", taskConfigs = taskConfigs)

    baseDir = setArgument("baseDir", "/data/ecomm/ajio/processed", taskConfigs = taskConfigs)
    userClusterHistoryPath = baseDir + s"/PLPHistory/$dateWhenPLPRankingIsShown/" + UserClusterMapping
    PLPRankingHistoryPath = baseDir + s"/PLPHistory/$dateWhenPLPRankingIsShown/StoreLevelPLPRanking"

    viewsraisedpower = setArgument("viewsraisedpower", 1.0, taskConfigs = taskConfigs)

    // Both the ranking and the user cluster history must exist for the date, otherwise load reads
    // nothing. The temp directory is still deleted.
    if (HdfsUtils.existPath(PLPRankingHistoryPath) && HdfsUtils.existPath(userClusterHistoryPath)) {
      skipTask = false
    } else {
      skipTask = true
      println("Could not find Legos output. Skipping task")
      println("PLPRanking path: " + PLPRankingHistoryPath)
      println("userClusterHistoryPath: " + userClusterHistoryPath)
      println(s"testDate: $testDate")
      println(s"dateWhenPLPRankingIsShown: $dateWhenPLPRankingIsShown")
    }

    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP", taskConfigs = taskConfigs)

    createCluster0UserClustersDF = setArgument("createCluster0UserClustersDF", true, taskConfigs = taskConfigs)

    store = setArgument("store", "rilfnl", taskConfigs = taskConfigs)

    useBrickDetailsInferredFromAjioRelevanceFilesForDate = setArgument("useBrickDetailsInferredFromAjioRelevanceFilesForDate", false, taskConfigs = taskConfigs)

    relevancyCol = setArgument("relevancy_column_name", RELEVANCY_COLUMN_NAME, taskConfigs = taskConfigs)
    // The value must be greater than 0. It also names the output directories, so runs with
    // different row sizes never overwrite each other.
    noOfProductsPerRow = setArgument("no_of_products_per_row", PRODUCTS_IN_A_ROW, gt(0.0), taskConfigs = taskConfigs)
    // The value must be 0 or more.
    beta = setArgument("beta", 1.0, gtEq(0.0, taskConfigs), taskConfigs = taskConfigs)

    calculateInversionMetrics = setArgument("calculateInversionMetrics", true, taskConfigs = taskConfigs)
    calculateDCGMetrics = setArgument("calculateDCGMetrics", true, taskConfigs = taskConfigs)
    calculateMeanReciprocalRankMetrics = setArgument("calculateMeanReciprocalRankMetrics", true, taskConfigs = taskConfigs)

    calculatePercentileRankBasedPrecisionRecallMetrics = setArgument("calculatePercentileRankBasedPrecisionRecallMetrics", true, taskConfigs = taskConfigs)
    calculateAbsoluteRankBasedPrecisionRecallMetrics = setArgument("calculateAbsoluteRankBasedPrecisionRecallMetrics", true, taskConfigs = taskConfigs)
    calculateUsabilityMetrics = setArgument("calculateUsabilityMetrics", true, taskConfigs = taskConfigs)

    calculateAUCMetrics = setArgument("calculateAUCMetrics", true, taskConfigs = taskConfigs)
    calculateClusteringRelatedMetrics = setArgument("calculateClusteringRelatedMetrics", true, taskConfigs = taskConfigs)
    calculateRankingComparisonMetrics = setArgument("calculateRankingComparisonMetrics", true, taskConfigs = taskConfigs)

    calculateMetricsRequiredByAjio = setArgument("calculateMetricsRequiredByAjio", true, taskConfigs = taskConfigs)
    calculateGlobalLevelMetrics = setArgument("calculateGlobalLevelMetrics", true, taskConfigs = taskConfigs)
    calculateL1LevelMetrics = setArgument("calculateL1LevelMetrics", true, taskConfigs = taskConfigs)
    calculateL2LevelMetrics = setArgument("calculateL2LevelMetrics", true, taskConfigs = taskConfigs)
    calculateBrickLevelMetrics = setArgument("calculateBrickLevelMetrics", true, taskConfigs = taskConfigs)

    // The GA cohort data is aggregated per date and includes a global level, so these metrics need
    // global metrics enabled and timestamps covering exactly the whole day.
    if (calculateMetricsRequiredByAjio){
      if (!calculateGlobalLevelMetrics){
        throw new IllegalArgumentException("calculateGlobalLevelMetrics must be set to true when calculating metrics " +
          "required by ajio")
      }
      if (startTimeStamp != dateWhenPLPRankingIsShown+"T00:00:00.000" ||
        endTimeStamp != dateWhenPLPRankingIsShown+"T23:59:59.999"){
        throw new IllegalArgumentException("Since the input GA Cohort level data is aggregated at a date level, the start " +
          "and end timestamp must be defaults when calculating metrics required by ajio")
      }
    }

    // Always enabled, whatever the arguments above say
    calculateDCGMetrics = true
    calculateRankingComparisonMetrics = true
    calculateBrickLevelMetrics = true
    calculatePercentileRankBasedPrecisionRecallMetrics = true

    println("Finished reading arguments")
  }

  override def load(): Unit = {

    // The random 10-character suffix gives each run its own temp directory under the same date and
    // row size.
    tempDir = baseDir + s"/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/temp/" + Random.alphanumeric.take(10).mkString
    detailedMetricsPathPrefix = baseDir + s"/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/DetailedMetrics/" + timeStampSuffix
    summarizedMetricsPathPrefix = baseDir + s"/PLPResultsEvaluation/$dateWhenPLPRankingIsShown/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/SummarizedMetrics/" + timeStampSuffix

    HdfsUtils.delete(s"$tempDir")

    if (!skipTask) {

      // Product to brick pairs are made distinct so the join with the ranking does not multiply
      // rows.
      productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).withColumnRenamed(ITEM_ID, PRODUCTID)
        .withColumnRenamed(SIMILAR_GROUP_LEVEL, BRICKID).select(PRODUCTID, BRICKID).distinct()
      // The left join followed by the non-null brick filter drops ranked products with no brick,
      // so the result is effectively an inner join.
      resultPLP = ParquetToDF.getDF(PLPRankingHistoryPath).where(col(PRODUCTID).isNotNull
        && lower(col("store")) === lit(store))
        .select(PRODUCTID, "prediction", "productrank", CLUSTERID, ALGORITHM)
        .join(productAttributes, Seq(PRODUCTID), "left")
        .where(col(BRICKID).isNotNull)
        .select(PRODUCTID, BRICKID, "prediction", "productrank", CLUSTERID, ALGORITHM)
      // Writing and re-reading cuts the lineage before the ranking is reused by many later joins.
      DFToParquet.putDF(tempDir+"/AdjustedPLPRanking", resultPLP)
      resultPLP = ParquetToDF.getDF(tempDir+"/AdjustedPLPRanking")
        .withColumn("productrank", col("productrank").cast(IntegerType))

      // Persisted because it is broadcast into several cross joins below.
      val allAlgoNames = resultPLP.select(ALGORITHM).distinct().persist

      brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
        .select(col(L1NAME),
          col(L2NAME),
          col(BRICKNAME),
          col(SIMILAR_GROUP_LEVEL).as(BRICKID))

      // Brick details taken from the ajio relevance files of the given date
      if (useBrickDetailsInferredFromAjioRelevanceFilesForDate) {
        // Read from the partition for the ranking date only.
        ajioBrickDetails = ParquetToDF.getDF(HyperParams.PLPRecommendationConstants.AJIO_BRICK_DETAILS_LEGOS_PATH + s"/date=$dateWhenPLPRankingIsShown")
          .select(PRODUCTID,
            L1NAME,
            L2NAME,
            BRICKNAME)
      }

      // Products in the PLP ranking are taken as the live products
      liveProductsDF = resultPLP.select(PRODUCTID).distinct

      // Distinct so a user is counted once per algorithm and cluster.
      userClusters = ParquetToDF.getDF(userClusterHistoryPath)
        .select(ALGORITHM, USERID, CLUSTERID).distinct()

      // Adds a single "cluster0" holding every mapped user under the singleton algorithm, which
      // scores the global ranking against all users.
      if (createCluster0UserClustersDF){
        cluster0UserClustersDF = userClusters.select(USERID).distinct()
          .withColumn(CLUSTERID, lit("cluster0"))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
          .select(ALGORITHM, USERID, CLUSTERID)

        userClusters = UnionFunctions.union(userClusters, cluster0UserClustersDF)
          .select(ALGORITHM, USERID, CLUSTERID).distinct

        // Partitioned by algorithm and cluster; the re-read stops lineage from growing across the
        // successive mapping adjustments.
        DFToParquet.putDF(tempDir+"/AdjustedUserClusterMapping1", userClusters, Array(ALGORITHM, CLUSTERID))
        userClusters = ParquetToDF.getDF(tempDir+"/AdjustedUserClusterMapping1")
      }

      // DateTime is compared with the timestamp strings, and both bounds are inclusive. The
      // defaults span 00:00:00.000 to 23:59:59.999 of the ranking date.
      interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull &&
          lower(col(EVENT)) === "checkout" &&
          lower(col("purchase")) === "new" &&
          col("DateTime") >= startTimeStamp &&
          col("DateTime") <= endTimeStamp)
        .where(col(QUANTITY) > 0 && col(relevancyCol) > 0)
        .select(USERID, PRODUCTID, QUANTITY, relevancyCol, INTERACTIONID)

      val allPurchasingUsers = interactionsDB.select(USERID).distinct()

      // Persisted because it is used both for the anti join and for the per-algorithm expansion.
      val allUsersInUCM = userClusters.select(USERID).distinct().persist

      // Purchasing users absent from the mapping are put in "cluster0" under every ranked
      // algorithm, so their purchases still count.
      val allUsersNotInUCM = allPurchasingUsers.join(allUsersInUCM, Seq(USERID), "left_anti")
        .crossJoin(broadcast(allAlgoNames))
        .withColumn(CLUSTERID, lit("cluster0"))
        .select(ALGORITHM, USERID, CLUSTERID).distinct()

      // Every user already in the mapping gets one row per algorithm present in the ranking. A
      // user missing from an algorithm's mapping falls into "cluster0" for it.
      var allKnownUsersAllKnownAlgoUserClusterMapping = allUsersInUCM.crossJoin(broadcast(allAlgoNames))
        .join(userClusters, Seq(USERID, ALGORITHM), "left")
        .na.fill("cluster0", Seq(CLUSTERID))
        .select(ALGORITHM, USERID, CLUSTERID).distinct()
      DFToParquet.putDF(tempDir+"/allKnownUsersAllKnownAlgoUserClusterMapping", allKnownUsersAllKnownAlgoUserClusterMapping, Array(ALGORITHM, CLUSTERID))
      allKnownUsersAllKnownAlgoUserClusterMapping = ParquetToDF.getDF(tempDir+"/allKnownUsersAllKnownAlgoUserClusterMapping")

      userClusters = UnionFunctions.union(allUsersNotInUCM, allKnownUsersAllKnownAlgoUserClusterMapping)
        .select(ALGORITHM, USERID, CLUSTERID).distinct()
      DFToParquet.putDF(tempDir+"/AdjustedUserClusterMapping2", userClusters, Array(ALGORITHM, CLUSTERID))
      userClusters = ParquetToDF.getDF(tempDir+"/AdjustedUserClusterMapping2")

      val allUserClustersWithoutPLPRanking = userClusters.select(ALGORITHM, CLUSTERID).distinct
        .join(resultPLP.select(ALGORITHM, CLUSTERID).distinct, Seq(ALGORITHM, CLUSTERID), "left_anti")

      // When the mapping holds an algorithm/cluster pair that has no PLP ranking, its users are
      // moved to that algorithm's lexicographically lowest ranked cluster, so every user in the
      // mapping can be scored against some ranking.
      if (!allUserClustersWithoutPLPRanking.rdd.isEmpty()){
        val lexicographicLowestClusterInPLPRanking = resultPLP.select(ALGORITHM, CLUSTERID).distinct
          .withColumn("lexicographicRank", row_number().over(Window.partitionBy(ALGORITHM).orderBy(CLUSTERID)))
          .where(col("lexicographicRank") === lit(1))

        // An algorithm with no ranked clusters at all has no lowest cluster, so the inner join
        // drops its users here.
        val userClustersToBeRenamed = userClusters.join(allUserClustersWithoutPLPRanking, Seq(ALGORITHM, CLUSTERID), "inner")
          .withColumnRenamed(CLUSTERID, "oldclusterid")
          .join(lexicographicLowestClusterInPLPRanking, Seq(ALGORITHM))
          .drop("oldclusterid")
          .select(ALGORITHM, USERID, CLUSTERID)

        val unchangedUserClusters = userClusters.join(allUserClustersWithoutPLPRanking, Seq(ALGORITHM, CLUSTERID), "left_anti")
          .select(ALGORITHM, USERID, CLUSTERID)

        userClusters = UnionFunctions.union(userClustersToBeRenamed, unchangedUserClusters)
          .select(ALGORITHM, USERID, CLUSTERID).distinct()
        DFToParquet.putDF(tempDir+"/AdjustedUserClusterMapping3", userClusters, Array(ALGORITHM, CLUSTERID))
        userClusters = ParquetToDF.getDF(tempDir+"/AdjustedUserClusterMapping3")

      }

      // Only purchases of products in the ranking, by users present in the adjusted mapping, are
      // kept.
      interactionsDB = interactionsDB
        .join(liveProductsDF.select(PRODUCTID), Seq(PRODUCTID), "inner")
        .join(userClusters.select(USERID).distinct(), Seq(USERID), "inner")

      // After the cast to double, rows are filtered again and rolled up per user and product.
      // Sales counts distinct interaction ids, while quantity and relevancy are summed. For
      // example, two checkouts of 1 and 2 units give Sales 2 and quantity 3.0.
      interactionsDB = interactionsDB
        .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
        .withColumn(relevancyCol, col(relevancyCol).cast(DoubleType))
        .where(col(QUANTITY) > 0 && col(relevancyCol) > 0)
        .groupBy(USERID, PRODUCTID)
        .agg(
          countDistinct(INTERACTIONID).as("Sales"),
          sum(QUANTITY).alias(QUANTITY),
          sum(relevancyCol).alias(relevancyCol)
        )

      DFToParquet.putDF(tempDir+"/relevantInteractions", interactionsDB)
      interactionsDB = ParquetToDF.getDF(tempDir+"/relevantInteractions")

      if (calculateMetricsRequiredByAjio){
        val allAlgoClusterPairs = resultPLP.select(ALGORITHM, CLUSTERID).distinct().persist()

        allAlgoNames
          .where(col(ALGORITHM) =!= lit(singletonClusteringAlgoName))

        gaCohortInteractions = ParquetToDF.getDF(Utils.gaClusterPathPLP)

        // The right join keeps every non-singleton algorithm/cluster pair from the ranking. A
        // cluster with no GA views for the date still appears, with null product and views.
        gaCohortInteractions = gaCohortInteractions.where(col(DATE)===dateWhenPLPRankingIsShown)
          .groupBy(PRODUCTID, CLUSTERID)
          .agg(sum(PLPViewsPerDay).alias(PLPViewsPerDay))
          .join(allAlgoClusterPairs.where(col(ALGORITHM) =!= lit(singletonClusteringAlgoName)),
            Seq(CLUSTERID), "right")
          .select(ALGORITHM, CLUSTERID, PRODUCTID, PLPViewsPerDay).distinct.persist()

        // Singleton algorithm rows are "cluster0" views per product, summed over all rows kept
        // above.
        val gaCohortInteractionsForSingletonClusteringAlgo = gaCohortInteractions.groupBy(PRODUCTID)
          .agg(sum(PLPViewsPerDay).alias(PLPViewsPerDay))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
          .withColumn(CLUSTERID, lit("cluster0"))
          .select(ALGORITHM, CLUSTERID, PRODUCTID, PLPViewsPerDay).distinct.persist()

        // The positional union relies on both frames selecting the same column order.
        gaCohortInteractions = gaCohortInteractions.union(gaCohortInteractionsForSingletonClusteringAlgo)

        DFToParquet.putDF(tempDir+"/gaCohortInteractions", gaCohortInteractions)
        gaCohortInteractions = ParquetToDF.getDF(tempDir+"/gaCohortInteractions")
      }

      // Brand names are lowercased. The characters &, _, . and @ become spaces, runs of spaces
      // collapse, and spaces become hyphens. For example, "Tommy & Co." becomes "tommy-co-",
      // keeping the trailing hyphen.
      productBrandMapping = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
        .selectExpr(s"$ITEM_ID as $PRODUCTID", s"$BRANDNAME")
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "&", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "_", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "\\.", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "@", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " +", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " ", "-"))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "-+", "-"))
        .distinct().na.drop

      // This normalisation must match the product brand normalisation step for step, or the brand
      // join will miss premium brands.
      premiumBrands = CSVToDF.getDF("/data/ecomm/ajio/metadata/premiumbrands.csv")
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "&", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "_", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "\\.", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "@", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " +", " "))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), " ", "-"))
        .withColumn(BRANDNAME, regexp_replace(lower(col(BRANDNAME)), "-+", "-"))
        .distinct()
        .withColumn("isPremiumBrand", lit(1))

    }
  }

}
