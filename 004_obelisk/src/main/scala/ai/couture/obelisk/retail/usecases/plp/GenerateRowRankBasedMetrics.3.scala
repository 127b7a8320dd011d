package ai.couture.obelisk.retail.usecases.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.evaluationmetrics.rankingsystem.DCG
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.storage.StorageLevel

object GenerateRowRankBasedMetrics extends ArgumentsSetterUtils with BaseBlocks {

  override def doTransformations(): Unit = {

    if (!skipTask) {
      // Attaches L1, L2 and brick names to every PLP product. The left join keeps products without
      // a matching detail row, and their names are null; null names then form their own partition
      // in the per-level windows. The brick id is dropped so that later keys use names only. The
      // result is persisted because the four level branches and the right join further down all
      // reuse it.
      val resultPLPWithBrickDetails =
        if (useBrickDetailsInferredFromAjioRelevanceFilesForDate)
          // With inferred brick details the lookup is by product id, so the brick id taken from
          // resultPLP is not used for matching.
          resultPLP.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "productrank")
            .join(ajioBrickDetails, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left")
            .drop(Constants.STANDARD_COL_NAMES.BRICKID)
            .persist(StorageLevel.MEMORY_AND_DISK)
        else
          // Otherwise the lookup is by the brick id that resultPLP carries.
          resultPLP.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "productrank")
            .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
            .drop(Constants.STANDARD_COL_NAMES.BRICKID)
            .persist(StorageLevel.MEMORY_AND_DISK)

      //Re-rank resultPLPWithBrickDetails at global, L1, L2 and Brick levels and store the result
      val resultPLPRerankedAtGlobalLevel = if(calculateGlobalLevelMetrics) {
        // Global level: rank within (algorithm, cluster) by productrank, starting at 1. row_number
        // breaks ties in productrank arbitrarily. The row rank is floor((rank - 1) /
        // noOfProductsPerRow) + 1; with 4 products per row, ranks 1-4 go to row 1 and ranks 5-8 to
        // row 2. noOfProductsPerRow must be positive. The "-" names are the placeholder for "not
        // split at this level". Both the revenue groups and the later join on names rely on the
        // same "-" value.
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("Global")).
          withColumn(Constants.STANDARD_COL_NAMES.L1NAME, lit("-")).
          withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
          withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
      } else spark.emptyDataFrame

      // L1 level: the same rank and row-rank rule, restarting for each L1 name within (algorithm,
      // cluster). L2 and brick names are overwritten with "-".
      val resultPLPRerankedAtL1Level = if(calculateL1LevelMetrics) {
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("L1")).
          withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
          withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
      } else spark.emptyDataFrame

      // L2 level: the rank restarts per (L1, L2) pair. Partitioning by both names keeps two L2
      // names that are equal under different L1s apart. The brick name is overwritten with "-".
      val resultPLPRerankedAtL2Level = if(calculateL2LevelMetrics) {
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("L2")).
          withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
      } else spark.emptyDataFrame

      // Brick level: the rank restarts per (L1, L2, brick). No names are overwritten.
      val resultPLPRerankedAtBrickLevel = if(calculateBrickLevelMetrics) {
        resultPLPWithBrickDetails.
          withColumn("PLPLevelPredictedRank", row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy("productrank"))).
          withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
          withColumn("PLPLevel", lit("Brick"))
      } else spark.emptyDataFrame

      // A disabled level contributes spark.emptyDataFrame. Persisted because it is written here,
      // joined into the ranking comparison and read again for the precision/recall input.
      val resultPLPWithBrickDetailsRerankedAtAllLevels = UnionFunctions.union(resultPLPRerankedAtGlobalLevel, resultPLPRerankedAtL1Level, resultPLPRerankedAtL2Level, resultPLPRerankedAtBrickLevel).persist(StorageLevel.MEMORY_AND_DISK)

      DFToParquet.putDF(s"$baseDir/output/plp/resultPLPWithBrickDetailsRerankedAtAllLevels", resultPLPWithBrickDetailsRerankedAtAllLevels)

      // Right join keeps every interaction. A user with no cluster row gets null algorithm and
      // cluster. A user assigned under several algorithms produces one copy of each interaction
      // per algorithm, so every later per-algorithm aggregate counts that user once per algorithm.
      allSegmentsInteractionsWithUserClusterInfo =
        userClusters.join(interactionsDB, Seq(Constants.STANDARD_COL_NAMES.USERID), "right")

      // Writing the joined interactions to parquet and reading them back means every later
      // aggregation starts from the stored files instead of re-running the join. The var is
      // reassigned to the reread copy.
      DFToParquet.putDF(s"$tempDir/allSegmentsInteractionsWithUserClusterInfo", allSegmentsInteractionsWithUserClusterInfo)
      allSegmentsInteractionsWithUserClusterInfo = ParquetToDF.getDF(s"$tempDir/allSegmentsInteractionsWithUserClusterInfo")

      if(calculateMetricsRequiredByAjio) {
        // Per (algorithm, cluster, product) sums of Sales, quantity and relevancyCol. The
        // unclustered interactions fall into a null-cluster group.
        allSegmentsAggregatedProductInteractions = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID).
          agg(
            sum("Sales").alias("Sales"),
            sum(Constants.STANDARD_COL_NAMES.QUANTITY).alias(Constants.STANDARD_COL_NAMES.QUANTITY),
            sum(relevancyCol).alias(relevancyCol)
          )

        // Views come from a left join, so products without cohort data have null PLPViewsPerDay.
        // The per-view ratios are 0 whenever views are 0 or null. The multiplied forms stay null
        // on null views. Example: Sales 6 with 3 views gives SalesPerView 2; Sales 6 with 4 views
        // and viewsraisedpower 0.5 gives SalesMulView 6 * 2 = 12.
        allSegmentsAggregatedProductInteractions = allSegmentsAggregatedProductInteractions.
          join(gaCohortInteractions, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          withColumn("SalesPerView", when(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay) > 0, col("Sales") / col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay)).otherwise(0)).
          withColumn("RevenuePerView", when(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay) > 0, col(relevancyCol) / col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay)).otherwise(0)).
          withColumn("SalesMulView", col("Sales") * pow(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay), lit(viewsraisedpower))).
          withColumn("RevenueMulView", col(relevancyCol) * pow(col(Constants.STANDARD_COL_NAMES.PLPViewsPerDay), lit(viewsraisedpower)))
      }

      if (calculateClusteringRelatedMetrics) {
        // Distinct purchasing users per product in each cluster of an algorithm.
        val purchasingUsersPerProductPerCluster =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersPerCluster"))

        val purchasingUsersPerProductAcrossAllClusters =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersAcrossAllClusters"))

        // The fraction is the cluster's share of a product's distinct purchasers. The entropy term
        // is -p * log2(p), forced to 0 at p = 0 so that log of 0 is never taken. Users 3 and 1
        // across two clusters give p = 0.75 and 0.25, terms 0.311 and 0.5, and entropy 0.811 bits.
        // Fractions add up to 1 only when each user sits in one cluster per algorithm.
        val purchasingUsersPerProduct =
          purchasingUsersPerProductPerCluster.
            join(purchasingUsersPerProductAcrossAllClusters, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
            na.fill(value = 0, cols = Seq("numUsersPerCluster", "numUsersAcrossAllClusters")).
            withColumn("purchasingUserFraction", when(col("numUsersAcrossAllClusters") > 0, col("numUsersPerCluster") / col("numUsersAcrossAllClusters")).otherwise(lit(0))).
            withColumn("ShanonEntropyTerm", when(col("purchasingUserFraction") > 0, lit(-1.0) * col("purchasingUserFraction") * log(2.0, "purchasingUserFraction")).otherwise(lit(0)))

        // Maximum entropy is log2 of the number of distinct clusters in resultPLP, not in the
        // interactions. 4 clusters give 2 bits; a single cluster gives 0, which the score treats
        // specially.
        val numClustersPerAlgo = resultPLP.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(countDistinct("clusterid").alias("totalNumClusters")).
          withColumn("maxEntropyPerProduct", lit(-1.0) * log(2.0, lit(1.0) / col("totalNumClusters")))

        val productAlgoLevelBookedRevenueDF = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID).
          agg(sum(col(relevancyCol)).as("productAlgoLevel" + relevancyCol))

        // repartition(1) makes the CSV a single file and moves all rows into one partition first.
        DFToCSV.putDF(s"$tempDir/productAlgoLevelBookedRevenueDF", productAlgoLevelBookedRevenueDF.repartition(1), header = true)

        val algoLevelBookedRevenueDF = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum(col(relevancyCol)).as("algoLevel" + relevancyCol))

        DFToCSV.putDF(s"$tempDir/algoLevelBookedRevenueDF", algoLevelBookedRevenueDF.repartition(1), header = true)

        // ProductWeight is the product's share of the algorithm's revenue. The algo-level frame
        // has one row per algorithm, which makes it small enough to broadcast.
        val productLeveWeightDF = productAlgoLevelBookedRevenueDF.
          join(broadcast(algoLevelBookedRevenueDF), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
          withColumn("ProductWeight", col("productAlgoLevel" + relevancyCol) / col("algoLevel" + relevancyCol))

        DFToCSV.putDF(s"$tempDir/productLeveWeightDF", productLeveWeightDF.repartition(1), header = true)

        // Products absent from the weight frame get weight 0 and add nothing to the weighted
        // entropy. The score compares the revenue-weighted product entropy with the maximum: an
        // average of 0.5 against a maximum of 2 gives 0.75. A maximum of 0 or less gives a score
        // of 1.
        val productLevelEntropyDF =
          purchasingUsersPerProduct.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID).
            agg(sum("ShanonEntropyTerm").alias("ShanonEntropyPerProduct")).
            join(productLeveWeightDF.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID, "ProductWeight"), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
            na.fill(0, Seq("ProductWeight")).
            withColumn("WeightedShanonEntropyPerProduct", col("ShanonEntropyPerProduct") * col("ProductWeight")).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(
              sum("WeightedShanonEntropyPerProduct").alias("AvgShanonEntropyPerProduct"),
              sum("ProductWeight").alias("SumProductWeight")
            ).
            join(numClustersPerAlgo, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            //score is 1 minus the weighted average product entropy relative to the maximum possible entropy
            withColumn("NormalizedEntropyScore", when(col("maxEntropyPerProduct") > 0, lit(1) - (col("AvgShanonEntropyPerProduct") / col("maxEntropyPerProduct"))).otherwise(lit(1))).
            withColumnRenamed("AvgShanonEntropyPerProduct", "ProductLevelAvgShanonEntropy").
            withColumnRenamed("maxEntropyPerProduct", "ProductLevelMaxEntropy").
            withColumnRenamed("NormalizedEntropyScore", "ProductLevelNormalizedEntropyScore")

        // Second entropy, this time over how an algorithm's purchasing users spread across its
        // clusters, regardless of product.
        val purchasingUsersPerCluster =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersPerCluster"))

        val purchasingUsersAcrossAllClusters =
          allSegmentsInteractionsWithUserClusterInfo.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("numUsersAcrossAllClusters"))

        // The same -p * log2(p) rule as the product case, with p the cluster's share of the
        // algorithm's purchasing users.
        val purchasingUsersDistribution =
          purchasingUsersPerCluster.
            join(purchasingUsersAcrossAllClusters, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            na.fill(value = 0, cols = Seq("numUsersPerCluster", "numUsersAcrossAllClusters")).
            withColumn("purchasingUserFraction", when(col("numUsersAcrossAllClusters") > 0, col("numUsersPerCluster") / col("numUsersAcrossAllClusters")).otherwise(lit(0))).
            withColumn("ShanonEntropyTerm", when(col("purchasingUserFraction") > 0, lit(-1.0) * col("purchasingUserFraction") * log(2.0, "purchasingUserFraction")).otherwise(lit(0)))

        // Same maximum as above, kept as a separate frame so that the column can be named
        // maxEntropy for the cluster-level score.
        val numClustersPerAlgorithm = resultPLP.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(countDistinct("clusterid").alias("totalNumClusters")).
          withColumn("maxEntropy", lit(-1.0) * log(2.0, lit(1.0) / col("totalNumClusters")))

        // Unlike the product score, this one is entropy / maximum with no "1 minus": four clusters
        // holding 25% of users each give 2 / 2 = 1.0. A maximum of 0 or less gives 0.
        val clusterLevelEntropyDF =
          purchasingUsersDistribution.
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(sum("ShanonEntropyTerm").alias("ShanonEntropyPerCluster")).
            join(numClustersPerAlgorithm, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            withColumn("NormalizedEntropyScore", when(col("maxEntropy") > 0, col("ShanonEntropyPerCluster") / col("maxEntropy")).otherwise(lit(0))).
            withColumnRenamed("ShanonEntropyPerCluster", "ClusterLevelShanonEntropy").
            withColumnRenamed("maxEntropy", "ClusterLevelMaxEntropy").
            withColumnRenamed("NormalizedEntropyScore", "ClusterLevelNormalizedEntropyScore")

        // Inner join on algorithm and totalNumClusters. Both sides take totalNumClusters from the
        // same resultPLP count, so the values match, and an algorithm present in only one side is
        // dropped. Example: product score 0.75 times cluster score 1.0 gives 0.75.
        val entropyDF =
          productLevelEntropyDF.
            join(clusterLevelEntropyDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM,"totalNumClusters")).
            withColumn("CombinedEntropyScore",col("ProductLevelNormalizedEntropyScore") * col("ClusterLevelNormalizedEntropyScore"))

        DFToCSV.putDF(s"$summarizedMetricsPathPrefix/ClusteringRelatedMetrics/entropyDF", entropyDF.repartition(1), header = true)

        // Taken from interactionsDB directly, so users without a cluster still take part in
        // similarity. They are dropped only when cluster info is joined on below.
        val allPurchaseInteractionsDF = interactionsDB.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID).distinct

        // Self-joining the distinct (product, user) pairs on product gives every ordered pair of
        // users who share a product. This includes (u, u) and both (u, v) and (v, u). The row
        // count grows with the square of buyers per product: a product with 1,000 buyers alone
        // yields 1,000,000 rows. The parquet round trip below keeps this from being recomputed.
        var userItemDF = allPurchaseInteractionsDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U1").
          join(allPurchaseInteractionsDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U2"), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")

        DFToParquet.putDF(s"$tempDir/userItemDF", userItemDF)
        userItemDF = ParquetToDF.getDF(s"$tempDir/userItemDF")

        // Because of the self pairs, every user also appears paired with themself. Grouping by U1
        // alone on the same frame (below) therefore counts all of U1's distinct products, not just
        // those shared with someone else.
        var commonItemsDF = userItemDF.groupBy("U1", "U2").agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("numCommonDistinctProductsPurchased"))
        DFToParquet.putDF(s"$tempDir/commonItemsDF", commonItemsDF)

        // Total distinct products per user, counted through the self pairs.
        var totalItemsDF = userItemDF.groupBy("U1").agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("totalDistinctProductsPurchased"))
        DFToParquet.putDF(s"$tempDir/totalItemsDF", totalItemsDF)

        totalItemsDF = ParquetToDF.getDF(s"$tempDir/totalItemsDF")
        commonItemsDF = ParquetToDF.getDF(s"$tempDir/commonItemsDF")

        // Jaccard similarity of two users' distinct product sets: common / (|A| + |B| - common).
        // With A = 4 products, B = 6 and 2 in common, that is 2 / (4 + 6 - 2) = 0.25. Self pairs
        // always score 1.0. The final distinct collapses only exact duplicate (U1, U2, similarity)
        // rows, so both orderings of a pair remain.
        var similarityDF = commonItemsDF.
          join(totalItemsDF, Seq("U1"), "inner")
          .withColumnRenamed("totalDistinctProductsPurchased", "totalDistinctProductsPurchasedByU1").
          join(totalItemsDF.withColumnRenamed("U1", "U2").withColumnRenamed("totalDistinctProductsPurchased", "totalDistinctProductsPurchasedByU2"), Seq("U2"), "inner").
          withColumn("similarity", col("numCommonDistinctProductsPurchased") / (col("totalDistinctProductsPurchasedByU1") + col("totalDistinctProductsPurchasedByU2") - col("numCommonDistinctProductsPurchased"))).
          select("U1", "U2", "similarity").
          distinct

        DFToParquet.putDF(s"$tempDir/similarityDF", similarityDF)
        similarityDF = ParquetToDF.getDF(s"$tempDir/similarityDF")

        // Inner join: pairs whose U1 has no cluster row are dropped. C1 is U1's cluster under each
        // algorithm U1 has.
        val similarityDF1WithUserClusterInfo =
          similarityDF.join(userClusters.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U1")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "C1"), Seq("U1"), "inner")

        // Joining on algorithm as well as U2 makes C2 come from the same algorithm as C1, so each
        // pair is compared within one clustering.
        var allPurchasingUserPairsSimilarityDF = similarityDF1WithUserClusterInfo.join(userClusters.withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "U2")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "C2"), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, "U2"), "inner")

        DFToParquet.putDF(s"$tempDir/allPurchasingUserPairsSimilarityDF", allPurchasingUserPairsSimilarityDF)
        allPurchasingUserPairsSimilarityDF = ParquetToDF.getDF(s"$tempDir/allPurchasingUserPairsSimilarityDF")

        // Keeps same-cluster pairs only. Both orderings of each pair and each user's self pair
        // (similarity 1.0) are included in the summed similarity.
        val averageWithinClusterSimilarityDF =
          allPurchasingUserPairsSimilarityDF.
            where(col("C1") === col("C2")).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "C1").
            agg(sum("similarity").alias("TotalUserSimilarityWithinClusters")).
            withColumnRenamed("C1", Constants.STANDARD_COL_NAMES.CLUSTERID)

        // The average divides the summed similarity by n*n - n, the number of ordered pairs of
        // distinct purchasers in the cluster; n = 3 gives 6. A cluster whose purchasing-user count
        // is 0 is set to 0 instead of dividing. The left join keeps every cluster that had any
        // same-cluster pair, even without a distribution row.
        val finalWithinClusterSimilarityDF = averageWithinClusterSimilarityDF.join(purchasingUsersDistribution.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "purchasingUserFraction", "numUsersPerCluster", "numUsersAcrossAllClusters").
          withColumnRenamed("numUsersPerCluster", "numPurchasingUsersPerCluster").withColumnRenamed("numUsersAcrossAllClusters", "numPurchasingUsersAcrossAllClusters"),
          Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").na.fill(0, Seq("purchasingUserFraction", "numUsersPerCluster")).
          withColumn("AverageUserSimilarityWithinClusters", when(col("numPurchasingUsersPerCluster") === lit(0), 0).otherwise(col("TotalUserSimilarityWithinClusters") / (col("numPurchasingUsersPerCluster") * col("numPurchasingUsersPerCluster") - col("numPurchasingUsersPerCluster"))))

        DFToCSV.putDF(s"$detailedMetricsPathPrefix/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF", finalWithinClusterSimilarityDF.repartition(1), header = true)

        // Clusters are weighted by their share of purchasing users. Averages 0.2 at weight 0.6 and
        // 0.4 at weight 0.4 give (0.12 + 0.16) / 1.0 = 0.28. Dividing by TotalWeight normalises
        // the result when the fractions do not add up to 1.
        val finalWithinClusterSimilaritySummarizedDF1 = finalWithinClusterSimilarityDF.
          withColumn("WeightedSumOfSimilarity", col("AverageUserSimilarityWithinClusters") * col("purchasingUserFraction")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(
            sum("WeightedSumOfSimilarity").alias("WeightedSumOfSimilarity"),
            sum("purchasingUserFraction").alias("TotalWeight")
          ).withColumn("AverageUserSimilarityWithinClusters", col("WeightedSumOfSimilarity") / col("TotalWeight"))

        // Same as above with cluster0 removed from both the sum and the weight.
        val finalWithinClusterSimilaritySummarizedDF2 = finalWithinClusterSimilarityDF.
          where(col(Constants.STANDARD_COL_NAMES.CLUSTERID) =!= lit("cluster0")).
          withColumn("WeightedSumOfSimilarity", col("AverageUserSimilarityWithinClusters") * col("purchasingUserFraction")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(
            sum("WeightedSumOfSimilarity").alias("WeightedSumOfSimilarity"),
            sum("purchasingUserFraction").alias("TotalWeight")
          ).withColumn("AverageUserSimilarityWithinClustersExcludingCluster0", col("WeightedSumOfSimilarity") / col("TotalWeight"))

        // An algorithm with no cluster other than cluster0 gets -1 in the excluding-cluster0
        // column.
        val finalWithinClusterSimilaritySummarizedDF =
          finalWithinClusterSimilaritySummarizedDF1.select(Constants.STANDARD_COL_NAMES.ALGORITHM, "AverageUserSimilarityWithinClusters").join(
            finalWithinClusterSimilaritySummarizedDF2.select(Constants.STANDARD_COL_NAMES.ALGORITHM, "AverageUserSimilarityWithinClustersExcludingCluster0"), Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left"
          ).na.fill(-1, Seq("AverageUserSimilarityWithinClustersExcludingCluster0"))

        DFToCSV.putDF(s"$summarizedMetricsPathPrefix/ClusteringRelatedMetrics/averageWithinClusterSimilarityDF", finalWithinClusterSimilaritySummarizedDF.repartition(1), header = true)

        // Keeps pairs across different clusters, grouped by ordered cluster pair, so (A, B) and
        // (B, A) are separate rows. The cluster column is renamed to _1 after the first join so
        // that the second join on the cluster name picks up C2's user count. MaxPossibleUserPairs
        // is n1 * n2; a product of 0 gives an average of 0.
        val averageAcrossClusterSimilarityDF =
          allPurchasingUserPairsSimilarityDF.
            where(col("C1") =!= col("C2")).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "C1", "C2").
            agg(sum("similarity").alias("TotalUserSimilarityAcrossClusters")).
            withColumnRenamed("C1", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_1").
            withColumnRenamed("C2", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_2").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_2").
            withColumn("MaxPossibleUserPairs", col("numUsersPerCluster_1") * col("numUsersPerCluster_2")).
            withColumn("AverageUserSimilarityAcrossClusters", when(col("MaxPossibleUserPairs") === lit(0), 0).otherwise(col("TotalUserSimilarityAcrossClusters") / col("MaxPossibleUserPairs")))

        // Same calculation, dropping any pair where either side is cluster0.
        val averageAcrossClusterSimilarityDFExcludingCluster0 =
          allPurchasingUserPairsSimilarityDF.
            where(col("C1") =!= col("C2") && (col("C1") =!= lit("cluster0") && col("C2") =!= lit("cluster0"))).
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "C1", "C2").
            agg(sum("similarity").alias("TotalUserSimilarityAcrossClustersExcludingCluster0")).
            withColumnRenamed("C1", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_1").
            withColumnRenamed("C2", Constants.STANDARD_COL_NAMES.CLUSTERID).
            join(purchasingUsersPerCluster, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.CLUSTERID+"_2").
            withColumnRenamed("numUsersPerCluster", "numUsersPerCluster_2").
            withColumn("MaxPossibleUserPairs", col("numUsersPerCluster_1") * col("numUsersPerCluster_2")).
            withColumn("AverageUserSimilarityAcrossClustersExcludingCluster0", when(col("MaxPossibleUserPairs") === lit(0), 0).otherwise(col("TotalUserSimilarityAcrossClustersExcludingCluster0") / col("MaxPossibleUserPairs")))

        // The left join keeps every cluster pair; pairs that involve cluster0 get -1 in the
        // excluding column.
        val finalAcrossClusterSimilarityDF =
          averageAcrossClusterSimilarityDF.
            select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1", Constants.STANDARD_COL_NAMES.CLUSTERID+"_2", "AverageUserSimilarityAcrossClusters", "numUsersPerCluster_1", "numUsersPerCluster_2", "MaxPossibleUserPairs").
            join(averageAcrossClusterSimilarityDFExcludingCluster0
              .select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1", Constants.STANDARD_COL_NAMES.CLUSTERID+"_2", "AverageUserSimilarityAcrossClustersExcludingCluster0")
              , Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID+"_1", Constants.STANDARD_COL_NAMES.CLUSTERID+"_2"), "left").
            na.fill(-1, Seq("AverageUserSimilarityAcrossClustersExcludingCluster0"))

        DFToCSV.putDF(s"$detailedMetricsPathPrefix/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF", finalAcrossClusterSimilarityDF.repartition(1), header = true)

        // Weights are each cluster pair's share of all possible cross-cluster user pairs. Pairs
        // (A, B) and (B, A) at 12 each plus (A, C) and (C, A) at 6 each give a total of 36, and
        // (A, B) a weight of 1/3.
        val totalPossiblePairsAtAlgoLevel = averageAcrossClusterSimilarityDF.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum("MaxPossibleUserPairs").alias("TotalPossibleUserPairs"))

        // Inner join by default. TotalWeight is kept so that readers can see whether the weights
        // add up to 1.
        val averageAcrossClusterSimilaritySummarizedDF = averageAcrossClusterSimilarityDF.join(totalPossiblePairsAtAlgoLevel, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM)).
          withColumn("Weight", col("MaxPossibleUserPairs") / col("TotalPossibleUserPairs")).
          withColumn("WeightedAverageUserSimilarityAcrossClusters", col("AverageUserSimilarityAcrossClusters") * col("Weight")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).agg(
          sum("Weight").alias("TotalWeight"),
          sum("WeightedAverageUserSimilarityAcrossClusters").alias("WeightedAverageUserSimilarityAcrossClusters"))

        val totalPossiblePairsAtAlgoLevelExcludingCluster0 = averageAcrossClusterSimilarityDFExcludingCluster0.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum("MaxPossibleUserPairs").alias("TotalPossibleUserPairsExcludingCluster0"))

        val averageAcrossClusterSimilaritySummarizedDFExcludingCluster0 = averageAcrossClusterSimilarityDFExcludingCluster0.join(totalPossiblePairsAtAlgoLevelExcludingCluster0, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM)).
          withColumn("Weight", col("MaxPossibleUserPairs") / col("TotalPossibleUserPairsExcludingCluster0")).
          withColumn("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0", col("AverageUserSimilarityAcrossClustersExcludingCluster0") * col("Weight")).
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(sum("Weight").alias("TotalWeight"),
            sum("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0").alias("WeightedAverageUserSimilarityAcrossClustersExcludingCluster0"))

        // -1 marks any summary value that is missing after the left join, for example an algorithm
        // whose only cross pairs involve cluster0.
        val finalAcrossClusterSimilaritySummarizedDF =
          averageAcrossClusterSimilaritySummarizedDF.withColumnRenamed("TotalWeight", "TotalWeight1").
            join(averageAcrossClusterSimilaritySummarizedDFExcludingCluster0.withColumnRenamed("TotalWeight", "TotalWeight2"),
              Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "left").
            na.fill(-1, Seq("TotalWeight1", "WeightedAverageUserSimilarityAcrossClusters", "TotalWeight2", "WeightedAverageUserSimilarityAcrossClustersExcludingCluster0"))

        DFToCSV.putDF(s"$summarizedMetricsPathPrefix/ClusteringRelatedMetrics/averageAcrossClusterSimilarityDF", finalAcrossClusterSimilaritySummarizedDF.repartition(1), header = true)
      }
      //-------END: CLUSTERING-RELATED METRICS--------------------------------//
      val allSegmentsRevenue = allSegmentsInteractionsWithUserClusterInfo.
        groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .agg(sum(col(relevancyCol)).as(relevancyCol))

      //This DF will be used for calculating inversions and aggregated metrics
      val allUserSegmentsPLPWithRevenueAndBrickDetails =
      if(useBrickDetailsInferredFromAjioRelevanceFilesForDate)
        // The revenue join is a left join onto the PLP, so products never bought get relevancy 0
        // and still count as rows. Persisted because the four level groupings, both algo and
        // cluster totals, and the inversion input all read it.
        resultPLP.join(allSegmentsRevenue, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          na.fill(value = 0, cols = Seq(relevancyCol)).
          join(ajioBrickDetails, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          drop(Constants.STANDARD_COL_NAMES.BRICKID).
          persist(StorageLevel.MEMORY_AND_DISK)
      else
        // Same, with brick details looked up by brick id.
        resultPLP.join(allSegmentsRevenue, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").
          na.fill(value = 0, cols = Seq(relevancyCol)).
          join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left").
          drop(Constants.STANDARD_COL_NAMES.BRICKID).
          persist(StorageLevel.MEMORY_AND_DISK)

      // Revenue per brick group. The names are renamed to MainCategory, SubCategory and
      // ProductGroup to match the inversion, correlation and precision/recall frames that join on
      // those names.
      val bookedRevenueByBrickDF =
        if(calculateBrickLevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory","SubCategory","ProductGroup").
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("Brick"))
        else spark.emptyDataFrame

      // L2 groups. ProductGroup is "-" to match the placeholder the ranking rows carry at this
      // level.
      val bookedRevenueByL2DF =
        if(calculateL2LevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory","SubCategory").
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("L2")).
            withColumn("ProductGroup",lit("-"))
        else spark.emptyDataFrame

      // L1 groups, with SubCategory and ProductGroup set to "-".
      val bookedRevenueByL1DF =
        if (calculateL1LevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory").
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("L1")).
            withColumn("ProductGroup",lit("-")).
            withColumn("SubCategory",lit("-"))
        else spark.emptyDataFrame

      // One group per (algorithm, cluster), with all three names set to "-".
      val bookedRevenueByGlobalDF =
        if (calculateGlobalLevelMetrics)
          allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
            withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
            groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(sum(relevancyCol).as("total" + relevancyCol)).
            withColumn("PLPLevel",lit("Global")).
            withColumn("ProductGroup",lit("-")).
            withColumn("SubCategory",lit("-")).
            withColumn("MainCategory",lit("-"))
        else spark.emptyDataFrame

      // A disabled level contributes spark.emptyDataFrame, so only the enabled levels have
      // weights.
      bookedRevenueByGroupDF = UnionFunctions.union(bookedRevenueByGlobalDF, bookedRevenueByL1DF, bookedRevenueByL2DF, bookedRevenueByBrickDF)

      // Algo-wide revenue total, summed over the same rows as the group totals.
      val bookedRevenueByAlgoDF = allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
        groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM).
        agg(sum(relevancyCol).as("AlgoLevelTotal" + relevancyCol))

      // Right join keeps every level group, even for an algorithm with no algo-level row.
      // ImportanceWeight is the group's revenue share of the whole algorithm, e.g. 50 out of an
      // algo total of 1000 gives 0.05. It is 0 when the algo total is 0 or null. Both totals are
      // summed from the same frame, so within one PLPLevel the weights of all clusters and groups
      // of an algorithm add up to 1. The weighted sums built from these weights are therefore
      // weighted averages over that level.
      bookedRevenueByAlgoDFWithImportanceWeights = bookedRevenueByAlgoDF.join(bookedRevenueByGroupDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM), "right").
        withColumn("ImportanceWeight", when(col("AlgoLevelTotal" + relevancyCol) > 0, col("total" + relevancyCol) / col("AlgoLevelTotal" + relevancyCol)).otherwise(0)).persist(StorageLevel.MEMORY_AND_DISK)

      // Later steps use the copy read back from CSV, so the weights used downstream are exactly
      // the ones written to this file.
      DFToCSV.putDF(s"$detailedMetricsPathPrefix/ImportanceWeights/AlgoLevel", bookedRevenueByAlgoDFWithImportanceWeights.repartition(1), header = true)
      bookedRevenueByAlgoDFWithImportanceWeights = CSVToDF.getDF(s"$detailedMetricsPathPrefix/ImportanceWeights/AlgoLevel")

      val bookedRevenueByClusterAndAlgoDF = allUserSegmentsPLPWithRevenueAndBrickDetails.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME,"MainCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME,"SubCategory").
        withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME,"ProductGroup").
        groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
        .agg(sum(relevancyCol).as("ClusterAlgoLevelTotal" + relevancyCol))

      // Same weighting restricted to one cluster: the group's revenue over the cluster's revenue
      // for that algorithm. Within each (algorithm, cluster, PLPLevel) the weights add up to 1,
      // and they are 0 when the cluster total is 0 or null.
      bookedRevenueByClusterAndAlgoDFWithImportanceWeights = bookedRevenueByClusterAndAlgoDF.join(bookedRevenueByGroupDF, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "right").
        withColumn("ImportanceWeight", when(col("ClusterAlgoLevelTotal" + relevancyCol) > 0, col("total" + relevancyCol) / col("ClusterAlgoLevelTotal" + relevancyCol)).otherwise(0)).persist(StorageLevel.MEMORY_AND_DISK)
      // Written and read back the same way as the algo-level weights.
      DFToCSV.putDF(s"$detailedMetricsPathPrefix/ImportanceWeights/ClusterLevel", bookedRevenueByClusterAndAlgoDFWithImportanceWeights.repartition(1), header = true)
      bookedRevenueByClusterAndAlgoDFWithImportanceWeights = CSVToDF.getDF(s"$detailedMetricsPathPrefix/ImportanceWeights/ClusterLevel")

      if(calculateInversionMetrics) {
        //------START: CALCULATE INVERSIONS------------------------------//
        val inversions: DataFrame = calculateInversionMetrics(allUserSegmentsPLPWithRevenueAndBrickDetails, relevancyCol)
        DFToParquet.putDF(s"$tempDir/inversions", inversions)
        // Inversion output names the cluster UserSegment. It is renamed here so that joins on the
        // cluster id work.
        detailedInversions = ParquetToDF.getDF(s"$tempDir/inversions").withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID)

        // Weighted per (algorithm, cluster, level). Inversion rows with no matching weight row get
        // a null weight, and sum skips them.
        clusterLevelAggregatedInversions = detailedInversions.withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID).
          join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
          .withColumn("WeightedFractionOfInversions", col("ImportanceWeight") * col("fractionOfInversions"))
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
          .agg(sum("WeightedFractionOfInversions").alias("AggregatedInversions"))

        // Same inversions weighted by the algo-level share, aggregated per (algorithm, level).
        algoLevelAggregatedInversions= detailedInversions.withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID).
          join(bookedRevenueByAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left").
          withColumn("WeightedFractionOfInversions", col("ImportanceWeight") * col("fractionOfInversions"))
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
          .agg(sum("WeightedFractionOfInversions").alias("AggregatedInversions"))
      }
      //------END: CALCULATE INVERSIONS------------------------------//

      if (calculateRankingComparisonMetrics || calculateDCGMetrics) {

        // ActualTotalBookedRevenue always sums the booked_rev column, whatever relevancyCol names.
        // Distinct purchasers are counted per product.
        var allSegmentMetrics = allSegmentsInteractionsWithUserClusterInfo.
          groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID).
          agg(
            sum(col("booked_rev")).alias("ActualTotalBookedRevenue"),
            sum(col(Constants.STANDARD_COL_NAMES.QUANTITY)).alias("ActualTotalQuantitySold"),
            countDistinct(Constants.STANDARD_COL_NAMES.USERID).alias("ActualTotalDistinctPurchasers")
          )

        // Adds the per-view and view-multiplied sums under ActualTotal names. These columns exist
        // only when this branch runs, and the extra windows and select lists further down are used
        // only under the same flag.
        if(calculateMetricsRequiredByAjio) {
          allSegmentMetrics = allSegmentMetrics.join(
            allSegmentsAggregatedProductInteractions.select(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "SalesPerView", "RevenuePerView", "SalesMulView", "RevenueMulView"),
            Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "left").withColumnRenamed("SalesPerView", "ActualTotalSalesPerView").
            withColumnRenamed("RevenuePerView", "ActualTotalRevenuePerView").
            withColumnRenamed("SalesMulView", "ActualTotalSalesMulView").
            withColumnRenamed("RevenueMulView", "ActualTotalRevenueMulView")
        }

        // Right join keeps products that were bought but not in the PLP. Their productrank and
        // names are null, and they end up with a null predicted rank after the level join.
        // Persisted because all four level branches read it.
        val allSegmentMetricsWithRankAndBrickDetails =
          resultPLPWithBrickDetails.join(allSegmentMetrics, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID), "right").persist(StorageLevel.MEMORY_AND_DISK)

        val globalLevelRankingComparisonDF =
          if(calculateGlobalLevelMetrics) {
            //LEVEL: GLOBAL
            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("ActualTotalSalesMulView"))

            // productrank is dropped because the level join below brings it back from the reranked
            // PLP.
            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Global")).
                withColumn(Constants.STANDARD_COL_NAMES.L1NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Global")).
                withColumn(Constants.STANDARD_COL_NAMES.L1NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
          } else spark.emptyDataFrame

        // Ranks restart per L1 name, matching the predicted-rank partitioning at this level.
        val l1LevelRankingComparisonDF =
          if(calculateL1LevelMetrics) {
            //LEVEL: L1
            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME).orderBy(desc("ActualTotalSalesMulView"))

            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L1")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L1")).
                withColumn(Constants.STANDARD_COL_NAMES.L2NAME, lit("-")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))

          } else spark.emptyDataFrame

        // Ranks restart per (L1, L2), matching the predicted-rank partitioning at this level.
        val l2LevelRankingComparisonDF =
          if (calculateL2LevelMetrics) {
            //LEVEL: L2

            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME).orderBy(desc("ActualTotalSalesMulView"))

            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L2")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                .drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("L2")).
                withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, lit("-"))
                  .drop("productrank")
                  .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                  .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                  .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
          } else spark.emptyDataFrame

        // Ranks restart per (L1, L2, brick), matching the predicted-rank partitioning at this
        // level.
        val brickLevelRankingComparisonDF =
          if (calculateBrickLevelMetrics) {
            val windowActualRankQuantity = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalQuantitySold"))
            val windowActualRankBookedRevenue = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalBookedRevenue"))
            val windowActualRankDistinctPurchasers = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalDistinctPurchasers"))
            val windowActualRankRevenuePerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalRevenuePerView"))
            val windowActualRankSalesPerView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalSalesPerView"))
            val windowActualRankRevenueMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalRevenueMulView"))
            val windowActualRankSalesMulView = Window.partitionBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME).orderBy(desc("ActualTotalSalesMulView"))

            if(calculateMetricsRequiredByAjio)
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Brick")).drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
                .withColumn("ActualRankByTotalRevenuePerView", row_number().over(windowActualRankRevenuePerView))
                .withColumn("ActualRankByTotalSalesPerView", row_number().over(windowActualRankSalesPerView))
                .withColumn("ActualRankByTotalRevenueMulView", row_number().over(windowActualRankRevenueMulView))
                .withColumn("ActualRankByTotalSalesMulView", row_number().over(windowActualRankSalesMulView))
            else
              allSegmentMetricsWithRankAndBrickDetails.withColumn("PLPLevel", lit("Brick")).drop("productrank")
                .withColumn("ActualRankByTotalQuantitySold", row_number().over(windowActualRankQuantity))
                .withColumn("ActualRankByTotalBookedRevenue", row_number().over(windowActualRankBookedRevenue))
                .withColumn("ActualRankByTotalDistinctPurchasers", row_number().over(windowActualRankDistinctPurchasers))
          } else spark.emptyDataFrame

        // The left join matches rows on level, algorithm, cluster, product and the three names.
        // The "-" placeholders on both sides let Global, L1 and L2 rows match. Rows with no PLP
        // counterpart keep null predicted rank and originalPLPProductRank.
        detailedRankingComparisonCombinedDF = UnionFunctions.union(globalLevelRankingComparisonDF, l1LevelRankingComparisonDF, l2LevelRankingComparisonDF, brickLevelRankingComparisonDF).
          join(resultPLPWithBrickDetailsRerankedAtAllLevels, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME), "left")
          .withColumnRenamed("productrank", "originalPLPProductRank")

        if(calculateMetricsRequiredByAjio) {
          // The column list must stay in step with the columns created under the same flag.
          detailedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "originalPLPProductRank", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
            "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers",
            "ActualRankByTotalRevenuePerView", "ActualTotalRevenuePerView", "ActualRankByTotalSalesPerView", "ActualTotalSalesPerView",
            "ActualRankByTotalRevenueMulView", "ActualTotalRevenueMulView", "ActualRankByTotalSalesMulView", "ActualTotalSalesMulView").persist(StorageLevel.MEMORY_AND_DISK)
        } else {
          detailedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "originalPLPProductRank", Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
            "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers").persist(StorageLevel.MEMORY_AND_DISK)
        }

        if(calculateMetricsRequiredByAjio){
          val PLPLevelNames = Seq(Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.L2NAME,Constants.STANDARD_COL_NAMES.BRICKNAME)
          val Ranks = Seq(100, 1000, 5000, 10000)
          val RankColumn = Seq("PLPLevelPredictedRank","ActualRankByTotalBookedRevenue","ActualRankByTotalQuantitySold","ActualRankByTotalDistinctPurchasers","ActualRankByTotalRevenuePerView","ActualRankByTotalSalesPerView","ActualRankByTotalRevenueMulView","ActualRankByTotalSalesMulView")

          var rankDistributionDF: DataFrame = null
          var rankDistributionDFForAllRankColumns: DataFrame = null
          var rankingDF: DataFrame = null

          PLPLevelNames.foreach(anonfunDoTransformations2(resultPLPWithBrickDetailsRerankedAtAllLevels, globalLevelRankingComparisonDF, Ranks, RankColumn, rankDistributionDF, rankDistributionDFForAllRankColumns, rankingDF))

          var brandDistributionDFForAllRankColumns: DataFrame = null
          var brandDistributionDF: DataFrame = null

          Ranks.foreach(anonfunDoTransformations1(resultPLPWithBrickDetailsRerankedAtAllLevels, globalLevelRankingComparisonDF, RankColumn, rankingDF, brandDistributionDFForAllRankColumns, brandDistributionDF))
        }

        if(calculateMetricsRequiredByAjio) {
          // Every actual rank gets the same row-rank rule as the predicted one: with 4 per row,
          // actual rank 9 falls in row 3. The names are reset to "-" by level so that grouping and
          // weight joins always see the placeholder where a level does not split.
          rowRankBasedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers",
              "ActualRankByTotalRevenuePerView", "ActualTotalRevenuePerView", "ActualRankByTotalSalesPerView", "ActualTotalSalesPerView",
              "ActualRankByTotalRevenueMulView", "ActualTotalRevenueMulView", "ActualRankByTotalSalesMulView", "ActualTotalSalesMulView").
            withColumn("ActualRowRankByTotalBookedRevenue", ((col("ActualRankByTotalBookedRevenue") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalQuantitySold", ((col("ActualRankByTotalQuantitySold") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalDistinctPurchasers", ((col("ActualRankByTotalDistinctPurchasers") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalRevenuePerView", ((col("ActualRankByTotalRevenuePerView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalSalesPerView", ((col("ActualRankByTotalSalesPerView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalRevenueMulView", ((col("ActualRankByTotalRevenueMulView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalSalesMulView", ((col("ActualRankByTotalSalesMulView") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn(Constants.STANDARD_COL_NAMES.L1NAME, when(col("PLPLevel") === "Global", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L1NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.L2NAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L2NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).when(col("PLPLevel") === "L2", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.BRICKNAME))).
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRowRank",
              "ActualRowRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRowRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRowRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers",
              "ActualRowRankByTotalRevenuePerView", "ActualTotalRevenuePerView", "ActualRowRankByTotalSalesPerView", "ActualTotalSalesPerView",
              "ActualRowRankByTotalRevenueMulView", "ActualTotalRevenueMulView", "ActualRowRankByTotalSalesMulView", "ActualTotalSalesMulView")
        } else {
          // Same row-rank rule without the per-view columns.
          rowRankBasedRankingComparisonCombinedDF = detailedRankingComparisonCombinedDF.
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRank", "ActualRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers").
            withColumn("ActualRowRankByTotalBookedRevenue", ((col("ActualRankByTotalBookedRevenue") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalQuantitySold", ((col("ActualRankByTotalQuantitySold") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("ActualRowRankByTotalDistinctPurchasers", ((col("ActualRankByTotalDistinctPurchasers") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn("PLPLevelPredictedRowRank", ((col("PLPLevelPredictedRank") - lit(1)) / lit(noOfProductsPerRow)).cast(IntegerType) + 1).
            withColumn(Constants.STANDARD_COL_NAMES.L1NAME, when(col("PLPLevel") === "Global", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L1NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.L2NAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.L2NAME))).
            withColumn(Constants.STANDARD_COL_NAMES.BRICKNAME, when(col("PLPLevel") === "Global", lit("-")).when(col("PLPLevel") === "L1", lit("-")).when(col("PLPLevel") === "L2", lit("-")).otherwise(col(Constants.STANDARD_COL_NAMES.BRICKNAME))).
            select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRowRank",
              "ActualRowRankByTotalBookedRevenue", "ActualTotalBookedRevenue",
              "ActualRowRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRowRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers")
        }

        if(calculateMetricsRequiredByAjio) {
          // Pearson correlation per group between predicted and actual row ranks. Groups with too
          // few rows or constant row ranks have no defined correlation; na.fill turns such null or
          // NaN values into 0.
          correlationDF = rowRankBasedRankingComparisonCombinedDF.
            groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalBookedRevenue").alias("TotalBookedRevenueBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalQuantitySold").alias("TotalQuantitySoldBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalDistinctPurchasers").alias("TotalDistinctPurchasersBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalRevenuePerView").alias("TotalRevenuePerViewBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalSalesPerView").alias("TotalSalesPerViewBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalRevenueMulView").alias("TotalRevenueMulViewBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalSalesMulView").alias("TotalSalesMulViewBasedRowRankCorrelation")
            ).
            na.fill(0, Seq("TotalBookedRevenueBasedRowRankCorrelation", "TotalQuantitySoldBasedRowRankCorrelation", "TotalDistinctPurchasersBasedRowRankCorrelation",
              "TotalRevenuePerViewBasedRowRankCorrelation", "TotalSalesPerViewBasedRowRankCorrelation", "TotalRevenueMulViewBasedRowRankCorrelation", "TotalSalesMulViewBasedRowRankCorrelation")).
            persist(StorageLevel.MEMORY_AND_DISK)

          // Weights are cluster shares, so each sum is a weighted average over one cluster's
          // groups at that level. A correlation with no matching weight row yields null, and sum
          // skips it.
          clusterLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .withColumn("TotalRevenuePerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenuePerViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesPerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesPerViewBasedRowRankCorrelation"))
            .withColumn("TotalRevenueMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenueMulViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesMulViewBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation"),
              sum("TotalRevenuePerViewBasedRowRankWeightedCorrelation").alias("TotalRevenuePerViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesPerViewBasedRowRankWeightedCorrelation").alias("TotalSalesPerViewBasedRowRankWeightedCorrelation"),
              sum("TotalRevenueMulViewBasedRowRankWeightedCorrelation").alias("TotalRevenueMulViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesMulViewBasedRowRankWeightedCorrelation").alias("TotalSalesMulViewBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // Joining the algo-level weights on cluster as well weights every (cluster, group)
          // correlation by its share of the whole algorithm's revenue.
          algoLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .withColumn("TotalRevenuePerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenuePerViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesPerViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesPerViewBasedRowRankCorrelation"))
            .withColumn("TotalRevenueMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalRevenueMulViewBasedRowRankCorrelation"))
            .withColumn("TotalSalesMulViewBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalSalesMulViewBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation"),
              sum("TotalRevenuePerViewBasedRowRankWeightedCorrelation").alias("TotalRevenuePerViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesPerViewBasedRowRankWeightedCorrelation").alias("TotalSalesPerViewBasedRowRankWeightedCorrelation"),
              sum("TotalRevenueMulViewBasedRowRankWeightedCorrelation").alias("TotalRevenueMulViewBasedRowRankWeightedCorrelation"),
              sum("TotalSalesMulViewBasedRowRankWeightedCorrelation").alias("TotalSalesMulViewBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)
        } else {
          // Same as above without the per-view metrics.
          correlationDF = rowRankBasedRankingComparisonCombinedDF.
            groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalBookedRevenue").alias("TotalBookedRevenueBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalQuantitySold").alias("TotalQuantitySoldBasedRowRankCorrelation"),
              corr("PLPLevelPredictedRowRank", "ActualRowRankByTotalDistinctPurchasers").alias("TotalDistinctPurchasersBasedRowRankCorrelation")).
            na.fill(0, Seq("TotalBookedRevenueBasedRowRankCorrelation", "TotalQuantitySoldBasedRowRankCorrelation", "TotalDistinctPurchasersBasedRowRankCorrelation")).
            persist(StorageLevel.MEMORY_AND_DISK)

          clusterLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)

          algoLevelAggregatedCorrelations = correlationDF.withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
            .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
            .join(bookedRevenueByAlgoDFWithImportanceWeights, Seq(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "MainCategory", "SubCategory", "ProductGroup"), "left")
            .withColumn("TotalBookedRevenueBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalBookedRevenueBasedRowRankCorrelation"))
            .withColumn("TotalQuantitySoldBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalQuantitySoldBasedRowRankCorrelation"))
            .withColumn("TotalDistinctPurchasersBasedRowRankWeightedCorrelation", col("ImportanceWeight") * col("TotalDistinctPurchasersBasedRowRankCorrelation"))
            .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
            .agg(
              sum("TotalBookedRevenueBasedRowRankWeightedCorrelation").alias("TotalBookedRevenueBasedRowRankWeightedCorrelation"),
              sum("TotalQuantitySoldBasedRowRankWeightedCorrelation").alias("TotalQuantitySoldBasedRowRankWeightedCorrelation"),
              sum("TotalDistinctPurchasersBasedRowRankWeightedCorrelation").alias("TotalDistinctPurchasersBasedRowRankWeightedCorrelation")
            ).persist(StorageLevel.MEMORY_AND_DISK)
        }

        //------START: CALCULATE DCG METRICS ---------------//

        val bookedRevenueBasedRankingComparisonCombinedDCGDF = new DCG()
          .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .setOutputDCGColumn("DCG")
          .setPredictedRankColumn("PLPLevelPredictedRowRank")
          .setIdealRankColumn("ActualRowRankByTotalBookedRevenue")
          .setRelevanceColumn("ActualTotalBookedRevenue")
          .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalBookedRevenue",col("ActualTotalBookedRevenue").cast(DoubleType)))
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
          .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
          .withColumn("RelevanceMetric", lit("ActualTotalBookedRevenue"))

        // Same DCG pipeline as for revenue, with quantity as relevance. nDCG is 0 when iDCG is 0
        // or less.
        val quantityBasedRankingComparisonCombinedDCGDF = new DCG()
          .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .setOutputDCGColumn("DCG")
          .setPredictedRankColumn("PLPLevelPredictedRowRank")
          .setIdealRankColumn("ActualRowRankByTotalQuantitySold")
          .setRelevanceColumn("ActualTotalQuantitySold")
          .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalQuantitySold",col("ActualTotalQuantitySold").cast(DoubleType)))
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
          .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
          .withColumn("RelevanceMetric", lit("ActualTotalQuantitySold"))

        // Same pipeline with distinct purchasers as relevance.
        val numDistinctUsersBasedRankingComparisonCombinedDCGDF = new DCG()
          .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .setOutputDCGColumn("DCG")
          .setPredictedRankColumn("PLPLevelPredictedRowRank")
          .setIdealRankColumn("ActualRowRankByTotalDistinctPurchasers")
          .setRelevanceColumn("ActualTotalDistinctPurchasers")
          .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalDistinctPurchasers",col("ActualTotalDistinctPurchasers").cast(DoubleType)))
          .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
          .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
          .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
          .withColumn("RelevanceMetric", lit("ActualTotalDistinctPurchasers"))

        // The union keeps the three base metrics apart through the RelevanceMetric column.
        allRelevanceMetricsCombinedDCGDetailedDF =
          UnionFunctions.union(bookedRevenueBasedRankingComparisonCombinedDCGDF,
            quantityBasedRankingComparisonCombinedDCGDF, numDistinctUsersBasedRankingComparisonCombinedDCGDF
          ).
            persist(StorageLevel.MEMORY_AND_DISK)

        if(calculateMetricsRequiredByAjio) {
          val revenuePerViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalRevenuePerView")
            .setRelevanceColumn("ActualTotalRevenuePerView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalRevenuePerView",col("ActualTotalRevenuePerView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalRevenuePerView"))

          val salesPerViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalSalesPerView")
            .setRelevanceColumn("ActualTotalSalesPerView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalSalesPerView",col("ActualTotalSalesPerView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalSalesPerView"))

          val revenueMulViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalRevenueMulView")
            .setRelevanceColumn("ActualTotalRevenueMulView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalRevenueMulView",col("ActualTotalRevenueMulView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalRevenueMulView"))

          val salesMulViewBasedRankingComparisonCombinedDCGDF = new DCG()
            .setGroups("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .setOutputDCGColumn("DCG")
            .setPredictedRankColumn("PLPLevelPredictedRowRank")
            .setIdealRankColumn("ActualRowRankByTotalSalesMulView")
            .setRelevanceColumn("ActualTotalSalesMulView")
            .calculate(rowRankBasedRankingComparisonCombinedDF.withColumn("ActualTotalSalesMulView",col("ActualTotalSalesMulView").cast(DoubleType)))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
            .agg(max("DCG").alias("DCG"), max("iDCG").alias("iDCG"))
            .withColumn("nDCG", when(col("iDCG") > 0, col("DCG") / col("iDCG")).otherwise(0))
            .withColumn("RelevanceMetric", lit("ActualTotalSalesMulView"))

          // The four view-based results are added in front of the base three.
          allRelevanceMetricsCombinedDCGDetailedDF =
            UnionFunctions.union(revenuePerViewBasedRankingComparisonCombinedDCGDF,
              salesPerViewBasedRankingComparisonCombinedDCGDF,
              revenueMulViewBasedRankingComparisonCombinedDCGDF,
              salesMulViewBasedRankingComparisonCombinedDCGDF,
              allRelevanceMetricsCombinedDCGDetailedDF
            ).
              persist(StorageLevel.MEMORY_AND_DISK)
        }

        // Summary DCG is a ratio of sums, not a mean of per-group nDCG, so groups with a large
        // iDCG dominate. With group A at DCG 3 / iDCG 4 and group B at 1 / 2, the fraction is 4 /
        // 6 = 0.667, while the mean nDCG would be 0.625. A total iDCG of 0 or less gives 0.
        allRelevanceMetricsCombinedDCGAlgoLevelSummarizedDF = allRelevanceMetricsCombinedDCGDetailedDF.groupBy("RelevanceMetric", "PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM)
          .agg(
            sum("DCG").alias("DCG"),
            sum("iDCG").alias("maxAchievableDCG")
          )
          .withColumn("DCGFraction",
            when(col("maxAchievableDCG") > 0, col("DCG") / col("maxAchievableDCG")).otherwise(0)
          ).persist(StorageLevel.MEMORY_AND_DISK)

        // Same ratio-of-sums rule as the algo summary, per cluster.
        allRelevanceMetricsCombinedDCGClusterLevelSummarizedDF = allRelevanceMetricsCombinedDCGDetailedDF.groupBy("RelevanceMetric", "PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .agg(
            sum("DCG").alias("DCG"),
            sum("iDCG").alias("maxAchievableDCG")
          )
          .withColumn("DCGFraction",
            when(col("maxAchievableDCG") > 0, col("DCG") / col("maxAchievableDCG")).otherwise(0)
          ).persist(StorageLevel.MEMORY_AND_DISK)

        //------END: CALCULATE DCG METRICS-----------------------//
      }
      //-------END: RANKING RELATED COMPARISON WITH ACTUALS---------------------------//

      //------START: CALCULATE USABILITY METRICS---------------//
      if(calculateUsabilityMetrics) {
        // Reads rowRankBasedRankingComparisonCombinedDF, which is assigned only in the
        // ranking-comparison block. Rows with null predicted row rank form their own group.
        val rowRankLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevelPredictedRowRank").
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenueAtRowRank"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySoldAtRowRank"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasersAtRowRank")
            )

        // Level-wide totals used as the denominators for the row-rank shares.
        val algoLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM).
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
            )

        //remember that this percentage-split weightage is arrived at by using the algo's results itself so not useful for algo comparison
        rowRankMetricsDF = rowRankLevelSummarizedMetricsDF.
          join(algoLevelSummarizedMetricsDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM)).
          withColumn("WeightAsPerTotalBookedRevenue", col("ActualTotalBookedRevenueAtRowRank") / col("ActualTotalBookedRevenue")).
          withColumn("WeightAsPerTotalQuantitySold", col("ActualTotalQuantitySoldAtRowRank") / col("ActualTotalQuantitySold")).
          withColumn("WeightAsPerTotalDistinctPurchasers", col("ActualTotalDistinctPurchasersAtRowRank") / col("ActualTotalDistinctPurchasers")).
          withColumn("RowRankWeightedByTotalBookedRevenue", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalBookedRevenue")).
          withColumn("RowRankWeightedByTotalQuantitySold", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalQuantitySold")).
          withColumn("RowRankWeightedByTotalDistinctPurchasers", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalDistinctPurchasers")).
          groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM).
          agg(
            sum("RowRankWeightedByTotalBookedRevenue").alias("MeanOfTotalBookedRevenueVSRowRankDistribution"),
            sum("RowRankWeightedByTotalQuantitySold").alias("MeanOfTotalQuantitySoldVSRowRankDistribution"),
            sum("RowRankWeightedByTotalDistinctPurchasers").alias("MeanOfTotalDistinctPurchasersVSRowRankDistribution"),
            max("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
            max("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
            max("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
          ).persist(StorageLevel.MEMORY_AND_DISK)

        // Same row-rank shares, per cluster.
        val clusterrowRankLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevelPredictedRowRank").
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenueAtRowRank"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySoldAtRowRank"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasersAtRowRank")
            )

        // Per-cluster totals used as the denominators for the per-cluster row-rank shares.
        val algoClusterLevelSummarizedMetricsDF =
          rowRankBasedRankingComparisonCombinedDF.groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
            agg(
              sum("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
              sum("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
              sum("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
            )

        //remember that this percentage-split weightage is arrived at by using the algo's results itself so not useful for algo comparison
        clusterrowRankMetricsDF = clusterrowRankLevelSummarizedMetricsDF.
          join(algoClusterLevelSummarizedMetricsDF, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)).
          withColumn("WeightAsPerTotalBookedRevenue", col("ActualTotalBookedRevenueAtRowRank") / col("ActualTotalBookedRevenue")).
          withColumn("WeightAsPerTotalQuantitySold", col("ActualTotalQuantitySoldAtRowRank") / col("ActualTotalQuantitySold")).
          withColumn("WeightAsPerTotalDistinctPurchasers", col("ActualTotalDistinctPurchasersAtRowRank") / col("ActualTotalDistinctPurchasers")).
          withColumn("RowRankWeightedByTotalBookedRevenue", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalBookedRevenue")).
          withColumn("RowRankWeightedByTotalQuantitySold", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalQuantitySold")).
          withColumn("RowRankWeightedByTotalDistinctPurchasers", col("PLPLevelPredictedRowRank") * col("WeightAsPerTotalDistinctPurchasers")).
          groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID).
          agg(
            sum("RowRankWeightedByTotalBookedRevenue").alias("MeanOfTotalBookedRevenueVSRowRankDistribution"),
            sum("RowRankWeightedByTotalQuantitySold").alias("MeanOfTotalQuantitySoldVSRowRankDistribution"),
            sum("RowRankWeightedByTotalDistinctPurchasers").alias("MeanOfTotalDistinctPurchasersVSRowRankDistribution"),
            max("ActualTotalBookedRevenue").alias("ActualTotalBookedRevenue"),
            max("ActualTotalQuantitySold").alias("ActualTotalQuantitySold"),
            max("ActualTotalDistinctPurchasers").alias("ActualTotalDistinctPurchasers")
          ).persist(StorageLevel.MEMORY_AND_DISK)
      }
      //------END: CALCULATE USABILITY METRICS---------------//

      //------START: CALCULATE ALL METRICS ASSOCIATED WITH MRR----------//
      if(calculateMeanReciprocalRankMetrics) {
        // IdealRowRank follows relevancyCol: booked_rev and quantity_sold pick their own row
        // ranks, and any other value falls back to distinct purchasers. The condition compares two
        // literals, so every row takes the same branch.
        val algoMetricsDFAllSegments = rowRankBasedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.PRODUCTID, "PLPLevelPredictedRowRank",
          "ActualRowRankByTotalBookedRevenue", "ActualTotalBookedRevenue", "ActualRowRankByTotalQuantitySold", "ActualTotalQuantitySold", "ActualRowRankByTotalDistinctPurchasers", "ActualTotalDistinctPurchasers")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.CLUSTERID, "UserSegment")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
          .withColumnRenamed("PLPLevelPredictedRowRank", "RowRank")
          .withColumn("IdealRowRank",
            when(lit(relevancyCol) === lit("booked_rev"), col("ActualRowRankByTotalBookedRevenue"))
              .when(lit(relevancyCol) === lit("quantity_sold"), col("ActualRowRankByTotalQuantitySold"))
              .otherwise(col("ActualRowRankByTotalDistinctPurchasers")))
          .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel", "UserSegment", "MainCategory", "SubCategory", "ProductGroup", "RowRank", "IdealRowRank").distinct.persist(StorageLevel.MEMORY_AND_DISK)

        // One row per distinct (user, product, algorithm, cluster) purchase, repeated once per
        // PLPLevel the product was ranked at. The left join keeps purchases of products that have
        // no row rank; those rows carry null PLPLevel and RowRank. A row rank of 4 gives a
        // reciprocal of 0.25.
        val allSegmentsInteractionsWithUserClusterAndRowRankInfo = allSegmentsInteractionsWithUserClusterInfo.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
          .distinct
          .join(algoMetricsDFAllSegments.withColumnRenamed("UserSegment", Constants.STANDARD_COL_NAMES.CLUSTERID).select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel", "RowRank", "IdealRowRank").distinct, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID), "left")
          .withColumn("ReciprocalPredictedRowRank", lit(1) / col("RowRank"))

        //Across all user segments
        val allSegmentsMeanReciprocalRowRank = allSegmentsInteractionsWithUserClusterAndRowRankInfo
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.USERID, "PLPLevel")
          .agg(
            sum("ReciprocalPredictedRowRank").as("sumOfReciprocalPredictedRowRank"),
            sum("RowRank").as("sumOfPredictedRowRank"),
            count("ReciprocalPredictedRowRank").as("countOfReciprocalPredictedRowRank"))
          .where(col("countOfReciprocalPredictedRowRank") > 0).withColumn("MeanReciprocalRowRankPerUser", col("sumOfReciprocalPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))
          .withColumn("MeanPredictedRowRankPerUser", col("sumOfPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))

        // Averages across users, with population standard deviations.
        meanReciprocalRowRankDF =
          allSegmentsMeanReciprocalRowRank.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, "PLPLevel")
            .agg(
              countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("TotalNumberOfPurchasingUsers"),
              avg("MeanReciprocalRowRankPerUser").as("MeanReciprocalRowRankPerUser"), stddev_pop("MeanReciprocalRowRankPerUser").as("StdDevReciprocalRowRankPerUser"),
              avg("MeanPredictedRowRankPerUser").as("MeanPredictedRowRankPerUser"), stddev_pop("MeanPredictedRowRankPerUser").as("StdDevPredictedRowRankPerUser")
            ).persist(StorageLevel.MEMORY_AND_DISK)

        //Across each cluster-level
        val eachSegmentMeanReciprocalRowRank = allSegmentsInteractionsWithUserClusterAndRowRankInfo
          .groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.USERID, "PLPLevel")
          .agg(
            sum("ReciprocalPredictedRowRank").as("sumOfReciprocalPredictedRowRank"),
            sum("RowRank").as("sumOfPredictedRowRank"),
            count("ReciprocalPredictedRowRank").as("countOfReciprocalPredictedRowRank"))
          .where(col("countOfReciprocalPredictedRowRank") > 0).withColumn("MeanReciprocalRowRankPerUser", col("sumOfReciprocalPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))
          .withColumn("MeanPredictedRowRankPerUser", col("sumOfPredictedRowRank") / col("countOfReciprocalPredictedRowRank"))

        // Same per cluster. The cluster comes from the interaction, so a user counts in each
        // cluster they have under an algorithm.
        clustermeanReciprocalRowRankDF =
          eachSegmentMeanReciprocalRowRank.groupBy(Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "PLPLevel")
            .agg(
              countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("TotalNumberOfPurchasingUsers"),
              avg("MeanReciprocalRowRankPerUser").as("MeanReciprocalRowRankPerUser"), stddev_pop("MeanReciprocalRowRankPerUser").as("StdDevReciprocalRowRankPerUser"),
              avg("MeanPredictedRowRankPerUser").as("MeanPredictedRowRankPerUser"), stddev_pop("MeanPredictedRowRankPerUser").as("StdDevPredictedRowRankPerUser")
            ).persist(StorageLevel.MEMORY_AND_DISK)
      }
      //------END: CALCULATE ALL METRICS ASSOCIATED WITH MRR----------//

      if(calculateAUCMetrics || calculateAbsoluteRankBasedPrecisionRecallMetrics || calculatePercentileRankBasedPrecisionRecallMetrics) {
        //------START: CALCULATE METRICS USED FOR SELECTING BEST ENSEMBLE MODEL----------//
        var aucPrecisionRecallDataDF = resultPLPWithBrickDetailsRerankedAtAllLevels.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "PLPLevelPredictedRowRank").distinct
          .join(rowRankBasedRankingComparisonCombinedDF.select("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME, "ActualTotalQuantitySold").distinct, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME), "left")
          .withColumn("Sold", when(col("ActualTotalQuantitySold") > 0, 1).otherwise(0))
          .withColumn("NotSold", lit(1) - col("Sold"))
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L1NAME, "MainCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.L2NAME, "SubCategory")
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.BRICKNAME, "ProductGroup")
          .withColumnRenamed("PLPLevelPredictedRowRank", "RowRank")
          .drop("ActualTotalQuantitySold")

        // Sold is 1 only when quantity is above 0. PLP products with no purchase row have null
        // quantity and count as NotSold. The result is stored and reread before the row-rank
        // metrics run.
        DFToParquet.putDF(s"$tempDir/aucPrecisionRecallDataDF", aucPrecisionRecallDataDF)
        aucPrecisionRecallDataDF = ParquetToDF.getDF(s"$tempDir/aucPrecisionRecallDataDF")

        // All three results are assigned whichever of the three flags enabled this block.
        val (returnedRowRankAUCDF, returnedRowRankPercentileRankBasedPrecisionRecallDF, returnedRowRankAbsoluteRankBasedPrecisionRecallDF) = calculateRowRankMetrics(aucPrecisionRecallDataDF)

        rowRankAUCDF = returnedRowRankAUCDF

        rowRankPercentileRankBasedPrecisionRecallDF = returnedRowRankPercentileRankBasedPrecisionRecallDF

        rowRankAbsoluteRankBasedPrecisionRecallDF = returnedRowRankAbsoluteRankBasedPrecisionRecallDF

        if(calculateAbsoluteRankBasedPrecisionRecallMetrics) {
          // Full outer join with the cluster weights. A side missing from the join gets 0
          // precision, recall, fallout and weight. F-beta is (1 + β²)PR / (β²P + R), and 0 unless
          // both P and R are positive. With β = 1, P = 0.5 and R = 0.25 it gives 0.25 / 0.75 =
          // 0.333.
          clusterrowRankAbsoluteRankBasedPrecisionRecallDF = rowRankAbsoluteRankBasedPrecisionRecallDF.join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // This overwrites rowRankAbsoluteRankBasedPrecisionRecallDF with the algo-weighted
          // version. The cluster-weighted frame above must be built first, from the unweighted
          // result; swapping the two steps would join the cluster weights onto an already joined
          // frame.
          rowRankAbsoluteRankBasedPrecisionRecallDF = rowRankAbsoluteRankBasedPrecisionRecallDF.join(bookedRevenueByAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // Weighted precision and recall are summed per ClosestToRowRank, and F-beta is
          // recomputed from those sums rather than averaged from the row F scores.
          algoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF = rowRankAbsoluteRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, "ClosestToRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // Same summary per cluster, using the cluster-weighted frame.
          clusteralgoLevelAbsoluteRankBasedPrecisionRecallSummarizedDF = clusterrowRankAbsoluteRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "ClosestToRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)
        }

        //percentile-wise aggregation
        if (calculatePercentileRankBasedPrecisionRecallMetrics) {
          // Full outer join with cluster weights, using the same zero fill and F-beta rule as the
          // absolute-rank case.
          clusterrowRankPercentileRankBasedPrecisionRecallDF = rowRankPercentileRankBasedPrecisionRecallDF.join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // Same ordering rule as the absolute-rank case: the cluster-weighted frame is taken from
          // the unweighted percentile result before this line overwrites it with the algo-weighted
          // one.
          rowRankPercentileRankBasedPrecisionRecallDF = rowRankPercentileRankBasedPrecisionRecallDF.join(bookedRevenueByAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("PrecisionAtRowRank", "RecallAtRowRank", "FalloutAtRowRank", "ImportanceWeight"))
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("PrecisionAtRowRank") > 0 && col("RecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("PrecisionAtRowRank") * col("RecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("PrecisionAtRowRank")) + col("RecallAtRowRank"))
              ).otherwise(lit(0))
            )

          // Same weighted summary, bucketed by ApproximatePercentileRowRank.
          algoLevelPrecisionRecallPercentileSummarizedDF = rowRankPercentileRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, "ApproximatePercentileRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)

          // Per-cluster percentile summary, from the cluster-weighted frame.
          clusteralgoLevelPrecisionRecallPercentileSummarizedDF = clusterrowRankPercentileRankBasedPrecisionRecallDF
            .withColumn("WeightedPrecisionAtRowRank", col("PrecisionAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRecallAtRowRank", col("RecallAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedFalloutAtRowRank", col("FalloutAtRowRank") * col("ImportanceWeight"))
            .withColumn("WeightedRowRank", col("RowRank") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "ApproximatePercentileRowRank")
            .agg(
              sum("WeightedPrecisionAtRowRank").as("WeightedPrecisionAtRowRank"),
              sum("WeightedRecallAtRowRank").as("WeightedRecallAtRowRank"),
              sum("WeightedFalloutAtRowRank").as("WeightedFalloutAtRowRank"),
              sum("ImportanceWeight").as("SumOfImportanceWeights")
            )
            .withColumn(
              "F_" + beta.toString + "_score",
              when(
                col("WeightedPrecisionAtRowRank") > 0 && col("WeightedRecallAtRowRank") > 0,
                lit(1 + math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank") * col("WeightedRecallAtRowRank") / ((lit(math.pow(beta, 2)) * col("WeightedPrecisionAtRowRank")) + col("WeightedRecallAtRowRank"))
              ).otherwise(lit(0))
            ).persist(StorageLevel.MEMORY_AND_DISK)
        }

        //----------AUC----------//
        if (calculateAUCMetrics) {
          // AUC is filled with 0 where a group has weights but no AUC row, and the reverse.
          val AUCDFWithImportanceWeights = rowRankAUCDF.join(bookedRevenueByAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("AUC", "ImportanceWeight"))

          // The weighted sum of AUC per level is a weighted average, because the algo weights at
          // one level add up to 1.
          algoLevelSummarizedAUCDF = AUCDFWithImportanceWeights
            .withColumn("WeightedAUC", col("AUC") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM)
            .agg(
              sum("WeightedAUC").as("AUC")
            ).persist(StorageLevel.MEMORY_AND_DISK)

          val clusterAUCDFWithImportanceWeights = rowRankAUCDF.join(bookedRevenueByClusterAndAlgoDFWithImportanceWeights, Seq("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID, "MainCategory", "SubCategory", "ProductGroup"), "full_outer")
            .na.fill(0, Seq("AUC", "ImportanceWeight"))

          // Per-cluster weighted average AUC, using the cluster weights.
          clusteralgoLevelSummarizedAUCDF = clusterAUCDFWithImportanceWeights
            .withColumn("WeightedAUC", col("AUC") * col("ImportanceWeight"))
            .groupBy("PLPLevel", Constants.STANDARD_COL_NAMES.ALGORITHM, Constants.STANDARD_COL_NAMES.CLUSTERID)
            .agg(
              sum("WeightedAUC").as("AUC")
            )
            .persist(StorageLevel.MEMORY_AND_DISK)
        }
      }
      //------END: CALCULATE METRICS USED FOR SELECTING BEST ENSEMBLE MODEL----------//
    }
  }

}
