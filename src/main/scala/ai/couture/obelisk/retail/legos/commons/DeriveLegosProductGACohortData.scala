/*
 * Reads the GA product cohort visibility parquet, maps each row's customer_cohort to one of two
 * cluster ids, sums four prospect counts per date, product and cluster, and overwrites the output
 * partitioned by date; load, doTransformations and save must run in that order because they share
 * one mutable DataFrame.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions.{col, sum, when}

object DeriveLegosProductGACohortData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs; holds the raw input after load, then the aggregated rows after
   * doTransformations.
   */
  var gaProductCohortVisibility: DataFrame = _

  def load(): Unit = {
    gaProductCohortVisibility = ParquetToDF.getDF(setInputPath("gaProductCohortVisibility", taskConfigs))

  }

  def doTransformations(): Unit = {
    // A cohort such as "premiumGold" becomes cluster1, while "regular" or a null cohort falls to
    // cluster0, so rows for one product and date merge into at most two groups.
    gaProductCohortVisibility =
      gaProductCohortVisibility
        .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,
          when(col("customer_cohort").like("premium%"), "cluster1")  // TODO fix this hard coding
            .otherwise("cluster0"))          // using the customer_cohort column generate cluster ids.
        .groupBy(Constants.STANDARD_COL_NAMES.DATE, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.CLUSTERID)
        .agg(sum("plpviewprospects").as(Constants.STANDARD_COL_NAMES.PLPViewsPerDay),
          sum("plpclickprospects").as(Constants.STANDARD_COL_NAMES.PLPClicksPerDay),
          sum("atcprospects").as(Constants.STANDARD_COL_NAMES.TotalAddToCartPerDay),
          sum("purchasprospects").as(Constants.STANDARD_COL_NAMES.CheckoutsPerDay))

  }

  def save(): Unit = {
    // Overwrite mode replaces any earlier output.
    DFToParquet.putDF(Constants.GA_PRODUCT_COHORT_VISIBILITY_LEGOS, gaProductCohortVisibility, SaveMode.Overwrite, Constants.STANDARD_COL_NAMES.DATE)
  }
}
