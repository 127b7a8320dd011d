/*
 * Builds per-cluster checkout totals from product interactions, a live-product-to-brick table and
 * a user-to-cluster mapping, and writes them as parquet partitioned by date. The object's mutable
 * fields carry state between steps, so setArguments must run first to fill the paths, then load,
 * doTransformations and save. Checkouts from the two days before testDate are summed per user and
 * product. Each user's sums are then copied to every cluster the user maps to, plus a global
 * "cluster0". They are summed again per product, brick, cluster and date.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.functions.{col, lit, sum, when}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

/** This Brick Transforms checkout Interactions Data into cluster level aggregates
 */
object TransformUserCheckouts extends ArgumentsSetterUtils with BaseBlocksRevised {
  // Initialise all Global variables here
  var interactionsDB: DataFrame = _
  var liveProdBrick: DataFrame = _
  var userClusterMapping: DataFrame = _

  var transformedInteractions: DataFrame = _

  var interactionsDBPath: String = _
  var liveProdBrickPath: String = _
  var userClusterMappingPath: String = _

  var transformedInteractionsPath: String = _
  /**
   * A "yyyy-MM-dd" string; it falls back to currDate when taskConfigs has no testDate.
   */
  var testDate:String = _

  /**
   * This method loads the data from sources into the global data frames
   */
  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(interactionsDBPath)
    liveProdBrick = ParquetToDF.getDF(liveProdBrickPath)
    userClusterMapping = ParquetToDF.getDF(userClusterMappingPath)
  }

  def setArguments(): Unit = {

    //Paths for data frame sources
    interactionsDBPath = DB_PRODUCT_INTERACTIONS_PATH
    liveProdBrickPath = setInputPath("liveProdBrick", taskConfigs)
    userClusterMappingPath = setInputPath("userClusterMapping", taskConfigs)

    transformedInteractionsPath = setOutputPath("clusterCheckouts", "clusterCheckouts", taskConfigs)

    //Other arguments
    testDate = setArgument("testDate", currDate, args = taskConfigs)
  }

  /**
   * This method holds all the transformation logic and produces one or more final output Data Frames as a result
   */
  def doTransformations(): Unit = {
    // For a testDate of day D, predictionDate is D-1 and startDate is D-2.
    val predictionDate = getOldDateFromHere(1, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val startDate = getOldDateFromHere(2, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // Swaps the brick table's dates: rows dated predictionDate become startDate, and every other
    // row, including a null date, becomes predictionDate. The join below therefore pairs each
    // interaction day with the other day's brick rows.
    liveProdBrick = liveProdBrick.withColumn(Constants.STANDARD_COL_NAMES.DATE,
      when(col(Constants.STANDARD_COL_NAMES.DATE) === predictionDate, startDate).otherwise(predictionDate))

    // The filter keeps only checkouts with a positive quantity. between is inclusive at both ends
    // and compares the dates as strings. na.drop removes rows with a null in any column, including
    // booked_rev values that fail the Double cast. nUsers is 1 per user-product-date row, so
    // summing it later counts users.
    transformedInteractions = interactionsDB.filter(col(Constants.STANDARD_COL_NAMES.DATE).between(startDate, predictionDate) && col(Constants.STANDARD_COL_NAMES.EVENT) === "Checkout"  && col(Constants.STANDARD_COL_NAMES.QUANTITY) > 0 )
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE, "booked_rev", Constants.STANDARD_COL_NAMES.QUANTITY)
      .join(liveProdBrick, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
      .withColumn("booked_rev", col("booked_rev").cast(DoubleType)).na.drop()
      .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE)
      .agg(sum("booked_rev").as("revenue"), sum(Constants.STANDARD_COL_NAMES.QUANTITY).as(Constants.STANDARD_COL_NAMES.QUANTITY)).withColumn("nUsers", lit(1))

    userClusterMapping = userClusterMapping.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID)
    // Each mapped user also gets "cluster0", so every purchase counts in its own clusters and once
    // more in the global one.
    val globalCluster = userClusterMapping.select(Constants.STANDARD_COL_NAMES.USERID).distinct.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    userClusterMapping = UnionFunctions.union(userClusterMapping, globalCluster)

    // This is an inner join, so purchases by users missing from the mapping are dropped.
    transformedInteractions = transformedInteractions.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
      .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
      .agg(sum("revenue").as("revenue"), sum("nUsers").as("distinctUserPur"), sum(Constants.STANDARD_COL_NAMES.QUANTITY).as(Constants.STANDARD_COL_NAMES.QUANTITY))

  }

  /**
   * This method holds the logic to persist/write the output Data Frames to their respective targets
   */
  def save(): Unit = {
    DFToParquet.putDF(transformedInteractionsPath, transformedInteractions, partitionBy = Constants.STANDARD_COL_NAMES.DATE)
  }
}
