package ai.couture.obelisk.retail.usecases.demandforecast.metrics

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/** Spark job to compute Hit Rate at Product Level
 *
 * For every item we verify if the actual sales fall within predicted range or not
 * The predicted range is the predicted quantity +/- two times standard deviation of sales for that item
 *
 * Note: Arguments required for the job have to be passed using program args.
 *
 */

object GetProductLevelHitRate extends ArgumentsSetterUtils with BaseBlocks {

  // Declare global variables
  var predictions: DataFrame = _
  var actual: DataFrame = _
  var salesDf: DataFrame = _
  var analysis: DataFrame = _
  var hitRate: Double = _

  /** Function to set arguments */
  override def setArguments(): Unit = {}

  /** Function to load data */
  def load(): Unit = {
    predictions = ParquetToDF.getDF(setInputPath("predictionPath", taskConfigs))
    actual = ParquetToDF.getDF(setInputPath("actualPath", taskConfigs))
    // Only the key and stddevSales are kept, so this join adds a single column.
    salesDf = ParquetToDF.getDF(setInputPath("salesPath", taskConfigs))
      .select(STANDARD_COL_NAMES.PRODUCTID, "stddevSales")
  }

  /** Function to process data */
  def doTransformations(): Unit = {
    // Inner joins keep only products present in all three inputs. Bounds are inclusive: prediction
    // 10 and stddevSales 3 give 4 to 16, so an actual of 16 is a hit. A null stddevSales makes the
    // check null, which scores 0.0.
    analysis = predictions
      .join(actual, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")
      .join(salesDf, Seq(STANDARD_COL_NAMES.PRODUCTID), "inner")
      .withColumn("rangeLow", col("predictionyQuantity") - lit(2) * col("stddevSales"))
      .withColumn("rangeHigh", col("predictionyQuantity") + lit(2) * col("stddevSales"))
      .withColumn("hit", when(col("yQuantity") >= col("rangeLow") && col("yQuantity") <= col("rangeHigh"), 1.0).otherwise(0.0))

    // Hits are summed per row but divided by distinct products, so this rate assumes one joined
    // row per product.
    val totalProducts: Long = analysis.select(STANDARD_COL_NAMES.PRODUCTID).distinct().count()
    val totalHits: Double = analysis.agg(sum("hit").as("totalHit")).head().getDouble(0)
    hitRate = totalHits / totalProducts
  }

  /** Function to write results */
  def save(): Unit = {
    HdfsUtils.writeObject(hitRate.toString, setOutputPath("hitRatePath", "hitRatePath", taskConfigs), true)
  }
}
