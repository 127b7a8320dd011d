package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, greatest, sum, udf}

object GenerateUserItemRatings extends ArgumentsSetterUtils with BaseBlocks {
  var gaData, prodAttrs: DataFrame = _
  var output: DataFrame = _

  /**
   * Grows toward 0.5 without reaching it; 20 views a day give 0.5 - 0.5/e ≈ 0.32.
   */
  val pdpscore = udf((pdp: Integer) => 0.5 - 0.5 * math.exp(-pdp.toDouble / 20))
  /**
   * Zero until a day's second add-to-cart; 0 or 1 adds give a negative score (-0.39, -0.18), so
   * the rating then comes from the other scores. Tops out below 0.8.
   */
  val cartscore = udf((cart: Integer) => 0.8 - 0.8 * math.exp(-(cart.toDouble - 2) / 5))
  val checkoutscore = udf((cart: Integer) => if (cart > 0) 1 else 0)

  def load(): Unit = {
    prodAttrs = ParquetToDF.getDF(setInputPath("prod_attributes", taskConfigs)).filter(col("livestatus") === 1)
    // The inner join keeps only events for live products and tags each with its similargrouplevel.
    gaData = ParquetToDF.getDF(setInputPath("GAData", taskConfigs)).join(prodAttrs.withColumnRenamed("itemid", "productid").select("productid", "similargrouplevel").distinct(), "productid")
  }

  /**
    * Logic for ratings is as below
    * For each user,date,productid get the pdpscore,
    *                                cartscore,
    *                                checkoutscore
    * rating is the greatest of the above three scores
    *
    * pdpscore = 0.5-0.5*exp(-pdpcountperday/20), Max Impressions is 0.5
    *
    * cartscore = 0.8-0.8*exp(-(cartcountperday-2)/5), cart scores start after the 2nd Add to cart event on a day.
    * Max impressions is 0.8
    *
    * checkoutscore = 1 if CheckoutsPerDay > 0 else 0
    * */
  override def doTransformations(): Unit = {
    // Days with no view, cart or checkout for the product are dropped, so they get no rating row.
    val dayLevel = gaData.filter(col("PDPCountPerDay") > 0 || col("TotalAddToCartPerDay") > 0 || col("CheckoutsPerDay") > 0)
      .groupBy("userid", "date", "similargrouplevel", "productid")
      .agg(pdpscore(sum("PDPCountPerDay")).as("pdpscore"), cartscore(sum("TotalAddToCartPerDay")).as("cartscore"), checkoutscore(sum("CheckoutsPerDay")).as("checkoutscore"))

    // Filling nulls first keeps a missing score from affecting the greatest.
    output = dayLevel.na.fill(0.0, Seq("cartscore", "pdpscore", "checkoutscore"))
      .withColumn("rating", greatest("cartscore", "pdpscore", "checkoutscore"))
      .withColumnRenamed("productid", "itemid")
      .select("similargrouplevel", "date", "userid", "itemid", "rating")
      .distinct()

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("ratings_table", "Ratings_Table", taskConfigs), output)
  }
}
