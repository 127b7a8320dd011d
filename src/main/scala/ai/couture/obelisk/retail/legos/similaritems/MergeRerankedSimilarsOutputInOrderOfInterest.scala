/*
 * Merges reranked similar-item rows into one ranked list per item and similar-group level. It then
 * adds brick name and category columns and writes the result as parquet. setArguments, load,
 * doTransformations and save share state through the object's vars, so they must run in that
 * order. With more than one algorithm, rows are ordered first by their condition's position in
 * algoOrder and then by interactionbased_rank.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object MergeRerankedSimilarsOutputInOrderOfInterest extends ArgumentsSetterUtils with BaseBlocks {

  var rerankedSimilarsOutput: DataFrame = _
  var brickData: DataFrame = _
  var prodAttributes: DataFrame = _
  var premiumBrands: DataFrame = _
  var productBrandMapping: DataFrame = _
  var finalOutput: DataFrame = _
  var storeCatalogMappingDF: DataFrame = _
  var algoOrder: Array[String] = Array()
  var algocount: Int = _
  var forPremiumBrands: Int = _

  override def setArguments(): Unit = {
    algocount = setArgument("number_of_algos", 1, args = taskConfigs)
    // Array position sets precedence, and in the multi-algorithm path any row whose condition is
    // not listed here is dropped.
    algoOrder = setArgument("algoOrder", Array("passedPriceHardFilter", "notPassedPriceHardFilter"), args = taskConfigs)
  }

  override def load(): Unit = {

    rerankedSimilarsOutput = ParquetToDF.getDF(setInputPath("reranked_similars_output", args =  taskConfigs))

    // Clamps a zero or negative configured count to 1, which selects the single-ranking branch.
    algocount = 1 max algocount

    brickData = ParquetToDF.getDF(setInputPath("brick_details", args = taskConfigs))

    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)

  }

  override def doTransformations(): Unit = {

    if(algocount>1){

      val windowOrder = Window.partitionBy(ITEM_ID, SIMILAR_GROUP_LEVEL).orderBy("condition_order_index", "interactionbased_rank")

      // Example: index-0 rows ranked 1 to 3 and index-1 rows ranked 1 to 2 get row_rank 1 to 5. A
      // similar item found under both keeps only its index-0 row, and the final rank renumbers the
      // four survivors 1 to 4 without gaps.
      finalOutput = algoOrder.zipWithIndex.map {
        case (condition, index) => {
          rerankedSimilarsOutput
              .filter(col("condition") === condition).withColumn("condition_order_index", lit(index))
        }
      }.reduce(UnionFunctions.union(_,_))
        .withColumn("row_rank", row_number().over(windowOrder))
        .withColumn("rn_x",row_number().over(Window.partitionBy(ITEM_ID, SIMILAR_GROUP_LEVEL,SIMILAR_ITEM_ID).orderBy("row_rank"))) //This is required to drop duplicate items
        .filter(col("rn_x")===1)
        .groupBy(SIMILAR_GROUP_LEVEL,ITEM_ID,SIMILAR_ITEM_ID,"ContentSimilarityRank",SIMILAR_GROUP_LEVEL,SIMILARITY_SCORE,"mapped_store")
        .agg(min("row_rank").as("row_rank"))
        .withColumn("rank", row_number().over(Window.partitionBy(ITEM_ID, SIMILAR_GROUP_LEVEL).orderBy("row_rank")))

    }

    else{
      // Ranks rows directly by interactionbased_rank, with no condition filter and no duplicate
      // removal. In both paths, the brick join below is inner, so it drops rows whose group level
      // is missing from brickData.
      finalOutput = rerankedSimilarsOutput
        .withColumn("rank", row_number().over(Window.partitionBy(ITEM_ID, SIMILAR_GROUP_LEVEL).orderBy("interactionbased_rank")))
    }

    // Add brick name
    finalOutput = finalOutput
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILARITY_SCORE, "netscore")
      .join(brickData, SIMILAR_GROUP_LEVEL)
      .select(SIMILAR_GROUP_LEVEL, ITEM_ID, SIMILAR_ITEM_ID, "netscore", "ContentSimilarityRank", "rank", "l1name", "l1code", "l2name", "l2code","brickname",
        "mapped_store")

  }

  override def save(): Unit = {

    DFToParquet
      .putDF(setOutputPath("merged_similars_path", "finalMergedOutput", args = taskConfigs), finalOutput)

  }

}
