/*
 * Builds a CSV of substitute products for trending items. load fills the shared fields with four
 * inputs: similar-item pairs, trending product ids, item attributes and image URLs.
 * doTransformations keeps only the pairs whose product is trending, adds brand, price range and
 * style type for both sides, then adds image codes. save writes the result, so these steps must
 * run in the order load, doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.{PRODUCTS_IMAGE_URLS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, concat_ws, max, min}
import org.apache.spark.sql.types.DoubleType

object ComputeSubstituteItems extends ArgumentsSetterUtils with BaseBlocks{

  var ProductAttrs: DataFrame = _
  var brickDetails: DataFrame = _
  var prodImgURLs: DataFrame = _
  var substituteProducts: DataFrame = _
  var topTrendingItems: DataFrame = _
  var topNSimilarProducts: DataFrame = _

  override def load(): Unit = {

    // Keeps only the "default" store and renames the columns to the product and brick names, so
    // later joins line up with the attribute columns.
    topNSimilarProducts = ParquetToDF.getDF(setInputPath("similarItemsEnsemble", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.STORE) === "default")
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKID)
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILARPRODUCTID)
      .select(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILARPRODUCTID, STANDARD_COL_NAMES.RANK)

    // The distinct keeps the join at 43 from multiplying pairs when a product is listed twice.
    topTrendingItems = ParquetToDF.getDF(setInputPath("top_trending_items_original", taskConfigs))
      .select(STANDARD_COL_NAMES.PRODUCTID)
      .distinct()

    ProductAttrs = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKID)

    // Persisted because it is joined twice, once for each side of a pair.
    prodImgURLs = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH).persist()

  }

  override def doTransformations(): Unit = {

    // The inner join drops every pair whose product is not trending.
    topNSimilarProducts = topNSimilarProducts.join(broadcast(topTrendingItems), Seq(STANDARD_COL_NAMES.PRODUCTID))

    // Price is cast to double so min and max compare numbers, not text; bucket "B2" with prices
    // 499 and 999 yields "B2_499.0-999.0".
    val priceRange = ProductAttrs
      .withColumn(STANDARD_COL_NAMES.PRICE, col(STANDARD_COL_NAMES.PRICE) cast DoubleType)
      .groupBy(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRICEBUCKET)
      .agg(concat_ws("-", min(STANDARD_COL_NAMES.PRICE), max(STANDARD_COL_NAMES.PRICE)) as "pricerange")
      .withColumn("pricerange", concat_ws("_", col(STANDARD_COL_NAMES.PRICEBUCKET), col("pricerange")))

    val addFeatures = ProductAttrs
      .join(priceRange, Seq(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRICEBUCKET))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRANDNAME, "pricerange", "styletype")

    // toDF renames by position, so these names must follow the column order selected at 53.
    substituteProducts = topNSimilarProducts.join(addFeatures, Seq(STANDARD_COL_NAMES.PRODUCTID))
      .join(addFeatures.toDF(STANDARD_COL_NAMES.SIMILARPRODUCTID, "spbrandname", "sppricerange", "spstyletype"), Seq(STANDARD_COL_NAMES.SIMILARPRODUCTID))

    // The inner joins drop pairs where either product lacks an image row.
    substituteProducts = substituteProducts
      .join(prodImgURLs.toDF(STANDARD_COL_NAMES.PRODUCTID, "imgcode"), Seq(STANDARD_COL_NAMES.PRODUCTID))
      .join(prodImgURLs.toDF(STANDARD_COL_NAMES.SIMILARPRODUCTID, "spimgcode"), Seq(STANDARD_COL_NAMES.SIMILARPRODUCTID))

  }

  override def save(): Unit = {
    // repartition(1) writes a single CSV part file.
    DFToCSV.putDF(setOutputPath("substitute_items", "SubstitutesTopTrendingProducts", taskConfigs), substituteProducts.repartition(1))
  }

}
