package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import org.apache.spark.ml.feature.Bucketizer
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame

/**
 * This block creates a df with one row per [[STANDARD_COL_NAMES.ITEM_ID]], [[STANDARD_COL_NAMES.SIMILAR_ITEM_ID]] pair per similar group level and store.
 * Additionally, price buckets are added based on priceBucketSplits parameter.
 *
 * The solution makes use of scalable Spark ML Bucketizer (https://spark.apache.org/docs/latest/ml-features#bucketizer)
 * to bucketize [[STANDARD_COL_NAMES.ITEM_ID]], [[STANDARD_COL_NAMES.SIMILAR_ITEM_ID]] pais into buckets based on their percentage price difference.
 */
object CreatePriceBucketsOfInterest extends ArgumentsSetterUtils with BaseBlocks{

  var prodAttributes: DataFrame = _
  var similarItemsDF: DataFrame = _
  var metricsDF: DataFrame = _
  var similarItemsDFWithBucketRanges: DataFrame = _
  var priceBucketSplitsArray: Array[Double] = _

  override def setArguments(): Unit = {
    //  these defaults can be different for different clients.
    val priceBucketSplitsDefault = Array(-1E8, -45D, 15D, 45D, 1E8)
    // Splits must be strictly increasing with at least three values, and Bucketizer rejects any
    // difference below the first split or above the last.
    priceBucketSplitsArray = setArgument("price_bucket_splits_order", priceBucketSplitsDefault)
  }

  def load(): Unit = {
    // One row per item and level, so each price join matches at most once and never multiplies
    // similar pairs.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path"))
      .filter(
        col(STANDARD_COL_NAMES.ITEM_ID).isNotNull
          && col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull
          && col(STANDARD_COL_NAMES.PRICE).isNotNull)
      .dropDuplicates(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)

    similarItemsDF = ParquetToDF.getDF(setInputPath("similar_products_path"))
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).cast(StringType))
  }

  def doTransformations(): Unit = {
    // join item id's price
    similarItemsDF = similarItemsDF.join(broadcast(prodAttributes)
      .select(
        col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(STANDARD_COL_NAMES.ITEM_ID),
        col(STANDARD_COL_NAMES.PRICE).as("p_price"))
      , Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID), "left")
    // join similar item id's price
    similarItemsDF = similarItemsDF.join(broadcast(prodAttributes)
      .select(
        col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
        col(STANDARD_COL_NAMES.PRICE).as("sp_price"))
      , Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")

    // A similar item priced 130 against an item priced 100 gives 30; with the default splits that
    // falls in [15, 45), index 2. Left joins keep pairs with a missing price, and their difference
    // is null.
    similarItemsDF = similarItemsDF.withColumn("percentageDifferenceInPrice",
      (col("sp_price") - col("p_price")) / col("p_price") * 100)

    // Exclusive upper bound on range: [firstBucketSplit, secondBucketSplit), however in last bucket its [secondLastBucketSplit, lastBucketSplit] inclusive.
    val bucketRanges =
      // Each adjacent pair of splits becomes one label keyed by its bucket index; the default five
      // splits give indices 0 to 3.
      priceBucketSplitsArray.sliding(2).zipWithIndex.map {
        case (Array(start, end), index) =>
          val startStr = if (start.isNegInfinity) "-inf" else s"$start"
          val endStr = if (end.isPosInfinity) "inf" else s"$end"
          (index.toDouble, s"[$startStr, $endStr)")
      }.toMap

    val bucketizer = new Bucketizer()
      .setInputCol("percentageDifferenceInPrice")
      .setOutputCol("priceBucketIndex")
      .setSplits(priceBucketSplitsArray)

    // Any index not in the label map becomes "others".
    val bucketUDF = udf((bucket: Double) => bucketRanges.getOrElse(bucket, "others"))

    similarItemsDF = bucketizer.transform(similarItemsDF)
    similarItemsDFWithBucketRanges = similarItemsDF.withColumn("priceBucketRange", bucketUDF(col("priceBucketIndex")))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("similars_with_buckets", "similarsWithPriceBuckets"),
      similarItemsDFWithBucketRanges.select(
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
        STANDARD_COL_NAMES.SIMILARITY_SCORE,
        STANDARD_COL_NAMES.SCORE_TYPE,
        "mapped_store",
        "priceBucketIndex",
        "priceBucketRange"))
  }
}
