/*
 * Reads the similar-item outputs of a configurable number of algorithms and merges them into one
 * ranked list. Pairs listed in an eye-sore CSV are dropped when that file exists, and each
 * algorithm keeps its best-scoring row per pair, optionally normalised and then multiplied by its
 * weight. The weighted scores are outer-joined, summed and divided by the total weight, then
 * ranked per item and group level, with checkout popularity breaking ties. setArguments must run
 * first because it sizes the shared arrays that load fills and doTransformations reads, and save
 * writes the final output field as Parquet.
 */
package ai.couture.obelisk.retail.legos.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, lit, lower, row_number}
import org.apache.spark.sql.types.StringType

//Merges the results of all algorithms specified within the config and ranks the combined results based on score column.

object MergeSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Sizes both algorithm arrays, and is forced to at least 1 so algoinputs(0) always exists as the
   * seed of the join loop.
   */
  var algocount: Int = _
  var brickdata: DataFrame = _
  var prodAttrs: DataFrame = _
  var catalog: DataFrame = _
  var output: DataFrame = _
  var eyeSoreDF: DataFrame = _
  var ordersData:DataFrame = _
  var algoweights: Array[Double] = _ //Array that maps weights to algorithm
  var algoinputs: Array[DataFrame] = _ //Array that maps inputs to algorithm
  /**
   * Only guards the eye-sore filtering in load, and is recomputed from the path check on every
   * load.
   */
  var skipTask = false
  var isLiveProducts = false
  var doStandardisation = false

  override def setArguments(): Unit = {
    isLiveProducts = setArgument(
      "for_live_products",
      default = false,
      args = taskConfigs
    )
    algocount = setArgument(
      "number_of_algos",
      default = 1,
      args = taskConfigs
    )
    doStandardisation=setArgument(
      "do_standardisation",
      true,
      args = taskConfigs
    )
    //If invalid number passed. Set as 1 by default.
    if (algocount < 1)
      algocount = 1
    // Index i ties the weight read from algorithm_weight<i> to the input read from
    // algorithm_input_<i> and to the output column score<i>.
    algoweights = Array.ofDim[Double](algocount)
    algoinputs = Array.ofDim[DataFrame](algocount)

    //Fill the weights of each algorithm from config. If not specified, set weight as 1.
    for (i <- 0 until algocount) {
      algoweights(i) = setArgument(
        "algorithm_weight" + i,
        default = 1,
        args = taskConfigs
      )
    }
  }

  override def load(): Unit = {
    //Load ouput from all the algorithms specified within the config file.
    for (i <- 0 until algocount) {
      algoinputs(i) = ParquetToDF
        .getDF(setInputPath("algorithm_input_" + i, taskConfigs))
        .filter(col("similaritemid").isNotNull)
    }

    if (HdfsUtils.existPath(setInputPath("eyesore_path", taskConfigs))) {
      skipTask = false
    } else {
      skipTask = true
      println("Could not find eye sore mappings csv file. Skipping task")
    }

    //Remove eye-sore products using mappings file.
    if (!skipTask) {
      eyeSoreDF =
        CSVToDF.getDF(setInputPath("eyesore_path", taskConfigs))
          .withColumnRenamed(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.ITEM_ID)
          .withColumnRenamed(
            Constants.STANDARD_COL_NAMES.SIMILARPRODUCTID,
            Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID
          )

      for (i <- 0 until algocount) {
        // The left anti join removes every row whose itemid and similaritemid pair appears in the
        // eye-sore file, and adds no columns from that file.
        algoinputs(i) = algoinputs(i).join(
          eyeSoreDF,
          Seq("itemid", "similaritemid"),
          "left_anti"
        )
      }
    }

    //Keep only the record with highest score for each item, similaritem pair. Normalise the scores. Weigh each score according to algo weights.
    for (i <- 0 until algocount) {
      // Exactly one row survives per pair, and when several rows share the top score, which one is
      // kept is not defined.
      algoinputs(i) = algoinputs(i)
        .withColumn(
          "rn",
          row_number().over(
            Window
              .partitionBy(
                Constants.STANDARD_COL_NAMES.ITEM_ID,
                Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID
              )
              .orderBy(col("similarityscore").desc)
          )
        )
        .filter(col("rn") === 1)
        .drop("rn")

      if (doStandardisation) {
        // Within one item and group level, scores 4 and 2 become 1.0 and 0.5, so the best pair
        // always scores 1 before weighting.
        algoinputs(i) = algoinputs(i)
          .withColumn(
            "similarityscore",
            col("similarityscore") / org.apache.spark.sql.functions
              .max("similarityscore")
              .over(
                Window.partitionBy(
                  Constants.STANDARD_COL_NAMES.ITEM_ID,
                  Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL
                )
              )
          )
      }

      // Renaming to score<i> keeps each algorithm's column distinct through the outer joins, and
      // lets the netscore loop find it by index.
      algoinputs(i) = algoinputs(i)
        .withColumn("similarityscore", col("similarityscore") * algoweights(i))
        .withColumn(
          "similargrouplevel",
          col("similargrouplevel").cast(StringType)
        )
        .select(
          "similargrouplevel",
          "itemid",
          "similaritemid",
          "similarityscore"
        )
        .withColumnRenamed("similarityscore", "score" + i)
    }

    brickdata = ParquetToDF
      .getDF(setInputPath("brick_details", taskConfigs))
      .select(
        "l1code",
        "l1name",
        "l2name",
        "l2code",
        "brickname",
        "similargrouplevel"
      )
    prodAttrs = ParquetToDF
      .getDF(setInputPath("product_attibutes", taskConfigs))

    ordersData = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
      .filter(lower(col("event")) === "checkout")
      .groupBy(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID) as "popularity")
      .selectExpr(s"${Constants.STANDARD_COL_NAMES.PRODUCTID} as ${Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID}","popularity")

    if (isLiveProducts) {
      prodAttrs = prodAttrs.filter(col("livestatus") === 1)
    }
  }

  override def doTransformations(): Unit = {
    // Used as the divisor of netscore, so the result is a weighted average of the per-algorithm
    // scores.
    val weightsum = algoweights.sum
    var joinedtable = algoinputs(0)
    //full outer join all algo outputs
    for (i <- 1 until algocount) {
      // The outer join keeps pairs found by only some algorithms, and their missing scores are
      // null until the fill below.
      joinedtable = joinedtable
        .join(
          algoinputs(i),
          Seq(
            "similargrouplevel",
            "itemid",
            "similaritemid"
          ),
          "outer"
        )
    }
    //if any of the joins are null, replace with 0
    val cols = joinedtable.columns.filter(s => s.contains("score"))
    // A missing score counts as 0 while its weight stays in the divisor: with weights 2 and 1 and
    // only the first algorithm scoring 1.0, netscore is (2.0 + 0) / 3 ≈ 0.67.
    val joinedfilled = joinedtable.na.fill(value = 0.0, cols = cols)

    //Sum up all the scores to get net score
    var sumtable = joinedfilled.withColumn("netscore", lit(0.0))
    for (i <- 0 until algocount) {
      sumtable = sumtable.withColumn("netscore", col("netscore") + col("score" + i))
    }

    // The left join keeps every pair, and popularity is the number of distinct users who checked
    // out the similar item, or 0 when there are none.
    sumtable = sumtable
      .withColumn("netscore", col("netscore") / weightsum)
      .select(
        "similargrouplevel",
        "itemid",
        "similaritemid",
        "netscore"
      )
        .join(ordersData,Seq(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID),"left")
        .na.fill(0L, Seq("popularity"))

    // Keep only pairs where both the item and the similar item are live.
    if (isLiveProducts) {
      val liveIds = prodAttrs.select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      // The two left semi joins keep a pair only when both its itemid and its similaritemid appear
      // among the live products, and add no columns.
      sumtable = sumtable
        .join(
          liveIds,
          Seq(Constants.STANDARD_COL_NAMES.ITEM_ID),
          "left_semi"
        )
        .join(
          liveIds.withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          Seq(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID),
          "left_semi"
        )
    }

    // Rank the products based on netscore
    val window = Window
      .partitionBy("similargrouplevel", "itemid")
      .orderBy(col("netscore").desc,col("popularity").desc)

    // Rank starts at 1 within each group level and item, and the inner join with brick data drops
    // pairs whose group level has no brick row.
    output = sumtable
      .withColumn("rank", row_number().over(window))
      .join(brickdata, "similargrouplevel")
      .drop("popularity")
  }

  override def save(): Unit = {
    // Writes the ranked pairs, with their brick details, to the configured similarsoutput path.
    DFToParquet.putDF(setOutputPath("similarsoutput","similarsoutput", taskConfigs), output)
  }
}
