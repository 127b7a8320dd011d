/*
 * Builds per-store text exports of in-stock product SKUs with their global relevance score. load
 * reads scored products, product-to-catalog and product-to-SKU mappings, in-stock SKUs and a store
 * catalog. doTransformations keeps SKUs that are in stock and have a catalog id, turns the store
 * catalog into one flag column per store, and writes one output per store. load must run before
 * doTransformations, and save does nothing.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants.{PRODUCTS_INVENTORY_STATUS_PATH, PRODUCTS_PATH, PRODUCT_OPTION_MAPPER_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.DFToText.putDF
import ai.couture.obelisk.commons.io.ParquetToDF.getDF
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, concat, concat_ws, first, lit, when}

object GeneratePLPFinalOutputs extends BaseUseCases {
  var prodWithPageNumbers: DataFrame = _
  var prodAttributes: DataFrame = _
  var prodWithGlobalPLPScoreWithDesiredFormat: DataFrame = _
  var prodOptionMapper: DataFrame = _
  var inventoryStatus: DataFrame = _
  var luxe: DataFrame = _
  var rilfnl: DataFrame = _
  var trends: DataFrame = _
  var dfStoreCatalog: DataFrame = _
  var dfStoreCatalogPivoted: DataFrame = _

  override def load(): Unit = {
    prodWithPageNumbers = getDF(s"${inputPath}/ProdWithGlobalPLPScore").select(STANDARD_COL_NAMES.PRODUCTID, "productGlobalRelevanceScore")
    prodAttributes = getDF(PRODUCTS_PATH).select("productid", "catalogid")
    prodOptionMapper = getDF(PRODUCT_OPTION_MAPPER_PATH).select(STANDARD_COL_NAMES.PRODUCTID, "productskucode").dropDuplicates()
    // Keeps only SKUs whose availablequantity is above zero and renames them to productskucode, so
    // the inner join below drops out-of-stock SKUs.
    inventoryStatus = getDF(PRODUCTS_INVENTORY_STATUS_PATH).filter(col("availablequantity")>0).select(col("productskuid").alias("productskucode")).dropDuplicates()
    dfStoreCatalog = getDF(s"${inputPath}/storeCatalog")
  }

  override def doTransformations(): Unit = {
    val stores = dfStoreCatalog.select("store").distinct().collect().map(_ (0).toString)
    // Pivot yields one column per distinct store, holding 1 when the catalog id is listed for that
    // store and null otherwise; these column names are the values in stores.
    dfStoreCatalogPivoted = dfStoreCatalog.
      groupBy("catalogid").
      pivot("store").
      agg(when(first("store").isNotNull, 1))
    prodWithPageNumbers = prodWithPageNumbers
      .join(prodOptionMapper, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .join(inventoryStatus,Seq("productskucode"),"inner")
      .filter(col("productskucode").isNotNull)
      .join(prodAttributes, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .filter(col("catalogid").isNotNull)

    // Cached because each store iteration below filters this same joined frame again.
    prodWithPageNumbers = prodWithPageNumbers.join(dfStoreCatalogPivoted, Seq("catalogid"), "left").cache()
    stores.foreach(store => {
      val storeProducts = prodWithPageNumbers.filter(col(store) === 1)
      // Each row becomes catalogid + "/Online/" + sku + "=" + score, so catalog C1, SKU S9 and
      // score 0.8 give "C1/Online/S9=0.8".
      val storeFinalOutput = storeProducts
        .withColumn("end", concat_ws("=", col("productskucode"), col("productGlobalRelevanceScore")))
        .withColumn("start",concat(col("catalogid"),lit("/Online/")))
        .withColumn("finalString", concat(col("start"),col("end")))
      // coalesce(1) makes each store's output a single partition.
      putDF(s"${outputPath}/external_popularProducts_${store}_couture", storeFinalOutput.select("finalString").coalesce(1))
    })}

  override def save(): Unit = {
  }
}
