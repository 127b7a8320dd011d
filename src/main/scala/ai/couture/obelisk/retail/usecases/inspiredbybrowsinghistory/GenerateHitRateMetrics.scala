/*
 * Computes hit-rate statistics for recommendations by joining distinct test-set user/product pairs
 * with the ranked recommendation table on user and product, and writes the counts as lines of
 * text. load must run before doTransformations. doTransformations appends labelled counts to a
 * shared list, which save turns into a one-column, single-partition DataFrame. Every count is a
 * distinct count and triggers its own Spark job.
 */
package ai.couture.obelisk.retail.usecases.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToText, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ListBuffer

object GenerateHitRateMetrics extends ArgumentsSetterUtils with BaseBlocks {

  var usereventdetailstest: DataFrame = _
  var usersimilarproductscorecombinedranking: DataFrame = _
  var usershitratedf: DataFrame = _
  /**
   * Collects "label:count" strings in append order; nothing here resets it, so a second
   * doTransformations call would append a second set of lines.
   */
  var user_hitrateAnalysis: ListBuffer[String] = ListBuffer()

  def load(): Unit = {
    // The test path is the usereventdetails input path with "test" appended; distinct keeps one
    // row per user-product pair so repeated events do not inflate the counts.
    usereventdetailstest = ParquetToDF.getDF(setInputPath("usereventdetails") + "test")
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID).distinct()
    // Renaming the similar product column to the product id column lets the join match recommended
    // items against test-set products.
    usersimilarproductscorecombinedranking = ParquetToDF.getDF(setInputPath("usersimilarproductscorecombinedranking"))
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID, Constants.STANDARD_COL_NAMES.PRODUCTID)
  }

  def doTransformations() = {
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("number of users in test set :" + usereventdetailstest.select(Constants.STANDARD_COL_NAMES.USERID).distinct().count())
    // The inner join keeps only test pairs that were also recommended, that is the hits; a user
    // with two hit products yields two rows, which is why the counts below use distinct.
    usershitratedf = usereventdetailstest.join(usersimilarproductscorecombinedranking, Seq(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID))
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("hit rate _number of users who bought from our recommended products :" + usershitratedf
      .select(Constants.STANDARD_COL_NAMES.USERID).distinct().count())
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("distinct products shown to users:" + usersimilarproductscorecombinedranking.
      select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct().count())
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("number of distinct products which are bought from our recommended products  :" + usershitratedf.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct().count())
    // Brick counts read the similar group level column, which the joined frame carries over from
    // the ranking side.
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("distinct bricks shown to users:" + usersimilarproductscorecombinedranking.
      select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct().count())
    user_hitrateAnalysis = user_hitrateAnalysis :+ ("number of distinct bricks which are bought from our bricks of recommended products  :" + usershitratedf.
      select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct().count())
  }

  def save(): Unit = {
    val spark = SparkConfig.getSparkSession()
    val sc = spark.sparkContext
    import spark.implicits._
    // coalesce(1) makes the analysis land in a single output partition.
    val df = sc.parallelize(user_hitrateAnalysis).toDF("userhitrateAnalysis").coalesce(1)
    DFToText.putDF(setOutputPath("userhitrateAnalysis", "userhitrateAnalysis"), df)
  }

}
