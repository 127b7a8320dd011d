/*
 * Cleans product text separately for each item-hierarchy value. load reads raw items and a table
 * mapping each hierarchy struct to its chosen attribute column names. doTransformations then runs
 * over those hierarchy values in parallel. For each one it joins the chosen columns into a
 * lowercased text field and removes the brand name and digits. It then tokenizes on non-letters,
 * drops stop words and unit words, and writes one Parquet folder per hierarchy. save is empty, so
 * all output happens inside doTransformations.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.feature.{RegexTokenizer, StopWordsRemover}
import org.apache.spark.sql.functions.{coalesce, col, concat_ws, lit, lower, regexp_replace, split, udf}
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.parallel.mutable.ParArray

object CleanJioMartData extends ArgumentsSetterUtils with BaseBlocks {

  val spark = SparkConfig.getSparkSession()
  /**
   * Keeps every character except digits, e.g. "500ml pack" becomes "ml pack".
   */
  val cleanString = udf((str: String) => str.filter(char => !char.isDigit))
  val ToString = udf((arr: scala.collection.mutable.WrappedArray[String]) => arr.mkString(" "))
  var rawData: DataFrame = _
  var selectedFeatures: DataFrame = _

  override def load(): Unit = {
    rawData = ParquetToDF.getDF("/home/ubuntu/JioKartData/*")
    selectedFeatures = ParquetToDF.getDF("/home/ubuntu/JioMartSelectedAttributes")
  }

  override def doTransformations(): Unit = {
    // Keys are the hierarchy struct in column 0 and values are column-name arrays from column 1;
    // if a struct repeats, the later row wins in toMap.
    val featureMap = selectedFeatures.collect().map(row => row.getStruct(0) -> row.getSeq[String](1).toArray).toMap
    val brickids: ParArray[Row]  = selectedFeatures.select(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY).collect()
      .map(_.getStruct(0)).par
    var stopwords = (new StopWordsRemover).getStopWords
    val customStopwords = Array("ml", "gm", "cm", "litres", "litre", "kg", "box", "boxes")
    stopwords = stopwords.union(customStopwords)
    val regexTokenizer = new RegexTokenizer()
      .setInputCol("text")
      .setOutputCol("tokens")
      .setMinTokenLength(3)
      .setPattern("[^a-zA-Z]+")
      .setGaps(true)
    val stopWordRemover = new StopWordsRemover()
      .setInputCol("tokens")
      .setOutputCol("cleantokens")
      .setStopWords(stopwords)
    // Each brick is cleaned with its own feature columns and written to its own output folder
    brickids.foreach(brickid => {
      var data = rawData.filter(col(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY) === brickid).persist()
      val brickData = data
      // The image URL column is excluded from the joined text.
      val selectedFeatureCols = featureMap(brickid).filter(colName => colName != "productimageurl")
      val selectedCols = selectedFeatureCols.union(Array("brandname", Constants.STANDARD_COL_NAMES.ITEM_ID)).distinct
      data = data.select(selectedCols.head, selectedCols.tail:_*)
      data = data.withColumn("text", concat_ws(" ",selectedFeatureCols.map(colName => col(colName)):_*))
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID,"brandname","text").persist()
      val textData = data
      // concat_ws skips nulls, so this mainly drops rows whose brandname or item id is null.
      data = data.na.drop()
      // Keeps the text after the first colon, e.g. "brand:acme" gives "acme"; a value without a
      // colon yields null.
      data = data.withColumn("brandname", split(col("brandname"),":").getItem(1)).select(Constants.STANDARD_COL_NAMES.ITEM_ID,
        "brandname", "text")
      data = data.withColumn("text", lower(col("text"))).withColumn("brandname", lower(col("brandname")))
      // The brand is used as a regex pattern; when it is null, coalesce falls back to the
      // unchanged text.
      data = data.withColumn("text", coalesce(regexp_replace(col("text"),col("brandname"), lit("")), col("text"))).select(Constants.STANDARD_COL_NAMES.ITEM_ID, "text")
      data = data.withColumn("text", cleanString(col("text")))
      val tokens = regexTokenizer.transform(data)
      val cleanData = stopWordRemover.transform(tokens).select(col(Constants.STANDARD_COL_NAMES.ITEM_ID), col("cleantokens").as("text"))
      val finalData = cleanData.withColumn("text", ToString(col("text")))
        .withColumn(Constants.STANDARD_COL_NAMES.ITEM_HIERARCHY, lit(brickid))
      val path = s"/home/ubuntu/JioMartCleanedData/$brickid"
      // Coalescing to one partition writes a single file per hierarchy folder.
      DFToParquet.putDF(path, finalData.coalesce(1))
      textData.unpersist()
      brickData.unpersist()
    })
  }

  override def save(): Unit = {

  }
}
