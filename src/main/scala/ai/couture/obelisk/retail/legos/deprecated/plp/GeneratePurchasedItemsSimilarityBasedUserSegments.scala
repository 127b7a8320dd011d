/*
 * Segments users into clusters by how alike their recent purchases are, then writes a
 * user-to-cluster mapping and per-cluster user counts. Arguments are set first; load then reads
 * user info and distinct new-checkout (user, product) pairs in a date window. doTransformations
 * builds Jaccard similarities between users with enough orders, keeps well-connected users and
 * clusters them with Power Iteration Clustering, and save writes the results. Users the model does
 * not place are put into price-point quantile clusters, or into "cluster0" when their price point
 * is null. Cluster IDs are ranks by average preferred price point, so "cluster1" is the
 * highest-priced segment.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.{STANDARD_COL_NAMES, UserClusterMapping}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.USERID
import ai.couture.obelisk.commons.io.{ParquetToDF, _}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.feature.{Bucketizer, QuantileDiscretizer}
import org.apache.spark.mllib.clustering.PowerIterationClustering
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{avg, col, concat, countDistinct, desc, lit, lower, row_number}
import org.apache.spark.sql.types.{IntegerType, LongType, StringType}

import scala.util.Random

/**
 * PIC clustering based on user-user similarity where user-user similarity = purchasedProducts(U1).purchasedProducts(U2)/(purchasedProducts(U1)+purchasedProducts(U2) - purchasedProducts(U1).purchasedProducts(U2))
 * [U1, U2] - distinct pairs of customers whose average similarity reaches the configured bucket threshold.
 * Users left out by the model are bucketed by their preferred price point with QuantileDiscretizer into a finite number of clusters.
 */
object GeneratePurchasedItemsSimilarityBasedUserSegments extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Results of doTransformations, read by save; they stay unset until it runs, so the order
   * setArguments, load, doTransformations, save must hold.
   */
  var userClusters: DataFrame = _
  var userClusterDescription: DataFrame = _
  var uuidMap: DataFrame = _
  var users: DataFrame = _
  /**
   * Starts as distinct (userid, productid) purchase pairs from load; doTransformations narrows it
   * to users meeting the order threshold and then drops it.
   */
  var interactionsDB: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String = ""
  var dateWhenPLPRankingIsShown: String = ""
  var startDate: String = ""
  var clusteringAlgoName: String = ""
  var tempDir: String = ""
  var numberOfClusters: Int = _
  var numberOfIterations: Int = _
  var ordersThreshold: Int = _
  var numberOfDays: Int = _
  var similarityBucketThreshold: Int = _
  var isCheatRun: Boolean = _

  override def setArguments(): Unit = {
    numberOfClusters = setArgument("numberOfClusters", 1, gtEq[Int](1.0))
    numberOfIterations = setArgument("numberOfIterations", 20, gtEq[Int](1.0))
    numberOfDays = setArgument("numberOfDays", 180, gtEq[Int](0.0))
    isCheatRun = setArgument("isCheatRun", false)

    // Dates are "yyyy-MM-dd" strings. dateWhenPLPRankingIsShown is one day after the test date,
    // and startDate is numberOfDays before it, so the default 180 opens the window 180 days
    // earlier.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    startDate = DateTimeUtil.getOldDateFromHere(numberOfDays, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    ordersThreshold = setArgument("ordersThreshold", 1, gtEq[Int](1.0))
    similarityBucketThreshold = setArgument("similarityBucketThreshold", 3, gtEq[Int](0.0))

    // The default name encodes every hyperparameter; the defaults give
    // "UUClustering_1C_20I_1OT_180D_3DT". It names the output folder and fills the Algorithm
    // column.
    clusteringAlgoName =
      setArgument(
        "clusteringAlgoName",
        s"UUClustering_${numberOfClusters}C_${numberOfIterations}I_${ordersThreshold}OT_${numberOfDays}D_${similarityBucketThreshold}DT")
  }

  override def load(): Unit = {
    users = ParquetToDF.getDF(Constants.USER_INFO_PATH)

    // Both branches keep distinct new-purchase checkout pairs from startDate onward and differ
    // only in the upper bound: isCheatRun also includes the day the ranking is shown, while the
    // other stops at the test date.
    interactionsDB = {
      if (isCheatRun)
        ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
          .filter(
            col(USERID).isNotNull
              && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull
              && col(STANDARD_COL_NAMES.DATE).isNotNull
              && col(STANDARD_COL_NAMES.DATE) <= dateWhenPLPRankingIsShown
              && col(STANDARD_COL_NAMES.DATE) >= startDate
              && lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout"
              && col("purchase") === "New")
          .select(USERID, STANDARD_COL_NAMES.PRODUCTID)
          .distinct
      else
        ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
          .filter(
            col(USERID).isNotNull
              && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull
              && col(STANDARD_COL_NAMES.DATE).isNotNull
              && col(STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate
              && col(STANDARD_COL_NAMES.DATE) >= startDate
              && lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout"
              && col("purchase") === "New")
          .select(USERID, STANDARD_COL_NAMES.PRODUCTID)
          .distinct
    }
  }

  override def doTransformations(): Unit = {
    // The random ten-character suffix keeps runs from sharing a directory, and the delete clears
    // anything already at that path.
    tempDir = s"/tmp/plp/${Random.alphanumeric.take(10).mkString}"
    HdfsUtils.delete(s"$tempDir")

    var allUsers = users
      .select(USERID, "uuid")
      .distinct()
    // allUsers is written out and its reference dropped while the heavy joins run, then reread
    // from the same path near the end.
    DFToParquet.putDF(s"$tempDir/allUsers", allUsers)
    allUsers = null
    System.gc()
    val usersCandidateForClustering = users
      .where(col("NumDistinctOrders") >= lit(ordersThreshold))
      .select(USERID, "uuid")
      .distinct()

    // The inner join keeps only purchases by users whose NumDistinctOrders reaches
    // ordersThreshold.
    interactionsDB = usersCandidateForClustering
      .select(USERID)
      .distinct()
      .join(interactionsDB, Seq(USERID), "inner")

    //create user-item matrix
    var userItemDF = interactionsDB.withColumnRenamed(USERID, "U1")
      .join(interactionsDB.withColumnRenamed(USERID, "U2"), Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")
    // The self-join on productid gives one row per product two users both bought, including each
    // user paired with itself. It is written and reread so both aggregations start from stored
    // data instead of recomputing the join.
    DFToParquet.putDF(s"$tempDir/userItemDF", userItemDF)
    userItemDF = ParquetToDF.getDF(s"$tempDir/userItemDF")

    var commonItemsDF = userItemDF.groupBy("U1", "U2")
      .agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).alias("numCommonDistinctProductsPurchased"))
    DFToParquet.putDF(s"$tempDir/commonItemsDF", commonItemsDF)
    interactionsDB = null
    System.gc()
    // Because every user is paired with itself on each of their products, grouping by U1 alone
    // still counts that user's full distinct product set.
    var totalItemsDF = userItemDF.groupBy("U1").agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID)
      .alias("totalDistinctProductsPurchased"))
    DFToParquet.putDF(s"$tempDir/totalItemsDF", totalItemsDF)

    //calculate user-user similarity
    totalItemsDF = ParquetToDF.getDF(s"$tempDir/totalItemsDF")
    commonItemsDF = ParquetToDF.getDF(s"$tempDir/commonItemsDF")
    // Jaccard similarity: {a,b,c} against {b,c,d} gives 2/(3+3-2) = 0.5. Keeping U1 < U2 leaves
    // one row per unordered pair and removes self-pairs. The casts give the Long ids the
    // clustering step takes.
    var similarityDF = commonItemsDF
      .join(totalItemsDF, Seq("U1"), "inner")
      .withColumnRenamed("totalDistinctProductsPurchased", "totalDistinctProductsPurchasedByU1")
      .join(totalItemsDF.withColumnRenamed("U1", "U2")
        .withColumnRenamed("totalDistinctProductsPurchased", "totalDistinctProductsPurchasedByU2"), Seq("U2"), "inner")
      .withColumn("similarity", col("numCommonDistinctProductsPurchased") / (col("totalDistinctProductsPurchasedByU1") + col("totalDistinctProductsPurchasedByU2") - col("numCommonDistinctProductsPurchased")))
      .withColumn("U1", col("U1").cast(LongType))
      .withColumn("U2", col("U2").cast(LongType))
      .where(col("U1") < col("U2"))
      .select("U1", "U2", "similarity")
      .distinct()
      .where(col("U1") =!= col("U2"))

    //consider only those users for clustering whose average similarity falls in a high enough bucket
    val similarityAnalysisDF = similarityDF.select("U1", "similarity")
      .union(similarityDF.select(col("U2").as("U1"), col("similarity")))
      .groupBy("U1").agg(avg("similarity").as("avgSimilarity"))
    // A user's average covers pairs where they appear on either side, hence the union. The splits
    // make ten buckets (0 to 9) of width 0.1, with exactly 1.0 in bucket 9. The default threshold
    // 3 keeps an average of 0.35 (bucket 3) and drops 0.29 (bucket 2).
    val splits = Array(0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0)
    val bucketizer = new Bucketizer()
      .setInputCol("avgSimilarity")
      .setOutputCol("avgSimilarityBucket")
      .setSplits(splits)
    val filteredUsers = bucketizer.transform(similarityAnalysisDF)
      .where(col("avgSimilarityBucket") >= lit(similarityBucketThreshold))
      .select("U1").distinct()
    // Joining on both U1 and U2 keeps only pairs whose two endpoints passed, so no edge reaches a
    // dropped user.
    similarityDF = filteredUsers
      .join(similarityDF, Seq("U1"), "inner")
      .join(filteredUsers.withColumnRenamed("U1", "U2"), Seq("U2"), "inner")

    DFToParquet.putDF(s"$tempDir/similarityDF", similarityDF)
    userItemDF = null
    totalItemsDF = null
    commonItemsDF = null
    System.gc()
    // Load and parse the data
    val spark = SparkConfig.getSparkSession
    similarityDF = ParquetToDF.getDF(s"$tempDir/similarityDF")
    // The RDD holds (source id, destination id, similarity) triples. It is cached because the
    // model makes repeated passes over it.
    val similarityRDD = similarityDF.rdd.map(row => (row.getAs[Long]("U1"), row.getAs[Long]("U2"), row.getAs[Double]("similarity"))).cache()

    // "degree" initialization starts from vertex degrees rather than a random vector; k and
    // maxIterations come from the arguments.
    val model = new PowerIterationClustering()
      .setK(numberOfClusters)
      .setMaxIterations(numberOfIterations)
      .setInitializationMode("degree")

    val prediction = model.run(similarityRDD)
    HdfsUtils.delete(s"$tempDir/modelOutput")
    // The saved model data is Parquet under data/ with id and cluster columns. The id is cast back
    // to string to match userid, and the 0-based cluster is shifted to start at 1.
    prediction.save(spark.sparkContext, s"$tempDir/modelOutput")
    val userClustersAsPerModel = ParquetToDF.getDF(s"$tempDir/modelOutput/data")
      .withColumn(STANDARD_COL_NAMES.USERID, col("id").cast(StringType))
      .withColumn("adjustedClusterNumber", col("cluster") + lit(1))

    // row_number over a window ordered by descending average gives the highest-priced cluster rank
    // 1. The window has no partition, which is workable here because there is one row per cluster.
    val avgUserPreferredPricePointPerCluster =
      userClustersAsPerModel
        .join(users.select(STANDARD_COL_NAMES.USERID, "userPreferredPricePoint"), Seq(STANDARD_COL_NAMES.USERID), "inner")
        .groupBy("adjustedClusterNumber")
        .agg(avg("userPreferredPricePoint").alias("avgUserPreferredPricePoint"))
        .withColumn("clusterRankAsPerAvgUserPreferredPricePoint", row_number().over(Window.orderBy(desc("avgUserPreferredPricePoint"))))

    allUsers = ParquetToDF.getDF(s"$tempDir/allUsers")
    // Starts from all users, not only order-threshold candidates, and removes those the model
    // placed; this covers users below ordersThreshold and those dropped by the similarity bucket.
    // The inner join then attaches the price point.
    val allNotAssignedUsers = allUsers
      .join(userClustersAsPerModel.select(STANDARD_COL_NAMES.USERID).distinct(), Seq(STANDARD_COL_NAMES.USERID), "left_anti")
      .join(users.select(STANDARD_COL_NAMES.USERID, "userPreferredPricePoint"), Seq(STANDARD_COL_NAMES.USERID), "inner")

    //note: There might be some users for whom all feature values are null.
    // So, such users are assigned a separate cluster, namely "cluster0".
    val allNotAssignedUsersWithNullFeatureValue = allNotAssignedUsers
      .where(col("userPreferredPricePoint").isNull) //userPreferredPricePoint is null for all
      .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      .withColumn("clusterFeatures", lit("-"))
      .withColumn("Algorithm", lit(clusteringAlgoName))
      .select(col("userid"), col("clusterFeatures"), col("clusterid"), col("uuid"), col("Algorithm"))

    //note: Users not assigned by the model but with a known price point
    // are bucketed with QuantileDiscretizer’s Equal Frequency Discretization Method.
    val allNotAssignedUsersWithNonNullFeatureValue = allNotAssignedUsers
      .where(col("userPreferredPricePoint").isNotNull)

    // Quantile bucket 0 holds the lowest price points, so it gets rank numberOfClusters, matching
    // the model clusters, where rank 1 is the highest average price point.
    // Few distinct prices can yield fewer than numberOfClusters buckets.
    val discretizer = new QuantileDiscretizer()
      .setInputCol("userPreferredPricePoint")
      .setOutputCol("userPreferredPricePointQuantile")

    // With a single cluster every such user gets rank 1, since the discretizer needs at least two buckets.
    val allNotAssignedUsersWithNonNullFeatureValueQuantized =
      if (numberOfClusters > 1)
        discretizer.setNumBuckets(numberOfClusters).fit(allNotAssignedUsersWithNonNullFeatureValue).transform(allNotAssignedUsersWithNonNullFeatureValue)
          .withColumn("clusterRankAsPerAvgUserPreferredPricePoint", (lit(numberOfClusters) - col("userPreferredPricePointQuantile")).cast(IntegerType))
      else
        allNotAssignedUsersWithNonNullFeatureValue
          .withColumn("clusterRankAsPerAvgUserPreferredPricePoint", lit(1))

    // Model users take their cluster's rank and the others take their quantile rank; both become
    // "cluster<rank>". uuid is attached by a left join, so users without one keep a null uuid.
    val allAssignedUserClusters = userClustersAsPerModel
      .select(STANDARD_COL_NAMES.USERID, "adjustedClusterNumber")
      .join(avgUserPreferredPricePointPerCluster.select("adjustedClusterNumber", "clusterRankAsPerAvgUserPreferredPricePoint"), Seq("adjustedClusterNumber"), "inner")
      .select(STANDARD_COL_NAMES.USERID, "clusterRankAsPerAvgUserPreferredPricePoint")
      .union(allNotAssignedUsersWithNonNullFeatureValueQuantized.select(STANDARD_COL_NAMES.USERID, "clusterRankAsPerAvgUserPreferredPricePoint"))
      .withColumn(STANDARD_COL_NAMES.CLUSTERID, concat(lit("cluster"), col("clusterRankAsPerAvgUserPreferredPricePoint").cast(StringType))) //use "clusterRankAsPerAvgUserPreferredPricePoint" as the cluster ID
      .withColumn("clusterFeatures", lit("-"))
      .withColumn("Algorithm", lit(clusteringAlgoName))
      .join(users.select(STANDARD_COL_NAMES.USERID, "uuid"), Seq(STANDARD_COL_NAMES.USERID), "left")
      .select(col("userid"), col("clusterFeatures"), col("clusterid"), col("uuid"), col("Algorithm"))

    // The union matches columns by position, which works because both sides select the same five
    // columns in the same order.
    userClusters = allAssignedUserClusters.union(allNotAssignedUsersWithNullFeatureValue)

    userClusterDescription = userClusters.groupBy(col("clusterid"), col("clusterFeatures"))
      .agg(countDistinct("userid").as("userCount"))
      .sort(desc("userCount"))

    val myWindow = Window.orderBy(desc("userCount"))
    // rn numbers the clusters 1, 2, … by descending user count; ties get an arbitrary order.
    userClusterDescription = userClusterDescription.withColumn("rn", row_number().over(myWindow))
  }

  override def save(): Unit = {
    // Outputs go under outputBaseDirPath/segmentationFiles/<clusteringAlgoName>/. stripSuffix
    // keeps a trailing slash from doubling.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/$UserClusterMapping", userClusters)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/userClustersDescription", userClusterDescription)
    // When the base path is not the fixed processed directory, only the user-to-cluster mapping is
    // also copied there; the description is not.
    if (taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/retailer/processed") {
      HdfsUtils.copy(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/$UserClusterMapping", s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/$UserClusterMapping")
    }
    // The temp directory is deleted only after both outputs are written, because the results were
    // built from the files read back from it.
    HdfsUtils.delete(s"$tempDir")
  }
}
