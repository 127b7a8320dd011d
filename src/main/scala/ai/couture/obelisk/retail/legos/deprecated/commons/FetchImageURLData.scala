/*
 * Builds a table of product image URLs for items in the product attributes data, leaving out items
 * listed as having invalid images. The load, doTransformations and save steps share state through
 * the object's vars, so they must run in that order, and the result is written as parquet.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object FetchImageURLData extends ArgumentsSetterUtils with BaseBlocks{

  var productImageUrls: DataFrame = _
  var productAttributesLegosFNL: DataFrame = _
  var invalidImgProds: DataFrame = _
  var legosProductImageURL: DataFrame = _

  override def setArguments(): Unit = {

  }

  def load(): Unit = {

    // Rows with nulls are dropped because concat_ws skips null values and would build a malformed
    // URL.
    productImageUrls = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH)
      .selectExpr(s"pcode as ${STANDARD_COL_NAMES.ITEM_ID}", "imgcode").na.drop()

    invalidImgProds = CSVToDF.getDF(setInputPath("invalid_image_prods",taskConfigs))

    // distinct keeps the later inner join from duplicating URL rows, and left_anti removes items
    // found in the invalid-image list.
    productAttributesLegosFNL = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .select(STANDARD_COL_NAMES.ITEM_ID).distinct().na.drop()
      .join(invalidImgProds,Seq(STANDARD_COL_NAMES.ITEM_ID),"left_anti")

  }

  def doTransformations(): Unit = {

    // image URL is <base>/<imgcode>/<item id>.jpg
    legosProductImageURL = productImageUrls
      .withColumn(STANDARD_COL_NAMES.PRODUCTIMAGEURL,
        concat_ws("/", lit("https://assets.retailer.example/medias/sys_master/root"),
          col("imgcode"),col(STANDARD_COL_NAMES.ITEM_ID)))
      .withColumn(STANDARD_COL_NAMES.PRODUCTIMAGEURL,
        concat_ws(".",col(STANDARD_COL_NAMES.PRODUCTIMAGEURL),lit("jpg")))
      .select(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PRODUCTIMAGEURL)

    // The inner join drops URLs for items missing from the filtered item list.
    legosProductImageURL = legosProductImageURL.join(productAttributesLegosFNL,Seq(STANDARD_COL_NAMES.ITEM_ID))

  }

  def save(): Unit = {

    DFToParquet.putDF(PRODUCTS_IMAGE_URLS_LEGOS_PATH,legosProductImageURL)

  }

}
