/*
 * Keeps only the similar-product pairs whose similar item's price lies inside a percentage band
 * around the main item's price, and reports counts about that filter. The job calls setArguments,
 * load, doTransformations and save in that order. Each step reads the DataFrames and numbers that
 * the step before it left in the object's fields. Catalog prices are joined onto both sides of
 * every pair, and each pair is flagged as inside or outside the band. The flagged pairs are then
 * split into passed and not-passed outputs, with a per-item summary and a metrics table.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * This main class gets two inputs =>
 * 1. Product Attributes Legos(after transformations required by SIM Team ) as productAttributesLegosFNL dataframe, basically Catalog dataframe and
 * 2. Computed Similarity output from SIM Team as similarProductsRawDF dataframe.
 * Basically this code is assigned with finding those similar products that has price threshold ratio condition satisified, this is called PriceHardFilter.
 * Before performing transformations it will perform few not null checks, etc.
 */
object ExtractPriceHardFilterSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Shared state passed between the steps; each DataFrame is null until the step that assigns it
   * has run.
   */
  var prodAttributes, similarItemsDF, metricsDF, priceCondPassedDF, priceCondNotPassedDF, wrtItemIDDF: DataFrame = _
  var pricePercentageThreshold, pricePercentageLowerThreshold, pricePercentageUpperThreshold: Int = _
  var metrics_list: Seq[(String, Long)] = Seq.empty[(String, Long)]
  var similarsDFCount: Long = _
  var nsimilaritemsNumber: Int = _

  /**
   * This method gets the arguments from the argMap
   */
  override def setArguments(): Unit = {
    // The lower and upper percentages set separate band widths below and above the item's price;
    // both default to 60.
    pricePercentageLowerThreshold = setArgument("price_percentage_lower_threshold", 60)
    pricePercentageUpperThreshold = setArgument("price_percentage_upper_threshold", 60)
    // Per-item similar counts in the metrics are compared against this number.
    nsimilaritemsNumber = setArgument("similaritemscount_to_compare", 16)
  }

  /**
   * This method load the data as dataframes step wise.
   */
  override def load(): Unit = {
    // Deduplicating on item id and group level leaves one price per key, so the later joins never
    // multiply pair rows.
    prodAttributes = ParquetToDF
      .getDF(setInputPath("item_attributes_path"))
      .filter(col(STANDARD_COL_NAMES.ITEM_ID).isNotNull && col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull &&
        col(STANDARD_COL_NAMES.PRICE).isNotNull)
      .dropDuplicates(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
    similarItemsDF = ParquetToDF.getDF(setInputPath("similar_products_path"))
    // Counted here, before any join or filter, so the metrics can report the raw input size.
    similarsDFCount = similarItemsDF.count()
  }

  /**
   *  This method performs necessary transformations, filtering steps
   */
  override def doTransformations(): Unit = {
    val spark = SparkConfig.getSparkSession
    import spark.implicits._
    // Left join that adds the main item's price as p_price, matched on group level and item id.
    similarItemsDF = similarItemsDF
      .join(broadcast(prodAttributes)
        .select(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), col(STANDARD_COL_NAMES.ITEM_ID),
          col(STANDARD_COL_NAMES.PRICE).as("p_price")),
        Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID), "left")
    // Second left join that adds the similar item's price as sp_price by renaming the catalog's
    // item id to the similar item id. Pairs where either item is absent from the catalog get a
    // null price and are dropped just below. Example band with both thresholds at 60 and p_price
    // 1000: plus_x_price is 1600 and minus_x_price is 400. An sp_price of 500 gives is_price_range
    // 1, and 1700 gives 0. Both bounds are inclusive.
    similarItemsDF = similarItemsDF
      .join(broadcast(prodAttributes)
        .select(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
          col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          col(STANDARD_COL_NAMES.PRICE).as("sp_price")),
        Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
    // Filtering out Records with price parameter as NULL
    similarItemsDF = similarItemsDF.filter(col("p_price").isNotNull && col("sp_price").isNotNull)
      .withColumn("plus_x_price",
        col("p_price") + ((col("p_price") * pricePercentageUpperThreshold) / 100))
      .withColumn("minus_x_price",
        col("p_price") - ((col("p_price") * pricePercentageLowerThreshold) / 100))
      .withColumn("is_price_range", when(col("sp_price") <= col("plus_x_price") &&
        col("sp_price") >= col("minus_x_price"), lit(1)).otherwise(lit(0)))
    // Cached because the flagged pairs feed a groupBy, two filters and a count.
    similarItemsDF.persist()
    // One row per item holding its number of pairs and how many passed; the flag is never null, so
    // the count equals the pair count.
    wrtItemIDDF = similarItemsDF
      .groupBy(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), col(STANDARD_COL_NAMES.ITEM_ID),
        col("p_price"))
      .agg(count("is_price_range").as("number_of_similar_products"),
        sum("is_price_range").as("price_cond_passed_count"))
      .withColumn("price_cond_not_passed_count",
        col("number_of_similar_products") - col("price_cond_passed_count"))

    priceCondPassedDF = similarItemsDF.filter(col("is_price_range") === 1)
    priceCondNotPassedDF = similarItemsDF.filter(col("is_price_range") === 0)

    // The comparisons use nsimilaritemsNumber. The last entry counts items that have pairs but
    // none inside the band.
    metrics_list = Seq(
      ("Total Number of LIVE itemids count in given productAttributesLegosFNL dataframe",
        prodAttributes.filter(col("livestatus") === 1).count()),
      ("Size of given Similar Products Dataframe ", similarsDFCount),
      ("SimilarItems DF size after all required columns wrt price condition are notNull  is",
        similarItemsDF.count()),
      ("Number of ItemId's that has more than 16 similar products from a specific algo",
        wrtItemIDDF.filter(col("number_of_similar_products") > nsimilaritemsNumber).count()),
      ("Number of ItemId's that has less than or equal to 16 similar products from a specific algo",
        wrtItemIDDF.filter(col("number_of_similar_products") <= nsimilaritemsNumber).count()),
      ("Number of ItemId's that has passed price condition threshold and " +
        "has atleast 1 similar product count is",
        wrtItemIDDF.filter(col("price_cond_passed_count") > 0).count()),
      ("Number of ItemId's that has less than or equal to 16 similar products after price threshold condition",
        wrtItemIDDF.filter(col("price_cond_passed_count").<=(nsimilaritemsNumber)).count()),
      ("Number of ItemId's that has more than 16 similar products after price threshold condition",
        wrtItemIDDF.filter(col("price_cond_passed_count") > nsimilaritemsNumber).count()),
      ("Number of ItemId's that don't have any similar product after price threshold condition",
        wrtItemIDDF.filter(col("price_cond_passed_count") === 0 &&
          col("price_cond_not_passed_count") > 0).count())
    )
    // toDF on a local Seq relies on the spark.implicits import above.
    metricsDF = metrics_list.toDF("metric", "respective_count")
  }

  /**
   * This method persist the data to the Sink
   */
  override def save(): Unit = {
    // Only six columns of the passed pairs are written, while the not-passed output keeps every
    // joined and computed column.
    DFToParquet.putDF(setOutputPath("price_cond_passed_path", "PriceConditionPassedSimilarProducts"),
      priceCondPassedDF.
        select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID,
          STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILARITY_SCORE,
          STANDARD_COL_NAMES.SCORE_TYPE, "mapped_store"))
    DFToParquet.putDF(setOutputPath("price_cond_not_passed_path", "PriceConditionNotPassedSimilarProducts"),
      priceCondNotPassedDF)
    // coalesce(1) writes each small summary as a single CSV part file.
    DFToCSV.putDF(setOutputPath("wrt_itemid_path", "priceCondItemIdInfo"), wrtItemIDDF.coalesce(1))
    DFToCSV.putDF(setOutputPath("price_metrics_path", "priceHardFilterItemIdMetrics"), metricsDF.coalesce(1))
  }
}
