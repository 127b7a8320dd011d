/*
 * Ranks products within each similar group by one chosen signal (listing views and clicks,
 * similar-widget views and sessions, or checkout revenue), then splits them by rank parity between
 * a variant and a default output for an A/B experiment. setArguments reads the date window and
 * flags, and may mark the run for skipping through a split object on HDFS. load builds
 * prodBrickMap with a productRank column, doTransformations can fill in missing ranks, and save
 * writes the rankings, the product-to-variant mapping and per-group split metrics. The stages pass
 * data only through the object's mutable fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.similaritems.variant

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams.B2CSimilars
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}

import scala.util.Random

object GenerateOddEvenSplitsItemidsForExperimentation extends ArgumentsSetterUtils with BaseBlocks {

  var brickDF: DataFrame = _
  var prodAttributes: DataFrame = _
  var interactionsDB: DataFrame = _
  var prodBrickMap: DataFrame = _
  var brickIdVariantDF: DataFrame = _
  var gaSimilarWidgetInteractions: DataFrame = _
  var finalProductRankDF: DataFrame = _
  var gaVisibilityCohort: DataFrame = _
  var metricsDF: DataFrame = _
  var bricksList: Array[String] = _
  var excludeStoreProducts: Array[String] = _
  var considerBrickidFile: Boolean = false
  var isLiveProducts: Boolean = false
  var computeOddEvenSplit: Boolean = false
  var overrideOddEvenSplitObject: Boolean = false
  var considerInteractionsDB: Boolean = false
  var considerSimilarwidgetInteractions: Boolean = false
  var includeSomeRankForNoRankProducts: Boolean = false
  var considerPLPViews: Boolean = false
  var showOddRankProductsWithDefaultOutput: Boolean = false
  var previousNDaysDateString: String = _
  var currDagRunDate: String = _
  var criteriaDescription: String = _
  var finalMetricsSavePath: String = _
  var finalProductIdSplitsPath: String = _
  var productVariantMappingPath: String = _
  /**
   * Partitioned with no ordering, so a max over it spans the whole group rather than a running
   * frame.
   */
  var maxRankWindowBySimilarGroupLevel: WindowSpec = Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
  /**
   * A random 10-character suffix gives each run its own scratch directory, which save deletes at
   * the end.
   */
  val tempDir = "/data/ecomm/retailco/processed/b2cSimilars/temp/" + Random.alphanumeric.take(10).mkString

  override def setArguments(): Unit = {
    // The run date defaults to the value stored in the SimilarsINIT object. The window start is
    // num_days (default 7) before it, both as yyyy-MM-dd strings that are later compared against
    // the date columns.
    currDagRunDate = setArgument("currdate",
      HdfsUtils.getObject(B2CSimilars.SimilarsINIT).toString(), args = taskConfigs)
    previousNDaysDateString = DateTimeUtil.getOldDateFromHere(setArgument("num_days", 7, args = taskConfigs)
      , currDagRunDate, "yyyy-MM-dd")

    overrideOddEvenSplitObject = setArgument("override_odd_even_split_object", false, args = taskConfigs)
    computeOddEvenSplit = setArgument("compute_odd_even_split", false, args = taskConfigs)

    // Writing compute_again first makes the skip check below fail, so an override forces
    // recomputation even when compute_odd_even_split is false.
    if (overrideOddEvenSplitObject) {
      HdfsUtils.writeObject("compute_again", B2CSimilars.SimilarsOddEvenItemIdSplit, true)
    }

    // Skips only when no recompute is asked, a split object exists and it doesn't hold
    // compute_again. save writes already_computed there, so a finished run makes the next run skip
    // by default.
    if (!computeOddEvenSplit && HdfsUtils.existPath(B2CSimilars.SimilarsOddEvenItemIdSplit)
      && HdfsUtils.getObject(B2CSimilars.SimilarsOddEvenItemIdSplit).toString() != "compute_again") {
      _skipTask = true
    }

    considerInteractionsDB = setArgument("consider_interactionsdb", false, args = taskConfigs)
    considerSimilarwidgetInteractions = setArgument("consider_similar_widget_interactions", false, args = taskConfigs)
    considerPLPViews = setArgument("consider_plp_views", false, args = taskConfigs)
    includeSomeRankForNoRankProducts = setArgument("include_rank_for_null_rank_products", false, args = taskConfigs)
    showOddRankProductsWithDefaultOutput = setArgument("odd_rank_products_with_default_outputs", false, args = taskConfigs)
  }

  /*
*
csvToDf: "brick_variant_path"
ParquetToDf: "option_mapper_path"
 */
  override def load(): Unit = {

    // Keeps only the brick-to-variant rows for the run date. save inner-joins on this, so groups
    // without a row for that date drop out.
    brickIdVariantDF = CSVToDF.getDF(setInputPath("brick_variant_path", taskConfigs)).drop("variantDescription").filter(col("date") === currDagRunDate)
    prodBrickMap = ParquetToDF.getDF(setInputPath("option_mapper_path", taskConfigs)).select(col(Constants.STANDARD_COL_NAMES.ITEM_ID),
      col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)).distinct()

    // Each enabled signal overwrites criteriaDescription, so with several flags the last block run
    // (interactionsDB, then similar widget, then PLP) names the criteria. save picks paths in the
    // order interactionsDB, PLP, similar widget.
    if (considerPLPViews) {
      criteriaDescription = "split criteria according to GaCohortVisibilityLegosFNL i.e., PLPViews, PDPClicks, Checkouts, ATCs"
      // row_number numbers each group 1, 2, 3… by PLP views, then PDP clicks, ATCs and checkouts,
      // all descending. Ties on every metric get an arbitrary order.
      gaVisibilityCohort = ParquetToDF.getDF(setInputPath("ga_cohort_visibility_path", taskConfigs))
        .filter((col(Constants.STANDARD_COL_NAMES.DATE) >= previousNDaysDateString) &&
          (col(Constants.STANDARD_COL_NAMES.DATE) <= currDagRunDate))
        .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
        .agg(sum(Constants.STANDARD_COL_NAMES.PLPViewsPerDay).as("PLPViews"),
          sum(Constants.STANDARD_COL_NAMES.PDPCountPerDay).as("PDPClicks"),
          sum(Constants.STANDARD_COL_NAMES.CheckoutsPerDay).as("Checkouts"),
          sum(Constants.STANDARD_COL_NAMES.TotalAddToCartPerDay).as("ATCs"))
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ITEM_ID)
        .join(prodBrickMap, Seq(Constants.STANDARD_COL_NAMES.ITEM_ID))
        .withColumn("productRank", row_number()
          .over(
            Window.orderBy(desc("PLPViews"), desc("PDPClicks"),
              desc("ATCs"), desc("Checkouts")).partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))

      // Writing the ranking and reading it back pins the row_number result, so later joins see one
      // stored set of ranks. The left join keeps products with no activity and leaves their
      // productRank null.
      DFToParquet.putDF(s"$tempDir/GaCohortVisibilityLegosFNLProductRanking", gaVisibilityCohort)
      gaVisibilityCohort = ParquetToDF.getDF(s"$tempDir/GaCohortVisibilityLegosFNLProductRanking")
      prodBrickMap = prodBrickMap.join(gaVisibilityCohort, Seq(
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "left")
    }
    if (considerSimilarwidgetInteractions) {
      criteriaDescription = "split criteria according to SimilarWidget base product views and agg sum of distinct session"
      // Drops rows with no views or with more clicks than views. It then sums views and counts
      // distinct sessions per item and day, and sums both over the window. For example, 3 sessions
      // on day one and 2 on day two give 5, even if one session spans both days.
      gaSimilarWidgetInteractions = ParquetToDF.getDF(setInputPath("interactions_data_path", taskConfigs)).
        filter((col(Constants.STANDARD_COL_NAMES.DATE) >= previousNDaysDateString) && (col(Constants.STANDARD_COL_NAMES.DATE) <= currDagRunDate)).
        filter(col("views") >= col("clicks") && col("views") > 0).
        select(col("productId").as(Constants.STANDARD_COL_NAMES.ITEM_ID), col("views"), col("sessionId"), col(Constants.STANDARD_COL_NAMES.DATE)).
        groupBy(col(Constants.STANDARD_COL_NAMES.ITEM_ID), col(Constants.STANDARD_COL_NAMES.DATE)).
        agg(sum(col("views")).as("totalViewsInADay"), countDistinct(col("sessionId")).as("distinctSessionsBaseProductViewed")).
        groupBy(col(Constants.STANDARD_COL_NAMES.ITEM_ID)).
        agg(sum(col("totalViewsInADay")).as("totalViewsAcrossConsideredTimePeriod"), sum(col("distinctSessionsBaseProductViewed")).as("totalDistinctSessionsBaseProductViewed")).
        join(prodBrickMap.select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID)).
        withColumn("productRank", row_number()
          .over(
            Window.orderBy(desc("totalViewsAcrossConsideredTimePeriod"), desc("totalDistinctSessionsBaseProductViewed"))
              .partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))

      DFToParquet.putDF(s"$tempDir/gaInteractionsProductRanking", gaSimilarWidgetInteractions)
      gaSimilarWidgetInteractions = ParquetToDF.getDF(s"$tempDir/gaInteractionsProductRanking")
      // Dropping productRank first keeps only this signal's rank when PLP ranking also ran. The
      // PLP metric columns stay.
      prodBrickMap = prodBrickMap.drop("productRank").join(gaSimilarWidgetInteractions, Seq(
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "left")
    }
    if (considerInteractionsDB) {

      criteriaDescription = "split criteria according to interactionsDB product revenue"
      // Sums revenue over checkout events that have positive quantity and booked revenue and a
      // user, product and date present, then ranks by that revenue within each group.
      interactionsDB = ParquetToDF.getDF(setInputPath("interactions_db_path", taskConfigs)).
        filter((col(Constants.STANDARD_COL_NAMES.DATE) >= previousNDaysDateString) && (col(Constants.STANDARD_COL_NAMES.DATE) <= currDagRunDate)).
        filter(col(Constants.STANDARD_COL_NAMES.USERID).isNotNull && col(Constants.STANDARD_COL_NAMES.PRODUCTID).
          isNotNull && col(Constants.STANDARD_COL_NAMES.DATE).
          isNotNull && lower(col(Constants.STANDARD_COL_NAMES.EVENT)).===("checkout")).
        where(col(Constants.STANDARD_COL_NAMES.QUANTITY).>(0) && col(Constants.STANDARD_COL_NAMES.BOOKED_REV).>(0)).
        groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID).
        agg(sum(Constants.STANDARD_COL_NAMES.BOOKED_REV).as("revenueEarned")).
        withColumnRenamed(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ITEM_ID).
        join(prodBrickMap.select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), Seq(Constants.STANDARD_COL_NAMES.ITEM_ID)).
        withColumn("productRank", row_number()
          .over(Window.orderBy(desc("revenueEarned")).partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      // maxRank here is the group's highest revenue rank. doTransformations recomputes it when it
      // fills missing ranks.
      prodBrickMap = prodBrickMap.drop("productRank").join(interactionsDB, Seq(
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "left").
        withColumn("maxRank", max("productRank").over(maxRankWindowBySimilarGroupLevel))
    }
  }

  // Optionally gives unranked products random ranks following the group's max rank.
  override def doTransformations(): Unit = {
    // With no signal enabled there is no productRank, so every product gets a null int rank.
    // Without the fill option, each of those products ends up as default in save.
    if (!prodBrickMap.columns.contains("productRank")) prodBrickMap = prodBrickMap.withColumn("productRank", lit(null).cast("int"))
    finalProductRankDF = if (includeSomeRankForNoRankProducts) {
      // This maxRank replaces any from load. A group with no ranked product has a null maxRank, so
      // its new ranks stay null too.
      prodBrickMap = prodBrickMap.withColumn("maxRank", max("productRank").over(maxRankWindowBySimilarGroupLevel))
      // Shuffling, then numbering by monotonically_increasing_id within the group, gives unranked
      // products a random order. For example, a group with ranks 1 to 3 and two unranked items
      // gives those items 4 and 5 in random order.
      val dfNoRank = prodBrickMap.filter(col("productRank").isNull).orderBy(rand())
      // The unranked rows take their assigned newRank as productRank too, which save splits on.
      val dfWithRank = prodBrickMap.filter(col("productRank").isNotNull).withColumn("newRank", col("productRank"))
      val rankWindowForNulls = Window.partitionBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy(monotonically_increasing_id())
      val dfNoRankWithNewRanks = dfNoRank.withColumn("newRank", row_number().over(rankWindowForNulls) + col("maxRank"))
        .withColumn("productRank", col("newRank"))
      // select puts the unranked rows' columns in dfWithRank's order, because union matches
      // columns by position.
      dfWithRank.union(dfNoRankWithNewRanks.select(dfWithRank.columns.head, dfWithRank.columns.tail: _*)).orderBy("newRank")
    } else prodBrickMap
  }

  override def save(): Unit = {
    // The path suffix follows the first enabled flag among interactionsDB, PLP views and similar
    // widget, and falls back to default.
    finalProductIdSplitsPath =  if (considerInteractionsDB) setOutputPath("products_rank_path", "productIdRanks",
      taskConfigs)+"/rankCriteria=interactionsDB" else if(considerPLPViews) setOutputPath("products_rank_path",
      "productIdRanks", taskConfigs)+"/rankCriteria=GaCohortVisibilityLegosFNL" else if (considerSimilarwidgetInteractions) setOutputPath("products_rank_path",
      "productIdRanks", taskConfigs)+"/rankCriteria=b2cSimilarsWidgetClicksViewsRespectiveATCsPurchasesInteractionsAndroid" else
      setOutputPath("products_rank_path", "productIdRanks", taskConfigs)+"/rankCriteria=default"

    DFToParquet.putDF(finalProductIdSplitsPath, finalProductRankDF)
    // Reading back the written ranks bases the parity split below on the stored values. The inner
    // join attaches each group's variantId and drops groups missing from the brick file.
    finalProductRankDF = ParquetToDF.getDF(finalProductIdSplitsPath)
      .join(brickIdVariantDF, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "inner")

    // Without the flag odd ranks keep the brick's variantId; with it even ranks do. The other ranks
    // become "default", and so do null ranks, because a null comparison is null and falls to otherwise.
    finalProductRankDF = if (showOddRankProductsWithDefaultOutput) finalProductRankDF.withColumn("variantId", when(col("productRank") % 2 === 0,
      col("variantId")).otherwise(lit("default"))) else finalProductRankDF.withColumn("variantId", when(col("productRank") % 2 =!= 0,
      col("variantId")).otherwise(lit("default")))
    // criteriaDescription is null here when no signal flag was set.
    finalProductRankDF = finalProductRankDF.withColumn("criteriaDescription", lit(criteriaDescription).cast("string"))

    productVariantMappingPath = if (considerInteractionsDB) setOutputPath("product_variant_mapping_path",
      "productVariantMap", taskConfigs)+"/rankCriteria=interactionsDB" else if(considerPLPViews) setOutputPath("product_variant_mapping_path",
      "productVariantMap", taskConfigs)+"/rankCriteria=GaCohortVisibilityLegosFNL" else if (considerSimilarwidgetInteractions) setOutputPath("product_variant_mapping_path",
      "productVariantMap", taskConfigs)+"/rankCriteria=b2cSimilarsWidgetClicksViewsRespectiveATCsPurchasesInteractionsAndroid" else
      setOutputPath("product_variant_mapping_path", "productVariantMap", taskConfigs)+"/rankCriteria=default"
    // Only ranked rows go into the mapping, so null-rank products appear only in the metrics.
    DFToParquet.putDF(productVariantMappingPath,
      finalProductRankDF.filter(col("productRank").isNotNull).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.ITEM_ID, "productRank", "variantId", "l1l3", "criteriaDescription"))

    // countDistinct skips the nulls produced by when, so the second count covers ranked products
    // only.
    val tempDF = finalProductRankDF.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).
      agg(countDistinct(Constants.STANDARD_COL_NAMES.ITEM_ID).as("totalProductsCountAcrossBrick"),
        countDistinct(when(col("productRank").isNotNull, col(Constants.STANDARD_COL_NAMES.ITEM_ID))).as("productCountsWithRankAcrossBrick"))
    // Example: a group of 10 items with 8 ranked sends 4 odd ranks to its variantId and 4 even
    // ranks to default. Both rows show 4 ranked items, 80 percent ranked and a 50 percent split
    // ratio. The 2 null-rank items also fall under default but are not counted as ranked.
    metricsDF = finalProductRankDF.groupBy(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), col("variantId"), col("criteriaDescription"))
      .agg(countDistinct(when(col("productRank").isNotNull, col(Constants.STANDARD_COL_NAMES.ITEM_ID))).as("productCountWithRankAcrossVariantId"))
      .join(tempDF, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), joinType = "left")
      .withColumn("percentageOfProductsWithRanks", (col("productCountsWithRankAcrossBrick") / col("totalProductsCountAcrossBrick")) * 100)
      .withColumn("splitRatioAcrossVariantsWithRanksInBrick", (col("productCountWithRankAcrossVariantId") / col("productCountsWithRankAcrossBrick")) * 100)

    finalMetricsSavePath =  if (considerInteractionsDB) setOutputPath("metrics_path", "metricsForSplitBetweenProductsForAB",
      taskConfigs)+"/splitCriteria=interactionsDB" else if(considerPLPViews) setOutputPath("metrics_path",
      "metricsForSplitBetweenProductsForAB", taskConfigs)+"/splitCriteria=GaCohortVisibilityLegosFNL" else if (considerSimilarwidgetInteractions) setOutputPath("metrics_path",
      "metricsForSplitBetweenProductsForAB", taskConfigs)+"/splitCriteria=b2cSimilarsWidgetClicksViewsRespectiveATCsPurchasesInteractionsAndroid" else
      // Unlike the other outputs, the default metrics path has no criteria suffix.
      setOutputPath("metrics_path", "metricsForSplitBetweenProductsForAB", taskConfigs)

    // coalesce(1) writes the sorted metrics as a single CSV file.
    DFToCSV.putDF(finalMetricsSavePath, metricsDF.sort(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "variantId")
      .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "variantId", "totalProductsCountAcrossBrick",
        "productCountsWithRankAcrossBrick", "productCountWithRankAcrossVariantId",
        "splitRatioAcrossVariantsWithRanksInBrick", "percentageOfProductsWithRanks", "criteriaDescription").coalesce(1))

    // Marking the split as done makes later runs skip unless compute_odd_even_split or the
    // override is set. The scratch directory is removed afterwards.
    HdfsUtils.writeObject("already_computed", B2CSimilars.SimilarsOddEvenItemIdSplit, true)
    HdfsUtils.delete(s"$tempDir")
  }
}
