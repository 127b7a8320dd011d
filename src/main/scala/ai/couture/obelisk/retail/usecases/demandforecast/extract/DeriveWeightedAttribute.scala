/*
 * Computes, for each product within the selected similar-group levels, a weighted average of one
 * attribute (discount by default) over a window of dates, where each attribute value is weighted
 * by the share of distinct days it was seen. Checkout interactions are the main source, and
 * per-day discount rows are used only for products that the interactions did not cover. The two
 * results are then unioned. load, doTransformations and save share the mutable DataFrames held in
 * this object, so they must run in that order. Intermediates are persisted under a temporary
 * directory that save deletes at the end.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, DISCOUNT, MRP, PRICE, PRODUCTID, PRODUCTSKU, SIMILAR_GROUP_LEVEL, USERID}
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.EVENT
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.ITEM_ID
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.ITEM_SKU_ID
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.QUANTITY
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DataFrameUtil
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, sum, when}

import scala.util.Random.alphanumeric

/** Job to derive the weighted attribute on the level given by the user.
  *
  * The attribute weight is based on the _'percentage of days on which the attribute(suppose'
  * discount is 10%) was present during the downsampled period' - total unique days in the downsampled period' for
  * each unique product or sku**, depending on the level specified**.
  * And store the results in separate folders for prodID and prodSku.
  */
object DeriveWeightedAttribute extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Utils.setTempDir(this.getClass)

  var brickIdList: Array[String] = _
  private var interactionsDB, perDayDiscount, dateMonthMap, weightedAvgAttribute: DataFrame = _
  private var productOptionMapper: DataFrame = _
  private var attribute, startDate, endDate, level: String = _
  private var numMonths = 0

  /**
    * Method to fetch cmd line args.
    */
  override def setArguments(): Unit = {
    attribute = setArgument("attribute", DISCOUNT)
    numMonths = setArgument("num_months", 12)
    // Both dates default to empty, and an empty value makes doTransformations fall back to the
    // num_months window.
    startDate = setArgument("start_date", default = "")
    endDate = setArgument("end_date", default = "")
    level = setArgument("level", PRODUCTID)
    brickIdList = setArgument("brick_id_list", Array(""))
  }

  /**
    * Method to read data from sources.
    */
  override def load(): Unit = {
    // Renames the item columns to product id and sku and keeps only the listed bricks. The result
    // scopes both inputs below and is reused in save to expand results to sku level.
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper_path"))
      .filter(col(SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
      .select(
        col(ITEM_ID).as(PRODUCTID),
        col(ITEM_SKU_ID).as(PRODUCTSKU),
        col(SIMILAR_GROUP_LEVEL))

    // The inner join drops products outside the listed bricks. The filter keeps checkouts with
    // non-null ids, positive revenue, baseprice and quantity, and a price no higher than
    // baseprice.
    interactionsDB = ParquetToDF.getDF(setInputPath("interactionsDB"))
      .join(productOptionMapper.select(PRODUCTID, SIMILAR_GROUP_LEVEL).distinct(), Seq(PRODUCTID), joinType = "inner")
      .filter(col(EVENT) === "Checkout" && col(PRODUCTID).isNotNull && col("booked_rev") > 0 && col("baseprice") > 0 &&
        col(PRODUCTSKU).isNotNull && col(USERID).isNotNull && col(QUANTITY) > 0 && col("baseprice") >= col(PRICE))

    perDayDiscount = ParquetToDF.getDF(setInputPath("discount_per_day"))
      .join(productOptionMapper.select(PRODUCTID, SIMILAR_GROUP_LEVEL).distinct(), Seq(PRODUCTID), joinType = "inner")
      .select(PRODUCTID, DATE, attribute, SIMILAR_GROUP_LEVEL)

    // Keeps only dates whose monthsInHis lies in 0..numMonths-1. For example, 12 keeps months 0
    // through 11.
    dateMonthMap = ParquetToDF.getDF(setInputPath("date_month_map"))
      .select(DATE, "monthsInHis")
      .filter(col("monthsInHis").between(0, numMonths - 1)).drop("monthsInHis")
  }

  /**
    * Method to perform major transformations.
    * Steps:
    * 1. Filters interactionsDB & perDayDiscount between start and end date if both are provided.
    * 2. Otherwise, interactionsDB & perDayDiscount is filtered for user specified num_months.
    * 3. Calculate the weighted average of the specified attribute over interactionsDB & perDayDiscount separately.
    * 4. Union the weighted averages together.
    */
  override def doTransformations(): Unit = {

    // Discount is recomputed from MRP and price, so MRP 1000 with price 800 gives 20.0, and MRP 0
    // gives 0. When attribute is not DISCOUNT, the select takes that other column unchanged.
    val attributeDF = interactionsDB
      .withColumn(DISCOUNT, when(col(MRP) > 0, (col(MRP) - col(PRICE)) / col(MRP) * 100.0).otherwise(0))
      .select(PRODUCTID, DATE, attribute, SIMILAR_GROUP_LEVEL)
    interactionsDB = attributeDF.transform(DataFrameUtil.persistToHDFS(tempDir + "attributeDF"))

    // An explicit range needs both dates, and between includes both ends. Otherwise the inner join
    // with dateMonthMap keeps only dates in the month window.
    if (startDate != "" && endDate != "") {
      interactionsDB = interactionsDB
        .filter(col(DATE).between(startDate, endDate))
      perDayDiscount = perDayDiscount
        .filter(col(DATE).between(startDate, endDate))
    } else {
      interactionsDB = interactionsDB
        .join(dateMonthMap, Seq(DATE))
      perDayDiscount = perDayDiscount
        .join(dateMonthMap, Seq(DATE))
    }

    val weightedAttributeFromInteractions = computesWeightedAverage(interactionsDB).transform(
      DataFrameUtil.persistToHDFS(tempDir + "weightedAttributesFromInteractions"))

    // The left anti join removes per-day rows for any product and group already weighted from
    // interactions, so each pair appears in only one side of the union.
    val perDayDiscountJoined = perDayDiscount
      .join(weightedAttributeFromInteractions.select(PRODUCTID, SIMILAR_GROUP_LEVEL), Seq(PRODUCTID, SIMILAR_GROUP_LEVEL), joinType = "leftanti")
    perDayDiscount = perDayDiscountJoined.transform(DataFrameUtil.persistToHDFS(tempDir + "perDayDiscountDF"))

    val weightedAttributedFromPerDayDf = computesWeightedAverage(perDayDiscount).transform(
      DataFrameUtil.persistToHDFS(tempDir + "weightedAttributesFromDiscountPerDay"))

    weightedAvgAttribute = UnionFunctions.union(weightedAttributeFromInteractions, weightedAttributedFromPerDayDf)
  }

  /**
   * For each product and group, a value's weight is its distinct days divided by all distinct
   * days. For example, discount 10 on 6 of 10 days and 20 on 4 gives weights 0.6 and 0.4, so
   * (6+8)/1.0 = 14. Dividing by the weight sum renormalises when one day holds several values,
   * because the weights can then exceed 1 in total.
   */
  private def computesWeightedAverage(df: DataFrame): DataFrame = {
    val productLevelWindow = Window.partitionBy(PRODUCTID, SIMILAR_GROUP_LEVEL)
    // The random 20-character suffix gives each call its own persisted folder, so the two calls in
    // doTransformations do not overwrite each other.
    val weights = df
      .groupBy(PRODUCTID, attribute, SIMILAR_GROUP_LEVEL)
      .agg(countDistinct(DATE).as("numerator"))
      .join(df.groupBy(PRODUCTID, SIMILAR_GROUP_LEVEL).agg(countDistinct(DATE).as("denominator")), Seq(PRODUCTID, SIMILAR_GROUP_LEVEL))
      .withColumn("weight", col("numerator") / col("denominator"))
      .transform(DataFrameUtil.persistToHDFS(tempDir + s"computesWeightedAverage/${alphanumeric.take(20).mkString}"))

    // The window sums repeat on every attribute row of a product, and distinct collapses them to
    // one row per product and group.
    val weightedAvg = weights
      .withColumn("weightedAttribute", col("weight") * col(attribute))
      .withColumn("sumWeightedAttribute", sum("weightedAttribute").over(productLevelWindow))
      .withColumn("sumWeight", sum("weight").over(productLevelWindow))
      .withColumn("weightedAvgAttribute", col("sumWeightedAttribute") / col("sumWeight"))
      .select(col(PRODUCTID), col(SIMILAR_GROUP_LEVEL), col("weightedAvgAttribute").as(attribute))
      .distinct()
    weightedAvg
  }

  /**
    * Method to write the results to sinks.
    */
  override def save(): Unit = {

    // The product-level result is written regardless of level.
    val weightedAttributeProductPath = setOutputPath("weighted_attribute_product", s"weighted$attribute/productid")
    DFToParquet.putDF(weightedAttributeProductPath, weightedAvgAttribute)

    if (level == PRODUCTSKU) {
      // Reads back the written product result and joins it to the mapper to get one row per sku,
      // then drops the product id.
      weightedAvgAttribute = ParquetToDF.getDF(weightedAttributeProductPath)
        .join(productOptionMapper, Seq(PRODUCTID, SIMILAR_GROUP_LEVEL), joinType = "inner").drop(PRODUCTID)
      DFToParquet.putDF(setOutputPath("weighted_attribute_sku", s"weighted$attribute/productsku"), weightedAvgAttribute)
    }

    // The temporary folder is removed only after every write has finished, since the outputs are
    // built from the persisted intermediates.
    HdfsUtils.delete(tempDir)
  }
}
