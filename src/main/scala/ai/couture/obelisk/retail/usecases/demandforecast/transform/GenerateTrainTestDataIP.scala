package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{col, lit, max}
import org.apache.spark.sql.types.DoubleType

/**
 * This is the main class for generating train and test data on product level (SKU/PID)
 */
object GenerateTrainTestDataIP extends ArgumentsSetterUtils with BaseBlocks {

  var xTrainData: DataFrame = _
  var yTrainData: DataFrame = _
  var xTestData: DataFrame = _
  var yTestData: DataFrame = _
  var trainData: DataFrame = _
  var testData: DataFrame = _
  var normalisedTrainData: DataFrame = _
  var normalisedTestData: DataFrame = _
  var level: String = _
  var id: String = _

  def load(): Unit = {
    xTrainData = ParquetToDF.getDF(setInputPath("x_train_data_path", taskConfigs))
    yTrainData = ParquetToDF.getDF(setInputPath("y_train_data_path", taskConfigs))
      .withColumn("yQuantity", col("yQuantity").cast(DoubleType))
    xTestData = ParquetToDF.getDF(setInputPath("x_test_data_path", taskConfigs))

  }

  /**
   * Sets the ID i.e. PRODUCTSKU or PRODUCTID as per level of training
   */
  override def setArguments(): Unit = {
    level = setArgument("level", "sku")(implicitly, taskConfigs)
    // Only "sku" and "product" are handled; any other level throws a MatchError.
    id = level match {
      case "sku" => STANDARD_COL_NAMES.PRODUCTSKU
      case "product" => STANDARD_COL_NAMES.PRODUCTID
    }
  }

  /**
   * This method normalises the columns with respect to the max value
   * @param columns:names of the columns which need to be normalised
   * @param df:input DataFrame
   * @return DataFrame with normalised columns
   */
  def maxScaler(columns: Seq[String])(df: DataFrame): DataFrame = {
    // aggList.head fails when no columns are given, so the caller must pass at least one column.
    val aggList: Seq[Column] = columns.map(c => max(col(c)).as(s"${c}_max"))

    val aggregated = df
      .agg(aggList.head, aggList.tail: _*)
      .first

    var result = df
    // getDouble needs every listed column to already be Double, which the casts in
    // doTransformations ensure.
    val maxs = columns.map(c => aggregated.getDouble(aggregated.fieldIndex(s"${c}_max")))
    for ((columnName, max) <- columns.zip(maxs)) {
      // A zero maximum would make the division yield NaN or Infinity, so the column is set to 0.0
      // instead. Otherwise each value is divided by the column maximum, e.g. 10 with a maximum of
      // 40 becomes 0.25.
      if (max == 0) {
        result = result.withColumn(s"${columnName}", lit(0.0))
      } else {
        result = result
          .withColumn(s"${columnName}", col(s"${columnName}") / max)
      }
    }

    result
  }

  /**
   * This method implements generating the final training and test data
   * It joins the x and y trainData and normalises it
   */
  def doTransformations(): Unit = {
    // With the outer join, keys found on only one side get nulls, and na.fill(0) turns them into
    // zeros before scaling.
    trainData = xTrainData
      .join(yTrainData, Seq(id, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "outer")
      .na.fill(0)

    //  Normalising the train and test data
    val columnsWithoutAttributes: DataFrame = trainData.select(trainData.columns.filter(x => !x.startsWith("normalized")).map(c => trainData(c)): _*)
    // The key columns are dropped so that only feature and target columns are cast and scaled.
    val trainColumnsForNormalization = columnsWithoutAttributes.drop(id, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).columns

    val columnsWithoutAttributesTest: DataFrame = xTestData.select(xTestData.columns.filter(x => !x.startsWith("normalized")).map(c => xTestData(c)): _*)
    val testColumnsForNormalization = columnsWithoutAttributesTest.drop(id, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).columns
    // This cast runs before maxScaler because maxScaler reads each maximum with getDouble.
    trainData = trainColumnsForNormalization.foldLeft(trainData)((memoDF, attr) => memoDF.withColumn(attr, col(attr).cast(DoubleType)))
    xTestData = testColumnsForNormalization.foldLeft(xTestData)((memoDF, attr) => memoDF.withColumn(attr, col(attr).cast(DoubleType)))

    normalisedTrainData = trainData
      .transform(maxScaler(trainColumnsForNormalization))
    normalisedTestData = xTestData.
      transform(maxScaler(testColumnsForNormalization))

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("train_data_path", "train_data_path", taskConfigs), trainData)
    DFToParquet.putDF(setOutputPath("test_data_path", "test_data_path", taskConfigs), xTestData)
    DFToParquet.putDF(setOutputPath("normalised_train_path", "normalised_train_path", taskConfigs), normalisedTrainData)
    DFToParquet.putDF(setOutputPath("normalised_test_path", "normalised_test_path", taskConfigs), normalisedTestData)

  }

}
