/*
 * Builds per-product, per-cluster relevance targets for ranking training from one day of GA click
 * data and, for revenue targets, checkout records. setArguments fixes the target date and mode,
 * load reads and date-filters the inputs, doTransformations computes the target column, and save
 * writes it. The three methods share state through the mutable fields below. They must run in that
 * order, because load reads trainYColDate and isClustered, and doTransformations reads the loaded
 * frames.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.{DB_PRODUCT_INTERACTIONS_PATH, GA_USER_CLICK_DATA, PROCESSED_GA_DATA, STANDARD_COL_NAMES, UserClusterMapping}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.{LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_, RELEVANCECOL, TARGET}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, lit, sum, when}
import org.apache.spark.sql.types.DoubleType

object GenerateRelevanceGAColYData extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Filled by load and then reassigned in doTransformations. These are null until those methods
   * run.
   */
  var userClusterMapping: DataFrame = _
  var gaProductInteractions: DataFrame = _
  var interactionsDB: DataFrame = _
  var liveProdsHisTrain: DataFrame = _
  var yData: DataFrame = _

  var trainYColDate: String = _
  var clusteringAlgoName: String = _
  var relevanceColumn: String = _
  var isClustered: Boolean = _

  /**
    * sets the variables that can be parameterizable
    */

  override def setArguments(): Unit = {
    val defaultTestDate = HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    val oneDayBeforePLPRankingIsShownDate = setArgument("testDate", defaultTestDate)

    // By the helpers' day offsets, the date steps back one day and then two more, then forward
    // one. For a testDate of day D, trainYColDate lands on day D minus 2.
    val twoDayBeforePLPRankingIsShownDate =
      DateTimeUtil.getOldDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")

    val trainDataDate = DateTimeUtil.getOldDateFromHere(2, twoDayBeforePLPRankingIsShownDate, "yyyy-MM-dd")
    trainYColDate = DateTimeUtil.getFutureDateFromHere(1, trainDataDate, "yyyy-MM-dd", "yyyy-MM-dd")
    isClustered = setArgument("isClustered", false)
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP")

    relevanceColumn = setArgument("relevanceColumn", RELEVANCECOL)
  }

  /**
    * loads the data frames used by the processes
    */
  override def load(): Unit = {

    liveProdsHisTrain = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData")

    // Only new-purchase checkouts on the target date are kept. booked_rev is cast to double so
    // that the later sum and division give fractional values.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH).filter(col("event") === "Checkout" && col("purchase") === "New")
      .filter(col(STANDARD_COL_NAMES.DATE) === trainYColDate)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.USERID, "booked_rev")
      .withColumn("booked_rev", col("booked_rev").cast(DoubleType))

    if (isClustered) {
      // Rows with a null user or cluster are dropped, and duplicates are removed, so the user join
      // below does not multiply rows.
      userClusterMapping = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segmentationFiles/${clusteringAlgoName}/$UserClusterMapping")
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.CLUSTERID).na.drop().distinct()

      gaProductInteractions = ParquetToDF.getDF(GA_USER_CLICK_DATA)
        .where(col(STANDARD_COL_NAMES.DATE) === trainYColDate)
    } else {
      gaProductInteractions = ParquetToDF.getDF(PROCESSED_GA_DATA)
        .where(col(STANDARD_COL_NAMES.DATE) === trainYColDate)
    }
  }

  /**
    * does all the data transformations
    */
  override def doTransformations(): Unit = {

    // The joins are inner joins, so users with no cluster mapping fall out of both inputs. In the
    // unclustered mode, one constant cluster keeps the output columns the same.
    if (isClustered) {
      gaProductInteractions = gaProductInteractions.join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))
      interactionsDB = interactionsDB.join(userClusterMapping, Seq(STANDARD_COL_NAMES.USERID))
    } else {
      gaProductInteractions = gaProductInteractions.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
      interactionsDB = interactionsDB.withColumn(STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    }

    // Clusters come only from GA rows. Clusters seen only in checkouts drop out at the final right
    // joins.
    val clusters = gaProductInteractions.select(STANDARD_COL_NAMES.CLUSTERID).distinct()

    yData = relevanceColumn match {

      // Consideration is PDP views over PLP clicks. For example, 5 over 20 gives 0.25, while 30
      // over 20 gives 1.5, which is clipped to 1.0. Zero clicks gives 0.0 instead of dividing by
      // zero.
      case "Consideration" =>
        // Consideration
        gaProductInteractions
          .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
          .agg(
            when(sum("PLPClicksPerDay") > 0, sum("PDPCountPerDay") / sum("PLPClicksPerDay")).otherwise(lit(0.0))
              .as(TARGET))
          .withColumn(TARGET, when(col(TARGET) > 1, lit(1.0)).when(col(TARGET) < 0, lit(0.0)).otherwise(col(TARGET))) // clipping of negatives and maximum values to 1
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, TARGET)
          .distinct()
          .join(liveProdsHisTrain.select(STANDARD_COL_NAMES.PRODUCTID).distinct().crossJoin(broadcast(clusters)), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "right")
          .na.fill(0)

      // Conversion is add-to-carts over PDP views, clipped to the range 0 to 1 in the same way.
      // For example, 3 over 12 gives 0.25.
      case "Conversion" =>
        // Conversion
        gaProductInteractions.groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
          .agg(
            when(sum("PDPCountPerDay") > 0, sum("TotalAddToCartPerDay") / sum("PDPCountPerDay")).otherwise(lit(0.0))
              .as(TARGET))
          .withColumn(TARGET, when(col(TARGET) > 1, lit(1.0)).when(col(TARGET) < 0, lit(0.0)).otherwise(col(TARGET))) // clipping of negatives and maximum values to 1
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, TARGET)
          .distinct()
          .join(liveProdsHisTrain.select(STANDARD_COL_NAMES.PRODUCTID).distinct().crossJoin(broadcast(clusters)), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "right")
          .na.fill(0)

      // Revenue is divided by PLP clicks, with no upper clip, so 500 booked over 50 clicks gives
      // 10.0. The left join keeps only products with checkout revenue. Revenue with no clicks has
      // null sums, which falls to 0.0, and click-only products reach 0 through the final fill.
      case "RevenueByPLPClicks" =>
        // Revenue by PLP clicks
        interactionsDB.groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).agg(sum("booked_rev").as("booked_rev"))
          .join(gaProductInteractions.groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).agg(sum("PLPClicksPerDay").as("PLPClicksPerDay")),
            Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left")
          .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
          .agg(
            when(sum("PLPClicksPerDay") > 0, sum("booked_rev") / sum("PLPClicksPerDay")).otherwise(lit(0.0))
              .as(TARGET))
          .withColumn(TARGET, when(col(TARGET) < 0, lit(0.0)).otherwise(col(TARGET))) // clipping of negatives if any to 0
          .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, TARGET)
          .distinct()
          .join(liveProdsHisTrain.select(STANDARD_COL_NAMES.PRODUCTID).distinct().crossJoin(broadcast(clusters)), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "right")
          .na.fill(0)

      // Any relevanceColumn value other than the three names above stops the job here.
      case _ => throw new IllegalArgumentException
    }
  }

  /**
    * saves the final result to the resultant path
    */
  override def save(): Unit = {

    // Writes the target table to y_train under the output base directory.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/y_train", yData)
  }
}
