/*
 * Builds a feature table for a neural network with one row per item and similar group, where an
 * item is a product or a SKU depending on level. The inputs are checkout and return interactions,
 * product analytics counts, wishlist, inventory and product attributes. The framework hooks run in
 * order: setArguments fills the shared vars, load reads the inputs and keeps only the two
 * similar-group codes, and doTransformations aggregates each source per item and group, joins them
 * and writes the outputs. save is empty. Most intermediate frames are written and read back under
 * baseDir.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

object GenerateTrainTestDataForNeuralNetwork extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Mutable state shared by the hooks. setArguments and load assign it and doTransformations reads
   * and reassigns it, so calling the hooks out of order leaves these fields null.
   */
  var start: String = _
  var end: String = _
  var firstMonthStart: String = _
  var datasetType: String = _
  var level: String = _
  var monthLastDate: String = _
  var tempDir: String = _
  var months: Int = _
  var productAttributes: DataFrame = _
  var interactions: DataFrame = _
  var returns: DataFrame = _
  var wishlist: DataFrame = _
  var inventory: DataFrame = _
  var ga: DataFrame = _
  var priceBucket: DataFrame = _
  var gaProduct: DataFrame = _
  var optionMapper: DataFrame = _

  override def setArguments(): Unit = {

    start = setArgument("startDate", "", taskConfigs) // get start date from user as argument
    end = setArgument("endDate", "", taskConfigs) // get end date from user as argument
    firstMonthStart = setArgument("firstMonthStartDate", "", taskConfigs) // set background interactions start date
    datasetType = setArgument("datasetType", "", taskConfigs)
    months = setArgument("months", 12, taskConfigs)
    level = setArgument("level", PRODUCTID, taskConfigs)

    // Any one of the four required dates or datasetType being empty aborts the run. months and
    // level have defaults, so they are not checked.
    if (Array(start, end, firstMonthStart, datasetType).map(x => x equals "").reduce(_ || _)) {
      throw new Exception("empty arguments")
    }
    // The inventory snapshot is taken on this single date, which DateTimeUtil derives from end
    // with an offset of 1.
    monthLastDate = DateTimeUtil.getFutureDateFromHere(1, end, inputFormat = "yyyy-MM-dd", outputFormat = "yyyy-MM-dd")
    // Every saveNLoadDF call writes under this directory. Its default is empty, so a missing
    // baseDir puts the checkpoints at paths starting with "/".
    tempDir = setArgument("baseDir", "", taskConfigs)
  }

  override def load(): Unit = {
    // Persisted because load joins it into every source. doTransformations unpersists it before
    // reloading it without the group filter.
    productAttributes = ParquetToDF.getDF(setInputPath("productAttributes", taskConfigs))
      .dropDuplicates(level)
      .filter(col(SIMILAR_GROUP_LEVEL) isin("830216013","830303011"))
      .select(level, SIMILAR_GROUP_LEVEL).persist()

    // Only checkouts with positive revenue and quantity, non-null ids and a date within start..end
    // are kept. Inner-joining with productAttributes also drops items outside the two groups.
    val dataset = ParquetToDF.getDF(setInputPath("interactionsDB", taskConfigs))
      .filter(col("event") === "Checkout"
        && col(PRODUCTID).isNotNull
        && col("booked_rev") > 0
        && col(PRODUCTSKU).isNotNull
        && col("userid").isNotNull
        && col("quantity") > 0
        && col(DATE).between(start, end))
      .select(level, "date", "quantity", "userid")
      .join(productAttributes, Seq(level))
    interactions = dataset.transform(saveNLoadDF(tempDir + "/interactionsDB"))

    optionMapper = ParquetToDF.getDF(Constants.PRODUCT_OPTION_MAPPER_LEGOS_PATH)
      .select(
        col(ITEM_SKU_ID).as(PRODUCTSKU),
        col(ITEM_ID).as(PRODUCTID),
        col(SIMILAR_GROUP_LEVEL))
      .filter(col(SIMILAR_GROUP_LEVEL) isin("830216013","830303011"))

    // Analytics rows are keyed by PRODUCTID. The join with optionMapper maps them onto level, so
    // at SKU level each product row is repeated once per SKU. The distinct on the column list
    // avoids selecting PRODUCTID twice when level is PRODUCTID.
    val gaProductRaw = ParquetToDF.getDF(setInputPath("ga_product", taskConfigs))
      .filter(col(DATE).between(firstMonthStart, end))
      .join(optionMapper.select(Seq(level, PRODUCTID, SIMILAR_GROUP_LEVEL).distinct.map(col): _*).distinct(), Seq(PRODUCTID))
      .join(productAttributes, Seq(level, SIMILAR_GROUP_LEVEL))
    gaProduct = gaProductRaw.transform(saveNLoadDF(tempDir + "/ga_product"))

    // Wishlist is loaded only at product level. At SKU level the field stays null and later steps
    // skip it.
    if (level == PRODUCTID) {
      wishlist = ParquetToDF.getDF(setInputPath("wishlist", taskConfigs))
        .filter(col(DATE).between(firstMonthStart, end))
        .join(productAttributes, Seq(level))
    }

    // Returns use firstMonthStart..end rather than start..end, and a zero quantity is still kept.
    returns = ParquetToDF.getDF(setInputPath("interactionsDB", taskConfigs))
      .filter(col("event") === "Return"
        && col(QUANTITY) >= 0
        && col(USERID).isNotNull
        && col(PRODUCTID).isNotNull
        && col(PRODUCTSKU).isNotNull
        && col(DATE).between(firstMonthStart, end))
      .join(productAttributes, Seq(level))

    inventory = ParquetToDF.getDF(setInputPath("inventory", taskConfigs))
    // Only PRODUCTID and PRODUCTSKU are matched. Any other level value raises a MatchError here.
    level match {
      case PRODUCTID =>
        inventory = inventory
          .select(col(ITEM_ID).as(PRODUCTID), col(DATE), col("availablequantity"))
          .filter(col(DATE).equalTo(monthLastDate))
          .join(productAttributes, Seq(level))
      case PRODUCTSKU =>
        inventory = inventory
          .select(col(ITEM_SKU_ID).as(PRODUCTSKU), col(DATE), col("availablequantity"))
          .filter(col(DATE).equalTo(monthLastDate))
          .join(productAttributes, Seq(level))
    }
  }

  override def doTransformations(): Unit = {
    // Daily sales are summed, and getMonths gives each row a month index where 0 is the latest
    // month. Only indices below months are kept, and these are pivoted into one column per month;
    // a missing month becomes 0.0. The second aggregation is there because with two aggregations
    // the pivot columns are named "i_sales" and "i_temp", which is the naming getMonthlyMeanStd
    // expects.
    var sales = interactions
      .groupBy(level, DATE, SIMILAR_GROUP_LEVEL)
      .agg(
        sum(QUANTITY).cast(DoubleType).as("sales")
      )
      .transform(getMonths("yyyy-MM-dd"))
      .filter(col("monthsInHis") < months)
      .groupBy(level, SIMILAR_GROUP_LEVEL)
      .pivot("monthsInHis", (0 until months).toList)
      .agg(sum("sales").as("sales"), first("sales").as("temp"))
      .na.fill(0.0)
    // Removes the throwaway "i_temp" columns, which leaves 0_sales … (months-1)_sales.
    sales = sales.drop(sales.columns.filter(_.endsWith("temp")): _*)
      .transform(saveNLoadDF(tempDir + "/sales"))
    // Example with months=2 and sales of 2 and 4: avgSales is 3 and stddevSales is sqrt((1+1)/1) ≈
    // 1.414.
    sales = sales
      .transform(getMonthlyMeanStd(months, Array("sales"), true))
      .withColumnRenamed("sales_avg_" + months + "_months", "avgSales")
      .withColumnRenamed("sales_std_" + months + "_months", "stddevSales")
      .transform(saveNLoadDF(tempDir + "/finalSales"))

    gaProduct = gaProduct
      .groupBy(level, SIMILAR_GROUP_LEVEL)
      .agg(
        sum("PLPViewsPerDay").cast(DoubleType).as("totalPLPViewsProductLevel"),
        sum("PLPClicksPerDay").cast(DoubleType).as("totalPLPClicksProductLevel"),
        sum("PDPCountPerDay").cast(DoubleType).as("totalPDPCountProductLevel"),
        sum("TotalAddToCartPerDay").cast(DoubleType).as("totalATCProductLevel")
      )
      .transform(saveNLoadDF(tempDir + "/finalGAProductLevel"))

    if (level == PRODUCTID) {
      wishlist = wishlist
        .groupBy(PRODUCTID, SIMILAR_GROUP_LEVEL)
        .agg(
          countDistinct("wishlistid").cast(DoubleType).as("totalWishlist")
        ).transform(saveNLoadDF(tempDir + "/finalWishlist"))
    }

    returns = returns
      .groupBy(level, SIMILAR_GROUP_LEVEL)
      .agg(
        sum(QUANTITY).cast(DoubleType).as("totalReturns")
      ).transform(saveNLoadDF(tempDir + "/finalReturns"))

    inventory = inventory
      .groupBy(level, SIMILAR_GROUP_LEVEL)
      .agg(
        sum("availablequantity").cast(DoubleType).as("totalAvailableQuantity")
      ).transform(saveNLoadDF(tempDir + "/finalInventory"))

    // interactions was already limited to start..end, so this counts distinct users only on dates
    // inside both ranges.
    val users = interactions
      .filter(col(DATE).between(firstMonthStart, end))
      .groupBy(level, SIMILAR_GROUP_LEVEL)
      .agg(
        countDistinct(USERID).cast(DoubleType).as("totalUsers")
      ).transform(saveNLoadDF(tempDir + "/finalUsers"))

    // Outer joins keep an item that appears in any source. Numeric nulls from the missing sides
    // are set to 0.0 only after the inventory join.
    var data = sales
      .join(gaProduct, Seq(level, SIMILAR_GROUP_LEVEL), "outer")
      .transform(saveNLoadDF(tempDir + "/x_4"))
      .join(returns, Seq(level, SIMILAR_GROUP_LEVEL), "outer")
      .transform(saveNLoadDF(tempDir + "/x_1"))
      .join(users, Seq(level, SIMILAR_GROUP_LEVEL), "outer")
      .join(inventory, Seq(level, SIMILAR_GROUP_LEVEL), "outer")
      .na.fill(0.0)
      .transform(saveNLoadDF(tempDir + "/x_2"))

    if (level == PRODUCTID) {
      data = data.join(wishlist, Seq(PRODUCTID, SIMILAR_GROUP_LEVEL), "outer")
        .na.fill(0.0)
        .transform(saveNLoadDF(tempDir + "/x_3"))
    }

    if (datasetType == "train"){
      // the target is only joined for train data
      val y = ParquetToDF.getDF(setInputPath("target", taskConfigs))
      data =  data.join(y, Seq(level,SIMILAR_GROUP_LEVEL), "outer").na.fill(0.0)
        .transform(saveNLoadDF(tempDir + "/x_5"))
    }

    // Frees the cached filtered copy before the variable is reassigned.
    productAttributes.unpersist()

    // This reload skips the group filter. Because the join below is a
    // right join, every attribute row is kept, and "combined" can include other groups.
    productAttributes = ParquetToDF.getDF(setInputPath("productAttributes", taskConfigs))
      .dropDuplicates(level)
      .select(level, SIMILAR_GROUP_LEVEL, "colorfamily", "brandname", "styletype", "pattern", "sleeve", "fabrictype")
    priceBucket = ParquetToDF.getDF(setInputPath("price_bucket", taskConfigs))
      .select(level, SIMILAR_GROUP_LEVEL, "pricebucket")

    // Null string attributes become the literal "Null", so they form their own category instead of
    // staying null.
    productAttributes = productAttributes.na.fill("Null")

    // The right join keeps every attribute row and zero-fills the numeric columns of items with no
    // activity. The price-bucket left join comes after the fill, so pricebucket can still be null.
    data = data
      .join(productAttributes, Seq(level,SIMILAR_GROUP_LEVEL), "right")
      .na.fill(0.0)
      .join(priceBucket, Seq(level,SIMILAR_GROUP_LEVEL), "left")
      .transform(saveNLoadDF(tempDir + "/dataWithAttributes"))

    // Splits the joined rows by the two group codes. The combined output also keeps rows from
    // other groups that came in through the unfiltered reload.
    val menShirtsData = data.filter(col(SIMILAR_GROUP_LEVEL).equalTo("830216013"))
    val womenKurtasData = data.filter(col(SIMILAR_GROUP_LEVEL).equalTo("830303011"))

    DFToParquet.putDF(setOutputPath("menShirts","/data/ecomm/storefront/processed/InventoryPrediction/SKU_level/NeuralNetworkData/menShirts", taskConfigs), menShirtsData)
    DFToParquet.putDF(setOutputPath("womenKurtas","/data/ecomm/storefront/processed/InventoryPrediction/SKU_level/NeuralNetworkData/womenKurtas", taskConfigs), womenKurtasData)
    DFToParquet.putDF(setOutputPath("combined","/data/ecomm/storefront/processed/InventoryPrediction/SKU_level/NeuralNetworkData/combined", taskConfigs), data)

  }

  /**
   * All outputs are already written at the end of doTransformations.
   */
  override def save(): Unit = {}

  /**
   * spark save and load to break lineage
   */
  private def saveNLoadDF(path: String)(df: DataFrame): DataFrame = {
    // Writing and then reading back the Parquet makes later stages start from the stored files
    // rather than recomputing the whole plan. Each call needs a distinct path, or it overwrites
    // another checkpoint.
    DFToParquet.putDF(path, df)
    ParquetToDF.getDF(path)
  }

  /**
   * getMonthlyMeanStd:
   * Computes statistical properties (mean and std dev) and appends them to the DataFrame.
   * @param monthsLimit Time-frame to consider for calculating statistical properties
   * @param colsForStatistics List of attributes to calculate mean
   * @param calculateStd Whether the std dev is computed in addition to the mean
   * @return DataFrame with appended columns (containing statistical info)
   */
  private def getMonthlyMeanStd(monthsLimit: Int, colsForStatistics: Array[String], calculateStd: Boolean)
                               (df:DataFrame): DataFrame = {

    // Each attribute adds columns to this frame in turn, so later columns can refer to the average
    // added just before.
    var intermediateDF: DataFrame = df
    val monthsArray = (0 until monthsLimit).toArray

    // Maps each attribute to its month column names, for example "sales" with monthsLimit 3 gives
    // 0_sales, 1_sales, 2_sales.
    val colsToUseForCalculations: Map[String, Array[String]] = colsForStatistics.map(column => {
      (column, monthsArray.map(x => x + "_" + column))
    }).toMap
    colsToUseForCalculations.foreach {
      case (attr, colsToUse) =>
        // sales_avg_n_month = Summation(sales_i_month)/n; where i = 0,1,...(n-1)
        intermediateDF = intermediateDF.withColumn(attr + "_avg_" + monthsLimit + "_months",
          colsToUse.map(col).reduce(_ + _) / lit(colsToUse.length).cast(DoubleType))
        if (calculateStd){
          // sales_std_n_month = sqrt((Summation((sales_i_month - sales_avg_n_month))^2)/n-1) ; where i = 0,1,...(n-1)
          print(attr)
          // Uses the sample form with n-1, so the divisor is monthsLimit-1 rather than
          // monthsLimit.
          intermediateDF =intermediateDF.withColumn(
            attr + "_std_" + monthsLimit + "_months",
            sqrt(colsToUse.map(column => pow(col(column) - col(attr + "_avg_" + monthsLimit + "_months"), lit(2))).reduce(_ + _) / lit(colsToUse.length - 1)))
        }
    }
    intermediateDF
  }

  /**
   * Wraps DateTimeUtil so that getMonths can reformat a date column row by row.
   */
  private val getOldDateFromHereUDF = udf((numDays: Int, date: String, inputDateFormat: String, outputDateFormat: String)
  => DateTimeUtil.getOldDateFromHere(numDays, date, inputDateFormat, outputDateFormat))

  /**
   * With a zero-day offset the UDF only turns the date into yyyy-MM-dd, so splitting on "-" gives
   * zero-padded year and month strings that sort correctly as text. dense_rank runs over the whole
   * frame with no partition, so month indices are shared by all items. Months that have no rows at
   * all are skipped. For example, rows in 2023-03, 2023-02 and 2022-12 get indices 0, 1 and 2.
   */
  def getMonths(dateFormat: String)(df: DataFrame): DataFrame = {
    df.withColumn("dateFormatted", getOldDateFromHereUDF(lit(0), col(DATE), lit(dateFormat), lit("yyyy-MM-dd")))
      .withColumn("year", split(col("dateFormatted"), "-")(0))
      .withColumn("month" , split(col("dateFormatted"), "-")(1))
      .withColumn("monthsInHis", (dense_rank() over Window.orderBy(desc("year"), desc("month"))) - lit(1))
      .drop("dateFormatted", "year", "month")
  }
}
