/*
 * Finds products that still need their images encoded and writes their image URLs to Parquet.
 * setArguments must run before load, because load reads the live-status flag and the
 * excluded-store list. load fills the shared DataFrame vars, doTransformations narrows the
 * products and attaches their URLs, and save writes the result, so the three must run in that
 * order.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{CSVToDF, DFToParquet, ParquetToDF}
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

object GenerateDeltaRequiredImagesURLS extends ArgumentsSetterUtils with BaseBlocks {

  var prodAttributes: DataFrame = _
  var invalidImgProds: DataFrame = _
  var encodedProductbyImages: DataFrame = _
  var requiredProductsToBeEncodedURLS: DataFrame = _
  var productImageUrls: DataFrame = _
  var catalogIDMappedStoreDF: DataFrame = _
  var isLiveProducts:Int =_
  var excludeStoreProducts: Array[String] = _

  override def setArguments(): Unit = {
    // Defaults to 1, which keeps only rows with livestatus 1; any other value keeps products
    // regardless of live status.
    isLiveProducts = setArgument("for_live_products", 1)
    excludeStoreProducts = setArgument("exclude_store_products_list", Array("ajioStreet"))
  }

  def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path",taskConfigs))
    catalogIDMappedStoreDF = ParquetToDF.getDF(setInputPath("catalogid_mapped_store_path",taskConfigs))
    // The left join keeps every product and leaves mapped_store null where no catalog id matches.
    prodAttributes = prodAttributes.join(catalogIDMappedStoreDF.select(Constants.STANDARD_COL_NAMES.CATALOGID, "mapped_store"),
      Seq(Constants.STANDARD_COL_NAMES.CATALOGID), "left")
    invalidImgProds= CSVToDF.getDF(setInputPath("invalid_image_prods",taskConfigs))

    if (isLiveProducts == 1)
      prodAttributes = prodAttributes.filter(col("livestatus") === 1)

    if (excludeStoreProducts.length > 0)
      // Products left without a mapped_store by the left join are in no excluded store, so they
      // are kept; only the excluded stores are dropped.
      prodAttributes = prodAttributes.filter(col("mapped_store").isNull || !col("mapped_store").isin(excludeStoreProducts: _*))

    encodedProductbyImages = ParquetToDF.getDF(setInputPath("encoded_images",taskConfigs))

    productImageUrls = ParquetToDF.getDF(setInputPath("product_image_urls_path",taskConfigs))
  }

  def doTransformations(): Unit = {

    // Removes products listed with invalid images, then drops null item ids and duplicates.
    prodAttributes = prodAttributes.select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      .join(broadcast(invalidImgProds),Seq(Constants.STANDARD_COL_NAMES.ITEM_ID),joinType = "left_anti")
      .na.drop().distinct()

    // The left anti join keeps only products with no row among the encoded images.
    val nonEncodedProds = broadcast(prodAttributes).join(encodedProductbyImages,Seq(Constants.STANDARD_COL_NAMES.ITEM_ID),"left_anti")

    // Renamed to pcode to match the URL table; the inner join drops products with no URL, and rows
    // whose imgcode is "-" or that hold any null are removed.
    requiredProductsToBeEncodedURLS = nonEncodedProds.selectExpr(s"${Constants.STANDARD_COL_NAMES.ITEM_ID} as pcode")
      .join(productImageUrls, Seq("pcode"))
      .filter(col("imgcode") =!= "-")
      .na.drop()
  }

  def save(): Unit = {

    DFToParquet.putDF(setOutputPath("new_prods_urls", "NewProdsURLS",taskConfigs),requiredProductsToBeEncodedURLS)
  }
}
