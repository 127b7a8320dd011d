/*
 * Narrows demand-forecast train, test, test-target and normalised train/test Parquet data to the
 * products of one brick, chosen by an L1 name and brick name. Calls must run in order:
 * setArguments fills the names, load reads inputs and resolves the brick id, doTransformations
 * filters, and save writes five Parquet outputs. Each step passes its results to the next through
 * the shared mutable fields.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame

object GetBrickWiseData extends ArgumentsSetterUtils with BaseBlocks {
  import org.apache.spark.sql.functions._

  /**
   * Each field stays null until load or doTransformations assigns it.
   */
  var trainData, testData, testYData, productAttributes, productsForABrick, filteredTrainData, filteredTestData, filteredTestYData, normaliseTrainData, normaliseTestData, normalisedFilteredTrainData, normalisedFilteredTestData: DataFrame =
    _

  var l1name, brickname, brickid: String = _

  override def setArguments(): Unit = {
    l1name = setArgument("l1name", "Men")
    brickname = setArgument("brickname", "Shirts")
  }

  /**
   * Fails if no brick-details row matches both names, since head on an empty result throws.
   */
  def load(): Unit = {
    trainData = ParquetToDF.getDF(setInputPath("train_path"))
    testData = ParquetToDF.getDF(setInputPath("test_path"))
    testYData = ParquetToDF.getDF(setInputPath("test_y_data_path"))
    normaliseTrainData = ParquetToDF.getDF(setInputPath("normalise_train_path"))
    normaliseTestData = ParquetToDF.getDF(setInputPath("normalise_test_path"))
    // Renaming the item column to the product column lets the later joins match on the product
    // column.
    productAttributes = ParquetToDF
      .getDF(setInputPath("product_attributes_path"))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL)
      .withColumnRenamed(ITEM_ID, PRODUCTID)
    // Brick id of the first row matching the configured L1 name and brick name
    brickid = ParquetToDF
      .getDF(setInputPath("brick_details_path"))
      .filter(col(L1NAME) === l1name && col(BRICKNAME) === brickname)
      .select(SIMILAR_GROUP_LEVEL)
      .head
      .getString(0)

  }

  def doTransformations(): Unit = {

    // Keeps one row per brick product; a product listed twice here would duplicate its rows in
    // every joined output.
    productsForABrick = productAttributes.filter(col(SIMILAR_GROUP_LEVEL) === brickid)

    val trainColumns = trainData.columns
    val testColumns = testData.columns
    val ytestColumns = testYData.columns

    // The inner join drops products outside the brick, and re-selecting the original columns
    // removes the joined group-level column.
    filteredTrainData = trainData
      .join(productsForABrick, Seq(PRODUCTID), "inner")
      .select(trainColumns.map(m => col(m)): _*)

    // Uses the raw train columns, so the normalised train data must contain every one of them.
    normalisedFilteredTrainData = normaliseTrainData
      .join(productsForABrick, Seq(PRODUCTID), "inner")
      .select(trainColumns.map(m => col(m)): _*)

    filteredTestData = testData
      .join(productsForABrick, Seq(PRODUCTID), "inner")
      .select(testColumns.map(m => col(m)): _*)

    // Likewise, the normalised test data needs every raw test column.
    normalisedFilteredTestData = normaliseTestData
      .join(productsForABrick, Seq(PRODUCTID), "inner")
      .select(testColumns.map(m => col(m)): _*)

    filteredTestYData = testYData
      .join(productsForABrick, Seq(PRODUCTID), "inner")
      .select(ytestColumns.map(m => col(m)): _*)

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("filtered_train_path", "filtered_train_path"), filteredTrainData)
    DFToParquet.putDF(setOutputPath("filtered_test_path", "filtered_test_path"), filteredTestData)
    DFToParquet.putDF(setOutputPath("filtered_test_y_path", "filtered_test_y_path"), filteredTestYData)
    DFToParquet.putDF(
      setOutputPath("normalised_filtered_train_path", "normalised_filtered_train_path"),
      normalisedFilteredTrainData
    )
    DFToParquet.putDF(
      setOutputPath("normalised_filtered_test_path", "normalised_filtered_test_path"),
      normalisedFilteredTestData
    )

  }

}
