/*
 * Builds a per-product, per-cluster training target from new checkout interactions on the day
 * before the test date. setArguments must run before load, because load uses relevanceColumn to
 * choose which columns to read and isClustered to decide whether to read the cluster mapping.
 * doTransformations then keeps only the target day, tags each row with a cluster, and aggregates
 * the chosen measure. It right-joins the result onto every live product crossed with every cluster
 * seen that day. All steps share state through the object's mutable fields, and save writes the
 * resulting yData.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.CLUSTERID
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.DATE
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.QUANTITY
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.USERID
import ai.couture.obelisk.commons.Constants.UserClusterMapping
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.RELEVANCECOL
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.TARGET
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.broadcast
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.functions.countDistinct
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions.sum
import org.apache.spark.sql.types.DoubleType

/*
 * Logic:
 * Takes in the interactions database and finds all the new checkout interactions on the "trainYColDate", aggregated per product and cluster by the relevance column ('booked_rev', 'quantity', 'distinct users')
 * Right-joins this info with all the products that are "live" in the training data (crossed with all clusters), filling missing targets with 0.
 * The resulting Y_train dataset is stored under the output base path as y_train.
 *
 * Arguments:
 * 1. testDate -> trainYColDate is the day before this date
 * 2. isClustered -> Whether the user-clusters are being used or not, Default: false
 * 3. clusteringAlgoName -> The clustering whose user-cluster mapping is merged with the interactions data
 * 4. relevanceColumn -> The relevance measure used as target: Revenue, NumberOfDistinctPurchasers or NumberOfQuantitySold
 */

object GenerateRelevanceYData extends ArgumentsSetterUtils with BaseBlocksRevised {
  var interactionsDB: DataFrame = _
  var liveProdsHisTrain: DataFrame = _
  var yData: DataFrame = _
  var userClusterMapping: DataFrame = _
  /**
   * A "yyyy-MM-dd" string that doTransformations compares for equality against the DATE column.
   */
  var trainYColDate: String = _
  var clusteringAlgoName: String = _
  var isClustered: Boolean = _
  var relevanceColumn: String = _

  override def load(): Unit = {
    liveProdsHisTrain = getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/livetrain/productsNDaysLiveData")
    // Only the three exact strings are accepted; any other value throws an
    // IllegalArgumentException with no message.
    interactionsDB = relevanceColumn match {
      case "Revenue" =>
        getDF(DB_PRODUCT_INTERACTIONS_PATH)
          .filter(col("event") === "Checkout" && col("purchase") === "New")
          .select(DATE, PRODUCTID, USERID, "booked_rev")
          .withColumn("booked_rev", col("booked_rev").cast(DoubleType))
      // This reads the same columns as NumberOfQuantitySold; the two differ only in how
      // doTransformations aggregates them.
      case "NumberOfDistinctPurchasers" =>
        getDF(DB_PRODUCT_INTERACTIONS_PATH)
          .filter(col("event") === "Checkout" && col("purchase") === "New")
          .select(DATE, PRODUCTID, USERID, QUANTITY)
      case "NumberOfQuantitySold" =>
        getDF(DB_PRODUCT_INTERACTIONS_PATH)
          .filter(col("event") === "Checkout" && col("purchase") === "New")
          .select(DATE, PRODUCTID, USERID, QUANTITY)
      case _ => throw new IllegalArgumentException
    }
    // Rows with any null are dropped and duplicate pairs removed. A user mapped to two clusters
    // still contributes a row to each cluster in the join.
    if (isClustered) {
      userClusterMapping = getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segmentationFiles/$clusteringAlgoName/$UserClusterMapping")
        .select(USERID, CLUSTERID)
        .na.drop
        .distinct
    }
  }

  override def setArguments(): Unit = {
    // testDate defaults to the string form of the stored initial object, and one day is subtracted
    // to get the target date.
    trainYColDate = DateTimeUtil.getOldDateFromHere(1, setArgument("testDate", HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString(), args = taskConfigs), "yyyy-MM-dd", "yyyy-MM-dd")
    isClustered = setArgument("isClustered", false, args = taskConfigs)
    clusteringAlgoName = setArgument("clusteringAlgoName", "GLRGlobalPLP", args = taskConfigs)
    relevanceColumn = setArgument("relevanceColumn", RELEVANCECOL, args = taskConfigs)
  }

  override def doTransformations(): Unit = {
    if (isClustered) {
      // This is an inner join, so interactions from users with no cluster mapping are discarded.
      interactionsDB = interactionsDB.filter(col(DATE) === trainYColDate).join(userClusterMapping, Seq(USERID))
    }
    else {
      // Unclustered runs put every interaction into one constant cluster.
      interactionsDB = interactionsDB.filter(col(DATE) === trainYColDate).withColumn(CLUSTERID, lit("cluster0"))
    }
    // Only clusters that have interactions on the target day appear here. If that day has no
    // interactions, the cross join below is empty and so is yData.
    val clusters = interactionsDB.select(CLUSTERID).distinct
    yData = relevanceColumn match {
      // The right join keeps every live product and cluster pair, and na.fill(0) zeroes targets
      // for pairs with no sales. For example, product P live with clusters c1 and c2, and revenue
      // 40 in c1 only, gives (P, c1, 40.0) and (P, c2, 0.0).
      case "Revenue" => interactionsDB.groupBy(PRODUCTID, CLUSTERID).agg(sum("booked_rev").as(TARGET))
        .select(PRODUCTID, CLUSTERID, TARGET).join(liveProdsHisTrain.select(PRODUCTID).distinct.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID), "right").na.fill(0)
      // Only rows with positive quantity count. The long from countDistinct is cast to double to
      // match the other targets.
      case "NumberOfDistinctPurchasers" => interactionsDB.filter(col(QUANTITY) > 0).groupBy(PRODUCTID, CLUSTERID).agg(countDistinct(USERID).as(TARGET)).withColumn(TARGET, col(TARGET).cast(DoubleType))
        .select(PRODUCTID, CLUSTERID, TARGET).join(liveProdsHisTrain.select(PRODUCTID).distinct.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID), "right").na.fill(0)
      // Summed quantity is cast to double so all three targets share one type.
      case "NumberOfQuantitySold" => interactionsDB.groupBy(PRODUCTID, CLUSTERID).agg(sum(QUANTITY).as(TARGET)).withColumn(TARGET, col(TARGET).cast(DoubleType))
        .select(PRODUCTID, CLUSTERID, TARGET).join(liveProdsHisTrain.select(PRODUCTID).distinct.crossJoin(broadcast(clusters)), Seq(PRODUCTID, CLUSTERID), "right").na.fill(0)
      case _ => throw new IllegalArgumentException
    }

  }

  override def save(): Unit = {
    // Writes the target table as y_train under the output base directory.
    putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/y_train", yData)
  }
}
