package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.AUC
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

import scala.util.Random

/**
 * Builds precision, recall and fallout at each row rank per PLP group, then, depending on three
 * flags, an AUC table and summaries at fixed absolute ranks and at fixed percentile ranks.
 */
object GenerateRowRankBasedMetrics extends ArgumentsSetterUtils with BaseBlocks {
  
  /**
   * Expects one row per listed product with PLPLevel, the algorithm, cluster id, MainCategory,
   * SubCategory, ProductGroup, RowRank, product id, and numeric Sold and NotSold columns. Returns
   * (AUC, percentile summary, absolute-rank summary); any output whose flag is off comes back as
   * spark.emptyDataFrame, which has no columns.
   */
  def calculateRowRankMetrics(data: DataFrame) : (DataFrame, DataFrame, DataFrame) = {
    import spark.implicits._
    val allProductMetricsClusterLevelWithRankInfo = data

    // Calculate the precision metrics
    val precisionMetricsDF = allProductMetricsClusterLevelWithRankInfo
      .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank")
      .agg(sum("Sold").as("NumDistinctProductIdsSoldAtEachRowRank")
        , sum("NotSold").as("NumDistinctProductIdsNotSoldAtEachRowRank")
        , countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("NumDistinctProductIdsListedAtEachRowRank"))
      .withColumn("CumulativeNumDistinctProductIdsSoldTillEachRowRank", sum("NumDistinctProductIdsSoldAtEachRowRank")
        .over(Window.partitionBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")))
      .withColumn("CumulativeNumDistinctProductIdsNotSoldTillEachRowRank", sum("NumDistinctProductIdsNotSoldAtEachRowRank")
        .over(Window.partitionBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")))
      .withColumn("CumulativeNumDistinctProductIdsListedTillEachRowRank", sum("NumDistinctProductIdsListedAtEachRowRank")
        .over(Window.partitionBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup").orderBy("RowRank")))

    // Per-group totals over every row rank. These are the recall and fallout denominators, so they
    // must use the same six grouping keys as the window partition above.
    val recallMetricsDF = allProductMetricsClusterLevelWithRankInfo
      .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
      .agg(sum("Sold").as("NumDistinctProductIdsSoldAcrossAllRowRanks")
        , sum("NotSold").as("NumDistinctProductIdsNotSoldAcrossAllRowRanks"))

    // Spark equality joins never match null keys, so a group with a null category gets no totals
    // here; the fill turns those into 0. Example with sold 2,0,1 and listed 4,4,4 at ranks 1..3:
    // cumulative sold is 2,2,3 and cumulative listed is 4,8,12. Precision is then 0.5, 0.25, 0.25,
    // and recall against a total of 3 is 0.667, 0.667, 1.0. A group with no sold or no unsold
    // products has a zero recall or fallout denominator.
    val precisionRecallDF = precisionMetricsDF.join(recallMetricsDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "left")
      .na.fill(0L, Seq("NumDistinctProductIdsSoldAcrossAllRowRanks", "NumDistinctProductIdsNotSoldAcrossAllRowRanks"))
      .withColumn("PrecisionAtRowRank", col("CumulativeNumDistinctProductIdsSoldTillEachRowRank") / col("CumulativeNumDistinctProductIdsListedTillEachRowRank"))
      .withColumn("RecallAtRowRank", col("CumulativeNumDistinctProductIdsSoldTillEachRowRank") / col("NumDistinctProductIdsSoldAcrossAllRowRanks"))
      .withColumn("FalloutAtRowRank", col("CumulativeNumDistinctProductIdsNotSoldTillEachRowRank") / col("NumDistinctProductIdsNotSoldAcrossAllRowRanks"))
      .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank")
      .persist(StorageLevel.MEMORY_AND_DISK)

    // Stays a column-less DataFrame when AUC is disabled.
    var AUCDF = spark.emptyDataFrame
    if (calculateAUCMetrics) {
      // Recall is used as the true positive rate and fallout as the false positive rate, so AUC is
      // taken over the curve those two trace as RowRank grows.
      val AUCObj = new AUC()
        .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
        .setTruePositivityRateColumn("RecallAtRowRank")
        .setFalsePositivityRateColumn("FalloutAtRowRank")

      // precisionRecallDF was persisted because this AUC step and both later branches each reuse
      // it.
      AUCDF = AUCObj.calculate(precisionRecallDF)
      // A random folder name keeps output from separate calls from landing on the same path.
      val randomFolderName = Random.alphanumeric.take(10).mkString
      DFToParquet.putDF(tempDir + s"/$randomFolderName/AUCDF", AUCDF)
      // Reading the written files back means later actions on AUCDF do not recompute through
      // AUCObj, which cleanup() is called on right after.
      AUCDF = ParquetToDF.getDF(tempDir + s"/$randomFolderName/AUCDF")

      AUCObj.cleanup()
    }

    // Computed from the raw input rather than precisionRecallDF, but over the same six keys. The
    // left joins below leave MaxRowRankInGroup null for groups with a null key.
    val maxRowRanksPerCategory = data
      .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
      .agg(max("RowRank").as("MaxRowRankInGroup"))

    // Stays a column-less DataFrame when the absolute-rank metrics are disabled.
    var absoluteRowRankBasedPrecisionRecallDF = spark.emptyDataFrame
    if (calculateAbsoluteRankBasedPrecisionRecallMetrics) {
      absoluteRowRankBasedPrecisionRecallDF =
        // Each AbsDiffFromRowRankN is the distance from this row's rank to target N. For ranks 1,
        // 3 and 8 and target 5, the distances are 4, 2 and 3.
        precisionRecallDF.join(maxRowRanksPerCategory, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "left")
          .withColumn("AbsDiffFromRowRank2", abs(lit(2) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank5", abs(lit(5) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank10", abs(lit(10) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank15", abs(lit(15) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank30", abs(lit(30) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank100", abs(lit(100) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank250", abs(lit(250) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank500", abs(lit(500) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank1000", abs(lit(1000) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank2000", abs(lit(2000) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank5000", abs(lit(5000) - col("RowRank")))
          .withColumn("AbsDiffFromRowRank10000", abs(lit(10000) - col("RowRank")))

      // Smallest distance per group for each target. In the example above the minimum for target 5
      // is 2, so rank 3 is flagged. A target beyond the group's highest rank resolves to that
      // highest rank: with max rank 40, targets 100 through 10000 all pick rank 40. The inner join
      // back on the six keys drops rows with a null key.
      val absoluteRankDiffDF = absoluteRowRankBasedPrecisionRecallDF
        .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
        .agg(min("AbsDiffFromRowRank2").as("MinAbsDiffFromRowRank2")
          , min("AbsDiffFromRowRank5").as("MinAbsDiffFromRowRank5")
          , min("AbsDiffFromRowRank10").as("MinAbsDiffFromRowRank10")
          , min("AbsDiffFromRowRank15").as("MinAbsDiffFromRowRank15")
          , min("AbsDiffFromRowRank30").as("MinAbsDiffFromRowRank30")
          , min("AbsDiffFromRowRank100").as("MinAbsDiffFromRowRank100")
          , min("AbsDiffFromRowRank250").as("MinAbsDiffFromRowRank250")
          , min("AbsDiffFromRowRank500").as("MinAbsDiffFromRowRank500")
          , min("AbsDiffFromRowRank1000").as("MinAbsDiffFromRowRank1000")
          , min("AbsDiffFromRowRank2000").as("MinAbsDiffFromRowRank2000")
          , min("AbsDiffFromRowRank5000").as("MinAbsDiffFromRowRank5000")
          , min("AbsDiffFromRowRank10000").as("MinAbsDiffFromRowRank10000"))

      // Flag the rows whose row rank is nearest to each target rank within the group
      val absoluteRankBasedPRDF0 = absoluteRowRankBasedPrecisionRecallDF.join(absoluteRankDiffDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "inner")
        .withColumn("isClosestToRowRank2", when(col("AbsDiffFromRowRank2") === col("MinAbsDiffFromRowRank2"), 1).otherwise(0))
        .withColumn("isClosestToRowRank5", when(col("AbsDiffFromRowRank5") === col("MinAbsDiffFromRowRank5"), 1).otherwise(0))
        .withColumn("isClosestToRowRank10", when(col("AbsDiffFromRowRank10") === col("MinAbsDiffFromRowRank10"), 1).otherwise(0))
        .withColumn("isClosestToRowRank15", when(col("AbsDiffFromRowRank15") === col("MinAbsDiffFromRowRank15"), 1).otherwise(0))
        .withColumn("isClosestToRowRank30", when(col("AbsDiffFromRowRank30") === col("MinAbsDiffFromRowRank30"), 1).otherwise(0))
        .withColumn("isClosestToRowRank100", when(col("AbsDiffFromRowRank100") === col("MinAbsDiffFromRowRank100"), 1).otherwise(0))
        .withColumn("isClosestToRowRank250", when(col("AbsDiffFromRowRank250") === col("MinAbsDiffFromRowRank250"), 1).otherwise(0))
        .withColumn("isClosestToRowRank500", when(col("AbsDiffFromRowRank500") === col("MinAbsDiffFromRowRank500"), 1).otherwise(0))
        .withColumn("isClosestToRowRank1000", when(col("AbsDiffFromRowRank1000") === col("MinAbsDiffFromRowRank1000"), 1).otherwise(0))
        .withColumn("isClosestToRowRank2000", when(col("AbsDiffFromRowRank2000") === col("MinAbsDiffFromRowRank2000"), 1).otherwise(0))
        .withColumn("isClosestToRowRank5000", when(col("AbsDiffFromRowRank5000") === col("MinAbsDiffFromRowRank5000"), 1).otherwise(0))
        .withColumn("isClosestToRowRank10000", when(col("AbsDiffFromRowRank10000") === col("MinAbsDiffFromRowRank10000"), 1).otherwise(0))


      // Materialising the flagged table once avoids rebuilding the joins and window sums for every
      // per-target aggregation below.
      DFToParquet.putDF(tempDir + s"/absoluteRankBasedPRDF", absoluteRankBasedPRDF0)
      val absoluteRankBasedPRDF = ParquetToDF.getDF(tempDir + s"/absoluteRankBasedPRDF")

      // Keeps only the rows flagged nearest to rank 2 and collapses each group to one row. When
      // two ranks tie (ranks 1 and 3 for target 2), every column takes its own max, so RowRank and
      // each metric may come from different tied rows. The same pattern repeats for each absolute
      // target below.
      val absoluteRowRankBasedPrecisionRecall2DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank2") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(2))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall5DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank5") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(5))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall10DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank10") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(10))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall15DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank15") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(15))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall30DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank30") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(30))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall100DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank100") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(100))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall250DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank250") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(250))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall500DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank500") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(500))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall1000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank1000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(1000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall2000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank2000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(2000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall5000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank5000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(5000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      val absoluteRowRankBasedPrecisionRecall10000DF =
        absoluteRankBasedPRDF.where(col("isClosestToRowRank10000") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ClosestToRowRank", lit(10000))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ClosestToRowRank")

      // Stacks the per-target summaries into one table where ClosestToRowRank tells which target
      // each row answers.
      absoluteRowRankBasedPrecisionRecallDF =
        union(absoluteRowRankBasedPrecisionRecall2DF, absoluteRowRankBasedPrecisionRecall5DF, absoluteRowRankBasedPrecisionRecall10DF,
          absoluteRowRankBasedPrecisionRecall15DF, absoluteRowRankBasedPrecisionRecall30DF, absoluteRowRankBasedPrecisionRecall100DF, absoluteRowRankBasedPrecisionRecall250DF,
          absoluteRowRankBasedPrecisionRecall500DF, absoluteRowRankBasedPrecisionRecall1000DF, absoluteRowRankBasedPrecisionRecall5000DF, absoluteRowRankBasedPrecisionRecall10000DF)

      // Written and read back so the returned DataFrame comes from files rather than the long plan
      // above.
      DFToParquet.putDF(tempDir + s"/absoluteRowRankBasedPrecisionRecallDF", absoluteRowRankBasedPrecisionRecallDF)
      absoluteRowRankBasedPrecisionRecallDF = ParquetToDF.getDF(tempDir + s"/absoluteRowRankBasedPrecisionRecallDF")
    }


    // Stays a column-less DataFrame when the percentile metrics are disabled.
    var percentileBasedDetailedPrecisionRecallDF = spark.emptyDataFrame
    if (calculatePercentileRankBasedPrecisionRecallMetrics) {
      // PercentileRowRank is RowRank as a share of the group's highest rank, times 100. Rank 3 of
      // 12 gives 25, and the highest rank always gives 100, so target 100 always selects the last
      // rank. With 12 ranks and target 5, rank 1 (8.33, distance 3.33) is the nearest. When
      // MaxRowRankInGroup is null, the percentile and every distance are null, and those rows are
      // never flagged.
      var percentileRankBasedPrecisionRecallDF =
        precisionRecallDF.join(maxRowRanksPerCategory, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "left")
          .withColumn("PercentileRowRank", col("RowRank") / col("MaxRowRankInGroup") * 100)
          .withColumn("AbsDiffFromPercentile5", abs(lit(5) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile10", abs(lit(10) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile25", abs(lit(25) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile50", abs(lit(50) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile75", abs(lit(75) - col("PercentileRowRank")))
          .withColumn("AbsDiffFromPercentile100", abs(lit(100) - col("PercentileRowRank")))

      // Nearest-distance per group for each percentile target; min skips nulls.
      val percentileRankDiffDF =
        percentileRankBasedPrecisionRecallDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(min("AbsDiffFromPercentile5").as("MinAbsDiffFromPercentile5")
            , min("AbsDiffFromPercentile10").as("MinAbsDiffFromPercentile10")
            , min("AbsDiffFromPercentile25").as("MinAbsDiffFromPercentile25")
            , min("AbsDiffFromPercentile50").as("MinAbsDiffFromPercentile50")
            , min("AbsDiffFromPercentile75").as("MinAbsDiffFromPercentile75")
            , min("AbsDiffFromPercentile100").as("MinAbsDiffFromPercentile100"))

      // Flag the rows whose percentile row rank is nearest to each target percentile within the group
      percentileRankBasedPrecisionRecallDF =
        // The inner join drops rows with a null key, because null never equals null in the join
        // condition.
        percentileRankBasedPrecisionRecallDF.join(percentileRankDiffDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "inner")
          .withColumn("isClosestToPercentile5", when(col("AbsDiffFromPercentile5") === col("MinAbsDiffFromPercentile5"), 1).otherwise(0))
          .withColumn("isClosestToPercentile10", when(col("AbsDiffFromPercentile10") === col("MinAbsDiffFromPercentile10"), 1).otherwise(0))
          .withColumn("isClosestToPercentile25", when(col("AbsDiffFromPercentile25") === col("MinAbsDiffFromPercentile25"), 1).otherwise(0))
          .withColumn("isClosestToPercentile50", when(col("AbsDiffFromPercentile50") === col("MinAbsDiffFromPercentile50"), 1).otherwise(0))
          .withColumn("isClosestToPercentile75", when(col("AbsDiffFromPercentile75") === col("MinAbsDiffFromPercentile75"), 1).otherwise(0))
          .withColumn("isClosestToPercentile100", when(col("AbsDiffFromPercentile100") === col("MinAbsDiffFromPercentile100"), 1).otherwise(0))


      // Materialised once so that the six per-percentile aggregations that follow do not each
      // recompute the joins.
      DFToParquet.putDF(tempDir + s"/percentileRankBasedPrecisionRecallDF", percentileRankBasedPrecisionRecallDF)
      percentileRankBasedPrecisionRecallDF = ParquetToDF.getDF(tempDir + s"/percentileRankBasedPrecisionRecallDF")

      // Same collapse as for absolute ranks. Ties on distance resolve by taking the max of each
      // column separately, and ApproximatePercentileRowRank records the target rather than the
      // exact percentile reached.
      val precisionRecallPercentile5DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile5") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(5))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile10DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile10") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(10))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile25DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile25") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(25))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile50DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile50") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(50))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile75DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile75") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(75))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      val precisionRecallPercentile100DF =
        percentileRankBasedPrecisionRecallDF.where(col("isClosestToPercentile100") === 1)
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup")
          .agg(max("RowRank").as("RowRank"),
            max("RecallAtRowRank").as("RecallAtRowRank"),
            max("PrecisionAtRowRank").as("PrecisionAtRowRank"),
            max("FalloutAtRowRank").as("FalloutAtRowRank"),
            max("MaxRowRankInGroup").as("MaxRowRankInGroup"))
          .withColumn("ApproximatePercentileRowRank", lit(100))
          .select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup", "RowRank", "PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "MaxRowRankInGroup", "ApproximatePercentileRowRank")

      // The percentile summary is returned as the union of the lazy per-target aggregations over
      // the table read back above.
      percentileBasedDetailedPrecisionRecallDF = union(precisionRecallPercentile5DF, precisionRecallPercentile10DF, precisionRecallPercentile25DF,
        precisionRecallPercentile50DF, precisionRecallPercentile75DF, precisionRecallPercentile100DF)

    }
    (AUCDF, percentileBasedDetailedPrecisionRecallDF, absoluteRowRankBasedPrecisionRecallDF)
  }
}
