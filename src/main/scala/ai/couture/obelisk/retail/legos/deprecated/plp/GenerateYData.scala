/*
 * Builds pairwise ranking labels for products from one day of cluster interaction data and writes
 * them as parquet. The input and output paths and testDate come from setArguments, load reads the
 * input, doTransformations computes yData, and save writes it. These steps share state only
 * through the object's mutable fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateYData extends ArgumentsSetterUtils with BaseBlocksRevised {
  var clusterInteractions: DataFrame = _
  var yData: DataFrame = _
  var clusterInteractionsPath: String = _
  var yDataOutPath: String = _
  var testDate: String = _

  override def load(): Unit = {
    clusterInteractions = ParquetToDF.getDF(clusterInteractionsPath)
  }

  override def setArguments(): Unit = {
    clusterInteractionsPath = setInputPath("clusterCheckouts")
    yDataOutPath = setOutputPath("yData", "yData")
    // testDate falls back to currDate when no argument is given.
    testDate = setArgument("testDate", currDate)
  }

  //Input is per-date cluster interactions with products, ranked here within each brick and cluster
  //Output is, for every product pair in a brick and cluster on the prediction date, whether rank_i < rank_j
  override def doTransformations(): Unit = {
    // Derived from testDate with an offset of 1, with both dates in yyyy-MM-dd form.
    val predictionDate = DateTimeUtil.getOldDateFromHere(1, testDate, "yyyy-MM-dd", "yyyy-MM-dd")
    // Rows with zero or negative revenue are dropped. dropDuplicates keeps one row per cluster,
    // brick and metric triple, so products tied on all three metrics collapse into one.
    yData = clusterInteractions.filter(col(STANDARD_COL_NAMES.DATE) === predictionDate && col("revenue") > 0)
      .drop(STANDARD_COL_NAMES.DATE)
      .dropDuplicates(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.BRICKID, "revenue", "distinctUserPur",
        STANDARD_COL_NAMES.QUANTITY)
    // row_number gives distinct ranks 1..n even on ties. Revenues 50 and 30 rank 1 and 2.
    yData = yData.withColumn(STANDARD_COL_NAMES.RANK, row_number.over(Window.partitionBy(STANDARD_COL_NAMES.BRICKID,
      STANDARD_COL_NAMES.CLUSTERID).orderBy(desc("revenue"), desc("distinctUserPur"), desc(STANDARD_COL_NAMES.QUANTITY))))
    // Self-join within the same brick and cluster, excluding self pairs. Both (a,b) and (b,a) are
    // produced, so n products give n*(n-1) rows.
    yData = yData.selectExpr(s"${STANDARD_COL_NAMES.PRODUCTID} as ${STANDARD_COL_NAMES.PRODUCTID}_i",
      s"${STANDARD_COL_NAMES.BRICKID} as ${STANDARD_COL_NAMES.BRICKID}_i",
      s"${STANDARD_COL_NAMES.CLUSTERID} as ${STANDARD_COL_NAMES.CLUSTERID}_i",
      s"${STANDARD_COL_NAMES.RANK} as ${STANDARD_COL_NAMES.RANK}_i")
      .join(yData.selectExpr(s"${STANDARD_COL_NAMES.PRODUCTID} as ${STANDARD_COL_NAMES.PRODUCTID}_j",
        s"${STANDARD_COL_NAMES.BRICKID} as ${STANDARD_COL_NAMES.BRICKID}_j", s"${STANDARD_COL_NAMES.CLUSTERID} as ${STANDARD_COL_NAMES.CLUSTERID}_j",
        s"${STANDARD_COL_NAMES.RANK} as ${STANDARD_COL_NAMES.RANK}_j")
        , col(s"${STANDARD_COL_NAMES.BRICKID}_i") === col(s"${STANDARD_COL_NAMES.BRICKID}_j") &&
          col(s"${STANDARD_COL_NAMES.CLUSTERID}_i") === col(s"${STANDARD_COL_NAMES.CLUSTERID}_j") &&
          col(s"${STANDARD_COL_NAMES.PRODUCTID}_i") =!= col(s"${STANDARD_COL_NAMES.PRODUCTID}_j")
      )
    // Ranks are distinct, so exactly one row of each mirrored pair gets 1. For example, rank_i=1
    // and rank_j=2 give 1, and the reverse gives 0.
    yData = yData.withColumn("P_rank_i<j", when(col(s"${STANDARD_COL_NAMES.RANK}_i") < col(s"${STANDARD_COL_NAMES.RANK}_j"), lit(1))
      .otherwise(lit(0)))
      .select(s"${STANDARD_COL_NAMES.PRODUCTID}_i", s"${STANDARD_COL_NAMES.PRODUCTID}_j", "P_rank_i<j",s"${STANDARD_COL_NAMES.BRICKID}_i",
        s"${STANDARD_COL_NAMES.CLUSTERID}_i")
      .withColumnRenamed(s"${STANDARD_COL_NAMES.BRICKID}_i", STANDARD_COL_NAMES.BRICKID)
      .withColumnRenamed(s"${STANDARD_COL_NAMES.CLUSTERID}_i", STANDARD_COL_NAMES.CLUSTERID)
  }

  override def save(): Unit = {
    // Output is partitioned by the brick column renamed above.
    DFToParquet.putDF(yDataOutPath, yData, partitionBy = STANDARD_COL_NAMES.BRICKID)
  }
}
