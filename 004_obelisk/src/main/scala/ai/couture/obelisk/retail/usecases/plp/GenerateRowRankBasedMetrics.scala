package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.storage.StorageLevel

/**
 * Computes pairwise inversion metrics of the served product order against relevance-based ideal
 * and worst orders at four levels: global, L1, L2 and brick. Which levels run, and whether
 * inversions are computed at all, is decided by the calculate...Metrics flags.
 */
object GenerateRowRankBasedMetrics extends ArgumentsSetterUtils with BaseBlocks {

  /**
    * This method is used to calculate metrics to measure inversions at different levels - Global, L1, L2 and brick
    *
    * @param df: A dataframe having columns related to products, product ranks, relevance values
    * @return inversions: A dataframe which has metrics related to inversions
    */
  def calculateInversionMetrics(df: DataFrame, relevancyColumn:String): DataFrame = {

    /*
      Calculate global rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var globalalgo: DataFrame = spark.emptyDataFrame
    if(calculateGlobalLevelMetrics) {
      // Each product gets three positions within its algorithm and cluster: its served position by
      // productrank, an ideal position by descending relevance with null relevance last, and a
      // worst position that reverses the ideal order, so null-relevance products come first there.
      // Each position is bucketed into a display row as (rank - 1) / noOfProductsPerRow,
      // truncated, plus 1. With 4 products per row, ranks 1 to 4 give row 1 and rank 5 gives 4 / 4
      // + 1 = 2. The analysis is given these row numbers, not the raw ranks, so reordering inside
      // one row is not counted. distinct() drops only fully identical rows, so a product carrying
      // two relevance or productrank values stays twice. Ties in productrank or relevance get an
      // arbitrary row_number order.
      globalalgo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ALGORITHM, relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("globalrank",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("globalrank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) // new column
        .withColumn("idealglobalrank",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealglobalrank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstglobalrank",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealglobalrank").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstglobalrank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }
    //inversions at global level
    var globalInversions: DataFrame = spark.emptyDataFrame
    // globalalgo is only built under the same flag, so this level is skipped rather than analysing
    // an empty frame.
    if (calculateGlobalLevelMetrics) {
      if (calculateInversionMetrics) {
        val globalInversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        globalInversions = globalInversionsObj.calculate(globalalgo)
        globalInversions = globalInversions.withColumn("PLPLevel", lit("Global"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment")
          .withColumn("ProductGroup", lit("-")).withColumn("SubCategory", lit("-")).withColumn("MainCategory", lit("-"))
        // All four levels project the same ten columns in the same order. Category levels the
        // grouping does not split on hold "-", so the results line up for the union at the end.
        globalInversions = globalInversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)

        // The result is written to tempDir before cleanup() is called. The union later reads this
        // path back instead of using the in-memory frame.
        DFToParquet.putDF(s"$tempDir/globalInversions", globalInversions)
        globalInversionsObj.cleanup()
      }
    }

    /*
      Calculate brick level rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm, l1category, l2category, brick and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var brickalgo: DataFrame = spark.emptyDataFrame
    if(calculateBrickLevelMetrics){
      // The partition includes the L1 and L2 names as well as the brick, so a brick name that
      // appears under two categories is ranked as two separate groups. Served, ideal and worst row
      // ranks are derived as at the global level, restarting at 1 in each brick.
      brickalgo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.L1NAME,
          STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.ALGORITHM, relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("rankwithinbrick",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
                STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("rankwithinbrick") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column
        .withColumn("idealrankwithinbrick",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
                STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealrankwithinbrick") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstrankwithinbrick",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
                STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealrankwithinbrick").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstrankwithinbrick") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }

    /*
      Calculate L1 level rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm, l1Category and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var l1algo: DataFrame = spark.emptyDataFrame
    if (calculateL1LevelMetrics) {
      // Same three row ranks as the global level, restarting at 1 within each algorithm, L1
      // category and cluster.
      l1algo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.ALGORITHM,
          relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("rankwithinL1level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("rankwithinL1level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column
        .withColumn("idealrankwithinL1level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealrankwithinL1level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstrankwithinL1level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealrankwithinL1level").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstrankwithinL1level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }

    /*
      Calculate L2 level rank based on the input df having productrank (which is within-category rank) by partitioning the data by algorithm, l1Category, l2Category and clusterid

      Further:
      - Add a column having rank values based on descending order of relevance
      - Add a column containing rank values based on ascending order of relevance
     */
    var l2algo: DataFrame = spark.emptyDataFrame
    if (calculateL2LevelMetrics){
      // Same three row ranks, restarting within each algorithm, L1 and L2 pair, and cluster. L1 is
      // kept in the partition so equal L2 names under different L1 categories stay apart.
      l2algo = df
        .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME,
          STANDARD_COL_NAMES.ALGORITHM, relevancyColumn, "productrank", STANDARD_COL_NAMES.CLUSTERID)
        .distinct()
        .withColumn("rankwithinL2level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("productrank"))))
        .withColumn("rowrank", ((col("rankwithinL2level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column
        .withColumn("idealrankwithinL2level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col(relevancyColumn).desc_nulls_last)))
        .withColumn("idealrowrank", ((col("idealrankwithinL2level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having ideal ranks
        .withColumn("worstrankwithinL2level",
          row_number()
            .over(Window
              .partitionBy(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
              .orderBy(col("idealrankwithinL2level").desc_nulls_last)))
        .withColumn("worstrowrank", ((col("worstrankwithinL2level") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1) //new column having least ranks
        .persist(StorageLevel.MEMORY_AND_DISK)
    }

    //inversions at an L1 level
    var l1Inversions: DataFrame = spark.emptyDataFrame
    var l2Inversions: DataFrame = spark.emptyDataFrame
    var brickInversions: DataFrame = spark.emptyDataFrame

    // Each level analyses the frame built under its own level flag above. A disabled level is
    // skipped, never run on an empty frame.
    if (calculateInversionMetrics) {

      if(calculateL1LevelMetrics) {
        val l1InversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        l1Inversions = l1InversionsObj.calculate(l1algo)
        // Only the main category is real at this level; sub-category and product group are filled
        // with "-".
        l1Inversions = l1Inversions.withColumn("PLPLevel", lit("L1"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment")
          .withColumn("SubCategory", lit("-")).withColumn("ProductGroup", lit("-")).withColumnRenamed(STANDARD_COL_NAMES.L1NAME, "MainCategory")
        l1Inversions = l1Inversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)
        DFToParquet.putDF(s"$tempDir/l1Inversions", l1Inversions)
        l1InversionsObj.cleanup()
      }

      //inversions at an L2 level
      if(calculateL2LevelMetrics){
        val l2InversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        l2Inversions = l2InversionsObj.calculate(l2algo)
        // Product group is the only placeholder here. L1 and L2 names become the main and
        // sub-category.
        l2Inversions = l2Inversions.withColumn("PLPLevel", lit("L2"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment")
          .withColumn("ProductGroup", lit("-"))
          .withColumnRenamed(STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(STANDARD_COL_NAMES.L1NAME, "MainCategory")
        l2Inversions = l2Inversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)
        DFToParquet.putDF(s"$tempDir/l2Inversions", l2Inversions)
        l2InversionsObj.cleanup()
      }

      //inversions at a brick level
      if (calculateBrickLevelMetrics) {
        val brickInversionsObj = new PairwiseRankingAnalysis()
          .setGroups(STANDARD_COL_NAMES.ALGORITHM, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.CLUSTERID)
          .setRelevanceColumn(relevancyColumn)
          .setPredictedRankColumn("rowrank")
          .setIdealRankColumn("idealrowrank")
          .setWorstRankColumn("worstrowrank")
        brickInversions = brickInversionsObj.calculate(brickalgo)
        // The brick level renames all three category columns, so it has no "-" placeholders.
        brickInversions = brickInversions.withColumn("PLPLevel", lit("Brick"))
          .withColumnRenamed(STANDARD_COL_NAMES.CLUSTERID,"UserSegment").withColumnRenamed(STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
          .withColumnRenamed(STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(STANDARD_COL_NAMES.L1NAME, "MainCategory")
        brickInversions = brickInversions.select(STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "numberOfInversions", "totalPossibleInversions", "fractionOfInversions", relevancyColumn)
        DFToParquet.putDF(s"$tempDir/brickInversions", brickInversions)
        brickInversionsObj.cleanup()
      }
    }

    //aggregate the inversions at different levels into one dataframe
    if(calculateInversionMetrics) {

      // A level that was not computed adds an empty frame to the union.
      globalInversions = if(calculateGlobalLevelMetrics) ParquetToDF.getDF(s"$tempDir/globalInversions") else spark.emptyDataFrame
      l1Inversions = if(calculateL1LevelMetrics) ParquetToDF.getDF(s"$tempDir/l1Inversions") else spark.emptyDataFrame
      l2Inversions = if (calculateL2LevelMetrics) ParquetToDF.getDF(s"$tempDir/l2Inversions") else spark.emptyDataFrame
      brickInversions = if(calculateBrickLevelMetrics) ParquetToDF.getDF(s"$tempDir/brickInversions") else spark.emptyDataFrame
    }

    // With inversion metrics off, an empty frame is returned, even if level rank frames were built
    // and persisted above.
    val inversions = if(calculateInversionMetrics) UnionFunctions.union(globalInversions, l1Inversions, l2Inversions, brickInversions) else spark.emptyDataFrame
    inversions
  }

}
