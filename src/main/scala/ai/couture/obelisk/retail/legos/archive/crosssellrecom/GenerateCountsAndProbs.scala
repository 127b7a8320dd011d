/*
 * Counts distinct users per item and per similar item from Parquet inputs, and writes both counts
 * plus the brick-filtered similar users back to Parquet. The DataFrame fields carry state between
 * steps: load fills the inputs, doTransformations derives the outputs, and save writes them, so
 * the steps must run in that order or the fields are still null.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateCountsAndProbs extends ArgumentsSetterUtils with BaseBlocks {

  override def load(): Unit = {
    itemusers = ParquetToDF.getDF(setInputPath("all_item_users",taskConfigs))
    allsimilarusers = ParquetToDF.getDF(setInputPath("complete_similar_users",taskConfigs))
    brickusers =  ParquetToDF.getDF(setInputPath("valid_users_brick",taskConfigs))
  }

  override def doTransformations(): Unit = {
    itemusercount = itemusers.groupBy(SIMILAR_GROUP_LEVEL,PRODUCTID,"sp_brickid").agg(countDistinct(USERID).as("itemusercount"))
    // The inner join keeps a similar-user row only if that user is valid for the same brick.
    similarusers =   allsimilarusers.join(brickusers , Seq("sp_brickid",USERID))
    // Uses the joined rows, so a user listed several times still counts once per group, product
    // and brick.
    similarusercount = similarusers.groupBy(SIMILAR_GROUP_LEVEL,"sp_productid","sp_brickid").agg(countDistinct(USERID).as("similaritemusercount"))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("all_item_count","all_item_count",taskConfigs), itemusercount)
    DFToParquet.putDF(setOutputPath("all_similar_users","all_similar_users",taskConfigs), similarusers)
    DFToParquet.putDF(setOutputPath("all_similar_count","all_similar_count",taskConfigs), similarusercount)
  }

  var itemusers : DataFrame = _
  var itemusercount : DataFrame = _
  var allsimilarusers : DataFrame = _
  var similarusers : DataFrame = _
  var similarusercount : DataFrame = _
  var recomprods : DataFrame = _
  var brickusers :DataFrame = _
}
