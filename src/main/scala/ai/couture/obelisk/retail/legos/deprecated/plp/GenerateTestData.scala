/*
 * Builds pairwise test rows from a parquet feature table: it keeps one day's rows, pairs every two
 * distinct products that share a brick and cluster, and attaches each product's features under
 * "_i" and "_j" suffixes. The settings fill the path and date fields, load fills xData,
 * doTransformations narrows xData and builds testData, and save writes testData, so each step
 * depends on fields set by the one before.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col}

object GenerateTestData extends ArgumentsSetterUtils with BaseBlocksRevised {
  var xData: DataFrame = _
  var testData: DataFrame = _

  var xDataPath: String = _

  var testDataPath: String = _

  /**
    * use for initializing the variables
    */
  override def setArguments(): Unit = {
    xDataPath = setInputPath("xData", args = taskConfigs)
    testDataPath = setOutputPath("test", "test", args = taskConfigs)
    // testDate falls back to currDate when no "testDate" argument is given.
    testDate = setArgument("testDate", currDate)
  }

  /**
    * use for loading the data
    */
  override def load(): Unit = {
    xData = ParquetToDF.getDF(xDataPath)
  }

  var testDate: String = _

  /**
    * use for performing all transformations
    */
  override def doTransformations(): Unit = {
    val predictionDate = getOldDateFromHere(1, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // The DATE column is dropped so it is not carried into the suffixed feature columns below.
    xData = xData.filter(col(DATE) === predictionDate).drop(DATE)
    // Pairs are ordered and self-pairs are excluded, so a brick/cluster group of 3 products yields
    // 3*2 = 6 rows.
    var yData = xData.selectExpr(s"$PRODUCTID as ${PRODUCTID}_i", s"$BRICKID as ${BRICKID}_i", s"$CLUSTERID as ${CLUSTERID}_i")
      .join(xData.selectExpr(s"$PRODUCTID as ${PRODUCTID}_j", s"$BRICKID as ${BRICKID}_j", s"$CLUSTERID as ${CLUSTERID}_j"),
        col(BRICKID + "_i") === col(BRICKID + "_j") && col(CLUSTERID + "_i") === col(CLUSTERID + "_j") && col(PRODUCTID + "_i") =!= col(PRODUCTID + "_j"))
    yData = yData.select(PRODUCTID + "_i", PRODUCTID + "_j", BRICKID + "_i", CLUSTERID + "_i")
      .withColumnRenamed(BRICKID + "_i", BRICKID).withColumnRenamed(CLUSTERID + "_i", CLUSTERID)

    // With columns [productId, brickId, clusterId, price], the _i side becomes productId_i,
    // price_i, brickId, clusterId, keeping the join keys unsuffixed.
    var oldColNames = xData.columns.toSeq.filter(!Seq(BRICKID, CLUSTERID).contains(_))
    val newColNamesJ = oldColNames.map(_ + "_j") ++ Seq(BRICKID, CLUSTERID)
    val newColNamesI = oldColNames.map(_ + "_i") ++ Seq(BRICKID, CLUSTERID)
    oldColNames = oldColNames ++ Seq(BRICKID, CLUSTERID)
    val colListI = oldColNames.zip(newColNamesI).map(f => col(f._1).as(f._2))
    val colListJ = oldColNames.zip(newColNamesJ).map(f => col(f._1).as(f._2))
    testData = yData.join(broadcast(xData.select(colListI: _*)),
      Seq(PRODUCTID + "_i", BRICKID, CLUSTERID))
    testData = testData.join(broadcast(xData.select(colListJ: _*)),
      Seq(PRODUCTID + "_j", BRICKID, CLUSTERID))
  }

  /**
    * use for saving the transformed data
    */
  override def save(): Unit =
    // Output is split into one parquet partition per brick id.
    DFToParquet.putDF(path = testDataPath, df = testData, partitionBy = BRICKID)
}
