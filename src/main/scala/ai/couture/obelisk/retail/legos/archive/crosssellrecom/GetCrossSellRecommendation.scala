/*
 * Merges two ranked cross-sell recommendation sets, read from the "recommendation_check" and
 * "recommendation_view" inputs, and keeps the best entries per group and product. When bad matches
 * are enabled, it first removes product pairs listed in a bad-match CSV. load and
 * doTransformations both read hasbad, and doTransformations reads topitems, so setArguments must
 * set them before either runs. save writes the renamed output and the ranked rows as Parquet.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, row_number}

object GetCrossSellRecommendation extends ArgumentsSetterUtils with BaseBlocks {

  var inputdfCheck, inputdfView, recomdf, badmatch, recomdata: DataFrame = _

  var topitems = 16
  var hasbad: String =_

  override def load() = {

    // badmatch is loaded only when hasbad equals "true" exactly. Any other value leaves it unset,
    // and the anti-joins below are skipped as well.
    if (hasbad == "true") {
      badmatch = CSVToDF.getDF(setInputPath("badmatches", taskConfigs)).distinct()
    }
    inputdfCheck = ParquetToDF.getDF(setInputPath("recommendation_check", taskConfigs)).select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.PRODUCTID, "sp_brickid", "sp_productid", "rank", "score")
    inputdfView = ParquetToDF.getDF(setInputPath("recommendation_view", taskConfigs)).select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.PRODUCTID, "sp_brickid", "sp_productid", "rank", "score")

  }

  override def doTransformations(): Unit = {

    // algorank: check-based recommendations (1) are ordered before view-based ones (2)
    var goodrecomCheck = inputdfCheck.withColumn("algorank", lit(1))
    if (hasbad == "true") goodrecomCheck = goodrecomCheck.join(badmatch, Seq(STANDARD_COL_NAMES.PRODUCTID, "sp_productid"), "leftanti")

    var goodrecomView = inputdfView.withColumn("algorank", lit(2))
    if (hasbad == "true") goodrecomView = goodrecomView.join(badmatch, Seq(STANDARD_COL_NAMES.PRODUCTID, "sp_productid"), "leftanti")

    // A pair with the same rank and score in both sources collapses to one row with algorank 1.
    val goodrecom = goodrecomCheck.union(goodrecomView)
      .groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.PRODUCTID, "sp_brickid", "sp_productid", "rank", "score")
      .agg(org.apache.spark.sql.functions.min("algorank").as("algorank"))

    val topw = Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.PRODUCTID).orderBy("algorank", "rank")
    // row_number gives each row a distinct position, so rows with tied ranks are cut arbitrarily.
    // For example, with topitems 16, a product with 10 check rows and 10 view rows keeps all check
    // rows plus view ranks 1 to 6.
    recomdata = goodrecom.withColumn("toprank", row_number().over(topw)).filter(col("toprank") <= topitems)

    // Dropping sp_brickid and rank before distinct merges rows that differ only in those columns.
    recomdf = recomdata.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.PRODUCTID, "sp_productid", "score").distinct()
      .withColumn("scoretype", lit("CrossSellAlgo")).withColumnRenamed("score", "similarityscore").withColumnRenamed("sp_productid", "similaritemid").withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, "itemid")

  }

  override def save() = {

    DFToParquet.putDF(setOutputPath("final_recommendation", "final_recommendation", taskConfigs), recomdf)
    DFToParquet.putDF(setOutputPath("final_recom_data", "final_recom_data", taskConfigs), recomdata)

  }

  override def setArguments(): Unit = {
    topitems = setArgument("topitems", 16)
    hasbad = setArgument("hasbadmatches", "true")

  }
}
