/*
 * Builds a dashboard table of latent similar items: load reads similarity scores, product names,
 * brick details and image URLs into the shared fields, doTransformations enriches and ranks them,
 * and save writes the result, so the three must run in that order. Each product's similar items
 * get a net score and are ranked within brick and product, and only the top
 * CUTOFF_RANK_SIMILAR_ITEMS are kept. The pivot then produces one wide row per product, with
 * columns such as S1_P, S1_U and S1_ST for each rank.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.{BaseUseCases, HyperParams}
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

/** Prepares latent similarity details along with product and brick information for dashboarding purpose.
  */
object AnalysisLatentSimilarity extends BaseUseCases {

  var latentSimScore,brickDetails, prodImgURLs, prodAttributes, dashSimilarItems : DataFrame = _

  override def load(): Unit = {
    // The id is aliased to "product" so this frame can be joined twice, once for each side of a
    // pair, and then dropped each time.
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).select(col(Constants.STANDARD_COL_NAMES.PRODUCTID) alias "product",col("name"))
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH).select(Constants.STANDARD_COL_NAMES.L1CODE,Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.BRICKNAME)
    latentSimScore = ParquetToDF.getDF(inputPath +"/LatentSimilarItems")
    // Persisted because it is broadcast-joined twice, for the product image and for the similar
    // product image.
    prodImgURLs = ParquetToDF.getDF(Constants.PRODUCTS_IMAGE_URLS_PATH).persist()

  }

  /**
   * The sptitle join is an inner join, so pairs whose similar product has no name row are dropped.
   * spscoretitle rounds the score to two places, so 0.8567 with "Red Shirt" becomes "0.86, Red
   * Shirt".
   */
  override def doTransformations(): Unit = {

    //Adding product and similar product names
    latentSimScore = latentSimScore.join(prodAttributes,latentSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID)===prodAttributes("product"),"left").drop("product").withColumnRenamed("name","ptitle").
      join(prodAttributes,latentSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID)===prodAttributes("product")).drop("product").withColumnRenamed("name","sptitle")

    // Normalising scores within a context
    val scoreArray = Seq(Constants.STANDARD_COL_NAMES.SCORE_COLLAB)

    latentSimScore = latentSimScore.transform(replaceNull(0.0,scoreArray)).transform(getNetScore(col(Constants.STANDARD_COL_NAMES.SCORE_COLLAB))).drop(scoreArray:_*)

    //ranking and filtering
    val scoreWindow = Window.partitionBy(Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.PRODUCTID).orderBy(desc("netscore"))

    // row_number gives distinct ranks even to tied scores, so with a cutoff of 10 at most 10 rows
    // remain per brick and product.
    latentSimScore = latentSimScore.withColumn("rank",row_number().over(scoreWindow)).filter(col("rank") <= HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS).persist()

    // Adding brick details
    latentSimScore = latentSimScore.join(broadcast(brickDetails),Seq(Constants.STANDARD_COL_NAMES.BRICKID),"left")

    // Adding product images
    latentSimScore = latentSimScore.join(broadcast(prodImgURLs),latentSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID)===prodImgURLs("pcode"),"left").drop("pcode").withColumnRenamed("imgcode","productimgloc").
      join(broadcast(prodImgURLs),latentSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID)===prodImgURLs("pcode"),"left").drop("pcode").withColumnRenamed("imgcode","similarproductimgloc")

    //formatting output for dashboard
    dashSimilarItems = latentSimScore.withColumn("spscoretitle",concat(round(col("netscore"),2).cast(StringType),lit(", "),col("sptitle"))).
      drop("netscore","sptitle").
      withColumn("spindex",concat(lit("S"),col("rank"))).
      groupBy(Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.L1CODE,Constants.STANDARD_COL_NAMES.BRICKNAME,
          Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.PRODUCTID,"productimgloc","ptitle").
      pivot("spindex").
      agg(first(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) alias "P",
        first("similarproductimgloc") alias "U",
        first("spscoretitle") alias "ST")

  }

  /**
   * With weight 1, netscore equals the collab score: 0.8 * 1 / 1 = 0.8.
   */
  private def getNetScore(scoreCollab: Column)(df : DataFrame): DataFrame ={
    val wCollab = 1
    df.withColumn("netscore",(scoreCollab*wCollab)/wCollab)
  }

  /**
   * coalesce(1) writes the CSV as a single partition.
   */
  override def save(): Unit = DFToCSV.putDF(outputPath + "/LatentSimilarityAnalysis_Dashboard",dashSimilarItems.coalesce(1))

}
