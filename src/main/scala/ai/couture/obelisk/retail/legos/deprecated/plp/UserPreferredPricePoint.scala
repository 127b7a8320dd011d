package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SparkSession}

object UserPreferredPricePoint extends ArgumentsSetterUtils with BaseBlocksRevised {

  import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._

  val spark: SparkSession = SparkConfig.getSparkSession()

  var interactionsDB: DataFrame = _
  var productAttributes: DataFrame = _
  var userPriceData: DataFrame = _
  var userPreferredPrice: DataFrame = _
  var userPurchaseRange: DataFrame = _

  var oneDayBeforePLPRankingIsShownDate: String = _

  /**
   * Load datasets required for the task
   *
   * @return Unit
   */
  override def load(): Unit = {

    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
    // Rows without a brick are dropped, and distinct keeps repeated item-brick pairs from
    // duplicating interactions in the join.
    productAttributes = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH)
      .selectExpr(
        s"$ITEM_ID as $PRODUCTID",
        s"$SIMILAR_GROUP_LEVEL as $BRICKID"
      ).na.drop().distinct().cache()
  }

  /**
   * set all the runtime arguments
   *
   * @return Unit
   */
  override def setArguments(): Unit = {

    val LegosProductRelevanceRankingINIT = HdfsUtils.getObject(LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString

    // Purchases on this date itself are included by the <= filter.
    oneDayBeforePLPRankingIsShownDate =
      setArgument("testDate", LegosProductRelevanceRankingINIT)
  }

  /**
   * Write the business logic here
   * Do not write code that doesn't define the core ETL of the block
   *
   * @return Unit
   */
  override def doTransformations(): Unit = {

    /* Capture purchases done by users */
    interactionsDB = interactionsDB.join(productAttributes, Seq(PRODUCTID))
      .filter(col("event") === "Checkout"
        && col("purchase") === "New"
        && col("date") <= oneDayBeforePLPRankingIsShownDate
        && col("quantity") > 0)
      .select(QUANTITY, USERID, PRICE, MRP, BRICKID, DATE)
      .withColumn(QUANTITY, col(QUANTITY).cast(IntegerType))
      .withColumn(USERID, col(USERID).cast(StringType))
      .withColumn(PRICE, col(PRICE).cast(DoubleType))
      .withColumn(MRP, col(MRP).cast(DoubleType))
      .withColumn(BRICKID, col(BRICKID).cast(StringType))
      .withColumn(DATE, col(DATE).cast(StringType))

    // Field order must match the select above, since rows are reused unchanged.
    val schema = new StructType()
      .add(StructField(QUANTITY, IntegerType, true))
      .add(StructField(USERID, StringType, true))
      .add(StructField(PRICE, DoubleType, true))
      .add(StructField(MRP, DoubleType, true))
      .add(StructField(BRICKID, StringType, true))
      .add(StructField(DATE, StringType, true))

    /* Expand rows based on values in quantity column */
    userPriceData = spark.createDataFrame(
      interactionsDB.rdd.flatMap {
        // Field 0 is QUANTITY because of the select order above; each purchase row is repeated
        // once per unit, so quantity 3 counts three times in the percentiles and medians. The
        // quantity > 0 filter keeps List.fill from producing empty lists.
        row => List.fill(row.get(0).toString.toInt)(row)
      },
      schema
    )

    /* Capture percentile rank of price of a product bought by a user in a brick */
    userPriceData = userPriceData.withColumn(
      "percentRN",
      percent_rank().over(Window.partitionBy(BRICKID, DATE).orderBy(PRICE))
    )
      /* Remove outlier purchases in a bricks */
      .filter(col("percentRN") >= 0.05 && col("percentRN") <= 0.95)
      /* Capture price of costliest product bought in a brick */
      .withColumn(
        "inBrickCostliestPurchaseInDay",
        max(PRICE).over(Window.partitionBy(BRICKID, DATE))
      )
      /* Capture price of cheapest product bought in a brick */
      .withColumn(
        "inBrickCheapestPurchaseInDay",
        min(PRICE).over(Window.partitionBy(BRICKID, DATE))
      )

    /*Calculate users preferred price point in a brick*/
    userPriceData =
      // Scales price into 0–1 within the trimmed brick-day range: price 150, min 100, max 300
      // gives 0.25. When max equals min the divisor is zero.
      userPriceData
        .withColumn(
          "brickMaxPrice",
          col("inBrickCostliestPurchaseInDay")
        )
        .withColumn(
          "brickMinPrice",
          col("inBrickCheapestPurchaseInDay")
        )
        .withColumn(
          "preferredPricePoint",
          (col(PRICE) - col("brickMinPrice")) / (col("brickMaxPrice") - col("brickMinPrice"))
        )

    /*Calculate users price sensitivity (preferred price point)*/
    userPreferredPrice =
      // Takes the median per user: for an even count such as 4, rows 2 and 3 are kept and
      // averaged; for an odd count such as 5, only row 3 is kept. The unused branches reduce to rn
      // = 0, which row_number never yields.
      userPriceData
        .withColumn(
          "rn",
          row_number().over(Window.orderBy("preferredPricePoint").partitionBy(USERID))
        )
        .withColumn(
          "count",
          count("rn").over(Window.partitionBy(USERID))
        )
        .withColumn(
          "areEven",
          when(col("count") % 2 === lit(0), lit(1)).otherwise(lit(0))
        )
        .filter(
          col("rn") === col("count") * 0.5 * col("areEven") ||
            col("rn") === (col("count") * 0.5 + lit(1)) * col("areEven") ||
            col("rn") === (col("count") + lit(1)) * 0.5 * (lit(1) - col("areEven"))
        )
        .groupBy(USERID)
        .agg(
          mean("preferredPricePoint").as("userPreferredPricePoint")
        )

    /*Calculate users interquartile purchase price range*/
    userPurchaseRange =
      // A user with a single purchase row has percent rank 0, falls outside 0.25–0.75 and gets no
      // range row here.
      userPriceData
        .withColumn(
          "percentRN",
          percent_rank().over(Window.orderBy("preferredPricePoint").partitionBy(USERID))
        )
        .filter(col("percentRN") >= 0.25 && col("percentRN") <= 0.75)
        .groupBy(USERID)
        .agg(
          min("preferredPricePoint").as("min"),
          max("preferredPricePoint").as("max")
        )
        .withColumn(
          "interQuartilePriceRange",
          (col("max") - col("min"))
        )

    /*Combine users purchasing price point and range*/
    userPreferredPrice =
      // The inner join drops every user without an interquartile row, including single-purchase
      // users.
      userPreferredPrice
        .join(userPurchaseRange.select(USERID, "interQuartilePriceRange"), Seq(USERID))

  }

  /**
   * Write the DataFrames to persistence here
   * Do not write code that doesn't persist the DataFrames returnd by the load() function
   *
   * @return Unit
   */
  override def save(): Unit = {

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/userPriceSensitivity", userPreferredPrice)
  }

}
