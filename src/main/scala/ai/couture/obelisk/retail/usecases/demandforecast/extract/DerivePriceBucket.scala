package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.functions.{col, when}
import org.apache.spark.sql.DataFrame

/**
 * First create a Data Frame from weighted attribute table with Price Data.
 * According to the Price assign a bucket (1 to 6) to each Product
 * Save the Data-Frame to price bucket Table
 */

object DerivePriceBucket extends ArgumentsSetterUtils with BaseBlocks {
  var weightedPrice: DataFrame = _
  /**
   * Both stay null until load and doTransformations run, so calling them out of order fails on a
   * null DataFrame.
   */
  var priceBucketDF:DataFrame = _
  /**
   * Load the weighted attribute product data into weighted price data-frame
   */
  override def load(): Unit = {
    weightedPrice = ParquetToDF.getDF(setInputPath("weighted_attribute_product"))
  }

  /**
   * Derive the price bucket column from the price of each product
   */
  override def doTransformations(): Unit = {
    // Each 500-unit band maps to one bucket, e.g. price 1200 gives 3. Prices above 2500, zero,
    // negative or null all fall through to otherwise and get 6.
    priceBucketDF = weightedPrice.withColumn("pricebucket",

      when(col("price").>(0).&&(col("price").<=(500)), 1)
        .when(col("price").>(500.0).&&(col("price").<=(1000.0)), 2)
        .when(col("price").>(1000.0).&&(col("price").<=(1500.0)), 3)
        .when(col("price").>(1500.0).&&(col("price").<=(2000.0)), 4)
        .when(col("price").>(2000.0).&&(col("price").<=(2500.0)), 5)
        .otherwise(6))
  }

  /**
   * Save the price bucket data into ParquetFile at specified location
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("price_bucket", "priceBucket"), priceBucketDF)
  }
}
