/*
 * Builds per-product rating features from dated SKU-level rating snapshots, once for a training
 * cut-off date and once for a test cut-off date. setArguments fixes the test cut-off and load
 * reads the SKU-to-product mapping. doTransformations then reads the ratings and derives both sets
 * through deriveRatingsFeatures, which depends on that state. save writes the two results as
 * parquet.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, PRODUCTID, PRODUCTSKU}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{avg, col, dense_rank, desc}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try

object GenerateRatingFeatures extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession()
  // Merges differing schemas across the parquet files being read.
  spark.conf.set("spark.sql.parquet.mergeSchema", "true")
  private var ratings: DataFrame = _
  private var productOptionMapper: DataFrame = _
  private var ratingsTrain: DataFrame = _
  private var ratingsTest: DataFrame = _
  /**
   * Test cut-off date in yyyy-MM-dd; the train cut-off is derived from it.
   */
  private var oneDayBeforePLPRankingIsShown: String = _

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShown = setArgument(
      "testDate",
      HdfsUtils.getObject[String](LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    )
  }

  override def load(): Unit = {
    // distinct stops a repeated SKU-product pair from duplicating rating rows in the join.
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper"))
      .select(col("itemid").as(PRODUCTID), col("itemsku").as(PRODUCTSKU))
      .distinct()
  }

  override def doTransformations(): Unit = {
    // Any failure while reading or deriving the ratings skips the task
    _skipTask = Try {
      // na.drop removes any row with a null in the four selected columns.
      ratings = ParquetToDF.getDF(setInputPath("ratings"))
        .select(col(DATE), col("id").as(PRODUCTSKU),
          col("averageRating_double").as("rating"), col("numUserRatings_int").as("num_user_ratings"))
        .na.drop()

      ratingsTrain = ratings.transform(deriveRatingsFeatures("train"))
      ratingsTest = ratings.transform(deriveRatingsFeatures("test"))
    }.isFailure
  }

  /**
   * dense_rank gives rank 1 to every row on a SKU's latest date, so same-day rows are averaged
   * together; e.g. a product whose two SKUs rate 4.0 and 5.0 gets 4.5.
   */
  private def deriveRatingsFeatures(dataset: String)(df: DataFrame): DataFrame = {
    val ratingsDate = dataset match {
      // Train shifts the cut-off by 2 through DateTimeUtil; any other label throws a MatchError.
      case "train" => DateTimeUtil.getOldDateFromHere(2, oneDayBeforePLPRankingIsShown, "yyyy-MM-dd")
      case "test" => oneDayBeforePLPRankingIsShown
    }

    // Latest rating per SKU up to the cut-off date, averaged per product
    df.filter(col(DATE) <= ratingsDate)
      .withColumn("rank", dense_rank()
        .over(Window.partitionBy(PRODUCTSKU).orderBy(desc(DATE))))
      .filter(col("rank") === 1)
      .join(productOptionMapper, Seq(PRODUCTSKU))
      .groupBy(PRODUCTID)
      .agg(
        avg("rating").as("rating"),
        avg("num_user_ratings").as("num_user_ratings")
      )
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("rating_features_train", "RatingFeatures/train"), ratingsTrain)
    DFToParquet.putDF(setOutputPath("rating_features_test", "RatingFeatures/test"), ratingsTest)
  }

}
