/*
 * Builds per-user, per-day implicit item ratings from analytics interaction counts. load keeps
 * live products and tags each interaction row with its product's similar group level;
 * doTransformations sums each day's detail views, add-to-carts and checkouts, scores each and
 * keeps the largest as the rating; save writes it. The shared mutable fields require calling load,
 * doTransformations and save in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, greatest, sum, udf}

object GenerateUserItemRatings extends ArgumentsSetterUtils with BaseBlocks {

  var gaData: DataFrame = _
  var prodAttrs: DataFrame = _
  var output: DataFrame = _

  def load(): Unit = {
    // Only products with livestatus 1 are kept, so interactions on other products are dropped by
    // the inner join below.
    prodAttrs = ParquetToDF.getDF(setInputPath("prod_attributes", taskConfigs)).filter(col("livestatus") === 1)
    gaData = ParquetToDF.getDF(setInputPath("GAData", taskConfigs))
      .join(
        right = prodAttrs.withColumnRenamed("itemid", "productid").select("productid", "similargrouplevel").distinct(),
        usingColumn = "productid")
  }

  // Saturating scores per interaction type: pdp views approach 0.5, add-to-carts approach 0.8, any checkout gives 1
  val pdpscore = udf((pdp: Integer) => if (pdp == null) 0.0 else 0.5 - 0.5 * math.exp(-pdp.toDouble / 20))
  /**
   * Zero at two carts; seven carts gives 0.8 - 0.8 * exp(-1), about 0.51.
   */
  val cartscore = udf((cart: Integer) => if (cart == null) 0.0 else 0.80 - 0.80 * math.exp(1 * (-cart.toDouble + 2) / 5))
  val checkoutscore = udf((cart: Integer) => if (cart != null && cart > 0) 1 else 0)

  override def doTransformations(): Unit = {

    // Rows with no interaction of any kind are dropped before grouping.
    val day_level = gaData.filter(col("PDPCountPerDay") > 0 || col("TotalAddToCartPerDay") > 0 || col("CheckoutsPerDay") > 0)
      .groupBy("userid", "date", "similargrouplevel", "productid")
      .agg(
        pdpscore(sum("PDPCountPerDay")).as("pdpscore"),
        cartscore(sum("TotalAddToCartPerDay")).as("cartscore"),
        checkoutscore(sum("CheckoutsPerDay")).as("checkoutscore"))

    output = day_level.na.fill(0.0, Seq("cartscore", "pdpscore", "checkoutscore"))
      .withColumn("rating", greatest("cartscore", "pdpscore", "checkoutscore"))
      .withColumnRenamed("productid", "itemid")
      .select("similargrouplevel", "date", "userid", "itemid", "rating").distinct()

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("ratings_table", "Ratings_Table", taskConfigs), output)
  }

}
