/*
 * Scores how deep a discount each user tends to buy at, relative to the discount spread of the
 * brick they bought from. Checkout rows before the test date are repeated once per unit bought.
 * Each purchase's discount is scaled to a 0-to-1 point between that brick's lowest and highest
 * discount on that day. The points are then reduced to a per-user median and interquartile spread,
 * and the result is written out. The fields carry state between steps, so setArguments and load
 * must run before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, desc, lit, max, mean, min, percent_rank, row_number, when}
import org.apache.spark.sql.types.{DoubleType, IntegerType, StringType, StructField, StructType}

object UserPreferredDiscountPoint extends ArgumentsSetterUtils with BaseBlocksRevised {

  val spark = SparkConfig.getSparkSession()

  import spark.implicits._

  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var productsPrice: DataFrame = _
  var userPriceData: DataFrame = _
  var userPreferredDiscount: DataFrame = _
  var userDiscountRange: DataFrame = _
  /**
   * Cutoff date, which defaults to currDate; only purchases dated strictly before it are used.
   */
  var testDate: String = _
  /**
    * loads data frames from parquet sources
    */
  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
    productsPrice = ParquetToDF.getDF(Constants.PRODUCT_WEIGHTED_DISCOUNT_PATH + "_old_2020s")
  }

  /**
    * set all the argument variables to be used in doTransformations here
    * All validations on the arguments should be performed in this step
    */
  override def setArguments(): Unit = {
    testDate = setArgument("testDate", currDate)
  }

  /**
    * entry point for Transformations, Entry point for lego specific tasks
    */
  override def doTransformations(): Unit = {
    // Product-to-brick pairs with nulls dropped and duplicates removed; cached because both the
    // interactions and the catalogue discounts join against it.
    productAttributes = productAttributes.select(PRODUCTID, BRICKID).na.drop().distinct.cache()
    // The inner join drops interactions whose product has no brick; only checkouts with a positive
    // quantity are kept.
    interactionsDB = interactionsDB
      .join(productAttributes, Seq(PRODUCTID))
      .filter(col("event") === "Checkout" && col(
        "date"
      ) < testDate && col("quantity") > 0)
      .withColumn(MRP, col("p_mrp").cast(DoubleType))
      .withColumn("discount", col("promotionaldiscount").cast(DoubleType))
      .withColumn(QUANTITY, col(QUANTITY).cast(IntegerType))
      .select(QUANTITY, USERID, PRICE, MRP, "discount", BRICKID, DATE)
      .withColumn(DATE, col(DATE).cast(StringType))

    // Field order must match the select above, because rows are rebuilt by position and row.get(0)
    // is read as the quantity.
    val schema = new StructType()
      .add(StructField(QUANTITY, IntegerType, true))
      .add(StructField(USERID, StringType, true))
      .add(StructField(PRICE, DoubleType, true))
      .add(StructField(MRP, DoubleType, true))
      .add(StructField("discount", DoubleType, true))
      .add(StructField(BRICKID, StringType, true))
      .add(StructField(DATE, StringType, true))

    // repeat each purchase row once per unit of quantity
    userPriceData = spark.createDataFrame(
      interactionsDB.rdd.flatMap(row => List.fill(row.get(0).toString.toInt)(row)),
      schema
    )
    // Catalogue discount bounds per brick and day, taken from product weighted discount
    // percentages.
    productsPrice = productsPrice
      .withColumn("discount", col("weightedDiscountPercent").cast(DoubleType))
      .select(PRODUCTID, "discount", DATE)
      .join(productAttributes, Seq(PRODUCTID))
      .groupBy(BRICKID, DATE)
      .agg(
        max("discount").as("brickMaxDiscount"),
        min("discount").as("brickMinDiscount")
      )

    // Highest and lowest discount actually bought in each brick on each day, used to widen the
    // catalogue bounds.
    userPriceData = userPriceData
      .withColumn(
        "inBrickMostDiscountedPurchaseInDay",
        max("discount").over(Window.partitionBy(BRICKID, DATE))
      )
      .withColumn(
        "inBrickLeastDiscountedPurchaseInDay",
        min("discount").over(Window.partitionBy(BRICKID, DATE))
      )

    // The inner join drops purchases with no catalogue row for that brick and day; the bounds are
    // widened to cover bought discounts, so the point falls in 0..1. Example: bounds 10 and 50
    // with discount 20 give (20-10)/(50-10)=0.25.
    userPriceData = userPriceData
      .join(broadcast(productsPrice), Seq(BRICKID, DATE))
      .withColumn(
        "brickMaxDiscount",
        (when(
          col("brickMaxDiscount").isNull || (col("brickMaxDiscount") < col(
            "inBrickMostDiscountedPurchaseInDay"
          )),
          col("inBrickMostDiscountedPurchaseInDay")
        )
          otherwise col("brickMaxDiscount"))
      )
      .withColumn(
        "brickMinDiscount",
        (when(
          col("brickMinDiscount").isNull || (col("brickMinDiscount") > col(
            "inBrickLeastDiscountedPurchaseInDay"
          )),
          col("inBrickLeastDiscountedPurchaseInDay")
        )
          otherwise col("brickMinDiscount"))
      )
      .withColumn(
        "preferredDiscountPoint",
        (col("discount") - col("brickMinDiscount")) / (col("brickMaxDiscount") - col(
          "brickMinDiscount"
        ))
      )

    // Median per user: ascending and descending row numbers meet in the middle. With 5 rows only
    // rn=3/rnDesc=3 passes; with 4 rows rn=2/rnDesc=3 and rn=3/rnDesc=2 pass and are averaged.
    userPreferredDiscount = userPriceData
      .withColumn(
        "rn",
        row_number() over Window
          .orderBy("preferredDiscountPoint")
          .partitionBy(USERID)
      )
      .withColumn(
        "rnDesc",
        row_number() over Window
          .orderBy(desc("preferredDiscountPoint"))
          .partitionBy(USERID)
      )
      .filter(
        col("rn") === col("rnDesc") ||
          col("rn") === col("rnDesc") - lit(1) ||
          col("rn") - lit(1) === col("rnDesc")
      )
      .groupBy(USERID)
      .agg(mean("preferredDiscountPoint").as("userPreferredDiscountPoint"))

    // percent_rank is (rank-1)/(n-1), so the filter keeps the middle half of each user's points. A
    // user with a single unit gets rank 0 and therefore no range.
    userDiscountRange = userPriceData
      .withColumn(
        "percentRN",
        percent_rank() over Window
          .orderBy("preferredDiscountPoint")
          .partitionBy(USERID)
      )
      .filter(col("percentRN") >= 0.25 && col("percentRN") <= 0.75)
      .groupBy(USERID)
      .agg(min("preferredDiscountPoint").as("min"), max("preferredDiscountPoint").as("max"))
      .withColumn("interQuartileDiscountRange", col("max") - col("min"))

    // Inner join, so users without an interquartile range are dropped from the output.
    userPreferredDiscount = userPreferredDiscount
      .join(userDiscountRange.select(USERID, "interQuartileDiscountRange"), Seq(USERID))
  }

  /**
    * saves data frames to parquet according to the config
    */
  override def save(): Unit = {
    // Output goes to userDiscountSensitivity under the configured base directory; stripping the
    // trailing slash avoids a double slash in the path.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/userDiscountSensitivity",
      userPreferredDiscount
    )
  }

}
