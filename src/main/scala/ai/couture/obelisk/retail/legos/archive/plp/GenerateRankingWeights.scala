/*
 * Learns a weight for each target metric by measuring how closely the stored PLP ranking matched
 * what actually happened on the day before testDate. setArguments fixes the dates and default
 * weights. load reads that day's checkout and GA click data, the stored ranking and the user
 * clusters. doTransformations scores products per metric and takes the Spearman correlation
 * against the stored rank, and save writes the correlations and the blended weights. The steps
 * pass state through the object's mutable fields, so each one needs the fields set by the steps
 * before it.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.SpearmanCorrelation.SpearmanCorr
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getFutureDateFromHere, getOldDateFromHere}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{callUDF, col, countDistinct, desc, lit, row_number, sum, when}
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}

/**
 * Generates and updates the weights for the target metrics based on the correlation of ranking of that measure and our current ranking of products.
 * The final weight for a target metric is a weighted combination of historic correlation of that target metric to the ranking.
 * To start with there is a default set of weights. These weights also contribute to the final weights.
 */

object GenerateRankingWeights extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Builds the default weight table with columns algorithm, cluster id, target metric and
   * defaultWeight. Each value is 1.0 unless an argument named weight<algo>Cluster<n><metric>
   * overrides it. It reads singletonClusteringAlgoName and clusteringAlgoName, so it must run
   * after those are set.
   */
  def setDefaultWeights(): DataFrame = {
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    val schema = StructType(Array(StructField(ALGORITHM, StringType, true),
      StructField(Constants.STANDARD_COL_NAMES.CLUSTERID, StringType, true),
      StructField("targetMetric", StringType, true),
      StructField("defaultWeight", DoubleType, true)))

    var rows = Array[(String, String, String, Double)]()

     Array("Revenue", "NumberOfDistinctPurchasers",
      "NumberOfQuantitySold", "Consideration", "Conversion", "RevenueByPLPClicks")
      .foreach(attr => {
        // For each of the six metrics this adds three rows: the singleton algorithm's cluster0 and
        // the clustering algorithm's cluster0 and cluster1, giving 18 rows.
        rows ++= Array((singletonClusteringAlgoName,"cluster0", attr,  setArgument(s"weight${singletonClusteringAlgoName}Cluster0${attr}", 1.0,args = taskConfigs)))
        rows ++= Array((clusteringAlgoName,"cluster0", attr,  setArgument(s"weight${clusteringAlgoName}Cluster0${attr}", 1.0,args = taskConfigs)))
        rows ++= Array((clusteringAlgoName,"cluster1", attr,  setArgument(s"weight${clusteringAlgoName}Cluster1${attr}", 1.0,args = taskConfigs)))
      })
    // UniqueScreenViews gets only a singleton cluster0 row, making 19 rows in all;
    // doTransformations scores that metric only globally to match.
    rows ++= Array((singletonClusteringAlgoName,"cluster0", "UniqueScreenViews", setArgument(s"weight${singletonClusteringAlgoName}Cluster0UniqueScreenViews", 1.0,args = taskConfigs)))
    val rdd = spark.sparkContext.parallelize(rows.toSeq)
    // Tuple fields follow the schema's order, with algorithm first.
    val rowRDD = rdd.map(attributes => Row(attributes._1, attributes._2, attributes._3, attributes._4))

    spark
      .createDataFrame(rowRDD, schema)

  }

  /**
   * These fields are shared across the lifecycle steps. rankingDF, correlations and
   * kHistoricCorrelations stay null when their inputs are absent, and doTransformations chooses
   * its weighting branch from those nulls.
   */
  var interactionsDB, userClusterMapping , rankingDF,actualRankingDF , weights ,defaultWeights, correlations,kHistoricCorrelations ,interactionsDBGlobal,interactionsDBClustered,gaProductInteractionsGlobal,gaProductInteractionsClustered : DataFrame = null

  var singletonClusteringAlgoName,clusteringAlgoName,oneDayBeforePLPRankingIsShownDate,twoDayBeforePLPRankingIsShownDate:String = null

  /**
   * These two factors scale the correlation and the default weight in the final blend.
   */
  var weightOfDefaultWeights,weightOfCorrelations :Double = 0.0

  /**
   * doTransformations appends found history paths here and never clears it.
   */
  var existingCorrelationsPaths: Array[String] = Array()

  /**
   * This is the number of days in the correlation median, the evaluated day included; with 3, the
   * two previous days are searched.
   */
  var kDaysMedian : Integer = null

  /**
   * Sets the required arguments
   */
  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString,args = taskConfigs)
    // The evaluated day is one day before testDate, in yyyy-MM-dd form. Every input filter and
    // history path uses this earlier date.
    twoDayBeforePLPRankingIsShownDate = getOldDateFromHere(1,oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    singletonClusteringAlgoName = setArgument("singletonClusteringAlgoName", "GLRGlobalPLP",args = taskConfigs)
    clusteringAlgoName = setArgument("clusteringAlgoName", "PremiumClustering",args = taskConfigs)
    kDaysMedian = setArgument("kDaysMedian", 3,args = taskConfigs)
    weightOfDefaultWeights = setArgument("weightOfDefaultWeights", 0.5,args = taskConfigs)
    weightOfCorrelations = setArgument("weightOfCorrelations", 0.5,args = taskConfigs)
    // This call comes last because setDefaultWeights reads the two algorithm names set above.
    defaultWeights = setDefaultWeights()
  }

  /**
   * Loads the data
   */
  override def load(): Unit = {
    // The user-cluster mapping archived for the evaluated day is preferred; otherwise the current
    // segmentation output for clusteringAlgoName is used.
    if (HdfsUtils.existPath(s"${taskConfigs.inputBaseDirPath}/PLPHistory/$twoDayBeforePLPRankingIsShownDate/${Constants.UserClusterMapping}"))
      userClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath}/PLPHistory/$twoDayBeforePLPRankingIsShownDate/${Constants.UserClusterMapping}")
    else
      userClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath}/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}")

    // rankingDF stays null when no ranking was archived for the evaluated day, which makes
    // doTransformations skip the correlation step.
    if (HdfsUtils.existPath(s"${taskConfigs.inputBaseDirPath}/PLPHistory/$twoDayBeforePLPRankingIsShownDate/TargetMetricLevelRanking"))
      rankingDF = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath}/PLPHistory/$twoDayBeforePLPRankingIsShownDate/TargetMetricLevelRanking")

    // Keeps only new-purchase checkouts on the evaluated day with positive quantity. Revenue and
    // quantity are cast to double so that later sums and ratios are floating point.
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter((col("event") === "Checkout") && (col("purchase") === "New"))
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === twoDayBeforePLPRankingIsShownDate)
      .filter(col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0)
      .withColumn("booked_rev", col("booked_rev").cast(DoubleType))
      .withColumn(Constants.STANDARD_COL_NAMES.QUANTITY, col(Constants.STANDARD_COL_NAMES.QUANTITY).cast(DoubleType))

    // These are the products sold that day; GA data is restricted to them so that every metric
    // scores the same product set.
    val soldProducts = interactionsDB
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .distinct

    // The global view labels every row cluster0, matching the singleton algorithm's single cluster
    // in the default weights.
    interactionsDBGlobal = interactionsDB.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

    // This is an inner join, so purchases by users with no cluster mapping drop out of the
    // clustered metrics.
    interactionsDBClustered = interactionsDB
      .join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))

    gaProductInteractionsGlobal = ParquetToDF.getDF(Constants.PROCESSED_GA_DATA)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === twoDayBeforePLPRankingIsShownDate)
      .join(soldProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))

    // Clustered GA data comes from per-user click data, since it needs a user id to join on the
    // cluster mapping.
    gaProductInteractionsClustered = ParquetToDF.getDF(Constants.GA_USER_CLICK_DATA)
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) === twoDayBeforePLPRankingIsShownDate)
      .join(soldProducts, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
  }

  /**
   * Computes statistics about various input relevance columns
   */
  def getCurrentStats(forAttr: String, isClustered:Boolean = false): DataFrame = {
    var dbInteractions: DataFrame = null
    var gaProductInteractions: DataFrame = null
    // Global stats are tagged with the singleton algorithm and clustered stats with
    // clusteringAlgoName. The tag and cluster id later key the joins with the ranking and the
    // default weights.
    var algorithm : String = singletonClusteringAlgoName

    if(isClustered)
     {
       dbInteractions = interactionsDBClustered
       gaProductInteractions = gaProductInteractionsClustered
       algorithm = clusteringAlgoName
     }
    else
    {
      dbInteractions = interactionsDBGlobal
      gaProductInteractions =  gaProductInteractionsGlobal
    }

      (forAttr match {

        // Each branch yields productId, clusterId and score in that order. doTransformations
        // unions these by position, so the column order must stay the same.
        case "Revenue" => dbInteractions
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(sum("booked_rev").as("score"))

        case "NumberOfDistinctPurchasers" => dbInteractions
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("score"))

        case "NumberOfQuantitySold" => dbInteractions
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(sum(Constants.STANDARD_COL_NAMES.QUANTITY).as("score"))

        // Consideration is PDP views over PLP clicks, 0 when there are no clicks, clamped into [0,
        // 1]. For example, 30 PDP views on 20 clicks gives 1.5, which is stored as 1.0.
        case "Consideration" => gaProductInteractions
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(when(sum("PLPClicksPerDay") >0,sum("PDPCountPerDay")/sum("PLPClicksPerDay")).otherwise(lit(0.0)).as("score"))
          .withColumn("score",when(col("score")>1,lit(1.0)).when(col("score")<0,lit(0.0)).otherwise(col("score")))
          .distinct

        // Conversion is add-to-cart count over PDP views, with the same zero guard and clamp.
        case "Conversion" => gaProductInteractions
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(when(sum("PDPCountPerDay") >0,sum("TotalAddToCartPerDay")/sum("PDPCountPerDay")).otherwise(lit(0.0)).as("score"))
          .withColumn("score",when(col("score")>1,lit(1.0)).when(col("score")<0,lit(0.0)).otherwise(col("score")))
          .distinct

        // The left join keeps products with no GA rows. Their click sum is null, so the guard
        // fails and the score falls to 0.0. Only a floor of 0 is applied, since revenue per click
        // can exceed 1.
        case "RevenueByPLPClicks" => dbInteractions
          .join(gaProductInteractions,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.CLUSTERID),"left")
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(when(sum("PLPClicksPerDay") >0,sum("booked_rev")/sum("PLPClicksPerDay")).otherwise(lit(0.0)).as("score"))
          .withColumn("score",when(col("score")<0,lit(0.0)).otherwise(col("score")))
          .distinct

        // This is scored by summed booked_rev per product and cluster.
        case "UniqueScreenViews" => dbInteractions
          .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(sum("booked_rev").as("score"))

        // Any other metric name raises IllegalArgumentException.
        case _ => throw new IllegalArgumentException
      }).withColumn("targetMetric", lit(forAttr)).withColumn(ALGORITHM, lit(algorithm))
  }

  /**
   * Actual transformations to build a ranking system
   */
  override def doTransformations(): Unit = {

    // Correlations are computed only when an archived ranking was loaded; otherwise correlations
    // stays null.
    if(rankingDF != null) {
      val relevanceColumns = Array("Revenue", "NumberOfDistinctPurchasers", "NumberOfQuantitySold", "Consideration", "Conversion", "RevenueByPLPClicks")
      // This covers the six metrics both globally and per cluster, plus UniqueScreenViews globally
      // only, the same combinations as the default weights.
      actualRankingDF = relevanceColumns.map(x => getCurrentStats(x).union(getCurrentStats(x, isClustered = true)))
        .reduce(_.union(_))
        .union(getCurrentStats("UniqueScreenViews"))

      // The inner join keeps only products that were both ranked and scored on the evaluated day.
      rankingDF = rankingDF
        .join(actualRankingDF, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric"))

      // Both ranks are renumbered 1..n within each cluster, algorithm and metric so that they
      // cover the same products. For example, stored ranks 3, 7 and 12 become 1, 2 and 3. Products
      // with tied scores still get distinct ranks in no set order.
      rankingDF = rankingDF.withColumn("actualRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric").orderBy(desc("score"))).cast(DoubleType))
        .withColumn(Constants.STANDARD_COL_NAMES.PRODUCTRANK, row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric").orderBy(Constants.STANDARD_COL_NAMES.PRODUCTRANK)).cast(DoubleType))

      // This gives one Spearman correlation per cluster, algorithm and metric, stamped with the
      // evaluated date so later runs can use it as history.
      correlations = rankingDF.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric")
        .agg(SpearmanCorr("actualRank", Constants.STANDARD_COL_NAMES.PRODUCTRANK).toColumn.alias("correlation"))
        .withColumn(Constants.STANDARD_COL_NAMES.DATE, lit(twoDayBeforePLPRankingIsShownDate))

    }

     //find existing correlation data for the kDaysMedian and take median
     (1 until kDaysMedian).foreach(i => {
      // i runs from 1 to kDaysMedian - 1, so with kDaysMedian 3 the two days before the evaluated
      // day are checked. Days with no stored correlations are skipped.
      val date = getOldDateFromHere(i, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
      if (HdfsUtils.existPath(s"${taskConfigs.inputBaseDirPath}/PLPHistory/$date/predictorsCorrelations"))
          existingCorrelationsPaths :+= s"${taskConfigs.inputBaseDirPath}/PLPHistory/$date/predictorsCorrelations"
      })

     if(existingCorrelationsPaths.length>0) {
       // The union is positional and relies on the stored CSVs keeping the column order that save
       // writes from correlations.
       kHistoricCorrelations = existingCorrelationsPaths.map(path => CSVToDF.getDF(path))
         .reduce(_.union(_))
     }

     // The median is percentile_approx at 0.5 over history and today, and weight = correlation *
     // weightOfCorrelations + defaultWeight * weightOfDefaultWeights. For example, a median of
     // 0.4, a default of 1.0 and both factors at 0.5 give 0.7. The inner join drops any metric
     // group missing from the default table.
     if (kHistoricCorrelations != null && correlations!=null) {
      // weights = median(correlations in k days including today, default weight)
       weights = kHistoricCorrelations.union(correlations)
         .groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric")
         .agg(callUDF("percentile_approx",col("correlation"),lit(0.5)).alias("correlation"))
         .join(defaultWeights, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric"))
         .withColumn("weight", col("correlation") * lit(weightOfCorrelations) + col("defaultWeight") * lit(weightOfDefaultWeights))
         .select(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "targetMetric", "weight")
     }
      else if(correlations==null){
       //this is when rankingDF itself was not found
       if(kHistoricCorrelations==null) //no rankingDF no previous kHistoricCorrelations
       {
         // With neither today's nor past correlations, the default weights are used unchanged.
         // With only past correlations, their median is blended in. With only today's, they are
         // blended directly without a median.
         weights = defaultWeights.withColumn("weight", col("defaultWeight")).select(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "targetMetric", "weight")
       }
       else { //no rankingDF but kHistoricCorrelations present
         //median(all in kHistoricCorrelations, default weight)

         weights = kHistoricCorrelations
           .groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric")
           .agg(callUDF("percentile_approx",col("correlation"),lit(0.5)).alias("correlation"))
           .join(defaultWeights, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric"))
           .withColumn("weight", col("correlation") * lit(weightOfCorrelations) + col("defaultWeight") * lit(weightOfDefaultWeights))
           .select(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "targetMetric", "weight")
       }

     }

      else{
       // weights = (correlations ,  default weight)
       weights = correlations
         .join(defaultWeights, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID, ALGORITHM, "targetMetric"))
         .withColumn("weight", col("correlation") * lit(weightOfCorrelations) + col("defaultWeight") * lit(weightOfDefaultWeights))
         .select(ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "targetMetric", "weight")
     }
  }

  /**
   * Save the generated weights and the correlations to a file.
   */
  override def save(): Unit = {
    //write the updated correlation for this run. It will be used in later runs for median
    if(correlations!=null) {
      // Correlations are written under outputBaseDirPath, while later runs look for history under
      // inputBaseDirPath, so the median only sees them when both paths lead to the same place.
      DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath}/PLPHistory/$twoDayBeforePLPRankingIsShownDate/predictorsCorrelations", correlations.repartition(1))
    }
    // Each output is a single file, and the backup copy is filed under the day after testDate.
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath}/weights", weights.repartition(1))
    //for backup
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath}/PLPHistory/${getFutureDateFromHere(1,oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")}/weights", weights.repartition(1))

  }
}
