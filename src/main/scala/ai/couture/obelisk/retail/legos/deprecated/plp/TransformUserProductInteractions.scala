/*
 * Builds daily per-cluster product interaction scores by pairing recent user-product interactions
 * with live product bricks and rolling them up per user cluster. Fields are filled in order:
 * setArguments sets the paths and testDate, load reads the three Parquet inputs, doTransformations
 * writes transformedUPI, and save writes it as Parquet partitioned by date. Each interaction row
 * is scored per user, copied into each of the user's clusters plus cluster0, then summed and
 * pivoted into one column per interaction type.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions._
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object TransformUserProductInteractions extends ArgumentsSetterUtils with BaseBlocksRevised {

  var liveProdBrick : DataFrame = _
  var userProductInteractions : DataFrame = _
  var userClusterMapping : DataFrame = _
  var transformedUPI : DataFrame = _
  var liveProdBrickPath : String = _
  var userProductInteractionsPath : String = _
  var userClusterMappingPath : String = _
  var transformedUPIPath : String = _
  var testDate : String = _

  override def load(): Unit = {
    liveProdBrick = ParquetToDF.getDF(liveProdBrickPath)
    userProductInteractions = ParquetToDF.getDF(userProductInteractionsPath)
    userClusterMapping = ParquetToDF.getDF(userClusterMappingPath)
  }

  override def setArguments(): Unit = {
    liveProdBrickPath = setInputPath("liveProdBrick")
    // The interactions path is a fixed constant rather than a job argument, unlike the other
    // inputs.
    userProductInteractionsPath = Constants.UPI_PATH
    userClusterMappingPath = setInputPath("userClusterMapping")
    transformedUPIPath = setOutputPath("transformedUPI", "clusterProductInteractions")
    testDate = setArgument("testDate", currDate)
  }

  override def doTransformations(): Unit = {

    // Both dates are derived from testDate with offsets 1 and 2, and the interaction filter below
    // keeps only the inclusive range between them.
    val predictionDate = getOldDateFromHere(1, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val startDate = getOldDateFromHere(2, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // Rows dated on the prediction date move to the start date; all others move to the prediction date
    liveProdBrick = liveProdBrick.withColumn(Constants.STANDARD_COL_NAMES.DATE, when(col(Constants.STANDARD_COL_NAMES.DATE)===predictionDate, startDate).otherwise(predictionDate))

    val w1 = Window.partitionBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID,
      Constants.STANDARD_COL_NAMES.INTERACTIONTYPE, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE)
    // The inner join on product and date keeps only interactions whose product has a brick row for
    // that remapped date, and brickId comes from that brick row.
    transformedUPI = userProductInteractions
      .filter(col(Constants.STANDARD_COL_NAMES.DATE) between(startDate, predictionDate))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.SESSIONID,
        Constants.STANDARD_COL_NAMES.INTERACTIONTYPE, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE)
      .join(liveProdBrick, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE))
      .withColumn("score", when(!(col(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE) isin ("Checkout", "Return")), count(Constants.STANDARD_COL_NAMES.SESSIONID).over(w1)).otherwise(1))
      .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.INTERACTIONTYPE, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE)
      .agg(mean("score").as("score"))

    userClusterMapping = userClusterMapping.select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.CLUSTERID)
    // Every user also belongs to the global cluster
    val globalCluster = userClusterMapping.select(Constants.STANDARD_COL_NAMES.USERID)
      .distinct()
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0"))
    // A user mapped to clusterA now has two rows, clusterA and cluster0.
    userClusterMapping = union(userClusterMapping,globalCluster)
    // The join copies each score row once per cluster of its user, and users with no mapping are
    // dropped.
    transformedUPI = transformedUPI.join(userClusterMapping, Seq(Constants.STANDARD_COL_NAMES.USERID))
    // Scores are summed across users per cluster, and each distinct interaction type becomes a
    // column. Missing type combinations are filled with 0.
    transformedUPI = transformedUPI.groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID,
      Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.DATE)
      .pivot(Constants.STANDARD_COL_NAMES.INTERACTIONTYPE)
      .agg(sum("score").as("score"))
      .na.fill(0L)
  }

  override def save(): Unit = {
    // The output is partitioned by the date column.
    DFToParquet.putDF(transformedUPIPath, transformedUPI, partitionColumn = Constants.STANDARD_COL_NAMES.DATE)
  }
}
