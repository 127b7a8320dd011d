/*
 * Reads primary and secondary item-similarity pairs plus brick, product-attribute and
 * store-catalog tables from parquet, merges and ranks the pairs, and writes the result as parquet.
 * load fills the shared fields, doTransformations builds output from them, and save writes output,
 * so they must run in that order. Primary pairs decide which rows exist, and secondary scores only
 * break ties in the ranking.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems.hardfilters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_ID, SCORE_TYPE, SIMILAR_GROUP_LEVEL, SIMILAR_ITEM_ID, SIMILARITY_SCORE}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions._

/**
 * Merges the primary similars with the secondary similars for each itemID,
 * ranks them by primary score, then secondary score,
 * and attaches brick details and store catalog information.
 */
object MergePrimarySecondaryOutputs extends ArgumentsSetterUtils with BaseBlocks{
  var primaryDF:DataFrame = _
  var secondaryDF:DataFrame = _
  var joinDF :DataFrame= _
  var columnName :String = _
  var brickdata:DataFrame = _
  var prodAttrs:DataFrame = _
  var catalog:DataFrame = _
  var output:DataFrame = _
  var eyeSoreDF:DataFrame = _

  var nsimilaritemsNumber:Int= _

  override def setArguments(): Unit = {
    // Label stamped into SCORE_TYPE on every output row, "textThenImage" when the argument is
    // absent.
    columnName = setArgument("column_name", "textThenImage")
  }

  override def load(): Unit = {
    // primary scores are capped at 1
    primaryDF = ParquetToDF.getDF(setInputPath("primary_path"))
      .withColumnRenamed(SIMILARITY_SCORE,"primary_score")
      .withColumn("primary_score",when(col("primary_score")>1,lit(1)).otherwise(col("primary_score")))

    secondaryDF=ParquetToDF.getDF(setInputPath("secondary_path"))
      .withColumnRenamed(SIMILARITY_SCORE,"secondary_score")

    brickdata=ParquetToDF.getDF(setInputPath("brick_details"))
      .select("l1code","l1name","l2name","l2code","brickname","similargrouplevel")

    prodAttrs=ParquetToDF.getDF(setInputPath("product_attributes"))
      .filter(col("livestatus")===1)

    catalog=ParquetToDF.getDF(setInputPath("store_catalog"))
      .filter(col("store")==="rilfnl").distinct()
  }

  override def doTransformations(): Unit = {

    // Items with no "rilfnl" catalog row are absent here and so vanish from output at the later
    // inner join.
    val storeprod=prodAttrs
      .select("itemid","catalogid")
      .distinct()
      .join(catalog,"catalogid")
      .drop("catalogid")

    // The left join keeps every primary pair and discards secondary-only pairs.
    joinDF=primaryDF
      .join(
      secondaryDF.select(
        SIMILAR_GROUP_LEVEL,
        ITEM_ID,
        SIMILAR_ITEM_ID,
        "secondary_score"
      ),
      Seq(SIMILAR_GROUP_LEVEL, ITEM_ID, SIMILAR_ITEM_ID),
      "left"
    )
    // Unmatched pairs get secondary score 0, so they rank as 0 among equal primary scores.
    joinDF=joinDF.na.fill(0D,Seq("secondary_score"))

    val window: WindowSpec = Window
      .partitionBy(SIMILAR_GROUP_LEVEL, ITEM_ID)
      .orderBy(col("primary_score").desc,col("secondary_score").desc)

    // Rank 1 is best, and ranks are taken before the inner joins, so rows those joins drop leave
    // gaps.
    output = joinDF.withColumn("rank",row_number().over(window))
      .join(brickdata,"similargrouplevel")
      .join(storeprod,"itemid")
      .withColumn(SCORE_TYPE,lit(columnName))
      .withColumnRenamed("primary_score","netscore")
      .drop("secondary_score")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("similarsoutput","similarsoutput"),output)
  }

}
