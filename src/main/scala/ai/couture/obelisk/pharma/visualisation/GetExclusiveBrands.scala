package ai.couture.obelisk.pharma.visualisation

import ai.couture.obelisk.Utils
import ai.couture.obelisk.Utils.{createEmptyColumns, generateCumulativeArrays, mapEmptyStringsToNull}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.{DFToCSV, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.DataFrameUtil.{minMaxScaler, persistToHDFS}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions.{broadcast, col, count, date_format, desc_nulls_last, initcap, lit, log, lower, regexp_replace, row_number, sqrt, sum, trim}
import org.apache.spark.sql.{Column, DataFrame}

/**
 * Get the least contested brand at each level of hierarchy
 * An brand is considered least contested at a specific level if it is distributed across most stores which
 * means to achieve good sales, you should likely distribute it in all stores
 * When calculating exclusivity of a brand at a perticular level, consider the following rules:
 * 1. include data from all hierarchies below and including that level
 * Args:
 *    processed_store_master: Path
 *    The standard store attributes which has all available store attributes from various sources joined to it.
 *
 *    active_stores: Path
 *    Currently active stores based on recent transaction data
 *
 *    processed_sales: Path
 *    Filtered sales from raw sales transactions
 *
 *    start_date: str
 *    Start date for calculation of various metrics
 *
 *    end_date: str
 *    End date for calculation of various metrics
 *
 *    entropy_criteria: str (default: "total_quantity")
 *    Metric used to calculate brand weights in order to calculate entropy score. Takes value of one of the metric columns
 *    (net_amount, total_quantity, margin)
 *
 *    time_levels: Array[str] (default: [])
 *    Hierarchies of time for the analysis (takes values from month)
 *    Set this to empty list if there is no time based split needed
 *
 *    analysis_levels: Array[str] (default: ['zone', 'state', 'city', 'br_code'])
 *    Corresponsing column names in processed_store_master which represents the hierarchies in store
 *
 *    analysis_levels_topn: Array[long] (default: [20, 20, 20, 10])
 *    Top n brands to be given from each zone, state, city
 *
 *    minimum_entropy_score_per_level: Array[float] (default: [0.8, 0.7, 0.6, 0.5])
 *    At each store level, maintain this minimum entropy score
 *
 *    threshold_criteria: str (default: "total_quantity")
 *    Metric used to calculate weights for threshold brands
 *
 *    min_threshold_criteria: float (default: 150)
 *    Minimum threshold criteria to filter out super low performing (on metric) brands
 *
 * */

object GetExclusiveBrands extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir: String = Utils.setTempDir(this.getClass)

  private var minThresholdCriteria: Double = _
  private var startDate, endDate, entropyCriteria, thresholdCriteria: String = _
  private var timeLevels, analysisLevels: Array[String] = _
  private var minimumEntropyScorePerLevel: Array[Double] = _
  private var analysisLevelsTopN: Array[Long] = _
  private var storeSales, storeMaster, activeStores, exclusiveBrandsAllLevels: DataFrame = _

  /**
   * Collapses runs of whitespace, including those left after symbols are replaced by spaces.
   */
  private val removeExtraSpaces: Column => Column = regexp_replace(_, "\\s+", " ")
  private val ENTROPY_CRITERIA = "entropy_criteria"
  private val THRESHOLD_CRITERIA = "threshold_criteria"
  private val MONTH = "month"

  override def setArguments(): Unit = {
    startDate = setArgument("start_date", "2023-01-01")
    endDate = setArgument("end_date", "2023-07-31")
    entropyCriteria = setArgument("entropy_criteria", TOTAL_QUANTITY)
    timeLevels = setArgument("time_levels", Array.empty[String])
    analysisLevels = setArgument("analysis_levels", Array("zone", "state", "city", "br_code"))
    analysisLevelsTopN = setArgument("analysis_levels_topn", Array(20L, 20L, 20L, 10L))
    minimumEntropyScorePerLevel = setArgument("minimum_entropy_score_per_level", Array(0.8, 0.7, 0.6, 0.5))
    thresholdCriteria = setArgument("threshold_criteria", TOTAL_QUANTITY)
    minThresholdCriteria = setArgument("min_threshold_criteria", 150.0)
    // Plain string comparison, which orders correctly only for zero-padded yyyy-MM-dd dates.
    require(endDate > startDate)
    require(Array("net_amount", "tot_qty", "margin").contains(entropyCriteria))
    require(minThresholdCriteria > 0.0)
    // zip truncates to the shorter array, so unequal lengths would silently drop levels instead of
    // failing.
    require(minimumEntropyScorePerLevel.length == analysisLevels.length)
    require(analysisLevels.length == analysisLevelsTopN.length)
    // The guard is needed because reduce throws on an empty array. Only month is allowed because
    // it is the only time column derived from the sales.
    require(timeLevels.isEmpty || timeLevels.map(Array(MONTH).contains(_)).reduce(_ && _))
  }

  def load(): Unit = {
    storeMaster = ParquetToDF.getDF(setInputPath("processed_store_master"))
    storeSales = ParquetToDF.getDF(setInputPath("processed_sales"))
    // distinct keeps a store listed twice from duplicating store master rows in the join.
    activeStores = ParquetToDF.getDF(setInputPath("active_stores")).select(BR_CODE).distinct
  }

  def doTransformations(): Unit = {

    // Time columns come first so every aggregate and window stays within one period.
    val salesGroupByList = timeLevels ++ Array(BR_CODE, BRAND_NAME)

    /**
     * Aggregated brand weights at each branch code for calculation of entropy
     * */

    val aggBrandWeights = storeSales.filter(col(TRAN_DATE).between(startDate, endDate) && col(TRAN_TYPE) === "Sales")
      .withColumn(MONTH, date_format(col(TRAN_DATE), "yyyy-MM"))
      .withColumn(MARGIN, col(NET_AMOUNT) - col(DET_COGS_AMOUNT))
      .withColumn(BRAND_NAME, regexp_replace(col(BRAND_NAME), "(?i)[^0-9a-z\\s]", " ")) // Remove all non-alphanumeric characters
      .withColumn(BRAND_NAME, trim(initcap(lower(removeExtraSpaces(col(BRAND_NAME)))))) // brand name preprocessing
      .transform(mapEmptyStringsToNull(_, Seq(BRAND_NAME)))
      .na.drop(Seq(BRAND_NAME))
      .groupBy(salesGroupByList.head, salesGroupByList.tail: _*)
      .agg(sum(MARGIN).as(MARGIN),
        sum(NET_AMOUNT).as(NET_AMOUNT),
        sum(TOTAL_QUANTITY).as(TOTAL_QUANTITY))
      .withColumn(ENTROPY_CRITERIA, col(entropyCriteria))
      .withColumn(THRESHOLD_CRITERIA, col(thresholdCriteria))
      .select((salesGroupByList ++ Array(ENTROPY_CRITERIA, THRESHOLD_CRITERIA)).map(col): _*)
      .transform(persistToHDFS(tempDir + "aggBrandWeights", _))

    /**
     * Combine aggregated brand weights at each analysis level
     * */

    val allLevelsDF = aggBrandWeights
      .join(storeMaster.join(broadcast(activeStores), Seq(BR_CODE)), Seq(BR_CODE))
      .select((timeLevels ++ analysisLevels ++ Array(BRAND_NAME, ENTROPY_CRITERIA, THRESHOLD_CRITERIA)).map(col): _*)
      .transform(persistToHDFS(tempDir + "allLevelsDF", _))

    val mergeColumns: Seq[String] = timeLevels ++ analysisLevels
    // Each level's output lacks the columns of deeper levels (a zone row has no city or br_code).
    // These types let the missing columns be added so that every level has the same columns for
    // the final union.
    val mergeSchema = allLevelsDF.schema.map(field => field.name -> field.dataType).toMap

    /**
     * Calculate exclusive brands for all analysis levels
     * */

    exclusiveBrandsAllLevels = generateCumulativeArrays(analysisLevels)
      .zip(analysisLevelsTopN).zip(minimumEntropyScorePerLevel)
      .map(
        (analysisLevelsWithTopAndMinEntropy: ((Array[String], Long), Double)) => {

          val ((groupCols, topN), minEntropyScore) = analysisLevelsWithTopAndMinEntropy
          val allGroupColumns = (timeLevels ++ groupCols :+ BRAND_NAME)
          val windowColumns = allGroupColumns.filterNot(_ == BRAND_NAME)

          // Yields one row per brand, small enough to broadcast in the join on brand below.
          val entropyDF = allLevelsDF
            .transform(getEntropyAtLevel(allGroupColumns, ENTROPY_CRITERIA, BRAND_NAME))
            .transform(persistToHDFS(tempDir + "entropyDF", _))
            .filter(col("entropy_score") >= minEntropyScore)

          // Partitioning by brand makes the weight a group's share of the brand's total at this
          // level. The _sum column is that brand total, which the minimum threshold filter below
          // is applied to.
          val weightDF = allLevelsDF
            .transform(getThresholdingWeights(allGroupColumns, THRESHOLD_CRITERIA, Window.partitionBy(BRAND_NAME)))
            .transform(persistToHDFS(tempDir + "weightDF", _))

          // normalize total quantity (threshold) weights at each level
          val normalizedThresholdDF = weightDF.transform(minMaxScaler(Array(THRESHOLD_CRITERIA), allGroupColumns))
            .withColumnRenamed(THRESHOLD_CRITERIA, "min_max_weight")
            .select("min_max_weight", allGroupColumns: _*)

          // Picks, for each brand, the single group holding its largest share, so a brand appears
          // in at most one group per level. Ties on the weight keep an arbitrary row.
          val brandWindow = Window.partitionBy(BRAND_NAME).orderBy(desc_nulls_last(s"${THRESHOLD_CRITERIA}_weight"))
          val rankWindow = Window.partitionBy(windowColumns.head, windowColumns.tail: _*).orderBy(desc_nulls_last("exclusivity_score"))

          val selectColumns = (allGroupColumns ++ Array(THRESHOLD_CRITERIA, s"${THRESHOLD_CRITERIA}_sum", "entropy_score", RANK)).map(col)
          // The popularity term uses the raw summed metric of the group, not the min-max value.
          val exclusiveBrandsRankedDF = weightDF
            .filter(col(s"${THRESHOLD_CRITERIA}_sum") >= minThresholdCriteria)
            .join(broadcast(entropyDF), Seq(BRAND_NAME))
            .join(normalizedThresholdDF, allGroupColumns)
            .withColumn("popularity", sqrt(col(THRESHOLD_CRITERIA)))
            .withColumn("row_num", row_number.over(brandWindow))
            .filter(col("row_num") === 1).drop("row_num")
            .withColumn("exclusivity_score", col("popularity") * col("entropy_score"))
            .withColumn(RANK, row_number.over(rankWindow))
            .filter(col(RANK) <= topN)
            .select(selectColumns: _*)
            .transform(createEmptyColumns(_, mergeColumns, mergeSchema))
            .withColumn("level", lit(groupCols.last))
            .transform(persistToHDFS(tempDir + s"exclusiveBrandsRankedDF/level=${allGroupColumns.mkString("_")}", _))

          exclusiveBrandsRankedDF
        }).reduce(union(_, _))
  }

  /**
   * Output is written before the temp directory is deleted, because the persisted intermediate
   * frames that feed the result live under it.
   */
  def save(): Unit = {
    // coalesce(1) makes a single CSV part file.
    DFToCSV.putDF(setOutputPath("exclusive_brands_per_level", "ExclusiveBrandsAllLevels"),
      exclusiveBrandsAllLevels.coalesce(1))
    // Clean up temp files
    HdfsUtils.delete(tempDir)
  }

  /**
   * Scores how concentrated a brand is across the groups of one level. Weights are the brand's
   * share in each group and count is its number of groups. The score is 1 minus the normalized
   * entropy. Example: weights 0.9 and 0.1 give entropy 0.137 + 0.332 = 0.469 over a maximum of
   * log2(2) = 1, so the score is 0.531. An even 0.5/0.5 split scores 0, and a brand present in one
   * group scores 1.
   */
  private def getEntropyAtLevel(aggLevels: Array[String], aggColumn: String, partitionColumn: String)(data: DataFrame): DataFrame = {
    val sumWindow = Window.partitionBy(partitionColumn)
    val entropyTermDF = data
      .transform(getThresholdingWeights(aggLevels, aggColumn, sumWindow))
      .withColumn("count", count("*").over(sumWindow))
      // Getting the largest entropy value possible for a partition so that the entropy score can be normalized
      .withColumn("max_entropy", lit(-1.0) * log(2.0, lit(1.0) / col("count")))
      // make sure the max_entropy is zero and hence the normalized_entropy are also 0
      // instead of them being null
      .na.fill(value = 0.0, Seq("max_entropy"))
      .withColumn("entropy", lit(-1.0) * col(s"${aggColumn}_weight") * log(2.0, col(s"${aggColumn}_weight")))
      // make sure the entropy is zero instead of null
      .na.fill(value = 0.0, Seq("entropy"))
      .withColumn("normalized_entropy", col("entropy") / col("max_entropy")) // max entropy can be zero
      // make sure the normalized_entropy is zero instead of null
      .na.fill(value = 0.0, Seq("normalized_entropy"))

    val entropyScoreDF = entropyTermDF.groupBy(partitionColumn)
      .agg(sum("normalized_entropy").as("normalized_entropy"))
      .withColumn("entropy_score", lit(1.0) - col("normalized_entropy"))
      .drop("normalized_entropy")

    entropyScoreDF
  }

  /**
   * This method calculates the weights for each brand across the dimensions specified in the aggLevel parameter.
   * It adds three new columns to the dataframe:
   * 1. the sum of the metric specified in the aggColumn parameter
   * 2. the sum of the metric for each partition
   * 3. weight for each data point calculated as the sum of metric at that level divided by sum of metric at partition level
   * */

  private def getThresholdingWeights(aggLevels: Array[String], aggColumn: String, sumWindow: WindowSpec)(data: DataFrame): DataFrame = {
    // A weight is null when its partition sum is zero. In the entropy calculation such nulls and
    // log2 of non-positive weights become 0 through the fills.
    data.groupBy(aggLevels.head, aggLevels.tail: _*)
      .agg(sum(aggColumn).as(aggColumn))
      .withColumn(s"${aggColumn}_sum", sum(aggColumn).over(sumWindow))
      .withColumn(s"${aggColumn}_weight", col(aggColumn) / col(s"${aggColumn}_sum"))
  }
}
