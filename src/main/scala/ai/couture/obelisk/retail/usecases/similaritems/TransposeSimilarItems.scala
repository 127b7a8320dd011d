/*
 * Builds a dashboard CSV of similar-item pairs, adding image locations plus price, brand and title
 * for both the product and its similar product. setArguments fixes the rank cutoff, which input
 * date to read and a random temp folder. load reads and filters the inputs and normalises brand
 * and title text. doTransformations runs four joins and writes each result to the temp folder and
 * reads it back, and save writes one CSV and removes that folder. The methods share mutable
 * fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql._
import org.apache.spark.sql.functions._

import scala.util.Random

object TransposeSimilarItems
  extends ArgumentsSetterUtils with BaseBlocks {

  var prodImgURLs: DataFrame = _
  // columns => pcode: string, imgcode: string
  var similarItems: DataFrame = _
  // columns => brickid, brickname, productid, netscore, rank, similarproductid, store, l1code, l1name, l2code, l2name
  var prodAttributes: DataFrame = _
  var dashSimilarItems: DataFrame = _

  var nsimilaritems: Int = _
  var for_previous_day: Int = _
  var tempDir: String = _

  override def setArguments(): Unit = {
    nsimilaritems = setArgument("nsimilarItems", HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS)
    // A value of 1 reads the second-latest date partition of the input; any other value reads the
    // input path as given.
    for_previous_day = setArgument("for_previous_day", 0)
    // The random 16-character suffix gives each run its own folder for intermediate files.
    tempDir = "/tmp/b2cSimilars/TransposeSimilarItems/" + Random.alphanumeric.take(16).mkString
  }

  override def load(): Unit = {
    prodImgURLs = ParquetToDF.getDF(Constants.PRODUCTS_IMAGE_URLS_PATH).persist
    if (for_previous_day == 1)
      similarItems = ParquetToDF.getDF(getSecondLatestDatePath(setInputPath("similar_items_ensemble_live")))
    else
      similarItems = ParquetToDF.getDF(setInputPath("similar_items_ensemble_live"))
    // Keeps only pairs whose rank is at most the cutoff; with a cutoff of 10, a rank-11 pair is
    // dropped.
    similarItems = similarItems
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKID)
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILARPRODUCTID)
      .filter(col("rank") <= nsimilaritems)
      .persist

    // Rows missing price, brand or title are dropped here, and the later inner joins then remove
    // every pair that involves such a product.
    prodAttributes =
      ParquetToDF.getDF(setInputPath("item_attributes_path"))
        .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
        .select(STANDARD_COL_NAMES.PRODUCTID,
          STANDARD_COL_NAMES.PRICE,
          STANDARD_COL_NAMES.BRANDNAME,
          STANDARD_COL_NAMES.TITLE)
        .na.drop
        .persist()
    // Applies standardizeColVals to brand, then to title.
    prodAttributes = Seq(STANDARD_COL_NAMES.BRANDNAME, STANDARD_COL_NAMES.TITLE).foldLeft(prodAttributes)((df, colname) => standardizeColVals(df, colname))
  }

  override def doTransformations(): Unit = {
    // A left join keeps products that have no image, leaving productimgloc null.
    similarItems = similarItems
      .join(
        broadcast(prodImgURLs),
        similarItems(STANDARD_COL_NAMES.PRODUCTID) === prodImgURLs("pcode"),
        "left")
      .drop("pcode")
      .withColumnRenamed("imgcode", "productimgloc")

    // Writing and reading back materialises the joined data, so the next join starts from stored
    // files rather than the whole chain of earlier steps.
    DFToParquet.putDF(s"$tempDir/temp0", similarItems)
    similarItems = ParquetToDF.getDF(s"$tempDir/temp0")

    // The leftover pcode column is dropped by the select below rather than explicitly.
    similarItems = similarItems
      .join(
        broadcast(prodImgURLs),
        similarItems(STANDARD_COL_NAMES.SIMILARPRODUCTID) === prodImgURLs("pcode"),
        "left")
      .withColumnRenamed("imgcode", "similarproductimgloc")
      .select(STANDARD_COL_NAMES.BRICKID,
        STANDARD_COL_NAMES.PRODUCTID,
        STANDARD_COL_NAMES.SIMILARPRODUCTID,
        "netscore", "rank",
        STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.L1CODE,
        STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2CODE,
        STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.STORE,
        "productimgloc", "similarproductimgloc")

    DFToParquet.putDF(s"$tempDir/temp1", similarItems)
    similarItems = ParquetToDF.getDF(s"$tempDir/temp1")

    // Attributes are prefixed p_ so they won't clash with the similar product's columns added
    // next.
    similarItems = similarItems.join(
      broadcast(prodAttributes
        .transform(renameMultipleColumns(Map(STANDARD_COL_NAMES.PRICE -> "p_price",
          STANDARD_COL_NAMES.BRANDNAME -> "p_brandname",
          STANDARD_COL_NAMES.TITLE -> "p_name")))),
      Seq(STANDARD_COL_NAMES.PRODUCTID),
      "inner")

    DFToParquet.putDF(s"$tempDir/temp2", similarItems)
    similarItems = ParquetToDF.getDF(s"$tempDir/temp2")

    // Renaming productid to similarproductid makes the attribute table join on the similar
    // product.
    similarItems = similarItems.join(
      broadcast(prodAttributes
        .transform(renameMultipleColumns(
          Map(STANDARD_COL_NAMES.PRODUCTID -> STANDARD_COL_NAMES.SIMILARPRODUCTID,
            STANDARD_COL_NAMES.PRICE -> "sp_price",
            STANDARD_COL_NAMES.BRANDNAME -> "sp_brandname",
            STANDARD_COL_NAMES.TITLE -> "sp_name")))),
      Seq(STANDARD_COL_NAMES.SIMILARPRODUCTID),
      "inner")

    DFToParquet.putDF(s"$tempDir/temp3", similarItems)
    similarItems = ParquetToDF.getDF(s"$tempDir/temp3")

    dashSimilarItems = similarItems
  }

  override def save(): Unit = {
    // coalesce(1) makes the output a single CSV file.
    DFToCSV.putDF(setOutputPath("similar_items_dashboard", "SimilarItemsWithImgLocDashboard"), dashSimilarItems.coalesce(1))
    HdfsUtils.delete(s"$tempDir")
  }

  /**
   * Lowercases, turns non-letters into spaces, then collapses spaces and trims; "Nike-Air  MAX2"
   * becomes "nike air max".
   */
  def standardizeColVals(df: DataFrame, colname: String): DataFrame = {
    df.withColumn(colname, regexp_replace(lower(col(colname)), "[^a-zA-Z]", " "))
      .withColumn(colname, trim(regexp_replace(trim(col(colname)), "[ ]+", " ")))
  }

  /**
   * Dates are the last ten characters of each date= folder and are compared as strings. An
   * exception is raised if the path is not a directory or no second date is found, for example
   * when there is only one date folder.
   */
  def getSecondLatestDatePath(path: String): String = {
    if (HdfsUtils.isDirectory(path)) {
      val subFileFolders = HdfsUtils.getListOfFiles(path).map(_.toString)
      var latestDate = ""
      var secondLatestDate = ""
      // keep the two greatest dates among the "date=" partition folders
      for (file <- subFileFolders) {
        if ((HdfsUtils.isDirectory(file)) && (file.split("/").last.startsWith("date="))) {
          val date = file.takeRight(10)
          if (date > latestDate) {
            secondLatestDate = latestDate
            latestDate = date
          }
          else if (date > secondLatestDate) {
            secondLatestDate = date
          }
        }
      }
      if (secondLatestDate.isEmpty) throw new Exception(s"No second latest date found in $path.")
      else path + s"""/date=$secondLatestDate"""
    }
    else {
      throw new Exception(s"$path is not a directory.")
    }
  }

}
