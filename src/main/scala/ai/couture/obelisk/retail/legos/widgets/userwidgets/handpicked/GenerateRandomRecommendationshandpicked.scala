/*
 * Builds random product recommendations for each distinct user in the user event details. Products
 * live in inventory on the run date are shuffled into ranks 1..N. Each user draws
 * topproductscutoff distinct ranks, and the draws are joined back to the ranked products. The
 * phases share state through mutable fields, so setArguments must run before load (it fixes
 * currdate, which load filters on), then doTransformations, then save. Intermediate parquet writes
 * and read-backs store results between steps, and save deletes them once the final output is
 * written.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, explode, lit, row_number}

import scala.util.Random

/**
 * This step generates random recommendations for the users with events
 *
 */
object GenerateRandomRecommendationshandpicked extends ArgumentsSetterUtils with BaseBlocks {

  // picks n distinct random ranks out of 1 to `to`
  val randomnumbersgenerate = org.apache.spark.sql.functions.udf((n: Int, to: Int) => Random.shuffle(List.range(1, to + 1)).take(n))

  /**
   * These fields are set by the phases above and stay null until then, so calling a phase out of
   * order fails.
   */
  var currdate: String = _
  var inventoryHistory: DataFrame = _
  var userrecentproducts: DataFrame = _
  var randomrecommendationsdf: DataFrame = _
  var usereventdetails: DataFrame = _
  var topproductscutoff: Int = _

  /**
   * Reads the run date and the number of products to pick per user
   *
   */
  override def setArguments(): Unit = {
    val currentDate = DateTimeUtil.getCurrentDate()
    currdate = setArgument("currdate", currentDate)
    topproductscutoff = setArgument("topproductscutoff", B2CHandPicked.Topproductscutoff)

  }

  /**
   * loading the data for the job
   */
  def load(): Unit = {
    // Keeps only the inventory rows dated currdate, and renames the item id column so later
    // selects on PRODUCTID work.
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(currdate))
    userrecentproducts = ParquetToDF.getDF(setInputPath("userrecentproducts"))

    // Users are deduplicated so each user gets exactly one row of drawn ranks.
    usereventdetails = ParquetToDF.getDF(setInputPath("usereventdetails"))
      .select(Constants.STANDARD_COL_NAMES.USERID).distinct()
  }

  /**
   * Main code block for the algorithm goes here
   *
   */
  def doTransformations(): Unit = {
    @transient var liveProductIds = inventoryHistory
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()

    // Writing and reading back makes later steps use the stored ids instead of recomputing the
    // distinct.
    DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/1", liveProductIds)
    liveProductIds = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/1")

    //Randomly rank the products live on the run date
    val productrankingdf = liveProductIds
      .withColumn("rand", org.apache.spark.sql.functions.rand())
      .withColumn("rank", row_number().over(Window.orderBy(desc("rand"))))

    // The live count bounds the draws; with 500 live products, row_number yields ranks 1..500 and
    // users draw from that same range.
    HdfsUtils.writeObject(liveProductIds.count(), setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/liveprodcount", true)

    DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/2", usereventdetails)
    usereventdetails = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/2")

    // The udf shuffles 1..count and keeps the first topproductscutoff, so a user's ranks never
    // repeat. With cutoff 3 and count 5 it might give [4, 1, 5]; if cutoff exceeds count, the user
    // gets every rank.
    var userchosenrankdf = usereventdetails.withColumn(
      "chosenranks",
      randomnumbersgenerate(
        functions.lit(topproductscutoff),
        functions
          .lit(HdfsUtils.getObject(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/liveprodcount"))
      )
    )

    //saving intermediate outputs
    DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/3", userchosenrankdf)
    // Reading the stored draws back fixes them, so the join below uses the saved ranks rather than
    // fresh random ones.
    userchosenrankdf = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate/3")

    // explode gives one row per drawn rank, and the inner join maps each rank to the product
    // holding it.
    randomrecommendationsdf = userchosenrankdf
      .select(col(Constants.STANDARD_COL_NAMES.USERID), explode(col("chosenranks")).as("rank"))
      .join(productrankingdf, Seq("rank"))
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.PRODUCTID, B2CHandPicked.SIMILAR_PRODUCT_ID)
      .distinct()
  }

  /**
   * saving data to the given path
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom"), randomrecommendationsdf)
    // Deleting the intermediate data only after the final write keeps the stored inputs available
    // until the result is saved.
    HdfsUtils.delete(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom") + "intermediate")

  }
}
