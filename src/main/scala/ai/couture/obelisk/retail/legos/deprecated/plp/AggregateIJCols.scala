package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

import scala.util.Sorting

object AggregateIJCols extends ArgumentsSetterUtils with BaseBlocksRevised {
  var trainData: DataFrame = _
  var valData: DataFrame = _
  var testData: DataFrame = _
  var trainPath: String = _
  var valPath: String = _
  var testPath: String = _
  var modifiedTrainPath: String = _
  var modifiedValPath: String = _
  var modifiedTestPath: String = _

  /** *
   * Load all the DataFrames to be used in transformation as vars in singleton object.
   */
  override def load(): Unit = {
    trainData = ParquetToDF.getDF(trainPath)
    testData = ParquetToDF.getDF(testPath)
  }

  /**
   * Sets all input, output, arguments etc based on the params passed to the object from task config.
   */
  override def setArguments(): Unit = {
    trainPath = setInputPath("trainPath", taskConfigs)
    testPath = setInputPath("testPath", taskConfigs)
    modifiedTrainPath = setOutputPath("modifiedTrainPath", "aggregatedTrain", taskConfigs)
    modifiedTestPath = setOutputPath("modifiedTestPath", "aggregatedTest", taskConfigs)
  }

  override def doTransformations(): Unit = {
    trainData = aggregateIJcols(trainData)
    testData = aggregateIJcols(testData)
  }

  /**
   * Writes the modified DataFrames to permanent storage as parquet file partitioned by brickId
   */
  override def save(): Unit = {
    trainData.write.partitionBy(STANDARD_COL_NAMES.BRICKID).format("parquet").mode("overwrite").save(modifiedTrainPath)
    testData.write.partitionBy(STANDARD_COL_NAMES.BRICKID).format("parquet").mode("overwrite").save(modifiedTestPath)
  }

  /**
   *
   * @param data dataframe having I_i,I_j,J_i,J_j columns which needs to be aggegated to I,J (I=I_i-I_j)
   * @return DataFrame after doing aggegation on top of it
   */
  def aggregateIJcols(data: DataFrame): DataFrame = {

    val dataCols = data.columns
    // Product ids, brick id, "P_rank_i<j" and cluster id are left out of the pairing and kept
    // unchanged.
    val XCols = dataCols.filter(!Array(STANDARD_COL_NAMES.PRODUCTID+"_i", STANDARD_COL_NAMES.PRODUCTID+"_j", STANDARD_COL_NAMES.BRICKID, "P_rank_i<j", STANDARD_COL_NAMES.CLUSTERID).contains(_))
    // Sorts XCols in place. Since "i" sorts before "j", each X_i lands directly before its X_j,
    // which the stepping loop relies on.
    Sorting.quickSort(XCols)

    var modData = data
    // Each remaining column must have an "_i" and "_j" partner. An odd count makes XCols(i + 1) go
    // out of bounds.
    for (i <- 0 to XCols.length - 1 by 2) {
      // For example, price_i = 10 and price_j = 4 become price = 6, and both source columns are
      // dropped.
      modData = modData.withColumn(XCols(i).stripSuffix("_i"), col(XCols(i)) - col(XCols(i + 1))).drop(XCols(i), XCols(i + 1))
    }
    modData
  }

}
