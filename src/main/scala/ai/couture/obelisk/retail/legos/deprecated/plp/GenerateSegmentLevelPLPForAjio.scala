/*
 * Builds a daily product listing ranking per user cluster and a matching user-to-cluster table,
 * then writes both under a folder named by the clustering algorithm and the display date.
 * Relevance scores from a semicolon-delimited CSV are ranked once globally and copied to two fixed
 * clusters. Optionally, rankings by actual revenue, quantity and distinct buyers from checkout
 * interactions are added, both globally and per cluster. State passes between steps through the
 * object's mutable fields, so setArguments must run before load, load before doTransformations,
 * and that before save. An earlier ranking and cluster mapping can be merged in before saving, and
 * the history folder of an earlier date is deleted.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

/**
 * Every DataFrame field below starts as null and is filled only by the step that assigns it, so
 * calling a step out of order reaches a null.
 */
object GenerateSegmentLevelPLPForAjio extends ArgumentsSetterUtils with BaseBlocksRevised{
  /**
   * The session is obtained once when the object is initialised; its implicits let the Seq of
   * cluster names become a DataFrame in doTransformations.
   */
  val spark = SparkConfig.getSparkSession()
  import spark.implicits._

  /**
   * 1. "Cluster" wise PLP: Trending products in a cluster on a particular date
   * 2. Use actual bookings amount, quantity and number of distinct users who
   * purchases a product in a day, within each cluster
   * **/

  var pathToRelevanceFile: String = _
  /**
   * The string "None" in this and the other path and name fields marks a value as not set; the
   * branch that chooses the user-cluster mapping compares against it.
   */
  var pathToUserClusterFile: String = _
  var clusteringAlgoName: String = _
  var timeStampSuffix: String = _
  var startTimeStamp: String = _
  var endTimeStamp: String = _
  var dateWhenPLPRankingIsShown: String = _
  var pathToPLPRankingToAppend: String = _
  var userClusterMappingAlgoName: String = _
  /**
   * interactionsDB holds the checkouts inside the timestamp window, while allActiveUsers spans
   * numDaysHistory days; relevanceDF and productAttributes feed the base ranking.
   */
  var interactionsDB, productAttributes, relevanceDF, plpRanking, allActiveUsers, userClusterMapping: DataFrame = _
  var actualRankingBookedRev, actualRankingQuantitySold, actualRankingDistinctUsers: DataFrame = _
  var numDaysHistory: Int = _
  /**
   * Both flags default to false, so without configuration only the relevance ranking and the
   * mapping are produced.
   */
  var appendPLPRanking, rankProductsByActualSales: Boolean = false

  /**
   * Method to set the Arguments/Parameters
   */
  override def setArguments(): Unit = {
    pathToRelevanceFile = setArgument(name="pathToRelevanceFile", default="None", args = taskConfigs)
    pathToUserClusterFile = setArgument(name="pathToUserClusterFile", default="None", args = taskConfigs)
    userClusterMappingAlgoName = setArgument(name="userClusterMappingAlgoName", default="None", args = taskConfigs)
    appendPLPRanking = setArgument(name="appendPLPRanking", default=false, args = taskConfigs)
    pathToPLPRankingToAppend = setArgument(name="pathToPLPRankingToAppend", default="None", args = taskConfigs)
    rankProductsByActualSales = setArgument(name="rankProductsByActualSales", default=false, args = taskConfigs)

    // This is read before the lines below because their defaults are built from it; if it is
    // unset, those defaults become strings such as "NoneT00:00:00".
    dateWhenPLPRankingIsShown = setArgument(name="dateWhenPLPRankingIsShown", default="None", args = taskConfigs)
    startTimeStamp = setArgument(name="startTimeStamp", default=dateWhenPLPRankingIsShown+"T00:00:00", args = taskConfigs)
    endTimeStamp = setArgument(name="endTimeStamp", default=dateWhenPLPRankingIsShown+"T23:59:59", args = taskConfigs)
    timeStampSuffix = setArgument(name="timeStampSuffix", default="T0", args = taskConfigs)
    // The default depends on dateWhenPLPRankingIsShown and timeStampSuffix, so both must be
    // assigned first; with date D and suffix T0 it is "AjioDT0". This name also becomes the output
    // folder.
    clusteringAlgoName = setArgument(name="clusteringAlgoName", default="Ajio"+dateWhenPLPRankingIsShown+timeStampSuffix, args = taskConfigs)
    numDaysHistory = setArgument(name="numDaysHistory", default=365, args = taskConfigs)
  }

  /**
   * Method to load the inputs
   */
  override def load(): Unit = {
    // Keeps only new-purchase checkout events with a non-null user, product and date whose
    // DateTime lies inclusively between the start and end timestamps; by default these bounds are
    // the first and last second of the display day.
    interactionsDB = ParquetToDF.getDF(path = DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull &&
        lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new" &&
        col("DateTime") >= lit(startTimeStamp) && col("DateTime") <= endTimeStamp)
      .select(PRODUCTID, USERID,QUANTITY,"booked_rev")

    relevanceDF = spark.read.format("csv").option("header","true").option("delimiter",";")
      .load(pathToRelevanceFile)

    // itemid and similargrouplevel are renamed to match the rest of the job. distinct removes
    // repeated pairs, but a product with several bricks keeps one row per brick, which multiplies
    // its rows in the later left joins.
    productAttributes = ParquetToDF.getDF(path = PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .select(PRODUCTID, BRICKID)
      .distinct()

    // Lower bound of the active-user window, derived by DateTimeUtil from numDaysHistory and the
    // display date, both in yyyy-MM-dd form.
    val startDate = DateTimeUtil.getOldDateFromHere(
      numDaysHistory,
      dateWhenPLPRankingIsShown,
      "yyyy-MM-dd",
      "yyyy-MM-dd"
    )

    // Applies the same checkout filter as interactionsDB, but over DATE from startDate through the
    // display date inclusive, and reduces the rows to distinct users. It is used only as the
    // fallback mapping when no user-cluster file is given.
    allActiveUsers = ParquetToDF.getDF(path = DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull &&
        lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new" &&
        col(DATE) >= lit(startDate) && col(DATE) <= dateWhenPLPRankingIsShown
      )
      .select(USERID)
      .distinct()
  }

  /**
   * Method to perform the transformations
   */
  override def doTransformations(): Unit = {
    /** PLP Ranking for clusters **/
    val clusterDF = Seq("cluster0","cluster1").toDF(CLUSTERID)

    // An empty partitionBy puts every row in one window, so the rank is global: totals 9, 5, 5
    // give ranks 1, 2, 3, with the order of the tie unspecified. The left join keeps products
    // without a brick (brickid null). The cross join with the two cluster names doubles each row,
    // giving one copy per cluster with the same rank.
    plpRanking =
      relevanceDF
        .select("id","total")
        .distinct()
        .withColumn("total", col("total").cast(DoubleType))
        .withColumn("productrank", row_number().over(Window.partitionBy().orderBy(desc("total"))))
        .withColumnRenamed("id","productid")
        .withColumnRenamed("total","prediction")
        .withColumn("Algorithm", lit(clusteringAlgoName))
        .join(productAttributes,Seq(PRODUCTID),"left")
        .crossJoin(broadcast(clusterDF))
        .select(PRODUCTID,BRICKID,"prediction","productrank",CLUSTERID,"Algorithm")

    // A file without an algorithm filter puts every listed user in cluster1. A file plus
    // userClusterMappingAlgoName keeps only rows of that algorithm, with their own cluster ids. No
    // file falls back to all active users in cluster1. Each result gets the job's algorithm name,
    // a "-" feature placeholder and a uuid copied from the user id.
    userClusterMapping =
      if(!pathToUserClusterFile.equals("None") && userClusterMappingAlgoName.equals("None")){
        ParquetToDF.getDF(pathToUserClusterFile)
          .select(USERID)
          .distinct()
          .withColumn("Algorithm",lit(clusteringAlgoName))
          .withColumn(CLUSTERID,lit("cluster1"))
          .withColumn("clusterFeatures",lit("-"))
          .withColumn("uuid",col(USERID))
      } else if(!pathToUserClusterFile.equals("None") && !userClusterMappingAlgoName.equals("None")){
        ParquetToDF.getDF(pathToUserClusterFile)
          .filter(col(ALGORITHM) === userClusterMappingAlgoName)
          .select(USERID,CLUSTERID)
          .distinct()
          .withColumn("Algorithm",lit(clusteringAlgoName))
          .withColumn("clusterFeatures",lit("-"))
          .withColumn("uuid",col(USERID))
      } else {
        allActiveUsers
          .withColumn("Algorithm",lit(clusteringAlgoName))
          .withColumn(CLUSTERID,lit("cluster1"))
          .withColumn("clusterFeatures",lit("-"))
          .withColumn("uuid",col(USERID))
      }

    /** rank products among all items based on total actual booked revenue,
     * quantity sold, distinct number of purchasing users **/
    if(rankProductsByActualSales){
      // Aggregates over all users and ranks with an unpartitioned window. The result is labelled
      // cluster0 so it sits beside the per-cluster rankings. desc_nulls_last sends products whose
      // sums are null to the bottom.
      val actualPurchasesAfterIgnoringClusteringInfo =
        interactionsDB
          .groupBy(PRODUCTID)
          .agg(
            sum("booked_rev").as("totalbooked_rev"),
            sum(QUANTITY).as("totalQuantity"),
            countDistinct(USERID).as("numDistinctPurchasers")
          )
          .withColumn(
            "booked_revRanking",
            row_number()
              .over(Window
                .orderBy(desc_nulls_last("totalbooked_rev"))
              )
          )
          .withColumn(
            "quantityRanking",
            row_number()
              .over(Window
                .orderBy(desc_nulls_last("totalQuantity"))
              )
          )
          .withColumn(
            "distinctPurchasersRanking",
            row_number()
              .over(Window
                .orderBy(desc_nulls_last("numDistinctPurchasers"))
              )
          )
          .withColumn(CLUSTERID,lit("cluster0"))
          .join(productAttributes,Seq(PRODUCTID),"left")
          .persist()

      // The inner join drops purchases by users absent from the mapping, and a user mapped to
      // several clusters counts once in each. Ranking restarts at 1 inside every cluster.
      val actualPurchasesAfterConsideringClusteringInfo =
        interactionsDB
          .join(userClusterMapping.select(USERID,CLUSTERID),Seq(USERID))
          .groupBy(PRODUCTID,CLUSTERID)
          .agg(
            sum("booked_rev").as("totalbooked_rev"),
            sum(QUANTITY).as("totalQuantity"),
            countDistinct(USERID).as("numDistinctPurchasers")
          )
          .withColumn(
            "booked_revRanking",
            row_number()
              .over(Window.partitionBy(CLUSTERID)
                .orderBy(desc_nulls_last("totalbooked_rev"))
              )
          )
          .withColumn(
            "quantityRanking",
            row_number()
              .over(Window.partitionBy(CLUSTERID)
                .orderBy(desc_nulls_last("totalQuantity"))
              )
          )
          .withColumn(
            "distinctPurchasersRanking",
            row_number()
              .over(Window.partitionBy(CLUSTERID)
                .orderBy(desc_nulls_last("numDistinctPurchasers"))
              )
          )
          .join(productAttributes,Seq(PRODUCTID),"left")
          .persist()

      // Each union holds the global and per-cluster ranking of one measure. The measure is renamed
      // to prediction and its rank to productrank, so the rows share the relevance ranking's
      // columns; the Algorithm label tells them apart.
      actualRankingBookedRev = UnionFunctions.union(
        actualPurchasesAfterIgnoringClusteringInfo
          .selectExpr(
            s"$PRODUCTID",
            s"$CLUSTERID",
            s"$BRICKID",
            s"totalbooked_rev as prediction",
            s"booked_revRanking as productrank"
          )
          .withColumn("Algorithm",lit("RankingByActualBookedRevenueIgnoringUserClusterInfo"+timeStampSuffix)),

        actualPurchasesAfterConsideringClusteringInfo
          .selectExpr(
            s"$PRODUCTID",
            s"$CLUSTERID",
            s"$BRICKID",
            s"totalbooked_rev as prediction",
            s"booked_revRanking as productrank"
          )
          .withColumn("Algorithm",lit("RankingByActualBookedRevenueConsideringUserClusterInfo"+timeStampSuffix))
      ).persist()

      actualRankingQuantitySold = UnionFunctions.union(
        actualPurchasesAfterIgnoringClusteringInfo
          .selectExpr(
            s"$PRODUCTID",
            s"$CLUSTERID",
            s"$BRICKID",
            s"totalQuantity as prediction",
            "quantityRanking as productrank"
          )
          .withColumn("Algorithm",lit("RankingByActualQuantitySoldIgnoringUserClusterInfo"+timeStampSuffix)),

        actualPurchasesAfterConsideringClusteringInfo
          .selectExpr(
            s"$PRODUCTID",
            s"$CLUSTERID",
            s"$BRICKID",
            s"totalQuantity as prediction",
            s"quantityRanking as productrank"
          )
          .withColumn("Algorithm",lit("RankingByActualQuantitySoldConsideringUserClusterInfo"+timeStampSuffix))
      ).persist()

      actualRankingDistinctUsers = UnionFunctions.union(
        actualPurchasesAfterIgnoringClusteringInfo
          .selectExpr(
            s"$PRODUCTID",
            s"$CLUSTERID",
            s"$BRICKID",
            s"numDistinctPurchasers as prediction",
            s"distinctPurchasersRanking as productrank"
          )
          .withColumn("Algorithm",lit("RankingByActualQuantitySoldIgnoringUserClusterInfo"+timeStampSuffix)),

        actualPurchasesAfterConsideringClusteringInfo
          .selectExpr(
            s"$PRODUCTID",
            s"$CLUSTERID",
            s"$BRICKID",
            s"numDistinctPurchasers as prediction",
            s"distinctPurchasersRanking as productrank"
          )
          .withColumn("Algorithm",lit("RankingByActualQuantitySoldConsideringUserClusterInfo"+timeStampSuffix))
      ).persist()

      actualPurchasesAfterIgnoringClusteringInfo.unpersist()
      actualPurchasesAfterConsideringClusteringInfo.unpersist()

      // The relevance ranking comes first, followed by the three measure rankings.
      plpRanking =
        UnionFunctions.union(
          plpRanking,
          actualRankingBookedRev,actualRankingQuantitySold,actualRankingDistinctUsers
        )
    }

    // timeStampSuffix is appended to the algorithm of earlier ranking rows unless it already ends
    // with it. With suffix T0, "X" becomes "XT0" and "XT0" stays as it is, which keeps the labels
    // consistent with the new rows. Paths that do not exist are skipped.
    if(appendPLPRanking){
      if(HdfsUtils.existPath(pathToPLPRankingToAppend)){
        val otherRanking =
          ParquetToDF.getDF(path=pathToPLPRankingToAppend)
            .withColumn(ALGORITHM,
              when(col(ALGORITHM).endsWith(timeStampSuffix),col(ALGORITHM)).otherwise(concat(col(ALGORITHM),lit(timeStampSuffix)))
            )

        plpRanking = UnionFunctions.union(otherRanking,plpRanking)
      }

      // Here the user cluster file is re-read in full, with all its algorithms, and placed before
      // the mapping built above.
      if(HdfsUtils.existPath(pathToUserClusterFile)){
        val otherUserClusterMapping =
          ParquetToDF.getDF(path=pathToUserClusterFile)
            .withColumn(ALGORITHM,
              when(col(ALGORITHM).endsWith(timeStampSuffix),col(ALGORITHM)).otherwise(concat(col(ALGORITHM),lit(timeStampSuffix)))
            )
        userClusterMapping = UnionFunctions.union(otherUserClusterMapping,userClusterMapping)
      }
    }
  }

  /**
   * Method to save the outputs
   */
  override def save(): Unit = {
    // stripSuffix avoids a double slash when the base directory ends with "/". The output lands in
    // base/clusteringAlgoName/PLPHistory/date/PLPRanking.
    DFToParquet.putDF(
      path = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/${clusteringAlgoName}"+"/PLPHistory/"+s"$dateWhenPLPRankingIsShown/PLPRanking",
      df = plpRanking
    )

    // Written beside the ranking, in a folder named by the UserClusterMapping constant.
    DFToParquet.putDF(
      path = s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/${clusteringAlgoName}"+"/PLPHistory/"+s"$dateWhenPLPRankingIsShown/$UserClusterMapping",
      df = userClusterMapping
    )

    /** Delete the PLP history written 10 days earlier **/
    val deleteDate = DateTimeUtil.getOldDateFromHere(
      10,
      dateWhenPLPRankingIsShown,
      "yyyy-MM-dd",
      "yyyy-MM-dd"
    )

    // Deletes the whole date folder for deleteDate under the same algorithm folder, including both
    // outputs written for that date.
    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/${clusteringAlgoName}"+"/PLPHistory/"+s"$deleteDate")
  }
}
