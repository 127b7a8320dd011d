package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.ITEM_ID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, when}

/**
  * Using product age to impute its newness using hill function
  *
  * age – number of days since launch
  *
  * Hill Equation :
  *  1 /(1 + (0.067957) * Age(InDays))
  *
  * Take 14 days as base time
  * p.s. : If age is more than 14 days , impute it as 0.
  *
  **/

object ComputeProductNewnessScore extends ArgumentsSetterUtils with BaseBlocks {

  var productsWithAge, productNewNessScore: DataFrame = _

  /**
   * Only products with livestatus 1 are scored. Others are left out of the output rather than
   * given a score of 0.
   */
  override def load(): Unit = {
    //loading products with age
    productsWithAge = ParquetToDF.getDF("/data/ecomm/acmeretail/processed/productAttributes")
      .filter(col("livestatus") === 1)
      .select(ITEM_ID, "age")
  }

  override def doTransformations(): Unit = {
    // Ages 0 to 14 inclusive get the hill score, and any other age, including negative or null,
    // gets 0. Age 0 scores 1, age 7 scores 1/1.4757 ≈ 0.68, and age 14 scores about 0.51, so the
    // score drops to 0 after day 14.
    productNewNessScore = productsWithAge
      .withColumn("productNewnessScore",
        when(col("age").between(0, 14),
          lit(1) / (lit(1) + lit(0.067957) * col("age"))).otherwise(0)
      )
      .na.fill(0.0, Seq("productNewnessScore"))
  }

  override def save(): Unit = {
    DFToParquet.putDF("/data/ecomm/acmeretail/processed/productNewNessScore", productNewNessScore)
  }
}
