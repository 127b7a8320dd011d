/*
 * Merges per-user similar-product rankings from two input levels with a fallback ranking of
 * globally revenue-ranked products, then writes each user's capped final list and a ten-bucket
 * distribution of list sizes. The setArguments, load, doTransformations and save hooks share state
 * through the object's var fields: load fills the input frames, doTransformations rebinds them
 * step by step, and save clears the intermediate folder. Most steps are written to Parquet under
 * the output path plus "inter/N" and read straight back, so the next step starts from materialized
 * data; a folder is deleted once its last reader has been materialized. If the combined level
 * frame is empty, every user instead gets the global ranking for their possible L1 codes.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants.{BRICK_DETAILS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.HyperParams.B2CInspiredFromBrowsingHistory._
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.ml.feature.QuantileDiscretizer
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object CombineAllLevelResulstsAndGenrateFinalRankings extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Frames handed between hooks; doTransformations reassigns several of them many times, so what a
   * field holds depends on the step reached.
   */
  var usersimilarproductscorelevel1, usersimilarproductscorelevel2, globalproductranking, usereventdetails, recentbrowsedproducts, usersimilarproductfinalranking,
  usersimilarproductfinalrankingquantiledistributiondf, userpossiblel1code, brickdetailslegos, productAttributes: DataFrame = _
  /**
   * topproductscutoff caps products per user; categoryrestrictedpoducts caps products per user and
   * similar group level, or per group level across all users in the fallback branch.
   */
  var topproductscutoff, categoryrestrictedpoducts: Int = _
  var currdate: String = _

  /**
   * This Method should contain all the job argument definitions.
   */
  override def setArguments(): Unit = {
    topproductscutoff = setArgument("topproductscutoff", HyperParams.B2CInspiredFromBrowsingHistory.Topproductscutoff)
    categoryrestrictedpoducts = setArgument("categoryrestrictedpoducts", HyperParams.B2CInspiredFromBrowsingHistory.Categoryrestrictedpoducts)
    // The default is the toString of whatever HdfsUtils.getObject returns for the
    // InspiredBrowsingHistoryINIT path.
    currdate = setArgument("currdate", HdfsUtils.getObject(HyperParams.B2CInspiredFromBrowsingHistory.InspiredBrowsingHistoryINIT).toString)
  }

  /**
   * This method should load all the required dataFrames from different sources.
   */
  override def load(): Unit = {
    // Both level inputs are cut to the same five columns so the union in doTransformations lines
    // up; the "level" value later sorts lower levels ahead of higher ones.
    usersimilarproductscorelevel1 = ParquetToDF.getDF(setInputPath("usersimilarproductscore", taskConfigs)).select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, SIMILAR_PRODUCT_ID, STANDARD_COL_NAMES.RANK, "level")
    usersimilarproductscorelevel2 = ParquetToDF.getDF(setInputPath("usersimilarproductscorelevel2", taskConfigs)).select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, SIMILAR_PRODUCT_ID, STANDARD_COL_NAMES.RANK, "level")
    // productid is renamed to SIMILAR_PRODUCT_ID and heuristicRank to RANK, so global rows can be
    // anti-joined with recent products and unioned with the level rows.
    globalproductranking = ParquetToDF.getDF(setInputPath("globalproductranking", taskConfigs)).select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "aggregatedBookedRevenue", "heuristicRank").toDF(SIMILAR_PRODUCT_ID, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "aggregatedBookedRevenue", STANDARD_COL_NAMES.RANK)
    recentbrowsedproducts = ParquetToDF.getDF(setInputPath("userrecentproducts", taskConfigs)).select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID).toDF(STANDARD_COL_NAMES.USERID, SIMILAR_PRODUCT_ID)
    // A user with several possible L1 codes keeps one row per code, which later multiplies that
    // user's global candidates.
    userpossiblel1code = ParquetToDF.getDF(setInputPath("userpossiblel1code", taskConfigs)).select(STANDARD_COL_NAMES.USERID, POSSIBLEL1CODE).toDF(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.L1CODE)
    // Distinct (L1 code, group level) pairs; a group level listed under two L1 codes would
    // duplicate each level row in the join below.
    brickdetailslegos = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH).select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()
    // All columns are kept, but only USERID is read, as the set of users who should receive
    // recommendations.
    usereventdetails = ParquetToDF.getDF(setInputPath("usereventdetails", taskConfigs))
  }

  /**
   * All the compute logic should be a part of this method.
   */
  override def doTransformations(): Unit = {
    // The inner join adds L1CODE to each level row and drops rows whose group level has no
    // brick-details entry.
    usersimilarproductfinalranking = UnionFunctions.union(usersimilarproductscorelevel1, usersimilarproductscorelevel2).join(brickdetailslegos, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
    DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs) + "inter/1", usersimilarproductfinalranking)
    // inter/1 is reread again after the references are cleared further down, so it is kept until
    // save.
    usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs) + "inter/1");
    // count runs a Spark job on the reread data; zero rows send the job to the global-only
    // fallback.
    if (usersimilarproductfinalranking.count() > 0) {
      //Find users with zero level1 and level2 recommendations.(users which didn't get picked by level1 and level2 algorithms)
      val usersdonthavebothlevel1andlevel2recommendations = usereventdetails.select("userid").distinct.except(usersimilarproductfinalranking.select("userid").distinct())

      //Find users who don't have topproducts similar to the recent browsed product
      val usersdonthavetopsmiliarproducts = usersimilarproductfinalranking.groupBy(STANDARD_COL_NAMES.USERID).agg(countDistinct(SIMILAR_PRODUCT_ID).as("productscount")).filter(col("productscount").<(topproductscutoff)).select(STANDARD_COL_NAMES.USERID)

      //Find users who don't have categoryrestrictedpoducts for any category  similar to the recent browsed product
      val usersdonthavecategorywiserestriction = usersimilarproductfinalranking.groupBy(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).agg(countDistinct(SIMILAR_PRODUCT_ID).as("productscount")).
        filter(col("productscount").<(categoryrestrictedpoducts)).select(STANDARD_COL_NAMES.USERID).distinct()

      //users which require glbal product ranking
      var usersrequireglobalproductranking = UnionFunctions.union(usersdonthavetopsmiliarproducts, usersdonthavecategorywiserestriction, usersdonthavebothlevel1andlevel2recommendations).select(STANDARD_COL_NAMES.USERID).distinct
      // Inner join: a needy user without any possible L1 code drops out here and gets no global
      // fill.
      usersrequireglobalproductranking = usersrequireglobalproductranking.join(userpossiblel1code, Seq(STANDARD_COL_NAMES.USERID))

      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/2", usersrequireglobalproductranking)
      usersrequireglobalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/2")

      // Pairs each needy user with every globally ranked product of their L1 codes; level 3 puts
      // these after both level inputs in every later ordering. A user with two codes of 500
      // products each gets 1000 rows.
      globalproductranking = globalproductranking.join(usersrequireglobalproductranking, Seq(STANDARD_COL_NAMES.L1CODE)).withColumn("level", lit(3))
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/3", globalproductranking)
      globalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/3")
      // inter/2 had one reader, the join above, whose output is now materialized at inter/3.
      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)   + "inter/2")

      //REMOVE RECENTLY EXPOSED PRODUCTS
      globalproductranking = globalproductranking.join(recentbrowsedproducts, Seq(STANDARD_COL_NAMES.USERID, SIMILAR_PRODUCT_ID), "leftanti")
      // The left anti join above has already removed every (user, product) pair the user recently
      // browsed.
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/5", globalproductranking)
      globalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/5")

      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/3")

      //REMOVE REDUNDANCY
      var alreadyrecommendedbricks = usersimilarproductfinalranking.select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct
      // Pairs of user and group level that levels 1 and 2 already cover.
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/12", alreadyrecommendedbricks)
      alreadyrecommendedbricks = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/12")

      // The left anti join drops global products in any group level the user already has from
      // levels 1 or 2, so the fill only adds new group levels; broadcast hints Spark to ship the
      // pair list to each executor.
      globalproductranking = globalproductranking.join(broadcast(alreadyrecommendedbricks), Seq(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "leftanti")
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/6", globalproductranking)

      // References are cleared and a JVM garbage collection requested before reloading inter/1 and
      // inter/6; System.gc is only a request.
      globalproductranking = null
      usersimilarproductfinalranking = null;
      System.gc()

      usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/1");
      globalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/6");

      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/5")
      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/12")

      // Renumbers each user's global candidates by descending revenue across all their L1 codes,
      // replacing the old RANK; equal revenues get arbitrary but distinct numbers, e.g. 900, 700,
      // 700 become 1, 2, 3 in either order for the 700s.
      globalproductranking = globalproductranking.withColumn("rank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.USERID).orderBy(desc("aggregatedBookedRevenue"))))

      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/7", globalproductranking)
      globalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/7")
      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/6")

      //category limit
      globalproductranking = globalproductranking.withColumn("categoryrank", row_number().over(Window.partitionBy(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy("rank"))).filter(col("categoryrank").<=(categoryrestrictedpoducts)).
        select(STANDARD_COL_NAMES.USERID, SIMILAR_PRODUCT_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.RANK, "level")
      // The frame written here holds at most categoryrestrictedpoducts global rows per user and
      // group level, taken in revenue-rank order: with a cap of 5 and 12 products in a group,
      // ranks 1 to 5 of that group remain.
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/8", globalproductranking)
      globalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/8")
      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/7")

      // Level 1 and 2 rows come from inter/1 as reread above, not from the frame filtered earlier.
      usersimilarproductfinalranking = UnionFunctions.union(usersimilarproductfinalranking, globalproductranking)

      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/9", usersimilarproductfinalranking)
      usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/9")

      val userproductwindow = Window.partitionBy(STANDARD_COL_NAMES.USERID,
        SIMILAR_PRODUCT_ID).orderBy("level", STANDARD_COL_NAMES.RANK)
      // Keeps one row per user and product, the one with the lowest level and then the lowest
      // rank: a product seen at level 1 rank 7 and level 3 rank 2 keeps its level-1 row.
      usersimilarproductfinalranking = usersimilarproductfinalranking.withColumn("duplicatesproductidrank", row_number().over(userproductwindow)).filter(col("duplicatesproductidrank") === 1).drop("duplicatesproductidrank")

      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/10", usersimilarproductfinalranking)
      // Same release-and-reload step as before, now around inter/10.
      globalproductranking = null
      usersimilarproductfinalranking = null;
      System.gc()

      usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/10")
      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/9")

      val usercategorywindow = Window.partitionBy(STANDARD_COL_NAMES.USERID,
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy("level", STANDARD_COL_NAMES.RANK)

      // Applies the per-group cap again across all levels together, so level-1 rows fill a group
      // before level-2 and global ones.
      usersimilarproductfinalranking = usersimilarproductfinalranking.withColumn("categoryrank", row_number().over(usercategorywindow)).filter(col("categoryrank").<=(categoryrestrictedpoducts))
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/11", usersimilarproductfinalranking)
      usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter/11")
      HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)   + "inter/10")

      val userwindow = Window.partitionBy(STANDARD_COL_NAMES.USERID).orderBy("level", STANDARD_COL_NAMES.RANK)
      // finalrank numbers each user's rows 1 upward by level then rank and keeps the first
      // topproductscutoff; with a cutoff of 20 and 8 level-1, 10 level-2 and 6 level-3 rows, all
      // 18 level rows plus the first 2 global rows stay. finalrank becomes the output RANK column.
      usersimilarproductfinalranking = usersimilarproductfinalranking.withColumn("finalrank", row_number().over(userwindow)).filter(col("finalrank").<=(topproductscutoff)).
        select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, SIMILAR_PRODUCT_ID, "finalrank").
        toDF(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, SIMILAR_PRODUCT_ID, STANDARD_COL_NAMES.RANK)
      // The final list goes to the output path itself; intermediates sit under that path plus
      // "inter", which save removes.
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs), usersimilarproductfinalranking)
      usersimilarproductfinalranking = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs))
      // Distinct products per user, the input to the distribution report.
      val usersimilarproductfinalrankingdistributiondf = usersimilarproductfinalranking.groupBy(STANDARD_COL_NAMES.USERID).agg(countDistinct(SIMILAR_PRODUCT_ID).as("numberofsimilarproducts")).orderBy("numberofsimilarproducts")
      // QuantileDiscretizer fits approximate split points; when many users share the same count,
      // duplicate splits collapse and fewer than 10 buckets can result.
      val discretizer = new QuantileDiscretizer().setInputCol("numberofsimilarproducts").setOutputCol("quantile").setNumBuckets(10)
      usersimilarproductfinalrankingquantiledistributiondf = discretizer.fit(usersimilarproductfinalrankingdistributiondf).transform(usersimilarproductfinalrankingdistributiondf)
      // For each bucket the smallest and largest list size and the number of users, written next
      // to the final output.
      usersimilarproductfinalrankingquantiledistributiondf = usersimilarproductfinalrankingquantiledistributiondf.groupBy("quantile").agg(min("numberofsimilarproducts").
        as("lowerrange_numberofsimilarproducts"), max("numberofsimilarproducts").as("higherrange_numberofsimilarproducts"), countDistinct(STANDARD_COL_NAMES.USERID).
        as(STANDARD_COL_NAMES.USERID)).orderBy(asc("quantile"))
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs) + "quantiledistribution", usersimilarproductfinalrankingquantiledistributiondf)
    }//Global ranking if no other algorithm produces results
    else{
      // Fallback window ranks products per group level over all users by descending revenue, since
      // there is no per-user data to rank by.
      val usercategorywindow = Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy(col("aggregatedBookedRevenue").desc)
      // Keeps the top categoryrestrictedpoducts products of each group level, then renumbers the
      // survivors per L1 code by revenue and keeps the first topproductscutoff; every user with
      // that L1 code gets the same list.
      globalproductranking = globalproductranking.withColumn("categoryrestrictedpoductsrank", row_number().over(usercategorywindow)).filter(col("categoryrestrictedpoductsrank").<=(categoryrestrictedpoducts)).
        drop("categoryrestrictedpoductsrank")
        .withColumn("heuristicRank",row_number().over(Window.partitionBy(STANDARD_COL_NAMES.L1CODE).orderBy(col("aggregatedBookedRevenue").desc))).filter(col("heuristicRank").<=(topproductscutoff))
        .select(STANDARD_COL_NAMES.L1CODE,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,SIMILAR_PRODUCT_ID,"heuristicRank")
        .toDF(STANDARD_COL_NAMES.L1CODE,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,SIMILAR_PRODUCT_ID,STANDARD_COL_NAMES.RANK)

      // Each user from the event data is joined to their possible L1 codes and then to that code's
      // list; users without a code get nothing, and a user with two codes gets two products ranked
      // 1.
      var allusersrecommendations = usereventdetails.select(STANDARD_COL_NAMES.USERID).distinct().join(userpossiblel1code, Seq(STANDARD_COL_NAMES.USERID)).
        join(globalproductranking,Seq(STANDARD_COL_NAMES.L1CODE)).select(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.L1CODE,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,SIMILAR_PRODUCT_ID,STANDARD_COL_NAMES.RANK)

      // This branch writes no "inter" folders; the final frame is reread so the distribution is
      // computed from stored data.
      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs), allusersrecommendations)
      allusersrecommendations = ParquetToDF.getDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs))

      // Same ten-bucket report of products per user as the main branch produces.
      val usersimilarproductfinalrankingdistributiondf = allusersrecommendations.groupBy(STANDARD_COL_NAMES.USERID).agg(countDistinct(SIMILAR_PRODUCT_ID).as("numberofsimilarproducts")).orderBy("numberofsimilarproducts")
      val discretizer = new QuantileDiscretizer().setInputCol("numberofsimilarproducts").setOutputCol("quantile").setNumBuckets(10)
      usersimilarproductfinalrankingquantiledistributiondf = discretizer.fit(usersimilarproductfinalrankingdistributiondf).transform(usersimilarproductfinalrankingdistributiondf)
      usersimilarproductfinalrankingquantiledistributiondf = usersimilarproductfinalrankingquantiledistributiondf.groupBy("quantile").agg(min("numberofsimilarproducts").
        as("lowerrange_numberofsimilarproducts"), max("numberofsimilarproducts").as("higherrange_numberofsimilarproducts"), countDistinct(STANDARD_COL_NAMES.USERID).
        as(STANDARD_COL_NAMES.USERID)).orderBy(asc("quantile"))

      DFToParquet.putDF(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs) + "quantiledistribution", usersimilarproductfinalrankingquantiledistributiondf)
    }
  }


  /**
   * Removes the intermediate outputs written under the output path.
   */
  override def save(): Unit = {
    // Deleting the whole "inter" folder removes inter/1, inter/8 and inter/11, which the main
    // branch never deletes itself.
    HdfsUtils.delete(setOutputPath("usersimilarproductscorecombinedranking", "usersimilarproductscorecombinedranking", taskConfigs)  + "inter")
  }
}
