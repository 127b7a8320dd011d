/*
 * Scores how trendy each live product is within its item hierarchy, using this week's predicted
 * attribute trendiness weighted by attribute importance. The shared DataFrame fields must be
 * filled in order. load reads the live pivoted products, the current week's predictions and the
 * importances. doTransformations joins them, sums the weighted sales per product and min-max
 * scales the sums within each hierarchy. save writes the scores.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, functions}

object PredictProductTrendinessScore extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Computed once when the object is initialised; it picks the week folder of predicted trendiness
   * read in load.
   */
  val currentWeekNumber = DateTimeMethods.getWeekOftheYear(DateTimeUtil.getCurrentDate())
  var prodPivotedTable: DataFrame = _
  var predictedBrickAttributeTrendiness : DataFrame = _
  var attributeImportance : DataFrame = _
  var productTrendinessScore : DataFrame = _

  override def load(): Unit = {
    prodPivotedTable = ParquetToDF.getDF("/data/ecomm/examplestore/processed/PivotedProdTable").filter(functions.col("livestatus") === 1)
    predictedBrickAttributeTrendiness = ParquetToDF.getDF(s"/data/ecomm/examplestore/processed/PredictedBrickAttributeTrendiness/$currentWeekNumber")
    attributeImportance = ParquetToDF.getDF("/data/ecomm/examplestore/etl/legos/stage1/AttributeImportance")
  }

  override def doTransformations(): Unit = {
    // The inner join drops product attributes with no prediction this week. The left join keeps
    // attributes with no importance row, and the fill gives them weight 0 so they add nothing. For
    // example, importance 0.5 and normalised sales 0.8 add 0.4 to the product's sum.
    productTrendinessScore = prodPivotedTable.join(predictedBrickAttributeTrendiness, Seq(ITEM_HIERARCHY, ATTRIBUTE_NAME, ATTRIBUTE_VALUE), "inner")
      .join(attributeImportance, Seq(ITEM_HIERARCHY, ATTRIBUTE_NAME), "left")
      .na.fill(0.0, Seq("importance"))
      .withColumn("weightedPredictedSales", functions.col("importance") * functions.col("predictedSalesNormalized"))
      .groupBy(ITEM_ID, ITEM_HIERARCHY)
      .agg(
        functions.sum("weightedPredictedSales").as("productAttrPredictedSales")
      )

    // The window has no ordering, so max and min cover every product in the hierarchy.
    val brickWin = Window.partitionBy(ITEM_HIERARCHY)
    // Example: sums 2, 4 and 6 in one hierarchy give scores 0, 0.5 and 1.
    productTrendinessScore = productTrendinessScore
        .withColumn("productAttrPredictedSalesMax", functions.max("productAttrPredictedSales").over(brickWin))
        .withColumn("productAttrPredictedSalesMin", functions.min("productAttrPredictedSales").over(brickWin))

    // Min-max normalise the predicted sales within each brick; 0 when the brick has no spread
    productTrendinessScore = productTrendinessScore
      .withColumn("productTrendinessScore",
        functions.when(functions.col("productAttrPredictedSalesMax") - functions.col("productAttrPredictedSalesMin") > 0.0,
          (functions.col("productAttrPredictedSales") - functions.col("productAttrPredictedSalesMin")) / (functions.col("productAttrPredictedSalesMax") - functions.col("productAttrPredictedSalesMin"))
        ).otherwise(0.0)
      )
      .drop("productAttrPredictedSalesMax", "productAttrPredictedSalesMin")

  }

  /**
   * doTransformations must run first, or productTrendinessScore is still null.
   */
  override def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/examplestore/processed/PredictedProductTrendinessScore", productTrendinessScore)
  }

}
