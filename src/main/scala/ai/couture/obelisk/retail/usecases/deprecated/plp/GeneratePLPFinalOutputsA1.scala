/*
 * Builds, for each store, a text file of in-stock SKUs with their A1 global relevance score. load
 * fills the shared DataFrame vars and must run before doTransformations. doTransformations joins
 * scores to SKU codes, keeps in-stock SKUs that have a catalog, attaches per-store catalog flags,
 * then writes one output per store itself, since save is empty.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants.{PRODUCTS_PATH, PRODUCTS_INVENTORY_STATUS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.{DFToText, ParquetToDF}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
/*
Writes the A1 PLP outputs (sku code and global relevance score per catalog) for every store.
 */

object GeneratePLPFinalOutputsA1 extends BaseUseCases {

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
    prodWithPageNumbers = ParquetToDF.getDF(inputPath + "/AdjustedRelevanceScoreA1").select(STANDARD_COL_NAMES.PRODUCTID, "productGlobalRelevanceScoreA1")
    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH).select("productid", "catalogid")
    prodOptionMapper = ParquetToDF.getDF(ai.couture.obelisk.commons.Constants.PRODUCT_OPTION_MAPPER_PATH).select(STANDARD_COL_NAMES.PRODUCTID, "productskucode").dropDuplicates()
    // Keeps only SKU ids with availablequantity above zero, renamed to productskucode so they can
    // join the option mapper.
    inventoryStatus = ParquetToDF.getDF(PRODUCTS_INVENTORY_STATUS_PATH).filter(col("availablequantity") > 0).select(col("productskuid").alias("productskucode")).dropDuplicates()
    dfStoreCatalog = ParquetToDF.getDF(inputPath + "/storeCatalog")
  }

  override def doTransformations(): Unit = {
    val stores: Array[String] = dfStoreCatalog.select("store").distinct().collect().map(_ (0).toString)

    // one column per store, set to 1 where the catalog is sold in that store
    dfStoreCatalogPivoted = dfStoreCatalog.groupBy("catalogid").pivot("store").agg(when(first("store").isNotNull,1))

    // The inner join on inventory drops products with no in-stock SKU, and the catalogid filter
    // drops products missing from the products table.
    prodWithPageNumbers = prodWithPageNumbers.join(prodOptionMapper, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .join(inventoryStatus, Seq("productskucode"), "inner")
      .filter(col("productskucode").isNotNull)
      .join(prodAttributes, Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .filter(col("catalogid").isNotNull)

    // Cached because every store in the loop below filters this same result again.
    prodWithPageNumbers = prodWithPageNumbers.join(dfStoreCatalogPivoted,Seq("catalogid"),"left").cache()

    stores.foreach(store => {
      // Pivoted store columns hold 1 or null, and null === 1 is not true, so products whose
      // catalog is absent from this store are dropped.
      val storeProducts = prodWithPageNumbers.filter(col(store) === 1)

      // For example, catalogid C, SKU S and score 0.8 give "C/Online/S=0.8".
      val storeFinalOutput = storeProducts
        .withColumn("end", concat_ws("=", col("productskucode"), col("productGlobalRelevanceScoreA1")))
        .withColumn("start", concat(col("catalogid"), lit("/Online/")))
        .withColumn("finalString", concat(col("start"), col("end")))
      val outPath = s"$outputPath/external_popularProducts_${store}_couturea1"
      // coalesce(1) gives one output partition per store.
      DFToText.putDF(outPath, storeFinalOutput.select("finalString").coalesce(1))
    })
  }

  override def save(): Unit = {}

}
