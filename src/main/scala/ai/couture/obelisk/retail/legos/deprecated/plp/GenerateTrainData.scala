/*
 * Builds pairwise training rows by attaching per-product feature columns to both products of each
 * labelled pair. setArguments fills the paths and testDate, load reads the x and y tables,
 * doTransformations keeps the x rows of one date derived from testDate and joins them onto y once
 * per side of the pair, and save writes the result. The methods must run in that order, since each
 * reads fields the previous one sets.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKID, CLUSTERID, DATE, PRODUCTID}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col}

object GenerateTrainData extends ArgumentsSetterUtils with BaseBlocksRevised {

  var xData, yData, trainData: DataFrame = _
  var xDataPath, yDataPath, trainDataPath, testDate: String = _

  override def load(): Unit = {
    xData = ParquetToDF.getDF(xDataPath)
    yData = ParquetToDF.getDF(yDataPath)
  }

  override def setArguments(): Unit = {
    xDataPath = setInputPath("xData", taskConfigs)
    yDataPath = setInputPath("yData", taskConfigs)
    trainDataPath = setOutputPath("train", "train", taskConfigs)
    // Falls back to currDate when no testDate argument is given.
    testDate = setArgument[String]("testDate", currDate)
  }

  override def doTransformations(): Unit = {

    val startDate = getOldDateFromHere(2, testDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // DATE is dropped so it is not suffixed and copied onto both sides; if no row has startDate,
    // the inner joins below yield an empty trainData.
    xData = xData.filter(col(DATE) === startDate).drop(DATE)

    // Suffix every non-key column with _i / _j so x features can be joined for both products of a pair
    var oldColNames: Seq[String] = xData.columns.toSeq.filter(!Seq(BRICKID, CLUSTERID).contains(_))
    // BRICKID and CLUSTERID go last without a suffix, so both sides share them as join keys; e.g.
    // productId, f1, brickId, clusterId becomes productId_i, f1_i, brickId, clusterId.
    val newColNamesJ: Seq[String] = oldColNames.map(_ + "_j") ++ Seq(BRICKID, CLUSTERID)
    val newColNamesI: Seq[String] = oldColNames.map(_ + "_i") ++ Seq(BRICKID, CLUSTERID)
    // Adding the keys here keeps oldColNames the same length and order as both renamed lists for
    // the zips below.
    oldColNames = oldColNames ++ Seq(BRICKID, CLUSTERID)

    val colListI = oldColNames.zip(newColNamesI).map(f => col(f._1).as(f._2))
    val colListJ = oldColNames.zip(newColNamesJ).map(f => col(f._1).as(f._2))
    // Inner join: a y pair whose i product lacks a feature row in the same brick and cluster is
    // dropped.
    trainData = yData
      .join(
        broadcast(xData.select(colListI: _*))
        , Seq(PRODUCTID + "_i", BRICKID, CLUSTERID)
      )
    trainData = trainData
      .join(
        broadcast(xData.select(colListJ: _*))
        , Seq(PRODUCTID + "_j", BRICKID, CLUSTERID)
      )

  }

  /**
   * Output is partitioned by BRICKID.
   */
  override def save(): Unit = DFToParquet.putDF(trainDataPath, trainData, partitionBy = BRICKID)
}
