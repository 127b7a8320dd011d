/*
 * Measures how well the recommendations did by matching each user's ranked recommended products
 * against the products that user bought in the test split. load reads the test events, the ranked
 * recommendations (renaming the similar-product column to the product id so the two can join) and
 * a product-to-group lookup. doTransformations attaches the group to each recommendation, joins on
 * user and product, and appends labelled counts to a shared string buffer. save writes that buffer
 * as one text file. All state lives in object vars, so the calls must run in the order load,
 * doTransformations, save.
 */
package ai.couture.obelisk.retail.usecases.handpicked

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToText, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import scala.collection.mutable.ListBuffer

/*
join the recommended products list with test data (actual bought products)
 */

object GenerateHitRateMetricshandpicked extends ArgumentsSetterUtils with BaseBlocks{
  /**
   * Ranked recommendations; doTransformations replaces this with its inner join to prodattr, so
   * any recommended product with no group row is dropped before every later count.
   */
  var usersimilarproductscorecombinedranking: DataFrame = _
  var usereventdetailstest: DataFrame = _
  var usershitratedf :DataFrame = _

  var prodattr :DataFrame=_
  /**
   * Metric lines in insertion order, each a label followed by a count, such as "distinct products
   * shown to users:" then the number.
   */
  var user_hitrateAnalysis = new ListBuffer[String]()

  def load(): Unit = {
    //Load testdata products for the users
    usereventdetailstest = ParquetToDF.getDF(setInputPath("usereventdetails") + "test").select(
      STANDARD_COL_NAMES.USERID,
      STANDARD_COL_NAMES.PRODUCTID).distinct()
    usersimilarproductscorecombinedranking = ParquetToDF.getDF(setInputPath("usersimilarproductscorecombinedranking"))
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILARPRODUCTID, STANDARD_COL_NAMES.PRODUCTID)
    prodattr = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PRODUCTID).select(
      STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()
  }

  def doTransformations():Unit={
    //joining to get the category information of each product
    usersimilarproductscorecombinedranking = usersimilarproductscorecombinedranking.join(prodattr, Seq(STANDARD_COL_NAMES.PRODUCTID))
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("number of users in test set :" + usereventdetailstest.select(STANDARD_COL_NAMES.USERID).distinct().count())
    // Inner join keeps only pairs where a user bought a product recommended to them; a user with
    // two such purchases gives two rows, which is why user counts use distinct.
    usershitratedf=usereventdetailstest.join(usersimilarproductscorecombinedranking,
      Seq(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID))

    user_hitrateAnalysis = user_hitrateAnalysis :+ ("hit rate _number of users who bought from our recommended products :"
      + usershitratedf.select(STANDARD_COL_NAMES.USERID).distinct().count())
    //look only at recommended dataframe
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("distinct products shown to users:"
      +usersimilarproductscorecombinedranking.select(STANDARD_COL_NAMES.PRODUCTID).distinct().count())
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("number of distinct products which are bought from our recommended products  :"
      + usershitratedf.select(STANDARD_COL_NAMES.PRODUCTID).distinct().count())
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("distinct bricks shown to users:"
      +usersimilarproductscorecombinedranking.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct().count())
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("number of distinct bricks which are bought from our bricks of recommended products  :"
      + usershitratedf.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct().count())

  }

  def save():Unit ={
    val spark = SparkConfig.getSparkSession
    val sc = spark.sparkContext
    import spark.implicits._
    //saving hit rate metrics as a single text file
    DFToText.putDF(setOutputPath("userhitrateAnalysis","userhitrateAnalysis"),
      sc.parallelize(user_hitrateAnalysis).toDF("userhitrateAnalysis").coalesce(1))
  }
}
