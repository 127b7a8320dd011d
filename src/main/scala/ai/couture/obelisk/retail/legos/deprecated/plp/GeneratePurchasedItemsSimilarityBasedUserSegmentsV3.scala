/*
 * Builds user segments from recent checkout purchases. load reads users, checkout interactions in
 * a date window and the product-to-brick-to-l2-to-l1 hierarchy. doTransformations turns these into
 * one weighted graph with user, product and hierarchy vertices in separate numeric id ranges, and
 * clusters it with power iteration clustering. Users it does not place are bucketed by
 * userPreferredPricePoint. save writes the user, product and description tables. setArguments must
 * run first, because load filters on its dates and every stage shares the object's fields and the
 * random temp directory.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.{BaseBlocksRevised, HyperParams}
import org.apache.spark.ml.feature.QuantileDiscretizer
import org.apache.spark.mllib.clustering.PowerIterationClustering
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, StringType}

import scala.util.Random

/**
  * This job generates user segments by power iteration clustering over a graph
  * of users, their purchased products and the product hierarchy (brick, l2, l1).
  * Users left out by the model are bucketed by their preferred price point.
  **/
object GeneratePurchasedItemsSimilarityBasedUserSegmentsV3 extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Results of doTransformations that save writes out; the inputs below are filled by load, and
   * interactionsDB is later replaced by its per-user filtered copy.
   */
  var userClusters: DataFrame = _
  var userClusterDescription: DataFrame = _
  var uuidMap: DataFrame = _
  var users: DataFrame = _
  var interactionsDB: DataFrame = _
  var productClusterMapping: DataFrame = _
  var productAttributes: DataFrame = _
  var brickDetails: DataFrame = _
  /**
   * All three dates are yyyy-MM-dd strings. testDate is the anchor, the ranking date is one day
   * after it, and startDate is numberOfDays before it.
   */
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var dateWhenPLPRankingIsShown: String = ""
  var startDate: String = ""
  var clusteringAlgoName: String = ""
  var tempDir: String = ""
  /**
   * numberOfClusters is both the K given to the clustering model and the number of price buckets
   * for users the model leaves out.
   */
  var numberOfClusters: Int = _
  var numberOfIterations: Int = _
  var ordersThreshold: Int = _
  var numberOfDays: Int = _
  var similarityBucketThreshold: Int = _
  var isCheatRun: Boolean = _

  override def setArguments(): Unit = {
    numberOfClusters = setArgument("numberOfClusters", 1, gtEq(1))
    numberOfIterations = setArgument("numberOfIterations", 20, gtEq(1))
    numberOfDays = setArgument("numberOfDays", 180, gtEq(0))
    isCheatRun = setArgument("isCheatRun", false)
    // With no testDate argument, the anchor date is whatever object HdfsUtils.getObject returns
    // for the init constant, turned into a string.
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    startDate = DateTimeUtil.getOldDateFromHere(numberOfDays, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    ordersThreshold = setArgument("ordersThreshold", 1, gtEq(1))
    similarityBucketThreshold = setArgument("similarityBucketThreshold", 3, gtEq(0))

    // The default name records the parameters, so defaults give UIClustering_1C_20I_1OT_180D_3DT.
    // This name is also the output subfolder in save.
    clusteringAlgoName = setArgument("clusteringAlgoName", s"UIClustering_${numberOfClusters}C_${numberOfIterations}I_${ordersThreshold}OT_${numberOfDays}D_${similarityBucketThreshold}DT")
  }

  /**
   * Loads raw inputs only. The interaction window depends on isCheatRun, so setArguments must have
   * run before this.
   */
  override def load(): Unit = {
    users = ParquetToDF.getDF(Constants.USER_INFO_PATH)
    // Both branches keep checkout events (case-insensitive) with non-null user, product and date,
    // from startDate inclusive. A cheat run also keeps events from the ranking day itself, one day
    // later than the normal upper bound.
    interactionsDB = if (isCheatRun) {
      ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.DATE).isNotNull
          && col(Constants.STANDARD_COL_NAMES.DATE) <= dateWhenPLPRankingIsShown
          && col(Constants.STANDARD_COL_NAMES.DATE) >= startDate
          && lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout")
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "quantity")
        .withColumn("quantity", col("quantity").cast(DoubleType))
    } else {
      ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
        .filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
          && col(Constants.STANDARD_COL_NAMES.DATE).isNotNull
          && col(Constants.STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate
          && col(Constants.STANDARD_COL_NAMES.DATE) >= startDate
          && lower(col(Constants.STANDARD_COL_NAMES.EVENT)) === "checkout")
        .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, "quantity")
        .withColumn("quantity", col("quantity").cast(DoubleType))
    }

    // Renames the product columns to the standard names and keeps distinct product/brick pairs, so
    // a product listed once per brick adds only one edge per brick.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID).distinct()

    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
      .select(col("l1code"), col("l2code"), col("similargrouplevel").as(Constants.STANDARD_COL_NAMES.BRICKID))
  }

  override def doTransformations(): Unit = {

    // A random 10-character folder keeps concurrent runs apart. It is cleared first in case the
    // name exists already, and save deletes it at the end.
    tempDir = "/tmp/plp/" + Random.alphanumeric.take(10).mkString
    HdfsUtils.delete(s"$tempDir")

    // Only products that were purchased and that resolve through both joins to a brick and its
    // l1/l2 codes become vertices. Purchases of other products are dropped later by the inner join
    // into similarityDF.
    var allPurchasedProductsNumericalMappingDF = interactionsDB.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()
      .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID))
      .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID))
      .withColumn("numericalL1Code", col(Constants.STANDARD_COL_NAMES.L1CODE).cast(LongType))
      .withColumn("numericalL2Code", col(Constants.STANDARD_COL_NAMES.L2CODE).cast(LongType))
      .withColumn("numericalBrickId", col(Constants.STANDARD_COL_NAMES.BRICKID).cast(LongType))

    // Brick ids keep their own numeric values as vertex ids. Product ids start above the largest
    // brick id, so with a max brick id of 5000 and 300 products, products become 5001 to 5300.
    val maxNumericalBrickId = allPurchasedProductsNumericalMappingDF
      .select("numericalBrickId").distinct()
      .agg(max("numericalBrickId"))
      .head()
      .getLong(0)

    // product vertex ids start right after the largest brick id
    allPurchasedProductsNumericalMappingDF = allPurchasedProductsNumericalMappingDF.withColumn("numericalProductid", row_number()
      .over(Window.orderBy(Constants.STANDARD_COL_NAMES.PRODUCTID)).cast(LongType) + lit(maxNumericalBrickId))

    // Users get vertex ids above this maximum, and the model output is split back into products
    // and users by comparing against these bounds.
    val maxNumericalProductid = allPurchasedProductsNumericalMappingDF
      .select("numericalProductid").distinct()
      .agg(max("numericalProductid"))
      .head()
      .getLong(0)

    val minNumericalProductid = allPurchasedProductsNumericalMappingDF
      .select("numericalProductid").distinct()
      .agg(min("numericalProductid"))
      .head()
      .getLong(0)

    // hierarchy edges product -> brick -> l2 -> l1, each with similarity 1.0
    val productBrickSimilarityDF = allPurchasedProductsNumericalMappingDF.select("numericalProductid", "numericalBrickId").distinct()
      .withColumnRenamed("numericalProductid", "SourceVertexId")
      .withColumnRenamed("numericalBrickId", "DestinationVertexId")
      .withColumn("similarity", lit(1.0))

    // Hierarchy edges are deduplicated so that each brick-l2 and l2-l1 link appears once with
    // weight 1.0.
    val brickL2SimilarityDF = allPurchasedProductsNumericalMappingDF.select("numericalBrickId", "numericalL2Code").distinct()
      .withColumnRenamed("numericalBrickId", "SourceVertexId")
      .withColumnRenamed("numericalL2Code", "DestinationVertexId")
      .withColumn("similarity", lit(1.0))

    val l2L1SimilarityDF = allPurchasedProductsNumericalMappingDF.select("numericalL2Code", "numericalL1Code").distinct()
      .withColumnRenamed("numericalL2Code", "SourceVertexId")
      .withColumnRenamed("numericalL1Code", "DestinationVertexId")
      .withColumn("similarity", lit(1.0))

    var allUsers = users.select(Constants.STANDARD_COL_NAMES.USERID, "uuid").distinct()

    // Written to the temp folder and read back at the end of doTransformations, so the final joins
    // start from the stored file.
    DFToParquet.putDF(s"$tempDir/allUsers", allUsers)

    //taking only users who have at least the given number of orders
    val usersCandidateForClustering = users.where(col("NumDistinctOrders") >= lit(ordersThreshold)).select(Constants.STANDARD_COL_NAMES.USERID, "uuid").distinct()
    // Replaces the loaded interactions with those of users meeting ordersThreshold on
    // NumDistinctOrders. Everyone else can only receive a price-based or cluster0 segment.
    interactionsDB = usersCandidateForClustering.select(Constants.STANDARD_COL_NAMES.USERID).distinct().join(interactionsDB, Seq(Constants.STANDARD_COL_NAMES.USERID), "inner")

    //creating a weighted graph of users and products
    val userProductInteractions = interactionsDB
      .groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .agg(sum(col("quantity")).alias("quantity"))

    // Per-user totals turn quantities into shares. A user with 3 of A and 1 of B gets edge weights
    // 0.75 and 0.25.
    val totalItemsDF = userProductInteractions
      .groupBy(Constants.STANDARD_COL_NAMES.USERID)
      .agg(sum(col("quantity")).alias("totalQuantity"))

    val userProductPurchaseProbability = userProductInteractions.join(totalItemsDF, Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .withColumn("purchaseProbability", col("quantity") / col("totalQuantity"))

    val numericalProductidDF = allPurchasedProductsNumericalMappingDF.select(Constants.STANDARD_COL_NAMES.PRODUCTID, "numericalProductid").distinct()

    // A user vertex is the numeric userid plus the product maximum, so userid 42 becomes 5342 when
    // the maximum is 5300. The union is positional, so every part must keep the column order
    // source, destination, similarity.
    var similarityDF = userProductPurchaseProbability.withColumn("similarity", col("purchaseProbability"))
      .join(numericalProductidDF, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
      .withColumn(Constants.STANDARD_COL_NAMES.USERID, col(Constants.STANDARD_COL_NAMES.USERID).cast(LongType) + lit(maxNumericalProductid))
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.USERID, "SourceVertexId")
      .withColumnRenamed("numericalProductid", "DestinationVertexId").select("SourceVertexId", "DestinationVertexId", "similarity")
      .union(productBrickSimilarityDF)
      .union(brickL2SimilarityDF)
      .union(l2L1SimilarityDF)
      
    // The graph is written to parquet and read back, so the cached RDD below is built from stored
    // rows.
    DFToParquet.putDF(s"$tempDir/similarityDF", similarityDF)

    val spark = SparkConfig.getSparkSession()
    similarityDF = ParquetToDF.getDF(s"$tempDir/similarityDF")
    val similarityRDD = similarityDF.rdd.map { row =>
      (row.getAs[Long]("SourceVertexId"), row.getAs[Long]("DestinationVertexId"), row.getAs[Double]("similarity"))
    }.cache()

    // Degree initialization seeds the power iteration from vertex degrees rather than randomly. K
    // and the iteration cap come from the arguments.
    val model = new PowerIterationClustering()
      .setK(numberOfClusters)
      .setMaxIterations(numberOfIterations)
      .setInitializationMode("degree")

    val prediction = model.run(similarityRDD)

    // The model's save fails when the target path exists, so any earlier output there is removed
    // first.
    HdfsUtils.delete(s"$tempDir/modelOutput")
    prediction.save(spark.sparkContext, s"$tempDir/modelOutput")

    // The saved model data holds one row per vertex id with a 0-based cluster. Adding 1 makes
    // model clusters 1-based.
    val modelOutputDF = ParquetToDF.getDF(s"$tempDir/modelOutput/data")
      .withColumn("adjustedClusterNumber", col("cluster") + lit(1))

    // product -> cluster mapping
    productClusterMapping = modelOutputDF.where(col("id") >= lit(minNumericalProductid) && col("id") <= lit(maxNumericalProductid))
      .withColumnRenamed("id", "numericalProductid")
      .join(numericalProductidDF, Seq("numericalProductid"))

    // user -> cluster mapping
    val userClustersAsPerModel = modelOutputDF.where(col("id") > lit(maxNumericalProductid)).withColumn(Constants.STANDARD_COL_NAMES.USERID, (col("id") - lit(maxNumericalProductid)).cast(StringType))

    // rank clusters by average user preferred price point, highest first
    val avgUserPreferredPricePointPerCluster = userClustersAsPerModel.join(users
      .select(Constants.STANDARD_COL_NAMES.USERID, "userPreferredPricePoint"), Seq(Constants.STANDARD_COL_NAMES.USERID), "inner")
      .groupBy("adjustedClusterNumber")
      .agg(avg("userPreferredPricePoint").alias("avgUserPreferredPricePoint"))
      .withColumn("clusterRankAsPerAvgUserPreferredPricePoint", row_number().over(Window.orderBy(desc("avgUserPreferredPricePoint"))))

    allUsers = ParquetToDF.getDF(s"$tempDir/allUsers")
    // The left anti join picks users the model did not assign: those below the order threshold or
    // without usable purchases. The inner join then keeps only those present in users.
    val allNotAssignedUsers = allUsers.join(userClustersAsPerModel.select(Constants.STANDARD_COL_NAMES.USERID).distinct(), Seq(Constants.STANDARD_COL_NAMES.USERID), "left_anti")
      .join(users.select(Constants.STANDARD_COL_NAMES.USERID, "userPreferredPricePoint"), Seq(Constants.STANDARD_COL_NAMES.USERID), "inner")

    // assign dummy cluster id to unassigned users without a price point
    val allNotAssignedUsersWithNullFeatureValue = allNotAssignedUsers.where(col("userPreferredPricePoint").isNull)
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      .withColumn("clusterFeatures", lit("-"))
      .withColumn("Algorithm", lit(clusteringAlgoName))
      .select(col("userid"), col("clusterFeatures"), col("clusterid"), col("uuid"), col("Algorithm"))

    // quantize price point to get clusters of users
    val allNotAssignedUsersWithNonNullFeatureValue = allNotAssignedUsers.where(col("userPreferredPricePoint").isNotNull)
    // Unassigned users are split into numberOfClusters quantile buckets. Bucket b (lowest price
    // first) becomes clusterid cluster(K-b), so these ids share the names cluster1 to clusterK and
    // the highest-price-first order with the model clusters; a single cluster needs no buckets.
    val discretizer = new QuantileDiscretizer()
      .setInputCol("userPreferredPricePoint")
      .setOutputCol("userPreferredPricePointQuantile")
    // For example, with K=4, quantile bucket 0 (lowest price) gives rank 4 and bucket 3 gives rank
    // 1, matching the model ranks where cluster1 is the most expensive.
    val allNotAssignedUsersWithNonNullFeatureValueQuantized = if (numberOfClusters > 1) discretizer.setNumBuckets(numberOfClusters).fit(allNotAssignedUsersWithNonNullFeatureValue).transform(allNotAssignedUsersWithNonNullFeatureValue)
      .withColumn("clusterRankAsPerAvgUserPreferredPricePoint", (lit(numberOfClusters) - col("userPreferredPricePointQuantile")).cast(IntegerType))
      else allNotAssignedUsersWithNonNullFeatureValue.withColumn("clusterRankAsPerAvgUserPreferredPricePoint", lit(1))

    // Model users and price-bucketed users are merged by rank into clusterN labels. The uuid is
    // attached by a left join on users, so a user without a uuid row still appears with a null
    // uuid.
    val allAssignedUserClusters = userClustersAsPerModel.select(Constants.STANDARD_COL_NAMES.USERID, "adjustedClusterNumber")
      .join(avgUserPreferredPricePointPerCluster.select("adjustedClusterNumber", "clusterRankAsPerAvgUserPreferredPricePoint"), Seq("adjustedClusterNumber"), "inner")
      .select(Constants.STANDARD_COL_NAMES.USERID, "clusterRankAsPerAvgUserPreferredPricePoint")
      .union(allNotAssignedUsersWithNonNullFeatureValueQuantized.select(Constants.STANDARD_COL_NAMES.USERID, "clusterRankAsPerAvgUserPreferredPricePoint"))
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, concat(lit("cluster"), col("clusterRankAsPerAvgUserPreferredPricePoint").cast(StringType)))
      .withColumn("clusterFeatures", lit("-"))
      .withColumn("Algorithm", lit(clusteringAlgoName))
      .join(users.select(Constants.STANDARD_COL_NAMES.USERID, "uuid"), Seq(Constants.STANDARD_COL_NAMES.USERID), "left")
      .select(col("userid"), col("clusterFeatures"), col("clusterid"), col("uuid"), col("Algorithm"))

    // Appends the cluster0 users. Both sides select the same five columns in the same order, which
    // the positional union requires.
    userClusters = allAssignedUserClusters.union(allNotAssignedUsersWithNullFeatureValue)

    // Counts distinct users per cluster label. rn numbers the labels from largest to smallest, and
    // ties get an arbitrary order.
    userClusterDescription = userClusters.groupBy(col("clusterid"), col("clusterFeatures")).agg(countDistinct("userid").as("userCount")).sort(desc("userCount"))
    val myWindow = Window.orderBy(desc("userCount"))
    userClusterDescription = userClusterDescription.withColumn("rn", row_number().over(myWindow))

  }

  /**
   * All three tables go under segmentationFiles/<clusteringAlgoName> in the configured output base
   * directory.
   */
  override def save(): Unit = {
    //user to cluster mapping
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}", userClusters)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/productClusters", productClusterMapping)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/userClustersDescription", userClusterDescription)

    // also copy the user to cluster mapping to the default processed location
    if (taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/shopco/processed") HdfsUtils.copy(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}", s"/data/ecomm/shopco/processed/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}")
    // The temp folder is removed only after every write, because the lazily built tables still
    // read the model output and allUsers files stored there.
    HdfsUtils.delete(s"$tempDir")
  }
}
