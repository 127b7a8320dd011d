/*
 * Builds one product assortment per store by merging four ranked product lists. load reads
 * heuristic and graph rankings per store, plus AIOCD and IQVIA rankings that have no store column,
 * along with each store's basket size raised to at least 6000. doTransformations splits each
 * basket by the configured weights and fills it in the order heuristic, graph, IQVIA, AIOCD; each
 * later source skips pairs already picked and re-ranks what is left. save writes the result, and
 * the steps share the object's mutable fields, so setArguments and load must run before
 * doTransformations.
 */
package ai.couture.obelisk.pharma.predict

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, row_number, when}

object MergeMultipleAssortments extends ArgumentsSetterUtils with BaseBlocks {

  var heuristicOutput: DataFrame = _
  var graphOutput: DataFrame = _
  var aiocdData: DataFrame = _
  var iqviaData: DataFrame = _
  var storeWiseNumMeds: DataFrame = _

  var finaOutput: DataFrame = _

  var heuristicWeight: Int = _
  var graphWeight: Int = _
  var aiocdWeight: Int = _
  var iqviaWeight: Int = _
  /**
   * Sum of the four weights, 100 with the defaults; each weight divided by it gives that source's
   * share of a store's basket.
   */
  var totalWeight: Int = _

  // scalastyle:off method.length
  override def setArguments(): Unit = {
    heuristicWeight = setArgument("heuristic_weight", 50)
    graphWeight = setArgument("graph_weight", 30)
    aiocdWeight = setArgument("aiocd_weight", 10)
    iqviaWeight = setArgument("iqvia_weight", 10)
    totalWeight = heuristicWeight + graphWeight + aiocdWeight + iqviaWeight
  }

  def load(): Unit = {
    //Input 1 :
    heuristicOutput = ParquetToDF.getDF(setInputPath("heuristic_output"))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.RANK)

    //Input 2 :
    graphOutput = ParquetToDF.getDF(setInputPath("graph_output"))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.RANK)

    //Input 3 :
    aiocdData = ParquetToDF.getDF(setInputPath("aiocd_data"))
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.RANK)

    //Input 4 :
    iqviaData = ParquetToDF.getDF(setInputPath("iqvia_data"))
      .select(STANDARD_COL_NAMES.SAP_ID, STANDARD_COL_NAMES.RANK)

    //Input 5 :
    storeWiseNumMeds = ParquetToDF
      .getDF(setInputPath("store_wise_num_meds"))
      .select(STANDARD_COL_NAMES.BR_CODE, "num_meds")
      .withColumn("num_meds",
        when(col("num_meds") < 6000, lit(6000.0)) //Minimum basket size of 6000.
          .otherwise(col("num_meds")))

  }

  def doTransformations(): Unit = {

    // row_number over this window renumbers each store's remaining products 1, 2, 3 in their
    // incoming rank order, closing gaps left by removed products.
    val update_rank_func = Window
      .partitionBy(Constants.STANDARD_COL_NAMES.BR_CODE)
      .orderBy(Constants.STANDARD_COL_NAMES.RANK)

    val storesList = heuristicOutput.select(STANDARD_COL_NAMES.BR_CODE)
      .distinct()

    // IQVIA and AIOCD rows carry no store code, so the cross join copies every product to each
    // store seen in the heuristic output; other stores get none of these rows.
    iqviaData = iqviaData.crossJoin(storesList)
    aiocdData = aiocdData.crossJoin(storesList)

    // Example with the default weights and num_meds 8000: 4000 heuristic, 2400 graph, 800 AIOCD
    // and 800 IQVIA slots.
    storeWiseNumMeds = storeWiseNumMeds
      .withColumn("num_heuristic_products", (lit(heuristicWeight) / lit(totalWeight)) * col("num_meds"))
      .withColumn("num_graph_products", (lit(graphWeight) / lit(totalWeight)) * col("num_meds"))
      .withColumn("num_aiocd_products", (lit(aiocdWeight) / lit(totalWeight)) * col("num_meds"))
      .withColumn("num_iqvia_products", (lit(iqviaWeight) / lit(totalWeight)) * col("num_meds"))

    // Heuristic products keep their original rank with no renumbering; the inner join drops stores
    // that have no num_meds row.
    val temp_1 = heuristicOutput.join(storeWiseNumMeds, Seq(STANDARD_COL_NAMES.BR_CODE))
      .filter(col(STANDARD_COL_NAMES.RANK) <= col("num_heuristic_products"))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .distinct()

    val graph_without_heuristic_products = graphOutput.select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .except(temp_1)

    // Joins back to recover ranks for the graph pairs not yet picked, then renumbers them.
    // Example: if graph ranks 1, 2 and 3 lose rank 2 to the heuristic picks, the rest become 1 and
    // 2.
    val temp_2 = graphOutput.join(graph_without_heuristic_products, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID))
      .join(storeWiseNumMeds, Seq(STANDARD_COL_NAMES.BR_CODE))
      .withColumn(STANDARD_COL_NAMES.RANK, row_number().over(update_rank_func))
      .filter(col(STANDARD_COL_NAMES.RANK) <= col("num_graph_products"))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .distinct()

    val temp_3 = temp_1.union(temp_2).distinct()

    val iqvia_without_current_set_of_output = iqviaData
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .except(temp_3)

    // Same pattern as the graph step; IQVIA is filled before AIOCD, so a product in both sources
    // is taken from IQVIA.
    val temp_4 = iqviaData.join(iqvia_without_current_set_of_output, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID))
      .join(storeWiseNumMeds, Seq(STANDARD_COL_NAMES.BR_CODE))
      .withColumn(STANDARD_COL_NAMES.RANK, row_number().over(update_rank_func))
      .filter(col(STANDARD_COL_NAMES.RANK) <= col("num_iqvia_products"))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .distinct()

    val temp_5 = temp_3.union(temp_4).distinct()

    val aiocd_without_current_set_of_output = aiocdData
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .except(temp_5)

    // AIOCD comes last, so only pairs absent from every earlier selection can use its quota.
    val temp_6 = aiocdData.join(aiocd_without_current_set_of_output, Seq(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID))
      .join(storeWiseNumMeds, Seq(STANDARD_COL_NAMES.BR_CODE))
      .withColumn(STANDARD_COL_NAMES.RANK, row_number().over(update_rank_func))
      .filter(col(STANDARD_COL_NAMES.RANK) <= col("num_aiocd_products"))
      .select(STANDARD_COL_NAMES.BR_CODE, STANDARD_COL_NAMES.SAP_ID)
      .distinct()

    // distinct keeps each store-product pair once in the merged output.
    finaOutput = temp_6.union(temp_5).distinct()

    // Adding the constant output columns.
    finaOutput = finaOutput
      .withColumn("Algorithm", lit("EnsemblePredictions"))
      .withColumn("min_qty", lit(1.0))
      .withColumn("max_qty", lit(35.0))

  }

  def save(): Unit = {
    // Writes the merged assortment, with its constant columns, to the path resolved for the
    // multi_algo_assortment key.
    DFToParquet.putDF(
      setOutputPath("multi_algo_assortment", "MergedPredictions"),
      finaOutput)
  }

}
