/*
 * Splits brick-level demand forecasts down to brands and then to products, scaling each by
 * historical sales shares averaged over recent months. load fills the shared vars that the two
 * split methods read, so it must run before doTransformations. doTransformations writes the brand
 * and product results to a temp dir, and save copies them out from there.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.predict

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import org.apache.spark.sql.functions.{col, concat, lit, sum}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame

object MakeTopDownPrediction extends ArgumentsSetterUtils with BaseBlocks {
  private val tempDir: String = Utils.setTempDir(this.getClass)

  var productLevel: String = _
  var brickPredictions: DataFrame = _
  var brandPredictions: DataFrame = _
  var predictions: DataFrame = _
  var brandShares: DataFrame = _
  var productShares: DataFrame = _
  var daysToMonthMap: DataFrame = _

  private var nMonthsAvg: Integer = _

  override def setArguments(): Unit = {
    productLevel = setArgument("product_level", PRODUCTID)
    nMonthsAvg = setArgument("n_months_avg", 3)
  }

  override def load(): Unit = {
    brickPredictions = ParquetToDF.getDF(setInputPath("brick_predictions"))
      .select(col(SIMILAR_GROUP_LEVEL), col("month"), col("predicted").as("brickPrediction"))
    brandShares = ParquetToDF.getDF(setInputPath("brand_shares"))
      .select(SIMILAR_GROUP_LEVEL, BRANDNAME, "month", "salesShare")
    productShares = ParquetToDF.getDF(setInputPath("product_shares"))
      .select(productLevel, SIMILAR_GROUP_LEVEL, BRANDNAME, "month", "salesShare")

    // Keeps only months whose monthsInHis is between 0 and nMonthsAvg - 1; for example, 3 keeps 0,
    // 1 and 2. Distinct stops a month from joining twice and doubling the shares.
    daysToMonthMap = ParquetToDF.getDF(setInputPath("days_to_month_map"))
      .filter(col("monthsInHis") between(0, nMonthsAvg - 1))
      .select("month").distinct()
  }

  override def doTransformations(): Unit = {
    // The persisted brand split is later copied by save to the brand output path.
    brandPredictions = brickPredictions
      .transform(brickToBrandSplit)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "brandPredictions"))
      .select(col(SIMILAR_GROUP_LEVEL), col(BRANDNAME), col("month"), col("predicted").as("brandPrediction"))
    predictions = brandPredictions
      .transform(brandToProductSplit)
      .transform(DataFrameUtil.persistToHDFS(tempDir + "productPredictions"))
      .select(productLevel, "month", "predicted")
      .withColumn(DATE, concat(col("month"), lit("-01")))
      .withColumn(ALGORITHM, lit("TopDown"))
  }

  //Many to many split
  private def brickToBrandSplit(brickPredictions: DataFrame): DataFrame = {
    // Each group's shares are summed over the kept months and divided by nMonthsAvg, so a missing
    // month counts as zero. They are then divided by the group total so they sum to 1; for
    // example, averages 0.3 and 0.1 become 0.75 and 0.25, and a brick prediction of 100 splits
    // into 75 and 25. The inner join on the group alone pairs every brick-month row with every
    // brand in that group.
    brickPredictions
      .join(
        brandShares
          .join(daysToMonthMap, Seq("month"))
          .groupBy(SIMILAR_GROUP_LEVEL, BRANDNAME)
          .agg((sum("salesShare") / nMonthsAvg.toDouble).as("share"))
          .withColumn("totalShare", sum("share").over(Window.partitionBy(SIMILAR_GROUP_LEVEL)))
          .withColumn("share", col("share") / col("totalShare"))
          .drop("totalShare")
        , Seq(SIMILAR_GROUP_LEVEL))
      .withColumn("predicted", col("brickPrediction") * col("share"))
  }

  //One to many split
  private def brandToProductSplit(brandPredictions: DataFrame): DataFrame = {
    // Works like the brick split, but shares are normalised within each group and brand pair.
    // Brands with no product shares drop out of the inner join.
    brandPredictions
      .join(
        productShares
          .join(daysToMonthMap, Seq("month"))
          .groupBy(SIMILAR_GROUP_LEVEL, BRANDNAME, productLevel)
          .agg((sum("salesShare") / nMonthsAvg.toDouble).as("share"))
          .withColumn("totalShare", sum("share").over(Window.partitionBy(SIMILAR_GROUP_LEVEL, BRANDNAME)))
          .withColumn("share", col("share") / col("totalShare"))
          .drop("totalShare")
        , Seq(SIMILAR_GROUP_LEVEL, BRANDNAME))
      .withColumn("predicted", col("brandPrediction") * col("share"))
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("predictions", "output/predictions"), predictions, partitionBy = "month")

    // Copy files from temp dir to configured dirs
    Map(
      tempDir + "productPredictions" -> setOutputPath("product_predictions", "output/productPredictions")
      , tempDir + "brandPredictions" -> setOutputPath("brand_predictions", "output/brandPredictions")
    ).foreach { case (source, dest) =>
      // The old destination is removed first, so it holds only this run's files.
      if (HdfsUtils.existPath(dest)) HdfsUtils.delete(dest)
      HdfsUtils.copy(source, dest)
    }
    // The temp dir is removed only after both copies have been made.
    HdfsUtils.delete(tempDir)
  }
}
