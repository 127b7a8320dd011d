/*
 * Builds a CSV dashboard of perceptually similar products. load reads the similarity scores and
 * the lookup tables. doTransformations adds product titles, keeps only the top-ranked similar
 * items, and attaches brick names and image locations. It then pivots the result to one row per
 * main product, and save writes that row set out. The DataFrame fields set by each step are read
 * by the next, so the steps must run as load, doTransformations, save.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.{BaseUseCases, HyperParams}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

object AnalysisPerceptualSimilarity extends BaseUseCases {

  /**
   * All fields stay null until load assigns them, except dashSimilarItems, which only
   * doTransformations sets.
   */
  var perceptualSimScore, brickDetails, prodImgURLs, prodAttributes, dashSimilarItems: DataFrame = _

  override def load(): Unit = {
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("product"), col("name"))
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH).select(Constants.STANDARD_COL_NAMES.L1CODE,
      Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.BRICKNAME)
    // Scores come from the PerceptualSimilarity folder under inputPath and pass through
    // optionFilter before being cut to four columns.
    perceptualSimScore = ParquetToDF.getDF(s"$inputPath/PerceptualSimilarity")
      .transform(optionFilter)
      .select(Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID, Constants.STANDARD_COL_NAMES.SCORE_PERCEPTUAL)
    // Persisted because doTransformations joins this table twice, once for the main product and
    // once for the similar product.
    prodImgURLs = ParquetToDF.getDF(Constants.PRODUCTS_IMAGE_URLS_PATH).persist()
  }

  /**
   * The first title join is a left join, so a main product with no entry gets a null ptitle. The
   * second join has no join type and so is inner, which drops any pair whose similar product is
   * missing from prodAttributes.
   */
  override def doTransformations(): Unit = {
    //mapping product attributes from products attribute dataset
    perceptualSimScore = perceptualSimScore
      .join(prodAttributes, perceptualSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodAttributes("product"), "left").drop("product")
      .withColumnRenamed("name", "ptitle")
      .join(prodAttributes, perceptualSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodAttributes("product")).drop("product")
      .withColumnRenamed("name", "sptitle")

    val scoreArray = Seq(Constants.STANDARD_COL_NAMES.SCORE_PERCEPTUAL)
    //calculating net-score after normalizing different scores
    perceptualSimScore = perceptualSimScore.transform(replaceNull(0.0, scoreArray))
      .transform(getNetScore(col(Constants.STANDARD_COL_NAMES.SCORE_PERCEPTUAL))).drop(scoreArray: _*)
    //ranking similar products per brick and product on the basis of net-score
    val scoreWindow = Window.partitionBy(Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .orderBy(desc("netscore"))
    // row_number gives distinct ranks 1, 2, 3 even when net scores tie. For example, with a cutoff
    // of 5 and 8 candidates, ranks 6 to 8 are dropped. The pivot later turns rank 2 into spindex
    // "S2", whose product, image and score-title go to columns built from "S2" plus the aliases P,
    // U and ST. A net score of 0.8765 with title "Red Shirt" gives "0.88, Red Shirt".
    perceptualSimScore = perceptualSimScore.withColumn("rank", row_number().over(scoreWindow))
      .filter(col("rank") <= HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS).persist()

    //transformations to create Dashboard output
    //Joining with category/brick tables to get brick name
    perceptualSimScore = perceptualSimScore.join(broadcast(brickDetails), Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
    //Joining With ProdImgURLs for Main Product
    perceptualSimScore = perceptualSimScore.join(broadcast(prodImgURLs), perceptualSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"), "left")
      .drop("pcode").withColumnRenamed("imgcode", "productimgloc")
    //Joining With ProdImgURLs for Recommended Product
    perceptualSimScore = perceptualSimScore.join(broadcast(prodImgURLs), perceptualSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodImgURLs("pcode"), "left")
      .drop("pcode").withColumnRenamed("imgcode", "similarproductimgloc")
    //pivoting on rank column to generate one row per Main Product
    dashSimilarItems = perceptualSimScore
      .withColumn("spscoretitle", concat(round(col("netscore"), 2).cast(StringType), lit(", "), col("sptitle")))
      .drop("netscore", "sptitle").withColumn("spindex", concat(lit("S"), col("rank")))
      .groupBy(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L1CODE,
        Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID, "productimgloc", "ptitle")
      .pivot("spindex").agg(first(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID).as("P"), first("similarproductimgloc").as("U"), first("spscoretitle").as("ST"))
  }

  /**
   * The weight is applied and then divided out, so netscore always equals the perceptual score;
   * 0.83 stays 0.83.
   */
  private def getNetScore(scorePerceptual: Column)(df: DataFrame): DataFrame = {
    val wPerceptual = 1 // weight for Perceptual Score = 1, as it is being calculated for only one score now
    df.withColumn("netscore", scorePerceptual * wPerceptual / wPerceptual)
  }

  /**
   * coalesce(1) makes the dashboard a single CSV part file.
   */
  override def save(): Unit = {
    DFToCSV.putDF(s"$outputPath/PerceptualSimilarityAnalysis_Dashboard", dashSimilarItems.coalesce(1))
  }

}
