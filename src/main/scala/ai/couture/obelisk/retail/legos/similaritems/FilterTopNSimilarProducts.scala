/*
 * Re-ranks content-based similar-item candidates using each candidate's sales, wishlist and cart
 * engagement relative to its visibility, and writes both a plain top-N list and a re-ranked top-N
 * list. setArguments fixes the look-back start dates, N and a normalizing constant. load
 * aggregates GA cohort, checkout and wishlist data per item over those windows. doTransformations
 * turns each signal into a ratio against normalized views, ranks items by it and orders each
 * candidate group by those ranks, and save writes the results. The methods share state through the
 * object's vars, so they depend on being called in that order, and save deletes the temporary
 * directory that doTransformations creates.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.{GA_COHORT_VISIBILITY_LEGOS, DB_PRODUCT_INTERACTIONS_PATH, PROCESSED_WISHLIST_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import scala.util.Random

object FilterTopNSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {
  import STANDARD_COL_NAMES._
  /**
   * Fill value for ranks of similar items that have no row in a ranking table, so that such items
   * sort after every ranked item.
   */
  val LARGE_NUMBER: Long = 12345678

  /**
   * Used as the cut-off for both the netscore-ordered list and the re-ranked list.
   */
  var topn: Int = _
  /**
   * Each engagement score is divided by (NORM_CONSTANT - NormalizedViews); with the default 2.0,
   * an item with NormalizedViews 1 is divided by 1 and one with 0 is divided by 2.
   */
  var NORM_CONSTANT: Double = _
  /**
   * Filled by load, rebuilt by doTransformations and written by save; they stay null until those
   * methods run.
   */
  var similarsoutput, gaVisibilityCohort, topnsimilarsoutput, topnsimilarsoutput_reranked, interactionsDB, wishlistData: DataFrame = _

  // dates and paths
  var oldGaDate,
      oldPurchaseDate,
      oldWishlistDate,
      tempDir,
      currDagRunDate: String = _

  /**
   * Enumerating all the task arguments.
   */
  override def setArguments(): Unit = {
    // GA (relative) Date Argument
    oldGaDate = DateTimeUtil.getOldDate(setArgument("num_days_ga_data",7, args=taskConfigs), "yyyy-MM-dd")

    // Sales (relative) Date Argument
    oldPurchaseDate = DateTimeUtil.getOldDate(setArgument("num_days_purchase_data",7, args=taskConfigs), "yyyy-MM-dd")

    // Wishlist (relative) Date Argument
    oldWishlistDate = DateTimeUtil.getOldDate(setArgument("num_days_wishlist_data",7, args=taskConfigs), "yyyy-MM-dd")

    // Top n similar items to filter
    topn = setArgument("number_of_recommended_products",16, args=taskConfigs)

    // Constant that the normalized views are subtracted from in the ratios
    NORM_CONSTANT = setArgument("normalizing_constant",2.0 ,args=taskConfigs)

    // Current DAG Date Argument
    val similarsInit = HdfsUtils.getObject(B2CSimilars.SimilarsINIT).toString
    // When no currdate is given, it defaults to the value stored under B2CSimilars.SimilarsINIT;
    // it is the inclusive upper bound of every date filter in load.
    currDagRunDate = setArgument("currdate",similarsInit, args=taskConfigs)

  }

  /**
   * Loads the Datasets based on the arguments set earlier.
   */
  override def load(): Unit = {

   // Get the Similars
    similarsoutput = ParquetToDF.getDF(setInputPath("similarsoutput", taskConfigs)).withColumnRenamed("mapped_store", "store")

    // Per-day GA counters are summed per product between oldGaDate and currDagRunDate, both
    // inclusive, comparing yyyy-MM-dd strings. The result is persisted because the max aggregation
    // and the cross join each read it again.
    gaVisibilityCohort = ParquetToDF.getDF(GA_COHORT_VISIBILITY_LEGOS)
                              .filter(col(DATE) >= oldGaDate && col(DATE) <= currDagRunDate)
                              .groupBy(PRODUCTID)
                              .agg(sum(CheckoutsPerDay).as("Checkouts"),
                                   sum(TotalAddToCartPerDay).as("ATCs"),
                                   sum(PDPCountPerDay).as("PDPClicks"),
                                   sum(PLPViewsPerDay).as("PLPViews"))
                              .withColumnRenamed(PRODUCTID, ITEM_ID)
                              .persist()

    // Only checkout events with non-null ids and positive quantity and revenue count. Buyers are
    // counted once per product however often they bought, and units are summed.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
                          .filter(col(DATE) >= oldPurchaseDate && col(DATE) <= currDagRunDate)                              //Filter the needed data
                          .filter(col(USERID).isNotNull && col(PRODUCTID).isNotNull && col(DATE).isNotNull && lower(col(EVENT)) === "checkout")  //Prune the data
                          .where(col(QUANTITY) > 0 && col(BOOKED_REV) > 0)                                             //Prune the data further
                          .select(USERID, PRODUCTID, QUANTITY)                                                         //Get necessary cols
                          .groupBy(PRODUCTID)
                          .agg(
                            countDistinct(USERID).as("TotalDistinctPurchasers"),
                            sum(QUANTITY).as("TotalQuantity")
                          )
                          .withColumnRenamed(PRODUCTID, ITEM_ID).persist()

    // count on wishlistid skips rows where that column is null, so TotalWishlistCount counts only
    // wishlist rows with an id.
    wishlistData = ParquetToDF.getDF(PROCESSED_WISHLIST_PATH)
                    .filter(col(DATE) >= oldWishlistDate && col(DATE) <= currDagRunDate)
                    .groupBy(PRODUCTID)
                    .agg(count("wishlistid").as("TotalWishlistCount"))
                    .withColumnRenamed(PRODUCTID, ITEM_ID)
                    .persist()
  }

  /**
   * Processing steps
   */
  override def doTransformations(): Unit = {
    // A random ten-character suffix gives this run its own scratch directory; the directory is
    // removed at the end of save.
    tempDir = "/data/ecomm/shopco/processed/temp/"+Random.alphanumeric.take(10).mkString
    // Clears anything already at that path before the intermediate Parquet writes below.
    HdfsUtils.delete(s"${tempDir}")

    //GA Cohort : for the interaction types, calculate the global max and get normalized scores in another column for each
    val maxGAInteractions = gaVisibilityCohort.groupBy().agg(
                                          max("Checkouts").alias("MaxCheckouts"),
                                          max("ATCs").alias("MaxATCs"),
                                          max("PDPClicks").alias("MaxClicks"),
                                          max("PLPViews").alias("MaxViews")
                                        )

    // Cross-joining the one-row max table puts the global maxima on every item. For example,
    // Checkouts 30 with MaxCheckouts 120 gives 0.25, and a max of 0 gives 0 instead of dividing by
    // zero.
    val normalizedGAInteractions = gaVisibilityCohort.crossJoin(maxGAInteractions)
                                  .withColumn("NormalizedCheckouts",
                                        when(col("MaxCheckouts") > 0,
                                          col("Checkouts") / col("MaxCheckouts")).otherwise(0)
                                  )
                                    .withColumn("NormalizedATCs",
                                    when(col("MaxATCs") > 0,
                                      col("ATCs") / col("MaxATCs")).otherwise(0)
                                   )
                                   .withColumn("NormalizedViews",
                                   when(col("MaxViews") > 0,
                                     col("PLPViews") / col("MaxViews")).otherwise(0)
                                   )
                                    .withColumn("NormalizedClicks",
                                    when(col("MaxClicks") > 0,
                                      col("PDPClicks") / col("MaxClicks")).otherwise(0)
                                   )

// Find the ratios by dividing by normalised view score

    //SalesDB: for the interaction types, calculate the global max and get normalized scores in another column for each
    val maxPurchasers = interactionsDB.groupBy()
                                      .agg(max("TotalDistinctPurchasers").alias("MaxPurchasers"),
                                           max("TotalQuantity").alias("MaxQuantity"))

    // Same scaling for purchases: 5 distinct buyers against a maximum of 20 gives
    // NormalizedDistinctPurchasers 0.25.
    val normalizedSalesInteractions = interactionsDB.crossJoin(maxPurchasers)
                                      .withColumn("NormalizedDistinctPurchasers",
                                        when(col("MaxPurchasers") > 0,
                                          col("TotalDistinctPurchasers") / col("MaxPurchasers")).otherwise(0)
                                      )
                                      .withColumn("NormalizedQuantity",
                                        when(col("MaxQuantity") > 0,
                                          col("TotalQuantity") / col("MaxQuantity")).otherwise(0)
                                      )

//Wishlist table : for the interaction types, calculate the global max and get normalized scores in another column for each

    val maxWishlist = wishlistData.groupBy().agg(max("TotalWishlistCount").alias("MaxWishlist"))

    // Wishlist counts are scaled the same way, with 0 when the maximum is 0.
    val normalizedWishlist = wishlistData.crossJoin(maxWishlist)
                                    .withColumn("NormalizedWishlist",
                                      when(col("MaxWishlist") > 0,
                                      col("TotalWishlistCount")/col("MaxWishlist")).otherwise(0))

    //Join purchasedb with GA cohort
    var normPurchaseInteractionsPerNormViews = normalizedSalesInteractions.select(ITEM_ID,
                                                                    "NormalizedDistinctPurchasers", "NormalizedQuantity")
                                                 .join(normalizedGAInteractions.select(ITEM_ID, "NormalizedViews"), Seq(ITEM_ID), "right")
                                                 .na.fill(0, Seq("NormalizedDistinctPurchasers", "NormalizedQuantity"))
                                                 .withColumn("NDP_Per_NV", col("NormalizedDistinctPurchasers")/(lit(NORM_CONSTANT) - col("NormalizedViews")))
                                                 .withColumn("NQTY_Per_NV", col("NormalizedQuantity")/(lit(NORM_CONSTANT) - col("NormalizedViews")))
                                                 .withColumn("NDP_Per_NV_Rank", dense_rank.over(Window.partitionBy().orderBy(col("NDP_Per_NV").desc)))
                                                 .withColumn("NQTY_Per_NV_Rank", dense_rank.over(Window.partitionBy().orderBy(col("NQTY_Per_NV").desc)))

    // Writing the frame and reading it back makes later joins start from stored files rather than
    // re-running the cross joins and whole-table windows. The empty partitionBy ranks all items
    // together, and dense_rank gives equal ratios the same rank with no gaps.
    DFToParquet.putDF(tempDir+"/normPurchaseInteractionsPerNormViews",normPurchaseInteractionsPerNormViews)
    normPurchaseInteractionsPerNormViews = ParquetToDF.getDF(tempDir+"/normPurchaseInteractionsPerNormViews")

    // Join wishlistdb with GA Cohort
    var normWishlistPerNormViews = normalizedWishlist.select(ITEM_ID,"NormalizedWishlist")
                                                 .join(normalizedGAInteractions.select(ITEM_ID, "NormalizedViews"), Seq(ITEM_ID), "right")
                                                 .na.fill(0, Seq("NormalizedWishlist"))
                                                 .withColumn("NW_Per_NV", col("NormalizedWishlist")/(lit(NORM_CONSTANT) - col("NormalizedViews")))
                                                 .withColumn("NW_Per_NV_Rank", dense_rank.over(Window.partitionBy().orderBy(col("NW_Per_NV").desc)))

    // The right join keeps every GA item and fills missing wishlist counts with 0. For example,
    // NormalizedWishlist 0.6 with NormalizedViews 0.8 and NORM_CONSTANT 2.0 gives 0.6 / 1.2 = 0.5.
    DFToParquet.putDF(tempDir+"/normWishlistPerNormViews",normWishlistPerNormViews)
    normWishlistPerNormViews = ParquetToDF.getDF(tempDir+"/normWishlistPerNormViews")

    // Ratio for GA Cohort
    var normGAInteractionsPerNormViews = normalizedGAInteractions.withColumn("NATC_Per_NV", col("NormalizedATCs")/(lit(NORM_CONSTANT) - col("NormalizedViews")))
                                                             .withColumn("NC_Per_NV", col("NormalizedClicks")/(lit(NORM_CONSTANT) - col("NormalizedViews")))
                                                             .withColumn("NATC_Per_NV_Rank", dense_rank.over(Window.partitionBy().orderBy(col("NATC_Per_NV").desc)))
                                                             .withColumn("NC_Per_NV_Rank", dense_rank.over(Window.partitionBy().orderBy(col("NC_Per_NV").desc)))

    // Cart-add and click ratios come straight from the GA table, so every GA item gets them
    // without a join.
    DFToParquet.putDF(tempDir+"/normGAInteractionsPerNormViews",normGAInteractionsPerNormViews)
    normGAInteractionsPerNormViews = ParquetToDF.getDF(tempDir+"/normGAInteractionsPerNormViews")

    // row_number gives each candidate in a (SIMILAR_GROUP_LEVEL, ITEM_ID) group a distinct
    // position by descending netscore, so at most topn rows per group survive, and ties are broken
    // arbitrarily.
    val window1 = Window.partitionBy(SIMILAR_GROUP_LEVEL, ITEM_ID).orderBy(col("netscore").desc)
    topnsimilarsoutput = similarsoutput.withColumn("rank", row_number().over(window1))
      .filter(col("rank") <= topn)

    //Join all the ranks together for the similarsoutput
     topnsimilarsoutput_reranked = similarsoutput.withColumnRenamed("rank","ContentSimilarityRank")
           .join(normPurchaseInteractionsPerNormViews.withColumnRenamed(ITEM_ID, SIMILAR_ITEM_ID).select(SIMILAR_ITEM_ID, "NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"),
             Seq(SIMILAR_ITEM_ID), "left").na.fill(LARGE_NUMBER, Seq("NDP_Per_NV_Rank", "NQTY_Per_NV_Rank"))
           .join(normWishlistPerNormViews.withColumnRenamed(ITEM_ID, SIMILAR_ITEM_ID).select(SIMILAR_ITEM_ID, "NW_Per_NV_Rank"),
             Seq(SIMILAR_ITEM_ID), "left").na.fill(LARGE_NUMBER, Seq("NW_Per_NV_Rank"))
           .join(normGAInteractionsPerNormViews.withColumnRenamed(ITEM_ID, SIMILAR_ITEM_ID).select(SIMILAR_ITEM_ID, "NATC_Per_NV_Rank", "NC_Per_NV_Rank"),
             Seq(SIMILAR_ITEM_ID), "left").na.fill(LARGE_NUMBER, Seq("NATC_Per_NV_Rank", "NC_Per_NV_Rank"))

    // Candidates are ordered by purchaser rank first, then by quantity, cart-add, wishlist and
    // click ranks, and last by ContentSimilarityRank. A lower rank means a higher ratio, so two
    // candidates both at purchaser rank 3 are separated by their quantity rank.
    // ContentSimilarityRank is the renamed rank column of similarsoutput, so the ordering needs
    // the input to carry that column.
    val final_reranking_window = Window.partitionBy(SIMILAR_GROUP_LEVEL, ITEM_ID)
      .orderBy(col("NDP_Per_NV_Rank"),
        col("NQTY_Per_NV_Rank"),
        col("NATC_Per_NV_Rank"),
        col("NW_Per_NV_Rank"),
        col("NC_Per_NV_Rank"),
        col("ContentSimilarityRank"))

    // rank() gives rows tied on all six keys the same value, so a group can keep more than topn
    // rows. The reranked list starts from the full similarsoutput, not from the netscore-filtered
    // list.
    topnsimilarsoutput_reranked = topnsimilarsoutput_reranked.withColumn("rank", rank().over(final_reranking_window))
                                    .filter(col("rank") <= topn)
                                    .drop("NDP_Per_NV_Rank", "NQTY_Per_NV_Rank", "NATC_Per_NV_Rank",
                                          "NW_Per_NV_Rank", "NC_Per_NV_Rank", "ContentSimilarityRank").persist()
  }

  /**
   * Persist the Final Outputs
   */
  override def save(): Unit = {
    // Written before topnsimilarsoutput is unpersisted, so the write still uses the in-memory
    // data.
    DFToParquet.putDF(setOutputPath("topnsimilarsoutput", "topnsimilarsoutput", taskConfigs),topnsimilarsoutput)
    topnsimilarsoutput.unpersist()
    DFToParquet.putDF(setOutputPath("topnsimilarsoutput_reranked", "topnsimilarsoutput_reranked", taskConfigs),topnsimilarsoutput_reranked)
    // A second copy goes under SimilarsHistory in a date=<currDagRunDate> directory, so each run
    // date has its own history partition.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/SimilarsHistory/date=${currDagRunDate}",topnsimilarsoutput_reranked)
    topnsimilarsoutput_reranked.unpersist()
    // Removes the intermediate Parquet files from doTransformations, which are no longer read once
    // both outputs are written.
    HdfsUtils.delete(s"${tempDir}")
  }

}
