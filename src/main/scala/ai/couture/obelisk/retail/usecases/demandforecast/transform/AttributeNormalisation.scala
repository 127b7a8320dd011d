/*
 * Maps each product's sleeve, style type and pattern to normalised synonyms from CSV lookups, for
 * the configured bricks only. It then adds one image code and a weighted price with price buckets,
 * and writes a product table and, at SKU level, a SKU table. setArguments must run first, because
 * load filters on brickIdList and branches on level. load fills the shared DataFrame fields,
 * doTransformations reads them and reassigns normalisedProductAttributes step by step, and save
 * writes what doTransformations built.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object AttributeNormalisation extends ArgumentsSetterUtils with BaseBlocks {

  var productAttributes, sleeveNormalised, styleTypeNormalised, patternNormalised, normalisedProductAttributes, productOptionMapper, productImg, weightedPriceSKU, weightedPriceProduct,normalisedSKUAttributes: DataFrame = _

  var brickIdList: Array[String] = _
  var level: String = _

  override def setArguments() = {
    // With the default Array(""), the brick filters in load keep only rows whose brick column
    // equals the empty string.
    brickIdList = setArgument("brick_id_list", Array(""), args = taskConfigs)
    // Any value other than the SKU column name gives product-level output only; at SKU level this
    // value is also the join key for the SKU weighted price.
    level = setArgument("level", Constants.STANDARD_COL_NAMES.PRODUCTID, args = taskConfigs)
  }

  override def load() = {
    // Renaming the item id to the product id column makes it the shared join key with the image
    // and weighted price tables.
    productAttributes = ParquetToDF.getDF(
      setInputPath("product_attributes_path", taskConfigs))
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "pattern", "styletype", "sleeve", STANDARD_COL_NAMES.BRANDNAME, "colorfamily", "price", "fabrictype", "mrp", "title")
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isNotNull && col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))

    // Taking max per product leaves one image row per product, so the left join in
    // doTransformations cannot duplicate products; codes "a1" and "b2" keep "b2".
    productImg = ParquetToDF.getDF(setInputPath("product_image_url_path", taskConfigs))
      .withColumnRenamed("pcode", STANDARD_COL_NAMES.PRODUCTID)
      .filter(col("imgcode").isNotNull)
      .groupBy(STANDARD_COL_NAMES.PRODUCTID)
      .agg(max("imgcode") as "imgcode")

    // Renaming the lookup's attribute column to the product column name lets it serve directly as
    // the join key.
    sleeveNormalised = CSVToDF.getDF(setInputPath("sleeve_path", taskConfigs))
      .withColumnRenamed("attribute", "sleeve")
      .withColumnRenamed("synonym", "normalised_sleeve")

    styleTypeNormalised = CSVToDF.getDF(setInputPath("style_type_path", taskConfigs))
      .withColumnRenamed("attribute", "styletype")
      .withColumnRenamed("synonym", "normalised_styletype")

    patternNormalised = CSVToDF.getDF(setInputPath("pattern_path", taskConfigs))
      .withColumnRenamed("attribute", "pattern")
      .withColumnRenamed("synonym", "normalised_pattern")

    // The SKU inputs are loaded only at SKU level, and doTransformations and save use them only
    // under the same check.
    if (level == STANDARD_COL_NAMES.PRODUCTSKU) {
      productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper_path", taskConfigs))
        .filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
        .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID), col(STANDARD_COL_NAMES.ITEM_SKU_ID).as(STANDARD_COL_NAMES.PRODUCTSKU))
      weightedPriceSKU = ParquetToDF.getDF(setInputPath("weighted_price_sku", taskConfigs))
        .withColumnRenamed("price", "weightedPriceSKU")
    }
    weightedPriceProduct = ParquetToDF.getDF(setInputPath("weighted_price_product", taskConfigs))
      .withColumnRenamed("price", "weightedPriceProduct")
  }

  override def doTransformations() = {

    // Spark equality joins never match null keys, so string nulls become "" first and can match an
    // empty attribute in a lookup. The inner joins drop any product whose value has no lookup row.
    normalisedProductAttributes = productAttributes.na.fill("")
      .join(sleeveNormalised.na.fill(""), Seq("sleeve"), "inner")
      .join(styleTypeNormalised.na.fill(""), Seq("styletype"), "inner")
      .join(patternNormalised.na.fill(""), Seq("pattern"), "inner")
    // Empty strings (from the fill above) become nulls again
    normalisedProductAttributes = normalisedProductAttributes.columns
      .foldLeft(normalisedProductAttributes) { (memoDF, attr) =>
        // This restores nulls in every column, the normalised synonyms included.
        memoDF.withColumn(attr, when(col(attr) === "", null).otherwise(col(attr)))
      }

    normalisedProductAttributes = Array("pattern", "styletype", "sleeve")
      .foldLeft(normalisedProductAttributes) { (memoDF, attr) =>
        // Originals keep their values under a prefix, freeing the plain names for the normalised
        // columns renamed below.
        memoDF.withColumnRenamed(attr, "unnormalised_" + attr)
      }

    normalisedProductAttributes = normalisedProductAttributes.join(productImg, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")

    normalisedProductAttributes = Array("normalised_sleeve", "normalised_styletype", "normalised_pattern")
      .foldLeft(normalisedProductAttributes) { (memoDF, attr) =>
        // Taking the text after the underscore turns "normalised_sleeve" into "sleeve".
        memoDF.withColumnRenamed(attr, attr.split("_")(1))
      }
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "unnormalised_pattern", "unnormalised_styletype", "unnormalised_sleeve",
        "colorfamily", STANDARD_COL_NAMES.BRANDNAME, "sleeve", "styletype", "pattern", "fabrictype", "mrp", "price", "title", "imgcode")

    if (level == STANDARD_COL_NAMES.PRODUCTSKU) {
      // The inner join expands each product into one row per SKU and drops products with no SKU
      // mapping.
      normalisedSKUAttributes = normalisedProductAttributes.join(productOptionMapper, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")
        .drop(STANDARD_COL_NAMES.PRODUCTID)
        .join(weightedPriceSKU, Seq(level, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left")
        .withColumn("price", when(col("weightedPriceSKU").isNotNull, col("weightedPriceSKU")).otherwise(col("price")))
        .transform(Utils.derivePriceBuckets)
    }
    // The SKU table was built before this step, so SKU rows never take the product-level weighted
    // price.
    normalisedProductAttributes = normalisedProductAttributes.join(weightedPriceProduct, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left")
      .withColumn("price", when(col("weightedPriceProduct").isNotNull, col("weightedPriceProduct")).otherwise(col("price")))
      .transform(Utils.derivePriceBuckets)
  }

  override def save(): Unit = {

    DFToParquet.putDF(setOutputPath("normalised_product_attr_path", "normalised_product_attr_path", taskConfigs), normalisedProductAttributes)
    // Written only at SKU level, the same check under which normalisedSKUAttributes is assigned.
    if (level == STANDARD_COL_NAMES.PRODUCTSKU) DFToParquet.putDF(setOutputPath("normalised_sku_attr_path","normalised_sku_attr_path", taskConfigs),normalisedSKUAttributes)
  }
}
