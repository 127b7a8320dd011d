/*
 * Builds a CSV dashboard of similar-product recommendations for the "default" store. load reads
 * image locations, similar-item pairs and product names. doTransformations attaches images and
 * titles to both sides of each pair, then pivots so each product becomes one row with a group of
 * columns per similar-item rank. The steps share state through the object's vars, so they must run
 * in the order load, doTransformations, save.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

object AnalysisNetSimilarity  extends BaseUseCases {

  var prodImgURLs: DataFrame = _
  var similarItems: DataFrame = _
  var prodAttributes: DataFrame = _
  var dashSimilarItemsST: DataFrame = _

  override def load(): Unit = {

    // Persisted because this table is broadcast-joined twice, once for each side of the pair.
    prodImgURLs = ParquetToDF.getDF(Constants.PRODUCTS_IMAGE_URLS_PATH).persist()
    similarItems = ParquetToDF.getDF(Constants.SIMILAR_ITEMS_ENSEMBLE_PATH)
      .filter(col(Constants.STANDARD_COL_NAMES.STORE) === "default")
      .drop(Constants.STANDARD_COL_NAMES.STORE)
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("product"), col("name"))
  }

  override def doTransformations(): Unit = {

    //Add product image URLs
    similarItems = similarItems
      .join(broadcast(prodImgURLs), similarItems(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"), "left")
      .drop("pcode")
      .withColumnRenamed("imgcode", "productimgloc")
      .join(broadcast(prodImgURLs), similarItems(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodImgURLs("pcode"), "left")
      .drop("pcode")
      .withColumnRenamed("imgcode", "similarproductimgloc")

      .select(Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID,
        "netscore",
        "rank",
        Constants.STANDARD_COL_NAMES.BRICKNAME,
        Constants.STANDARD_COL_NAMES.L1CODE,
        Constants.STANDARD_COL_NAMES.L1NAME,
        "productimgloc",
        "similarproductimgloc")
      .orderBy(asc(Constants.STANDARD_COL_NAMES.BRICKID), desc(Constants.STANDARD_COL_NAMES.PRODUCTID), asc("rank"))

    dashSimilarItemsST = similarItems
      .join(prodAttributes, similarItems(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodAttributes("product"), "left")
      .drop("product")
      .withColumnRenamed("name", "ptitle")
      .join(prodAttributes, similarItems(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodAttributes("product"))
      .drop("product")
      .withColumnRenamed("name", "sptitle")

    // Example: netscore 0.87654, sptitle "Shirt" and rank 2 give "0.877, Shirt" under spindex
    // "S2". The pivot then yields columns S2_P, S2_U and S2_ST, and first keeps one value if a
    // product repeats a rank.
    dashSimilarItemsST = dashSimilarItemsST
      .withColumn("spscoretitle", concat(round(col("netscore"), 3).cast(StringType), lit(", "), col("sptitle")))
      .drop("netscore", "sptitle")
      .withColumn("spindex", concat(lit("S"), col("rank")))
      .groupBy(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID, "productimgloc", "ptitle")
      .pivot("spindex")
      .agg(first(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID).as("P"),
        first("similarproductimgloc").as("U"),
        first("spscoretitle").as("ST"))
  }

  override def save(): Unit = {

    // coalesce(1) writes a single partition, so the output is one CSV part file.
    DFToCSV.putDF(s"$outputPath/NetSimilarityAnalysis_Dashboard", dashSimilarItemsST.coalesce(1))
  }

}
