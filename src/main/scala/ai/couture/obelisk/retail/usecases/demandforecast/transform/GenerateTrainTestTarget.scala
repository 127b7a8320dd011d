package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, ArgumentsSetterUtils}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum}

/**
  * This job generates train and test target dataframe
  *
  *
  * Train target
  * - train_target_start_date: This parameter refers to train target start date (default: "2023-04-01")
  * - train_target_end_date: This parameter refers to train target end date (default: "2023-04-30")
  *
  * Test target
  * - test_target_start_date: This parameter refers to test target start date(default: "2023-05-01")
  * - test_target_end_date: This parameter refers to test target end date(default: "2023-05-31")
  *
  * groupBy column = ProductSKU
  * bricksList = This variable contains the similar group levels to keep (default: ["830216013", "830303011"])
  *
  * Input Path
  * - interactions_db
  * - product_option_mapper
  *
  * Output path
  * - train_target
  * - test_target
  */

object GenerateTrainTestTarget extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDB: DataFrame = _
  var productOptionMapper: DataFrame = _
  var trainTargetDF: DataFrame = _
  var testTargetDF: DataFrame = _
  /**
   * This is not read from the arguments. SKUs outside these similar group levels are dropped from
   * both targets by the inner joins.
   */
  var bricksList = Array("830216013", "830303011")
  private var trainTargetStartDate: String = _
  private var trainTargetEndDate: String = _
  private var testTargetStartDate: String = _
  private var testTargetEndDate: String = _

  override def setArguments(): Unit = {
    // Dates are compared directly against the date column, so overrides should keep the same
    // yyyy-MM-dd form as the defaults.
    trainTargetStartDate = setArgument("train_target_start_date", "2023-04-01")
    trainTargetEndDate = setArgument("train_target_end_date", "2023-04-30")
    testTargetStartDate = setArgument("test_target_start_date", "2023-05-01")
    testTargetEndDate = setArgument("test_target_end_date", "2023-05-31")
  }

  def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(setInputPath("interactions_db"))
      .select("productsku", Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.QUANTITY,
        "event", "purchase", Constants.STANDARD_COL_NAMES.DATE)
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper"))
  }

  /**
   * Only Checkout rows with a non-null user and product and a non-negative quantity count. Both
   * date bounds are inclusive. A null quantity fails the >= test and is dropped. Per productsku,
   * quantities 2, 0 and 3 give yQuantity 5.
   */
  def doTransformations(): Unit = {

    //  Train target

    trainTargetDF = interactionsDB.filter(col("event") === "Checkout"
      && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0
      && col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
      && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
      && col(Constants.STANDARD_COL_NAMES.DATE) >= trainTargetStartDate
      && col(Constants.STANDARD_COL_NAMES.DATE) <= trainTargetEndDate)
      .groupBy("productsku")
      .agg(sum("quantity").as("yQuantity"))

    //  Test target

    testTargetDF = interactionsDB.filter(col("event") === "Checkout" && col(Constants.STANDARD_COL_NAMES.QUANTITY) >= 0
      && col(Constants.STANDARD_COL_NAMES.USERID).isNotNull
      && col(Constants.STANDARD_COL_NAMES.PRODUCTID).isNotNull
      && col(Constants.STANDARD_COL_NAMES.DATE).>=(testTargetStartDate)
      && col(Constants.STANDARD_COL_NAMES.DATE).<=(testTargetEndDate))
      .groupBy("productsku")
      .agg(sum("quantity").as("yQuantity"))

    /* Adding similargrouplevel details in train target and test target
       Product-Option mapper contain similar group level details.
     */

    productOptionMapper = productOptionMapper.filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(bricksList: _*))
      .select(col("itemsku").as("productsku"), col("similargrouplevel"))

    // inner join
    trainTargetDF = trainTargetDF.join(productOptionMapper, Seq("productsku"), "inner")
    // SKUs missing from the mapper are dropped. An itemsku that appears in several mapper rows
    // repeats its target row once per match.
    testTargetDF = testTargetDF.join(productOptionMapper, Seq("productsku"), "inner")
  }

  /**
   * This must run after doTransformations, or both target DataFrames are still unset.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("train_target", "trainTargetData"), trainTargetDF)
    DFToParquet.putDF(setOutputPath("test_target", "testTargetData"), testTargetDF)
  }

}
