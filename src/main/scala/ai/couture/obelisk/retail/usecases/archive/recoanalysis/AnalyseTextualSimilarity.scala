/*
 * Builds a CSV dashboard of textually similar products. It loads precomputed
 * product-to-similar-product distances and ranks each product's neighbours by ascending distance
 * within its brick. It then adds image locations, titles and L1 and brick names, and pivots the
 * result so that each product becomes one row. The stages must run as load, doTransformations,
 * save, because each one reads the fields the previous one set.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.BaseUseCases
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, _}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.DataFrame

object AnalyseTextualSimilarity extends BaseUseCases {

  var prodImgURLs: DataFrame = _
  var prodAttributes: DataFrame = _
  var brickDetails: DataFrame = _
  var dashSimilarItems: DataFrame = _
  var textualSimilarProducts: DataFrame = _

  override def load() {

    // Persisted because the transformation joins this table twice, once for each side of the
    // product pair.
    prodImgURLs = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH).persist
    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH).select(STANDARD_COL_NAMES.PRODUCTID, "name")
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH).select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME)
    textualSimilarProducts = ParquetToDF.getDF(s"$inputPath/ProductsTextualDistance")

  }

  /**
   * The pivot names its columns as value plus alias, such as S1_P, S1_U and S1_ST. A distance of
   * 0.1234567 with title X gives an ST value of "0.123457, X". concat_ws skips a null title.
   */
  override def doTransformations() {

    // row_number gives rank 1 to the smallest distance and breaks ties arbitrarily.
    val productDistanceWindow = Window.partitionBy(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID).orderBy("distance")

    // Left joins keep pairs that have no image or title, leaving nulls. Dropping pcode and
    // renaming imgcode after each image join stops the second join from producing duplicate column
    // names.
    val productNameSimScore = textualSimilarProducts.withColumn("rank", row_number().over(productDistanceWindow))
      .join(broadcast(prodImgURLs), textualSimilarProducts(STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"), "left").drop("pcode").withColumnRenamed("imgcode", "productimgloc")
      .join(broadcast(prodImgURLs), textualSimilarProducts(STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodImgURLs("pcode"), "left").drop("pcode").withColumnRenamed("imgcode", "similarproductimgloc")
      .join(broadcast(prodAttributes.toDF(STANDARD_COL_NAMES.PRODUCTID, "ptitle")), Seq(STANDARD_COL_NAMES.PRODUCTID), "left")
      .join(broadcast(prodAttributes.toDF(STANDARD_COL_NAMES.SIMILARPRODUCTID, "sptitle")), Seq(STANDARD_COL_NAMES.SIMILARPRODUCTID), "left")
      .join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "left")

    // one row per product, with the ranked similar products spread into S<rank> column groups
    dashSimilarItems = productNameSimScore.withColumn("spscoretitle", concat_ws(", ", round(col("distance"), 6).cast(StringType), col("sptitle"))).withColumn("spindex", concat(lit("S"), col("rank")))
      .groupBy(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID, "productimgloc", "ptitle")
      .pivot("spindex")
      .agg(first("similarproductid").as("P"), first("similarproductimgloc").as("U"), first("spscoretitle").as("ST"))
  }

  override def save(): Unit = {
    // coalesce(1) writes a single CSV file by moving all rows into one partition.
    DFToCSV.putDF(s"$outputPath/TextualSimilarityAnalysis_Dashboard", dashSimilarItems.coalesce(1))

  }
}
