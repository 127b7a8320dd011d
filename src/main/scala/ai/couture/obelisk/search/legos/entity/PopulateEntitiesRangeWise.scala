/*
 * Reads transposed product attributes, explodes both category columns into one row per category,
 * drops the negatable numerical attributes and explodes each numeric value into its own row. It
 * then buckets the values with a quantile discretizer, once over all rows under the name "default"
 * and once per category value, writing each result under its own temp subfolder. save reads back
 * every subfolder, keeps only price and discount rows, and writes the final output. load,
 * doTransformations and save must run in that order because they share these vars and
 * intermediatePath.
 */
package ai.couture.obelisk.search.legos.entity

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, QuantileDiscretizer}
import ai.couture.obelisk.search.Constants.{NEGATABLE_NUMERICAL_COLUMNS, _}
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions._

/**
 * This block populates entities required for search brick-wise and range-wise specifically for numerical attributes.
 */
object PopulateEntitiesRangeWise extends ArgumentsSetterUtils with BaseBlocks {

  var productAttributesTranspose: DataFrame = _
  var entitiesRangeWise: DataFrame = _
  var intermediatePath: String = _
  val bucketizer = new QuantileDiscretizer(noOfBuckets = 10, inputCol = "number", groupCol = "entities", outputCol = "range")

  override def load(): Unit = {
    productAttributesTranspose = ParquetToDF.getDF(setInputPath("product_attributes_transpose", taskConfigs))
      .withColumn(L1L2_CATEGORY, explode(col(L1L2_CATEGORY)))
      .withColumn(L1L3_CATEGORY, explode(col(L1L3_CATEGORY)))
    intermediatePath = setOutputPath("numerical_entities_brick_wise", "NumericalEntitiesBrickWise", taskConfigs) + "/temp/"
  }

  override def doTransformations(): Unit = {
    // intermediatePath lies inside this folder, so clearing it also removes stale temp results
    // from earlier runs.
    HdfsUtils.delete(setOutputPath("numerical_entities_brick_wise", "NumericalEntitiesBrickWise", taskConfigs))
    productAttributesTranspose = productAttributesTranspose.filter(!col("attributename").isin(NEGATABLE_NUMERICAL_COLUMNS: _*))
      .withColumnRenamed("attributename", "entities")
    val numericalValues = productAttributesTranspose.filter(size(col("numbers")) > 0)
      .withColumn("number", explode(col("numbers")))
      .drop("numbers", "attributevalue").persist

    generateRangeWiseEntities("default", numericalValues)

    // Values from both category columns are merged into one set, so a name found in both is
    // processed once; .par processes bricks concurrently.
    val bricks = (numericalValues.select(L1L2_CATEGORY).distinct().rdd.map(_.getString(0)).collect().toSet ++
      numericalValues.select(L1L3_CATEGORY).distinct().rdd.map(_.getString(0)).collect().toSet).par
    for (brick <- bricks) {
      val numericalValuesForBrick = numericalValues.filter(col(L1L2_CATEGORY) === brick || col(L1L3_CATEGORY) === brick).persist
      generateRangeWiseEntities(brick, numericalValuesForBrick)
      numericalValuesForBrick.unpersist()
    }
  }

  def generateRangeWiseEntities(category: String, df: DataFrame): Unit = {
    // Values at or below 100 and above 100 are bucketed separately; for example, 100 goes to the
    // low set and 100.5 to the high set.
    val df1 = df.filter(col("number") <= 100)
    val df2 = df.filter(col("number") > 100)
    if (df1.count() > 0) {
      val lowRangeWise = df1.transform(bucketizer.getBucketWiseValues)
        .withColumn("hierarchy", lit(category))
      DFToParquet.putDF(intermediatePath + category, lowRangeWise)
    }
    if (df2.count() > 0) {
      val highRangeWise = df2.transform(bucketizer.getBucketWiseValues)
        .withColumn("hierarchy", lit(category))
      // Appends to the low-range output in the same folder; if there were no low values, only high
      // ranges are written.
      DFToParquet.putDF(intermediatePath + category, highRangeWise, SaveMode.Append)
    }
  }

  override def save(): Unit = {
    // The glob reads every category subfolder together.
    entitiesRangeWise = ParquetToDF.getDF(intermediatePath + "*")
    // Keeps rows with exactly one entity whose first item is price or discount.
    entitiesRangeWise = entitiesRangeWise.withColumn("size", size(col("entities")))
      .filter(col("size") === 1 &&
        col("entities").getItem(0).getItem(0).isin("price_inr_double", "exactdiscount_int"))
      .drop("size")

    DFToParquet.putDF(setOutputPath("numerical_entities_range_wise", "NumericalEntitiesRangeWise", taskConfigs), entitiesRangeWise)
    HdfsUtils.delete(intermediatePath)
  }

}
