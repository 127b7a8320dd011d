/*
 * Segments shoppers for PLP ranking by clustering a bipartite graph of users and the products they
 * bought, then ordering the clusters by average preferred price point. The methods share state
 * through the object's vars, so they must run in this order: setArguments fixes the date window
 * and parameters, load reads user info and checkout rows, doTransformations builds segments, and
 * save writes them. Users not in the graph are placed by price quantile, or in cluster0 when they
 * have no price point. Scratch data under a random temp directory is reread along the way and
 * removed in save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.{DB_PRODUCT_INTERACTIONS_PATH, STANDARD_COL_NAMES, USER_INFO_PATH, UserClusterMapping}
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

object GeneratePurchasedItemsSimilarityBasedUserSegmentsV2 extends ArgumentsSetterUtils with BaseBlocksRevised {

  // DataFrames
  var userClusters: DataFrame = _
  /**
   * Per clusterid count of distinct users, with rn numbering clusters from the largest down.
   */
  var userClusterDescription: DataFrame = _
  var uuidMap: DataFrame = _
  var users: DataFrame = _
  var interactionsDB: DataFrame = _
  /**
   * Graph cluster of each purchased product, holding both numericalProductid and the original
   * product id.
   */
  var productClusterMapping: DataFrame = _

  // params
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var dateWhenPLPRankingIsShown: String = ""
  var startDate: String = ""
  var clusteringAlgoName = ""
  var tempDir = ""

  /**
   * Serves as k for the graph clustering and as the price-quantile bucket count, so every non-zero
   * rank falls in 1..numberOfClusters.
   */
  var numberOfClusters: Int = _
  var numberOfIterations: Int = _
  /**
   * Minimum NumDistinctOrders a user needs to enter the purchase graph; other users are placed by
   * price point or put in cluster0.
   */
  var ordersThreshold: Int = _
  var numberOfDays: Int = _
  var similarityBucketThreshold: Int = _
  /**
   * When true, the interaction window also includes the day the ranking is shown.
   */
  var isCheatRun: Boolean = _

  override def setArguments(): Unit = {

    numberOfClusters = setArgument("numberOfClusters", 1, gtEq(1.0))
    numberOfIterations = setArgument("numberOfIterations", 20, gtEq(1.0))
    numberOfDays = setArgument("numberOfDays", 180, gtEq(0.0))
    isCheatRun = setArgument("isCheatRun", false)
    oneDayBeforePLPRankingIsShownDate = setArgument(
      "testDate",
      HdfsUtils.getObject(HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    )

    // Both dates are derived from testDate in yyyy-MM-dd; with numberOfDays 180, startDate is 180
    // days before testDate.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    startDate = DateTimeUtil.getOldDateFromHere(numberOfDays, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")

    ordersThreshold = setArgument("ordersThreshold", 1, gtEq(1.0))
    similarityBucketThreshold = setArgument("similarityBucketThreshold", 3, gtEq(0.0))
    // The default name encodes the parameters, e.g. 5 clusters, 20 iterations, threshold 1, 180
    // days and bucket threshold 3 give UIClustering_5C_20I_1OT_180D_3DT.
    clusteringAlgoName = setArgument(
      "clusteringAlgoName",
      s"UIClustering_${numberOfClusters}C_${numberOfIterations}I_${ordersThreshold}OT_${numberOfDays}D_${similarityBucketThreshold}DT"
    )
  }

  override def load(): Unit = {

    users = ParquetToDF.getDF(USER_INFO_PATH)
    // Both branches keep new checkout rows with non-null user, product and date on or after
    // startDate, and cast quantity to double; only the upper date bound differs.
    interactionsDB = if (isCheatRun) {
      ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(
          col(STANDARD_COL_NAMES.USERID).isNotNull &&
            col(STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
            col(STANDARD_COL_NAMES.DATE).isNotNull &&
            col(STANDARD_COL_NAMES.DATE) <= dateWhenPLPRankingIsShown &&
            col(STANDARD_COL_NAMES.DATE) >= startDate &&
            lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" &&
            col("purchase") === "New"
        ).select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, "quantity")
        .withColumn("quantity", col("quantity").cast(DoubleType))
    } else {
      ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
        .filter(
          col(STANDARD_COL_NAMES.USERID).isNotNull &&
            col(STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
            col(STANDARD_COL_NAMES.DATE).isNotNull &&
            col(STANDARD_COL_NAMES.DATE) <= oneDayBeforePLPRankingIsShownDate &&
            col(STANDARD_COL_NAMES.DATE) >= startDate &&
            lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" &&
            col("purchase") === "New"
        ).select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID, "quantity")
        .withColumn("quantity", col("quantity").cast(DoubleType))
    }

  }

  override def doTransformations(): Unit = {

    // A random 10-character name gives each run its own scratch path; the delete below clears
    // anything already there.
    tempDir = s"/tmp/plp/" + Random.alphanumeric.take(10).mkString

    HdfsUtils.delete(s"${tempDir}")

    val allUsers = users.select(STANDARD_COL_NAMES.USERID, "uuid").distinct()
    // Written out now and reread further down to find users the graph left unassigned.
    DFToParquet.putDF(s"${tempDir}/allUsers", allUsers)

    val usersCandidateForClustering = users
      .where(col("NumDistinctOrders") >= lit(ordersThreshold))
      .select(STANDARD_COL_NAMES.USERID, "uuid").distinct()

    // The inner join drops the purchases of users below ordersThreshold, so only candidates become
    // graph vertices.
    interactionsDB = usersCandidateForClustering.select(STANDARD_COL_NAMES.USERID).distinct()
      .join(interactionsDB, Seq(STANDARD_COL_NAMES.USERID), "inner")

    val userProductInteractions = interactionsDB
      .groupBy(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID)
      .agg(sum(col("quantity")).alias("quantity"))

    val totalItemsDF = userProductInteractions
      .groupBy(STANDARD_COL_NAMES.USERID)
      .agg(sum(col("quantity")).alias("totalQuantity"))

    // Edge weight is the product's share of the user's purchased quantity, e.g. 2 of A and 3 of B
    // give 0.4 and 0.6.
    val userProductPurchaseProbability = userProductInteractions
      .join(totalItemsDF, Seq(STANDARD_COL_NAMES.USERID), "left")
      .withColumn("purchaseProbability", col("quantity") / col("totalQuantity"))

    // The window has no partition, so products are numbered 1..N in productid order across the
    // whole dataset.
    val numericalProductidDF = interactionsDB
      .select(STANDARD_COL_NAMES.PRODUCTID).distinct()
      .withColumn("numericalProductid",
        row_number().over(Window.orderBy(STANDARD_COL_NAMES.PRODUCTID))
      )

    val maxNumericalProductid = numericalProductidDF
      .groupBy()
      .agg(max("numericalProductid"))
      .head
      .getInt(0)

    // User ids are cast to Long and shifted by N so they never collide with product ids; with N =
    // 500, user 42 becomes vertex 542, and any vertex id up to N is a product.
    var similarityDF = userProductPurchaseProbability
      .withColumn("similarity", col("purchaseProbability"))
      .join(numericalProductidDF, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .withColumn(STANDARD_COL_NAMES.USERID, col(STANDARD_COL_NAMES.USERID).cast(LongType) + lit(maxNumericalProductid.toLong))
      .withColumn("numericalProductid", col("numericalProductid").cast(LongType))
      .select(STANDARD_COL_NAMES.USERID, "numericalProductid", "similarity")

    DFToParquet.putDF(s"${tempDir}/similarityDF", similarityDF)

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Rereading the stored rows means the RDD below is built from files rather than by recomputing
    // the joins and window.
    similarityDF = ParquetToDF.getDF(s"${tempDir}/similarityDF")

    // Each (user vertex, product vertex, weight) triple is an edge of PIC's affinity graph; it is
    // cached because PIC passes over it on every iteration.
    val similarityRDD = similarityDF.rdd.map {
      row =>
        (row.getAs[Long](STANDARD_COL_NAMES.USERID),
          row.getAs[Long]("numericalProductid"),
          row.getAs[Double]("similarity")
        )
    }.cache()

    val model = new PowerIterationClustering()
      .setK(numberOfClusters)
      .setMaxIterations(numberOfIterations)
      .setInitializationMode("degree")
      .run(similarityRDD)

    // Clears the path so the model writes into an empty location.
    HdfsUtils.delete(s"${tempDir}/modelOutput")

    model.save(spark.sparkContext, s"${tempDir}/modelOutput")

    // Reads the model's saved data, one row per vertex with id and cluster; adding 1 numbers the
    // graph clusters 1..k.
    val modelOutputDF = ParquetToDF.getDF(s"${tempDir}/modelOutput/data").withColumn("adjustedClusterNumber", col("cluster") + lit(1))

    productClusterMapping = modelOutputDF
      .where(col("id") <= lit(maxNumericalProductid))
      .withColumnRenamed("id", "numericalProductid")
      .join(numericalProductidDF, Seq("numericalProductid"))

    // Undoes the offset, e.g. vertex 542 becomes userid "42", and turns it back into a string for
    // joins with users.
    val userClustersAsPerModel = modelOutputDF
      .where(col("id") > lit(maxNumericalProductid))
      .withColumn(STANDARD_COL_NAMES.USERID, (col("id") - lit(maxNumericalProductid.toLong)).cast(StringType))

    // Rank 1 goes to the cluster with the highest average price; averages 900, 400 and 150 give
    // ranks 1, 2 and 3. Clusters whose users all lack a price have a null average and sort last.
    val avgUserPreferredPricePointPerCluster = userClustersAsPerModel
      .join(users.select(STANDARD_COL_NAMES.USERID, "userPreferredPricePoint"),
        Seq(STANDARD_COL_NAMES.USERID), "inner")
      .groupBy("adjustedClusterNumber")
      .agg(avg("userPreferredPricePoint").alias("avgUserPreferredPricePoint"))
      .withColumn("clusterRankAsPerAvgUserPreferredPricePoint",
        row_number().over(Window.orderBy(desc("avgUserPreferredPricePoint")))
      )

    //Cluster Assignment For Null Features Users
    val allUsersReloaded = ParquetToDF.getDF(s"${tempDir}/allUsers")

    // Users in user info who got no graph cluster, either below the order threshold or without
    // qualifying purchases, along with their price point.
    val allNotAssignedUsers = allUsersReloaded
      .join(userClustersAsPerModel.select(STANDARD_COL_NAMES.USERID).distinct(),
        Seq(STANDARD_COL_NAMES.USERID), "left_anti"
      ).join(users.select(STANDARD_COL_NAMES.USERID, "userPreferredPricePoint"),
      Seq(STANDARD_COL_NAMES.USERID), "inner"
    )

    // Users without a price point cannot be ranked, so they all go to cluster0.
    val allNotAssignedUsersWithNullFeatureValue = allNotAssignedUsers
      .where(col("userPreferredPricePoint").isNull)
      .withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      .withColumn("clusterFeatures", lit("-"))
      .withColumn("Algorithm", lit(clusteringAlgoName))
      .select(col("userid"), col("clusterFeatures"), col("clusterid"), col("uuid"), col("Algorithm"))

    // Cluster Assignment For Non-Null Features Users

    val allNotAssignedUsersWithNonNullFeatureValue = allNotAssignedUsers.where(col("userPreferredPricePoint").isNotNull)

    val discretizer = new QuantileDiscretizer()
      .setInputCol("userPreferredPricePoint")
      .setOutputCol("userPreferredPricePointQuantile")

    // Bucket 0 (lowest price) becomes rank numberOfClusters, so these ranks share the
    // 1..numberOfClusters range and the highest-price-first order with the graph clusters. With a
    // single cluster every such user gets rank 1, since the discretizer needs at least two buckets.
    val allNotAssignedUsersWithNonNullFeatureValueQuantized = if (numberOfClusters > 1) discretizer.setNumBuckets(numberOfClusters).fit(
      allNotAssignedUsersWithNonNullFeatureValue
    ).transform(allNotAssignedUsersWithNonNullFeatureValue)
      .withColumn("clusterRankAsPerAvgUserPreferredPricePoint",
        (lit(numberOfClusters) - col("userPreferredPricePointQuantile")).cast(IntegerType)
      ) else allNotAssignedUsersWithNonNullFeatureValue.withColumn("clusterRankAsPerAvgUserPreferredPricePoint", lit(1))

    // Graph users take their cluster's price rank and are combined with the quantile-ranked users,
    // so rank 2 becomes "cluster2". Union matches columns by position, so both sides must select
    // the same column order.
    val allAssignedUserClusters = userClustersAsPerModel
      .select(STANDARD_COL_NAMES.USERID, "adjustedClusterNumber")
      .join(avgUserPreferredPricePointPerCluster
        .select("adjustedClusterNumber", "clusterRankAsPerAvgUserPreferredPricePoint"),
        Seq("adjustedClusterNumber"), "inner"
      ).select(STANDARD_COL_NAMES.USERID, "clusterRankAsPerAvgUserPreferredPricePoint")
      .union(allNotAssignedUsersWithNonNullFeatureValueQuantized
        .select(STANDARD_COL_NAMES.USERID, "clusterRankAsPerAvgUserPreferredPricePoint"))
      .withColumn(STANDARD_COL_NAMES.CLUSTERID, concat(lit("cluster"),
        col("clusterRankAsPerAvgUserPreferredPricePoint").cast(StringType))
      )
      .withColumn("clusterFeatures", lit("-"))
      .withColumn("Algorithm", lit(clusteringAlgoName))
      .join(users.select(STANDARD_COL_NAMES.USERID, "uuid"), Seq(STANDARD_COL_NAMES.USERID), "left")
      .select(col("userid"), col("clusterFeatures"), col("clusterid"), col("uuid"), col("Algorithm"))

    //Union of cluster Assignment For Null/Non-Null Features Users
    userClusters = allAssignedUserClusters.union(allNotAssignedUsersWithNullFeatureValue)

    // userCount counts distinct users, so repeated rows for a user count once per cluster.
    userClusterDescription = userClusters
      .groupBy(col("clusterid"), col("clusterFeatures"))
      .agg(countDistinct("userid").as("userCount"))
      .sort(desc("userCount"))

    val myWindow = Window.orderBy(desc("userCount"))

    // rn 1 is the largest cluster; row_number breaks ties between equal counts arbitrarily.
    userClusterDescription = userClusterDescription.withColumn("rn", row_number().over(myWindow))

  }
  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/${UserClusterMapping}", userClusters)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/productClusters", productClusterMapping)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/userClustersDescription", userClusterDescription)
    // When output goes to another base directory, the user mapping is also copied to the fixed
    // processed location.
    if (taskConfigs.outputBaseDirPath.stripSuffix("/") != "/data/ecomm/retailer/processed") HdfsUtils.copy(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/${UserClusterMapping}", s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/${UserClusterMapping}")
    // Deleted last because the saved frames are lazily derived from files in tempDir, so deleting
    // earlier would remove their inputs.
    HdfsUtils.delete(s"${tempDir}")
  }
}
