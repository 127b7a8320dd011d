/*
 * Splits similar-item pairs that already passed a price filter into those that pass and those that
 * fail a brand rule, and writes both sets along with per-item counts and a metrics table. load
 * reads live item attributes and the price-passed pairs and records how many pairs came in.
 * doTransformations attaches a brand to each side of every pair, flags pairs and aggregates per
 * item. It must run after load, and save must run after doTransformations, because each step reads
 * the object's vars set by the step before.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, count, lit, row_number, sum, when}

object ExtractBrandHardFilterSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {
  var prodAttributes: DataFrame = _
  var metricsDF: DataFrame = _
  var similarItemsDF: DataFrame = _
  var priceCondPassedSimilarItemsDF: DataFrame = _
  var wrtItemIDDF: DataFrame = _
  var brandCondPassedDF: DataFrame = _
  var brandCondNotPassedDF: DataFrame = _
  var pricePercentageThreshold: Int = _
  /**
   * Set in load before doTransformations replaces priceCondPassedSimilarItemsDF, so it holds the
   * pair count before the brand joins and null-brand drop.
   */
  var priceCondPassedCount: Long = _
  var metrics_list: Seq[(String, Long)] = Seq.empty

  override def load(): Unit = {
    prodAttributes =
      // Attribute rows with a null item id, group level or brand, or with livestatus other than 1,
      // are dropped, so both brand joins below find no match for such items.
      ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
        .filter(col(Constants.STANDARD_COL_NAMES.ITEM_ID).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull &&
          col(Constants.STANDARD_COL_NAMES.BRANDNAME).isNotNull)
        .filter(col("livestatus") === 1)

    priceCondPassedSimilarItemsDF =
      ParquetToDF.getDF(setInputPath("price_condition_passed_path", taskConfigs))

    priceCondPassedCount = priceCondPassedSimilarItemsDF.count
  }

  override def doTransformations(): Unit = {

    val spark = SparkConfig.getSparkSession
    import spark.implicits._

    // Left join on group level and item id adds the anchor item's brand as p_brandname, which
    // stays null when no live attribute row matches.
    priceCondPassedSimilarItemsDF = priceCondPassedSimilarItemsDF.join(prodAttributes.
      select(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(Constants.STANDARD_COL_NAMES.ITEM_ID),
        col(Constants.STANDARD_COL_NAMES.BRANDNAME).as("p_brandname")),
      Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID), "left")

    // Second left join adds the similar item's brand as sp_brandname by renaming ITEM_ID to
    // SIMILAR_ITEM_ID, so it matches on the other side of the pair; the next step drops pairs
    // where either brand is null.
    priceCondPassedSimilarItemsDF = priceCondPassedSimilarItemsDF.join(prodAttributes.
      select(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        col(Constants.STANDARD_COL_NAMES.BRANDNAME).as("sp_brandname")),
      Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")

    // Same-brand similar products beyond the first 5 per item fail the brand condition
    priceCondPassedSimilarItemsDF = priceCondPassedSimilarItemsDF.filter(col("p_brandname").isNotNull && col("sp_brandname").isNotNull).
      withColumn("is_same_brand", when(col("p_brandname") === col("sp_brandname"), lit(1)).otherwise(lit(0))).
      withColumn("row_num", row_number().over(Window.partitionBy(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), col(Constants.STANDARD_COL_NAMES.ITEM_ID), col("is_same_brand")).orderBy(col(Constants.STANDARD_COL_NAMES.SIMILARITY_SCORE)))).
      withColumn("brand_cond_passed", when(col("is_same_brand") === 0 || (col("is_same_brand") === 1 && col("row_num") <= 5), lit(1)).otherwise(lit(0))).
      withColumn("brand_cond_not_passed", when(col("is_same_brand") === 1 && col("row_num") > 5, lit(1)).otherwise(lit(0)))

    // row_num counts up in ascending similarity score within each item and brand-match partition.
    // For an item with 7 same-brand pairs and 3 other-brand pairs, 8 rows get brand_cond_passed =
    // 1 and the 2 highest-scored same-brand rows get brand_cond_not_passed = 1.
    // count("is_same_brand") counts every pair because that flag is never null.
    wrtItemIDDF = priceCondPassedSimilarItemsDF.groupBy(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
      col(Constants.STANDARD_COL_NAMES.ITEM_ID), col("p_brandname")).
      agg(count("is_same_brand").as("number_of_similar_products"), sum("brand_cond_passed").as("brand_cond_passed_count"),
        sum("brand_cond_not_passed").as("brand_cond_not_passed_count")
      )

    // Persisted because the metrics below run several separate count actions over this aggregate.
    wrtItemIDDF.persist()

    brandCondPassedDF = priceCondPassedSimilarItemsDF.filter(col("brand_cond_passed") === 1)

    brandCondNotPassedDF = priceCondPassedSimilarItemsDF.filter(col("brand_cond_not_passed") === 1)

    // Each entry runs its own Spark count. The threshold of 16 appears only in these metrics and
    // does not change which pairs are written.
    metrics_list = Seq(
      ("Total Number of LIVE itemids count in given productAttributesLegosFNL dataframe", prodAttributes.filter(col("livestatus") === 1).count),
      ("Size of given price condition passed Similar Items Dataframe ", priceCondPassedCount),
      ("SimilarItems DF size after all required columns wrt brand condition are notNull  is", priceCondPassedSimilarItemsDF.count()),
      ("Number of ItemId's that has more than 16 similar products wrt an itemid after price hard filter", wrtItemIDDF.filter(col("number_of_similar_products") > 16).count()),
      ("Number of ItemId's that has less than or equal to 16 similar products wrt an itemid after price hard filter", wrtItemIDDF.filter(col("number_of_similar_products") <= 16).count()),
      ("Number of ItemId's that has passed brand condition threshold and has atleast 1 similar product count is", wrtItemIDDF.filter(col("brand_cond_passed_count") > 0).count()),
      ("Number of ItemId's that has less than or equal to 16 similar products after brand threshold condition", wrtItemIDDF.filter(col("brand_cond_passed_count") <= 16).count()),
      ("Number of ItemId's that has more than 16 similar products after brand threshold condition", wrtItemIDDF.filter(col("brand_cond_passed_count") > 16).count()),
      ("Number of ItemId's that don't have any similar product after brand threshold condition", wrtItemIDDF.filter(col("brand_cond_passed_count") === 0 && (col("brand_cond_not_passed_count") > 0)).count())
    )

    // toDF on a local Seq relies on the spark.implicits import above.
    metricsDF = metrics_list.toDF("metric", "respective_count")

  }

  override def save(): Unit = {

    // Passed pairs keep only the five key columns; the brand and flag working columns are dropped.
    DFToParquet.putDF(setOutputPath("brand_cond_passed_path", "brandConditionPassedSimilarProducts", taskConfigs),
      brandCondPassedDF.select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
        Constants.STANDARD_COL_NAMES.SIMILARITY_SCORE,
        Constants.STANDARD_COL_NAMES.SCORE_TYPE))

    // Failed pairs are written with every working column, including both brands and row_num, for
    // inspection.
    DFToParquet.putDF(setOutputPath("brand_cond_not_passed_path", "brandConditionNotPassedSimilarProducts", taskConfigs),
      brandCondNotPassedDF)

    // coalesce(1) makes each CSV come out of one partition, so it is written as a single part
    // file.
    DFToCSV.putDF(setOutputPath("wrt_itemid_path", "brandCondItemIdInfo", taskConfigs),
      wrtItemIDDF.coalesce(1))

    DFToCSV.putDF(setOutputPath("brand_metrics_path", "brandHardFilterItemIdMetrics", taskConfigs),
      metricsDF.coalesce(1))
  }

}
