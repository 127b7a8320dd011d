/*
 * Builds per-row-rank dashboard metrics for PLP rankings and writes them as detailed and
 * summarised CSVs. setArguments must run before load, because load builds every path from baseDir,
 * the ranking date, the products-per-row count and the timestamp suffix. load raises skipTask when
 * any input is missing, and doTransformations then does nothing. Otherwise doTransformations
 * computes two figures at each required RowRank of each product group: cumulative plain and
 * 1/RowRank-weighted means of price, discount and purchase attributes, and the product overlap
 * between two clusters. It joins these onto four metric tables. Steps save and reload through an
 * intermediate folder, which save deletes.
 */
package ai.couture.obelisk.retail.usecases.plp
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.{ColumnFunctions, UnionFunctions}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.{DoubleType, IntegerType}

/**
  * Calculates different metrics at each row-rank level to be shown on the dashboard.
  * This includes cumulative means of product attributes and the product overlap between clusters at each rowRank level
  */
object DashBoardAnalysis extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Date folder that every output path sits under; taken from the argument or from the stored
   * ranking-init object.
   */
  var dateWhenPLPRankingIsShown : String = ""
  /**
   * Raw argument value; the string "None" means no date was passed.
   */
  var testDate : String = ""
  var baseDir: String = ""
  var plpRankingsAndAttributesPath: String = ""
  var productLevelHistoricalStatsPath: String = ""
  var resultPLPWithBrickDetailsRerankedAtAllLevelsPath : String = ""
  var detailedMetricsPathPrefix : String = ""
  var rowRankAbsoluteRankBasedMetricsDFPath : String = ""
  var rowRankPercentileRankBasedMetricsDFPath : String = ""
  var clusterRowRankAbsoluteRankBasedMetricsDFPath : String = ""
  var clusterRowRankPercentileRankBasedMetricsDFPath : String = ""
  var timeStampSuffix: String = ""
  var dashBoardAnalysisPath: String = ""

  var plpRankingsAndAttributes: DataFrame = _
  var productLevelHistoricalStats: DataFrame = _
  var resultPLPWithBrickDetailsRerankedAtAllLevels : DataFrame = _
  /**
   * Holds one row per group key and required RowRank, carrying all eleven metric columns; it is
   * read back from the intermediate folder, so it is unusable after save deletes that folder.
   */
  var rowRankLevelAllAttributes : DataFrame = _
  var rowRankAbsoluteRankBasedMetricsDF : DataFrame = _
  var rowRankPercentileRankBasedMetricsDF : DataFrame = _
  var clusterRowRankAbsoluteRankBasedMetricsDF : DataFrame = _
  var clusterRowRankPercentileRankBasedMetricsDF : DataFrame = _
  /**
   * Used only to build the input metrics path, e.g. "2ProductsPerRow".
   */
  var noOfProductsPerRow : Int = _
  val PRODUCTS_IN_A_ROW = 2

  /**
   * Set by load; when true, doTransformations does nothing, while save still deletes the
   * intermediate folder.
   */
  var skipTask : Boolean = false

  override def setArguments(): Unit = {

    //Set Arguments related to paths
    testDate = setArgument("dateWhenPLPRankingIsShown", "None")(implicitly, taskConfigs)
    // "None" is the sentinel default, so a real date is used verbatim and only its absence
    // triggers the HDFS lookup.
    if(testDate == "None" ) {
      // Falls back to the object stored under the ranking-init key, converted to its string form.
      dateWhenPLPRankingIsShown  = HdfsUtils.getObject[String](UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    }else{
      dateWhenPLPRankingIsShown = testDate
    }
    baseDir = setArgument("baseDir", s"/data/ecomm/retailer/processed")(implicitly, taskConfigs)
    // Defaults to PRODUCTS_IN_A_ROW (2) and carries a gt[Int](0) check.
    noOfProductsPerRow=  setArgument("no_of_products_per_row", PRODUCTS_IN_A_ROW, gt[Int](0))(implicitly, taskConfigs)
    timeStampSuffix = setArgument("timeStampSuffix", "T0")(implicitly, taskConfigs)

  }

  override def load(): Unit = {
  //Set Path variables
  plpRankingsAndAttributesPath = s"${baseDir}/output/plp/PLPProductAttributes"
  productLevelHistoricalStatsPath= s"${baseDir}/output/plp/productLevelHistoricalStats"
  resultPLPWithBrickDetailsRerankedAtAllLevelsPath = s"${baseDir}/output/plp/resultPLPWithBrickDetailsRerankedAtAllLevels"
  // With the defaults this resolves to
  // "/data/ecomm/retailer/processed/PLPResultsEvaluation/<date>/rowRankedMetrics/2ProductsPerRow/DetailedMetrics/T0".
  detailedMetricsPathPrefix = s"${baseDir}/PLPResultsEvaluation/${dateWhenPLPRankingIsShown}/rowRankedMetrics/${noOfProductsPerRow}ProductsPerRow/DetailedMetrics/${timeStampSuffix}"
  rowRankAbsoluteRankBasedMetricsDFPath= s"${detailedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/AlgoLevel"
  rowRankPercentileRankBasedMetricsDFPath= s"${detailedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/AlgoLevel"
  clusterRowRankAbsoluteRankBasedMetricsDFPath= s"${detailedMetricsPathPrefix}/AbsoluteRankBasedPrecisionRecallMetrics/ClusterLevel"
  clusterRowRankPercentileRankBasedMetricsDFPath= s"${detailedMetricsPathPrefix}/PercentileRankBasedPrecisionRecallMetrics/ClusterLevel"
  // Unlike the input prefix, the output folder ignores the products-per-row count and the suffix,
  // so runs differing only in those write to the same place.
  dashBoardAnalysisPath=  s"${baseDir}/PLPResultsEvaluation/${dateWhenPLPRankingIsShown}/DashBoardAnalysis/"

  //check if Legos has run for inputs paths that are required
  if( (HdfsUtils.existPath(plpRankingsAndAttributesPath)
    && HdfsUtils.existPath(productLevelHistoricalStatsPath)
    && HdfsUtils.existPath(resultPLPWithBrickDetailsRerankedAtAllLevelsPath)
    && HdfsUtils.existPath(rowRankAbsoluteRankBasedMetricsDFPath)
    && HdfsUtils.existPath(rowRankPercentileRankBasedMetricsDFPath)
    && HdfsUtils.existPath(clusterRowRankAbsoluteRankBasedMetricsDFPath)
    && HdfsUtils.existPath(clusterRowRankPercentileRankBasedMetricsDFPath)
    )== false){
    // Any one of the seven paths being absent is enough to skip; no DataFrame is loaded in that
    // case.
    skipTask = true
    println("Could not find Legos output. Skipping task")
  }else{
    // Reset explicitly so a later load call on this object can clear an earlier skip.
    skipTask = false
  }

  // Loading only happens when all inputs exist, because the fields stay null otherwise.
  if(skipTask == false){


    import STANDARD_COL_NAMES._

    //Load the CSV file having product attributes and ranking used for Obelisk PLP
    plpRankingsAndAttributes = CSVToDF.getDF(plpRankingsAndAttributesPath).select("ProductID","Attribute2","Attribute3")
                                    .toDF(PRODUCTID, MRP,"discount")


    //Read table for historical purchase statistics of products viz. ASP(Average Selling Price) and Distinct Number of Purchasers
    //Fields : Algorithm, ClusterID, ProductID, DistinctPurchasers, ASP
    productLevelHistoricalStats = ParquetToDF.getDF(productLevelHistoricalStatsPath)
      .select(ALGORITHM,"UserSegment",PRODUCTID,"DistinctPurchasers","ASP")
      .toDF(ALGORITHM,CLUSTERID,PRODUCTID,"DistinctPurchasers","ASP")

    // RowRank is cast to integer so that the window ordering and the "<=" join later compare
    // numerically; as strings, "10" would sort before "2".
    resultPLPWithBrickDetailsRerankedAtAllLevels = ParquetToDF.getDF(resultPLPWithBrickDetailsRerankedAtAllLevelsPath)
      .select(ALGORITHM,CLUSTERID,PRODUCTID,L1NAME,L2NAME,BRICKNAME,"PLPLevel","PLPLevelPredictedRowRank")
      .toDF(ALGORITHM,CLUSTERID,PRODUCTID,"MainCategory","SubCategory","ProductGroup","PLPLevel","RowRank")
      .withColumn("RowRank", col("RowRank").cast(IntegerType))
    // Algo-level absolute metrics; ClosestToRowRank later becomes the summary grouping key and
    // ImportanceWeight the summary weight.
    rowRankAbsoluteRankBasedMetricsDF = CSVToDF.getDF(rowRankAbsoluteRankBasedMetricsDFPath).select("PLPLevel",ALGORITHM,CLUSTERID,"MainCategory","SubCategory","ProductGroup", "RowRank","MaxRowRankInGroup","ClosestToRowRank","ImportanceWeight")
      .withColumn("RowRank", col("RowRank").cast(IntegerType))

    // Algo-level percentile metrics; same key columns, grouped later by
    // ApproximatePercentileRowRank instead.
    rowRankPercentileRankBasedMetricsDF = CSVToDF.getDF(rowRankPercentileRankBasedMetricsDFPath).select("PLPLevel",ALGORITHM,CLUSTERID,"MainCategory","SubCategory","ProductGroup", "RowRank","MaxRowRankInGroup","ApproximatePercentileRowRank","ImportanceWeight")
      .withColumn("RowRank", col("RowRank").cast(IntegerType))

    // Cluster-level counterpart of the absolute metrics, with the same column layout.
    clusterRowRankAbsoluteRankBasedMetricsDF = CSVToDF.getDF(clusterRowRankAbsoluteRankBasedMetricsDFPath).select("PLPLevel",ALGORITHM,CLUSTERID,"MainCategory","SubCategory","ProductGroup", "RowRank","MaxRowRankInGroup","ClosestToRowRank","ImportanceWeight")
      .withColumn("RowRank", col("RowRank").cast(IntegerType))

    // Cluster-level counterpart of the percentile metrics.
    clusterRowRankPercentileRankBasedMetricsDF = CSVToDF.getDF(clusterRowRankPercentileRankBasedMetricsDFPath).select("PLPLevel",ALGORITHM,CLUSTERID,"MainCategory","SubCategory","ProductGroup", "RowRank","MaxRowRankInGroup","ApproximatePercentileRowRank","ImportanceWeight")
      .withColumn("RowRank", col("RowRank").cast(IntegerType))
  }

  }

  /**
    * Given a dataframe with weights and attributes, calculate the cumulative sum of product of columns(attributes) with weights
    * and divide it by sum of  weights.
    *
    * There are 2 usecases that are handled using thiss
    * 1: Cumulative weighted Mean
    * 2: Cumulative 1/rowRankWeightedMean
    * @param df Spark DataFrame
    * @param columnNames Column names on which weighted average is to be calculated
    * @param weightColumnName Weights column name to be used for calculating weighted average
    * @param outputColumnPrefix Prefix of the output column names
    * @return
    */
  def calculateCumulativeWeightedAverage(df : DataFrame, columnNames: Array[String],weightColumnName: String, outputColumnPrefix: String): DataFrame = {

    import STANDARD_COL_NAMES._

    // Ordering by RowRank gives the default frame from the partition start to the current row,
    // peers included, so every row sharing a RowRank gets the same running value.
    val eachgroupwindow = Window.partitionBy("PLPLevel", ALGORITHM, CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")

    // Each pass adds one output column and drops its source column, so the DataFrame is threaded
    // through the loop.
    var cumWeightedAvg = df //Changes for each attribute , hence taking it out of for loop for sum_weights
    for(colName <- columnNames){

      // For example, prefix "MeanTillRowRank" and column "ASP" give "MeanTillRowRank_ASP".
      val newColName = s"${outputColumnPrefix}_${colName}"
      // Running sum of value×weight over running sum of weight. With weight 1, values 10 at rank 1
      // and 20, 30 at rank 2 give 10, then 20 for both rank-2 rows. With weight 1/RowRank, 10 at
      // rank 1 and 20 at rank 2 give (10+10)/1.5 ≈ 13.33.
      cumWeightedAvg = cumWeightedAvg
        .withColumn("weighted_sum", sum(col(colName) * col(weightColumnName)).over(eachgroupwindow))
        .withColumn("sum_weight",sum(col(weightColumnName)).over(eachgroupwindow))
        .withColumn(newColName, col("weighted_sum") / col("sum_weight"))
        .drop("weighted_sum","sum_weight",colName)

      // Writing and rereading after each attribute cuts the growing chain of window plans. The
      // path includes prefix and column, so the two callers never overwrite each other.
      DFToParquet.putDF( s"${dashBoardAnalysisPath}/intermediate/rowRankLevelWeightedMeandf1/${outputColumnPrefix}/${colName}", cumWeightedAvg)
      cumWeightedAvg = ParquetToDF.getDF(s"${dashBoardAnalysisPath}/intermediate/rowRankLevelWeightedMeandf1/${outputColumnPrefix}/${colName}")

    }
    // Keeps every input row plus the weight column; callers collapse rows per RowRank afterwards.
    cumWeightedAvg
  }

  override def doTransformations() : Unit = {
    import STANDARD_COL_NAMES._

    // The fields used below are only populated when load did not skip.
    if(skipTask == false){

    // Only RowRanks present in the algo-level metric tables are needed, and duplicates are removed
    // so that each product is not collected twice.
    val allRowranksRequiredForEachProductGroup = UnionFunctions.union(rowRankAbsoluteRankBasedMetricsDF.select("PLPLevel",ALGORITHM,CLUSTERID,"MainCategory","SubCategory","ProductGroup","RowRank"),
      rowRankPercentileRankBasedMetricsDF.select("PLPLevel",ALGORITHM,CLUSTERID,"MainCategory","SubCategory","ProductGroup","RowRank")).distinct()

    // Pairs every ranked product with each required RowRank at or after its own rank within the
    // same group and cluster. It then collects per-cluster product sets for each ranking depth.
    // The result has no cluster column.
    var fractionProductsTillRowRank = calculateCommonProductsMetrics(resultPLPWithBrickDetailsRerankedAtAllLevels, allRowranksRequiredForEachProductGroup)
    //Create product-cluster mapping
    val clusters = resultPLPWithBrickDetailsRerankedAtAllLevels.select(CLUSTERID).distinct() //create one row for each cluster
    // The overlap figure is shared by both clusters, so the cross join copies it to every cluster
    // ID to allow the later join on CLUSTERID.
    fractionProductsTillRowRank = fractionProductsTillRowRank.crossJoin(clusters) //create Cartesian product with the given cluster of the product

    // Copies each product's MRP and discount to every algorithm–cluster pair, then attaches that
    // pair's ASP and DistinctPurchasers. The outer join keeps products without stats, whose stats
    // are null, and stats without attributes.
    plpRankingsAndAttributes = plpRankingsAndAttributes.crossJoin(broadcast(productLevelHistoricalStats.select(ALGORITHM, CLUSTERID).distinct) ).join(productLevelHistoricalStats,Seq(ALGORITHM, CLUSTERID,PRODUCTID),"outer") //Joining with productLevelHistoricalStats gives DistinctPurchasers

    // The inner join drops ranked products that have no attribute row for their algorithm and
    // cluster.
    resultPLPWithBrickDetailsRerankedAtAllLevels = resultPLPWithBrickDetailsRerankedAtAllLevels.join(plpRankingsAndAttributes,Seq(ALGORITHM, CLUSTERID,PRODUCTID))
    //adding saving and reloading of resultPLPWithBrickDetailsRerankedAtAllLevels
    DFToParquet.putDF( s"${dashBoardAnalysisPath}/intermediate/resultPLPWithBrickDetailsRerankedAtAllLevels",resultPLPWithBrickDetailsRerankedAtAllLevels)
    // The reread replaces the joined plan, so both cumulative passes below start from materialised
    // data.
    resultPLPWithBrickDetailsRerankedAtAllLevels = ParquetToDF.getDF(s"${dashBoardAnalysisPath}/intermediate/resultPLPWithBrickDetailsRerankedAtAllLevels")

    // Averages are computed per group and RowRank, so the product key is no longer needed.
    resultPLPWithBrickDetailsRerankedAtAllLevels =  resultPLPWithBrickDetailsRerankedAtAllLevels.drop(PRODUCTID)

    // These four columns are averaged; each is consumed and dropped inside
    // calculateCumulativeWeightedAverage.
    val attributesList = Array("discount","mrp","ASP","DistinctPurchasers")

    // storing meanRowRank depending on the row Rank
    val maxOperableavgAttributeColumns = attributesList.flatMap(i => List(s"MeanTillRowRank_${i}")).map(_ -> "max").toMap
    // A constant weight of 1.0 turns the weighted average into a plain running mean. Taking the
    // max per RowRank only collapses duplicate rows, since peers already share one value.
    var rowRankLevelMeandf = calculateCumulativeWeightedAverage(resultPLPWithBrickDetailsRerankedAtAllLevels
      .withColumn("weight",lit(1.0)) , attributesList,"weight","MeanTillRowRank")
      .groupBy("PLPLevel", ALGORITHM, CLUSTERID, "MainCategory", "SubCategory", "ProductGroup","RowRank")
      .agg(maxOperableavgAttributeColumns)
      .transform( ColumnFunctions.renameAggFields(maxOperableavgAttributeColumns))

    // Materialised before the second, differently weighted pass reuses the same source data.
    DFToParquet.putDF( s"${dashBoardAnalysisPath}/intermediate/rowRankLevelMeandf",rowRankLevelMeandf)
    rowRankLevelMeandf = ParquetToDF.getDF(s"${dashBoardAnalysisPath}/intermediate/rowRankLevelMeandf")

    // storing rowRankWeightedMeanTillRowRank for different attributes at each row rank
    val maxOperablewightedavgAttributeColumns = attributesList.flatMap(i => List(s"RowRankWeightedMeanTillRowRank_${i}")).map(_ -> "max").toMap
    // A weight of 1/RowRank makes earlier rows count more; rank 1 weighs 1, rank 4 weighs 0.25.
    var rowRankLevelWeightedMeandf = calculateCumulativeWeightedAverage(resultPLPWithBrickDetailsRerankedAtAllLevels
      .withColumn("weight",lit(1.0)/col("RowRank")) , attributesList,"weight","RowRankWeightedMeanTillRowRank" )
      .groupBy("PLPLevel", ALGORITHM, CLUSTERID, "MainCategory","SubCategory", "ProductGroup","RowRank")
      .agg(maxOperablewightedavgAttributeColumns)
      .transform( ColumnFunctions.renameAggFields(maxOperablewightedavgAttributeColumns))

    // Stored under its own intermediate name so that it does not collide with the plain mean
    // output.
    DFToParquet.putDF( s"${dashBoardAnalysisPath}/intermediate/rowRankLevelRowRankWeightedMeanTillRowRank",rowRankLevelWeightedMeandf)
    rowRankLevelWeightedMeandf = ParquetToDF.getDF(s"${dashBoardAnalysisPath}/intermediate/rowRankLevelRowRankWeightedMeanTillRowRank")

    //Final table containing all attributes including weighted and unweighted averages
    rowRankLevelAllAttributes = rowRankLevelMeandf.join(rowRankLevelWeightedMeandf,Seq("PLPLevel", ALGORITHM, CLUSTERID, "MainCategory","SubCategory", "ProductGroup","RowRank"))
      .join(fractionProductsTillRowRank,Seq("PLPLevel", ALGORITHM, CLUSTERID,"MainCategory","SubCategory","ProductGroup","RowRank"))

    // The inner joins leave only RowRanks that also appear in the overlap table, i.e. the required
    // ones.
    DFToParquet.putDF( s"${dashBoardAnalysisPath}/intermediate/rowRankLevelAllAttributes",rowRankLevelAllAttributes)
    // Later steps read the metric columns by name from this reloaded copy.
    rowRankLevelAllAttributes = ParquetToDF.getDF(s"${dashBoardAnalysisPath}/intermediate/rowRankLevelAllAttributes")

    // 4 + 4 + 3 = 11 metric columns; the same list drives the zero fill and the weighted sums.
    val allrequiredmetricsList =  attributesList.flatMap(i => List(s"MeanTillRowRank_${i}")) ++
      attributesList.flatMap(i => List(s"RowRankWeightedMeanTillRowRank_${i}")) ++ Array( "commonProductsTillRowRank","UnionProductsTillRowRank","fractionProductsTillRowRank")

    // Links each metric-table name to its DataFrame so that one loop can handle all four.
    val dfnameTodfMap :Map[String,DataFrame] = Map(
      "rowRankAbsoluteRankBasedMetricsDF" -> rowRankAbsoluteRankBasedMetricsDF,
      "clusterRowRankAbsoluteRankBasedMetricsDF" ->clusterRowRankAbsoluteRankBasedMetricsDF,
      "rowRankPercentileRankBasedMetricsDF" -> rowRankPercentileRankBasedMetricsDF,
      "clusterRowRankPercentileRankBasedMetricsDF" -> clusterRowRankPercentileRankBasedMetricsDF
    )

    // Each tuple holds the detailed output path, the summarised output path and the column the
    // summary is grouped by.
    val metricsToPathMap : Map[String,(String,String,String)] = Map(
      "rowRankAbsoluteRankBasedMetricsDF" -> (s"${dashBoardAnalysisPath}/DetailedMetrics/AbsoluteMetrics/AlgoLevel", s"${dashBoardAnalysisPath}/SummarizedMetrics/AbsoluteMetrics/AlgoLevel", "ClosestToRowRank"),
      "clusterRowRankAbsoluteRankBasedMetricsDF" -> (s"${dashBoardAnalysisPath}/DetailedMetrics/AbsoluteMetrics/ClusterLevel",s"${dashBoardAnalysisPath}/SummarizedMetrics/AbsoluteMetrics/ClusterLevel","ClosestToRowRank"),
      "rowRankPercentileRankBasedMetricsDF" -> (s"${dashBoardAnalysisPath}/DetailedMetrics/PercentileMetrics/AlgoLevel",s"${dashBoardAnalysisPath}/SummarizedMetrics/PercentileMetrics/AlgoLevel","ApproximatePercentileRowRank"),
      "clusterRowRankPercentileRankBasedMetricsDF" -> (s"${dashBoardAnalysisPath}/DetailedMetrics/PercentileMetrics/ClusterLevel",s"${dashBoardAnalysisPath}/SummarizedMetrics/PercentileMetrics/ClusterLevel","ApproximatePercentileRowRank")
    )

    // Each table is processed independently, so the unordered key set does not matter.
    for(eachdfname <- metricsToPathMap.keySet){
      // The same attribute table is reused for algo-level and cluster-level tables because it
      // carries both ALGORITHM and CLUSTERID.
      saveDetailedAndSummarizedMetrics( dfnameTodfMap(eachdfname), rowRankLevelAllAttributes, eachdfname, allrequiredmetricsList, metricsToPathMap)
    }
    }
  }

  //function to save detailedMetrics as well as summarizedMetrics for each approach
  def saveDetailedAndSummarizedMetrics(df: DataFrame, rowRankLevelAllAttributes : DataFrame, dfName : String, allrequiredmetricsList: Array[String], metricsToPathMap : Map[String,(String,String,String)]) : Unit = {

    import STANDARD_COL_NAMES._
    // Output paths and grouping key all come from the tuple registered under dfName.
    val outputPathDetailed = metricsToPathMap(dfName)._1
    val outputPathSummarized = metricsToPathMap(dfName)._2
    // Either ClosestToRowRank or ApproximatePercentileRowRank, depending on the table.
    val groupkeyRequired = metricsToPathMap(dfName)._3

    //Detailed Metrics
    var detaileddf = df
      .join(rowRankLevelAllAttributes
        ,Seq("PLPLevel", ALGORITHM, CLUSTERID,"MainCategory","SubCategory","ProductGroup","RowRank"),"left")
      .na.fill(0, allrequiredmetricsList)

    // The left join keeps every metric row, and rows without a match get 0 for all eleven metrics.
    // The result is written as a single CSV file.
    DFToCSV.putDF(outputPathDetailed, detaileddf.repartition(1))
    // The summary is built from the CSV as read back, not from the in-memory join.
    detaileddf = CSVToDF.getDF(outputPathDetailed)

    //Summarized Metrics
    val weightedallrequiredMetircs = allrequiredmetricsList.flatMap(x => List(s"Weighted${x}"))

    // The weight column is renamed as it stands, so summarised outputs carry
    // "SunOfImportanceWeights".
    var summarizeddf = detaileddf.withColumnRenamed("ImportanceWeight","SunOfImportanceWeights")

    // Adds one weighted column per metric; a metric of 0.5 with weight 2 gives 1.0.
    summarizeddf = allrequiredmetricsList.foldLeft(summarizeddf)((tempdf, colname) => tempdf.withColumn(s"Weighted${colname}",col(colname) * col("SunOfImportanceWeights")))

    // CLUSTERID and the group keys are dropped from the grouping, so cluster-level tables are
    // summed across clusters. Dividing a WeightedX total by the weight total gives the weighted
    // mean; for example, 0.5×2 + 1.0×3 = 4 over 5 gives 0.8.
    summarizeddf = summarizeddf
      .groupBy("PLPLevel", ALGORITHM, groupkeyRequired)
      .agg((weightedallrequiredMetircs :+ "SunOfImportanceWeights").map(_ -> "sum").toMap)
      .transform( ColumnFunctions.renameAggFields((weightedallrequiredMetircs :+ "SunOfImportanceWeights").map(_ -> "sum").toMap))

    // The summary stores sums only, and no division happens here.
    DFToCSV.putDF(outputPathSummarized, summarizeddf.repartition(1))
  }

  //User Defined Functions
  def intersectudf = udf((s1:Seq[String],s2:Seq[String]) => {s1.intersect(s2).distinct.length})
  /**
   * Both count distinct product IDs: {A,B,C} with {B,C,D} gives an intersection of 2 and a union
   * of 4.
   */
  def unionudf = udf((s1:Seq[String],s2:Seq[String]) => {s1.union(s2).distinct.length})

  /**
    * Calculate the number of common products present at the rowRank level rr between 2 approaches (Eg: Algo Vs Editorial)  for a given productGroup
    */
  def calculateCommonProductsMetrics(resultPLPWithBrickDetailsRerankedAtAllLevels : DataFrame, allRowranksRequiredForEachProductGroup : DataFrame) : DataFrame = {
    import STANDARD_COL_NAMES._
    // storing fractionOverlappedProducts for different attributes at each row rank
    val finalfractionOverlappedProducts = resultPLPWithBrickDetailsRerankedAtAllLevels.join(
      allRowranksRequiredForEachProductGroup
      , resultPLPWithBrickDetailsRerankedAtAllLevels("PLPLevel") === allRowranksRequiredForEachProductGroup("PLPLevel")
        && resultPLPWithBrickDetailsRerankedAtAllLevels(ALGORITHM) === allRowranksRequiredForEachProductGroup(ALGORITHM)
        && resultPLPWithBrickDetailsRerankedAtAllLevels(CLUSTERID) === allRowranksRequiredForEachProductGroup(CLUSTERID)
        && resultPLPWithBrickDetailsRerankedAtAllLevels("MainCategory") === allRowranksRequiredForEachProductGroup("MainCategory")
        && resultPLPWithBrickDetailsRerankedAtAllLevels("SubCategory") === allRowranksRequiredForEachProductGroup("SubCategory")
        && resultPLPWithBrickDetailsRerankedAtAllLevels("ProductGroup") === allRowranksRequiredForEachProductGroup("ProductGroup")
        && resultPLPWithBrickDetailsRerankedAtAllLevels("RowRank") <= allRowranksRequiredForEachProductGroup("RowRank")
    ).select( resultPLPWithBrickDetailsRerankedAtAllLevels("PLPLevel")
      , resultPLPWithBrickDetailsRerankedAtAllLevels(ALGORITHM)
      , resultPLPWithBrickDetailsRerankedAtAllLevels(CLUSTERID)
      , resultPLPWithBrickDetailsRerankedAtAllLevels("MainCategory")
      , resultPLPWithBrickDetailsRerankedAtAllLevels("SubCategory")
      , resultPLPWithBrickDetailsRerankedAtAllLevels("ProductGroup")
      , resultPLPWithBrickDetailsRerankedAtAllLevels(PRODUCTID)
      , allRowranksRequiredForEachProductGroup("RowRank")
    ).groupBy(ALGORITHM,"MainCategory","SubCategory","ProductGroup","PLPLevel","RowRank")
      .pivot(CLUSTERID)
      .agg(collect_set(PRODUCTID))
      .withColumn("commonProductsTillRowRank", intersectudf(col("cluster0"), col("cluster1")))
      .withColumn("UnionProductsTillRowRank", unionudf(col("cluster0"), col("cluster1")))
      .na.fill(0,Seq("commonProductsTillRowRank"))
      .withColumn("fractionProductsTillRowRank", when(col("UnionProductsTillRowRank") > 0,
        col("commonProductsTillRowRank").cast(DoubleType) / col("UnionProductsTillRowRank")).otherwise(1))
      .drop("cluster0","cluster1")
    // The pivot expects clusters named cluster0 and cluster1; their product sets give the common
    // and union counts at each depth. The fraction is common/union, for example 2/4 = 0.5, and
    // becomes 1 when the union is empty.
    DFToParquet.putDF( s"${dashBoardAnalysisPath}/intermediate/fractionOverlappedProducts1",finalfractionOverlappedProducts)
    // Returns the reread copy, so the caller works from the saved result rather than the pivot
    // plan.
    ParquetToDF.getDF(s"${dashBoardAnalysisPath}/intermediate/fractionOverlappedProducts1")
  }

  /**
   * Runs cleanup only; the final CSVs were already written in doTransformations.
   */
  override def save() : Unit = {
    // Removes every intermediate Parquet folder; fields reread from there point at deleted files
    // afterwards.
    HdfsUtils.delete(s"${dashBoardAnalysisPath}/intermediate")

  }

}
