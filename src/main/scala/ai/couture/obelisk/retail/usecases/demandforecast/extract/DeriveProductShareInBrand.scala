/*
 * Reads monthly sales and product attributes from Parquet, sums sales per similar-group level,
 * brand and month, and divides each product's sales by that sum to give its share. setArguments
 * must run first because every step selects and joins on productLevel. load fills sales and
 * productAttributes, doTransformations replaces sales with the joined frame and builds
 * productShareInBrand, and save writes that frame out.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}
import org.apache.spark.sql.types.DoubleType

/**
  * extracts share for every product in its brand and product category group
  * at every level of product hierarchy for every month
  **/

object DeriveProductShareInBrand extends ArgumentsSetterUtils with BaseBlocks {

  var sales, productAttributes, productShareInBrand: DataFrame = _
  var productLevel: String = _

  override def setArguments():Unit = {

    productLevel = setArgument("product_level",Constants.STANDARD_COL_NAMES.PRODUCTID)
  }

  override def load():Unit = {

    sales = ParquetToDF.getDF(setInputPath("monthly_sales")).filter(col("monthsInHis")>=0)
      .select(productLevel,"month","sales")
    // Keeps one attribute row per product key, so the join in doTransformations cannot repeat a
    // product's sales rows.
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes"))
      .select(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.BRANDNAME)
      .dropDuplicates(productLevel)
  }

  override def doTransformations():Unit = {

    sales = sales.join(productAttributes, Seq(productLevel))
    val brandLevelTotal = sales.groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
      Constants.STANDARD_COL_NAMES.BRANDNAME,"month")
      .agg(sum("sales").as("totalSales"))

    // Example: two products with sales 30 and 70 in the same group, brand and month get shares 0.3
    // and 0.7.
    productShareInBrand = sales.join(brandLevelTotal, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
      Constants.STANDARD_COL_NAMES.BRANDNAME,"month"))
      .withColumn("salesShare", col("sales")/col("totalSales").cast(DoubleType))
      .select(productLevel, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        Constants.STANDARD_COL_NAMES.BRANDNAME,"month", "salesShare")

  }

  override def save():Unit = {

    DFToParquet.putDF(setOutputPath("product_share_in_brand","ProductShareInBrand"), productShareInBrand)

  }

}
