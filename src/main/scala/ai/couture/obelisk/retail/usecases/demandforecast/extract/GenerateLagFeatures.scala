/*
 * Builds a monthly feature table for demand forecasting, keyed by month start and product at
 * either SKU or item-id level, and writes it as parquet. setArguments fills the parameter fields,
 * and load reads the sales, inventory, GA, attribute and sale-calendar inputs into the data-source
 * fields, restricted to the chosen bricks. doTransformations then builds lagged sales, sale-event
 * counts, sell-through probabilities, sales-per-inventory, GA, recency and attribute features, and
 * left-joins them onto the lagged sales rows. The steps share state through mutable object fields,
 * so they must run in the order setArguments, load, doTransformations, save. Intermediate results
 * are persisted under tempDir, which save deletes after writing.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.extract

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{DATE, PRODUCTSKU, QUANTITY, _}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.retail.usecases.demandforecast.Utils
import ai.couture.obelisk.retail.usecases.demandforecast.Utils.{generateDatesBetween, getDaysSinceLastSold, getDaysSinceLive, getMissingDateProductPairs, lagFeatures}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

import java.time.Period

/**
 * Every helper reads the private vars directly rather than taking them as parameters, so calling a
 * helper before load has assigned them hits uninitialised (null) fields.
 */
object GenerateLagFeatures extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Every intermediate persistToHDFS path is this directory with a name appended directly, and
   * save removes the whole directory once the output is written.
   */
  private val tempDir: String = Utils.setTempDir(getClass)

  //parameters
  private var productLevel: String = _
  private var startDate: String = _
  private var endDate: String = _
  /**
   * Matched against the SIMILAR_GROUP_LEVEL column; when empty, lit(true) lets every product
   * through.
   */
  private var filterBricks: Array[String] = _
  /**
   * Each listed date gets a sentinel row of -999 sales for every product before lagging.
   */
  private var futureDates: Array[String] = _
  private var productFeatures: Array[String] = _
  /**
   * Either empty (no filtering) or an inclusive [start, end] pair, as setArguments requires.
   */
  private var targetDateRange: Array[String] = _
  /**
   * Lag offsets handed to lagFeatures over the monthly rows of each product.
   */
  private var lagBy: Array[Int] = _
  /**
   * Month offsets for days-since-last-sold; each value plus one is also the lag used for the
   * sell-through probabilities, so both feature groups share suffixes 1..4 by default.
   */
  private var lagTimeUnitBy: Array[Int] = _
  /**
   * When true, monthly sales are scaled by extrapolateSalesByLiveDays before lagging.
   */
  private var extrapolateSales: Boolean = _

  //Data Sources
  private var productIdSKUMap: DataFrame = _
  private var productSales: DataFrame = _
  private var inventoryHistory: DataFrame = _
  private var filterProducts: DataFrame = _
  private var productGA: DataFrame = _
  private var productAttributes: DataFrame = _
  /**
   * Final joined output written by save.
   */
  private var laggedFeatures: DataFrame = _
  private var productGoLiveDate: DataFrame = _
  private var saleDates: DataFrame = _
  /**
   * One or more rows per calendar day across the sale-date span, with eventType NOSALE on days
   * without a sale.
   */
  private var saleEvents: DataFrame = _

  val spark = SparkConfig.getSparkSession()
  // Sets shuffle parts to 420 for the many joins and aggregations below.
  spark.conf.set("spark.sql.shuffle.partitions", 6 * 70)

  val sc = spark.sparkContext
  // Needed by productSoldDates.checkpoint() in getProbabilitySoldInSale, which Spark refuses to
  // run without a checkpoint directory.
  sc.setCheckpointDir(tempDir)

  import spark.implicits._

  override def setArguments(): Unit = {
    // Only PRODUCTSKU or ITEM_ID is accepted; this value is used as the join key throughout.
    productLevel = setArgument("product_level", PRODUCTSKU, inArray(Array(PRODUCTSKU, ITEM_ID)))
    startDate = setArgument("start_date", "2022-03-01")
    endDate = setArgument("end_date", "2023-07-31")
    futureDates = setArgument("future_dates", Array[String]())
    targetDateRange = setArgument("target_date_range", Array("2022-08-01", "2023-08-01"))
    lagBy = setArgument("lag_by"
      , Array(1, 2, 3, 4, 5, 6, 7))
    lagTimeUnitBy = setArgument("lag_time_unit_by"
      , Array(0, 1, 2, 3))
    productFeatures = setArgument("product_features"
      , Array[String](PRICE, BRANDNAME, "gld", L1CODE, L2CODE, SIMILAR_GROUP_LEVEL, BRICKNAME, "colorfamily"))
    filterBricks = setArgument("filter_bricks", Array[String]())
    extrapolateSales = setArgument("extrapolate_sales", false)
    // filterTargetDateRanges reads indexes 0 and 1 whenever the array is non-empty, so any other
    // length would break it.
    require(targetDateRange.length == 0 || targetDateRange.length == 2, "Either targetDateRange must be empty or of 2 length")
  }

  override def load(): Unit = {
    //product_option + Filter
    val productOptionMap = ParquetToDF.getDF(setInputPath("product_option_mapper", taskConfigs))
      .withColumnRenamed(ITEM_SKU_ID, PRODUCTSKU)
    // Distinct non-null ids at the chosen level; every later inner join with this set restricts
    // data to the selected bricks.
    filterProducts =
      productOptionMap.filter(lit(filterBricks.isEmpty) || col(SIMILAR_GROUP_LEVEL).isin(filterBricks: _*)).select(productLevel).distinct()
        .na.drop.transform(df => DataFrameUtil.persistToHDFS(tempDir + "filterProducts", df))
    productIdSKUMap =
      // Item-to-SKU pairs under the same brick filter, used by mapToProductLevel to move
      // item-level features to SKU level.
      productOptionMap.filter(lit(filterBricks.isEmpty) || col(SIMILAR_GROUP_LEVEL).isin(filterBricks: _*)).select(ITEM_ID, PRODUCTSKU).distinct()
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + "productIdSKUMap", df))

    // Golive Dates
    productGoLiveDate = productOptionMap.select(productLevel, "gld").na.drop
      .withColumn("gld", to_date(col("gld")))
      .groupBy(productLevel).agg(min("gld").as("gld"))
      .join(broadcast(filterProducts), Seq(productLevel))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"productGoLiveDate", df))

    //Sales
    productSales =
      // Sales rows limited to startDate..endDate by Utils, then to the filtered products.
      ParquetToDF.getDF(setInputPath("interactions_db", taskConfigs))
        .transform(Utils.getProductSalesFiltered(startDate, endDate, productLevel))
        .join(broadcast(filterProducts), Seq(productLevel))
        .transform(d => DataFrameUtil.persistToHDFS(tempDir + "productSales", d))

    //Inventory
    inventoryHistory =
      // At item level the inventory is taken unfiltered and unshifted, and every row is marked
      // live "Y".
      if (productLevel == ITEM_ID) {
        ParquetToDF.getDF(setInputPath("live_inventory_history_legos", taskConfigs))
          .select(DATE, productLevel, "availablequantity")
          .toDF(DATE, productLevel, "inventory")
          .withColumn("live", lit("Y"))
      } else {
        // At SKU level only positive stock within the date range is kept, and each record is moved
        // one day later: stock dated 2023-01-31 counts as 2023-02-01.
        ParquetToDF.getDF(setInputPath("inventory_history_legos", taskConfigs))
          .withColumnRenamed(ITEM_SKU_ID, PRODUCTSKU)
          .select(DATE, productLevel, "availablequantity", "article_live_flag")
          .toDF(DATE, productLevel, "inventory", "live")
          .filter(col("inventory") > 0 && col(DATE) >= startDate && col(DATE) <= endDate)
          .withColumn(DATE, date_add(col(DATE), 1)) //Shift Inventory by 1 day
          .join(broadcast(filterProducts), Seq(productLevel))
          .repartition(250)
          .transform(d => DataFrameUtil.persistToHDFS(tempDir + "inventoryHistory", d))
      }

    //GA
    productGA =
      // GA data stays at item level here and is mapped to productLevel only after lagging in
      // generateItemGADataLag.
      ParquetToDF.getDF(setInputPath("processed_ga_data", taskConfigs))
        .filter(col(DATE) >= startDate && col(DATE) <= endDate && col(PRODUCTID).isNotNull)
        .withColumnRenamed(PRODUCTID, ITEM_ID)

    //Other Product Attributes
    productAttributes = ParquetToDF.getDF(setInputPath("product_attributes", taskConfigs))

    //Sale Dates
    saleDates =
      // Duplicate calendar rows are removed so each (date, event) counts once in the day counts.
      ParquetToDF.getDF(setInputPath("sale_dates", taskConfigs)).distinct()
    // Must follow the saleDates assignment, since getSaleEvents reads that field.
    saleEvents = getSaleEvents
  }

  /**
   * laggedSales is the base of every left join, so only its product-months reach the output, and
   * each feature set is cut to targetDateRange before joining.
   */
  override def doTransformations(): Unit = {
    /* Get All Features Dataset
         - date X productLevel
       Features :
         - Sale Date Events
           - Month1HotFeatures
           - EventTypeWeightedEventMonthProbability
         - LagFeatures
           - Lag based on periods
           - Lag based on higher time period units
         - Product Features */
    val allLaggedSales = generateSalesLag
    // The unfiltered frame is kept because lags must be computed over all months before the range
    // filter removes the earlier ones.
    val laggedSales = allLaggedSales.transform(filterTargetDateRanges(targetDateRange))

    val saleDayFeatures = getSaleDayFeatures
      .transform(filterTargetDateRanges(targetDateRange))

    val probabilitySoldInSale =
      // All month dates are passed in, so lagged target dates can point at months before the
      // target range.
      getProbabilitySoldInSale(allLaggedSales.select(DATE).distinct())
        .transform(filterTargetDateRanges(targetDateRange))

    // Uses the already-filtered rows as target dates, so recency is computed only for months that
    // are kept.
    val daysSinceLastSold = getLaggedTimeUnitDaysLastSold(laggedSales)
      .transform(filterTargetDateRanges(targetDateRange))

    val daysSinceLive = getLaggedTimeUnitDaysSinceLive(laggedSales)
      .transform(filterTargetDateRanges(targetDateRange))

    val laggedSalesPerInventory = generateSalesPerInventoryLag
      .transform(filterTargetDateRanges(targetDateRange))

    val laggedProductLvlGA = generateItemGADataLag
      .transform(filterTargetDateRanges(targetDateRange))

    val productFeatures = generateProductFeatures

    // Months missing from the sale calendar get 0 event-day counts, and products with no
    // probability rows get 0.0. deriveWeightedSaleFeatures must run after both joins because it
    // multiplies columns from each. The intermediate persists cut the lineage between the wide
    // joins, and product attributes join on product alone because they do not vary by month.
    laggedFeatures =
      laggedSales
        .join(broadcast(saleDayFeatures), Seq(DATE), "left")
        .na.fill(0, saleDayFeatures.columns.filterNot(_.equals(DATE)))
        .join(probabilitySoldInSale, Seq(DATE, productLevel), "left")
        .na.fill(0.0, probabilitySoldInSale.columns.filterNot(Seq(productLevel, DATE).contains(_)))
        .transform(deriveWeightedSaleFeatures())
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"interMediateJoin1", df))
        .join(laggedSalesPerInventory, Seq(DATE, productLevel), "left")
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"interMediateJoin2", df))
        .join(laggedProductLvlGA, Seq(DATE, productLevel), "left")
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"interMediateJoin3", df))
        .join(daysSinceLastSold, Seq(DATE, productLevel), "left")
        .join(daysSinceLive, Seq(DATE, productLevel), "left")
        .join(productFeatures, Seq(productLevel), "left")
  }

  override def save(): Unit = {
    // The output is written before the temp directory is deleted, since laggedFeatures may still
    // depend on persisted intermediates.
    DFToParquet
      .putDF(setOutputPath("lagged_features", "LaggedFeatures", taskConfigs), laggedFeatures)
    //Cleanup
    HdfsUtils.delete(tempDir)
  }

  /**
   * Expands the span from the earliest to the latest sale date into single days and right-joins
   * the calendar, so non-sale days appear with NOSALE. Only distinct (date, eventType) pairs are
   * kept, so a day in two events yields two rows. The result is cached because it is read by three
   * feature builders.
   */
  private def getSaleEvents: DataFrame = {
    val allDates =
      Seq(
        (
          saleDates.select(min(DATE)).as[String].first,
          saleDates.select(max(DATE)).as[String].first
        )
      ).toDF("start", "end")
        .withColumn(DATE, explode(generateDatesBetween(Period.ofDays(1))(col("start"), col("end"))))
        .select(DATE).distinct()

    saleDates
      .join(allDates, Seq(DATE), "right")
      .na.fill("No Sale", Seq("title"))
      .na.fill("NOSALE", Seq("eventType"))
      .select(DATE, "eventType").distinct()
      .persist()
  }

  /**
   * Weights probability columns by event-day counts. For each eventType<type> count column it
   * finds the pivoted <type>_ProbabilitySoldInEvent<k> columns and writes w-prefixed products.
   * Example: eventTypeNOSALE = 20 and NOSALE_ProbabilitySoldInEvent1 = 0.25 give
   * wNOSALE_ProbabilitySoldInEvent1 = 5.0, and the unweighted column is dropped by default.
   */
  private def deriveWeightedSaleFeatures(weightsPrefix: String = "eventType",
                                         saleProbabilitySubString: String = "ProbabilitySoldInEvent",
                                         dropExistingProbability: Boolean = true
                                        )(data: DataFrame): DataFrame = {
    data.columns.filter(_.startsWith(weightsPrefix)).foldLeft(data) {
      case (df, weightColumn) =>
        // Stripping the prefix turns eventTypeNOSALE into NOSALE, which is the pivot value that
        // heads the probability column names.
        val prefix = weightColumn.replace(weightsPrefix, "")
        df.columns.filter(_.startsWith(s"${prefix}_${saleProbabilitySubString}")).foldLeft(df) {
          case (probDF, column) =>
            val wProbDF =
              // The fold threads probDF, so each product column is added to the frame produced by
              // the previous step rather than to the original.
              probDF.withColumn(s"w${column}", col(column) * col(weightColumn))
            if (dropExistingProbability)
              wProbDF.drop(column)
            else
              wProbDF
        }
    }
  }

  /**
   * Counts rows per group, then takes a running sum over partitionColumns in order. With distinct
   * days per product and event, counts of 3 in January and 5 in February give 3 and 8. Only
   * groupColumns plus the output survive. Both lists must be non-empty because their heads are
   * passed separately.
   */
  private def getCumulativeGroupSum(groupColumns: Seq[String],
                                    partitionColumns: Seq[String],
                                    orderColumns: Seq[Column],
                                    outColumn: String = "cumulativeSum"
                                   )(data: DataFrame): DataFrame = {
    require(groupColumns.nonEmpty)
    require(partitionColumns.nonEmpty)

    data
      .groupBy(groupColumns.head, groupColumns.tail: _*)
      .agg(count("*").as("count"))
      .withColumn(outColumn, sum("count").over(
        Window.partitionBy(partitionColumns.head, partitionColumns.tail: _*)
          .orderBy(orderColumns: _*)
          .rowsBetween(Window.unboundedPreceding, Window.currentRow)
      ))
      .select((groupColumns :+ outColumn).map(col): _*)
  }

  /**
   * For each target month and lag k, divides the days a product sold during an event type by the
   * days it was live during that event type. Both counts are cumulative from the first month up to
   * the lagged month. Output is pivoted to one row per (month, product) with
   * <eventType>_ProbabilitySoldInEvent<k> columns.
   */
  private def getProbabilitySoldInSale(targetDates: DataFrame): DataFrame = {
    // P(soldInEvent) = numberOfDays(productSoldInEvent)/numberOfDays(productWasLiveInEvent)
    val lagTargetDatesBy = lagTimeUnitBy.toSeq.map(_ + 1)

    val laggedTargetDates =
      targetDates
        .withColumnRenamed(DATE, "targetDate")
        .transform(lagFeatures(lagTargetDatesBy, Seq("targetDate"), Seq(), Seq(asc("targetDate"))))
        .transform(df => DataFrameUtil.persistToHDFS(tempDir+s"prob/laggedTargetDates", df))

    // Checkpointing cuts the lineage of this set, which feeds both the sold-day and live-day
    // counts.
    val productSoldDates =
      productSales
        .select(DATE, productLevel).distinct()
        .checkpoint()

    // The inner join tags each sold day with its event type or types, and the cumulative sum then
    // gives running sold-day totals per product and event across months.
    val productSoldEventDates =
      productSoldDates.join(broadcast(saleEvents), Seq(DATE))
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/productSoldDates", df))
        .withColumn(DATE, trunc(col(DATE), "mm"))
        .transform(
          getCumulativeGroupSum(
            groupColumns = Seq(DATE, productLevel, "eventType"),
            partitionColumns = Seq(productLevel, "eventType"),
            orderColumns = Seq(asc(DATE)),
            outColumn = "cumulativeDaysSold"
          )
        )
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/productSoldDates2", df))

    // A sold day counts as live even without a live inventory row. distinct stops a day present in
    // both sources from being counted twice, which keeps the live total at or above the sold
    // total.
    val productLiveEventDates =
      inventoryHistory
        .filter(col("live") === "Y")
        .select(DATE, productLevel)
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/productLiveEventDates_partial", df))
        .transform(df => UnionFunctions.union(df, productSoldDates))
        .distinct()
        .join(broadcast(saleEvents), Seq(DATE))
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/productLiveEventDates_full1", df))
        .withColumn(DATE, trunc(col(DATE), "mm"))
        .transform(
          getCumulativeGroupSum(
            groupColumns = Seq(DATE, productLevel, "eventType"),
            partitionColumns = Seq(productLevel, "eventType"),
            orderColumns = Seq(asc(DATE)),
            outColumn = "cumulativeDaysLive"
          )
        )
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/productLiveEventDates_full2", df))

    // The text left after the targetDateLag prefix becomes the lag suffix of each probability
    // column, and it must match lagTargetDatesBy for the pivot aggregations below to find their
    // columns.
    val targetLagColumns = laggedTargetDates.columns.filterNot(_ == "targetDate").toSeq
    val targetLagSuffixes = targetLagColumns.map(_.replace("targetDateLag", ""))

    val columnName = "ProbabilitySoldInEvent"
    val unpivotColumnNames =
      // One first() aggregation per lag, because after pivoting each (month, product, eventType)
      // cell holds a single value per lag column.
      lagTargetDatesBy.map(i => first(s"${columnName}${i}").as(s"${columnName}${i}"))

    // Each lag yields its own frame, and these are outer-joined together, so lagTimeUnitBy must be
    // non-empty or reduce throws. The result is pivoted on eventType, and absent combinations are
    // filled with 0.0.
    targetLagColumns.zip(targetLagSuffixes).map {
      case (lagColumn, lagValue) =>
        // Pairs each target month with its lagged month, renamed DATE for the range joins below.
        val targetFilterDF = laggedTargetDates.select(col("targetDate"), col(lagColumn).as(DATE))

        val daysSold =
          // The non-equi join keeps every cumulative row at or before the lagged month, and max
          // picks the latest running total. With totals of 3 in January and 8 in February, lagged
          // months of February and of March both give 8.
          productSoldEventDates.join(targetFilterDF, targetFilterDF(DATE) >= productSoldEventDates(DATE))
            .groupBy("targetDate", productLevel, "eventType")
            .agg(max("cumulativeDaysSold").as("cumulativeDaysSold"))
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/daysSold/$lagValue", df))

        val daysLive =
          productLiveEventDates.join(targetFilterDF, targetFilterDF(DATE) >= productLiveEventDates(DATE))
            .groupBy("targetDate", productLevel, "eventType")
            .agg(max("cumulativeDaysLive").as("cumulativeDaysLive"))
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/daysLive/$lagValue", df))

        // A left join from live days keeps products live in an event but never sold there, giving
        // a null ratio that the pivot fill turns to 0.0. For example, 8 sold days over 20 live
        // days gives 0.4.
        daysLive.join(daysSold, Seq("targetDate", productLevel, "eventType"), "left")
          .withColumnRenamed("targetDate", DATE)
          .withColumn(s"$columnName$lagValue", col("cumulativeDaysSold") * lit(1.0) / col("cumulativeDaysLive"))
          .select(DATE, productLevel, "eventType", s"$columnName$lagValue")
          .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/probabilitySoldInEventFeat/$lagValue", df))
    }
      .reduce(_.join(_, Seq(DATE, productLevel, "eventType"), "outer"))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/probabilitySoldInEvent", df))
      .groupBy(DATE, productLevel)
      .pivot("eventType")
      .agg(unpivotColumnNames.head, unpivotColumnNames.tail: _*)
      .na.fill(0.0)
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"prob/probabilitySoldInEventUnPivot", df))
  }

  /**
   * Inclusive bounds compared against the string parameters.
   */
  private def filterTargetDateRanges(targetDateRange: Array[String])(data: DataFrame): DataFrame = {
    if (targetDateRange.nonEmpty)
      data.filter(col(DATE) >= targetDateRange(0) && col(DATE) <= targetDateRange(1))
    else data
  }

  /**
   * Counts calendar days of each event type per month as eventType<type> columns. Event types
   * absent from a month are filled with 0, and these counts are the weights used by
   * deriveWeightedSaleFeatures.
   */
  private def getSaleDayFeatures: DataFrame = {
    saleEvents
      .withColumn(DATE, trunc(col(DATE), "mm"))
      .withColumn("eventType", concat(lit("eventType"), col("eventType")))
      .groupBy(DATE)
      .pivot("eventType")
      .agg(count("*"))
      .na.fill(0)
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"saleEvents", df))
  }

  /**
   * For each offset, the target date is moved back that many months before computing recency, and
   * the column gets suffix offset+1. With offset 0 the column is daysSinceLastSold1, measured at
   * the row's own month. The frames are left-joined onto the first offset's frame.
   */
  private def getLaggedTimeUnitDaysLastSold(laggedSales: DataFrame): DataFrame = {
    lagTimeUnitBy.map {
      lag =>
        val productTargetDates =
          laggedSales.select(DATE, productLevel)
            .withColumn(s"target${DATE}", add_months(col(DATE), -lag))

        getDaysSinceLastSold(productSales, productTargetDates, productLevel)
          .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"DaysSinceLastSold$lag", df))
          .withColumnRenamed("daysSinceLastSold", s"daysSinceLastSold${lag + 1}")
    }.reduce(_.join(_, Seq(DATE, productLevel), "left"))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"DaysSinceLastSold", df))

  }

  /**
   * Recency from go-live is measured at the row's own month only, without time-unit lags.
   */
  private def getLaggedTimeUnitDaysSinceLive(laggedSales: DataFrame): DataFrame = {

    getDaysSinceLive(productGoLiveDate,
      laggedSales.select(productLevel, DATE)
        .withColumn(s"target${DATE}", col(DATE)),
      productLevel
    )
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"DaysSinceLive", df))

  }

  /**
   * Scales monthly sales by the month's calendar days over the larger of sold days and live days,
   * with a floor of 1. A 31-day month with 5 sold days, 10 live days and sales of 4 gives a factor
   * of 3.1 and sales of 12.4. The original value is kept as actualSales.
   */
  private def extrapolateSalesByLiveDays(data: DataFrame): DataFrame = {

    // Counts calendar days per month across the span of sales dates, so the first and last months
    // count only days inside that span.
    val totalDays = productSales.select(DATE).distinct()
      .select(min(DATE).as("start"), max(DATE).as("end"))
      .withColumn("e", explode(generateDatesBetween(Period.ofDays(1))(col("start"), col("end"))))
      .select("e").distinct()
      .withColumn(DATE, trunc(col("e"), "mm"))
      .groupBy(DATE)
      .agg(countDistinct("e").as("totalDays"))
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"extrapolate/totalDays", df))

    val productSoldDays =
      productSales
        .withColumnRenamed(DATE, "dupDate")
        .withColumn(DATE, trunc(col("dupDate"), "mm"))
        .groupBy(DATE, productLevel)
        .agg(countDistinct("dupDate").as("soldDays"))
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"extrapolate/productSoldDays", df))

    val productLiveDays =
      inventoryHistory
        .filter(col("live") === "Y")
        .withColumnRenamed(DATE, "dupDate")
        .withColumn(DATE, trunc(col("dupDate"), "mm"))
        .groupBy(DATE, productLevel)
        .agg(countDistinct("dupDate").as("liveDays"))
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"extrapolate/productLiveDays", df))

    // Rows found only in live days have totalDays filled with 0, so their factor drops below 1 and
    // is clamped to 1.0.
    val productDateExtrapolationFactor =
      productSoldDays.join(broadcast(totalDays), Seq(DATE))
        .join(productLiveDays, Seq(DATE, productLevel), "outer")
        .na.fill(0)
        .withColumn("extrapolationFactor", col("totalDays") * lit(1.0) / greatest(col("soldDays"), col("liveDays")))
        .withColumn("extrapolationFactor", when(col("extrapolationFactor") < 1.0, lit(1.0)).otherwise(col("extrapolationFactor")))
        .select(DATE, productLevel, "extrapolationFactor")
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"extrapolate/productDateExtrapolationFactor", df))

    // Rows without a factor, such as zero-filled or future rows, keep their sales through the 1.0
    // default.
    data
      .join(productDateExtrapolationFactor, Seq(DATE, productLevel), "left")
      .na.fill(1.0, Seq("extrapolationFactor"))
      .withColumnRenamed("sales", "actualSales")
      .withColumn("sales", col("actualSales") * col("extrapolationFactor"))
      .drop("extrapolationFactor")
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"extrapolate/extrapolatedSales", df))
  }

  /**
   * Builds monthly sales and distinct buyer counts per product and adds zero rows for missing
   * product-months. It then adds optional future sentinel rows and optional extrapolation before
   * lagging both measures. The current month's sales stays while purchasingUsers is dropped, so
   * the buyer counts survive only as lags.
   */
  private def generateSalesLag(): DataFrame = {

    var combinedSalesDF: DataFrame =
      productSales
        //Monthly Sales
        .withColumn(DATE, trunc(col(DATE), "mm"))
        .groupBy(DATE, productLevel)
        .agg(
          sum(QUANTITY).cast(DoubleType).as("sales"),
          countDistinct(USERID).cast(DoubleType).as("purchasingUsers")
        )
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"dateFreqSales", df))
        //Add records for sold 0 i.e. find missing date-product combination sales and set count as 0
        .transform { dateFreqSales =>
          // The final select puts columns in the same order as dateFreqSales so the two frames
          // line up for the union.
          val missingDateProductSales = dateFreqSales.select(DATE, productLevel)
            .transform(getMissingDateProductPairs(startDate, endDate, productLevel))
            .withColumn("sales", lit(0))
            .withColumn("purchasingUsers", lit(0))
            .select(dateFreqSales.columns.map(col): _*)
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"missingDateProductSales", df))
          UnionFunctions.union(missingDateProductSales, dateFreqSales)
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"combinedSalesDF", df))
        }

    //Dummy sales for future dates
    if (futureDates.nonEmpty) {
      combinedSalesDF = {
        // Every product seen in the sales frame is crossed with each future date; the -999 marks
        // rows with no real sales.
        val dummySales = combinedSalesDF.select(productLevel).distinct()
          .crossJoin(futureDates.toSeq.toDF(DATE).distinct())
          .withColumn("sales", lit(-999.0))
          .withColumn("purchasingUsers", lit(-999.0))
          .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"dummySales", df))
        UnionFunctions.union(combinedSalesDF, dummySales)
          .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"combinedSalesDF2", df))
      }
    }

    combinedSalesDF = {
      // Without extrapolation actualSales just copies sales, so both branches produce the same
      // columns.
      if (extrapolateSales)
        combinedSalesDF.transform(extrapolateSalesByLiveDays)
      else
        combinedSalesDF.withColumn("actualSales", col("sales"))
    }

    // Lags run per product ordered by month, which relies on the zero-filled rows to keep months
    // contiguous.
    combinedSalesDF
      .transform(lagFeatures(lagBy, Seq("sales", "purchasingUsers"), Seq(productLevel), Seq(DATE).map(col)))
      .drop("purchasingUsers")
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"laggedSalesDF", df))
  }

  /**
   * Works from daily sales, so only days with a sales record enter the ratio. Example: 3 sold with
   * 7 in stock gives salesPerInventory 3/7 and a log ratio of log2(4)/log2(8) = 2/3. Daily ratios
   * are averaged per month, and stock is summarised as max and mean.
   */
  private def generateSalesPerInventoryLag: DataFrame = {
    val combinedSalesInventoryDF: DataFrame =
      productSales
        .groupBy(DATE, productLevel).agg(sum(QUANTITY).as("sales"))
        .join(inventoryHistory, Seq(DATE, productLevel), "left")
        .withColumn("salesPerInventory", col("sales") / col("inventory"))
        .withColumn(
          "salesPerInventoryLogNorm",
          log(2.0, lit(1) + col("sales")) / log(2.0, lit(1) + col("inventory"))
        ) //Add + 1 before taking log to avoid log(0)
        .withColumn(DATE, trunc(col(DATE), "mm"))
        .filter(col("live") === "Y" || col("sales") > 0) //Drop Not Live and No Sold
        .na.fill(0, Seq("salesPerInventory", "salesPerInventoryLogNorm")) //Inventory is 0 but sold >0
        .groupBy(DATE, productLevel)
        .agg(
          avg("salesPerInventory").as("avgSalesPerInventory"),
          avg("salesPerInventoryLogNorm").as("avgSalesPerInventoryLogNorm"),
          max("inventory").as("maxInventory"),
          avg("inventory").as("avgInventory")
        )
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"dateFreqSalesPerInventory", df))
        //Add records for missing date-product pairs
        .transform { dateFreqSalesPerInventory =>
          // Missing product-months get ratios of 0 and stock of -1, which keeps them
          // distinguishable from real zero stock.
          val missingDateProductSalesPerInventory = dateFreqSalesPerInventory.select(DATE, productLevel)
            .transform(getMissingDateProductPairs(startDate, endDate, productLevel))
            .withColumn("avgSalesPerInventory", lit(0))
            .withColumn("avgSalesPerInventoryLogNorm", lit(0))
            .withColumn("maxInventory", lit(-1))
            .withColumn("avgInventory", lit(-1))
            .select(dateFreqSalesPerInventory.columns.map(col): _*)
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"missingDateProductSalesPerInventory", df))
          UnionFunctions.union(missingDateProductSalesPerInventory, dateFreqSalesPerInventory)
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"combinedSalesInventoryDF", df))
        }
    // Only the lagged versions are kept; the current month's ratio and stock columns are dropped
    // after lagging.
    combinedSalesInventoryDF
      .transform(
        lagFeatures(
          lagBy,
          Seq("avgSalesPerInventory", "avgSalesPerInventoryLogNorm", "maxInventory", "avgInventory"),
          Seq(productLevel),
          Seq(DATE).map(col)
        )
      )
      .drop("avgSalesPerInventory", "avgSalesPerInventoryLogNorm", "maxInventory", "avgInventory")
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"laggedSalesPerInventoryDF", df))
  }

  /**
   * Sums daily GA metrics per item and month, fills missing item-months with zeros and lags each
   * metric per item. The lagged frame is then moved to productLevel, so under SKU level every SKU
   * of an item gets that item's GA lags.
   */
  private def generateItemGADataLag: DataFrame = {

    val itemLvlGA =
      productGA
        //Monthly GA metrics
        .withColumn(DATE, trunc(col(DATE), "mm"))
        .groupBy(DATE, ITEM_ID)
        .agg(
          sum("PLPViewsPerDay").as("totalPLPViews"),
          sum("PLPClicksPerDay").as("totalPLPClicks"),
          sum("PDPCountPerDay").as("totalPDPViews"),
          sum("CheckoutsPerDay").as("totalCheckouts"),
          sum("TotalAddToCartPerDay").as("totalATCs")
        )
        .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"itemLvlGA", df))
        //Add records for 0 viewed items
        .transform { itemLvlGA =>
          // The filled columns are added in the same order as the aggregation, so the union lines
          // up without a reordering select.
          val missingDateProductLvlGA = itemLvlGA.select(DATE, ITEM_ID)
            .transform(getMissingDateProductPairs(startDate, endDate, ITEM_ID))
            .withColumn("totalPLPViews", lit(0))
            .withColumn("totalPLPClicks", lit(0))
            .withColumn("totalPDPViews", lit(0))
            .withColumn("totalCheckouts", lit(0))
            .withColumn("totalATCs", lit(0))
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"missingDateProductLvlGA", df))
          UnionFunctions.union(missingDateProductLvlGA, itemLvlGA)
            .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"combinedProductLvlGADF", df))
        }

    itemLvlGA
      .transform(
        lagFeatures(
          lagBy,
          Seq("totalPLPViews", "totalPLPClicks", "totalPDPViews", "totalCheckouts", "totalATCs"),
          Seq(ITEM_ID),
          Seq(DATE).map(col)
        )
      )
      .drop("totalPDPViews", "totalPLPViews", "totalPLPClicks", "totalCheckouts", "totalATCs")
      .transform(df => DataFrameUtil.persistToHDFS(tempDir + s"laggedItemLevelGA_1", df))
      .transform(mapToProductLevel(productIdSKUMap, productLevel, tempDir + s"laggedItemLevelGA_2"))

  }

  /**
   * Attribute columns come from productFeatures, so each configured name must exist in
   * product_attributes alongside ITEM_ID.
   */
  private def generateProductFeatures: DataFrame = {
    productAttributes
      .select(ITEM_ID, productFeatures: _*)
      .distinct
      .transform(mapToProductLevel(productIdSKUMap, productLevel, tempDir + s"productAttributes"))
  }

  /**
   * Returns data unchanged when it already has the level column. Otherwise it joins on the other
   * id through the map and drops that id. For example, item-level data with level PRODUCTSKU joins
   * on ITEM_ID to gain PRODUCTSKU; the inner join drops ids with no mapping row.
   */
  private def mapToProductLevel(productIdSKUMap: DataFrame, level: String, savePath: String)(data: DataFrame): DataFrame = {
    if (data.columns.contains(level))
      data
    else {
      val notInData = if (level == ITEM_ID) PRODUCTSKU else ITEM_ID
      data
        .join(productIdSKUMap, Seq(notInData), "inner")
        .drop(notInData)
        .transform(df => DataFrameUtil.persistToHDFS(savePath, df))
    }
  }
}
