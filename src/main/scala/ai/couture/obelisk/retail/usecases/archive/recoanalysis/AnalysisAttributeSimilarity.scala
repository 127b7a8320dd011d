/*
 * Loads attribute-similarity pairs with product names, brick details and image URLs, and turns
 * them into a one-row-per-product dashboard of its top-ranked similar items. doTransformations
 * attaches both titles, blends the categorical and ordinal scores into netscore, keeps the
 * best-ranked pairs per brick and product, adds brick names and images for both sides, then
 * pivots. The vars are shared state, so load must run before doTransformations, and that before
 * save.
 */
package ai.couture.obelisk.retail.usecases.archive.recoanalysis

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, ParquetToDF}
import ai.couture.obelisk.retail.usecases.{BaseUseCases, HyperParams}
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{broadcast, col, concat, desc, lit, round, row_number, first}

object AnalysisAttributeSimilarity extends BaseUseCases{

  var attrSimScore: DataFrame = _
  var brickDetails: DataFrame = _
  var prodImgURLs: DataFrame = _
  var prodAttributes: DataFrame = _
  /**
   * One row per brick and product after the pivot; Spark names each pivoted column from the
   * spindex value and the aggregate alias, e.g. S1_P, S1_U and S1_ST for the rank-1 similar
   * product, image and score-title.
   */
  var dashSimilarItems: DataFrame = _

  /**
   * Method to load the datasets during the initial step of a usecase
   */
  override def load(): Unit = {

    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .select(col(Constants.STANDARD_COL_NAMES.PRODUCTID).alias("product"), col("name"))

    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_PATH)
      .select(Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.L1NAME,
        Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.BRICKNAME)
    attrSimScore = ParquetToDF.getDF(inputPath + "/AttributeSimilarity")
    // Persisted because it is joined twice, once for each side of the pair.
    prodImgURLs = ParquetToDF.getDF(Constants.PRODUCTS_IMAGE_URLS_PATH).persist()

  }

  /**
   * Method to do all the transformations for a use case
   */
  override def doTransformations(): Unit = {

    //Adding Product and Similar Product Titles a.k.a. Names
    attrSimScore = attrSimScore
      .join(prodAttributes, attrSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodAttributes("product"), "left").drop("product").withColumnRenamed("name", "ptitle")
      .join(prodAttributes, attrSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodAttributes("product")).drop("product").withColumnRenamed("name", "sptitle")

    // Both score columns are passed to replaceNull with 0.0 and are dropped once netscore has been
    // derived from them.
    val scoreArray = Seq(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL, Constants.STANDARD_COL_NAMES.SCORE_ORDINAL)
    val scoreCategoricalCol = col(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL)
    val scoreOrdinalCol = col(Constants.STANDARD_COL_NAMES.SCORE_ORDINAL)

    attrSimScore = attrSimScore
      .transform(replaceNull(0.0, scoreArray))
      .transform(getNetScore(scoreCategoricalCol, scoreOrdinalCol)).drop(scoreArray:_*)

    //finding top similar items
    val scoreWindow: WindowSpec = Window.partitionBy(Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .orderBy(desc("netscore"))

    // row_number gives distinct ranks 1, 2, 3… even on tied netscores, so each brick and product
    // keeps at most CUTOFF_RANK_SIMILAR_ITEMS rows; tied rows land in no fixed order.
    attrSimScore = attrSimScore.withColumn("rank",row_number().over(scoreWindow))
      .filter(col("rank") <= HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS)
      .persist()

    // A left join keeps pairs whose brick has no details, leaving their L1 and brick names null.
    attrSimScore = attrSimScore
      .join(broadcast(brickDetails), Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")

    //adding the image URLs for both the products
    attrSimScore = attrSimScore
      .join(broadcast(prodImgURLs), attrSimScore(Constants.STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"), "left")
      .drop("pcode")
      .withColumnRenamed("imgcode", "productimgloc")
      .join(broadcast(prodImgURLs), attrSimScore(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodImgURLs("pcode"), "left")
      .drop("pcode")
      .withColumnRenamed("imgcode", "similarproductimgloc")

    //pivoting the similar items on spindex
    dashSimilarItems = attrSimScore.withColumn("spscoretitle", concat(round(col("netscore"), 2)
      .cast(StringType), lit(", "), col("sptitle")))
      .drop("netscore", "sptitle")
      .withColumn("spindex", concat(lit("S"), col("rank")))
      .groupBy(Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L1CODE, Constants.STANDARD_COL_NAMES.BRICKNAME, Constants.STANDARD_COL_NAMES.BRICKID, Constants.STANDARD_COL_NAMES.PRODUCTID, "productimgloc", "ptitle")
      .pivot("spindex")
      .agg(
        first(Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID).as("P"),
        first("similarproductimgloc").as("U"),
        first("spscoretitle").as("ST")
      )
  }

  /**
   * Weighted mean of the two scores; with both weights 1, categorical 0.8 and ordinal 0.4 give
   * (0.8 + 0.4) / 2 = 0.6.
   */
  private def getNetScore(scoreCategorical: Column, scoreOrdinal: Column)(df: DataFrame):DataFrame = {

    val (wCategorical: Int, wOrdinal: Int) = (1, 1)

    df.withColumn("netscore", (scoreCategorical * wCategorical + scoreOrdinal * wOrdinal)/(wCategorical + wOrdinal))
  }
  /**
   * Method to save the data computed by a use case
   */
  override def save(): Unit = {

    // coalesce(1) puts all rows in one partition so the dashboard is written as a single CSV file.
    DFToCSV.putDF(outputPath+"/AttributeSimilarityAnalysis_Dashboard",  dashSimilarItems.coalesce(1))

  }
}
