/*
 * Builds a training table by reading three Parquet inputs and joining them. Cluster-product
 * interactions are left-joined to cluster interactions, then inner-joined to product prices, and
 * the result is written partitioned by date. The DataFrame and path fields are shared state across
 * the steps, so setArguments must run before load, load before doTransformations, and save last.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame

object GenerateXData extends ArgumentsSetterUtils with BaseBlocksRevised {
  var clusterProductInteractions: DataFrame = _
  var productPrice: DataFrame = _
  var clusterInteractions: DataFrame = _
  var xData: DataFrame = _

  var CPIPath: String = _
  var productPricePath: String = _
  var clusterInteractionsPath: String = _
  var xDataOutPath: String = _

  override def load(): Unit = {
    clusterProductInteractions = ParquetToDF.getDF(CPIPath)
    productPrice = ParquetToDF.getDF(productPricePath)
    clusterInteractions = ParquetToDF.getDF(clusterInteractionsPath)
  }

  override def setArguments(): Unit = {
    CPIPath = setInputPath("cpi")
    productPricePath = setInputPath("productPrice")
    // The cluster interactions path is read from the argument key "clusterCheckouts", not
    // "clusterInteractions".
    clusterInteractionsPath = setInputPath("clusterCheckouts")
    xDataOutPath = setOutputPath("xData", "xData")
  }

  override def doTransformations(): Unit = {
    // The left join keeps every cluster-product row. na.fill(0) then turns nulls in numeric
    // columns into 0, including nulls already present in the left side.
    xData = clusterProductInteractions.join(clusterInteractions.drop("distinctUserPur"),
      Seq(
        Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.CLUSTERID,
        Constants.STANDARD_COL_NAMES.DATE
      ),
      "left").na.fill(0)

    // This is an inner join, so rows with no price for their product, brick and date are dropped.
    xData = xData.join(productPrice,
      Seq(
        Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.BRICKID,
        Constants.STANDARD_COL_NAMES.DATE
      ))
  }

  override def save(): Unit = {
    // Output is partitioned on the date column.
    DFToParquet.putDF(xDataOutPath, xData, partitionBy = Constants.STANDARD_COL_NAMES.DATE)

  }
}
