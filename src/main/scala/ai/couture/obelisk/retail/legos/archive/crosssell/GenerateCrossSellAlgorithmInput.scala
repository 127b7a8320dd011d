/*
 * Builds cross-sell input by keeping new-purchase checkout interactions that fall within a window
 * of days up to a reference date. Each product is mapped to its brick through live products,
 * quantities are summed per brick and interaction, and the result is joined with order-product
 * pairs on brick and interaction id. load reads date and lastmanydates, which setArguments sets,
 * and save writes outputDF, which doTransformations builds.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.functions.{col, datediff, lit, sum}
import org.apache.spark.sql.DataFrame

object GenerateCrossSellAlgorithmInput extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDB: DataFrame = _
  var productOptionMapper: DataFrame = _
  var allPairs: DataFrame = _
  var outputDF: DataFrame = _
  var lastmanydates: Int = _
  var date: String = _

  /**
   * for all arguments which are not set through set Arguments in init method
   */
  override def setArguments(): Unit = {
    lastmanydates = setArgument("past_many_dates", 30)
    date = setArgument("date", "None")
    // The "None" default means no date was given, so today's date is used.
    if (date == "None")
      date = currDate
  }

  /**
   * load all data frames
   *
   */
  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(setInputPath("interactionsDB", taskConfigs))
      .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, "sp_productid")
      .filter(col("event") === "Checkout")
      .filter(col("purchase") === "New")
      .withColumn("datediff", datediff(lit(date), col("date")))
      .filter(col("datediff") >= 0 && col("datediff") <= lastmanydates)
      .drop("datediff")
    allPairs = ParquetToDF.getDF(setInputPath("all_order_products", taskConfigs))
      .select("productid", "interactionid", STANDARD_COL_NAMES.BRICKID, "sp_brickid", "brickrank")
      .distinct()
    // The renamed columns match interactionsDB's join key.
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper_path", taskConfigs))
      .filter(col("livestatus") === 1)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid")
      .withColumnRenamed("itemid", "sp_productid")
      .select("sp_productid", "sp_brickid")
      .distinct()
  }

  /**
   * perform all the data transformations here for this task
   */
  override def doTransformations(): Unit = {
    // Quantity is left out of the grouping keys so that rows differing only in quantity are summed
    // into one. The inner join drops interactions whose product has no live mapping.
    val cols = interactionsDB.columns.filter(_ != "quantity")
    val inputGAwithBrick = interactionsDB.join(productOptionMapper, Seq("sp_productid")).groupBy("sp_brickid", cols: _*)
      .agg(sum(STANDARD_COL_NAMES.QUANTITY).as(STANDARD_COL_NAMES.QUANTITY))
    // This inner join keeps only rows whose brick and interaction both appear in allPairs.
    outputDF = inputGAwithBrick.join(allPairs, Seq("sp_brickid", "interactionid"))
  }

  /**
   * write all the output dataframes to respective targets
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("cross_data_output", "cross_data_output", taskConfigs), outputDF)
  }
}
