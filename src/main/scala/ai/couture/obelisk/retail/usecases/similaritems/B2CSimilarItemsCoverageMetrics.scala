/*
 * Measures how well the similar-items output covers the catalogue and keeps similars close to each
 * source product in price and brand. The object keeps its inputs and results in mutable fields, so
 * the calls must run in order: setArguments, then load, then doTransformations, then save.
 * Per-product price-band and same-brand percentages are computed from the similar-items CSV, and
 * bricks are ranked by checkout revenue. These percentages are then averaged over all bricks and
 * over the top N, alongside catalogue counts. save writes the metric table with the per-product
 * and per-brick breakdowns, each coalesced to one partition.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.{DataFrame, Row}

import scala.reflect.runtime.universe.typeTag

/**
  * 1. Individual Metrics of a brickid , brickid and itemid
  * 2. Mean of Individual Metrics of ALL BRICKS and TOP N BRICKS RESPECTIVELY
  */

object B2CSimilarItemsCoverageMetrics extends ArgumentsSetterUtils with BaseBlocks {

  var prodAttributes: DataFrame = _
  var metricsDF: DataFrame = _
  var similarItemsDF: DataFrame = _
  var brickItemListDF: DataFrame = _
  var transposeSimDF: DataFrame = _
  var brickItemIDDF: DataFrame = _
  var interactionsDB: DataFrame = _
  var topNBrickItemIDDF: DataFrame = _
  var pricePercentageThreshold: Int = _
  var topNBrick: Int = _
  var allBricksPriceCondMean: Long = _
  var allBricksBrandCondMean: Long = _
  var topNBricksPriceCondMean: Long = _
  var topNBricksBrandCondMean: Long = _
  var similarsDFBricksCount: Long = _
  var topNBrickPurchased: Seq[String] = Seq.empty
  var metrics_list: Seq[(String, Long)] = Seq.empty

  /**
    * validate and set all the arguments
    */
  override def setArguments(): Unit = {
    // The price band half-width defaults to 30 percent, and the number of top-revenue bricks
    // defaults to 15.
    pricePercentageThreshold = setArgument("price_percentage_threshold", 30)(typeTag[Int], taskConfigs)
    topNBrick = setArgument("topnfilterBrick", 15)(typeTag[Int], taskConfigs)
  }

  /**
    * load all the inputs and create input dataframes
    */
  def load(): Unit = {
    similarItemsDF = ParquetToDF.getDF(setInputPath("final_similar_items", taskConfigs))
    transposeSimDF = CSVToDF.getDF(setInputPath("similar_items_img_loc", taskConfigs))
    // Only live rows with a non-null item id and group level are kept, and this set feeds the
    // brick item lists, the live item count and the brick lookup for revenue.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs)).filter(col("livestatus") === 1).filter(col(ITEM_ID).isNotNull && col(SIMILAR_GROUP_LEVEL).isNotNull)
    // Booked revenue is summed per product over Checkout events only, then inner-joined to live
    // attributes to attach the brick id, so products that are not live are dropped.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .filter(col(EVENT) === "Checkout")
      .groupBy(PRODUCTID)
      .agg(sum("booked_rev").as("revenueEarned"))
      .join(prodAttributes.selectExpr(s"$ITEM_ID as $PRODUCTID", s"$SIMILAR_GROUP_LEVEL as $BRICKID").na.drop(), Seq(PRODUCTID))
  }

  /**
    * transform the input dataframe to result output dataframe
    */
  def doTransformations(): Unit = {

    val spark = SparkConfig.getSparkSession()

    import spark.implicits._

    brickItemListDF = prodAttributes
      .groupBy(col(SIMILAR_GROUP_LEVEL))
      .agg(collect_list(col(ITEM_ID)).as("item_list"))

    // With p_price 100 and threshold 30 the band is 70 to 130, so an sp_price of 75 gives
    // is_price_range 1. A null price or brand makes the condition null, which falls to otherwise
    // and scores 0.
    transposeSimDF = transposeSimDF
      .withColumn("plus_x_price", col("p_price") + col("p_price") * pricePercentageThreshold / 100)
      .withColumn("minus_x_price", col("p_price") - col("p_price") * pricePercentageThreshold / 100)
      .withColumn("is_price_range", when(col("sp_price") >= col("minus_x_price") && col("sp_price") <= col("plus_x_price"), lit(1)).otherwise(lit(0)))
      .withColumn("is_same_brand", when(col("p_brandname") === col("sp_brandname"), lit(1)).otherwise(lit(0)))

    // similar_products_count counts the source product's similar rows, because is_price_range is
    // never null. For example, 10 similars with 4 in the band give a price_cond_percentage of
    // 40.0.
    brickItemIDDF = transposeSimDF
      .groupBy(col("brickname"), col("brickid"), col("productid"))
      .agg(sum(col("is_price_range")).as("price_cond_count"),
        sum(col("is_same_brand")).as("brand_cond_count"),
        count("is_price_range").as("similar_products_count"))
      .withColumn("price_cond_percentage", col("price_cond_count") / col("similar_products_count") * 100)
      .withColumn("brand_cond_percentage", col("brand_cond_count") / col("similar_products_count") * 100)

    // The window has no partition, so ranking brick revenues runs on a single partition. The left
    // join keeps bricks with no checkout revenue with a null brickRank, and the ascending sort
    // places those nulls first.
    brickItemIDDF =
      brickItemIDDF
        .join(interactionsDB.groupBy(BRICKID).agg(sum("revenueEarned").as("revenueEarned"))
          .withColumn("brickRank", row_number().over(Window.orderBy(desc("revenueEarned"))))
          .select(BRICKID, "brickRank"), Seq(BRICKID), "left")
        .sort(col("brickRank").asc)

    // Persisted because four mean aggregations, the top-N filter and three CSV writes all reuse
    // it.
    brickItemIDDF.persist()

    // A null brickRank fails this comparison, so bricks without revenue never enter the top N.
    topNBrickItemIDDF =
      brickItemIDDF
        .filter(col("brickRank") <= topNBrick)

    // The average is cast to Long, which truncates it, so 42.7 becomes 42.
    allBricksPriceCondMean = brickItemIDDF
      .agg(avg(col("price_cond_percentage")).cast(LongType))
      .map((x: Row) => x.getLong(0)).collect()(0)

    allBricksBrandCondMean = brickItemIDDF
      .agg(avg(col("brand_cond_percentage")).cast(LongType))
      .map((x: Row) => x.getLong(0)).collect()(0)

    // If no product falls in the top N, avg returns null and this reads 0 rather than failing on
    // getLong.
    topNBricksPriceCondMean = topNBrickItemIDDF
      .agg(avg(col("price_cond_percentage")).cast(LongType))
      .map((x: Row) => if (x.isNullAt(0)) 0L else x.getLong(0)).collect()(0)

    topNBricksBrandCondMean = topNBrickItemIDDF
      .agg(avg(col("brand_cond_percentage")).cast(LongType))
      .map((x: Row) => if (x.isNullAt(0)) 0L else x.getLong(0)).collect()(0)

    // A brick counts as single-item when its live item_list has exactly one entry and as
    // multi-item otherwise. The Long means are reported alongside plain counts in the same column.
    metrics_list = Seq(
      ("Total Number of LIVE singleItemId brickid's in productAttributesLegosFNL", brickItemListDF.filter(size(col("item_list")) === 1).count()),
      ("Total Number of LIVE multiItemId brickid's in productAttributesLegosFNL", brickItemListDF.filter(size(col("item_list")) > 1).count()),
      ("Total Number of unique brickid's in Similar Items DF", similarItemsDF.select(col("similargrouplevel")).distinct().count()),
      ("Total Number of LIVE ItemId's present in productAttributesLegosFNL", prodAttributes.select(col("itemid")).distinct().count()),
      ("Total Number of unique ItemId's in Similar Items DF", similarItemsDF.select("itemid").distinct().count()),
      ("Mean of the Price condition percentage of all itemids(viz ALL BRICKS) is", allBricksPriceCondMean),
      ("Mean of the same Brand condition percentage of all itemids(viz ALL BRICKS) is", allBricksBrandCondMean),
      (s"Mean of the Price condition percentage of top $topNBrick BrickIds ALL ITEMID's is", topNBricksPriceCondMean),
      (s"Mean of the same Brand condition percentage of top$topNBrick BrickIds ALL ITEMID's is", topNBricksBrandCondMean))

    metricsDF = metrics_list.toDF("metric", "respective_count")

  }

  /**
    * save all output dataframes to respective locations
    */
  def save(): Unit = {
    DFToCSV.putDF(setOutputPath("metrics_path", "brickIdItemIdMetrics", taskConfigs), metricsDF.coalesce(1))
    DFToCSV.putDF(setOutputPath("brick_item_price_brand_cond", "brickItemIdPriceBrandCondInfo", taskConfigs), brickItemIDDF.coalesce(1))
    // Each brick and rank pair gets its brick names joined with commas, plus the mean and standard
    // deviation of the per-product percentages.
    DFToCSV.putDF(setOutputPath("brickid_avg_price_brand_cond_path", "brickAvgPriceBrandCondPercentageMetrics", taskConfigs), brickItemIDDF
      .groupBy(BRICKID, "brickRank")
      .agg(concat_ws(",", collect_set(col(BRICKNAME))).as("brickname_list"),
        avg(col("price_cond_percentage")).as("avg_price_cond_percentage"),
        stddev(col("price_cond_percentage")).as("price_cond_percentage_standard_deviation"),
        avg(col("brand_cond_percentage")).as("avg_brand_cond_percentage"),
        stddev(col("brand_cond_percentage")).as("brand_cond_percentage_standard_deviation")).coalesce(1))
    // The output folder name carries the configured N, for example
    // top15brickPriceBrandCondPercentageMetrics at the default.
    DFToCSV.putDF(setOutputPath("topNbrickids_avg_price_brand_cond_path", s"top${topNBrick}brickPriceBrandCondPercentageMetrics",
      taskConfigs), topNBrickItemIDDF.groupBy(BRICKID, "brickRank")
      .agg(concat_ws(",", collect_set(col(BRICKNAME))).as("brickname_list"),
        avg(col("price_cond_percentage")).as("avg_price_cond_percentage"),
        avg(col("brand_cond_percentage")).as("avg_brand_cond_percentage")).coalesce(1))

  }
}
