/*
 * Builds a per product, brick and date table of MRP, discount percent and day over day fractional
 * price change for the dates from startDate to predictionDate. setArguments fills the paths and
 * testDate, load reads the three parquet inputs, doTransformations derives prices twice, and save
 * writes the result. One price comes from weighted discounts, the other from checkout interactions
 * averaged per product and date. Each is inner-joined to the live product brick table, then the
 * two are full outer joined, keeping each weighted discount value and using the interaction value
 * only where it is null. The object's fields carry state between these steps, so they must run in
 * that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lag, lit, mean, when}
import org.apache.spark.sql.types.DoubleType

/**
  * Builds per product and date MRP, discount and price change data from weighted discounts and interactions
  */
object TransformProductPriceData extends ArgumentsSetterUtils with BaseBlocksRevised {
  /**
   * Loaded raw in load, then replaced in doTransformations by the filtered, priced rows joined to
   * liveProdBrick, which the final join reads.
   */
  var productWeightedDiscount: DataFrame = _
  var interactionsDB: DataFrame = _
  /**
   * Its date column is overwritten in doTransformations before both joins, so join keys match only
   * the rewritten dates.
   */
  var liveProdBrick: DataFrame = _
  /**
   * Set only by doTransformations and read only by save.
   */
  var transformedProductPrice: DataFrame = _

  var productWeightedDiscountPath: String = _
  var interactionsDBPath: String = _
  var liveProdBrickPath: String = _
  var transformedProductPricePath: String = _

  /**
   * Anchor from which predictionDate, startDate and setDate are counted back.
   */
  var testDate: String = _

  /**
    * Helps to load dataframes into variables
    */
  override def load(): Unit = {
    productWeightedDiscount = ParquetToDF.getDF(path = productWeightedDiscountPath)
    interactionsDB = ParquetToDF.getDF(path = interactionsDBPath)
    liveProdBrick = ParquetToDF.getDF(path = liveProdBrickPath) //NOTE: We are working with LIVE dataset here!
  }

  /**
    * Helps to set arguments needed to run this notebook
    */
  override def setArguments(): Unit = {

    // Unlike the task-config paths, both Constants-based inputs ignore taskConfigs, and this one
    // appends the _old_2020s suffix to the constant.
    productWeightedDiscountPath = Constants.PRODUCT_WEIGHTED_DISCOUNT_PATH + "_old_2020s"
    interactionsDBPath = Constants.DB_PRODUCT_INTERACTIONS_PATH
    liveProdBrickPath = setInputPath("liveProdBrick")(taskConfigs)
    transformedProductPricePath = setOutputPath("transformedProductPrice", "transformedProductPrice")(taskConfigs)

    testDate = setArgument("testDate", currDate)
  }

  /**
    * Helps to perform business logic transformations
    *
    */
  override def doTransformations(): Unit = {

    // Offsets 1, 2 and 3 from testDate give predictionDate, startDate and setDate. setDate is the
    // earliest, since the filters read the span from setDate to predictionDate.
    val predictionDate = DateTimeUtil.getOldDateFromHere(1, testDate, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
    val startDate = DateTimeUtil.getOldDateFromHere(2, testDate, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
    // Rows dated setDate are read only to feed lag. With MRP 1000, a weighted discount of 20 gives
    // price 800, and if the prior price was 1000, fractionalPriceChange is 800/1000 - 1 = -0.2. A
    // product's first row has no prior price, so na.fill turns the result into 0, and rows before
    // startDate are then dropped. In the interactions branch lag runs over individual checkout
    // rows, so the prior price may come from the same date.
    val setDate = DateTimeUtil.getOldDateFromHere(3, testDate, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")

    // A brick row dated predictionDate is relabelled startDate and every other row becomes
    // predictionDate, so live rows line up with the two kept output dates.
    liveProdBrick = liveProdBrick.withColumn(STANDARD_COL_NAMES.DATE, when(col(STANDARD_COL_NAMES.DATE) === predictionDate, startDate)
      .otherwise(predictionDate))

    /**
      * Price and fractionalPriceChange from product weighted discounts
      */
    productWeightedDiscount = productWeightedDiscount
      .filter(col(STANDARD_COL_NAMES.DATE).between(setDate, predictionDate))
      .select(STANDARD_COL_NAMES.PRODUCTID, "weightedDiscountPercent", STANDARD_COL_NAMES.MRP, STANDARD_COL_NAMES.DATE)
      .na.drop(Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.MRP))
      .na.fill(0, Seq("weightedDiscountPercent"))
      .withColumn(STANDARD_COL_NAMES.MRP, col(STANDARD_COL_NAMES.MRP).cast(DoubleType))
      .withColumn(STANDARD_COL_NAMES.PRICE, col(STANDARD_COL_NAMES.MRP) - (col("weightedDiscountPercent") * col(STANDARD_COL_NAMES.MRP) / 100))
      .withColumn("prevDayPrice", lag(col(STANDARD_COL_NAMES.PRICE), 1).over(Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID).orderBy(STANDARD_COL_NAMES.DATE)))
      .withColumn("fractionalPriceChange", (col(STANDARD_COL_NAMES.PRICE) / col("prevDayPrice")) - lit(1))
      .na.fill(0)
      .filter(col(STANDARD_COL_NAMES.DATE) >= startDate)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.MRP, "weightedDiscountPercent", "fractionalPriceChange", STANDARD_COL_NAMES.DATE)
      .join(liveProdBrick, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE))

    /**
      * Price and fractionalPriceChange from interactions Db
      */
    val priceFromInteractions = interactionsDB.filter(col(STANDARD_COL_NAMES.DATE).between(setDate, predictionDate) && col(STANDARD_COL_NAMES.EVENT) === "Checkout" &&
      col(STANDARD_COL_NAMES.QUANTITY) > 0 && col("p_mrp") > 0)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.USERID, "p_mrp", STANDARD_COL_NAMES.PRICE, STANDARD_COL_NAMES.DATE)
      .na.drop
      .withColumn("p_mrp", col("p_mrp").cast(DoubleType))
      .withColumn("discountPercent", (lit(1) - col(STANDARD_COL_NAMES.PRICE) / col("p_mrp")) * 100)
      .withColumn("prevDayPrice", lag(col(STANDARD_COL_NAMES.PRICE), 1).over(Window.partitionBy(STANDARD_COL_NAMES.PRODUCTID).orderBy(STANDARD_COL_NAMES.DATE)))
      .withColumn("fractionalPriceChange", (col(STANDARD_COL_NAMES.PRICE) / col("prevDayPrice")) - lit(1))
      .na.fill(0)
      .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE)
      .agg(mean("p_mrp").as(STANDARD_COL_NAMES.MRP + "Interaction"), mean("discountPercent").as("weightedDiscountPercentInteraction"),
        mean("fractionalPriceChange").as("fractionalPriceChangeInteraction"))
      .filter(col(STANDARD_COL_NAMES.DATE) >= startDate)
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.MRP + "Interaction", "weightedDiscountPercentInteraction", "fractionalPriceChangeInteraction", STANDARD_COL_NAMES.DATE)
      .join(liveProdBrick, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.DATE))

    /**
      * Combining above two dataframes
      */
    transformedProductPrice = productWeightedDiscount.join(priceFromInteractions, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.DATE), "full_outer")
      .withColumn(STANDARD_COL_NAMES.MRP, when(col(STANDARD_COL_NAMES.MRP).isNull, col(STANDARD_COL_NAMES.MRP + "Interaction"))
        .otherwise(col(STANDARD_COL_NAMES.MRP)))
      .withColumn("weightedDiscountPercent", when(col("weightedDiscountPercent").isNull, col("weightedDiscountPercentInteraction"))
        .otherwise(col("weightedDiscountPercent")))
      .withColumn("fractionalPriceChange", when(col("fractionalPriceChange").isNull, col("fractionalPriceChangeInteraction"))
        .otherwise(col("fractionalPriceChange")))
      .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.BRICKID, STANDARD_COL_NAMES.MRP, "weightedDiscountPercent", "fractionalPriceChange", STANDARD_COL_NAMES.DATE)
  }

  /**
    * Helps to save dataframe to parquet path
    *
    */
  override def save(): Unit = {
    // Writes one partition per date value. Only products present in liveProdBrick for the
    // rewritten dates appear in the output.
    DFToParquet.putDF(path = transformedProductPricePath, transformedProductPrice, partitionBy = STANDARD_COL_NAMES.DATE)
  }

}
