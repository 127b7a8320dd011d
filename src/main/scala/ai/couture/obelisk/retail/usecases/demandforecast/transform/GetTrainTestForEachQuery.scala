/*
 * Cuts the demand-forecast train, test and y-test tables, in raw and normalised form, down to the
 * queries found in all of them. load reads six Parquet tables into the object's fields.
 * doTransformations tags each row with its queries through an inner join on product id with the
 * query-product table, then keeps only the shared queries. save writes six tables. The three
 * methods share mutable state, so they must run in the order load, doTransformations, save.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.PRODUCTID
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.storage.StorageLevel

object GetTrainTestForEachQuery extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Input tables filled by load; each stays null until load has run.
   */
  var trainData: DataFrame = _
  var testData: DataFrame = _
  var yTestData: DataFrame = _
  var queryProductData: DataFrame = _

  /**
   * Results of doTransformations, which save writes out.
   */
  var finalTrainData: DataFrame = _
  var finalTestData: DataFrame = _
  var finalYTestData: DataFrame = _
  var commonQueries: DataFrame = _

  var normalisedTrainData: DataFrame = _
  var normalisedTestData: DataFrame = _

  var normalisedFinalTrainData: DataFrame = _
  var normalisedFinalTestData: DataFrame = _
  var normalisedCommonQueries: DataFrame = _
  var normalisedFinalYTestData: DataFrame = _

  /**
   * Takes no arguments of its own; every path comes from taskConfigs through setInputPath and
   * setOutputPath.
   */
  override def setArguments(): Unit = {}

  def load(): Unit = {
    trainData = ParquetToDF.getDF(setInputPath("train_path", taskConfigs))
    testData = ParquetToDF.getDF(setInputPath("test_path", taskConfigs))
    normalisedTrainData = ParquetToDF.getDF(setInputPath("normalised_train_path", taskConfigs))
    normalisedTestData = ParquetToDF.getDF(setInputPath("normalised_test_path", taskConfigs))
    yTestData = ParquetToDF.getDF(setInputPath("y_test_path", taskConfigs))
    queryProductData = ParquetToDF.getDF(setInputPath("query_product_path", taskConfigs))
  }

  def doTransformations(): Unit = {
    // The inner join drops products that have no query row, and it repeats a product once per
    // query, so a product mapped to three queries gives three rows. The result is persisted
    // because commonQueries and the filter below both read it again.
    finalTrainData = trainData.
      join(queryProductData, Seq(PRODUCTID), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    finalTestData = testData.
      join(queryProductData, Seq(PRODUCTID), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    finalYTestData = yTestData.
      join(queryProductData, Seq(PRODUCTID), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    // queries present in train, test and y-test data alike
    commonQueries = finalTrainData.select("query").distinct().
      join(finalTestData.select("query").distinct(), Seq("query"), "inner").
      join(finalYTestData.select("query").distinct(), Seq("query"), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    // commonQueries holds only the query column, so these joins filter rows and add no columns.
    finalTrainData = finalTrainData.join(commonQueries, Seq("query"), "inner")
    finalTestData = finalTestData.join(commonQueries, Seq("query"), "inner")
    finalYTestData = finalYTestData.join(commonQueries, Seq("query"), "inner")

    normalisedFinalTrainData = normalisedTrainData.
      join(queryProductData, Seq(PRODUCTID), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    normalisedFinalTestData = normalisedTestData.
      join(queryProductData, Seq(PRODUCTID), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    // finalYTestData has already been filtered by commonQueries at this point, so every normalised
    // common query is also a raw common query.
    normalisedCommonQueries = normalisedFinalTrainData.select("query").distinct().
      join(normalisedFinalTestData.select("query").distinct(), Seq("query"), "inner").
      join(finalYTestData.select("query").distinct(), Seq("query"), "inner").
      persist(StorageLevel.MEMORY_AND_DISK)

    normalisedFinalTrainData = normalisedFinalTrainData.join(normalisedCommonQueries, Seq("query"), "inner")
    normalisedFinalTestData = normalisedFinalTestData.join(normalisedCommonQueries, Seq("query"), "inner")
    // There is no normalised y-test input, so the raw y-test table is filtered by the normalised
    // query set instead.
    normalisedFinalYTestData = finalYTestData.join(normalisedCommonQueries, Seq("query"), "inner")
  }

  def save(): Unit = {
    // Spark evaluates lazily, so the joins are computed here, when each table is written.
    DFToParquet.putDF(setOutputPath("final_train_path", "final_train_path", taskConfigs), finalTrainData)
    DFToParquet.putDF(setOutputPath("final_test_path", "final_test_path", taskConfigs), finalTestData)
    DFToParquet.putDF(setOutputPath("final_y_test_path", "final_y_test_path", taskConfigs), finalYTestData)

    DFToParquet.putDF(setOutputPath("normalised_final_train_path", "normalised_final_train_path", taskConfigs), normalisedFinalTrainData)
    DFToParquet.putDF(setOutputPath("normalised_final_test_path", "normalised_final_test_path", taskConfigs), normalisedFinalTestData)
    DFToParquet.putDF(setOutputPath("normalised_final_y_test_path", "normalised_final_y_test_path", taskConfigs), normalisedFinalYTestData)
  }
}
