/*
 * Builds one row per product, brick and day over a look-back window ending at a test date, joining
 * daily interaction counts with discounts, MRP and product trendiness. setArguments works out the
 * window dates and paths, and load checks that the dated input folders exist and reads the inputs.
 * doTransformations adds the test date's rows, funnel ratios, padded days and trailing seven-row
 * aggregates, and save writes the result and each product's first and last appearance. All state
 * lives in object-level vars, so the calls must run in the order setArguments, load,
 * doTransformations, save.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.commons.utils.DateTimeUtil.{getDatesBetweenTwoDates, getDayOfWeek}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams._
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window, WindowSpec}
import org.apache.spark.sql.{Column, DataFrame, Row}
import org.apache.spark.sql.functions.{col, lit, _}

object CombineProductInteractionMetricsAndDynamicAttributes extends ArgumentsSetterUtils with BaseBlocksRevised{
  val logmanager = LogManager.getRootLogger
  logmanager.setLevel(Level.WARN)

  override def setArguments(): Unit = {

    // The window length is read with gt[Int](0d) as its check, and it decides how many days back
    // oldDate lies from the test date.
    CombinedDailyInteractionMetricsParams.combineMetricsForDays =
      setArgument(
        "combineMetricsForDays",
        CombinedDailyInteractionMetricsParams.combineMetricsForDays,
        gt[Int](0d))

    actualCurrentDate = setArgument(
      "testDate",
      HdfsUtils.getObject(PLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString)

    oldDate = DateTimeUtil
      .getOldDateFromHere(
        CombinedDailyInteractionMetricsParams.combineMetricsForDays,
        actualCurrentDate,
        "yyyy-MM-dd")

    // The test date is appended at the end, so daysList runs from oldDate through
    // actualCurrentDate; it is the calendar that every product's timeline is padded to later.
    daysList = getDatesBetweenTwoDates(oldDate, actualCurrentDate) ++ Seq(actualCurrentDate)

    productMetricsPath = setInputPath(
      "productInteractionsMetricsPerDay",
      taskConfigs)

    discountMrpPath = setInputPath(
      "discountMRPPerDay",
      taskConfigs)

    productTrendinessPath = setInputPath(
      "productSalesTrendiness",
      taskConfigs
    )

    attributeTrendinessPath = setInputPath(
      "attributeSalesTrendiness",
      taskConfigs
    )

    combinedMetricsPath = setOutputPath(
      "dailyCombinedMetrics",
      "dailyCombinedMetrics",
      taskConfigs)


  }

  override def load(): Unit = {

    logmanager.info("Checking for availability of all input files")
    // Interaction metrics are skipped for the test date itself because they are read with DATE <
    // actualCurrentDate; that day's rows come from productCurrentDayMetrics instead.
    checkAvailabilityOfFolders(productMetricsPath, oldDate, actualCurrentDate, includeEndDate = false)
    checkAvailabilityOfFolders(discountMrpPath, oldDate, actualCurrentDate)
    checkAvailabilityOfFolders(productTrendinessPath, oldDate, actualCurrentDate)
    logmanager.info("All input files are present.")
    prodInteractionMetrics = ParquetToDF
      .getDF(productMetricsPath)
      .filter(col(DATE) >= oldDate && col(DATE) < actualCurrentDate)

    // Rows with null or zero MRP are dropped, and dropDuplicates keeps one arbitrary row per
    // (PRODUCTID, BRICKID). The frame is persisted because it feeds several joins and the MRP
    // back-fill.
    productAttributes = ParquetToDF
      .getDF(setInputPath("productAttributes", taskConfigs))
      .selectExpr(s"$ITEM_ID as $PRODUCTID", s"$SIMILAR_GROUP_LEVEL as $BRICKID", MRP)
      .filter(col(MRP).isNotNull && col(MRP) =!= 0d)
      .dropDuplicates(PRODUCTID, BRICKID)
      .persist()

    // The inner join with productAttributes drops discount rows for products that have no valid
    // MRP.
    productPriceMRPPerDay = ParquetToDF
      .getDF(discountMrpPath)
      .filter(col(DATE) >= oldDate && col(DATE) <= actualCurrentDate)
      .join(productAttributes, Seq(PRODUCTID, BRICKID))
      .select(PRODUCTID, BRICKID, DATE, "weightedDiscountPercent").persist()

    productDailyTrendiness = ParquetToDF
      .getDF(productTrendinessPath)
      .filter(col(DATE) >= oldDate && col(DATE) <= actualCurrentDate)
      .select(PRODUCTID,BRICKID, DATE, "productTrendiness")
      .cache

  }

  /**
   * Builds each expected partition path as "<path>/DATE=<day>" and compares it by exact string
   * with the URI paths of the listed sub-folders, so path must be given in that same scheme-less
   * form. It throws on the first day that is missing.
   */
  def checkAvailabilityOfFolders(
                                  path: String,
                                  startDate: String,
                                  endDate: String,
                                  includeEndDate: Boolean = true) = {
    import scala.collection.mutable.HashSet
    var days = getDatesBetweenTwoDates(startDate, endDate)
    // Stripping a trailing slash stops the built paths from containing "//", which would never
    // match a listed folder.
    val pathWithoutBackslash = path.stripSuffix("/")

    if (includeEndDate) {
      days ++= Seq(endDate)
    }
    val subDirectories = HdfsUtils
      .getListOfFiles(path)
      .map(_.toUri.getPath)
      .filter(path => !path.contains("_SUCCESS"))
    val hashSetOfSubDir = HashSet.empty[String] ++ subDirectories

    days
      .map(d => s"$pathWithoutBackslash/$DATE=$d")
      .foreach(p => {
        if (!hashSetOfSubDir.contains(p)) throw new Exception(s"$p not found")
      })

  }

  private def getDayOfWeekUDF: UserDefinedFunction = udf((date: String) => getDayOfWeek(date))

  /**
   * Each struct is read by position, a string at index 0 and a double at index 1, and the pairs
   * are sorted by the string so every row's array has the same order.
   */
  def getAttributeTrendinessInOrder: UserDefinedFunction = udf((attrTrend: Seq[Row]) => {
    attrTrend.map(x => (x.getString(0), x.getDouble(1))).sortBy(_._1)
  })

  /**
   * The combined metrics are partitioned by DATE, and itemEntryExit goes to its own output path.
   */
  override def save(): Unit = {
    DFToParquet
      .putDF(combinedMetricsPath, productsDailyMetrics, partitionBy = DATE)

    DFToParquet.putDF(setOutputPath("itemEntryExit", "itemEntryExit", taskConfigs), itemEntryExit)
  }

  override def doTransformations(): Unit = {

    if (HdfsUtils.existPath(combinedMetricsPath)) {
      HdfsUtils.delete(combinedMetricsPath)
    }
    logmanager.info(s"Deleted existing file at $combinedMetricsPath")

    //creating product metrics dataframe
    itemEntryExit = prodInteractionMetrics.groupBy(PRODUCTID, BRICKID)
      .agg(
        min(col(DATE)).as("firstAppearance"),
        max(col(DATE)).as("lastAppearance"))

    // The left join keeps every interaction row; days with no discount record get a null
    // weightedDiscountPercent.
    productsDailyMetrics = prodInteractionMetrics
      .join(productPriceMRPPerDay, Seq(PRODUCTID, BRICKID, DATE), "left")
    //handling NaNs and nulls in promotional discount column

    productsDailyMetrics = productsDailyMetrics
      .withColumn("discountpercent", when(col("promotionaldiscount").isNull,
        col("weightedDiscountPercent")) //weighted average discount % for the day
        .otherwise(col("promotionaldiscount"))).na.fill(0, Seq("discountpercent"))

    // Get product attributes (nomenclature, brand, color etc) and add it
    productsDailyMetrics = productsDailyMetrics.join(broadcast(productAttributes),
      Seq(PRODUCTID, BRICKID), "left")
    val spark = SparkConfig.getSparkSession
    import spark.implicits._
    val allDays = daysList.toDF(DATE)

    // get daily dynamic trendiness metric
    productsDailyMetrics = productsDailyMetrics
      .join(productDailyTrendiness, Seq(PRODUCTID, BRICKID, DATE), "left")

    // Gives each valid-MRP product a row on the test date with trendiness defaulting to 0. These
    // rows carry no interaction counts, which are only set to 0 by nullReplacers after padding.
    productCurrentDayMetrics = productAttributes
      .join(
        productDailyTrendiness
          .filter(col(DATE) === actualCurrentDate)
          .drop(DATE),
        Seq(PRODUCTID, BRICKID), "left")
      .join(
        productPriceMRPPerDay
          .filter(col(DATE) === actualCurrentDate)
          .drop(DATE)
          .select(PRODUCTID, BRICKID, "weightedDiscountPercent"),
        Seq(PRODUCTID, BRICKID), "left")
      // missing trendiness means the value was zero for that product on that date
      .na.fill(0d, Seq("productTrendiness"))
      .withColumn(DATE, lit(actualCurrentDate))

    // bring both historic and current date metrics to the same table
    productsDailyMetrics = {
      UnionFunctions.unifyDifferentColumnTables(
        productsDailyMetrics,
        productCurrentDayMetrics)
    }

    // Each entry is (derived name, (denominator, numerator)). PLPViewsPerDay 200 and
    // PDPCountPerDay 30 give pdp2plp 0.15. PDPCountPerDay 10 and TotalAddToCartPerDay 15 give 1.5,
    // capped to 1.0 by least.
    val flowFeatures = Seq(("pdp2plp", ("PLPViewsPerDay", "PDPCountPerDay")),
      ("atc2pdp", ("PDPCountPerDay", "TotalAddToCartPerDay")),
      ("buy2atc", ("TotalAddToCartPerDay", "TotalPurchasesPerDay"))
    )
    //Calculate flow Percentages
    productsDailyMetrics = flowFeatures
      .foldLeft(productsDailyMetrics)((memoDf, columnsTup) => {
        val derivedColumn = columnsTup._1
        val (den, num) = (columnsTup._2._1, columnsTup._2._2)
        // A zero or null denominator gives a null quotient, which coalesce swaps for
        // nullNaNReplacer. The ratios are computed before padding, so padded days keep null ratios
        // because nullReplacers does not list them.
        memoDf.withColumn(derivedColumn, least(lit(1.0),
          coalesce(col(num) / col((den)),
            lit(CombinedDailyInteractionMetricsParams.nullNaNReplacer))))
      })

    //ADDING MISSING DATES FOR EXISTING PRODUCTS TO NORMALIZE TIMELINES on all dates
    productsDailyMetrics = productsDailyMetrics
      .select(PRODUCTID, BRICKID)
      .distinct()
      .crossJoin(allDays)
      .join(productsDailyMetrics, Seq(PRODUCTID, BRICKID, DATE), "left")

    // After the cross join with allDays, each product has a row for every day in daysList. The
    // rows added for days with no data are null throughout, and these defaults turn their counts,
    // discount and trendiness into 0.
    val nullReplacers: Map[String, Double] = Map(
      "weightedDiscountPercent" -> 0d,
      "productTrendiness" -> 0d,
      "TotalPurchasesPerDay" -> 0d,
      "PLPViewsPerDay" -> 0d,
      "PDPCountPerDay" -> 0d,
      "TotalAddToCartPerDay" -> 0d,
      "biasedPLPViewsPerDay" -> 0d
    )

    productsDailyMetrics = productsDailyMetrics.na.fill(nullReplacers)
      .withColumn("dayOfWeek", getDayOfWeekUDF(col(DATE)))

    //Filling backMRP of the products

    val fillWithTheseMRPs = productAttributes
      .select(col(PRODUCTID), col(BRICKID), col(MRP)
        .as(MRP + "temp"))

    // The inner join drops any product missing from productAttributes. On padded days, where MRP
    // is null, it puts in the product's attribute MRP.
    productsDailyMetrics = productsDailyMetrics
      .join(fillWithTheseMRPs, Seq(PRODUCTID, BRICKID), "inner")
      .withColumn(
        MRP,
        when(col(MRP).isNotNull, col(MRP))
          .otherwise(col(MRP + "temp")))
      .drop(MRP + "temp")

    // Only negative discounts are clamped to 0; a null value fails the comparison and passes
    // through unchanged to the next step.
    productsDailyMetrics = productsDailyMetrics
      .withColumn("discountpercent",
        when(col("discountpercent") < 0, 0).otherwise(col("discountpercent")))

    // Null discounts, which occur on padded days and test-date rows, take weightedDiscountPercent,
    // and that is already 0 where it was missing.
    productsDailyMetrics = productsDailyMetrics.withColumn("discountpercent",
      when(col("discountpercent").isNull,
        col("weightedDiscountPercent")).otherwise(col("discountpercent")))

    productsDailyMetrics = productsDailyMetrics.withColumn("discountpercent", round(col("discountpercent")))

    // The frame covers the seven rows before the current one and leaves the current row out.
    // Because the timelines were padded to one row per day, this is the previous seven days, so
    // day 10 sums days 3 to 9.
    val aggWindow: WindowSpec = Window.partitionBy("brickid", "productid")
      .orderBy("date")
      .rowsBetween(-7, -1)

    //aggregated purchases and discount percent over last 7 days
    productsDailyMetrics = productsDailyMetrics
      .withColumn("date", col("date").cast("timestamp").cast("long"))
      .withColumn("buy_agg", sum(col("TotalPurchasesPerDay")).over(aggWindow))
      .withColumn("date", col("date").cast("timestamp").cast("date"))

    // The date is cast to epoch seconds only for the window's ordering and is then cast back to a
    // date; the order of rows does not change.
    productsDailyMetrics = productsDailyMetrics
      .withColumn("date", col("date").cast("timestamp").cast("long"))
      .withColumn("discountpercent_agg", avg(col("discountpercent")).over(aggWindow))
      .withColumn("date", col("date").cast("timestamp").cast("date"))

    // A product's first day has an empty window, which gives null; it is set to 0 here.
    productsDailyMetrics = productsDailyMetrics.na.fill(0, Seq("discountpercent_agg", "buy_agg"))
    productsDailyMetrics = productsDailyMetrics.withColumn("discountpercent_agg", round(col("discountpercent_agg")))

    logmanager.info("Processing done for daily Combined Metrics")
  }

  /**
   * Counts rows, not distinct products, whose MRP equals invalidValue and logs a warning when
   * there is at least one.
   */
  def checkInvalidValueInMRP(df: DataFrame, invalidValue: Double) = {

    val productCountWithZeroMRP = df.select(MRP).filter(col(MRP) === invalidValue).count()

    val productListWithZeroMRP = df
      .select(MRP, "productid")
      .filter(col(MRP) === invalidValue)
      .select("productid")
      .distinct()

    if (productCountWithZeroMRP > 0) {
      logmanager.warn(s"Expected MRP > 0 but found 0 MRP for ${productCountWithZeroMRP} products")
      logmanager.debug(s"List of productids with Zero MRP ${productListWithZeroMRP}")
    }

  }

  /**
   * Counts rows with a negative value in the given column and warns when there is at least one.
   */
  def checkInvalidValueInDiscount(df: DataFrame, column: String) = {

    val productCountWithNegativeDiscount = df.select(column).filter(col(column) < 0).count()

    val productListWithNegativeDiscount = df
      .select(column, "productid")
      .filter(col(column) < 0)
      .select("productid")
      .distinct()

    if (productCountWithNegativeDiscount > 0) {
      logmanager.warn(s"Expected Discount >= 0 but found negative discount for ${productCountWithNegativeDiscount} product options")
      logmanager.debug(s"List of product options with Negative Discount ${productListWithNegativeDiscount}")
    }
  }

  /**
   * Pads an array on the right with zeros to maxLen, so [1.0, 2.0] with maxLen 4 becomes [1.0,
   * 2.0, 0.0, 0.0]. A null array becomes maxLen zeros, and a longer array is returned unchanged
   * because Seq.fill with a negative count is empty.
   */
  def padZeros(maxLen: Int): UserDefinedFunction = {
    udf[Seq[Double], Seq[Double]] {
      arr => if (arr != null) arr ++ Seq.fill(maxLen - arr.length)(0d) else Seq.fill(maxLen)(0d)
    }
  }

  //Global variables to assist in the function
  var oldDate: String = _
  /**
   * Set in setArguments and turned into the allDays frame used for padding.
   */
  var daysList: Seq[String] = _
  val separator: String = "_"
  var actualCurrentDate: String = ""
  var productMetricsPath: String = _
  var discountMrpPath: String = _
  var productTrendinessPath: String = _
  var attributeTrendinessPath: String = _
  var stockPath: String = _
  var combinedMetricsPath: String = _
  var prodInteractionMetrics: DataFrame = _
  var productPriceMRPPerDay: DataFrame = _
  var productsDailyMetrics: DataFrame = _
  var productDailyInteractions: DataFrame = _
  var prodPivotedTable: DataFrame = _
  var productDailyTrendiness: DataFrame = _
  var attributeDailyTrendiness: DataFrame = _
  var productAttributeDailyTrendiness: DataFrame = _
  var productAttributes: DataFrame = _
  var productCurrentDayMetrics: DataFrame = _
  var attributeNameOrder: DataFrame = _
  /**
   * Holds each product's earliest and latest DATE that has interaction rows within the window,
   * excluding the test date.
   */
  var itemEntryExit: DataFrame =_

  /**
   * Takes element id of an array column and names it with a 1-based suffix, so ("x", 0) gives a
   * column named "x_1".
   */
  def getColAtIndex(colName: String, id: Int): Column = col(colName).getItem(id).as(colName + separator + (id + 1).toString)

}
