/*
 * Builds per-store popular-product text feeds from the A2 relevance scores. load reads the scores,
 * the product-to-SKU mapper, in-stock SKUs, product catalog ids and the store catalog, and must
 * run before doTransformations, which uses every one of them. doTransformations keeps in-stock
 * SKUs that have a catalog id, tags each row with per-store flags, and writes one text output per
 * store. save does nothing because the writing already happens inside the store loop.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants.PRODUCTS_INVENTORY_STATUS_PATH
import ai.couture.obelisk.commons.Constants.PRODUCTS_PATH
import ai.couture.obelisk.commons.Constants.PRODUCT_OPTION_MAPPER_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.DFToText
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.functions.concat
import org.apache.spark.sql.functions.concat_ws
import org.apache.spark.sql.functions.first
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions.when

/** Generates PLP Outputs using "productGlobalRelevanceScoreA2" & integrates inventory checks
  *  */
object GeneratePLPFinalOutputsA2 extends BaseUseCases {

  var prodWithPageNumbers                   : DataFrame = _
  var prodAttributes                        : DataFrame = _
  var prodWithGlobalPLPScoreWithDesiredFormat : DataFrame = _
  var prodOptionMapper                      : DataFrame = _
  var inventoryStatus                       : DataFrame = _
  var luxe                                  : DataFrame = _
  var rilfnl                                : DataFrame = _
  var trends                                : DataFrame = _

  override def load(): Unit = {
    prodWithPageNumbers = ParquetToDF.getDF(s"$inputPath/AdjustedRelevanceScoreA2")
      .select(
        PRODUCTID,
        "productGlobalRelevanceScoreA2")

    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH)
      .select(
        "productid",
        "catalogid")

    prodOptionMapper = ParquetToDF.getDF(PRODUCT_OPTION_MAPPER_PATH)
      .select(PRODUCTID, "productskucode")
      .dropDuplicates()

    // Only SKUs with a positive available quantity are kept, renamed to productskucode so the
    // later inner join keeps just in-stock SKUs.
    inventoryStatus = ParquetToDF.getDF(PRODUCTS_INVENTORY_STATUS_PATH)
      .filter(col("availablequantity") > 0)
      .select(col("productskuid").alias("productskucode"))
      .dropDuplicates()

    dfStoreCatalog = ParquetToDF.getDF(s"$inputPath/storeCatalog")
  }

  var dfStoreCatalog       : DataFrame = _
  var dfStoreCatalogPivoted: DataFrame = _

  override def doTransformations(): Unit = {
    // The distinct store values are collected to the driver; each one becomes both a pivot column
    // name and part of an output path.
    val stores = dfStoreCatalog.select("store").distinct().collect().map(_ (0).toString)
    // Yields one column per store, holding 1 where the catalog has a row for that store and null
    // otherwise, because the when has no otherwise branch.
    dfStoreCatalogPivoted = dfStoreCatalog.groupBy("catalogid")
      .pivot("store")
      .agg(when(first("store").isNotNull, 1))

    prodWithPageNumbers = (
      prodWithPageNumbers
        .join(prodOptionMapper, Seq(PRODUCTID), "left")
        .join(inventoryStatus, Seq("productskucode"), joinType = "inner")
        .filter(col("productskucode").isNotNull)
        .join(prodAttributes, Seq(PRODUCTID), "left")
        .filter(col("catalogid").isNotNull)
      )

    // Cached because the loop below filters this DataFrame once per store.
    prodWithPageNumbers = prodWithPageNumbers
      .join(dfStoreCatalogPivoted, Seq("catalogid"), "left")
      .cache()

    stores.foreach(store => {
      val storeProducts = prodWithPageNumbers.filter(col(store) === 1)
      // Catalog C1, SKU S1 and score 0.8 give the line "C1/Online/S1=0.8".
      val storeFinalOutput = storeProducts
        .withColumn("end", concat_ws("=", col("productskucode"), col("productGlobalRelevanceScoreA2")))
        .withColumn("start", concat(col("catalogid"), lit("/Online/")))
        .withColumn("finalString", concat(col("start"), col("end")))

      val outPath = s"$outputPath/external_popularProducts_${store}_couturea2"
      // coalesce(1) writes each store's feed from a single partition.
      DFToText.putDF(outPath, storeFinalOutput.select("finalString").coalesce(1))
    })
  }

  override def save(): Unit = {}
}
