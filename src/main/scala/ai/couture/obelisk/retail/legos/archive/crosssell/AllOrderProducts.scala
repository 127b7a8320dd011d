/*
 * Builds a table of recent order lines, each paired with cross-sell bricks. setArguments must run
 * first, because load reads date and lastmanydates. load fills the interaction, rule and
 * product-to-brick DataFrames, doTransformations combines them into outputDF, and save writes it
 * as Parquet. The shared vars stay null until a step sets them, so the steps must run in that
 * order.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, datediff, lit, row_number}
import org.apache.spark.sql.functions.sum

/*
Joins recent new checkout orders with their bricks and attaches the top ranked
cross-sell bricks from the association rules.
 */

object AllOrderProducts extends ArgumentsSetterUtils with BaseBlocks {

  def load(): Unit = {
    // Keeps only new-purchase checkouts dated 0 to lastmanydates days before date, inclusive; with
    // the default 30, an order 30 days back stays, while one 31 days back or dated after date is
    // dropped.
    interactionsDB = ParquetToDF.getDF(setInputPath("interactionsDB", taskConfigs))
      .filter(col("event") === "Checkout")
      .filter(col("purchase") === "New")
      .withColumn("datediff", datediff(lit(date), col("date")))
      .filter(col("datediff") >= 0 && col("datediff") <= lastmanydates)
      .drop("datediff")
    FPMrules = ParquetToDF.getDF(setInputPath("assossiation_rules", taskConfigs))
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper", taskConfigs))
      .filter(col("livestatus") === 1)
      .withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKID)
      .withColumnRenamed("itemid", "productid")
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID)
      .distinct()
  }

  def doTransformations(): Unit = {
    // row_number over this window gives tied scores distinct ranks, so at most recLimit rules
    // survive per brick.
    val window = Window
      .partitionBy(STANDARD_COL_NAMES.BRICKID)
      .orderBy(col("score").desc)

    // Ranking runs after the antecedent rename, so rules are grouped per antecedent brick; with
    // the default 3, a brick's fourth-best rule is dropped.
    val recommendedBricks = FPMrules
      .withColumnRenamed("antecedent", "brickid")
      .withColumnRenamed("consequent", "sp_brickid")
      .withColumn("brickrank", row_number().over(window))
      .filter(col("brickrank") <= recLimit)
      .select(STANDARD_COL_NAMES.BRICKID, "sp_brickid", "brickrank")
      .distinct()

    // Summing quantity collapses repeated lines of one product in one interaction into a single
    // row.
    val inputGAwithBrick = interactionsDB
      .join(productOptionMapper, Seq(STANDARD_COL_NAMES.PRODUCTID))
      .groupBy(STANDARD_COL_NAMES.PRODUCTID, "interactionid", STANDARD_COL_NAMES.BRICKID)
      .agg(sum(STANDARD_COL_NAMES.QUANTITY).as(STANDARD_COL_NAMES.QUANTITY))

    // Inner join: orders whose brick has no kept rule vanish, and each remaining row repeats once
    // per recommended brick.
    outputDF = inputGAwithBrick
      .join(recommendedBricks, STANDARD_COL_NAMES.BRICKID)
  }

  def save(): Unit =
    DFToParquet.putDF(setOutputPath("all_order_products", "all_order_products", taskConfigs), outputDF)

  var interactionsDB, FPMrules, productOptionMapper, outputDF : org.apache.spark.sql.DataFrame = _
  var recLimit: Int = _
  var lastmanydates: Int = _
  var date: String = _

  override def setArguments(): Unit = {
    recLimit = setArgument("recommended_brick_limit", 3)
    lastmanydates = setArgument("past_many_dates", 30)
    date = setArgument("date", "None")
    // The "None" default stands for the current date from currDate.
    date = if (date == "None") currDate else date
  }

}
