/*
 * Builds a training target table per product and cluster for PLP relevance ranking from purchase
 * and click data. setArguments must run before load, and load before doTransformations, because
 * they fill the shared vars that generateYColData reads. load keeps new checkout rows and tags
 * every purchase and click row with a cluster id. doTransformations joins six metric frames from
 * generateYColData onto every live product crossed with every cluster, and save writes the result.
 */
package ai.couture.obelisk.retail.legos.archive.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, DATE, PRODUCTID, QUANTITY, USERID}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.{LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, TARGET}
import org.apache.spark.sql.functions.{broadcast, col, countDistinct, lit, sum, when}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

object GenerateRelevanceColumnsYData extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Shared state filled by load and read by generateYColData; calling doTransformations before
   * load fails on null frames.
   */
  var interactionsDB, gaProductInteractions, liveProdsHisTrain, yData, userClusterMapping: DataFrame = _
  var clusteringAlgoName, oneDayBeforePLPRankingIsShownDate: String = _
  /**
   * When false, every row is put in the single cluster "cluster0", and click data comes from
   * PROCESSED_GA_DATA instead of GA_USER_CLICK_DATA.
   */
  var isClustered: Boolean = _

  /**
   * testDate defaults to the object stored in HDFS under LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_;
   * the metric days are counted back from it.
   */
  override def setArguments(): Unit = {
    //optional argument
    isClustered = setArgument("isClustered", false)
    //optional argument
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP")
    //optional argument
    oneDayBeforePLPRankingIsShownDate = setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)
  }

  override def load(): Unit = {
    liveProdsHisTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData")

    // Only rows with event "Checkout" and purchase "New" feed the sales metrics.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH).filter(col("event") === "Checkout" && col("purchase") === "New")

    if (isClustered) {
      // Nulls are dropped and duplicates removed so the inner joins below add one cluster per user
      // row; users with no mapping are dropped.
      userClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/$UserClusterMapping")
        .select(USERID, CLUSTERID).na.drop.distinct
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(USERID))

      gaProductInteractions = ParquetToDF.getDF(GA_USER_CLICK_DATA).join(userClusterMapping, Seq(USERID))

    } else {
      interactionsDB = interactionsDB.withColumn(CLUSTERID, lit("cluster0"))

      gaProductInteractions = ParquetToDF.getDF(PROCESSED_GA_DATA).withColumn(CLUSTERID, lit("cluster0"))
    }

  }

  override def doTransformations(): Unit = {

    // Clusters come only from purchase rows, so a cluster seen only in click data gets no output
    // rows.
    val clusters = interactionsDB.select(CLUSTERID).distinct()

    // Outer joins keep any pair found by any metric. The right join then keeps only live products
    // crossed with clusters, and their missing numeric values become 0. Example: live product P
    // with clusters {c0, c1}, sold only in c0, gets an all-zero row for c1.
    yData = generateYColData(attr = "Revenue")
      .join(generateYColData(attr = "NumberOfDistinctPurchasers"), Seq(PRODUCTID, CLUSTERID), "outer")
      .join(generateYColData(attr = "NumberOfQuantitySold"), Seq(PRODUCTID, CLUSTERID), "outer")
      .join(generateYColData(attr = "Consideration"), Seq(PRODUCTID, CLUSTERID), "outer")
      .join(generateYColData(attr = "Conversion"), Seq(PRODUCTID, CLUSTERID), "outer")
      .join(generateYColData(attr = "RevenueByPLPClicks"), Seq(PRODUCTID, CLUSTERID), "outer")
      .join(liveProdsHisTrain.select(PRODUCTID).distinct()
        .crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID), "right").na.fill(0L)

  }

  override def save(): Unit = {

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/y_train", yData)

  }

  def generateYColData(attr: String): DataFrame = {

    val trainColYDate = attr match {
      // Sales metrics use the day one before testDate, and click-based metrics use two days
      // before.
      case x if Seq("Revenue", "NumberOfDistinctPurchasers", "NumberOfQuantitySold").contains(x) => DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, outputFormat = "yyyy-MM-dd")
      case x if Seq("Consideration", "Conversion", "RevenueByPLPClicks").contains(x) => DateTimeUtil.getOldDateFromHere(2, oneDayBeforePLPRankingIsShownDate, outputFormat = "yyyy-MM-dd")
      // Unknown attr names throw here, before any frame is built.
      case _ => throw new IllegalArgumentException
    }

    // Output column name is the TARGET prefix followed by attr, so each metric gets its own column
    // in the joined table.
    val target = s"$TARGET$attr"

    attr match {
      case "Revenue" =>

        interactionsDB
          .filter(col(DATE) === trainColYDate)
          .groupBy(PRODUCTID, CLUSTERID)
          .agg(sum("booked_rev").as(target))
          .select(PRODUCTID, CLUSTERID, target)

      case "NumberOfDistinctPurchasers" =>

        interactionsDB
          .filter(col(DATE) === trainColYDate)
          .filter(col(QUANTITY) > 0)
          .groupBy(PRODUCTID, CLUSTERID)
          .agg(countDistinct(USERID).as(target))
          .withColumn(target, col(target).cast(DoubleType))
          .select(PRODUCTID, CLUSTERID, target)

      case "NumberOfQuantitySold" =>

        interactionsDB
          .filter(col(DATE) === trainColYDate)
          .withColumn(QUANTITY, col(QUANTITY).cast(DoubleType))
          .groupBy(PRODUCTID, CLUSTERID)
          .agg(sum(QUANTITY).as(target))
          .select(PRODUCTID, CLUSTERID, target)

      case "Consideration" =>

        // PDP views per PLP click, 0 when there are no clicks, clamped to [0,1]. Example: 30 views
        // over 20 clicks gives 1.5, stored as 1.0.
        gaProductInteractions
          .filter(col(DATE) === trainColYDate)
          .groupBy(PRODUCTID, CLUSTERID).agg(when(sum("PLPClicksPerDay") > 0, sum("PDPCountPerDay") / sum("PLPClicksPerDay")).otherwise(lit(0.0)).as(target))
          .withColumn(target, when(col(target) > 1, lit(1.0)).when(col(target) < 0, lit(0.0)).otherwise(col(target)))
          .select(PRODUCTID, CLUSTERID, target).distinct()

      case "Conversion" =>

        // Add-to-carts per PDP view, with the same zero fallback and [0,1] clamp as Consideration.
        gaProductInteractions
          .filter(col(DATE) === trainColYDate)
          .groupBy(PRODUCTID, CLUSTERID).agg(when(sum("PDPCountPerDay") > 0, sum("TotalAddToCartPerDay") / sum("PDPCountPerDay")).otherwise(lit(0.0)).as(target))
          .withColumn(target, when(col(target) > 1, lit(1.0)).when(col(target) < 0, lit(0.0)).otherwise(col(target)))
          .select(PRODUCTID, CLUSTERID, target).distinct()

      case "RevenueByPLPClicks" =>

        // Pairs with revenue but no click rows get null clicks from the left join, so the ratio
        // falls to 0.0. Only negatives are clamped, with no cap above. Example: revenue 500 over
        // 50 clicks gives 10.0.
        interactionsDB.filter(col(DATE) === trainColYDate)
          .groupBy(PRODUCTID, CLUSTERID).agg(sum("booked_rev").as("booked_rev"))
          .join(gaProductInteractions
            .filter(col(DATE) === trainColYDate)
            .groupBy(PRODUCTID, CLUSTERID).agg(sum("PLPClicksPerDay").as("PLPClicksPerDay")), Seq(PRODUCTID, CLUSTERID), "left")
          .groupBy(PRODUCTID, CLUSTERID)
          .agg(when(sum("PLPClicksPerDay") > 0, sum("booked_rev") / sum("PLPClicksPerDay")).otherwise(lit(0.0)).as(target))
          .withColumn(target, when(col(target) < 0, lit(0.0)).otherwise(col(target)))
          .select(PRODUCTID, CLUSTERID, target).distinct()

      case _ => throw new IllegalArgumentException

    }

  }

}
