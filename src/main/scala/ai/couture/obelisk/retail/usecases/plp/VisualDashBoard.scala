/*
 * Builds a grid-style dashboard of ranked products per user segment and category level, writes it
 * as a CSV file and to a JDBC table, and saves per-product sales and GA stats alongside it.
 * setArguments resolves the display date, input paths and feature flags, and decides whether the
 * run is skipped. load reads the ranking, the product-to-category data, the purchase and GA
 * histories, the display attributes and the user clusters. doTransformations ranks products within
 * global, L1, L2 and brick partitions, lays each partition out as rows of PRODUCTS_IN_A_ROW slots
 * and pivots every row into one record, then decorates each slot with attributes and stats. The
 * stages share data only through the object's mutable fields, so they must run in that order, and
 * skipTask turns load, doTransformations and save into no-ops.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, countDistinct, first, lit, lower, row_number, sum, when}
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession, functions}

import scala.util.Random

/**
 * Every input, intermediate frame and flag is a mutable field, because the lifecycle overrides
 * pass data only through this shared state. A field read before the stage that assigns it is still
 * null, empty or false.
 */
object VisualDashBoard extends ArgumentsSetterUtils with BaseBlocks {

  //Assigning number of rows per PLP to decide which products to limit for visual dashboard
  val NO_OF_ROWS_PER_L1LEVEL = 100
  val NO_OF_ROWS_PER_L2LEVEL = 100
  val NO_OF_ROWS_GLOBAL = 100
  /**
   * Brick rows are numbered from zero and kept with a strict less-than, so 50 gives rows 0 to 49,
   * shown as 1 to 50. The other three caps compare one-based row numbers with less-or-equal, so
   * each of them also yields exactly its stated number of rows.
   */
  val NO_OF_ROWS_PER_BRICK = 50
  /**
   * Created once when the object initialises; doTransformations uses it to supply a column-less
   * empty frame for each dashboard level that is switched off.
   */
  val spark: SparkSession = SparkConfig.getSparkSession()
  /**
   * Revenue column in the interactions data: load casts it to double, keeps only positive values
   * and sums it per user-product, and doTransformations sums it again per segment into
   * TotalBookedRev.
   */
  val relevancyCol = "booked_rev"
  /**
   * Number of slots in one dashboard row, which drives the RowNumber and position arithmetic for
   * every level. setArguments replaces the initial 5 with the configured value, which defaults to
   * 2.
   */
  var PRODUCTS_IN_A_ROW = 5
  /**
   * Dates are yyyy-MM-dd strings. dateWhenPLPRankingIsShown is the day the dashboard describes: it
   * is the upper bound of both history windows in load and is part of the ranking and cluster
   * paths.
   */
  var dateWhenPLPRankingIsShown, testDate, oneWeekOldDate, algoName, reformattedProductAttributesPath, plpDashboardTable = ""
  // store data to be read from legos
  var resPLP, resPLPGlobal, resPLPl1, resPLPl2, resPLPBrick,
  resPLPBrick2, resPLPFormattedBrick, resPLPFormattedBrick2, resPLPFormattedGlobal,
  resPLPFormattedL1level, resPLPFormattedL2level, visualPLP: DataFrame = _
  /**
   * Raw inputs filled by load. doTransformations later reassigns productAttributes to product id
   * plus category names, and gaCohortInteractions to the per-algorithm copy.
   */
  var productAttributes, brickDetails, reformattedProductAttributes, ajioBrickDetails, userClusters,
  interactionsDB, gaCohortInteractions, processedGaData, productLevelHistoricalStats: DataFrame = _

  /**
   * generate2x2Dashboard keeps only two slot columns per row. includeAlgoColumn keeps every
   * algorithm and the ALGORITHM column in the output. The third flag switches the category source
   * from brick ids to a per-date product file.
   */
  var generate2x2Dashboard, includeAlgoColumn, useBrickDetailsInferredFromAjioRelevanceFilesForDate: Boolean = _
  /**
   * rankColumn names the rank column in the ranking input. If it contains "Actual", the ranking is
   * read from the CSV at actualPLPRankingPath instead of the parquet history.
   */
  var PLPRankingHistoryPath, baseDir, rankColumn, actualPLPRankingPath = ""
  var userClusterHistoryPath: String = ""
  var singletonClusteringAlgoName: String = ""
  var tempDir = ""
  /**
   * Set by setArguments when neither ranking input is usable, and by load when the display
   * attributes cannot be read. When true, load, doTransformations and save do nothing.
   */
  var skipTask = false
  /**
   * When true, doTransformations adds one extra clustering in which every user falls into
   * "cluster0" under singletonClusteringAlgoName, with global GA counts attached to that cluster.
   */
  var createCluster0UserClustersDF = false
  var createGlobalLevelDashBoard = false
  var createL1LevelDashBoard = false
  var createL2LevelDashBoard = false
  var createBrickLevelDashBoard = false
  /**
   * Length in days of the purchase and GA look-back windows, counted back from the display date.
   * It defaults to 30.
   */
  var numHistoricalDays: Int = _

  /** JDBC uri of the MySQL database that the dashboard tables are pushed to */
  var mySQLURI: String = _

  override def setArguments(): Unit = {
    import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_
    // Target for the JDBC write in save; it falls back to the production URI constant when the
    // task config gives none.
    mySQLURI = setArgument("mysql_connection_uri", ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.MYSQL_CONNECTION_URI_PROD, args = taskConfigs)

    algoName = setArgument("algoName", "PremiumClustering", args = taskConfigs)
    includeAlgoColumn = setArgument("includeAlgoColumn", false, args = taskConfigs)
    // With no config, the layout is two products per row and generate2x2Dashboard is true, so the
    // two-column select matches the two positions the pivot produces.
    PRODUCTS_IN_A_ROW = setArgument("PRODUCTS_IN_A_ROW", 2, args = taskConfigs)
    generate2x2Dashboard = setArgument("generate2x2Dashboard", true, args = taskConfigs)
    createGlobalLevelDashBoard = setArgument("createGlobalLevelDashBoard", false, args = taskConfigs)
    createL1LevelDashBoard = setArgument("createL1LevelDashBoard", false, args = taskConfigs)
    createL2LevelDashBoard = setArgument("createL2LevelDashBoard", false, args = taskConfigs)
    createBrickLevelDashBoard = setArgument("createBrickLevelDashBoard", true, args = taskConfigs)
    // "None" is the sentinel for no configured date. In that case the display date comes from
    // getFutureDateFromHere with offset 2, applied to the value stored at the ranking-init HDFS
    // object.
    testDate = setArgument("dateWhenPLPRankingIsShown", "None", args = taskConfigs)
    if (testDate == "None") {
      dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(2, HdfsUtils.getObject(UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString, "yyyy-MM-dd")
    }
    else dateWhenPLPRankingIsShown = testDate
    oneWeekOldDate = DateTimeUtil.getOldDateFromHere(7, dateWhenPLPRankingIsShown, "yyyy-MM-dd")
    baseDir = setArgument("baseDir", s"/data/ecomm/ajio/processed", args = taskConfigs)
    // Every default path below embeds the display date, so the date has to be resolved first.
    // Moving these lines above the date logic would bake an empty date into the paths.
    PLPRankingHistoryPath = setArgument("rankingFile", s"${baseDir}/PLPHistory/${dateWhenPLPRankingIsShown}/StoreLevelPLPRanking", args = taskConfigs)
    // Not configurable: the cluster mapping is always read from the same dated PLPHistory folder
    // as the default ranking.
    userClusterHistoryPath = s"${baseDir}/PLPHistory/${dateWhenPLPRankingIsShown}/${Constants.UserClusterMapping}"
    reformattedProductAttributesPath = setArgument("reformattedProductAttributesPath", s"${baseDir}/output/plp/PLPProductAttributes", args = taskConfigs)
    useBrickDetailsInferredFromAjioRelevanceFilesForDate = setArgument("useBrickDetailsInferredFromAjioRelevanceFilesForDate", false, args = taskConfigs)
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP", args = taskConfigs)
    createCluster0UserClustersDF = setArgument("createCluster0UserClustersDF", true, args = taskConfigs)
    numHistoricalDays = setArgument("numHistoricalDays", 30, args = taskConfigs)
    rankColumn = setArgument("rankColumn", "productrank", args = taskConfigs)
    // Used only when rankColumn contains "Actual"; it points at a CSV of ranked products under the
    // evaluation output for the display date.
    actualPLPRankingPath = setArgument("actualPLPRankingPath", s"${baseDir}/PLPResultsEvaluation/${dateWhenPLPRankingIsShown}/rowRankedMetrics/2ProductsPerRow/DetailedMetrics/T0/RankingComparisonMetrics/DetailedRankingDF", args = taskConfigs)

    skipTask = {
      // The run skips when the ranking history is missing, unless rankColumn contains "Actual" and
      // the actual-ranking CSV exists. For example, history missing with rankColumn "productrank"
      // skips, while history missing with an "Actual…" column and the CSV present proceeds.
      if (!HdfsUtils.existPath(PLPRankingHistoryPath) && (!(rankColumn.contains("Actual") && HdfsUtils.existPath(actualPLPRankingPath)))) {
        println("Could not find Legos output. Skipping task")
        true
      }
      else {
        false
      }
    }
    plpDashboardTable = setArgument("plp_dashboard_table", "AJIOB2C.Ajio_PLP_Visual_Dashboard", args = taskConfigs)
    // Each run gets its own scratch directory, named with 10 random alphanumeric characters under
    // baseDir/temp. save writes the intermediate parquet there and deletes the directory
    // afterwards.
    tempDir = s"${baseDir}/temp/" + Random.alphanumeric.take(10).mkString
  }

  override def load(): Unit = {
    import Constants.STANDARD_COL_NAMES._

    if (!skipTask) {
      if (rankColumn.contains("Actual")) {
        // Adds a constant store value because the window partitions and groupings in
        // doTransformations all include "store". distinct removes repeated ranking rows from the
        // CSV.
        resPLP = CSVToDF.getDF(actualPLPRankingPath)
          .withColumn("store", lit("rilfnl"))
          .select(ALGORITHM, PRODUCTID, rankColumn, CLUSTERID, "store").distinct()
      }
      else {
        // The ranking's own brick id is dropped, so category columns come only from the
        // product-attribute join in doTransformations and no duplicate brick column appears.
        resPLP = ParquetToDF.getDF(PLPRankingHistoryPath).drop(BRICKID)
      }
      // The catalogue's item id and similargrouplevel are renamed to the standard product and
      // brick id names, so that the joins in doTransformations can use shared key columns.
      productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).withColumnRenamed(ITEM_ID, PRODUCTID)
        .withColumnRenamed("similargrouplevel", BRICKID).select(PRODUCTID, BRICKID).distinct()
      // Maps a brick id to its L1, L2 and brick names. It is used when the per-date product file
      // is not selected.
      brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
        .select(col(L1NAME), col(L2NAME), col(BRICKNAME), col("similargrouplevel").as(BRICKID))
      if (useBrickDetailsInferredFromAjioRelevanceFilesForDate) {
        // Per-date file keyed directly by product id, read from a date=… partition folder of the
        // display date. It is read only when that flag is set.
        ajioBrickDetails = ParquetToDF.getDF(HyperParams.PLPRecommendationConstants.AJIO_BRICK_DETAILS_LEGOS_PATH + s"/date=${dateWhenPLPRankingIsShown}")
          .select(PRODUCTID, L1NAME, L2NAME, BRICKNAME)
      }

      // With display day D and the default of 30, startDate is D-30. Purchases then cover D-30 to
      // D-1 (upper bound exclusive), while both GA frames cover D-30 to D inclusive.
      val startDate = DateTimeUtil.getOldDateFromHere(numHistoricalDays, dateWhenPLPRankingIsShown, "yyyy-MM-dd")
      // Keeps checkout events whose purchase flag is "new" (both compared in lower case) with
      // non-null user, product and date. Quantity and revenue are cast to double, and a value that
      // fails the cast becomes null, which fails the "> 0" test and is dropped. Rows are summed
      // per user-product.
      interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull &&
          lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new" &&
          col(DATE) >= startDate && col(DATE) < dateWhenPLPRankingIsShown)
        .select(USERID, PRODUCTID, QUANTITY, relevancyCol)
        .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
        .withColumn(relevancyCol, col(relevancyCol).cast(DoubleType))
        .where(col(QUANTITY) > 0 && col(relevancyCol) > 0)
        .groupBy(USERID, PRODUCTID)
        .agg(sum(QUANTITY).alias(QUANTITY), sum(relevancyCol).alias(relevancyCol))
      // Daily PLP views and clicks are summed per product and cluster over the window. The result
      // has no algorithm column until doTransformations cross-joins it with the algorithm list.
      gaCohortInteractions = ParquetToDF.getDF(Utils.gaClusterPathPLP).filter(col(DATE) >= startDate && col(DATE) <= dateWhenPLPRankingIsShown)
        .groupBy(PRODUCTID, CLUSTERID).agg(sum(PLPViewsPerDay).as(PLPViewsPerDay), sum(PLPClicksPerDay).as(PLPClicksPerDay))
      // Same sums without the cluster split. doTransformations uses this global view as the GA
      // data of the singleton cluster.
      processedGaData = ParquetToDF.getDF(Utils.gaGlobalPathPLP).filter(col(DATE) >= startDate && col(DATE) <= dateWhenPLPRankingIsShown)
        .groupBy(PRODUCTID).agg(sum(PLPViewsPerDay).as(PLPViewsPerDay), sum(PLPClicksPerDay).as(PLPClicksPerDay))
      // A failed read only sets skipTask; the remaining load below still runs, but
      // doTransformations and save then return immediately and nothing is written.
      try {
        reformattedProductAttributes = CSVToDF.getDF(reformattedProductAttributesPath).select("ProductID", "ProductName", "ImgCode",
          "Attribute1", "Attribute2", "Attribute3").distinct()
      }
      catch {
        case e: Exception => skipTask = true
      }
      // One row per algorithm, user and cluster. A user appears once for each clustering
      // algorithm, which later fans purchase rows out to one copy per algorithm.
      userClusters = ParquetToDF.getDF(userClusterHistoryPath).select(ALGORITHM, USERID, CLUSTERID).distinct()
    }

  }

  override def doTransformations(): Unit = {
    if (!skipTask) {
      import Constants.STANDARD_COL_NAMES._
      // Both branches leave productAttributes as product id plus L1, L2 and brick names. This
      // branch joins by product id against the per-date file, and the other joins by brick id
      // against the brick details.
      if (useBrickDetailsInferredFromAjioRelevanceFilesForDate) {
        productAttributes = productAttributes.select(PRODUCTID, BRICKID).join(ajioBrickDetails, Seq(PRODUCTID), "left").drop(BRICKID)
      }
      else {
        productAttributes = productAttributes.select(PRODUCTID, BRICKID).join(brickDetails, Seq(BRICKID), "left").drop(BRICKID)
      }
      // A left join, so every ranked product survives. Products with no category match get null
      // names and fall into their own null partitions in the level windows.
      resPLP = resPLP.join(productAttributes, Seq(PRODUCTID), "left")
      //Tagging all products in gaCohortInteractions to every algorithm
      gaCohortInteractions = gaCohortInteractions.crossJoin(broadcast(userClusters.select(ALGORITHM).distinct()))
      //Creating a userClusters dataframe which puts every user in one cluster
      if (createCluster0UserClustersDF) {
        // Gives every user who has any cluster assignment one extra membership in "cluster0" under
        // the singleton algorithm name, so that the global view is treated like any other
        // clustering.
        val cluster0UserClustersDF = userClusters.select(USERID).distinct()
          .withColumn(CLUSTERID, lit("cluster0"))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName))
          .select(ALGORITHM, USERID, CLUSTERID)
        // distinct removes duplicate memberships if the singleton algorithm already existed in the
        // loaded mapping.
        userClusters = UnionFunctions.union(userClusters, cluster0UserClustersDF).select(ALGORITHM, USERID, CLUSTERID).distinct().persist()
        //Adding global GA data into the cohort GA data
        gaCohortInteractions = UnionFunctions.union(gaCohortInteractions, processedGaData
          .withColumn(CLUSTERID, lit("cluster0"))
          .withColumn(ALGORITHM, lit(singletonClusteringAlgoName)))
      }
      // Users with no cluster keep their purchases with null algorithm and cluster. A user in k
      // algorithms contributes each purchase k times, once per algorithm-cluster pair.
      val allRelevantInteractionsWithUserClusterInfo = interactionsDB.join(userClusters, Seq(USERID), "left")
      //Creating stats for a product's interaction history
      val productLevelInteractionsHistoricalStats = allRelevantInteractionsWithUserClusterInfo
        .groupBy(ALGORITHM, CLUSTERID, PRODUCTID).agg(functions.round(sum(relevancyCol), 1).alias("TotalBookedRev"),
        sum(QUANTITY).alias("TotalUnitsSold"),
        countDistinct(USERID).alias("DistinctPurchasers"))
        .withColumn("ASP", functions.round(when(col("TotalUnitsSold") > 0, col("TotalBookedRev") / col("TotalUnitsSold"))
          .otherwise(lit(0.0)), 1))
      //Creating stats for a product's GA counts
      val productLevelGaHistoricalStats = gaCohortInteractions.groupBy(ALGORITHM, CLUSTERID, PRODUCTID)
        .agg(functions.round(sum(PLPViewsPerDay), 1).alias("TotalPLPViews"), sum(PLPClicksPerDay).alias("TotalPLPClicks"))

      // The outer join keeps products that have only sales or only GA data. The right join to the
      // ranking's distinct (algorithm, cluster, product) triples keeps exactly the ranked triples.
      // Missing numbers become 0.0, and the cluster column is renamed UserSegment to match the
      // dashboard key.
      productLevelHistoricalStats = productLevelInteractionsHistoricalStats
        .join(productLevelGaHistoricalStats, Seq(ALGORITHM, CLUSTERID, PRODUCTID), "outer")
        .join(resPLP.select(ALGORITHM, CLUSTERID, PRODUCTID).distinct(), Seq(ALGORITHM, CLUSTERID, PRODUCTID), "right")
        .na.fill(0.0, Seq("TotalBookedRev", "TotalUnitsSold", "DistinctPurchasers", "ASP", "TotalPLPViews", "TotalPLPClicks"))
        .withColumnRenamed(CLUSTERID, "UserSegment")
        .persist()

      //Finding products in every brick-segment based on rank
      //Global level
      if (createGlobalLevelDashBoard) {
        // Keeps one ranking row per product, rank, cluster, algorithm and store before numbering,
        // so a repeated ranking row cannot take two slots.
        resPLPGlobal = resPLP.select(ALGORITHM, PRODUCTID, rankColumn, CLUSTERID, "store").distinct() //Assuming that the same products get recommended multiple times inside the same category or globally
        val windowglobalLevel = Window.partitionBy(ALGORITHM, CLUSTERID, "store").orderBy(rankColumn)
        // row_number overwrites the rank with a dense 1..n per algorithm, cluster and store. Gaps
        // in the source ranks close up, and products with equal ranks get an arbitrary order
        // between them.
        resPLPGlobal = resPLPGlobal.withColumn(rankColumn, row_number().over(windowglobalLevel))
        // Places rank r in RowNumber ((r-1)/P)+1, truncated, and in position r mod P, or P when
        // the remainder is 0. With P=2: ranks 1 and 2 give row 1, positions 1 and 2; rank 3 gives
        // row 2, position 1; rank 4 gives row 2, position 2.
        resPLPGlobal = resPLPGlobal.withColumn("RowNumber", ((col(rankColumn) - lit(1)) / lit(PRODUCTS_IN_A_ROW) + lit(1)).cast(IntegerType))
          .withColumn("position", when(col(rankColumn) % lit(PRODUCTS_IN_A_ROW) =!= 0, col(rankColumn) % lit(PRODUCTS_IN_A_ROW)).otherwise(PRODUCTS_IN_A_ROW))
          .withColumn("position", col("position").cast(IntegerType)).persist()

        // Keeps the first 100 rows. The pivot turns each row into one record whose columns
        // "1".."P" hold the product at that position. first() picks one product per cell, and a
        // position absent in a row (for example the last, partly filled row) becomes null.
        resPLPFormattedGlobal = resPLPGlobal.filter(col("RowNumber") <= NO_OF_ROWS_GLOBAL)
          .groupBy(ALGORITHM, CLUSTERID, "store", "RowNumber")
          .pivot("position").agg(first(col(PRODUCTID)).as(PRODUCTID))
        // withColumnRenamed ignores a missing source column, so these renames work for any P up to
        // five. Positions beyond five keep their numeric names and are dropped by the select
        // below.
        resPLPFormattedGlobal = resPLPFormattedGlobal
          .withColumnRenamed("1", "ProductIDColumn1")
          .withColumnRenamed("2", "ProductIDColumn2")
          .withColumnRenamed("3", "ProductIDColumn3")
          .withColumnRenamed("4", "ProductIDColumn4")
          .withColumnRenamed("5", "ProductIDColumn5")
          .withColumnRenamed(CLUSTERID, "UserSegment")
          .withColumn("PLPLevel", lit("Global"))
          .withColumn("MainCategory", lit("-"))
          .withColumn("SubCategory", lit("-"))
          .withColumn("ProductGroup", lit("-"))
        // The two-column select keeps only positions 1 and 2 of each row. The five-column select
        // needs the pivot to have produced columns "3".."5", which happens only when P is at least
        // 5 and those positions hold data.
        if (generate2x2Dashboard) {
          resPLPFormattedGlobal = resPLPFormattedGlobal.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2")
        }
        else {
          resPLPFormattedGlobal = resPLPFormattedGlobal.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2", "ProductIDColumn3", "ProductIDColumn4", "ProductIDColumn5")
        }
      }
      else {
        // A column-less empty frame stands in for a disabled level in the union below.
        resPLPFormattedGlobal = spark.emptyDataFrame
      }

      //L1 level
      if (createL1LevelDashBoard) {
        // Same layout as the global level, but numbered separately within each L1 name, so each
        // main category starts again at row 1, position 1.
        resPLPl1 = resPLP.select(PRODUCTID, rankColumn, ALGORITHM, L1NAME, CLUSTERID, "store").distinct() //Assuming that the same products get recommended multiple times inside the same category or globally
        val windowl1level = Window.partitionBy(ALGORITHM, CLUSTERID, L1NAME, "store").orderBy(rankColumn) //rank assigned based on ranking from main PLP
        // The new rank goes into l1rank and the source rank column is left as it is; it only
        // orders the window.
        resPLPl1 = resPLPl1.withColumn("l1rank", row_number().over(windowl1level))
        resPLPl1 = resPLPl1.withColumn("RowNumber", ((col("l1rank") - lit(1)) / lit(PRODUCTS_IN_A_ROW) + lit(1)).cast(IntegerType))
          .withColumn("position", when(col("l1rank") % lit(PRODUCTS_IN_A_ROW) =!= 0, col("l1rank") % lit(PRODUCTS_IN_A_ROW)).otherwise(PRODUCTS_IN_A_ROW))
          .withColumn("position", col("position").cast(IntegerType)).persist()

        // L1NAME is both a grouping key here and the source of MainCategory below, so each record
        // keeps its category label.
        resPLPFormattedL1level = resPLPl1.filter(col("RowNumber") <= NO_OF_ROWS_PER_L1LEVEL)
          .groupBy(ALGORITHM, CLUSTERID, L1NAME, "RowNumber", "store").pivot("position")
          .agg(first(col(PRODUCTID)).as(PRODUCTID))
        //Creating columns for placeholder
        resPLPFormattedL1level = resPLPFormattedL1level.withColumnRenamed(CLUSTERID, "UserSegment").withColumn("PLPLevel", lit("L1")).withColumn("MainCategory", col(L1NAME))
          .withColumn("SubCategory", lit("-")).withColumn("ProductGroup", lit("-"))
          .withColumnRenamed("1", "ProductIDColumn1").withColumnRenamed("2", "ProductIDColumn2").withColumnRenamed("3", "ProductIDColumn3").withColumnRenamed("4", "ProductIDColumn4").withColumnRenamed("5", "ProductIDColumn5")

        // The same two-column versus five-column choice as the global level, with the same
        // requirement on P for the wider select.
        if (generate2x2Dashboard) {
          resPLPFormattedL1level = resPLPFormattedL1level.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2")
        }
        else {
          resPLPFormattedL1level = resPLPFormattedL1level.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2", "ProductIDColumn3", "ProductIDColumn4", "ProductIDColumn5")
        }
      }
      else {
        resPLPFormattedL1level = spark.emptyDataFrame
      }

      //L2 level
      if (createL2LevelDashBoard) {
        // The partition adds L2 within L1, so an L2 name that exists under two L1 categories is
        // laid out as two separate listings.
        val windowl2level = Window.partitionBy(ALGORITHM, CLUSTERID, L1NAME, L2NAME, "store").orderBy(rankColumn)
        resPLPl2 = resPLP.select(PRODUCTID, rankColumn, ALGORITHM, L1NAME, L2NAME, CLUSTERID, "store").distinct() //Assuming that the same products get recommended multiple times inside the same category or globally
        resPLPl2 = resPLPl2.withColumn("l2rank", row_number().over(windowl2level))
        // Same arithmetic as the other levels: with P=2, l2rank 5 gives row 3, position 1.
        resPLPl2 = resPLPl2.withColumn("RowNumber", ((col("l2rank") - lit(1)) / lit(PRODUCTS_IN_A_ROW) + lit(1))
          .cast(IntegerType))
          .withColumn("position", when(col("l2rank") % lit(PRODUCTS_IN_A_ROW) =!= 0,
            col("l2rank") % lit(PRODUCTS_IN_A_ROW)).otherwise(PRODUCTS_IN_A_ROW))
          .withColumn("position", col("position").cast(IntegerType)).persist()

        // The L1 name is kept in the grouping so it can be renamed to MainCategory; grouping on L2
        // alone would merge same-named subcategories.
        resPLPFormattedL2level = resPLPl2.filter(col("RowNumber") <= NO_OF_ROWS_PER_L2LEVEL)
          .groupBy(ALGORITHM, CLUSTERID, L2NAME, L1NAME, "RowNumber", "store").pivot("position")
          .agg(first(col(PRODUCTID)).as(PRODUCTID))

        // L1 and L2 names become MainCategory and SubCategory, and ProductGroup is filled with
        // "-".
        resPLPFormattedL2level = resPLPFormattedL2level.withColumnRenamed(CLUSTERID, "UserSegment").withColumn("PLPLevel", lit("L2"))
          .withColumn("ProductGroup", lit("-"))
          .withColumnRenamed("1", "ProductIDColumn1")
          .withColumnRenamed(L1NAME, "MainCategory")
          .withColumnRenamed(L2NAME, "SubCategory")
          .withColumnRenamed("2", "ProductIDColumn2")
          .withColumnRenamed("3", "ProductIDColumn3")
          .withColumnRenamed("4", "ProductIDColumn4")
          .withColumnRenamed("5", "ProductIDColumn5")
        // The same column selection as the other levels, so all four level frames line up for the
        // union.
        if (generate2x2Dashboard) {
          resPLPFormattedL2level = resPLPFormattedL2level.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2")
        }
        else {
          resPLPFormattedL2level = resPLPFormattedL2level.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2", "ProductIDColumn3", "ProductIDColumn4", "ProductIDColumn5")
        }
      }
      else {
        resPLPFormattedL2level = spark.emptyDataFrame
      }

      //Brick level
      if (createBrickLevelDashBoard) {
        // Unlike the other levels, this reads resPLP without distinct, so every ranking row takes
        // a slot.
        val windowbricklevel = Window.partitionBy(ALGORITHM, CLUSTERID, L1NAME, L2NAME, BRICKNAME, "store").orderBy(rankColumn)
        resPLPBrick = resPLP.withColumn("brickrank", row_number().over(windowbricklevel))
        // This level omits the +1, so rows start at 0. With P=2, brickrank 1 and 2 give row 0, and
        // brickrank 3 gives row 1; the +1 after the pivot shifts them to 1 and 2.
        resPLPBrick = resPLPBrick.withColumn("RowNumber", ((col("brickrank") - lit(1)) / lit(PRODUCTS_IN_A_ROW))
          .cast(IntegerType))
          .withColumn("position", when(col("brickrank") % lit(PRODUCTS_IN_A_ROW) =!= 0,
            col("brickrank") % lit(PRODUCTS_IN_A_ROW)).otherwise(PRODUCTS_IN_A_ROW)).withColumn("position", col("position")
          .cast(IntegerType)).persist()

        // The strict less-than on zero-based rows keeps rows 0 to 49, which is 50 displayed rows.
        resPLPFormattedBrick = resPLPBrick.filter(col("RowNumber") < NO_OF_ROWS_PER_BRICK)
          .groupBy(ALGORITHM, CLUSTERID, L2NAME, L1NAME, BRICKNAME, "RowNumber", "store").pivot("position")
          .agg(first(col(PRODUCTID)).as(PRODUCTID))

        // Converts the zero-based row to the same one-based numbering as the other levels before
        // the union, and copies the brick name into ProductGroup.
        resPLPFormattedBrick = resPLPFormattedBrick.withColumn("RowNumber", col("RowNumber") + 1)
          .withColumnRenamed(CLUSTERID, "UserSegment")
          .withColumn("PLPLevel", lit("Brick"))
          .withColumn("ProductGroup", col(BRICKNAME))
          .withColumnRenamed(L1NAME, "MainCategory")
          .withColumnRenamed(L2NAME, "SubCategory")
          .withColumnRenamed("1", "ProductIDColumn1")
          .withColumnRenamed("2", "ProductIDColumn2")
          .withColumnRenamed("3", "ProductIDColumn3")
          .withColumnRenamed("4", "ProductIDColumn4")
          .withColumnRenamed("5", "ProductIDColumn5")
        // The same two-column versus five-column choice as the other levels.
        if (generate2x2Dashboard) {
          resPLPFormattedBrick = resPLPFormattedBrick.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2")
        }
        else {
          resPLPFormattedBrick = resPLPFormattedBrick.select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
            "ProductIDColumn1", "ProductIDColumn2", "ProductIDColumn3", "ProductIDColumn4", "ProductIDColumn5")
        }
      }
      else {
        resPLPFormattedBrick = spark.emptyDataFrame
      }

      //union all the dataframes
      visualPLP = UnionFunctions.union(resPLPFormattedL1level, resPLPFormattedL2level, resPLPFormattedBrick, resPLPFormattedGlobal)

      // When set, every algorithm's rows are kept, and ALGORITHM stays both a join key and an
      // output column. Otherwise only algoName's rows are kept and the column is dropped from the
      // output.
      if (includeAlgoColumn) {
        if (generate2x2Dashboard) {
          // For each slot, display attributes are joined on that slot's product id and the stats
          // on (product, algorithm, UserSegment). The columns are renamed with the slot prefix
          // before the next join, because the next join brings columns with the same names.
          // na.fill("-") affects only string columns, so numeric stats of an unmatched slot stay
          // null.
          visualPLP = visualPLP.join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn1"), Seq("ProductIDColumn1"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "1_ProductName")
            .withColumnRenamed("ImgCode", "1_ImgCode")
            .withColumnRenamed("Attribute1", "1_Attribute1")
            .withColumnRenamed("Attribute2", "1_Attribute2")
            .withColumnRenamed("Attribute3", "1_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn1"), Seq("ProductIDColumn1", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "1_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "1_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "1_Attribute6")
            .withColumnRenamed("ASP", "1_Attribute7")
            .withColumnRenamed("TotalPLPViews", "1_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "1_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn2"), Seq("ProductIDColumn2"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "2_ProductName")
            .withColumnRenamed("ImgCode", "2_ImgCode")
            .withColumnRenamed("Attribute1", "2_Attribute1")
            .withColumnRenamed("Attribute2", "2_Attribute2")
            .withColumnRenamed("Attribute3", "2_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn2"), Seq("ProductIDColumn2", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "2_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "2_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "2_Attribute6")
            .withColumnRenamed("ASP", "2_Attribute7")
            .withColumnRenamed("TotalPLPViews", "2_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "2_Attribute9")
            .select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
              "ProductIDColumn1", "1_ProductName", "1_ImgCode", "1_Attribute1", "1_Attribute2", "1_Attribute3",
              "1_Attribute4", "1_Attribute5", "1_Attribute6", "1_Attribute7", "1_Attribute8", "1_Attribute9",
              "ProductIDColumn2", "2_ProductName", "2_ImgCode", "2_Attribute1", "2_Attribute2", "2_Attribute3",
              "2_Attribute4", "2_Attribute5", "2_Attribute6", "2_Attribute7", "2_Attribute8", "2_Attribute9")
            .distinct()
        }
        else {
          // The same per-slot join-and-rename chain repeated for five slots. Each stats join needs
          // UserSegment and ALGORITHM, both present because this branch does not filter by
          // algorithm.
          visualPLP = visualPLP.join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn1"), Seq("ProductIDColumn1"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "1_ProductName")
            .withColumnRenamed("ImgCode", "1_ImgCode")
            .withColumnRenamed("Attribute1", "1_Attribute1")
            .withColumnRenamed("Attribute2", "1_Attribute2")
            .withColumnRenamed("Attribute3", "1_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn1"), Seq("ProductIDColumn1", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "1_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "1_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "1_Attribute6")
            .withColumnRenamed("ASP", "1_Attribute7")
            .withColumnRenamed("TotalPLPViews", "1_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "1_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn2"), Seq("ProductIDColumn2"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "2_ProductName")
            .withColumnRenamed("ImgCode", "2_ImgCode")
            .withColumnRenamed("Attribute1", "2_Attribute1")
            .withColumnRenamed("Attribute2", "2_Attribute2")
            .withColumnRenamed("Attribute3", "2_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn2"), Seq("ProductIDColumn2", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "2_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "2_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "2_Attribute6")
            .withColumnRenamed("ASP", "2_Attribute7")
            .withColumnRenamed("TotalPLPViews", "2_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "2_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn3"), Seq("ProductIDColumn3"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "3_ProductName")
            .withColumnRenamed("ImgCode", "3_ImgCode")
            .withColumnRenamed("Attribute1", "3_Attribute1")
            .withColumnRenamed("Attribute2", "3_Attribute2")
            .withColumnRenamed("Attribute3", "3_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn3"), Seq("ProductIDColumn3", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "3_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "3_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "3_Attribute6")
            .withColumnRenamed("ASP", "3_Attribute7")
            .withColumnRenamed("TotalPLPViews", "3_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "3_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn4"), Seq("ProductIDColumn4"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "4_ProductName")
            .withColumnRenamed("ImgCode", "4_ImgCode")
            .withColumnRenamed("Attribute1", "4_Attribute1")
            .withColumnRenamed("Attribute2", "4_Attribute2")
            .withColumnRenamed("Attribute3", "4_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn4"), Seq("ProductIDColumn4", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "4_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "4_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "4_Attribute6")
            .withColumnRenamed("ASP", "4_Attribute7")
            .withColumnRenamed("TotalPLPViews", "4_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "4_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn5"), Seq("ProductIDColumn5"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "5_ProductName")
            .withColumnRenamed("ImgCode", "5_ImgCode")
            .withColumnRenamed("Attribute1", "5_Attribute1")
            .withColumnRenamed("Attribute2", "5_Attribute2")
            .withColumnRenamed("Attribute3", "5_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn5"), Seq("ProductIDColumn5", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "5_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "5_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "5_Attribute6")
            .withColumnRenamed("ASP", "5_Attribute7")
            .withColumnRenamed("TotalPLPViews", "5_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "5_Attribute9")
            .select(ALGORITHM, "store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
              "ProductIDColumn1", "1_ProductName", "1_ImgCode", "1_Attribute1", "1_Attribute2", "1_Attribute3",
              "1_Attribute4", "1_Attribute5", "1_Attribute6", "1_Attribute7", "1_Attribute8", "1_Attribute9",
              "ProductIDColumn2", "2_ProductName", "2_ImgCode", "2_Attribute1", "2_Attribute2", "2_Attribute3",
              "2_Attribute4", "2_Attribute5", "2_Attribute6", "2_Attribute7", "2_Attribute8", "2_Attribute9",
              "ProductIDColumn3", "3_ProductName", "3_ImgCode", "3_Attribute1", "3_Attribute2", "3_Attribute3",
              "3_Attribute4", "3_Attribute5", "3_Attribute6", "3_Attribute7", "3_Attribute8", "3_Attribute9",
              "ProductIDColumn4", "4_ProductName", "4_ImgCode", "4_Attribute1", "4_Attribute2", "4_Attribute3",
              "4_Attribute4", "4_Attribute5", "4_Attribute6", "4_Attribute7", "4_Attribute8", "4_Attribute9",
              "ProductIDColumn5", "5_ProductName", "5_ImgCode", "5_Attribute1", "5_Attribute2", "5_Attribute3",
              "5_Attribute4", "5_Attribute5", "5_Attribute6", "5_Attribute7", "5_Attribute8", "5_Attribute9")
            .distinct()
        }
      }
      else {
        // The filter runs before any join, so only algoName's dashboard rows are decorated.
        // ALGORITHM is still used as a stats join key but is left out of the final select.
        if (generate2x2Dashboard) {
          visualPLP = visualPLP.where(col(ALGORITHM) === algoName).join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn1"), Seq("ProductIDColumn1"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "1_ProductName")
            .withColumnRenamed("ImgCode", "1_ImgCode")
            .withColumnRenamed("Attribute1", "1_Attribute1")
            .withColumnRenamed("Attribute2", "1_Attribute2")
            .withColumnRenamed("Attribute3", "1_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn1"), Seq("ProductIDColumn1", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "1_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "1_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "1_Attribute6")
            .withColumnRenamed("ASP", "1_Attribute7")
            .withColumnRenamed("TotalPLPViews", "1_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "1_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn2"), Seq("ProductIDColumn2"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "2_ProductName")
            .withColumnRenamed("ImgCode", "2_ImgCode")
            .withColumnRenamed("Attribute1", "2_Attribute1")
            .withColumnRenamed("Attribute2", "2_Attribute2")
            .withColumnRenamed("Attribute3", "2_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn2"), Seq("ProductIDColumn2", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "2_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "2_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "2_Attribute6")
            .withColumnRenamed("ASP", "2_Attribute7")
            .withColumnRenamed("TotalPLPViews", "2_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "2_Attribute9")
            .select("store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
              "ProductIDColumn1", "1_ProductName", "1_ImgCode", "1_Attribute1", "1_Attribute2", "1_Attribute3",
              "1_Attribute4", "1_Attribute5", "1_Attribute6", "1_Attribute7", "1_Attribute8", "1_Attribute9",
              "ProductIDColumn2", "2_ProductName", "2_ImgCode", "2_Attribute1", "2_Attribute2", "2_Attribute3",
              "2_Attribute4", "2_Attribute5", "2_Attribute6", "2_Attribute7", "2_Attribute8", "2_Attribute9")
            .distinct()
        }
        else {
          // The five-slot form of the filtered chain; the final distinct removes rows duplicated
          // by join fan-out.
          visualPLP = visualPLP.where(col(ALGORITHM) === algoName).join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn1"), Seq("ProductIDColumn1"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "1_ProductName")
            .withColumnRenamed("ImgCode", "1_ImgCode")
            .withColumnRenamed("Attribute1", "1_Attribute1")
            .withColumnRenamed("Attribute2", "1_Attribute2")
            .withColumnRenamed("Attribute3", "1_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn1"), Seq("ProductIDColumn1", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "1_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "1_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "1_Attribute6")
            .withColumnRenamed("ASP", "1_Attribute7")
            .withColumnRenamed("TotalPLPViews", "1_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "1_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn2"), Seq("ProductIDColumn2"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "2_ProductName")
            .withColumnRenamed("ImgCode", "2_ImgCode")
            .withColumnRenamed("Attribute1", "2_Attribute1")
            .withColumnRenamed("Attribute2", "2_Attribute2")
            .withColumnRenamed("Attribute3", "2_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn2"), Seq("ProductIDColumn2", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "2_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "2_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "2_Attribute6")
            .withColumnRenamed("ASP", "2_Attribute7")
            .withColumnRenamed("TotalPLPViews", "2_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "2_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn3"), Seq("ProductIDColumn3"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "3_ProductName")
            .withColumnRenamed("ImgCode", "3_ImgCode")
            .withColumnRenamed("Attribute1", "3_Attribute1")
            .withColumnRenamed("Attribute2", "3_Attribute2")
            .withColumnRenamed("Attribute3", "3_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn3"), Seq("ProductIDColumn3", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "3_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "3_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "3_Attribute6")
            .withColumnRenamed("ASP", "3_Attribute7")
            .withColumnRenamed("TotalPLPViews", "3_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "3_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn4"), Seq("ProductIDColumn4"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "4_ProductName")
            .withColumnRenamed("ImgCode", "4_ImgCode")
            .withColumnRenamed("Attribute1", "4_Attribute1")
            .withColumnRenamed("Attribute2", "4_Attribute2")
            .withColumnRenamed("Attribute3", "4_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn4"), Seq("ProductIDColumn4", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "4_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "4_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "4_Attribute6")
            .withColumnRenamed("ASP", "4_Attribute7")
            .withColumnRenamed("TotalPLPViews", "4_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "4_Attribute9")
            .join(reformattedProductAttributes.withColumnRenamed("ProductID", "ProductIDColumn5"), Seq("ProductIDColumn5"), "left").na.fill("-")
            .withColumnRenamed("ProductName", "5_ProductName")
            .withColumnRenamed("ImgCode", "5_ImgCode")
            .withColumnRenamed("Attribute1", "5_Attribute1")
            .withColumnRenamed("Attribute2", "5_Attribute2")
            .withColumnRenamed("Attribute3", "5_Attribute3")
            .join(productLevelHistoricalStats.withColumnRenamed(PRODUCTID, "ProductIDColumn5"), Seq("ProductIDColumn5", ALGORITHM, "UserSegment"), "left").na.fill("-")
            .withColumnRenamed("TotalBookedRev", "5_Attribute4")
            .withColumnRenamed("TotalUnitsSold", "5_Attribute5")
            .withColumnRenamed("DistinctPurchasers", "5_Attribute6")
            .withColumnRenamed("ASP", "5_Attribute7")
            .withColumnRenamed("TotalPLPViews", "5_Attribute8")
            .withColumnRenamed("TotalPLPClicks", "5_Attribute9")
            .select("store", "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "RowNumber",
              "ProductIDColumn1", "1_ProductName", "1_ImgCode", "1_Attribute1", "1_Attribute2", "1_Attribute3",
              "1_Attribute4", "1_Attribute5", "1_Attribute6", "1_Attribute7", "1_Attribute8", "1_Attribute9",
              "ProductIDColumn2", "2_ProductName", "2_ImgCode", "2_Attribute1", "2_Attribute2", "2_Attribute3",
              "2_Attribute4", "2_Attribute5", "2_Attribute6", "2_Attribute7", "2_Attribute8", "2_Attribute9",
              "ProductIDColumn3", "3_ProductName", "3_ImgCode", "3_Attribute1", "3_Attribute2", "3_Attribute3",
              "3_Attribute4", "3_Attribute5", "3_Attribute6", "3_Attribute7", "3_Attribute8", "3_Attribute9",
              "ProductIDColumn4", "4_ProductName", "4_ImgCode", "4_Attribute1", "4_Attribute2", "4_Attribute3",
              "4_Attribute4", "4_Attribute5", "4_Attribute6", "4_Attribute7", "4_Attribute8", "4_Attribute9",
              "ProductIDColumn5", "5_ProductName", "5_ImgCode", "5_Attribute1", "5_Attribute2", "5_Attribute3",
              "5_Attribute4", "5_Attribute5", "5_Attribute6", "5_Attribute7", "5_Attribute8", "5_Attribute9")
            .distinct()
        }
      }
    }
  }

  /**
   * Writes the same dashboard twice, as one CSV under a rankColumn-specific folder and to the JDBC
   * table, then writes the stats and removes the scratch data.
   */
  override def save(): Unit = {
    if (!skipTask) {
      // Materialises the dashboard once, so the CSV and JDBC writes below read the saved parquet
      // instead of recomputing the whole join plan.
      DFToParquet.putDF(s"${tempDir}/PLPVisualDashboard", visualPLP)
      visualPLP = ParquetToDF.getDF(s"${tempDir}/PLPVisualDashboard")
      // repartition(1) yields a single CSV part file. Including rankColumn in the folder keeps
      // outputs from different rank columns apart.
      visualPLP.repartition(1).write.mode(SaveMode.Overwrite).format("csv").option("header", true)
        .option("encoding", "UTF-8").option("delimiter", ",").save(s"${baseDir}/output/plp/PLPVisualDashboard/${rankColumn}")

      // Holds a JDBC failure so it can be rethrown once the steps below have run.
      var jdbcWriteError: Exception = null
      try {
        // Overwrite with truncate empties the existing table rather than replacing it. A failure
        // here is printed and rethrown after the stats write and the temp cleanup run.
        visualPLP.write.option("truncate", "true").format("jdbc").option("url", mySQLURI)
          .option("dbtable", plpDashboardTable).option("driver", "com.mysql.jdbc.Driver")
          .option("numPartitions", 10L).option("rewriteBatchedStatements", true)
          .mode("overwrite").save()
      }
      catch {
        case e: Exception =>
          println(e)
          jdbcWriteError = e
      }

      DFToParquet.putDF(s"${baseDir}/output/plp/productLevelHistoricalStats", productLevelHistoricalStats)
      // visualPLP now reads from this directory, so it may be deleted only after both dashboard
      // writes have finished.
      HdfsUtils.delete(tempDir)
      // Rethrows a stored JDBC failure only after the stats have been saved and the scratch
      // directory removed, so the task still fails on a failed table push.
      if (jdbcWriteError != null) throw jdbcWriteError
    }


  }
}
