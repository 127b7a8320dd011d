/*
 * Scores pairs by how far an actual count exceeds its expected count, and saves the top scorers
 * per group, product and brick to parquet; load must run before doTransformations, which fills
 * resultwithdata for save.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, row_number}

object GetRecommendations extends ArgumentsSetterUtils with BaseBlocks {

  var actual: DataFrame = _
  var expected: DataFrame = _
  var resultwithdata: DataFrame = _
  var topitems = 16

  override def setArguments(): Unit = topitems = setArgument("topitems", 16)

  override def load(): Unit = {
    actual = ParquetToDF.getDF(setInputPath("actual_counts"))
    expected = ParquetToDF.getDF(setInputPath("expected_values"))
  }

  override def doTransformations(): Unit = {

    // The inner join drops pairs missing from either input; e.g. actualvalue 10 and expectedcount
    // 7 give score 3 and are kept, while equal counts give 0 and are dropped.
    val scoredf = expected.join(actual, Seq(SIMILAR_GROUP_LEVEL, PRODUCTID, "sp_brickid", "sp_productid"))
      .withColumn("score", col("actualvalue") - col("expectedcount")).filter(col("score") > 0)
    // keep the top-scoring recommendations per product and brick
    val topw = Window.partitionBy(SIMILAR_GROUP_LEVEL, PRODUCTID, "sp_brickid").orderBy(desc("score"))
    // row_number breaks score ties arbitrarily, so each partition keeps at most topitems rows.
    resultwithdata = scoredf.withColumn("rank", row_number.over(topw)).filter(col("rank") <= topitems)

  }

  override def save(): Unit = DFToParquet.putDF(setOutputPath("recom_data", "recom_data"), resultwithdata)

}
