/*
 * Builds a dashboard table of title-based similar items for each product. load reads product
 * names, brick details, image URLs and the title similarity scores into shared fields.
 * doTransformations then adds the titles, a net score, a rank, brick details and image locations,
 * and pivots each product's top-ranked similar items into one wide row. save writes that row set
 * as CSV, so it must run after the other two.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.{BaseUseCases, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, concat, desc, first, lit, round, row_number}
import org.apache.spark.sql.types.StringType

object AnalysisTitleSimilarity extends BaseUseCases {

  var titleSimScore, brickDetails, prodImgURLs, prodAttributes, dashSimilarItems: DataFrame = _

  override def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(PRODUCTS_PATH)
      .select(col(STANDARD_COL_NAMES.PRODUCTID).alias("product"), col("name"))
    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_PATH)
      .select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.BRICKNAME)
    titleSimScore = ParquetToDF.getDF(inputPath + "/TitleSimilarItems")
    prodImgURLs = ParquetToDF.getDF(PRODUCTS_IMAGE_URLS_PATH).persist()
  }

  override def doTransformations(): Unit = {
    titleSimScore = titleSimScore
      .join(prodAttributes, titleSimScore(STANDARD_COL_NAMES.PRODUCTID)===prodAttributes("product"), "left").drop("product").withColumnRenamed("name", "ptitle")
      .join(prodAttributes, titleSimScore(STANDARD_COL_NAMES.SIMILARPRODUCTID)===prodAttributes("product")).drop("product").withColumnRenamed("name", "sptitle")
      .transform(replaceNull(0, Seq("scoretitle")))
      .transform(getNetScore(col("scoretitle"))).drop("scoretitle")
    // row_number gives distinct ranks 1, 2, 3 even when scores tie, so the cutoff keeps at most
    // CUTOFF_RANK_SIMILAR_ITEMS rows per brick and product.
    val scoreWindow = Window.partitionBy(STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID).orderBy(desc("netscore"))
    titleSimScore = titleSimScore
      .withColumn("rank", row_number().over(scoreWindow))
      .filter(col("rank") <= HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS).persist()
    titleSimScore = titleSimScore
      .join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.BRICKID), "left")
    titleSimScore = titleSimScore
      .join(broadcast(prodImgURLs), titleSimScore(STANDARD_COL_NAMES.PRODUCTID)===prodImgURLs("pcode"), "left")
        .drop("pcode").withColumnRenamed("imgcode", "productimgloc")
      .join(broadcast(prodImgURLs), titleSimScore(STANDARD_COL_NAMES.SIMILARPRODUCTID)===prodImgURLs("pcode"), "left")
        .drop("pcode").withColumnRenamed("imgcode", "similarproductimgloc")
    // For rank 2 with netscore 0.8567 and title Red Shirt, spindex is S2 and spscoretitle is
    // "0.86, Red Shirt". The pivot then fills columns S2_P, S2_U and S2_ST.
    dashSimilarItems = titleSimScore
      .withColumn("spscoretitle", concat(round(col("netscore"), 2).cast(StringType), lit(", "), col("sptitle")))
      .drop("netscore", "sptitle")
      .withColumn("spindex", concat(lit("S"), col("rank")))
      .groupBy(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.PRODUCTID, "productimgloc", "ptitle")
      .pivot("spindex")
      .agg(
        first(STANDARD_COL_NAMES.SIMILARPRODUCTID).as("P"),
        first("similarproductimgloc").as("U"),
        first("spscoretitle").as("ST")
      )
  }

  /**
   * With the single weight of 1, netscore equals the title score, for example 0.7 * 1 / 1 = 0.7.
   */
  private def getNetScore(scoreTitle: org.apache.spark.sql.Column)(df : DataFrame): DataFrame = {
    val (wTitle) = (1)
    df.withColumn("netscore", scoreTitle * wTitle / (wTitle))
  }

  override def save(): Unit = {
    // coalesce(1) puts all rows into one partition before writing.
    DFToCSV.putDF(outputPath + "/TitleSimilarityAnalysis_Dashboard",dashSimilarItems.coalesce(1))
  }

}
