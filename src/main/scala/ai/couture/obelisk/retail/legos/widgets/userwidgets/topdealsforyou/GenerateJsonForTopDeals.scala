/*
 * Turns per-user product recommendations into ranked output. The paths are set first, then the
 * parquet is read, both results are built, and finally they are written. The methods share state
 * only through the object's mutable fields, so they must run in that order. Ranked user/item rows
 * go to parquet, and one row per user, holding a list of item/rank structs, goes to JSON.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.topdealsforyou

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{DFToJSON, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{struct, _}
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row

import org.apache.spark.sql.expressions.Window

import org.apache.spark.storage.StorageLevel

import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
object GenerateJsonForTopDeals extends ArgumentsSetterUtils with BaseBlocks{


  var baseDir = ""
  var prodrecomPath = ""
  var userbrickmappingPath = ""

  var prodrecomm :Dataset[Row] = _
  var prodrecommjson: Dataset[Row] = _
  var prodrecommrevised : Dataset[Row] = _

  override def setArguments(): Unit = {
    baseDir = setArgument("baseDir", "/data/ecomm/storefront/processed/TopDealsForYou", args = taskConfigs)
    prodrecomPath = setArgument("prodrecommPath", "/data/ecomm/storefront/processed/TopDealsForYou/ProductRecomm", args = taskConfigs)

  }

  def load(): Unit = {

    prodrecomm = ParquetToDF.getDF(prodrecomPath)

  }

  /**
   * row_number numbers each user's rows from 1 by ascending brickidRank. For example, brickidRank
   * values 3 and 1 get ranks 2 and 1, and tied values still get distinct consecutive ranks.
   */
  def doTransformations(): Unit = {

    // rank each user's products by their brick rank
    prodrecommrevised=prodrecomm.withColumn( "rank",
      row_number() over Window.partitionBy(STANDARD_COL_NAMES.USERID).orderBy("brickidRank"))
      .select(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID, "rank")
      .persist(StorageLevel.MEMORY_AND_DISK )

    prodrecommjson = prodrecommrevised
      .groupBy(STANDARD_COL_NAMES.USERID)
      .agg(collect_list(struct(col(STANDARD_COL_NAMES.ITEM_ID), col("rank"))).as("productrankings"))
      .select(STANDARD_COL_NAMES.USERID,"productrankings")
      .persist(StorageLevel.MEMORY_AND_DISK )

  }

  def save(): Unit = {
    DFToParquet.putDF( s"$baseDir/ProductRecommRevised", prodrecommrevised)

    // repartition(1) makes the JSON come out as a single part file.
    DFToJSON.putDF( s"$baseDir/ProdRecommendationsJSON", prodrecommjson.repartition(1))

  }

}
