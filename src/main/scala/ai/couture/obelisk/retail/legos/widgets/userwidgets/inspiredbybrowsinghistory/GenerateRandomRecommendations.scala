/*
 * Builds random product recommendations per user and similar-group level by drawing, for each
 * group, as many of today's live products as the user has distinct similar products there. load
 * must run first to fill the shared DataFrame fields. doTransformations then ranks live products
 * randomly within each group, picks random ranks per user and joins them back, leaving the result
 * in randomrecommendationsdf for save. Each step's output is written to a numbered intermediate
 * folder and read back before the next step.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, desc, explode, lit, rand, row_number, udf}

import scala.util.Random
object GenerateRandomRecommendations extends ArgumentsSetterUtils with BaseBlocks
{
  import Constants.STANDARD_COL_NAMES._

  // Picks n distinct random ranks out of 1..to
  val randomnumbersgenerate = udf((n:Int,to:Int)=> {Random.shuffle(List.range(1,to+1)).take(n)})

  /**
   * Defaults to today's date when no currdate argument is given; load keeps only inventory rows of
   * this date.
   */
  var currdate:String = _
  var inventoryHistory: DataFrame = _
  var usersimilarproductscoredf : DataFrame = _
  var productAttributes: DataFrame = _
  var userrecentproducts:DataFrame = _
  var randomrecommendationsdf:DataFrame =_

  override def setArguments(): Unit =
  {
    val currentDate = DateTimeUtil.getCurrentDate()
    currdate = setArgument("currdate", currentDate)
  }

  def load(): Unit =
  {
      // Renaming ITEM_ID to PRODUCTID lets the later join with productAttributes match on one
      // column.
      inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).withColumnRenamed(ITEM_ID, PRODUCTID).where(col(DATE) === lit(currdate)) //Input
      usersimilarproductscoredf = ParquetToDF.getDF(setInputPath("usersimilarproductscorecombinedranking")).select(USERID, SIMILAR_GROUP_LEVEL, SIMILARPRODUCTID)
      productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).select(ITEM_ID, SIMILAR_GROUP_LEVEL).toDF(PRODUCTID,SIMILAR_GROUP_LEVEL).distinct()  //Input
      userrecentproducts = ParquetToDF.getDF(setInputPath("userrecentproducts")) //Input
  }

  def doTransformations(): Unit =
  {
      var liveProductIds = inventoryHistory
        .select(PRODUCTID)
        .distinct()
      // The inner join drops live products that have no similar group level.
      liveProductIds = liveProductIds
        .join(productAttributes, Seq(PRODUCTID))
        .select(PRODUCTID, SIMILAR_GROUP_LEVEL)
        .distinct()

      DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/1", liveProductIds)
      liveProductIds = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/1")

      // The number of live products in a group is the largest rank a user can draw from that
      // group.
      val liveproductscountdf = liveProductIds
        .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
        .agg(countDistinct(PRODUCTID).as("liveproductscount"))

      // This count per user and group sets how many random products that user gets in the group.
      usersimilarproductscoredf = usersimilarproductscoredf
        .groupBy(USERID, SIMILAR_GROUP_LEVEL)
        .agg(countDistinct(SIMILARPRODUCTID).as("productsinbrick_user"))

      DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/2", usersimilarproductscoredf)
      usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/2")

      // An inner join, so groups with no live products give the user nothing.
      usersimilarproductscoredf = usersimilarproductscoredf
      .join(liveproductscountdf, Seq(SIMILAR_GROUP_LEVEL))


      DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/3", usersimilarproductscoredf)
      usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/3")


      // row_number gives ranks 1..N with no gaps in each group, so every drawn rank matches
      // exactly one product; for example, five live products get ranks 1 to 5 in random order.
      var productrankingdf = liveProductIds.withColumn("rand",rand())
        .withColumn("rank",row_number().over(Window.partitionBy(SIMILAR_GROUP_LEVEL).orderBy(desc("rand"))))

      // With 2 similar products and 5 live ones the UDF might return [4, 1]; if the user count
      // exceeds the live count, take returns every rank, so the user gets all live products in the
      // group.
      var userchosenrankdf = usersimilarproductscoredf
        .withColumn("chosenranks",randomnumbersgenerate(col("productsinbrick_user"),col("liveproductscount")))

      // Reading the drawn ranks back from parquet means the join below uses the same stored draws.
      DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/4", userchosenrankdf)
      userchosenrankdf = ParquetToDF.getDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate/4")

      // explode makes one row per drawn rank, which the join turns into a product id.
      randomrecommendationsdf = userchosenrankdf
        .select(col(USERID),col(SIMILAR_GROUP_LEVEL),explode(col("chosenranks")).as("rank"))
        .join(productrankingdf,Seq(SIMILAR_GROUP_LEVEL,"rank"))
        .select(USERID, SIMILAR_GROUP_LEVEL, PRODUCTID)
        .withColumnRenamed(PRODUCTID, SIMILAR_PRODUCT_ID)
        .distinct()
  }

  def save(): Unit =
  {
      DFToParquet.putDF(setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom"),randomrecommendationsdf)
      // The intermediate folders are removed only after the final output has been written.
      HdfsUtils.delete((setOutputPath("usersimilarproductsrandom", "usersimilarproductsrandom")+"intermediate"))

  }

}
