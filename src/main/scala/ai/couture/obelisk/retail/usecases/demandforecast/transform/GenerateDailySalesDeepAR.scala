/*
 * Builds a dense daily feature table for one similar-group level, with one row per date and SKU
 * from startDate through endTestDate. setArguments reads the date bounds, the group level and the
 * average-sales column name. load reads every source and narrows each one to the test SKUs,
 * persisting the larger intermediates. doTransformations crosses all dates with all SKUs and
 * left-joins the sales, GA, interaction, attribute, premium-brand, discount and inventory
 * features, filling the gaps. The methods share state only through the object's vars, so load must
 * run before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import java.time.LocalDate

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateDailySalesDeepAR extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * The start and end-test dates are parsed with LocalDate.parse, so they must be ISO yyyy-MM-dd
   * strings.
   */
  var startDate: String = _
  var endTrainDate: String = _
  var endTestDate: String = _
  var similarGroupLevel: String = _
  var avgSalesFeatureName: String = _

  var interaction: DataFrame = _
  var returns: DataFrame = _
  var inventory: DataFrame = _
  var ga: DataFrame = _
  var optionMapper: DataFrame = _
  var testDataFrame: DataFrame = _
  var actualDataFrame : DataFrame = _
  var dailySales: DataFrame = _
  var completeDF: DataFrame = _
  var productAttributes: DataFrame = _
  var premiumBrands: DataFrame = _
  var discountDF: DataFrame = _
  var processedInventory: DataFrame = _
  var conversionDF: DataFrame = _
  var processedInteractionDF:DataFrame = _
  var purchasersBookedRev : DataFrame = _

  /**
   * Each argument defaults to an empty string, but only similarGroupLevel is checked here. An
   * empty startDate or endTestDate fails later, when the date range is parsed.
   */
  override def setArguments(): Unit = {
    startDate = setArgument("startDate", "", args = taskConfigs)
    endTrainDate = setArgument("endTrainDate", "", args = taskConfigs)
    endTestDate = setArgument("endTestDate", "", args = taskConfigs)
    similarGroupLevel = setArgument("similarGroupLevel", "", args = taskConfigs)
    avgSalesFeatureName = setArgument("avgSalesFeatureName", "", args = taskConfigs)

    // sanity checks
    require(similarGroupLevel.nonEmpty)
  }

  override def load(): Unit = {

    // Keeps only SKUs of the chosen group whose average-sales feature is positive. It is cached
    // because almost every other source is joined against it.
    testDataFrame = ParquetToDF.getDF(setInputPath("testDataPath", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === similarGroupLevel && col(avgSalesFeatureName) > 0)
      .select(STANDARD_COL_NAMES.PRODUCTSKU).cache()

    actualDataFrame = ParquetToDF.getDF(setInputPath("trueTestDataPath", taskConfigs)).select(STANDARD_COL_NAMES.PRODUCTSKU)

    // An inner join, so only SKUs that are also present in the true test data remain.
    testDataFrame = testDataFrame.join(actualDataFrame, STANDARD_COL_NAMES.PRODUCTSKU)

    dailySales = ParquetToDF.getDF(setInputPath("dailySalesDataPath", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === similarGroupLevel)
      .withColumn("date", to_date(col("date")))
      .filter(col("date") <= endTestDate)
      .select("date", STANDARD_COL_NAMES.PRODUCTSKU, "sales")
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)

    // Maps each item SKU to its item id, so that sources keyed by product id can be brought down
    // to SKU level.
    optionMapper = ParquetToDF.getDF(setInputPath("mapperPath", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === similarGroupLevel)
      .select(col(STANDARD_COL_NAMES.ITEM_SKU_ID).as(STANDARD_COL_NAMES.PRODUCTSKU), col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.PRODUCTID))
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)

    // GA rows are keyed by product id. Joining through the mapper copies each product row onto
    // every SKU of that product.
    ga = ParquetToDF.getDF(setInputPath("gaPath", taskConfigs))
      .filter(col("date") <= endTestDate)
      .join(optionMapper,Seq(STANDARD_COL_NAMES.PRODUCTID))
      .drop(STANDARD_COL_NAMES.PRODUCTID)
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/ga/", df))

    interaction = ParquetToDF.getDF(setInputPath("interactionDBPath", taskConfigs))
      .select("DateTime", STANDARD_COL_NAMES.PRODUCTSKU,"userid" ,"quantity", "event", "booked_rev")
      .withColumn("date",
        to_date(col("DateTime"), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))
      .filter(col("date")<= endTestDate)
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)

    val checkoutInteractions = interaction.filter(col("event")==="Checkout")

    // For each date and SKU, counts distinct checkout users and sums their booked revenue.
    purchasersBookedRev = checkoutInteractions.groupBy("date",STANDARD_COL_NAMES.PRODUCTSKU)
      .agg(countDistinct("userid").alias("purchasers"),sum("booked_rev").alias("booked_rev"))
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)

    val returnInteractions = interaction.filter(col("event")==="Return")

    // The inner join with purchasersBookedRev keeps only date and SKU pairs that have both returns
    // and checkouts. All other pairs get zeros later from the fill in doTransformations.
    processedInteractionDF = returnInteractions.groupBy("date",STANDARD_COL_NAMES.PRODUCTSKU)
      .agg(sum("quantity").alias("totalReturn")).dropDuplicates("date","productsku")
      .join(purchasersBookedRev, Seq("date",STANDARD_COL_NAMES.PRODUCTSKU)).dropDuplicates("date","productsku")
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU).dropDuplicates("date","productsku")
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/processedInteractionDF/", df))

    discountDF = ParquetToDF.getDF(setInputPath("discountPath", taskConfigs))
      .select("date", "productid", "mrp", "price")

    // Keeps only date and product pairs with exactly one price row. Pairs that have conflicting
    // rows are dropped entirely.
    val noDuplicates = discountDF.groupBy("date", "productid").count().filter("count = 1").drop("count")

    // Discount is a percentage of MRP. For example, mrp 1000 and price 750 give
    // (1000-750)/1000*100 = 25.
    discountDF = discountDF.join(noDuplicates, Seq("date", "productid"))
      .withColumn("discount", (col("mrp") - col("price")) / col("mrp") * 100)
      .select("date", "productid", "discount")
      .join(optionMapper,Seq(STANDARD_COL_NAMES.PRODUCTID))
      .drop(STANDARD_COL_NAMES.PRODUCTID)
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/discountDF/", df))

    // The brand name is lower-cased, runs of &, _ or @ become a space, then runs of spaces become
    // a hyphen. For example, "Tom & Jerry" becomes "tom-jerry". This is the same normalization
    // used for premium brands, so the brandname join can match.
    productAttributes = ParquetToDF.getDF(setInputPath("attributePath", taskConfigs))
      .filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)===similarGroupLevel)
      .select("itemid", "brandname", "pricebucket", "occasion")
      .withColumn("brandname", regexp_replace(lower(col("brandname")), "[&_@]+", " "))
      .withColumn("brandname", regexp_replace(lower(col("brandname")), " +", "-"))
      .distinct()
      .na.drop()
      .withColumnRenamed("itemid","productid")
      .join(optionMapper,Seq(STANDARD_COL_NAMES.PRODUCTID))
      .drop(STANDARD_COL_NAMES.PRODUCTID)
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/productAttributes/", df))

    // Each listed brand gets isPremiumBrand = 1. Brands that are not listed get 0 from the fill
    // after the join.
    premiumBrands = CSVToDF.getDF(setInputPath("premiumBrandPath", taskConfigs))
      .withColumn("brandname", regexp_replace(lower(col("brandname")), "[&_@]+", " "))
      .withColumn("brandname", regexp_replace(lower(col("brandname")), " +", "-"))
      .distinct()
      .withColumn("isPremiumBrand", lit(1))
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/premiumBrands/", df))

    inventory = ParquetToDF.getDF(setInputPath("inventoryHistoryPath", taskConfigs))
      .select("date", "itemid", "itemsku", "availablequantity")
      .withColumnRenamed("itemsku", "productsku")
      .withColumnRenamed("itemid", "productid")
      .filter(col("date") >= startDate && col("date") <= endTestDate)
      .join(testDataFrame,STANDARD_COL_NAMES.PRODUCTSKU)
      .select("date", "productsku", "availablequantity")
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/inventory/", df))
  }

  override def doTransformations(): Unit = {

    val spark = SparkConfig.getSparkSession()

    // The takeWhile bound of endTestDate plus one day makes the range include both endpoints. If
    // startDate is later than endTestDate, the range is empty.
    val dateSeq = Iterator.iterate(LocalDate.parse(startDate))(_.plusDays(1))
      .takeWhile(_.isBefore(LocalDate.parse(endTestDate).plusDays(1))).map(_.toString).toSeq

    // The dates are kept as strings, in the same ISO form as the date columns they are joined
    // with.
    val allDates = spark.createDataFrame(dateSeq.map(Tuple1(_))).toDF("date")

    val allSKUs = testDataFrame.select(STANDARD_COL_NAMES.PRODUCTSKU).distinct()

    // The small date table is broadcast. The cross join yields days × SKUs rows, for example 30
    // days × 200 SKUs = 6000 rows.
    val allCombinations = broadcast(allDates).crossJoin(allSKUs)
      .transform(df => DataFrameUtil.persistToHDFS("/data/Archive/analyst/temp/allCombinations/", df))

    // Deduplicating on the join keys keeps the left joins below from multiplying panel rows.
    ga = ga.dropDuplicates("date", STANDARD_COL_NAMES.PRODUCTSKU)
    productAttributes = productAttributes.dropDuplicates(STANDARD_COL_NAMES.PRODUCTSKU)
    discountDF = discountDF.dropDuplicates("date", STANDARD_COL_NAMES.PRODUCTSKU)

    // Each na.fill(0) replaces nulls in every numeric column present at that point.
    // na.fill("Null") sets string columns such as brandname to the text "Null" before the
    // premium-brand join, so SKUs without attributes join on that literal value instead of on a
    // null.
    completeDF = allCombinations
      .join(dailySales, Seq("date", STANDARD_COL_NAMES.PRODUCTSKU), "left_outer").na.fill(0)
      .join(ga, Seq("date", STANDARD_COL_NAMES.PRODUCTSKU), "left_outer").na.fill(0)
      .join(processedInteractionDF, Seq("date", STANDARD_COL_NAMES.PRODUCTSKU), "left_outer").na.fill(0)
      .join(broadcast(productAttributes), Seq(STANDARD_COL_NAMES.PRODUCTSKU), "left_outer").na.fill("Null")
      .join(broadcast(premiumBrands), Seq(STANDARD_COL_NAMES.BRANDNAME), "left_outer").na.fill(0)
      .join(broadcast(discountDF), Seq("date", STANDARD_COL_NAMES.PRODUCTSKU), "left_outer").na.fill(0)
      .join(inventory, Seq("date", STANDARD_COL_NAMES.PRODUCTSKU), "left_outer").na.fill(0)

  }

  /**
   * Writes completeDF, so it needs doTransformations to have run first.
   */
  override def save(): Unit = {

    DFToParquet.putDF(setOutputPath("resultPath", "", args = taskConfigs),completeDF)
  }
}
