/*
 * Filters a predictions Parquet dataset to in-assortment rows, recasts its columns into the
 * standard schema, and writes the result back as Parquet. The three methods after setArguments
 * must run in order: load fills predictions, doTransformations derives standardizedPredictions
 * from it, and save writes that field. setArguments must run before doTransformations, because it
 * sets the column names that doTransformations casts and selects.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.predict

import ai.couture.obelisk.Utils.applyFunction
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame}

object StandardizeLTRAssortment extends ArgumentsSetterUtils with BaseBlocks {

  private var predictions: DataFrame = _
  private var standardizedPredictions: DataFrame = _
  private var productLevel: String = _
  private var categoryLevel: Array[String] = _
  private var distributionLevel: Array[String] = _

  /**
   * The defaults are the base article id for product, the integer category columns for category,
   * and the store id alone for distribution. The require stops the job unless product_level is the
   * article id or the base article id.
   */
  override def setArguments(): Unit = {
    productLevel = setArgument("product_level", Constants.STANDARD_COL_NAMES.BASE_ARTICLE_ID)
    categoryLevel = setArgument("category_level", Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS)
    distributionLevel = setArgument("distribution_level", Array(Constants.STANDARD_COL_NAMES.STORE_ID))
    require(Array(Constants.STANDARD_COL_NAMES.ARTICLE_ID,Constants.STANDARD_COL_NAMES.BASE_ARTICLE_ID).contains(productLevel))
  }

  def load(): Unit = {
    predictions = ParquetToDF.getDF(setInputPath("predictions"))
  }

  /**
   * Rows whose in_assort is false or null are dropped. The final select fixes the output order:
   * distribution, category and product columns, then prediction, max threshold, predicted rank and
   * the flag.
   */
  def doTransformations(): Unit = {
    // keep only the rows predicted to be in the assortment, then normalise column names and types
    standardizedPredictions = predictions
      .filter(col("in_assort"))
      .withColumn(Constants.STANDARD_COL_NAMES.IN_ASSORTMENT, col("in_assort").cast(BooleanType))
      .withColumn(Constants.STANDARD_COL_NAMES.MAX_THRESHOLD, col("max_rank").cast(IntegerType))
      .withColumn(Constants.STANDARD_COL_NAMES.PREDICTION, col(Constants.STANDARD_COL_NAMES.PREDICTION).cast(DoubleType))
      .transform(applyFunction(x => x.cast(StringType), distributionLevel ++ categoryLevel ++ Array(Constants.STANDARD_COL_NAMES.MONTH, productLevel)))
      .transform(applyFunction(x => x.cast(LongType), Array(Constants.STANDARD_COL_NAMES.PREDICTED_RANK, Constants.STANDARD_COL_NAMES.MAX_THRESHOLD)))
      .select((distributionLevel ++ categoryLevel ++ Array(productLevel, Constants.STANDARD_COL_NAMES.PREDICTION, Constants.STANDARD_COL_NAMES.MAX_THRESHOLD, Constants.STANDARD_COL_NAMES.PREDICTED_RANK, Constants.STANDARD_COL_NAMES.IN_ASSORTMENT)).map(col):_*)
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("standardized_predictions", "StandardizedPredictions"), standardizedPredictions)
  }
}
