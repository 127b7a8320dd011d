/*
 * Merges each user's level 1 and level 2 similar-product rankings, fills gaps with the global
 * product ranking as level 3, and keeps at most topproductscutoff products per user. setArguments
 * must run before doTransformations, which reads the cutoff; load fills the input frames that
 * doTransformations then reassigns step by step. doTransformations writes the combined ranking
 * itself and reads it back. It also builds a ten-bucket summary of how many products each user
 * got, and save writes only that summary.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked._
import org.apache.spark.ml.feature.QuantileDiscretizer
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import ai.couture.obelisk.retail.legos.HyperParams

object CombineAllLevelResulstsAndGenrateFinalRankingshandpicked extends ArgumentsSetterUtils with BaseBlocks{
  var usersimilarproductscorelevel1: DataFrame = _
  var usersimilarproductscorelevel2: DataFrame = _
  var globalproductranking: DataFrame = _
  var usersimilarproductfinalranking: DataFrame = _
  var usersimilarproductfinalrankingquantiledistributiondf: DataFrame = _
  var usereventdetails:DataFrame= _
  /**
   * Used three ways: to trim the global ranking, to find users with too few distinct products, and
   * to cap each user's final list.
   */
  var topproductscutoff:Int=_
  override def setArguments(): Unit = {
    topproductscutoff=setArgument("topproductscutoff",HyperParams.B2CHandPicked.Topproductscutoff)
  }
  def load(): Unit = {
    usersimilarproductscorelevel1 = ParquetToDF.getDF(setInputPath("usersimilarproductscore"))
      .select(USERID, SIMILAR_PRODUCT_ID, RANK,"level")

    usersimilarproductscorelevel2 = ParquetToDF.getDF(setInputPath("usersimilarproductscorelevel2"))
      .select(USERID, SIMILAR_PRODUCT_ID, RANK,"level")

    // heuristicRank becomes RANK so that global rows can later be unioned with the per-user rows;
    // the level column is added only after the cross join.
    globalproductranking = ParquetToDF.getDF(setInputPath("globalproductranking"))
      .select(PRODUCTID,"heuristicRank")
        .toDF(SIMILAR_PRODUCT_ID,RANK)

    usereventdetails=ParquetToDF.getDF(setInputPath("usereventdetails"))

  }

  def doTransformations(): Unit = {

    globalproductranking=globalproductranking.filter(col(RANK)<=topproductscutoff)
    usersimilarproductfinalranking = UnionFunctions.union(usersimilarproductscorelevel1, usersimilarproductscorelevel2)
    // Users who have event rows but no level 1 or level 2 recommendation at all.
    val usersdonthavebothlevel1andlevel2recommendations=usereventdetails.select("userid").distinct.except(usersimilarproductfinalranking.select("userid").distinct)
    val usersdonthavetopsmiliarproducts=usersimilarproductfinalranking.groupBy(USERID).agg(countDistinct(SIMILAR_PRODUCT_ID).as("productscount")).filter(col("productscount")<topproductscutoff).select(USERID)
    // Users without enough level 1/2 recommendations get the global ranking as level 3
    globalproductranking=globalproductranking.crossJoin(UnionFunctions.union(usersdonthavebothlevel1andlevel2recommendations,usersdonthavetopsmiliarproducts)).withColumn("level",lit(3))

    usersimilarproductfinalranking = UnionFunctions.union(usersimilarproductfinalranking, globalproductranking)

    // When a product appears at several levels for one user, the row with the lowest level wins,
    // then the lowest rank. Level 1 rank 4 beats level 3 rank 2.
    var userproductwindow = Window.partitionBy(USERID, SIMILAR_PRODUCT_ID).orderBy("level", RANK)
    usersimilarproductfinalranking = usersimilarproductfinalranking
      .withColumn("duplicatesproductidrank", row_number().over(userproductwindow))
      .filter(col("duplicatesproductidrank") === 1)
      .drop("duplicatesproductidrank")

    // Level 1 and 2 products come first in their own rank order, then the level 3 fill in global
    // rank order, renumbered from 1.
    var userwindow = Window.partitionBy(USERID).orderBy("level", RANK)
    usersimilarproductfinalranking = usersimilarproductfinalranking
      .withColumn("finalrank", row_number().over(userwindow))
      .filter(col("finalrank") <= topproductscutoff)
      .select(USERID, SIMILAR_PRODUCT_ID, "finalrank")
      .toDF(USERID, SIMILAR_PRODUCT_ID, RANK)

    DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking","usersimilarproductscorecombinedranking"), usersimilarproductfinalranking)
    // The written ranking is read back and used for the distribution statistics below.
    usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking","usersimilarproductscorecombinedranking"))
    val usersimilarproductfinalrankingdistributiondf = usersimilarproductfinalranking
      .groupBy(USERID)
      .agg(countDistinct(SIMILAR_PRODUCT_ID).as("numberofsimilarproducts"))
      .orderBy("numberofsimilarproducts")
    // Splits users into up to ten approximate-quantile buckets by product count.
    val discretizer = new QuantileDiscretizer()
      .setInputCol("numberofsimilarproducts")
      .setOutputCol("quantile")
      .setNumBuckets(10)

    usersimilarproductfinalrankingquantiledistributiondf = discretizer.fit(usersimilarproductfinalrankingdistributiondf)
      .transform(usersimilarproductfinalrankingdistributiondf)

    // Per bucket, the smallest and largest product count, and the number of distinct users, stored
    // under the USERID column name.
    usersimilarproductfinalrankingquantiledistributiondf = usersimilarproductfinalrankingquantiledistributiondf
      .groupBy("quantile")
      .agg(
        min("numberofsimilarproducts").as("lowerrange_numberofsimilarproducts")
        , max("numberofsimilarproducts").as("higherrange_numberofsimilarproducts")
        , countDistinct(USERID).as(Constants.STANDARD_COL_NAMES.USERID)
      ).orderBy(asc("quantile"))
  }

  def save(): Unit = {

    // The summary goes to the combined-ranking output path with "quantiledistribution" appended.
    DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking","usersimilarproductscorecombinedranking")+"quantiledistribution", usersimilarproductfinalrankingquantiledistributiondf)

  }

}
