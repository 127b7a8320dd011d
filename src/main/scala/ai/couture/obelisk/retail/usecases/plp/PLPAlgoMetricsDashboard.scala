/*
 * Builds daily dashboard tables for product-listing-page rankings. For each date it computes
 * business metrics (sales, booked revenue, interactions, conversion ratio) at global, L1, L2 and
 * brick level, ranks categories by booked revenue on the ranking date, and can add
 * precision/recall-style metrics from an earlier evaluation CSV. setArguments resolves the date,
 * paths and toggles and sets skipTask. load reads the Parquet inputs into the object's mutable
 * fields. doTransformations writes the businessMetrics and businessRanks CSVs, reads them back and
 * joins them, and save writes the result and deletes older outputs. Each step reads fields set by
 * the one before, so they only work in that order.
 */
package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants
import org.apache.log4j.{Level, LogManager, Logger}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object PLPAlgoMetricsDashboard extends ArgumentsSetterUtils with BaseBlocks {
  val logmanager: Logger = LogManager.getRootLogger
  logmanager.setLevel(Level.WARN)

  /**
   * Date strings in yyyy-MM-dd form: the ranking date that every path and filter is keyed on, the
   * optional override read from the task config, and the start of the look-back window.
   */
  var dateWhenPLPRankingIsShown: String = ""
  var testDate:String = ""
  var oneWeekOldDate: String = ""
  var timeStampSuffix: String = ""
  val relevancyCol = "booked_rev"
  /**
   * Set in setArguments and used only to build detailedMetricsPathPrefix, e.g. 2 gives the folder
   * segment "2ProductsPerRow".
   */
  var noOfProductsPerRow:Int = _
  var gaProductInteractions:DataFrame = _
  var plpScores:DataFrame =_
  var businessMetrics:DataFrame =_
  var businessranks:DataFrame =_
  var resultPLP:DataFrame =_
  var userClusters:DataFrame =_
  var allUserSegmentsPLP:DataFrame =_
  var cluster0Sales:DataFrame =_
  var interactionsDB:DataFrame =_
  var liveProductsDF:DataFrame =_
  var brickDetails:DataFrame =_
  var dailyCombineMetrics:DataFrame = _
  var globalmetrics : DataFrame = _
  var algometricsdf:DataFrame =_
  var DashBoardMetrics : DataFrame = _
  var l1metrics : DataFrame = _
  var l2metrics : DataFrame = _
  var brickmetrics : DataFrame = _
  var businessMetricsDF : DataFrame = _
  var salesCurrentDay : DataFrame = _
  var inventoryHistory:DataFrame =_
  var productAttributes : DataFrame = _
  var ajioBrickDetails : DataFrame = _

  var PLPRankingHistoryPath: String = _
  var userClusterHistoryPath: String = _
  var baseDir: String = _
  var singletonClusteringAlgoName = ""
  var detailedMetricsPathPrefix:String = ""
  /**
   * Set to true when either history input path is absent, and load, doTransformations and save
   * then do nothing.
   */
  var skipTask : Boolean = false

  //toggle what results you want to save
  var appendInversionMetrics: Boolean = false
  /**
   * Of these toggles, only appendPercentileRankBasedPrecisionRecallMetrics (default true) changes
   * what doTransformations produces.
   */
  var appendDCGMetrics: Boolean = false
  var appendMeanReciprocalRankMetrics: Boolean = false
  var appendPercentileRankBasedPrecisionRecallMetrics: Boolean = false
  var appendAbsoluteRankBasedPrecisionRecallMetrics: Boolean = false
  var appendUsabilityMetrics: Boolean = false
  var appendAUCMetrics: Boolean = false
  var appendClusteringRelatedMetrics: Boolean = false
  var useBrickDetailsInferredFromAjioRelevanceFilesForDate : Boolean = false
  /**
   * Fills every parameter field from taskConfigs. It must run before load, because all input and
   * output paths are built from dateWhenPLPRankingIsShown.
   */
  override def setArguments() = {
    //initialize parameters

    testDate = setArgument("dateWhenPLPRankingIsShown", "None", args = taskConfigs)
    // The default "None" means no date was configured, so the ranking date is the object stored
    // under the ranking-init key in HDFS.
    if(testDate=="None")
    {
      dateWhenPLPRankingIsShown = HdfsUtils.getObject[String](PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString()
    }
    else
    {
      dateWhenPLPRankingIsShown=testDate
    }
    // Start of the look-back window. load filters interactions between this date and the ranking
    // date, inclusive at both ends.
    oneWeekOldDate = DateTimeUtil.getOldDateFromHere(7, dateWhenPLPRankingIsShown, "yyyy-MM-dd")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName","GLRGlobalPLP", args = taskConfigs)
    baseDir = setArgument("baseDir",s"/data/ecomm/retailer/processed", args = taskConfigs)
    PLPRankingHistoryPath = baseDir + "/PLPHistory/" + dateWhenPLPRankingIsShown + "/StoreLevelPLPRanking"
    userClusterHistoryPath = baseDir + "/PLPHistory/" + dateWhenPLPRankingIsShown + "/" + Constants.UserClusterMapping
    useBrickDetailsInferredFromAjioRelevanceFilesForDate = setArgument("useBrickDetailsInferredFromAjioRelevanceFilesForDate", false, args = taskConfigs)
    // Both ranking history and user-cluster history for the date must exist. If either is absent
    // the task is marked to skip and nothing is read or written.
    if(HdfsUtils.existPath(PLPRankingHistoryPath) & HdfsUtils.existPath(userClusterHistoryPath) ) {
      skipTask = false
    } else{
      skipTask = true
      println("Could not find Legos output. Skipping task")
    }
    appendInversionMetrics = setArgument("appendInversionMetrics",false, args = taskConfigs)
    appendDCGMetrics = setArgument("appendDCGMetrics",false, args = taskConfigs)
    appendMeanReciprocalRankMetrics = setArgument("appendMeanReciprocalRankMetrics",false, args = taskConfigs)
    appendPercentileRankBasedPrecisionRecallMetrics = setArgument("appendPercentileRankBasedPrecisionRecallMetrics",true, args = taskConfigs)
    appendAbsoluteRankBasedPrecisionRecallMetrics = setArgument("appendAbsoluteRankBasedPrecisionRecallMetrics",false, args = taskConfigs)
    appendUsabilityMetrics = setArgument("appendUsabilityMetrics",false, args = taskConfigs)
    appendAUCMetrics = setArgument("appendAUCMetrics",false, args = taskConfigs)
    appendClusteringRelatedMetrics = setArgument("appendClusteringRelatedMetrics",false, args = taskConfigs)
    timeStampSuffix = setArgument("timeStampSuffix","T0", args = taskConfigs)
    // Must be greater than 0, with a default of 2.
    noOfProductsPerRow = setArgument("no_of_products_per_row", 2, gt(0.0), args = taskConfigs)

    // With the defaults this resolves to
    // baseDir/PLPResultsEvaluation/<date>/rowRankedMetrics/2ProductsPerRow/DetailedMetrics/T0. The
    // percentile precision/recall CSV is read from under this prefix.
    detailedMetricsPathPrefix = baseDir + "/PLPResultsEvaluation/" + dateWhenPLPRankingIsShown + "/rowRankedMetrics" +"/"++ noOfProductsPerRow.toString + "ProductsPerRow"+"/DetailedMetrics" + "/" + timeStampSuffix

  }

  override def load() = {
    if (!skipTask) {
      // Renames the item id and similar-group columns to the standard product and brick id names,
      // so this table can join on BRICKID with brickDetails below.
      productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKID)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID).distinct()
      // Rows with a null product id are removed before any use of the ranking history.
      resultPLP = ParquetToDF.getDF(path = PLPRankingHistoryPath).where(col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull)

      liveProductsDF = resultPLP.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID).distinct()
      // The similargrouplevel column is aliased to the brick id so that L1, L2 and brick names can
      // be attached through productAttributes.
      brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH).select(col("l1name"), col("l2name"), col("brickname"),
        col("similargrouplevel").as(Constants.STANDARD_COL_NAMES.BRICKID))

      // When this flag is set, the level names come from a per-date file keyed by product id
      // instead of through the brick id.
      if(useBrickDetailsInferredFromAjioRelevanceFilesForDate){
        ajioBrickDetails = ParquetToDF.getDF(PLPRecommendationConstants.AJIO_BRICK_DETAILS_LEGOS_PATH+"/date="+dateWhenPLPRankingIsShown)
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.L1NAME,
            Constants.STANDARD_COL_NAMES.L2NAME,Constants.STANDARD_COL_NAMES.BRICKNAME)
      }

      userClusters = ParquetToDF.getDF(userClusterHistoryPath).select(Constants.STANDARD_COL_NAMES.ALGORITHM, "userid", Constants.STANDARD_COL_NAMES.CLUSTERID)

      // Only new-purchase Checkout events in the date window are kept. Quantity and booked revenue
      // are cast to double, and rows where either is not positive are dropped; a value that fails
      // the cast becomes null, and a null comparison also filters it out.
      interactionsDB =
        ParquetToDF.getDF(path = Constants.DB_PRODUCT_INTERACTIONS_PATH)
          .filter(col(Constants.STANDARD_COL_NAMES.DATE) >= oneWeekOldDate &&
            col(Constants.STANDARD_COL_NAMES.DATE) <= dateWhenPLPRankingIsShown && col(Constants.STANDARD_COL_NAMES.EVENT)==="Checkout" && col("purchase") === "New")
          .withColumn(Constants.STANDARD_COL_NAMES.QUANTITY, col(Constants.STANDARD_COL_NAMES.QUANTITY).cast(DoubleType))
          .withColumn(relevancyCol, col(relevancyCol).cast(DoubleType))
          .where(col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0 && col(relevancyCol) > 0).select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.QUANTITY, relevancyCol)

      // Product-level page interaction counts for the same inclusive date window. They are joined
      // per product and date in doTransformations.
      gaProductInteractions =
        ParquetToDF.getDF(path = Utils.gaGlobalPathPLP)
          .filter(col(Constants.STANDARD_COL_NAMES.DATE) >= oneWeekOldDate &&
            col(Constants.STANDARD_COL_NAMES.DATE) <= dateWhenPLPRankingIsShown)

      logmanager.info("All input files read successfully")

    }
  }

  /**
   * Does nothing when skipTask is set. Otherwise it writes businessMetrics and businessRanks under
   * PLPDashBoard/<date> and then reads both back. It then builds DashBoardMetrics (persisted) for
   * save to write and release.
   */
  override def doTransformations() = {
    if (!skipTask) {
      if(useBrickDetailsInferredFromAjioRelevanceFilesForDate){
        // Per product and date, this sums quantity into "sales" and also sums booked revenue, then
        // attaches level names by product id. Both branches drop the brick id, so later code sees
        // only the level names.
        algometricsdf =
          interactionsDB.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)
            .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).alias("sales"),
              sum(relevancyCol).alias(relevancyCol))
            .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
            .join(ajioBrickDetails, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").drop(Constants.STANDARD_COL_NAMES.BRICKID)

      }else{
        algometricsdf =
          interactionsDB.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)
            .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).alias("sales"),
              sum(relevancyCol).alias(relevancyCol))
            .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
            .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left").drop(Constants.STANDARD_COL_NAMES.BRICKID)
      }

      // A left join keeps products that have no interaction row. In that case PDPCountPerDay is
      // null, the when condition is not true, and convratio becomes 0. For example, 4 checkouts
      // over 50 PDP views gives 0.08.
      businessMetricsDF = algometricsdf.join(gaProductInteractions, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE), "left")
        .withColumn("convratio", when(col("PDPCountPerDay") > lit(0), col("CheckoutsPerDay") / col("PDPCountPerDay"))
          .otherwise(lit(0)))
        .withColumnRenamed("PLPClicksPerDay", "plp")
        .withColumnRenamed("PDPCountPerDay", "pdp")
        .withColumn(Constants.STANDARD_COL_NAMES.ALGORITHM, lit(singletonClusteringAlgoName))

      // The shared column order for every business-metric level. Each level selects it before the
      // unions at the end, because union matches columns by position.
      val requiredSchemaCols = Array(Constants.STANDARD_COL_NAMES.ALGORITHM, "UserSegment", "PLPLevel", "MainCategory", "SubCategory", "ProductGroup",
        Constants.STANDARD_COL_NAMES.DATE, "Metric", "MetricType", "CutOff", "CutOffRank", "Value")


      // The distinct collapses rows that are identical on these columns, such as copies made when
      // the attribute join matches a product more than once, before the sums are taken.
      globalmetrics = businessMetricsDF.select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID
        , Constants.STANDARD_COL_NAMES.ALGORITHM, "plp", "pdp", "sales", relevancyCol, "convratio").distinct()
      globalmetrics = globalmetrics.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.DATE).agg(sum(col("sales")).as("sales"),
        sum(col("pdp")).as("pdp"), sum(col("plp")).as("plp"), sum(col(relevancyCol)).as(relevancyCol),
        avg(col("convratio")).as("convratio"))
      // Interactions is the sum of PDP and PLP counts. If either is null for the whole group the
      // sum is null, and na.drop removes that group next.
      globalmetrics = globalmetrics.withColumn("interactions", col("pdp") + col("plp")).drop("plp", "pdp")

      // reformatDataframe needs every non-key column to share one type. Dropping null rows here
      // leaves only complete groups to unpivot.
      globalmetrics = globalmetrics.na.drop()
      // Unpivots each (date, algorithm) row into one row per metric. For example, sales 3.0,
      // booked_rev 1200.0, convratio 0.1 and interactions 40.0 become four rows with Metric names
      // and Values.
      globalmetrics = reformatDataframe(globalmetrics, Seq(Constants.STANDARD_COL_NAMES.DATE,
        Constants.STANDARD_COL_NAMES.ALGORITHM))
      globalmetrics = getBusinessMetricMapping(globalmetrics)
      // At global level the category columns are "-" and the cut-off columns are empty, so these
      // rows match the Global business-rank row in the later join.
      globalmetrics = globalmetrics
        .withColumn("UserSegment", lit("cluster0"))
        .withColumn("ProductGroup", lit("-"))
        .withColumn("SubCategory", lit("-"))
        .withColumn("MetricType",lit("Business"))
        .withColumn("CutOffRank", lit(""))
        .withColumn("CutOff", lit(""))
        .withColumn("MainCategory", lit("-"))
        .withColumn("PLPLevel", lit("Global"))
        .select(requiredSchemaCols.head, requiredSchemaCols.tail: _*)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.DATE, "Date")

      // Same pipeline as the global one, with L1 name also used as a key. It maps to MainCategory,
      // and the lower levels are "-".
      l1metrics = businessMetricsDF.select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME
        , Constants.STANDARD_COL_NAMES.ALGORITHM, "plp", "pdp", "sales", relevancyCol, "convratio").distinct()
      l1metrics = l1metrics.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.DATE).agg(sum(col("sales")).as("sales"),
        sum(col("pdp")).as("pdp"), sum(col("plp")).as("plp"), sum(col(relevancyCol)).as(relevancyCol),
        avg(col("convratio")).as("convratio"))
      l1metrics = l1metrics.withColumn("interactions", col("pdp") + col("plp")).drop("plp", "pdp")

      l1metrics = l1metrics.na.drop()
      l1metrics = reformatDataframe(l1metrics, Seq(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.ALGORITHM))
      l1metrics = getBusinessMetricMapping(l1metrics)
      l1metrics = l1metrics
        .withColumn("UserSegment", lit("cluster0"))
        .withColumn("ProductGroup", lit("-"))
        .withColumn("SubCategory", lit("-"))
        .withColumn("MetricType",lit("Business"))
        .withColumn("CutOffRank", lit(""))
        .withColumn("CutOff", lit(""))
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
        .withColumn("PLPLevel", lit("L1"))
        .select(requiredSchemaCols.head, requiredSchemaCols.tail: _*)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.DATE, "Date")

      // Keyed by L1 and L2 names, which become MainCategory and SubCategory. ProductGroup is "-".
      l2metrics = businessMetricsDF.select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME
        , Constants.STANDARD_COL_NAMES.ALGORITHM, "plp", "pdp", "sales", relevancyCol, "convratio").distinct()
      l2metrics = l2metrics.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.DATE).agg(sum(col("sales")).as("sales"),
        sum(col("pdp")).as("pdp"), sum(col("plp")).as("plp"), sum(col(relevancyCol)).as(relevancyCol),
        avg(col("convratio")).as("convratio"))
      l2metrics = l2metrics.withColumn("interactions", col("pdp") + col("plp")).drop("plp", "pdp")

      l2metrics = l2metrics.na.drop()
      l2metrics = reformatDataframe(l2metrics, Seq(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.L1NAME
        , Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.ALGORITHM))
      l2metrics = getBusinessMetricMapping(l2metrics)
      l2metrics = l2metrics
        .withColumn("UserSegment", lit("cluster0"))
        .withColumn("ProductGroup", lit("-"))
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
        .withColumn("MetricType",lit("Business"))
        .withColumn("CutOffRank", lit(""))
        .withColumn("CutOff", lit(""))
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
        .withColumn("PLPLevel", lit("L2"))
        .select(requiredSchemaCols.head, requiredSchemaCols.tail: _*)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.DATE, "Date")

      // The finest level. L1, L2 and brick names fill MainCategory, SubCategory and ProductGroup.
      brickmetrics = businessMetricsDF.select(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.ALGORITHM, "plp", "pdp", "sales", relevancyCol, "convratio").distinct()
      brickmetrics = brickmetrics.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.DATE)
        .agg(sum(col("sales")).as("sales"), sum(col("pdp")).as("pdp"), sum(col("plp")).as("plp"), sum(col(relevancyCol)).as(relevancyCol),
          avg(col("convratio")).as("convratio"))
      brickmetrics = brickmetrics.withColumn("interactions", col("pdp") + col("plp")).drop("plp", "pdp")

      brickmetrics = brickmetrics.na.drop()
      brickmetrics = reformatDataframe(brickmetrics, Seq(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME,
        Constants.STANDARD_COL_NAMES.ALGORITHM))
      brickmetrics = getBusinessMetricMapping(brickmetrics)
      brickmetrics = brickmetrics
        .withColumn("UserSegment", lit("cluster0"))
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
        .withColumn("MetricType",lit("Business"))
        .withColumn("CutOffRank", lit(""))
        .withColumn("CutOff", lit(""))
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
        .withColumn("PLPLevel", lit("Brick"))
        .select(requiredSchemaCols.head, requiredSchemaCols.tail: _*)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.DATE, "Date")

      // All four levels have the same column order because of requiredSchemaCols. repartition(1)
      // makes the CSV a single file, which is read back later in this method.
      businessMetrics = globalmetrics.union(l1metrics).union(l2metrics).union(brickmetrics)
      DFToCSV.putDF(baseDir + "/PLPDashBoard/"+ dateWhenPLPRankingIsShown +"/businessMetrics",businessMetrics.repartition(1), header = true)

      // Only the ranking date's rows are used for ranks, so categories are ranked by that day's
      // booked revenue alone.
      salesCurrentDay = algometricsdf.where(col(Constants.STANDARD_COL_NAMES.DATE) === dateWhenPLPRankingIsShown).select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME,relevancyCol)

      var  L1 = salesCurrentDay.groupBy(Constants.STANDARD_COL_NAMES.L1NAME).agg(sum(relevancyCol).as(relevancyCol))
      var  L2 = salesCurrentDay.groupBy(Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.L2NAME).agg(sum(relevancyCol).as(relevancyCol))
      var  Global = salesCurrentDay.agg(sum(relevancyCol).as(relevancyCol))
      var  Brick = salesCurrentDay.groupBy(Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.L2NAME,Constants.STANDARD_COL_NAMES.BRICKNAME).agg(sum(relevancyCol).as(relevancyCol))

      // Levels without a name get "-" so that all four frames have the same five columns. These
      // values also match the placeholder values used in the business-metric rows.
      L1 = L1.withColumn(Constants.STANDARD_COL_NAMES.L2NAME,lit("-")).withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME,lit("-")).withColumn("PLPLevel",lit("L1"))
      L2 = L2.withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME,lit("-")).withColumn("PLPLevel",lit("L2"))
      Brick = Brick.withColumn("PLPLevel",lit("Brick"))
      Global =  Global.withColumn(Constants.STANDARD_COL_NAMES.L2NAME,lit("-")).withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME,lit("-")).withColumn(Constants.STANDARD_COL_NAMES.L1NAME,lit("-")).withColumn("PLPLevel",lit("Global"))


      val selectedFeatures = Array(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "PLPLevel",relevancyCol)
      L1 = L1.select(selectedFeatures.head, selectedFeatures.tail: _*)
      L2 = L2.select(selectedFeatures.head, selectedFeatures.tail: _*)
      Global = Global.select(selectedFeatures.head, selectedFeatures.tail: _*)
      Brick = Brick.select(selectedFeatures.head, selectedFeatures.tail: _*)

      businessranks = Global.union(L1).union(L2).union(Brick)
      val newNames = Seq("MainCategory", "SubCategory", "ProductGroup", "PLPLevel",relevancyCol)
      // toDF renames by position, so the select order in selectedFeatures maps L1, L2 and brick
      // names to MainCategory, SubCategory and ProductGroup.
      businessranks = businessranks.toDF(newNames: _*)

      // Ranks start at 1 for the highest booked revenue within each level, and the Global level
      // has a single row. Ties get distinct ranks in an order Spark chooses.
      businessranks = businessranks.withColumn("BusinessRank", row_number().over(Window.partitionBy("PLPLevel").orderBy(desc(relevancyCol))))

      // The number of distinct ranks equals the size of the largest level. For example, 350 bricks
      // give ranks 1 to 350, so the width is 3.
      val maxdigits = businessranks.select("BusinessRank").distinct().count().toString.length;

      // Zero-padding, e.g. 7 becomes "007", makes the ranks sort as text in the same order as
      // numbers.
      businessranks = businessranks.withColumn("BusinessRank",lpad(col("BusinessRank"),maxdigits,"0"))

      DFToCSV.putDF(baseDir + "/PLPDashBoard/" + dateWhenPLPRankingIsShown + "/businessRanks", businessranks.repartition(1), header = true)

      if( appendPercentileRankBasedPrecisionRecallMetrics){

        // Reads the cluster-level percentile metrics and renames them to the dashboard's column
        // names. Precision, Recall, Fallout and F1Score must share one type for the unpivot below.
        val PrecisionRecallFalloutF1ScoreDF = CSVToDF.getDF(detailedMetricsPathPrefix+"/PercentileRankBasedPrecisionRecallMetrics"+"/ClusterLevel")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "UserSegment")
          .withColumnRenamed("RowRank", "CutOffRank")
          .withColumnRenamed("ApproximatePercentileRowRank", "CutOff")
          .withColumnRenamed("PrecisionAtRowRank", "Precision")
          .withColumnRenamed("RecallAtRowRank", "Recall")
          .withColumnRenamed("FalloutAtRowRank", "Fallout")
          .withColumnRenamed("F_1.0_score", "F1Score")
          .withColumn("MetricType", lit(Constants.STANDARD_COL_NAMES.ALGORITHM))
          .withColumn("Date",lit(""))
          .select(Constants.STANDARD_COL_NAMES.ALGORITHM, "UserSegment", "PLPLevel",
            "MainCategory", "SubCategory", "ProductGroup", "Date", "MetricType", "CutOff", "CutOffRank", "Precision", "Recall", "Fallout", "F1Score")

        // The unpivot turns the four score columns into Metric/Value rows. CutOff is then
        // left-padded to three characters, e.g. "25" becomes "025", and the final select uses the
        // same column order as the business metrics so the positional union lines up.
        val reformattedPrecisionRecallFalloutF1ScoreDF = reformatDataframe(PrecisionRecallFalloutF1ScoreDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, "UserSegment",
          "PLPLevel", "MainCategory", "SubCategory", "ProductGroup", "Date", "MetricType", "CutOff", "CutOffRank")).withColumn("CutOff", lpad(col("CutOff"), 3, "0"))
          .select(Constants.STANDARD_COL_NAMES.ALGORITHM, "UserSegment", "PLPLevel",
            "MainCategory", "SubCategory", "ProductGroup", "Date", "Metric", "MetricType", "CutOff", "CutOffRank", "Value")
        // The result is stored back into algometricsdf, so after this point that field holds
        // algorithm metrics rather than per-product sales.
        algometricsdf = getAlgoMetricMapping(reformattedPrecisionRecallFalloutF1ScoreDF)
      }

      // Both tables are read back from the CSVs written above, so the dashboard is built from the
      // files on disk rather than from the frames in memory.
      val BusinessMetricsDF = CSVToDF.getDF(baseDir + "/PLPDashBoard/" + dateWhenPLPRankingIsShown +"/businessMetrics")
      val businessRanksDF = CSVToDF.getDF(baseDir + "/PLPDashBoard/" + dateWhenPLPRankingIsShown +"/businessRanks")
      DashBoardMetrics = if (appendPercentileRankBasedPrecisionRecallMetrics) BusinessMetricsDF.union(algometricsdf) else BusinessMetricsDF
      // An inner join on the four category keys. Metric rows whose category has no rank row for
      // the ranking date are dropped. Persisting avoids recomputing the join for the two writes in
      // save.
      DashBoardMetrics = DashBoardMetrics.join(businessRanksDF,Seq("MainCategory", "SubCategory", "ProductGroup","PLPLevel")).persist()

    }
  }


  /**
   * Uses the last two characters of Metric to set the cut-off and flag. A name ending in "25"
   * gives "025%" and "25"; a name ending in "00" gives "100%" and "100". Names starting with "DCG"
   * become "Metric 5", names starting with "cum" become "Metric 6", and any other name becomes
   * null because there is no otherwise branch.
   */
  private def getCutOffandFlagColumns(data:DataFrame):DataFrame =
  {
    return data.withColumn("CutOff", when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "25", "025%")
      .when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "75", "075%")
      .when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "50", "050%")
      .when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "00", "100%"))
      .withColumn("flag", when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "25", "25")
        .when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "75", "75")
        .when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "50", "50")
        .when(col("Metric").substr(length(col("Metric")) - 1, length(col("Metric"))) === "00", "100"))
      .withColumn("Metric",when(substring(col("Metric"),1,3) === "DCG","Metric 5")
        .when(substring(col("Metric"),1,3) === "cum","Metric 6"))
  }

  /**
   * Unpivots every column not in `by` into "Metric" (column name) and "Value" rows.
   *
   * @param df columns not listed in `by` are turned into "Metric" & "Value" pairs; they must share one type
   * @param by columns to keep as they are
   */
  def reformatDataframe(df: DataFrame, by: Seq[String]): DataFrame = {
    // The first element of each dtypes pair is the column name; the non-key columns and their
    // types are split apart here.
    val (cols, types) = df.dtypes.filter{ case (c, _) => !by.contains(c) }.unzip
    require(types.distinct.length == 1, s"${types.distinct.toString}.length != 1")

    // Builds one struct of name and value per column, then explodes them. A row with n value
    // columns yields n output rows.
    val kvs = explode(array(cols.map(c => struct(lit(c).alias("Metric"), col(c).alias("Value"))): _*))
    val byExprs = by.map(col(_))

    df
      .select(byExprs :+ kvs.alias("_kvs"): _*)
      .select(byExprs ++ Seq(col("_kvs.Metric"), col("_kvs.Value")): _*)
  }

  /**
   * Maps business metric names to dashboard labels: sales to "Metric 1", booked revenue to "Metric
   * 2", interactions to "Metric 3" and convratio to "Metric 4". Other names stay unchanged.
   */
  private def getBusinessMetricMapping(data:DataFrame):DataFrame =
  {
    return data.withColumn("Metric",when(col("Metric")==="sales","Metric 1")
      .when(col("Metric")===relevancyCol,"Metric 2")
      .when(col("Metric")==="interactions","Metric 3")
      .when(col("Metric")==="convratio","Metric 4")
      .otherwise(col("Metric")))
  }

  /**
   * Maps Precision, Recall and Fallout to "Metric 5" to "Metric 7". Any name starting with F and
   * ending in Score, such as F1Score, becomes "Metric 8". Other names stay unchanged.
   */
  private def getAlgoMetricMapping(data:DataFrame):DataFrame =
  {
    return data.withColumn("Metric",when(col("Metric")==="Precision","Metric 5")
      .when(col("Metric")==="Recall","Metric 6")
      .when(col("Metric")==="Fallout","Metric 7")
      .when(col("Metric").startsWith("F") &&  col("Metric").endsWith("Score"),"Metric 8")
      .otherwise(col("Metric")))
  }

  /**
   * Writes DashBoardMetrics to two output folders as single files, then unpersists it. It then
   * removes the four output folders for the date that DateTimeUtil.getOldDateFromHere returns for
   * 10 days before the ranking date.
   */
  override def save() = {
    if (!skipTask) {
      DFToCSV.putDF(baseDir + "/PLPDashBoard/" + dateWhenPLPRankingIsShown + "/output/plp" + "/PLPMetricsDashboard", DashBoardMetrics.coalesce(1), header = true)
      DFToCSV.putDF(baseDir + "/PLPDashBoard/" + dateWhenPLPRankingIsShown + "/output/plp" + "/PLPMetricsDashboardAnalysis", DashBoardMetrics.coalesce(1), header = true)
      DashBoardMetrics.unpersist()
      val deleteDate = DateTimeUtil.getOldDateFromHere(10, dateWhenPLPRankingIsShown, "yyyy-MM-dd", "yyyy-MM-dd")
      HdfsUtils.delete(baseDir + "/PLPDashBoard/" + deleteDate + "/output/plp" + "/PLPMetricsDashboard")
      HdfsUtils.delete(baseDir + "/PLPDashBoard/" + deleteDate + "/output/plp" + "/PLPMetricsDashboardAnalysis")
      HdfsUtils.delete(baseDir + "/PLPDashBoard/" + deleteDate + "/businessMetrics")
      HdfsUtils.delete(baseDir + "/PLPDashBoard/" + deleteDate + "/businessRanks")

    }
  }

}
