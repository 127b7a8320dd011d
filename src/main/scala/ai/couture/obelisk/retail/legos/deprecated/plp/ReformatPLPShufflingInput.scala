/*
 * Builds a per-product input table for PLP shuffling from product attributes and one algorithm's
 * predicted sales. load reads both parquet datasets, doTransformations derives a discount, buckets
 * it within each brick, joins attributes onto predictions and adds revenue and a global rank, and
 * save writes the result. The methods share state through the mutable fields, so load must run
 * before doTransformations, and save runs last.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.Bucketizer
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object ReformatPLPShufflingInput extends ArgumentsSetterUtils with
  BaseBlocks {

  val predictedSalesColumn = "prediction"

  var productAttributes: DataFrame = _
  var resPLP: DataFrame = _
  var algoName = "GLRGlobalPLP"

  /*
  read dataset
   */
  override def load(): Unit = {
    // One row per product is kept, so the later joins on productid cannot multiply prediction
    // rows.
    productAttributes = ParquetToDF.getDF("/data/ecomm/examplestore/processed/productAttributesLegosFNL")
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .dropDuplicates("productid")

    // The input path depends on algoName, so any change to it must happen before load.
    resPLP = ParquetToDF.getDF(s"/data/ecomm/examplestore/processed/plpvariants/$algoName")
  }

  override def doTransformations(): Unit = {
    // With no partitionBy, the rank spans every row, and the highest prediction gets rank 1.
    val windowgloballevel = Window.orderBy(desc(predictedSalesColumn))

    // Discount is the percent off mrp, rounded: mrp 1000 and price 750 give 25.0.
    productAttributes = productAttributes
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID,
        Constants.STANDARD_COL_NAMES.BRICKID, "color",
        "brandname", "mrpbucket", "mrp", "price")
      .withColumn("discount", round((col("mrp") -
        col("price")) / col("mrp") * 100).cast(DoubleType))

    resPLP = resPLP.select(Constants.STANDARD_COL_NAMES.PRODUCTID,
      Constants.STANDARD_COL_NAMES.BRICKID, "Algo", predictedSalesColumn)

    //    discount bucketising
    var discbuckets = new Bucketizer().setGroupColumn("brickid").
      setIdColumn("productid")
      .setInputColumn("discount").setNumberOfBuckets(11).
      setOutputBucketColumn("discbucket")
      .setOutputRangeColumn("discRange")

    // Only the first element of the returned pair is used; brickid is dropped to avoid a duplicate
    // column in the join.
    var discCategory = discbuckets.bucketify(productAttributes)._1
    discCategory = discCategory.drop("brickid")

    productAttributes = productAttributes.join(discCategory, Seq("productid"))

    // A left join keeps every prediction, so products without attributes end up with null revenue.
    resPLP = resPLP.join(productAttributes, Seq("productid", "brickid"),
      "left")

    // Revenue is prediction × (100 − discount)/100 × mrp: 4 × 0.75 × 1000 = 3000.
    resPLP = resPLP.withColumn("revenue", round(col(predictedSalesColumn) *
      ((lit(100) - col("discount")) / 100) * col("mrp")))

    resPLP = resPLP.withColumn("globalpredictedrank", row_number()
      .over(windowgloballevel)).withColumn("clusterid", lit("cluster0"))

    resPLP = resPLP.select(Constants.STANDARD_COL_NAMES.PRODUCTID,
      Constants.STANDARD_COL_NAMES.BRICKID, predictedSalesColumn,
      "globalpredictedrank", "color",
      "brandname", "mrpbucket", "discbucket", "revenue", "clusterid")

  }

  override def save(): Unit = {
    val outputPath = "/data/ecomm/examplestore/processed/SegmentLevelPLPInput/"
    // coalesce(1) writes the output as a single file.
    DFToParquet.putDF(outputPath, resPLP.coalesce(1))
  }

}
