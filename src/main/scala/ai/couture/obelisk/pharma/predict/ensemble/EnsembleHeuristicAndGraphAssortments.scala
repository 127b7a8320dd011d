/*
 * Combines a heuristic ranking and a graph ranking of products per store into one ranking, with
 * heuristic products placed ahead of graph products. load fills the two input vars from parquet,
 * doTransformations builds mergedAssortment from them, and save writes it, so the three must run
 * in that order.
 */
package ai.couture.obelisk.pharma.predict.ensemble

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object EnsembleHeuristicAndGraphAssortments extends ArgumentsSetterUtils with BaseBlocks {

  var heuristicAssortment: DataFrame = _
  var graphAssortment: DataFrame = _
  var mergedAssortment: DataFrame = _

  override def load(): Unit = {

    heuristicAssortment = ParquetToDF.getDF(
      setInputPath("heuristic_assortment", taskConfigs)
    ).select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.RANK)
      .withColumnRenamed(STANDARD_COL_NAMES.RANK, "heuristic_rank")

    graphAssortment = ParquetToDF.getDF(
      setInputPath("graph_assortment", taskConfigs)
    ).select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.RANK)
      .withColumnRenamed(STANDARD_COL_NAMES.RANK, "graph_rank")

  }

  override def doTransformations(): Unit = {

    // add number of products in heuristic to graph ranks
    val storeWiseProductsInHeuristic =
      heuristicAssortment
        .groupBy(STANDARD_COL_NAMES.BR_CODE)
        .agg(
          countDistinct(STANDARD_COL_NAMES.SAP_ID)
            .as("num_products_heuristic")
        )
    // Inner join, so graph rows for stores with no heuristic products are dropped here.
    graphAssortment = graphAssortment.join(storeWiseProductsInHeuristic, Seq(STANDARD_COL_NAMES.BR_CODE))
    // Shifts graph ranks past the heuristic ones: with 3 heuristic products in a store, graph rank
    // 1 becomes 4.
    graphAssortment = graphAssortment.withColumn(
      "graph_rank", col("graph_rank") + col("num_products_heuristic")
    )

    // merge
    mergedAssortment =
      // The outer join keeps products found in only one input; a product in both takes its
      // heuristic rank.
      heuristicAssortment.join(
        graphAssortment,
        Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID),
        "outer"
      )
        .withColumn(
          "final_rank",
          when(col("heuristic_rank").isNotNull, col("heuristic_rank"))
            .otherwise(col("graph_rank"))
        )
        .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, "final_rank")
        .withColumnRenamed("final_rank", STANDARD_COL_NAMES.RANK)

    // fix ranking
    val update_rank_func = Window
      .partitionBy(STANDARD_COL_NAMES.BR_CODE)
      .orderBy(STANDARD_COL_NAMES.RANK)

    // Renumbers each store from 1 with no gaps, e.g. 1,2,4,7 becomes 1,2,3,4; the order among
    // equal ranks is not fixed.
    mergedAssortment = mergedAssortment.withColumn(
      STANDARD_COL_NAMES.RANK,
      row_number().over(update_rank_func)
    )

  }

  override def save(): Unit = {
    DFToParquet.putDF(
      setOutputPath("merged_assortment", "MergedAssortment", taskConfigs),
      mergedAssortment
    )
  }

}
