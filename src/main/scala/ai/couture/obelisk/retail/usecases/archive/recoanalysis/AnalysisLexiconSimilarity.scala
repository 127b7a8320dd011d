/*
 * Builds a dashboard CSV of lexicon-based similar items. load reads product names, brick details,
 * lexicon similarity scores and image URLs into shared vars. doTransformations attaches titles,
 * computes a net score, keeps the top-ranked neighbours per brick and product, adds brick and
 * image details, and pivots them into one wide row per product. save writes that result. The calls
 * must run as load, doTransformations, save, since each reads vars the previous one set.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.{BaseUseCases, HyperParams}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{broadcast, col, concat, desc, first, lit, round, row_number}
import org.apache.spark.sql.types.StringType

object AnalysisLexiconSimilarity extends BaseUseCases {

  def load(): Unit ={
    // The id is aliased to "product" so the two self-joins below can match on it and then drop it
    // without clashing with the product id column.
    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH).
      select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("product"), col("name"))

    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH).select(Constants.STANDARD_COL_NAMES.L1CODE,
      Constants.STANDARD_COL_NAMES.L1NAME,Constants.STANDARD_COL_NAMES.BRICKID,Constants.STANDARD_COL_NAMES.BRICKNAME)

    lexSimScore = ParquetToDF.getDF(s"${inputPath}/LexiconSimilarItems").
      select(Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID,
        Constants.STANDARD_COL_NAMES.SCORE_LEXICON)

    // Persisted because this table is joined twice in doTransformations.
    prodImgURLs = ParquetToDF.getDF(Constants.PRODUCTS_IMAGE_URLS_PATH).persist()
  }
  var lexSimScore, brickDetails, prodImgURLs,prodAttributes, dashSimilarItems:DataFrame = _

  def doTransformations(): Unit ={
    // The first join is left, so products with no name keep their rows with a null ptitle. The
    // second join is inner, so pairs whose similar product is missing from the products table are
    // dropped.
    lexSimScore = lexSimScore.
      join(prodAttributes, lexSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodAttributes("product"), "left").
      drop("product").withColumnRenamed("name", "ptitle").
      join(prodAttributes, lexSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodAttributes("product")).
      drop("product").withColumnRenamed("name", "sptitle")

    val scoreArray  = Seq(Constants.STANDARD_COL_NAMES.SCORE_LEXICON)
    lexSimScore = lexSimScore.transform(replaceNull(0.0, scoreArray)).
      transform(getNetScore(col(Constants.STANDARD_COL_NAMES.SCORE_LEXICON))).drop(scoreArray:_*)

    /** Getting Top N Similar Items.*/
    val scoreWindow = Window.partitionBy(Constants.STANDARD_COL_NAMES.BRICKID,
      Constants.STANDARD_COL_NAMES.PRODUCTID).orderBy(desc("netscore"))

    // row_number gives distinct ranks even on equal netscore, so at most the cutoff count of
    // neighbours survives per brick and product. The order among ties is arbitrary.
    lexSimScore = lexSimScore.withColumn("rank", row_number().over(scoreWindow)).
      filter(col("rank") <= HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS).persist()

    lexSimScore = lexSimScore.join(broadcast(brickDetails), Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")

    // The image table is joined once for each side, and pcode is dropped after each join so the
    // second join does not produce a duplicate column.
    lexSimScore = lexSimScore.
      join(broadcast(prodImgURLs), lexSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"), "left").
      drop("pcode").withColumnRenamed("imgcode", "productimgloc").
      join(broadcast(prodImgURLs), lexSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodImgURLs("pcode"), "left").
      drop("pcode").withColumnRenamed("imgcode", "similarproductimgloc")

    // Each rank becomes a label such as S3, and pivoting on it gives per-label columns like S3_P,
    // S3_U and S3_ST. For example, netscore 0.8567 with title Red Shirt gives ST "0.86, Red
    // Shirt".
    dashSimilarItems = lexSimScore.withColumn("spscoretitle", concat(round(col("netscore"), 2).cast(StringType),
      lit(", "), col("sptitle"))).
      drop("netscore", "sptitle").withColumn("spindex", concat(lit("S"), col("rank"))).
      groupBy(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L1CODE,
        Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID,
        "productimgloc","ptitle")
      .pivot("spindex").agg(first(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID).as("P"),
      first("similarproductimgloc").as("U"),
      first("spscoretitle").as("ST"))
  }

  /** Calculating Net score. */
  private def getNetScore(scoreWords: Column)(df: DataFrame): DataFrame = {
    // With a single weight of 1, netscore equals the lexicon score, so 0.7 stays 0.7.
    val wWords = 1
    df.withColumn("netscore", (scoreWords * wWords) / wWords)
  }

  def save()={
    // coalesce(1) puts all rows in one partition before writing.
    DFToCSV.putDF(outputPath + "/LexiconSimilarityAnalysis_Dashboard",
      dashSimilarItems.coalesce(1))
  }
}
