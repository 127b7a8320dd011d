/*
 * Mines brick-to-brick association rules from recent new-purchase checkouts and writes them as
 * parquet. The stages pass data through the object's vars, so setArguments must run before load,
 * load before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.archive.crosssell

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, countDistinct, datediff, lit}

object GenerateBrickRecoms extends ArgumentsSetterUtils with BaseBlocks {

  //input
  var productOptionMapper: DataFrame = _
  var interactionsDB: DataFrame = _
  var brickdetails: DataFrame = _

  //output
  var output: DataFrame = _

  //configs
  var lastmanydates: Int = _
  var date: String = _

  override def setArguments(): Unit = {
    // Length of the look-back window in days, 30 by default.
    lastmanydates = setArgument("past_many_dates", 30)
    date = setArgument("date", "None")
    // A missing date keeps the "None" default, which is replaced by currDate.
    if (date == "None") {
      date = currDate
    }
  }

  override def load(): Unit = {
    // Keeps rows dated from lastmanydates days before date up to date itself, so the default
    // covers 31 days, and future-dated rows are dropped.
    interactionsDB = ParquetToDF.getDF(setInputPath("interactionsDB", taskConfigs))
      .filter(col("event") === "Checkout")
      .filter(col("purchase") === "New")
      .withColumn("datediff", datediff(lit(date), col("date")))
      .filter(col("datediff") >= 0 && col("datediff") <= lastmanydates)
      .drop("datediff")
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper", taskConfigs))
        .filter(col("livestatus") === 1)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.BRICKID)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID).distinct()
    brickdetails = ParquetToDF.getDF(setInputPath("brick_details", taskConfigs))
  }

  def doTransformations(): Unit = {
    // Distinct interaction and brick rows, so a basket holding several products of one brick
    // counts that brick once.
    val userbrickgroups = interactionsDB.join(productOptionMapper,"productid").select("interactionid",STANDARD_COL_NAMES.BRICKID).distinct()
    val num = userbrickgroups.select("interactionid").distinct().count()

    // Support of each brick, for example 20 of 100 interactions gives 0.2.
    val antecedentcount = userbrickgroups.groupBy(STANDARD_COL_NAMES.BRICKID).
      agg(countDistinct("interactionid").as("count")).
      withColumnRenamed(STANDARD_COL_NAMES.BRICKID, "antecedent").
      withColumn("count", col("count").cast("float")/num)

    // The self-join on interactionid yields every ordered pair, including a brick paired with
    // itself.
    val paircount = userbrickgroups.join(userbrickgroups.withColumnRenamed(STANDARD_COL_NAMES.BRICKID, "consequent"),
      Seq("interactionid")).
      withColumnRenamed(STANDARD_COL_NAMES.BRICKID, "antecedent").groupBy("antecedent", "consequent").
      agg(countDistinct("interactionid").as("count")).
      withColumn("paircount", col("count").cast("float")/num).drop("count")

    // Confidence is pair support over antecedent support, and lift divides that by consequent
    // support: 0.1, 0.2 and 0.25 give confidence 0.5, lift 2 and score 1.
    val score = paircount.join(antecedentcount, "antecedent").
      join(antecedentcount.withColumnRenamed("antecedent","consequent").withColumnRenamed("count", "consecount"),"consequent").
      withColumn("confidence", col("paircount")/col("count")).
      withColumn("lift", col("confidence")/col("consecount")).
      withColumn("score", col("confidence")*col("lift"))
    // The inner joins drop bricks missing from brickdetails, and the filters keep only different
    // bricks sharing an l1name.
    output = score.join(brickdetails.select("similargrouplevel","l1name","brickname").toDF("antecedent","brick_l1","brickname"), "antecedent").
      join(brickdetails.select("similargrouplevel","l1name","brickname").toDF("consequent","sp_brick_l1","sp_brickname"), "consequent").
      filter(col("antecedent") =!= col("consequent")).filter(col("brick_l1")===col("sp_brick_l1"))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("association_rules", "AssociationRules", taskConfigs), output)
  }
}
