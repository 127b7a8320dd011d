/*
 * Builds dashboard rows that measure how a ranking algorithm orders products, at global (algorithm
 * and cluster), L1, L2 and brick level. Each public level method takes running sums of a relevancy
 * column in ideal and in predicted rank order. It turns each predicted rank into a percentile of
 * its group's largest rank and collapses the rows into four buckets flagged 25, 50, 75 and 100.
 * Each bucket yields three metrics, which are melted into long Metric/Value rows and left-joined
 * onto every group crossed with every flag, cutoff and metric, so each group gets exactly twelve
 * rows. Private helpers pivot values by flag through parquet round trips, pick the first rows
 * whose cumulative sales fraction falls in a flag's range, round prefixed columns and compute each
 * level's share of an algorithm's sales.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, SparkConfig}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

/**
 * DashBoard Data Structure
 * *************************
 * Algorithm | CLusterID | L1 | L2 | Brick | CutOffRank | Flag | CutOff | Metric | Value
 * *************************
 * # of flags are 4
 *
 */

object PLPMetrics {
  /**
   * Bucket labels, in a fixed order. selectRowsAtThresholds reads them by index 0 to 3, so the
   * first matching range wins. They are also the pivot values and the suffixes of renamed columns
   * in getMetricValueAtThreshold.
   */
  val flags = Seq("25", "50", "75", "100")

  /**
   * Joined with a flag to form a column name, e.g. "DCGat" + "25" gives "DCGat25";
   * roundTheseColumns expects columns named this way.
   */
  val dcgPrefix = "DCGat"
  /**
   * Forms names such as "cumSalesPercentAt75", one per flag.
   */
  val cumSumPercentPrefix = "cumSalesPercentAt"
  /**
   * Forms names such as "weightedCumSalesPerc_50" when joined with a flag.
   */
  val weightedCumSalesPercentPrefix = "weightedCumSalesPerc_"

  /**
   * Inclusive lower and upper bounds of a cumulative sales fraction (0 to 1) for each flag at
   * brick level. The gaps between ranges, such as 0.4 to 0.45, match no flag, so
   * selectRowsAtThresholds drops rows there. "100" matches only a fraction of exactly 1.0.
   */
  val thresholdRangeBrick = Map(
    "25" -> (0.2, 0.4),
    "50" -> (0.45, 0.60),
    "75" -> (0.65, 0.95),
    "100" -> (1.0, 1.0)
  )

  /**
   * Same shape as the brick ranges with higher lower bounds: a fraction of 0.22 earns "25" at
   * brick level but no flag here.
   */
  val thresholdRangeGlobal = Map(
    "25" -> (0.25, 0.4),
    "50" -> (0.50, 0.65),
    "75" -> (0.75, 0.95),
    "100" -> (1.0, 1.0)
  )

  /**
   * Expects columns Algorithm, the cluster id, idealglobalrank, globalrank, globaldcg and
   * relevancyColumn. Returns twelve rows per algorithm and cluster. CutOffRank is a string ("-"
   * when the bucket is empty), flag is an Integer and Value is a float.
   */
  def calculateGlobalLevelMetrics(data: DataFrame, relevancyColumn: String): DataFrame = {
    // The session is needed only to bring the toDF implicits into scope for the small literal
    // frames below.
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    // flag stays a string here so it matches result's flag column, which is cast to string before
    // the join at the end.
    val cutoffAndFlagDF = Seq(("25", "025%"), ("50", "050%"), ("75", "075%"), ("100", "100%")).toDF("flag", "CutOff")
    // These labels must equal the names the metric columns are renamed to after the union, or the
    // final join finds no values.
    val metricsDF = Seq("Metric 5", "Metric 6", "Metric 7").toDF("Metric")
    // Four flags times three metrics gives the twelve combinations every group is padded to.
    val metricsCutoffAndFlagDF = cutoffAndFlagDF.crossJoin(metricsDF)
    // add the cumulative relevancy columns
    var algoClusterGlobalDCGWithCumRelevancyColumns = data
      .transform(addCumulativeRelevancyColumns("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID)("idealglobalrank", "globalrank", relevancyColumn))
    //Calculate the total relevancy per algo, cluster and global
    val TotalCumulativeOfRelevancyColumn = algoClusterGlobalDCGWithCumRelevancyColumns
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(
        max(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank").as(s"Total${relevancyColumn}AsPerIdealRank"),
        max(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank").as(s"Total${relevancyColumn}AsPerPredictedRank"),
        max("globalrank").as(s"MaxPredictedGlobalRank"),
        max("idealglobalrank").as("MaxIdealGlobalRank"))
    // Find percentage
    algoClusterGlobalDCGWithCumRelevancyColumns = algoClusterGlobalDCGWithCumRelevancyColumns.join(TotalCumulativeOfRelevancyColumn, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID), "left")
    // Each percentage is guarded by when(total > 0), so a zero or null total gives 0 instead of a
    // division. The predicted-rank percentage divides by the ideal-rank total; both are the
    // largest running sum over the same rows, so they agree when relevancy is non-negative.
    // Percentile example: globalrank 10 in a group whose largest rank is 40 gives 25.0.
    val algoClusterAndBrickWiseDCGWithPercentage = algoClusterGlobalDCGWithCumRelevancyColumns
      .withColumn(s"Percent${relevancyColumn}AsPerIdealRank",
        when(col(s"Total${relevancyColumn}AsPerIdealRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn(s"Percent${relevancyColumn}AsPerPredictedRank",
        when(col(s"Total${relevancyColumn}AsPerPredictedRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnPredictedRank",
        when(col("MaxPredictedGlobalRank") > 0, (col("globalrank") / col("MaxPredictedGlobalRank") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnIdealRank",
        when(col("MaxIdealGlobalRank") > 0, (col("idealglobalrank") / col("MaxIdealGlobalRank") * 100.00)).otherwise(0))
    // Buckets are [25,50), [50,75), [75,95) and above 95. Rows below 25 and at exactly 95 fall in
    // none. With a largest rank of 20, ranks 5–9 land in bucket 25 and min gives CutOffRank 5;
    // ranks 10 and 15 start buckets 50 and 75; rank 19 (95.0) is skipped; rank 20 fills bucket
    // 100. Bucket 100 takes max, so it reports the last rank; the other buckets take min and
    // report the rank where the bucket starts.
    val df25 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 25 && col("PercentileRankBasedOnPredictedRank") < 50)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(
        min(col("globalrank")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("globaldcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(25))
      .withColumn("CutOff", lit("025%"))
    // PercentileRankBasedOnRank >= 50%
    val df50 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 50 && col("PercentileRankBasedOnPredictedRank") < 75)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(
        min(col("globalrank")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("globaldcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(50))
      .withColumn("CutOff", lit("050%"))
    // PercentileRankBasedOnRank >= 75%
    val df75 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 75 && col("PercentileRankBasedOnPredictedRank") < 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(
        min(col("globalrank")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("globaldcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(75))
      .withColumn("CutOff", lit("075%"))
    // PercentileRankBasedOnRank > 95%
    val df100 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") > 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID)
      .agg(
        max(col("globalrank")).as("CutOffRank"),
        max(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        max(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        max(col("globaldcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(100))
      .withColumn("CutOff", lit("100%"))

    // union matches columns by position. This works because all four bucket frames run the same
    // agg and withColumn sequence, so their column order is identical.
    var all = df25.union(df50).union(df75).union(df100)
    // The renamed column names become the Metric values after melting: DCG is Metric 5, percentage
    // is Metric 6, cumulative relevancy is Metric 7.
    all = all.withColumnRenamed("TotalDCG", "Metric 5")
      .withColumnRenamed(s"Percent${relevancyColumn}", "Metric 6")
      .withColumnRenamed(s"Total${relevancyColumn}", "Metric 7")

    // reformatDataframe rejects value columns of mixed types, so everything is cast to string
    // first. The cast also turns the integer flag 25 into "25", matching the schema frame's flag.
    all = all.select(all.columns.map(c => col(c).cast(StringType)): _*)
    // CutOffRank is kept as a key, so each group and bucket becomes three rows that share one
    // CutOffRank, one per metric.
    val result = reformatDataframe(all, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, "CutOffRank", "flag", "CutOff"))

    // create all the schema combination which will get us all the metrices
    val AlgoClusteridAndBrickDF = data.select("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID).distinct()
    // Every distinct algorithm and cluster pair, times the twelve flag, cutoff and metric
    // combinations.
    val SchemaDF = AlgoClusteridAndBrickDF.crossJoin(metricsCutoffAndFlagDF)
    // The left join keeps combinations with no bucket data. For example, a group whose largest
    // rank is 3 has percentiles 33.3, 66.7 and 100, filling buckets 25, 50 and 100; its bucket-75
    // rows get CutOffRank "-" and Value "0". Null group keys never match in the join and also end
    // with the defaults.
    var finalResult = SchemaDF.join(result, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, "flag", "CutOff", "Metric"), "left").na.fill("-", Seq("CutOffRank")).na.fill("0", Seq("Value"))
    // Value becomes a float for the dashboard. CutOffRank stays a string because it may hold "-".
    finalResult = finalResult.withColumn("flag", finalResult("flag").cast("Integer"))
      .withColumn("Value", finalResult("Value").cast("float"))
    finalResult
  }

  /**
   * Runs the same pipeline as the global version per algorithm, cluster, L1, L2 and brick. It
   * reads idealrankwithinbrick and rankwithinbrick for ranks and brickdcg for the DCG metric.
   */
  def calculateBrickLevelMetrics(data: DataFrame, relevancyColumn: String): DataFrame = {

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    val cutoffAndFlagDF = Seq(("25", "025%"), ("50", "050%"), ("75", "075%"), ("100", "100%")).toDF("flag", "CutOff")
    val metricsDF = Seq("Metric 5", "Metric 6", "Metric 7").toDF("Metric")
    val metricsCutoffAndFlagDF = cutoffAndFlagDF.crossJoin(metricsDF)
    // add the cumulative relevancy columns
    var algoClusterAndBrickWiseDCGWithCumRelevancyColumns = data
      .transform(addCumulativeRelevancyColumns("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)("idealrankwithinbrick", "rankwithinbrick", relevancyColumn))
    //Calculate the total relevancy per algo, brick
    val TotalCumulativeOfRelevancyColumn = algoClusterAndBrickWiseDCGWithCumRelevancyColumns
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(
        max(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank").as(s"Total${relevancyColumn}AsPerIdealRank"),
        max(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank").as(s"Total${relevancyColumn}AsPerPredictedRank"),
        max("rankwithinbrick").as(s"MaxPredictedRankWithinBrick"),
        max("idealrankwithinbrick").as("MaxIdealRankWithinBrick")
      )
    // Totals are joined back on all five keys, so a brick name that recurs under another L1 or L2
    // is kept as a separate group.
    algoClusterAndBrickWiseDCGWithCumRelevancyColumns = algoClusterAndBrickWiseDCGWithCumRelevancyColumns
      .join(TotalCumulativeOfRelevancyColumn, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME), "left")

    // Find percentage
    val algoClusterAndBrickWiseDCGWithPercentage = algoClusterAndBrickWiseDCGWithCumRelevancyColumns
      .withColumn(s"Percent${relevancyColumn}AsPerIdealRank",
        when(col(s"Total${relevancyColumn}AsPerIdealRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn(s"Percent${relevancyColumn}AsPerPredictedRank",
        when(col(s"Total${relevancyColumn}AsPerPredictedRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnPredictedRank",
        when(col("MaxPredictedRankWithinBrick") > 0, (col("rankwithinbrick") / col("MaxPredictedRankWithinBrick") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnIdealRank",
        when(col("MaxIdealRankWithinBrick") > 0, (col("idealrankwithinbrick") / col("MaxIdealRankWithinBrick") * 100.00)).otherwise(0))
    // Lets create our buckets of data
    // PercentileRankBasedOnRank >= 25%
    val df25 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 25 && col("PercentileRankBasedOnPredictedRank") < 50)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(
        min(col("rankwithinbrick")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("brickdcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(25))
      .withColumn("CutOff", lit("025%"))
    // PercentileRankBasedOnRank >= 50%
    val df50 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 50 && col("PercentileRankBasedOnPredictedRank") < 75)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(
        min(col("rankwithinbrick")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("brickdcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(50))
      .withColumn("CutOff", lit("050%"))
    // PercentileRankBasedOnRank >= 75%
    val df75 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 75 && col("PercentileRankBasedOnPredictedRank") < 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(
        min(col("rankwithinbrick")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("brickdcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(75))
      .withColumn("CutOff", lit("075%"))
    // PercentileRankBasedOnRank > 95%
    val df100 = algoClusterAndBrickWiseDCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") > 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .agg(
        max(col("rankwithinbrick")).as("CutOffRank"),
        max(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        max(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        max(col("brickdcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(100))
      .withColumn("CutOff", lit("100%"))

    // The four bucket frames share one column order, which the positional union depends on.
    var all = df25.union(df50).union(df75).union(df100)
    // These names must match metricsDF's labels so the padding join below lines up.
    all = all.withColumnRenamed("TotalDCG", "Metric 5")
      .withColumnRenamed(s"Percent${relevancyColumn}", "Metric 6")
      .withColumnRenamed(s"Total${relevancyColumn}", "Metric 7")
    // One shared string type is needed by reformatDataframe's single-type check and by the string
    // flag in the join.
    all = all.select(all.columns.map(c => col(c).cast(StringType)): _*)
    // The five level keys plus CutOffRank, flag and CutOff stay as columns; only the three metric
    // columns become rows.
    val result = reformatDataframe(all, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "CutOffRank", "flag", "CutOff"))

    // create all the schema combination which will get us all the metrices
    val AlgoClusteridAndBrickDF = data.select("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .distinct()
    // Twelve padding rows per distinct algorithm, cluster, L1, L2 and brick combination.
    val SchemaDF = AlgoClusteridAndBrickDF.crossJoin(metricsCutoffAndFlagDF)
    // Bricks without rows in a bucket keep their padding rows with "-" and "0" instead of
    // vanishing.
    var finalResult = SchemaDF.join(result, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "flag", "CutOff", "Metric"), "left").na.fill("-", Seq("CutOffRank")).na.fill("0", Seq("Value"))
    // Restores numeric types after the all-string melt; flag "25" becomes 25 and Value "0" becomes
    // 0.0.
    finalResult = finalResult.withColumn("flag", finalResult("flag").cast("Integer"))
      .withColumn("Value", finalResult("Value").cast("float"))
    finalResult
  }

  /**
   * Same pipeline per algorithm, cluster and L1, with idealL1rank and rankwithinL1level as ranks
   * and L1dcg as the DCG source.
   */
  def calculateL1LevelMetrics(data: DataFrame, relevancyColumn: String): DataFrame = {

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    val cutoffAndFlagDF = Seq(("25", "025%"), ("50", "050%"), ("75", "075%"), ("100", "100%")).toDF("flag", "CutOff")
    val metricsDF = Seq("Metric 5", "Metric 6", "Metric 7").toDF("Metric")
    val metricsCutoffAndFlagDF = cutoffAndFlagDF.crossJoin(metricsDF)
    // add the cumulative relevancy columns
    var algoClusterAndL1DCGWithCumRelevancyColumns = data
      .transform(addCumulativeRelevancyColumns("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)("idealL1rank", "rankwithinL1level", relevancyColumn))
    //Calculate the total relevancy per algo, L1
    val TotalCumulativeOfRelevancyColumn = algoClusterAndL1DCGWithCumRelevancyColumns
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)
      .agg(
        max(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank").as(s"Total${relevancyColumn}AsPerIdealRank"),
        max(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank").as(s"Total${relevancyColumn}AsPerPredictedRank"),
        max("rankwithinL1level").as(s"MaxPredictedRankWithinL1"),
        max("idealL1rank").as("MaxIdealRankWithinL1")
      )
    // The three-key join attaches each L1's totals and largest ranks to its rows, which the
    // percent and percentile columns then read.
    algoClusterAndL1DCGWithCumRelevancyColumns = algoClusterAndL1DCGWithCumRelevancyColumns
      .join(TotalCumulativeOfRelevancyColumn, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME), "left")
    // Find percentage
    val algoClusterAndL1DCGWithPercentage = algoClusterAndL1DCGWithCumRelevancyColumns
      .withColumn(s"Percent${relevancyColumn}AsPerIdealRank",
        when(col(s"Total${relevancyColumn}AsPerIdealRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn(s"Percent${relevancyColumn}AsPerPredictedRank",
        when(col(s"Total${relevancyColumn}AsPerPredictedRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnPredictedRank",
        when(col("MaxPredictedRankWithinL1") > 0, (col("rankwithinL1level") / col("MaxPredictedRankWithinL1") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnIdealRank",
        when(col("MaxIdealRankWithinL1") > 0, (col("idealL1rank") / col("MaxIdealRankWithinL1") * 100.00)).otherwise(0))
    // Lets create our buckets of data
    // PercentileRankBasedOnRank >= 25%
    val df25 = algoClusterAndL1DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 25 && col("PercentileRankBasedOnPredictedRank") < 50)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)
      .agg(
        min(col("rankwithinL1level")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("L1dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(25))
      .withColumn("CutOff", lit("025%"))
    // PercentileRankBasedOnRank >= 50%
    val df50 = algoClusterAndL1DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 50 && col("PercentileRankBasedOnPredictedRank") < 75)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)
      .agg(
        min(col("rankwithinL1level")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("L1dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(50))
      .withColumn("CutOff", lit("050%"))
    // PercentileRankBasedOnRank >= 75%
    val df75 = algoClusterAndL1DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 75 && col("PercentileRankBasedOnPredictedRank") < 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)
      .agg(
        min(col("rankwithinL1level")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("L1dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(75))
      .withColumn("CutOff", lit("075%"))
    // PercentileRankBasedOnRank > 95%
    val df100 = algoClusterAndL1DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") > 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)
      .agg(
        max(col("rankwithinL1level")).as("CutOffRank"),
        max(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        max(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        max(col("L1dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(100))
      .withColumn("CutOff", lit("100%"))

    // Positional union; the bucket frames were built identically, so columns align.
    var all = df25.union(df50).union(df75).union(df100)
    all = all.withColumnRenamed("TotalDCG", "Metric 5")
      .withColumnRenamed(s"Percent${relevancyColumn}", "Metric 6")
      .withColumnRenamed(s"Total${relevancyColumn}", "Metric 7")
    // Stringify before melting, since reformatDataframe requires a single value type.
    all = all.select(all.columns.map(c => col(c).cast(StringType)): _*)
    // Keys stay as columns; Metric 5, 6 and 7 become rows.
    val result = reformatDataframe(all, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, "CutOffRank", "flag", "CutOff"))

    // create all the schema combination which will get us all the metrices
    val AlgoClusteridAndBrickDF = data.select("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME)
      .distinct()
    // Each distinct algorithm, cluster and L1 is crossed with the twelve combinations.
    val SchemaDF = AlgoClusteridAndBrickDF.crossJoin(metricsCutoffAndFlagDF)
    // Missing buckets surface as "-" ranks and zero values, so each L1 gets exactly twelve rows.
    var finalResult = SchemaDF.join(result, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, "flag", "CutOff", "Metric"), "left").na.fill("-", Seq("CutOffRank")).na.fill("0", Seq("Value"))
    finalResult = finalResult.withColumn("flag", finalResult("flag").cast("Integer"))
      .withColumn("Value", finalResult("Value").cast("float"))
    finalResult
  }

  /**
   * Same pipeline per algorithm, cluster, L1 and L2, with idealL2rank and rankwithinL2level as
   * ranks and L2dcg as the DCG source.
   */
  def calculateL2LevelMetrics(data: DataFrame, relevancyColumn: String): DataFrame = {

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._
    val cutoffAndFlagDF = Seq(("25", "025%"), ("50", "050%"), ("75", "075%"), ("100", "100%")).toDF("flag", "CutOff")
    val metricsDF = Seq("Metric 5", "Metric 6", "Metric 7").toDF("Metric")
    val metricsCutoffAndFlagDF = cutoffAndFlagDF.crossJoin(metricsDF)
    // add the cumulative relevancy columns
    var algoClusterAndL2DCGWithCumRelevancyColumns = data
      .transform(addCumulativeRelevancyColumns("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)("idealL2rank", "rankwithinL2level", relevancyColumn))
    //Calculate the total relevancy per algo, L2
    val TotalCumulativeOfRelevancyColumn = algoClusterAndL2DCGWithCumRelevancyColumns
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)
      .agg(
        max(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank").as(s"Total${relevancyColumn}AsPerIdealRank"),
        max(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank").as(s"Total${relevancyColumn}AsPerPredictedRank"),
        max("rankwithinL2level").as(s"MaxPredictedRankWithinL2"),
        max("idealL2rank").as("MaxIdealRankWithinL2")
      )
    // L1 is part of the key, so equal L2 names under different L1 values get separate totals.
    algoClusterAndL2DCGWithCumRelevancyColumns = algoClusterAndL2DCGWithCumRelevancyColumns
      .join(TotalCumulativeOfRelevancyColumn, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME), "left")
    // Find percentage
    val algoClusterAndL2DCGWithPercentage = algoClusterAndL2DCGWithCumRelevancyColumns
      .withColumn(s"Percent${relevancyColumn}AsPerIdealRank",
        when(col(s"Total${relevancyColumn}AsPerIdealRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn(s"Percent${relevancyColumn}AsPerPredictedRank",
        when(col(s"Total${relevancyColumn}AsPerPredictedRank") > 0, ((col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")) / col(s"Total${relevancyColumn}AsPerIdealRank") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnPredictedRank",
        when(col("MaxPredictedRankWithinL2") > 0, (col("rankwithinL2level") / col("MaxPredictedRankWithinL2") * 100.00)).otherwise(0))
      .withColumn("PercentileRankBasedOnIdealRank",
        when(col("MaxIdealRankWithinL2") > 0, (col("idealL2rank") / col("MaxIdealRankWithinL2") * 100.00)).otherwise(0))
    // Lets create our buckets of data
    // PercentileRankBasedOnRank >= 25%
    val df25 = algoClusterAndL2DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 25 && col("PercentileRankBasedOnPredictedRank") < 50)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)
      .agg(
        min(col("rankwithinL2level")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("L2dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(25))
      .withColumn("CutOff", lit("025%"))
    // PercentileRankBasedOnRank >= 50%
    val df50 = algoClusterAndL2DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 50 && col("PercentileRankBasedOnPredictedRank") < 75)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)
      .agg(
        min(col("rankwithinL2level")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("L2dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(50))
      .withColumn("CutOff", lit("050%"))
    // PercentileRankBasedOnRank >= 75%
    val df75 = algoClusterAndL2DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") >= 75 && col("PercentileRankBasedOnPredictedRank") < 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)
      .agg(
        min(col("rankwithinL2level")).as("CutOffRank"),
        min(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        min(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        min(col("L2dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(75))
      .withColumn("CutOff", lit("075%"))
    // PercentileRankBasedOnRank > 95%
    val df100 = algoClusterAndL2DCGWithPercentage.where(col("PercentileRankBasedOnPredictedRank") > 95)
      .groupBy("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)
      .agg(
        max(col("rankwithinL2level")).as("CutOffRank"),
        max(col(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank")).as(s"Total${relevancyColumn}"),
        max(col(s"Percent${relevancyColumn}AsPerPredictedRank")).as(s"Percent${relevancyColumn}"),
        max(col("L2dcg")).as("TotalDCG")
      )
      .withColumn("flag", lit(100))
      .withColumn("CutOff", lit("100%"))

    // The union relies on all four bucket frames having the same column order.
    var all = df25.union(df50).union(df75).union(df100)
    all = all.withColumnRenamed("TotalDCG", "Metric 5")
      .withColumnRenamed(s"Percent${relevancyColumn}", "Metric 6")
      .withColumnRenamed(s"Total${relevancyColumn}", "Metric 7")
    // All columns become strings so the melt's single-type check passes.
    all = all.select(all.columns.map(c => col(c).cast(StringType)): _*)
    // Four level keys plus CutOffRank, flag and CutOff remain columns after melting.
    val result = reformatDataframe(all, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, "CutOffRank", "flag", "CutOff"))

    // create all the schema combination which will get us all the metrices
    val AlgoClusteridAndBrickDF = data.select("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME)
      .distinct()
    // Padding grid: every distinct algorithm, cluster, L1 and L2 times the twelve combinations.
    val SchemaDF = AlgoClusteridAndBrickDF.crossJoin(metricsCutoffAndFlagDF)
    // Keeps all twelve rows per L2 even when its ranks never reach a bucket.
    var finalResult = SchemaDF.join(result, Seq("Algorithm", Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, "flag", "CutOff", "Metric"), "left").na.fill("-", Seq("CutOffRank")).na.fill("0", Seq("Value"))
    // Casts back from strings; rows filled with "0" become 0.0.
    finalResult = finalResult.withColumn("flag", finalResult("flag").cast("Integer"))
      .withColumn("Value", finalResult("Value").cast("float"))
    finalResult
  }

  // This method will add cumulative sums of relevance as per ideal rank and predicted rank in provided dataframe as new columns
  private def addCumulativeRelevancyColumns(groupColumn: String, groupColumns: String*)
                                           (idealRankColumn: String, predictedRankColumn: String, relevancyColumn: String)
                                           (data: DataFrame): DataFrame = {
    // Taking one required column before the varargs guarantees at least one partition key, which
    // fits the head/tail shape of partitionBy.
    val groups = (groupColumn +: groupColumns)
    // An ordered window sums from the partition start to the current row, and rows tied on rank
    // share one total that includes all the ties. Example: relevancy 3, 2, 5 at ranks 1, 2, 3
    // gives running sums 3, 5, 10.
    val algoBrickWindowPredictedRank = Window.partitionBy(groups.head, groups.tail: _*).orderBy(col(predictedRankColumn))
    val algoBrickWindowIdealRank = Window.partitionBy(groups.head, groups.tail: _*).orderBy(col(idealRankColumn))
    // Output names are built from relevancyColumn. The level methods read them back with the same
    // pattern, so a change here must be matched there.
    data.withColumn(s"CumulativeSumOf${relevancyColumn}AsPerIdealRank", sum(relevancyColumn).over(algoBrickWindowIdealRank))
      .withColumn(s"CumulativeSumOf${relevancyColumn}AsPerPredictedRank", sum(relevancyColumn).over(algoBrickWindowPredictedRank))
  }

  /**
   * Melts every column not in `by` into Metric (the column name) and Value rows. A row with Metric
   * 5 = 1.2, Metric 6 = 40 and Metric 7 = 3 becomes three rows.
   */
  private def reformatDataframe(df: DataFrame, by: Seq[String]): DataFrame = {
    // Splits the non-key columns into their names and their Spark type strings.
    val (cols, types) = df.dtypes.filter { case (c, _) =>
      !by.contains(c)
    }.unzip
    // Throws IllegalArgumentException when the value columns have mixed types. It also throws when
    // no value columns remain, since the distinct count is then 0.
    require(types.distinct.size == 1, s"${types.distinct.toString}.length != 1")

    // Builds one struct per value column; exploding the array gives one output row per column.
    val kvs = explode(array(
      cols.map(c => struct(lit(c).alias("Metric"), col(c).alias("Value"))): _*
    ))

    // The key columns are repeated on every exploded row.
    val byExprs = by.map(col(_))

    // The array is exploded under a temporary alias, then its two struct fields are pulled out as
    // top-level Metric and Value columns.
    df
      .select(byExprs :+ kvs.alias("_kvs"): _*)
      .select(byExprs ++ Seq(col("_kvs.Metric"), col("_kvs.Value")): _*)
  }

  /**
   * Turns long per-flag rows into one row per group with one metric column per flag, named
   * metricPrefix plus flag. Frames are written to parquet paths suffixed by PLPLevel and read
   * back. For L1, L2 or brick groupings, the level's sales frame is joined in.
   */
  private def getMetricValueAtThreshold(metricColumn: String, metricPrefix: String, PLPLevelSales: DataFrame, PLPLevel: String)
                                       (groupColumn: String, groupColumns: Seq[String])
                                       (data: DataFrame): DataFrame = {
    // Prepends the required column to the rest to form the group key list.
    val groups = (groupColumn +: groupColumns)

    // Passing the flag values explicitly skips a distinct-values pass and always yields the four
    // columns "25" to "100", even for absent flags. Each cell takes the first non-null metric
    // value.
    val pivotedData = data.groupBy(groups.head, groups.tail: _*)
      .pivot("flag", flags).agg(first(metricColumn, ignoreNulls = true).as(metricColumn))
      .na.fill(0.0, flags)

    // Intermediate frames are written to parquet and read back before further use
    DFToParquet.putDF(s"/data/ecomm/retailer/processedf/PLPDashBoard/pivotDF$PLPLevel", pivotedData)
    // Later steps read from the parquet copy rather than the pivot plan.
    var temp = ParquetToDF.getDF(s"/data/ecomm/retailer/processedf/PLPDashBoard/pivotDF$PLPLevel")

    // The sales frame is joined only for level groupings; a group keyed by algorithm and cluster
    // alone keeps just its pivoted metrics.
    if (groups.contains(Constants.STANDARD_COL_NAMES.L1NAME) || groups.contains(Constants.STANDARD_COL_NAMES.L2NAME) || groups.contains(Constants.STANDARD_COL_NAMES.BRICKNAME)) {
      // The sales frame is also round-tripped through parquet, under a path suffixed by PLPLevel.
      DFToParquet.putDF(s"/data/ecomm/retailer/processed/PLPDashBoard/salesdf$PLPLevel", PLPLevelSales)
      val salesDF = ParquetToDF.getDF(s"/data/ecomm/retailer/processed/PLPDashBoard/salesdf$PLPLevel")
      // Default inner join: groups missing from either side are dropped.
      temp = temp.join(salesDF, groups)
    }

    // Renames each flag column in turn, e.g. prefix "DCGat" turns "50" into "DCGat50", and fills
    // nulls in the renamed column with 0.0.
    flags.foldLeft(temp)((memoDf, flag) => {
      val colName = metricPrefix + flag
      memoDf.withColumnRenamed(flag, colName).na.fill(Map(
        colName -> 0.0
      ))
    })
  }

  /**
   * For each group and flag, keeps the row with the lowest ideal rank whose cumulative fraction
   * falls inside that flag's range in flagMap.
   */
  private def selectRowsAtThresholds(groupColumn: String, groupColumns: String*)
                                    (groupSalesColumn: String, idealRankColumn: String)
                                    (flagMap: Map[String, (Double, Double)])
                                    (data: DataFrame): DataFrame = {
    // The partition key for choosing one row per flag is the group columns plus flag.
    val groupsWithFlag = (groupColumn +: groupColumns :+ "flag").map(col(_))

    // Conditions are tested in flag order and between is inclusive, so the first matching range
    // wins. flagMap must hold all four flag keys, or the lookups throw NoSuchElementException
    // while the expression is built.
    val markAtThreshold = when(col("cumsalespercent").between(flagMap(flags.head)._1, flagMap(flags.head)._2), flags.head)
      .when(col("cumsalespercent").between(flagMap(flags(1))._1, flagMap(flags(1))._2), flags(1))
      .when(col("cumsalespercent").between(flagMap(flags(2))._1, flagMap(flags(2))._2), flags(2))
      .when(col("cumsalespercent").between(flagMap(flags(3))._1, flagMap(flags(3))._2), flags(3))
      .otherwise("00")

    // Reads "CumulativeSumOfRelevanceColumnAsPerIdealRank", the name addCumulativeRelevancyColumns
    // produces when relevancyColumn is "RelevanceColumn". Example with the brick ranges: fractions
    // 0.1, 0.3, 0.35, 0.5, 1.0 at ideal ranks 1–5 get flags 00, 25, 25, 50, 100; rank 1 is dropped
    // and ranks 2, 4 and 5 are kept, with no row for 75. A null fraction matches no range and is
    // dropped.
    data.withColumn("cumsalespercent", col("CumulativeSumOfRelevanceColumnAsPerIdealRank") / col(groupSalesColumn))
      .withColumn("flag", markAtThreshold)
      .filter(col("flag") =!= "00")
      .withColumn(
        "rn",
        row_number().over(
          Window.partitionBy(groupsWithFlag: _*)
            .orderBy(col(idealRankColumn))
        )
      )
      .filter(col("rn") === 1)
      .select(groupsWithFlag ++ Seq(col("CumulativeSumOfRelevanceColumnAsPerIdealRank"), col(idealRankColumn)): _*)
  }

  /**
   * Rounds the DCGat and cumSalesPercentAt columns for all four flags, plus dcgColumn when it is
   * not null, to 5 decimals with bround (half-even). These parameters shadow the object's prefix
   * fields of the same name, so callers choose the prefixes. Every named column must exist.
   */
  private def roundTheseColumns(dcgPrefix: String, cumSumPercentPrefix: String, dcgColumn: String = null)(data: DataFrame): DataFrame = {
    // Eight names: four per prefix, one per flag.
    var roundableColumns = flags.map(dcgPrefix + _) ++ flags.map(cumSumPercentPrefix + _)
    // The optional column is prepended; the default null leaves only the eight.
    if (dcgColumn != null) roundableColumns = Seq(dcgColumn) ++ roundableColumns

    roundableColumns.foldLeft(data)((memoDF, colName) => {
      memoDF.withColumn(colName, bround(col(colName), 5))
    })
  }

  /**
   * Each brick's fraction (0 to 1) of its algorithm's total brick sales. distinct keeps one row
   * per brick, cluster and sales value, so repeated product rows count once. Sales of 30 and 70
   * give 0.3 and 0.7.
   */
  private def getSalesContributionPerBrick(data: DataFrame): DataFrame = {
    data.select(
      "Algorithm",
      Constants.STANDARD_COL_NAMES.L1NAME,
      Constants.STANDARD_COL_NAMES.L2NAME,
      Constants.STANDARD_COL_NAMES.BRICKNAME,
      Constants.STANDARD_COL_NAMES.CLUSTERID,
      "bricksales"
    ).distinct()
      .withColumn("totalsales", sum("bricksales").over(Window.partitionBy("Algorithm")))
      .withColumn("bricksalespercent", col("bricksales") / col("totalsales"))
      .select(
        "Algorithm",
        Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.L2NAME,
        Constants.STANDARD_COL_NAMES.BRICKNAME,
        Constants.STANDARD_COL_NAMES.CLUSTERID,
        "bricksalespercent"
      )
  }

  /**
   * L1 version: distinct rows of algorithm, L1, sales and cluster. Each L1sales is divided by the
   * sum over every such row of the same algorithm, across all clusters.
   */
  private def getSalesContributionPerL1Level(data: DataFrame): DataFrame = {
    data.select(
      "Algorithm",
      Constants.STANDARD_COL_NAMES.L1NAME,
      "L1sales",
      Constants.STANDARD_COL_NAMES.CLUSTERID
    ).distinct()
      .withColumn("totalsales", sum("L1sales").over(Window.partitionBy("Algorithm")))
      .withColumn("L1salespercent", col("L1sales") / col("totalsales"))
      .select(
        "Algorithm",
        Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.CLUSTERID,
        "L1salespercent"
      )
  }

  /**
   * L2 version: an L2 share is its L2sales over the algorithm-wide sum of distinct L2 rows; L1 is
   * kept in the key so equal L2 names under different L1 values stay apart.
   */
  private def getSalesContributionPerL2Level(data: DataFrame): DataFrame = {
    data.select(
      "Algorithm",
      Constants.STANDARD_COL_NAMES.L1NAME,
      Constants.STANDARD_COL_NAMES.L2NAME,
      "L2sales",
      Constants.STANDARD_COL_NAMES.CLUSTERID
    ).distinct()
      .withColumn("totalsales", sum("L2sales").over(Window.partitionBy("Algorithm")))
      .withColumn("L2salespercent", col("L2sales") / col("totalsales"))
      .select(
        "Algorithm",
        Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.L2NAME,
        Constants.STANDARD_COL_NAMES.CLUSTERID,
        "L2salespercent"
      )
  }
}
